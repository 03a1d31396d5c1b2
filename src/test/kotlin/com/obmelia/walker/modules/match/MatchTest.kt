/*
 * Checks the walking-match screens. The cases are sign-up from the home tab after a reward video,
 * a match that reaches its step target and pays out, a missed match with its records and rules,
 * and a visitor who is asked to log in. The entry button's label is the state each test waits on.
 * The helpers read and click views on the main thread and poll until that label matches. Days pass
 * only through app.server.advance, and refresh then posts UserInfoChangedEvent so that
 * MatchActivity fetches the new state.
 */
package com.obmelia.walker.modules.match

import android.view.View
import android.widget.TextView
import com.obmelia.walker.AccountSteps
import com.obmelia.walker.AppHost
import com.obmelia.walker.R
import com.obmelia.walker.TestHost
import com.obmelia.walker.UserInfoManager
import com.obmelia.walker.common.UserInfoChangedEvent
import com.obmelia.walker.modules.login.LoginPathChooseActivity
import com.obmelia.walker.request.MatchRequestHelper
import com.prinotec.cnadunion.HBAdConfigManager
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The walking match screens against the replacement server (match 1: sign-up 10, reward 200, 1000 steps; match 2: 20, 600). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MatchTest {
    @get:Rule
    val app = AppHost()
    private val steps = AccountSteps(app)
    /**
     * 86400, one day counted in seconds.
     */
    private val day = 24 * 3600L

    /**
     * Yields null when the lookup finds no view, so waits built on it keep polling.
     */
    private fun text(view: () -> View?) = app.onMain { (view() as TextView?)?.text?.toString() }
    /**
     * Reads a view from the latest dialog, and gives null when no dialog has been shown.
     */
    private fun dialogText(id: Int) = text { ShadowDialog.getLatestDialog()?.findViewById(id) }
    private fun MatchActivity.click(id: Int) = app.onMain { findViewById<View>(id).performClick() }
    private fun MatchActivity.entryShows(label: String) = app.waitUntil { text { findViewById(R.id.entryButton) } == label }

    /**
     * Every logged-in test here uses the same phone number.
     */
    private fun logIn() = steps.use(steps.phoneLogin("13800000021"))

    /** Opens the match screen, once the server's answer shows. */
    private fun openMatch() = app.start(MatchActivity::class.java).also { app.waitUntil { text { it.findViewById(R.id.stageTextView) }!!.isNotEmpty() } }

    /** What makes the screen ask the server again, as after any change of user info. */
    private fun refresh() = app.onMain { EventBus.getDefault().post(UserInfoChangedEvent()) }

    @Test
    fun signUpFromTheHomeTabAfterARewardVideo() {
        app.returningUser()
        logIn()
        val main = app.launch()
        // The clock is advanced 6000 ms before the home tab's match image is tapped.
        app.advance(6000)
        app.onMain { main.findViewById<View>(R.id.matchImageView).performClick() }
        val match = app.startNext(MatchActivity::class.java)
        match.entryShows("观看视频 免费报名")
        // With ads on, the entry asks for a video first. After it, match 2's 20-coin sign-up shows
        // in the dialog and lands in the balance.
        match.click(R.id.tab2)
        assertEquals("报名+20金币    达标预估+600金币", text { match.findViewById(R.id.desc1) })
        match.click(R.id.entryButton)
        match.entryShows("报名成功")
        assertEquals("报名成功 奖励20金币", dialogText(R.id.getCoinsButton))
        assertEquals(20, UserInfoManager.INSTANCE.coins)
        // Tapping the entry of a signed-up match only toasts.
        steps.toast("报名成功，记得明天来参赛哦~") { match.click(R.id.entryButton) }
    }

    @Test
    fun claimTheRewardOfAReachedMatch() {
        app.returningUser()
        logIn()
        val match = openMatch()
        match.click(R.id.entryButton)
        match.entryShows("报名成功")
        // Each advanced day plus refresh moves the entry one state: from signed up to in progress,
        // then to reached after 1500 reported steps, then to claimable on the next day.
        app.server.advance(day)
        refresh()
        match.entryShows("挑战进行中")
        steps.toast("挑战进行中，加油哦~") { match.click(R.id.entryButton) }
        TestHost.call { MatchRequestHelper.reportSteps(1500, it) } // the step counter's upload
        refresh()
        match.entryShows("挑战已达标")
        steps.toast("挑战已达标，记得明天来领取金币哦~") { match.click(R.id.entryButton) }
        app.server.advance(day)
        refresh()
        match.entryShows("领取金币")
        match.click(R.id.entryButton)
        match.entryShows("金币已领取，再次挑战")
        assertEquals("200金币", dialogText(R.id.coinsTextView))
        // 210 is the 10 coins from signing up for match 1 plus its 200-coin reward.
        assertEquals(210, UserInfoManager.INSTANCE.coins)
    }

    @Test
    fun recordsOfAMissedMatchAndTheRules() {
        app.returningUser()
        // With ads off, the entry offers a plain free sign-up.
        HBAdConfigManager.adEnable = false // no reward video before the sign-up
        logIn()
        val match = openMatch()
        match.entryShows("免费报名")
        match.click(R.id.entryButton)
        match.entryShows("报名成功")
        // Two days with no steps reported leave the match missed.
        app.server.advance(2 * day)
        refresh()
        match.entryShows("挑战未达标，再次挑战")
        match.click(R.id.matchRecordButton)
        val records = app.startNext(MatchRecordActivity::class.java)
        app.waitUntil { text { records.findViewById(R.id.descTextView) } == "未达标" }
        assertEquals("1", text { records.findViewById(R.id.matchCount) })
        // The stage label is eight digits followed by 期.
        assertTrue(text { records.findViewById(R.id.stage) }!!.matches(Regex("\\d{8}期")))
        match.click(R.id.matchRuleButton)
        val rules = app.startNext(MatchRuleActivity::class.java)
        assertEquals("比赛说明", text { rules.findViewById(R.id.toolbarTitle) })
    }

    @Test
    fun aVisitorSeesTheMatchesAndIsAskedToLogIn() {
        app.returningUser()
        val match = openMatch()
        assertEquals("*报名+10金币    达标预估+200金币", text { match.findViewById(R.id.desc1) })
        // A visitor's taps on both the records button and the entry ask for a login, and answering
        // the last alert opens the login chooser.
        assertEquals("查看参赛记录需要登录哦", steps.alert { match.click(R.id.matchRecordButton) })
        assertEquals("参加挑战赛需要登录哦", steps.alert { match.click(R.id.entryButton) })
        steps.answer()
        app.startNext(LoginPathChooseActivity::class.java)
    }
}
