/*
 * Runs a classroom-style timer screen with five modes (lesson, eye exercise, break exercise, nap,
 * relax), each with its own preset length, background, highlighted button and music track. Button
 * clicks only store a number in selectedMode, and for modes also in soundIndex, then call the base
 * class's applySelectedMode. onPrepare then acts on that number. The start/exit button plays the
 * chosen track and counts remainingSeconds down once per second on a main-thread Handler until
 * stopped or zero. EventBus messages can also switch modes, and a mute button zeroes and restores
 * the music stream volume.
 */
package com.zenreria.zdzq

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zenreria.zdzq.util.TimeFormatter
import com.zenreria.zdzq.ad.AdActivity
import com.zenreria.zdzq.entity.MessageEvent
import com.zenreria.zdzq.fragment.SettingFragment
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUIWindowInsetLayout
import com.vgsw.pqccgnos.vhlupa.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class VerticalMainActivity : AdActivity() {
    /**
     * Counts down in countdownTask and is overwritten by each mode preset; stopping does not reset
     * it, so pressing start again resumes from where it stopped (e.g. 2000 left stays 2000).
     */
    private var remainingSeconds = 2700 //默认上课时间
    /**
     * playMusic looks names up here; a name without an entry plays nothing.
     */
    private val soundResIds = mapOf("kjc" to R.raw.kjc, "sk" to R.raw.sk, "xk" to R.raw.xk, "ybjc" to R.raw.ybjc, "zy" to R.raw.zy)
    /**
     * Bound to the main looper so countdownTask, which writes to a TextView, runs on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var muted: Boolean = false
    /**
     * Holds the music-stream volume taken at the moment of muting, so unmuting can put it back.
     */
    private var savedVolume: Int = 0

    //倒计时任务，每秒减一
    private val countdownTask = object : Runnable {
        // Ticks only while time remains. At 1 it drops to 0, shows it and reposts once; that last
        // run sees 0 and stops rescheduling, while running stays true.
        override fun run() {
            if (remainingSeconds > 0) {
                remainingSeconds--
                findViewById<TextView>(R.id.tv_time).text = TimeFormatter.format(remainingSeconds)
                handler.postDelayed(this, 1000)
            }
        }
    }
    /**
     * Decides whether the start/exit button starts or stops; set by startCountdown and cleared by
     * stopCountdown.
     */
    private var running: Boolean = false
    /**
     * Chooses the track in onPrepare's start branch; the settings, start and mute clicks leave it
     * unchanged, so the last chosen mode's track is kept.
     */
    private var soundIndex: Int = 0
    /**
     * Replaced on every playMusic call, so code holding an older reference would see a released
     * player.
     */
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * -1 matches no branch in onPrepare, so nothing happens until a button sets it. 0–4 are modes,
     * 5 is settings, 6 is start/stop and 7 is mute.
     */
    private var selectedMode: Int = -1
    private lateinit var audioManager: AudioManager

    override fun getLayoutId() = R.layout.activity_vertical_main
    /**
     * Registers with EventBus here; onDestroy unregisters, so the two must stay paired.
     */
    override fun initViews() {
        setContentContainer(findViewById<FrameLayout>(R.id.fl_container))
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // An empty player exists from the start so stopMusic and onDestroy can call isPlaying and
        // release before any track was played.
        mediaPlayer = MediaPlayer()
        EventBus.getDefault().register(this)
        //上课
        findViewById<QMUIAlphaImageButton>(R.id.btn_sk).setOnClickListener {
            soundIndex = 0
            selectedMode = 0
            applySelectedMode()
        }
        //眼保健操
        findViewById<QMUIAlphaImageButton>(R.id.btn_ybjc).setOnClickListener {
            soundIndex = 1
            selectedMode = 1
            applySelectedMode()
        }
        //课间操
        findViewById<QMUIAlphaImageButton>(R.id.btn_kjc).setOnClickListener {
            soundIndex = 2
            selectedMode = 2
            applySelectedMode()
        }
        //午睡
        findViewById<QMUIAlphaImageButton>(R.id.btn_wxsj).setOnClickListener {
            soundIndex = 3
            selectedMode = 3
            applySelectedMode()
        }
        //放松
        findViewById<QMUIAlphaImageButton>(R.id.btn_fx).setOnClickListener {
            soundIndex = 4
            selectedMode = 4
            applySelectedMode()
        }
        //个人中心
        findViewById<QMUIAlphaImageButton>(R.id.btn_center).setOnClickListener {
            selectedMode = 5
            applySelectedMode()
        }
        //开始 退出
        findViewById<QMUIAlphaImageButton>(R.id.btn_start).setOnClickListener {
            selectedMode = 6
            applySelectedMode()
        }
        //静音
        findViewById<ImageView>(R.id.iv_voice).setOnClickListener {
            selectedMode = 7
            applySelectedMode()
        }
    }

    /**
     * super runs first, then the stored selectedMode is dispatched. Mode branches preset the time
     * and redraw, and stopCountdown afterwards clears tv_time, so the clock stays blank until
     * start is pressed.
     */
    override fun onPrepare() {
        super.onPrepare()
        when (selectedMode) {
            0 -> {//上课
                remainingSeconds = 2700
                showLessonState("上课", TimeFormatter.format(remainingSeconds))
                stopCountdown()
            }

            1 -> {//眼保健操
                remainingSeconds = 300
                showEyeExerciseState("眼保健操", TimeFormatter.format(remainingSeconds))
                stopCountdown()
            }

            2 -> {//课间操
                remainingSeconds = 600
                showClassBreakState("课间操", TimeFormatter.format(remainingSeconds))
                stopCountdown()
            }

            3 -> {//午睡
                remainingSeconds = 3000
                showNapState("午睡", TimeFormatter.format(remainingSeconds))
                stopCountdown()
            }

            4 -> {//放松
                remainingSeconds = 600
                showRelaxState("放松", TimeFormatter.format(remainingSeconds))
                stopCountdown()
            }

            5 -> {//个人中心
                openSettings()
            }

            6 -> {//开始 退出
                // Start path: play the track for soundIndex, then begin ticking. Stop path: cancel
                // ticking, then stop the track.
                if (!running) {
                    when (soundIndex) {
                        0 -> playMusic("sk")
                        1 -> playMusic("ybjc") //眼保健操
                        2 -> playMusic("kjc")
                        // Nap and relax share one track.
                        3, 4 -> playMusic("zy")
                    }
                    startCountdown()
                } else {
                    stopCountdown()
                    stopMusic()
                }
            }

            7 -> {//静音
                toggleMute()
            }

            else -> {
            }
        }
    }

    //mute logic
    private fun toggleMute() {
        // The volume is read before it is set to 0; reversing these steps would save 0 and leave
        // unmute silent. FLAG_SHOW_UI shows the system volume panel each time.
        muted = !muted
        if (muted) {
            findViewById<ImageView>(R.id.iv_voice).setImageResource(R.mipmap.voice_mute)
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI)
        } else {
            findViewById<ImageView>(R.id.iv_voice).setImageResource(R.mipmap.voice_big)
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                savedVolume,
                AudioManager.FLAG_SHOW_UI
            )
        }
    }

    /**
     * Like its sibling state methods, it sets the start icon, stops music and ticking, switches
     * the background and marks only its own button as selected. The notice text embeds the
     * formatted time string passed in.
     */
    fun showRelaxState(title: String, time: String) {
        findViewById<TextView>(R.id.tv_time_left).setText("$title 剩余时间:")
        findViewById<QMUIAlphaImageButton>(R.id.btn_start).setImageResource(R.mipmap.start)
        stopMusic()
        stopCountdown() // 重置计时状态
        findViewById<QMUIWindowInsetLayout>(R.id.root_layout).setBackgroundResource(R.mipmap.fx_bg)
        findViewById<QMUIAlphaImageButton>(R.id.btn_sk).setImageResource(R.mipmap.sk_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_ybjc).setImageResource(R.mipmap.ybjc_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_kjc).setImageResource(R.mipmap.kjc_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_wxsj).setImageResource(R.mipmap.wxsj_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_fx).setImageResource(R.mipmap.fx_sel)
        findViewById<QMUIAlphaImageButton>(R.id.btn_center).setImageResource(R.mipmap.p_center_nor)
        // 更新注意事项文字
        findViewById<TextView>(R.id.textViewC).text = "注意:$title 时间为 $time\n          分钟！！！"
    }

    /**
     * Same pattern as showRelaxState, with the break-exercise background and button selected.
     */
    fun showClassBreakState(title: String, time: String) {
        findViewById<TextView>(R.id.tv_time_left).setText("$title 剩余时间:")
        findViewById<QMUIAlphaImageButton>(R.id.btn_start).setImageResource(R.mipmap.start)
        stopMusic()
        stopCountdown() // 重置计时状态
        findViewById<QMUIWindowInsetLayout>(R.id.root_layout).setBackgroundResource(R.mipmap.kjc_bg)
        findViewById<QMUIAlphaImageButton>(R.id.btn_sk).setImageResource(R.mipmap.sk_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_ybjc).setImageResource(R.mipmap.ybjc_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_kjc).setImageResource(R.mipmap.kjc_sel)
        findViewById<QMUIAlphaImageButton>(R.id.btn_wxsj).setImageResource(R.mipmap.wxsj_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_fx).setImageResource(R.mipmap.fx_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_center).setImageResource(R.mipmap.p_center_nor)
        // 更新注意事项文字
        findViewById<TextView>(R.id.textViewC).text = "注意:$title 时间为 $time\n          分钟！！！"
    }

    /**
     * Music and ticking stop before the new screen opens; selectedMode is 5 when reached from
     * onPrepare, and that value is sent under "key".
     */
    fun openSettings() {
        stopMusic()
        stopCountdown()
        startActivity(Intent(this, SettingFragment::class.java).apply {
            putExtra("key", selectedMode)
        })
    }

    /**
     * Unlike the other state methods this one does not stop the countdown itself; its caller in
     * onPrepare stops the countdown afterwards.
     */
    fun showLessonState(title: String, time: String) {
        findViewById<TextView>(R.id.tv_time_left).setText("$title 剩余时间:")
        findViewById<QMUIAlphaImageButton>(R.id.btn_start).setImageResource(R.mipmap.start)
        stopMusic()
        findViewById<QMUIWindowInsetLayout>(R.id.root_layout).setBackgroundResource(R.mipmap.sk_bg)
        findViewById<QMUIAlphaImageButton>(R.id.btn_sk).setImageResource(R.mipmap.sk_sel)
        findViewById<QMUIAlphaImageButton>(R.id.btn_ybjc).setImageResource(R.mipmap.ybjc_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_kjc).setImageResource(R.mipmap.kjc_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_wxsj).setImageResource(R.mipmap.wxsj_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_fx).setImageResource(R.mipmap.fx_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_center).setImageResource(R.mipmap.p_center_nor)
        // 更新注意事项文字
        findViewById<TextView>(R.id.textViewC).text = "注意:$title 时间为 $time\n          分钟！！！"
    }


    /**
     * Same pattern as showRelaxState, with the nap background and button selected.
     */
    fun showNapState(title: String, time: String) {
        findViewById<TextView>(R.id.tv_time_left).setText("$title 剩余时间:")
        findViewById<QMUIAlphaImageButton>(R.id.btn_start).setImageResource(R.mipmap.start)
        stopMusic()
        stopCountdown() // 重置计时状态
        findViewById<QMUIWindowInsetLayout>(R.id.root_layout).setBackgroundResource(R.mipmap.wx_bg)
        findViewById<QMUIAlphaImageButton>(R.id.btn_sk).setImageResource(R.mipmap.sk_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_ybjc).setImageResource(R.mipmap.ybjc_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_kjc).setImageResource(R.mipmap.kjc_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_wxsj).setImageResource(R.mipmap.wxsj_sel)
        findViewById<QMUIAlphaImageButton>(R.id.btn_fx).setImageResource(R.mipmap.fx_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_center).setImageResource(R.mipmap.p_center_nor)
        // 更新注意事项文字
        findViewById<TextView>(R.id.textViewC).text = "注意:$title 时间为 $time\n          分钟！！！"
    }


    /**
     * Same pattern as showRelaxState, with the eye-exercise background and button selected.
     */
    fun showEyeExerciseState(title: String, time: String) {
        findViewById<TextView>(R.id.tv_time_left).setText("$title 剩余时间:")
        findViewById<QMUIAlphaImageButton>(R.id.btn_start).setImageResource(R.mipmap.start)
        stopMusic()
        stopCountdown() // 重置计时状态
        findViewById<QMUIWindowInsetLayout>(R.id.root_layout).setBackgroundResource(R.mipmap.ybjc_bg)
        findViewById<QMUIAlphaImageButton>(R.id.btn_sk).setImageResource(R.mipmap.sk_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_ybjc).setImageResource(R.mipmap.ybjc_sel)
        findViewById<QMUIAlphaImageButton>(R.id.btn_kjc).setImageResource(R.mipmap.kjc_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_wxsj).setImageResource(R.mipmap.wxsj_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_fx).setImageResource(R.mipmap.fx_nor)
        findViewById<QMUIAlphaImageButton>(R.id.btn_center).setImageResource(R.mipmap.p_center_nor)
        // 更新注意事项文字
        findViewById<TextView>(R.id.textViewC).text = "注意:$title 时间为 $time\n          分钟！！！"
    }

    /**
     * An unknown name returns before the current player is touched. Otherwise the old instance is
     * released and a fresh one is created from the raw resource and started.
     */
    private fun playMusic(name: String) {
        val resId = soundResIds[name] ?: return  //若名称无效则直接返回
        // A new player is created on each start; the field's previous instance is released first.
        mediaPlayer.release()
        mediaPlayer = MediaPlayer.create(this, resId)
        mediaPlayer.start()
    }

    /**
     * Only a playing player is stopped and reset; a paused or finished one is left as is, and
     * playMusic releases it anyway on the next start.
     */
    private fun stopMusic() {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
            mediaPlayer.reset()
        }
    }

    /**
     * handler.post runs the first tick at once, so starting at 2700 shows 2699 immediately rather
     * than after a second.
     */
    fun startCountdown() {
        findViewById<QMUIAlphaImageButton>(R.id.btn_start).setImageResource(R.mipmap.exit)
        running = true
        handler.post(countdownTask)
    }

    /**
     * removeCallbacks drops any queued tick, so no further decrement happens. When nothing is
     * queued it only resets the flag, icon and text.
     */
    fun stopCountdown() {
        running = false
        findViewById<QMUIAlphaImageButton>(R.id.btn_start).setImageResource(R.mipmap.start)
        handler.removeCallbacks(countdownTask)
        findViewById<TextView>(R.id.tv_time).text = ""
    }

    /**
     * Unregistering stops EventBus from calling onMessage on a destroyed activity. stopCountdown
     * removes queued ticks that would touch views, and the player is released last.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        stopCountdown()
        if (mediaPlayer.isPlaying) mediaPlayer.stop()
        mediaPlayer.release()
    }


    /**
     * With EventBus's default thread mode this runs on the posting thread, and since every branch
     * updates views, posts need to come from the main thread. Messages not listed are ignored. For
     * "SK", a running countdown keeps ticking from the newly set 2700, because showLessonState
     * does not stop it.
     */
    @Subscribe
    fun onMessage(messageEvent: MessageEvent) {
        // These branches set each mode's track and preset time and redraw the screen;
        // selectedMode is not changed.
        when (messageEvent.message) {
            "Fx" -> {//放松
                soundIndex = 4
                remainingSeconds = 600
                showRelaxState("放松", TimeFormatter.format(remainingSeconds))
            }

            "SK" -> {//上课
                soundIndex = 0
                remainingSeconds = 2700
                showLessonState("上课", TimeFormatter.format(remainingSeconds))
            }

            "Kjc" -> {//课间操
                soundIndex = 2
                remainingSeconds = 600
                showClassBreakState("课间操", TimeFormatter.format(remainingSeconds))
            }

            "Wxsj" -> {//午睡
                soundIndex = 3
                remainingSeconds = 3000
                showNapState("午睡", TimeFormatter.format(remainingSeconds))
            }

            "Ybjc" -> {//眼保健操
                soundIndex = 1
                remainingSeconds = 300
                showEyeExerciseState("眼保健操", TimeFormatter.format(remainingSeconds))
            }
        }
    }

}
