package com.zenreria.zdzq.fragment

import android.widget.Button
import com.vgsw.pqccgnos.vhlupa.R
import com.zenreria.zdzq.ad.AdActivity
import com.zenreria.zdzq.entity.MessageEvent
import org.greenrobot.eventbus.EventBus

/**
 * Settings screen, started with an Intent, so an Activity despite its name. Each mode button posts
 * the message that VerticalMainActivity.onMessage matches, then closes this screen.
 */
class SettingFragment : AdActivity() {
    override fun getLayoutId() = R.layout.fragment_setting
    override fun initViews() {
        // One listener per button; each id must exist in fragment_setting.
        mapOf(R.id.btn_sk to "SK", R.id.btn_ybjc to "Ybjc", R.id.btn_kjc to "Kjc", R.id.btn_wxsj to "Wxsj", R.id.btn_fx to "Fx")
            .forEach { (id, message) ->
                findViewById<Button>(id).setOnClickListener {
                    // Post before finish(). The strings must match onMessage exactly; a lowercase
                    // "sk" changes nothing.
                    EventBus.getDefault().post(MessageEvent(message))
                    finish()
                }
            }
    }
}
