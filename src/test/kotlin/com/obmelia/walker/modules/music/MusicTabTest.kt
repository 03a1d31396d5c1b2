/*
 * Checks the music-guessing tab. A song plays and a right answer pays 30 coins, which a video
 * doubles. A wrong answer pays nothing and a video revives the question. The red packet pays only
 * once five songs are right. Helpers find the MusicFragment in MainActivity, wait for a question
 * and tap an answer by the position of its name in musicDataList. Playback is seen by reading
 * MusicHelper's private remotePlayer through reflection, and toasts are read from the desc2 text
 * of their custom view.
 */
package com.obmelia.walker.modules.music

import android.media.MediaPlayer
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obmelia.walker.AppHost
import com.obmelia.walker.MainActivity
import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager
import com.obmelia.walker.common.UserInfoChangedEvent
import com.obmelia.walker.modules.click
import com.obmelia.walker.modules.dialog
import com.obmelia.walker.modules.earn.TaskId
import com.obmelia.walker.modules.earn.TaskType
import com.obmelia.walker.modules.openTab
import com.obmelia.walker.TestHost
import com.obmelia.walker.modules.toast
import com.obmelia.walker.modules.withdraw.WithdrawActivity
import com.obmelia.walker.request.MusicRequestHelper
import com.prinotec.cnframework.HBApplication
import com.prinotec.cnframework.mmkv.HBMMKV
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** The music tab of the started app against the replacement server, whose seed.json holds the songs and their answers. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MusicTabTest {
    @get:Rule
    val app = AppHost()

    /**
     * The right answers in song order, where index i is song i+1, as the red-packet test commits
     * them.
     */
    private val rightAnswers = listOf("海边的风", "城市灯火", "月光下的河", "回家的路", "时间旅行")

    @Before
    fun everySoundCanBePlayed() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

    private fun MainActivity.music() = supportFragmentManager.fragments.filterIsInstance<MusicFragment>().first()

    private fun MainActivity.text(id: Int) = music().requireView().findViewById<TextView>(id).text.toString()

    /** The music tab once question [number] is shown. */
    private fun openQuestion(number: Int) = app.openTab(R.id.navigation_music).also { main ->
        app.waitUntil { main.music().musicId == number && main.text(R.id.musicIndexTextView) == "第${number}首" }
    }

    private fun MainActivity.answer(text: String) {
        val list = music().requireView().findViewById<RecyclerView>(R.id.answerRecyclerView)
        // indexOfFirst gives -1 for a name not in the list, and no holder would then be found at
        // that position.
        val position = music().musicDataList.indexOfFirst { it.name == text }
        app.waitUntil { app.advance(20); list.findViewHolderForAdapterPosition(position) != null }
        app.click((list.findViewHolderForAdapterPosition(position) as MusicFragment.MusicAnswerAdapter.ViewHolder).musicNameTextView)
    }

    /**
     * Null when the field holds no player.
     */
    private fun songPlayer() = MusicHelper::class.java.getDeclaredField("remotePlayer").let {
        it.isAccessible = true
        it.get(MusicHelper) as MediaPlayer?
    }

    /**
     * Null when no toast has been shown or its view has no desc2.
     */
    private fun latestToastText() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.desc2)?.text?.toString()

    @Test
    fun theSongPlaysAndARightAnswerPaysShowsItsAlertAndIsDoubledThroughAVideo() {
        val main = openQuestion(1)
        app.waitUntil { songPlayer()?.isPlaying == true }
        main.answer(rightAnswers[0])
        val alert = app.dialog<MusicSelectedRightAlert>()
        assertEquals("+30金币", alert.findViewById<TextView>(R.id.coinsTextView).text.toString())
        assertEquals("x2", alert.findViewById<TextView>(R.id.doubleCoinBubble).text.toString())
        // 30 coins are paid at once. The video doubles them to 60, and the tab then moves to song
        // 2 with one of five right.
        assertEquals(30, UserInfoManager.INSTANCE.coins)
        app.click(alert.findViewById(R.id.playVideoLayout))
        app.waitUntil { latestToastText() == "获得翻倍奖励30金币" }
        assertEquals(60, UserInfoManager.INSTANCE.coins)
        app.waitUntil { main.text(R.id.musicIndexTextView) == "第2首" }
        assertEquals("1", main.text(R.id.musicRightNumTextView))
        assertEquals("1/5", main.text(R.id.progressTextView))
    }

    @Test
    fun aWrongAnswerIsNotPaidAndIsRevivedAfterAVideoAndTheFifthAnswerAsksForAVideo() {
        // Storing 5 as the selected count makes this answer count as the fifth, which brings the
        // video prompts.
        HBMMKV.putInt(MusicFragment.MMKV_MUSIC_SELECTED_COUNT, 5)
        val main = openQuestion(1)
        main.answer("晴天小路")
        val alert = app.dialog<MusicSelectedErrorAlert>()
        // Both prompts appear before the revive video. After it, song 1 is asked again with no
        // right answers counted.
        app.toast("看视频继续猜歌~")
        app.toast("看视频辛苦啦，继续猜歌吧~")
        assertEquals(0, UserInfoManager.INSTANCE.coins)
        app.click(alert.findViewById(R.id.playVideoLayout))
        app.toast("复活成功，继续猜歌吧~")
        app.waitUntil { main.music().musicId == 1 && main.text(R.id.musicIndexTextView) == "第1首" }
        assertEquals("0", main.text(R.id.musicRightNumTextView))
    }

    @Test
    fun theRedPacketIsRefusedBeforeItsTargetAndPaidAfterAVideoOnceReached() {
        val main = openQuestion(1)
        val redPacket = main.music().requireView().findViewById<android.view.View>(R.id.musicRedPackage)
        app.click(redPacket)
        app.toast("还需要猜对5首歌，才能领取红包哦~")
        // Committing all five right answers on the server reaches the red packet's target without
        // going through the UI.
        rightAnswers.forEachIndexed { i, answer ->
            TestHost.call { MusicRequestHelper.commitMusicAnswer(i + 1, answer, TaskId.MUSIC.value, TaskType.MUSIC.value, it) }
        }
        app.onMain { EventBus.getDefault().post(UserInfoChangedEvent()) } // as pulling the page down does
        app.waitUntil { main.text(R.id.musicPlayTextView) == "恭喜您~可以领取红包啦~" }
        app.click(redPacket)
        app.waitUntil { latestToastText() == "获得红包奖励200金币" }
        // 350 is five answers at 30 coins each plus the 200-coin packet.
        assertEquals(350, UserInfoManager.INSTANCE.coins)
        app.waitUntil { main.text(R.id.musicPlayTextView).startsWith("继续猜对5首") }

        // Tapping the coins area starts WithdrawActivity, which shows up as the next started
        // activity on the application's shadow.
        app.click(main.music().requireView().findViewById(R.id.coinsInfoBg))
        assertEquals(WithdrawActivity::class.java.name, shadowOf(HBApplication.application).nextStartedActivity.component?.className)
    }
}
