/*
 * Drives VerticalMainActivity under Robolectric, pressing its buttons and moving the main looper
 * on in one-second steps to check texts, images, background, sound and the count. setUp records
 * each data source that the shadow MediaPlayer is given, so sounds.last() names the clip set most
 * recently. The helpers read views from the current activity, and player() reads the private
 * mediaPlayer field by reflection, so renaming that field breaks these tests. Each test starts
 * from a newly set-up activity.
 */
package com.zenreria.zdzq

import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.vgsw.pqccgnos.vhlupa.R
import com.zenreria.zdzq.entity.MessageEvent
import com.zenreria.zdzq.fragment.SettingFragment
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VerticalMainActivityTest {
    private val sounds = mutableListOf<DataSource>()
    private lateinit var controller: ActivityController<VerticalMainActivity>
    private val activity get() = controller.get()
    /**
     * The order matches the parallel lists in the tests, so index i in every list refers to the
     * same mode.
     */
    private val tabs = listOf(R.id.btn_sk, R.id.btn_ybjc, R.id.btn_kjc, R.id.btn_wxsj, R.id.btn_fx)

    @Before
    fun setUp() {
        // MediaInfo gives a one-hour duration and no preparation delay, which is longer than any
        // count these tests run.
        ShadowMediaPlayer.setMediaInfoProvider { sounds += it; ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        controller = Robolectric.buildActivity(VerticalMainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        // The guard skips teardown for tests that already destroyed the activity themselves.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        // Running the queued main-looper work lets any work the click posted finish before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Stepping one second at a time lets each per-second callback run in turn, so tick(299) is 299
     * separate steps.
     */
    private fun tick(seconds: Int = 1) = repeat(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * createdFromResId is the resource id that the drawable was loaded from.
     */
    private fun image(id: Int) = shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId
    private fun background() = shadowOf(activity.findViewById<View>(R.id.root_layout).background).createdFromResId
    private fun player() = VerticalMainActivity::class.java.getDeclaredField("mediaPlayer")
        .apply { isAccessible = true }.get(activity) as MediaPlayer
    private fun assertLastSound(res: Int) =
        assertEquals(DataSource.toDataSource("android.resource://${activity.packageName}/$res"), sounds.last())

    @Test
    fun launcherOpensTheMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher entry must resolve to VerticalMainActivity itself.
        assertEquals(VerticalMainActivity::class.java.name, launch.component!!.className)
        val screen = Robolectric.buildActivity(VerticalMainActivity::class.java, launch).setup().get()
        assertEquals(R.mipmap.start, shadowOf(screen.findViewById<ImageView>(R.id.btn_start).drawable).createdFromResId)
    }

    @Test
    fun eachTabShowsItsModeAndResetsTheCount() {
        val normal = listOf(R.mipmap.sk_nor, R.mipmap.ybjc_nor, R.mipmap.kjc_nor, R.mipmap.wxsj_nor, R.mipmap.fx_nor)
        val selected = listOf(R.mipmap.sk_sel, R.mipmap.ybjc_sel, R.mipmap.kjc_sel, R.mipmap.wxsj_sel, R.mipmap.fx_sel)
        val names = listOf("上课", "眼保健操", "课间操", "午睡", "放松")
        val times = listOf("45:00", "05:00", "10:00", "50:00", "10:00")
        val backgrounds = listOf(R.mipmap.sk_bg, R.mipmap.ybjc_bg, R.mipmap.kjc_bg, R.mipmap.wx_bg, R.mipmap.fx_bg)
        for (i in tabs.indices) {
            // Starting before each switch checks that a tab change stops playback, empties tv_time
            // and puts the start icon back.
            click(R.id.btn_start)
            click(tabs[i])
            assertEquals("${names[i]} 剩余时间:", text(R.id.tv_time_left))
            assertEquals("注意:${names[i]} 时间为 ${times[i]}\n          分钟！！！", text(R.id.textViewC))
            for (j in tabs.indices) assertEquals(if (i == j) selected[j] else normal[j], image(tabs[j]))
            assertEquals(R.mipmap.p_center_nor, image(R.id.btn_center))
            assertEquals(backgrounds[i], background())
            assertEquals(R.mipmap.start, image(R.id.btn_start))
            assertEquals("", text(R.id.tv_time))
            assertFalse(player().isPlaying)
        }
    }

    @Test
    fun startPlaysTheLessonSoundAndCountsDown() {
        click(R.id.btn_start)
        assertLastSound(R.raw.sk)
        assertTrue(player().isPlaying)
        assertEquals(R.mipmap.exit, image(R.id.btn_start))
        // The count shows one second down at once: lesson mode is 45:00, or 2700 s, so 2699 s
        // shows as "44:59".
        assertEquals("44:59", text(R.id.tv_time))
        tick()
        assertEquals("44:58", text(R.id.tv_time))
    }

    @Test
    fun eachTabStartsItsOwnSound() {
        val expected = listOf(R.raw.sk, R.raw.ybjc, R.raw.kjc, R.raw.zy, R.raw.zy)
        for (i in tabs.indices) {
            click(tabs[i])
            click(R.id.btn_start)
            assertLastSound(expected[i])
            click(R.id.btn_start)
        }
    }

    @Test
    fun countStopsAtZero() {
        click(R.id.btn_ybjc)
        click(R.id.btn_start)
        // Eye exercises are 300 s, and the start shows 299 s. After 299 more ticks the count is 0,
        // and two further ticks must not go below "00:00".
        tick(299)
        assertEquals("00:00", text(R.id.tv_time))
        tick(2)
        assertEquals("00:00", text(R.id.tv_time))
    }

    @Test
    fun stopThenStartResumesTheCount() {
        click(R.id.btn_start)
        tick()
        click(R.id.btn_start)
        val stopped = player()
        assertFalse(stopped.isPlaying)
        assertEquals(R.mipmap.start, image(R.id.btn_start))
        assertEquals("", text(R.id.tv_time))
        // Ticks while stopped must not change the count or the empty text.
        tick(3)
        assertEquals("", text(R.id.tv_time))
        click(R.id.btn_start)
        assertTrue(player().isPlaying)
        // Restarting makes a new player and releases the old one, which is why its state is END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).state)
        // The count resumes from 44:58 and drops one second at once on restart, giving "44:57".
        assertEquals("44:57", text(R.id.tv_time))
    }

    @Test
    fun muteKeepsTheVolumeAndUnmuteRestoresIt() {
        val audio = activity.getSystemService(AudioManager::class.java)
        // A non-zero volume of 7 lets the unmute step prove that the earlier level comes back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        click(R.id.iv_voice)
        assertEquals(R.mipmap.voice_mute, image(R.id.iv_voice))
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        click(R.id.iv_voice)
        assertEquals(R.mipmap.voice_big, image(R.id.iv_voice))
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun leavingTheScreenStopsTheTicksAndReleasesThePlayer() {
        click(R.id.btn_start)
        val playing = player()
        controller.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).state)
        // After destroy, no tick may write to tv_time.
        tick(2)
        assertEquals("", text(R.id.tv_time))
    }

    @Test
    fun personalCenterStopsAndOpensSettings() {
        click(R.id.btn_start)
        click(R.id.btn_center)
        assertFalse(player().isPlaying)
        assertEquals("", text(R.id.tv_time))
        tick()
        assertEquals("", text(R.id.tv_time))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SettingFragment::class.java.name, started.component!!.className)
        // The settings screen is opened with the int extra "key" set to 5.
        assertEquals(5, started.getIntExtra("key", -1))
    }

    @Test
    fun settingsModeRedrawsTheMainScreenBeneath() {
        // The main screen is stopped but not destroyed, and it must still redraw from the message
        // posted by the settings screen.
        controller.pause().stop()
        val settings = Robolectric.buildActivity(SettingFragment::class.java).setup().get()
        settings.findViewById<View>(R.id.btn_kjc).performClick()
        assertTrue(settings.isFinishing)
        assertEquals("课间操 剩余时间:", text(R.id.tv_time_left))
        assertEquals("注意:课间操 时间为 10:00\n          分钟！！！", text(R.id.textViewC))
        assertEquals(R.mipmap.kjc_sel, image(R.id.btn_kjc))
        assertEquals(R.mipmap.kjc_bg, background())
    }

    @Test
    fun unknownMessageChangesNothing() {
        // Matching is case-sensitive: "sk" is not "SK", so the title stays empty and the tab keeps
        // its normal image.
        EventBus.getDefault().post(MessageEvent("sk"))
        assertEquals("", text(R.id.tv_time_left))
        assertEquals(R.mipmap.sk_nor, image(R.id.btn_sk))
    }
}
