/*
 * Tests the home tab against the seeded server: the header's steps, balance, 7-day chart and
 * refresh; the main button's claims and once-limit; the random coin bubbles and their daily limit;
 * the breakthrough list; news paging; and the header's entries. Each test begins with launch,
 * which registers the coin sound with the media shadow, sets today's steps, starts the app and
 * keeps the HomeFragment in home. It then waits for the server's rate and breakthrough list.
 * Header helpers find views through the fragment's adapter and read them on the main thread with
 * onMain. Coin amounts follow from the rate of 20 steps a coin: 2500 steps give 125.
 */
package com.obmelia.walker.modules.home

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obmelia.walker.AppHost
import com.obmelia.walker.MainActivity
import com.obmelia.walker.R
import com.obmelia.walker.TestHost
import com.obmelia.walker.UserInfoManager
import com.obmelia.walker.modules.click
import com.obmelia.walker.modules.earn.TaskId
import com.obmelia.walker.modules.earn.TaskType
import com.obmelia.walker.modules.home.alert.DoubleCoinsModeAlert
import com.obmelia.walker.modules.home.alert.GetCoinsLimitAlert
import com.obmelia.walker.modules.home.alert.GetCoinsSuccessAlert
import com.obmelia.walker.modules.match.MatchActivity
import com.obmelia.walker.modules.news.NewsActivity
import com.obmelia.walker.modules.withdraw.WithdrawActivity
import com.obmelia.walker.request.TaskRequestHelper
import com.obmelia.walker.walk.WalkManager
import com.prinotec.cnframework.HBApplication
import com.prinotec.cnframework.mmkv.HBMMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast

