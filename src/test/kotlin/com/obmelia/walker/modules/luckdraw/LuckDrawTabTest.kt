/*
 * Checks the luck-draw tab of MainActivity against the host's server. It covers the eight prize
 * slots, the remaining chances and fragment count, the winners line and the ad. It also covers the
 * draw loop, which pays coins or fragments until no chance is left and then offers a video for one
 * more. Small extension helpers find the LuckDrawFragment's view and read its texts or one slot's
 * prize text from the RecyclerView. Server-side actions go through TestHost.call with the request
 * helpers, and the app's alerts are fetched with app.dialog, so the tests mix direct server calls
 * with taps in the UI.
 */
package com.obmelia.walker.modules.luckdraw

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obmelia.walker.AppHost
import com.obmelia.walker.MainActivity
import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager
import com.obmelia.walker.modules.click
import com.obmelia.walker.modules.dialog
import com.obmelia.walker.modules.earn.TaskId
import com.obmelia.walker.modules.earn.TaskType
import com.obmelia.walker.modules.home.alert.GetCoinsSuccessAlert
import com.obmelia.walker.modules.openTab
import com.obmelia.walker.TestHost
import com.obmelia.walker.modules.toast
import com.obmelia.walker.request.LuckDrawRequestHelper
import com.obmelia.walker.request.TaskRequestHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

/** The luck-draw tab of the started app against the replacement server (3 draws a day, prizes in seed.json). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class LuckDrawTabTest {
    @get:Rule
    val app = AppHost()

    /**
     * Throws while no LuckDrawFragment is attached, since first needs a match.
     */
    private fun MainActivity.tab() = supportFragmentManager.fragments.filterIsInstance<LuckDrawFragment>().first().requireView()

    private fun MainActivity.text(id: Int) = tab().findViewById<TextView>(id).text.toString()

    /**
     * Advances 20 ms before reading so the list can lay out. It returns null while that position
     * has no holder, which lets waitUntil keep polling.
     */
    private fun MainActivity.slotText(position: Int): String? {
        val slots = tab().findViewById<RecyclerView>(R.id.prizeRecyclerView)
        app.advance(20)
        return (slots.findViewHolderForAdapterPosition(position) as LuckDrawFragment.PrizeAdapter.ViewHolder?)?.prizeTextView?.text?.toString()
    }

    @Test
    fun showsThePrizeSlotsTheChancesTheWinnersAndItsAdAndAFragmentWonElsewhereRefreshesIt() {
        // That server-side draw also uses one of the day's three chances, so the tab below shows 2
        // left.
        TestHost.call { LuckDrawRequestHelper.getLuckDrawReward(it) } // someone has drawn today
        val main = app.openTab(R.id.navigation_luck_draw)
        app.waitUntil { main.slotText(0) == "10金币" && main.slotText(2) == "1个碎片" }
        // Eight slots, the same positions 0 until 8 that the draw loop scans.
        assertEquals(8, main.tab().findViewById<RecyclerView>(R.id.prizeRecyclerView).adapter?.itemCount)
        assertEquals("今日剩余抽奖次数：2次    碎片：0/100", main.text(R.id.chancesTextView))
        assertTrue(main.text(R.id.winnersTextView).startsWith("游客 抽中了"))
        // A TextView marquee only scrolls while the view is selected.
        assertTrue(main.tab().findViewById<TextView>(R.id.winnersTextView).isSelected)
        assertTrue(main.tab().findViewById<ViewGroup>(R.id.adContainer).childCount > 0)

        // a run on the earn tab pays a fragment
        assertEquals(0, TestHost.call { TaskRequestHelper.taskDone(TaskType.EVERY_DAY.value, TaskId.SPORT_RUN.value, 1, it) }.code)
        app.server.advance(1200)
        app.onMain { main.getCoins(TaskType.EVERY_DAY, TaskId.SPORT_RUN) }
        app.dialog<GetFragmentSucceedAlert>()
        app.waitUntil { main.text(R.id.chancesTextView).endsWith("碎片：1/100") }
    }

    @Test
    fun drawsPayTheirPrizeUntilNoChanceIsLeftThenAVideoGivesOneMore() {
        val main = app.openTab(R.id.navigation_luck_draw)
        // The same button is kept across all draws because its label changes from drawing to the
        // video offer.
        val button = main.tab().findViewById<TextView>(R.id.drawButton)
        app.waitUntil { main.text(R.id.chancesTextView).contains("剩余抽奖次数：3次") }
        // left runs 2, 1, 0, because each click uses one of the three daily chances.
        for (left in 2 downTo 0) {
            val coins = UserInfoManager.INSTANCE.coins
            app.click(button)
            app.waitUntil { main.text(R.id.chancesTextView).contains("剩余抽奖次数：${left}次") }
            val slots = main.tab().findViewById<RecyclerView>(R.id.prizeRecyclerView)
            var won: String? = null
            // The selected holder marks the prize that was won. Each poll advances 20 ms until one
            // of the 8 holders is selected.
            app.waitUntil {
                app.advance(20)
                won = (0 until 8).map { slots.findViewHolderForAdapterPosition(it) as LuckDrawFragment.PrizeAdapter.ViewHolder? }
                    .firstOrNull { it?.prizeTextView?.isSelected == true }?.prizeTextView?.text?.toString()
                won != null
            }
            // A coin prize such as 10金币 parses to 10. That number must match the alert and be
            // added to the coins read before the click. Any other prize is a fragment.
            if (won!!.endsWith("金币")) {
                val prize = won!!.removeSuffix("金币").toInt()
                assertEquals(prize, app.dialog<GetCoinsSuccessAlert>().coins)
                app.waitUntil { UserInfoManager.INSTANCE.coins == coins + prize }
            } else {
                app.dialog<GetFragmentSucceedAlert>()
            }
            // The latest dialog is dismissed so the next round starts with none open.
            app.onMain { ShadowDialog.getLatestDialog().dismiss() }
        }
        assertTrue(main.text(R.id.winnersTextView).startsWith("游客 抽中了"))
        // With no chance left the button offers a video, and clicking it restores one chance and
        // the plain draw label.
        assertEquals("看视频再抽一次", button.text.toString())

        app.click(button)
        app.waitUntil { main.text(R.id.chancesTextView).contains("剩余抽奖次数：1次") }
        assertEquals("抽奖", button.text.toString())
        assertEquals(View.VISIBLE, button.visibility)
    }
}
