/*
 * Robolectric tests of the withdraw screen against the app's server. Helpers open the screen once
 * its tiers have loaded, read the coin count, tap withdraw and return the alert text, claim task
 * coins, switch the double-coins mode and create new users who enter an invitation code. The first
 * test changes one condition at a time on the same device to show the order in which the checks
 * fail: coins, login, WeChat bind, phone bind. It then pays, checks the lower balance and finds
 * the payout in the record. The second test changes the account from other devices after the
 * screen has opened. It expects the screen to report each refusal of the server.
 */
package com.obmelia.walker.modules.withdraw

import android.widget.TextView
import com.obmelia.walker.AccountSteps
import com.obmelia.walker.AppHost
import com.obmelia.walker.R
import com.obmelia.walker.TestHost
import com.obmelia.walker.modules.earn.TaskId
import com.obmelia.walker.modules.earn.TaskType
import com.obmelia.walker.modules.login.LoginPathChooseActivity
import com.obmelia.walker.modules.login.PhoneNumOperationActivity
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.TaskRequestHelper
import com.obmelia.walker.request.UserRequest
import com.obmelia.walker.request.UserRequestHelper
import com.obmelia.walker.request.WithdrawRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** Tiers as server/seed.json has them: "0.3" once and paid at once, the others reviewed; 10000 coins a yuan. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class WithdrawTest {
    @get:Rule
    val app = AppHost()
    private val steps = AccountSteps(app)
    /**
     * A getter, so each use creates the service from whatever Retrofit RequestManager returns at
     * that moment.
     */
    private val withdraw get() = RequestManager.getRetrofit().create(WithdrawRequest::class.java)
    /**
     * The next phone number for an invited user. It goes up by one for each friend so that no two
     * invitees share a number. JUnit starts each test with a new instance, so each test starts
     * again from this value.
     */
    private var phones = 13900000100

    /** The withdraw screen with the tiers from the server. */
    private fun open(): WithdrawActivity {
        val screen = app.start(WithdrawActivity::class.java)
        // The "0.3元" tier appears only after the tiers have arrived from the server.
        app.waitUntil { steps.shows(screen, "0.3元") }
        return screen
    }

    private fun coins(screen: WithdrawActivity) = app.onMain { screen.findViewById<TextView>(R.id.coinCountTextView).text.toString() }

    /** Taps the withdraw button (taps within a second are dropped) and gives the alert it leads to. */
    private fun withdrawOn(screen: WithdrawActivity): String {
        // Waits out the one-second window so that a tap straight after the previous withdrawOn
        // still counts.
        Thread.sleep(1000)
        return steps.alert { steps.tap(screen.findViewById(R.id.withdrawButton)) }
    }

    /** Claims a task's coins for the user of the app's token. */
    private fun claim(type: TaskType, id: TaskId) =
        steps.ok { TaskRequestHelper.getCustomTaskDoneCoins(type.value, id.value, callback = it) }

    private fun doubleCoinsMode() = steps.ok { UserRequestHelper.switchDoubleCoinsMode(1, it) }

    /** New users enter [code]; its owner, the user of the app's token, collects each invitation. */
    private fun invite(code: String, friends: Int) = repeat(friends) {
        // Each friend logs in on its own device with a fresh number and enters the code there.
        steps.asDevice(steps.phoneLogin("${phones++}")) {
            steps.ok { RequestManager.getRetrofit().create(UserRequest::class.java)
                .sendInviteCode(TaskId.INPUT_INVITE_CODE.value, TaskType.LIFE_CYCLE.value, code).enqueue(it) }
        }
        // After each friend, the code's owner claims the invitation reward, so n friends mean n
        // claims.
        claim(TaskType.LIFE_CYCLE, TaskId.INVITE_FRIEND)
    }

    @Test
    fun withdrawChecksInTheCodesOrderThenPaysLowersTheBalanceAndListsIt() {
        var screen = open()
        // 0.3 yuan at 10000 coins a yuan gives the 3000-coin price.
        assertTrue(steps.shows(screen, "售价：3000金币"))
        assertTrue(steps.shows(screen, "新人首次可提现0.3元，即时到账"))
        // A fresh visitor has no coins, so the coin check is the first one to fail.
        assertEquals("金币数还不够哦，继续加油吧~", withdrawOn(screen))
        steps.answer()

        // The red packet lets the coin check pass, so the next check, login, is the one that
        // refuses.
        claim(TaskType.NEWER_RED_PAPER, TaskId.NEWER_RED_PACKAGE)
        screen = open()
        assertEquals("需要登录后才能提现哦~", withdrawOn(screen))
        steps.answer()
        // Confirming the alert leads to the login choice screen.
        app.startNext(LoginPathChooseActivity::class.java)

        steps.use(steps.phoneLogin("13900000001"))
        claim(TaskType.NEWER_RED_PAPER, TaskId.NEWER_RED_PACKAGE)
        screen = open()
        assertEquals("为了您的资金安全，提现需要绑定微信", withdrawOn(screen))
        // Confirming tries to open WeChat, which is not installed under Robolectric, so only the
        // toast appears.
        steps.toast("您的设备未安装微信客户端") { steps.answer() }

        val wechatUser = steps.wechatLogin("wx-withdraw-1")
        steps.use(wechatUser)
        doubleCoinsMode()
        claim(TaskType.NEWER_RED_PAPER, TaskId.NEWER_RED_PACKAGE)
        screen = open()
        assertEquals("为了您的资金安全，提现需要绑定手机号", withdrawOn(screen))
        steps.answer()
        // The phone screen opens in bind mode, not in login mode.
        assertTrue(app.startNext(PhoneNumOperationActivity::class.java).intent.hasExtra(PhoneNumOperationActivity.EXTRA_BIND_PHONE_NUM))

        assertEquals(0, steps.bindPhone("13900000002"))
        // Logs in again as the WeChat user so the reopened screen reads the account with its phone
        // bound.
        steps.use(wechatUser)
        screen = open()
        // The red packet claimed in double-coins mode gives 6000 coins.
        assertEquals("6000", coins(screen))
        assertEquals("提现成功，请注意查收微信到账情况", withdrawOn(screen))
        steps.answer()
        // The 0.3 tier costs 3000 coins: 6000 − 3000 leaves 3000.
        app.waitUntil { coins(screen) == "3000" }
        assertEquals("金币数还不够哦，继续加油吧~", withdrawOn(screen)) // checked against the tier now preselected, 1元
        steps.answer()
        steps.tap(screen, "0.3元")
        // The newcomer tier is offered once, so choosing it again is refused.
        assertEquals("无法使用此提现档位", withdrawOn(screen))
        steps.answer()

        steps.tap(screen, "提现记录")
        val records = app.startNext(WithdrawRecordActivity::class.java)
        app.waitUntil { steps.shows(records, "+0.3") }
        assertTrue(steps.shows(records, "提现成功"))
    }

    @Test
    fun withdrawShowsEachAnswerOfTheServerToAScreenThatIsOutOfDate() {
        // 13000 coins in the double-coins mode: the red packet, the WeChat bind and three invitations.
        val token = steps.phoneLogin("13900000010")
        steps.use(token)
        doubleCoinsMode()
        claim(TaskType.NEWER_RED_PAPER, TaskId.NEWER_RED_PACKAGE)
        // Binds WeChat straight through the login request, which makes the bind reward below
        // claimable.
        steps.ok { steps.login.weixinBind("wx-withdraw-10").enqueue(it) }
        claim(TaskType.LIFE_CYCLE, TaskId.BIND_WEIXIN)
        // Logging in again returns the user's data, including the invitation code.
        val code = steps.use(token).invitationCode
        invite(code, 3)
        val screen = open()
        assertEquals("13000", coins(screen))

        // Another account takes the phone, then the WeChat, of this user.
        val other = steps.phoneLogin("13900000011")
        steps.asDevice(other) {
            // The plain bind of a number held by the first user answers 8092. Only the forced bind
            // moves the number to the other account.
            assertEquals(8092, steps.bindPhone("13900000010"))
            steps.ok { steps.login.forceBindPhone("13900000010").enqueue(it) }
        }
        assertEquals("为了您的资金安全，提现需要绑定手机号", withdrawOn(screen))
        // Dismisses the alert so no phone screen opens; the test then binds a new number itself.
        steps.answer(confirm = false)
        assertEquals(0, steps.bindPhone("13900000012"))
        steps.asDevice(other) {
            // TestHost.call returns the raw answer, so its code can be checked instead of
            // requiring success.
            assertEquals(8092, TestHost.call { steps.login.weixinBind("wx-withdraw-10").enqueue(it) }.code)
            steps.ok { steps.login.forceBindWeixin("wx-withdraw-10").enqueue(it) }
        }
        assertEquals("为了您的资金安全，提现需要绑定微信", withdrawOn(screen))
        steps.answer(confirm = false)
        steps.ok { steps.login.weixinBind("wx-withdraw-11").enqueue(it) }

        // Another device of the user takes the newcomer tier, then the next day tier 1.
        steps.ok { withdraw.withdraw("0.3").enqueue(it) }
        assertEquals("无法使用此提现档位", withdrawOn(screen))
        steps.answer()
        steps.tap(screen, "1元")
        assertEquals("一天只能提现一次，今日已经提现过", withdrawOn(screen))
        steps.answer()
        // Moves the server's clock one day ahead, past the once-a-day limit.
        app.server.advance(86_400)
        assertEquals(8008, TestHost.call { withdraw.withdraw("1").enqueue(it) }.code)
        app.server.advance(86_400)
        assertEquals("金币数还不够哦，继续加油吧~", withdrawOn(screen))
        steps.answer()

        invite(code, 5)
        // Five more invitations pay for the tier. It is a reviewed tier, so the request is only
        // submitted.
        assertEquals("提现申请已提交", withdrawOn(screen))
        steps.answer()
        app.waitUntil { coins(screen) == "0" }
    }
}