/** The home tab of the started app against the replacement server (stepToCoinsRate 20, news pages of 3). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class HomeFragmentTest {
    /**
     * JUnit applies this rule around each test; launching, clicks and waits go through it.
     */
    @get:Rule
    val app = AppHost()
    /**
     * Set by launch, so every test must call launch before using a helper that reads it.
     */
    private lateinit var home: HomeFragment
    /**
     * A getter, so each read gives the current balance rather than the value at construction.
     */
    private val coins get() = UserInfoManager.INSTANCE.coins

    /** Starts the app with [steps] walked today and waits until the home header shows the server's data. */
    private fun launch(steps: Int = 0, coinsLeft: Boolean = true): MainActivity {
        // Gives the coin sound a 300 ms duration; Robolectric's media player shadow needs info
        // registered for a data source before it can play it.
        val sound = Uri.parse("android.resource://${HBApplication.context.packageName}/${R.raw.sound_coins_get_short}")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HBApplication.context, sound), ShadowMediaPlayer.MediaInfo(300, 0))
        app.returningUser()
        // Set on the main thread before launch, so the header's first render already uses these
        // steps.
        app.onMain { WalkManager.INSTANCE.todayStep = steps }
        val main = app.launch()
        home = main.supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment
        // The rate is compared as a Double; both values come from the server's answers, so the
        // header is complete once they are present.
        app.waitUntil { UserInfoManager.INSTANCE.stepToCoinsRate == 20.0 && home.homeAdapter.breakthroughList.isNotEmpty() }
        // The bubbles are read inside onMain so views are touched only on the main thread; tests
        // whose server has no takes left pass coinsLeft false.
        if (coinsLeft) app.waitUntil { app.onMain { bubbles().any { it.tag is HomeFragment.RandomCoins } } }
        return main
    }

    /**
     * headerView!! throws if the adapter hasn't built its header yet.
     */
    private fun <T : View> header(id: Int): T = home.homeAdapter.headerView!!.findViewById(id)
    private fun text(id: Int) = app.onMain { header<TextView>(id).text.toString() }
    private fun click(id: Int) = app.click(app.onMain { header<View>(id) })
    /**
     * The four bubble views in a fixed order; a bubble's tag says what it holds, or is null when
     * it is empty.
     */
    private fun bubbles() = listOf(R.id.coinLeftTop, R.id.coinLeftBottom, R.id.coinRightTop, R.id.coinRightBottom).map { header<TextView>(it) }
    private fun dialog() = app.onMain { ShadowDialog.getLatestDialog() }
    private fun dialogClick(id: Int) = app.onMain { dialog().findViewById<View>(id).performClick() }
    private fun toast() = app.onMain { ShadowToast.getTextOfLatestToast() }
    private fun nextActivity() = app.onMain { shadowOf(HBApplication.application).nextStartedActivity }
    /** A time stamp that the framework's DateUtils.isToday takes for today (it reads Robolectric's clock, the app stamps real time). */
    private fun today() = ShadowSystem.currentTimeMillis()

    @Test
    fun headerShowsTodaysWalkAndBalanceAndRefreshes() {
        launch(2500)
        // A returning user starts with a balance of 0.
        app.waitUntil { text(R.id.coinsNumTextView) == "0" }
        assertEquals("(≈0元)", text(R.id.moneyTextView))
        assertEquals("2500", text(R.id.todayStepCount))
        assertTrue(text(R.id.kilometreTextView).isNotEmpty() && text(R.id.calorieTextView).isNotEmpty())
        // The 7-day chart opens and closes.
        val open = app.onMain { header<View>(R.id.sportChart).visibility == View.VISIBLE }
        click(R.id.todayDataClickAreaView)
        assertEquals(!open, app.onMain { header<View>(R.id.sportChart).visibility == View.VISIBLE })
        assertEquals(if (open) "更多" else "收起", text(R.id.moreTextView))
        // New steps redraw the header.
        app.onMain { WalkManager.INSTANCE.todayStep = 3000 }
        app.waitUntil { text(R.id.todayStepCount) == "3000" }
        // All 3000 steps are unclaimed, and 3000 / 20 gives 150 coins.
        assertEquals("领取 150 金币", text(R.id.mainButton))
        // Coins earned elsewhere show after a pull to refresh.
        TestHost.call { TaskRequestHelper.getCustomTaskDoneCoins(TaskType.STEP_WITHDRAW_COINS.value, TaskId.STEP_WITHDRAW_COINS.value, 0, null, null, 2000, null, 0, it) }
        app.onMain {
            val refresh = home.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            // Reads SwipeRefreshLayout's private listener field by reflection and calls it
            // directly, as a pull gesture would; this depends on that field's name in androidx.
            val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        }
        app.waitUntil { text(R.id.coinsNumTextView) == "100" }
        // 100 coins show as 0.01, so the shown amount is the coins divided by 10000.
        assertEquals("(≈0.01元)", text(R.id.moneyTextView))
    }

    @Test
    fun mainButtonClaimsTheCoinsOfTheNewSteps() {
        launch(2500)
        // 2500 / 20 gives 125.
        assertEquals("领取 125 金币", text(R.id.mainButton))
        click(R.id.mainButton)
        app.waitUntil { coins == 125 }
        app.waitUntil { text(R.id.coinsNumTextView) == "125" }
        assertTrue(dialog() is GetCoinsSuccessAlert)
    }

    @Test
    fun mainButtonAsksToWalkOnBelowAHundredStepsAndClaimsOverTheOnceLimitOnlyAfterTheVideo() {
        launch(50)
        // 50 steps is under the 100 the button needs, so it asks to keep walking.
        assertEquals("继续运动", text(R.id.mainButton))
        click(R.id.mainButton)
        assertEquals("开始运动赚金币吧！", toast())
        // 3550 new steps are over the once-limit of 3000: nothing is claimed until the alert is confirmed.
        app.onMain { WalkManager.INSTANCE.todayStep = 3550 }
        // 3550 / 20 is 177.5, shown as 177, so the amount is rounded down.
        app.waitUntil { text(R.id.mainButton) == "领取 177 金币" }
        click(R.id.mainButton)
        app.waitUntil { dialog() is GetCoinsLimitAlert }
        app.advance(1000)
        // A second later the balance is still 0: nothing is paid while the limit alert waits for
        // confirmation.
        assertEquals(0, coins)
        dialogClick(R.id.confirmButton)
        app.waitUntil { coins == 177 }
    }

    @Test
    fun randomCoinBubbleIsClaimedAndTheGameBubbleOpensTheGame() {
        val main = launch()
        val bubble = app.onMain { bubbles().first { it.tag is HomeFragment.RandomCoins } }
        val bubbleCoins = (bubble.tag as HomeFragment.RandomCoins).coins
        app.click(bubble)
        app.waitUntil { coins == bubbleCoins }
        // The tag is cleared when the bubble is claimed; the bubble only becomes invisible after
        // the following 500 ms.
        assertNull(bubble.tag)
        app.advance(500)
        assertEquals(View.INVISIBLE, app.onMain { bubble.visibility })
        // Today's counter for random coins grows by exactly the bubble's coins.
        assertEquals(bubbleCoins, HBMMKV.getInt(GetCoinsLimitHelper.MMKV_TODAY_GOT_RANDOM_COINS, 0))
        // The game bubble shows the game ad over the screen.
        app.onMain {
            bubbles().first { it.tag is HomeFragment.RandomGame }.performClick()
            val content = main.findViewById<ViewGroup>(android.R.id.content)
            // The game ad is added last to the content view, so the last child is the ad view with
            // the expected title.
            assertEquals("广告", (content.getChildAt(content.childCount - 1) as TextView).text)
        }
    }

    @Test
    fun randomCoinsOverTheDailyLimitNeedAWatchedVideo() {
        launch()
        // The counter at 2000, stamped with today's time, makes the next bubble fall over the
        // daily limit.
        HBMMKV.putInt(GetCoinsLimitHelper.MMKV_TODAY_GOT_RANDOM_COINS, 2000)
        HBMMKV.putLong(GetCoinsLimitHelper.MMKV_LAST_GOT_RANDOM_COINS_TIME, today())
        val bubble = app.onMain { bubbles().first { it.tag is HomeFragment.RandomCoins } }
        val bubbleCoins = (bubble.tag as HomeFragment.RandomCoins).coins
        app.click(bubble)
        assertTrue(dialog() is GetCoinsLimitAlert)
        app.advance(1000)
        assertEquals(0, coins)
        dialogClick(R.id.confirmButton)
        app.waitUntil { coins == bubbleCoins }
    }

    @Test
    fun bubblesAreHiddenOnceTheDaysTakesAreUsedUp() {
        // Four takes per round times five rounds uses up the server's 20 for the day; moving the
        // server's clock 300 between rounds lets the bubbles grow back.
        repeat(5) { // the server's 20 takes a day, four bubbles at a time; then they grow again
            for (position in 0..3) TestHost.call {
                TaskRequestHelper.getCustomTaskDoneCoins(TaskType.RANDOM_COINS.value, TaskId.RANDOM_COINS.value, 0, position, null, null, null, 0, it)
            }
            app.server.advance(300)
        }
        launch(coinsLeft = false)
        app.advance(1000)
        // A single distinct value of INVISIBLE means every one of the four bubbles is hidden.
        assertEquals(listOf(View.INVISIBLE), app.onMain { bubbles().map { it.visibility }.distinct() })
        assertTrue(app.onMain { bubbles().all { it.tag == null } })
    }

    @Test
    fun openBreakthroughItemPlaysItsAdAndIsPaid() {
        launch()
        val list = app.onMain { header<RecyclerView>(R.id.breakthroughRecyclerView) }
        app.waitUntil { app.onMain { list.childCount } == 6 }
        // Only the first item has status 1; the second, with status 2, pays nothing when clicked,
        // while the first pays 20 and moves to status 0.
        assertEquals(listOf(1, 2, 2, 2, 2, 2), home.homeAdapter.breakthroughList.map { it.status })
        app.click(app.onMain { list.getChildAt(1) })
        app.advance(1000)
        assertEquals(0, coins)
        app.click(app.onMain { list.getChildAt(0) })
        app.waitUntil { coins == 20 }
        app.waitUntil { home.homeAdapter.breakthroughList.first().status == 0 }
    }

    @Test
    fun newsFeedPagesToTheLastPageAndOpensAnArticle() {
        launch()
        val list = app.onMain { home.requireView().findViewById<RecyclerView>(R.id.homeRecyclerView) }
        // Row 0 is the header, so counting starts at 1; view type 1 marks news rows and 2 marks ad
        // rows.
        val news = { app.onMain { (1 until list.adapter!!.itemCount).count { list.adapter!!.getItemViewType(it) == 1 } } }
        val ads = { app.onMain { (1 until list.adapter!!.itemCount).count { list.adapter!!.getItemViewType(it) == 2 } } }
        app.waitUntil { news() == 3 }
        assertTrue(ads() > 0)
        // Scrolling far past the end triggers loading of the next page of 3, so the news count
        // reaches 6.
        app.onMain { list.scrollBy(0, 10000) }
        app.waitUntil { news() == 6 }
        app.onMain { list.scrollBy(0, 10000) }
        // A third page isn't there: the end toast shows and the count stays at 6.
        app.waitUntil { toast() == "没有更多了哦~" }
        assertEquals(6, news())
        app.onMain { list.scrollToPosition(0) }
        // The first laid-out child that has a title view is the first news row after scrolling
        // back to the top.
        val first = { app.onMain { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<View>(R.id.titleTextView) != null } } }
        app.waitUntil { first() != null }
        assertEquals("每天走一万步，身体会发生哪些变化", app.onMain { first()!!.findViewById<TextView>(R.id.titleTextView).text.toString() })
        app.click(first()!!)
        // The article's URL is passed to NewsActivity as an extra.
        val intent = nextActivity()
        assertEquals(NewsActivity::class.java.name, intent.component!!.className)
        assertEquals("https://news.example/1", intent.getStringExtra(NewsActivity.EXTRA_KEY_URL))
    }

    @Test
    fun headerEntriesOpenMatchWithdrawAndDoubleCoinsMode() {
        launch()
        click(R.id.matchImageView)
        assertEquals(MatchActivity::class.java.name, nextActivity().component!!.className)
        click(R.id.coinsInfoBg)
        assertEquals(WithdrawActivity::class.java.name, nextActivity().component!!.className)
        // The double coins entry opens its alert, and confirming it turns the mode on in the user
        // info once the server has answered.
        click(R.id.doubleCoinsBg)
        assertTrue(dialog() is DoubleCoinsModeAlert)
        dialogClick(R.id.confirmButton)
        app.waitUntil { UserInfoManager.INSTANCE.userInfo?.doubleCoinsModeEnable == 1 }
    }
}
