/*
 * Checks the me tab and the screens it leads to. It covers a visitor's view, a user's coins and
 * money with personal info and logout, an admin's ad configuration, the double-coins switch,
 * feedback and invite codes. meTab starts a returning user's MainActivity, selects the me item in
 * the bottom bar and returns the MeFragment's view. Tests that need a login therefore set
 * UserInfoManager.token before calling it. Taps, typing, toasts and alerts go through
 * AccountSteps, and state the server received, such as feedback, is read back from app.server.
 */
package com.obmelia.walker.modules.me

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obmelia.walker.AccountSteps
import com.obmelia.walker.AppHost
import com.obmelia.walker.MainActivity
import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager
import com.obmelia.walker.modules.earn.TaskId
import com.obmelia.walker.modules.earn.TaskType
import com.obmelia.walker.modules.dialog
import com.obmelia.walker.modules.home.alert.DoubleCoinsModeAlert
import com.obmelia.walker.modules.login.LoginPathChooseActivity
import com.obmelia.walker.modules.withdraw.WithdrawActivity
import com.obmelia.walker.request.TaskRequestHelper
import com.prinotec.cnframework.HBApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MeTest {
    @get:Rule
    val app = AppHost()
    private val steps = AccountSteps(app)

    /** The me tab of the started app, selected in the bottom bar. */
    private fun meTab(): View {
        // Must come before launch. launch returns the MainActivity whose bottom bar is switched.
        app.returningUser()
        val main = app.launch()
        app.onMain { main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navigation_me }
        // Throws if no MeFragment is attached.
        return app.onMain { main.supportFragmentManager.fragments.first { it is MeFragment }.requireView() }
    }

    private fun View.text(id: Int) = app.onMain { findViewById<TextView>(id).text.toString() }

    @Test
    fun meTabOfAVisitorOpensItsScreensCopiesTheQqNumberAndShowsTheAd() {
        val me = meTab()
        // The tab's context is its hosting MainActivity, in which the steps look for labelled
        // rows.
        val main = me.context as MainActivity
        assertEquals("去登录", me.text(R.id.userNameTextView))
        assertEquals("0", me.text(R.id.coinsTextView))
        // A visitor has no personal-settings row.
        assertFalse(steps.shows(main, "个人设置"))
        steps.tap(main, "用户建议")
        app.startNext(FeedbackActivity::class.java)
        steps.toast("QQ号复制成功") { steps.tap(main, "联系方式QQ") }
        // Copying the QQ contact puts the number on the system clipboard, which is checked
        // directly.
        val clipboard = HBApplication.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("1000000002", clipboard.primaryClip!!.getItemAt(0).text)
        steps.tap(main, "兑换奖励")
        app.startNext(WithdrawActivity::class.java)
        // The coins area leads to withdrawing just as the row does, while the top area leads a
        // visitor to the login chooser.
        steps.tap(me.findViewById(R.id.coinsInfoBg))
        app.startNext(WithdrawActivity::class.java)
        steps.tap(me.findViewById(R.id.topBg))
        app.startNext(LoginPathChooseActivity::class.java)
        assertEquals(View.VISIBLE, me.findViewById<View>(R.id.container).visibility)
        assertTrue(me.findViewById<ViewGroup>(R.id.adContainer).childCount > 0)
    }

    @Test
    fun meTabOfAUserLeadsToPersonalInfoAndLogout() {
        // phoneLogin returns the token. The newcomer red-packet task is paid under that token on
        // the server before the token is set and the tab is opened.
        val token = steps.phoneLogin("13800000005")
        steps.asDevice(token) {
            steps.ok { TaskRequestHelper.getCustomTaskDoneCoins(TaskType.NEWER_RED_PAPER.value, TaskId.NEWER_RED_PACKAGE.value, callback = it) }
        }
        UserInfoManager.INSTANCE.token = token
        val me = meTab()
        val main = me.context as MainActivity
        // Waits until the user's info has loaded and the name shows with its 用户 prefix.
        app.waitUntil { me.text(R.id.coinsTextView) == "3000" && me.text(R.id.userNameTextView).startsWith("用户") }
        val user = UserInfoManager.userInfo
        // 3000 coins show as 0.30 of money, that is 10000 coins per 1.
        assertEquals("0.30", me.text(R.id.moneyTextView))
        assertEquals("邀请好友码：${user.invitationCode}", me.text(R.id.inviteCodeTextView))

        steps.tap(main, "个人设置")
        val info = app.startNext(PersonalInfoActivity::class.java)
        app.waitUntil { steps.shows(info, user.nickName) && steps.shows(info, user.invitationCode) && steps.shows(info, "13800000005") }
        // A plain user gets no 配置 entry, unlike the admin in the next test.
        assertFalse(steps.shows(info, "配置"))

        // Logging out finishes personal info and puts the tab back to its visitor label.
        steps.tap(info.findViewById(R.id.logoutButton))
        app.waitUntil { info.isFinishing && me.text(R.id.userNameTextView) == "去登录" }
        assertFalse(UserInfoManager.INSTANCE.isLogin())
        assertFalse(steps.shows(main, "个人设置"))
    }

    @Test
    fun anAdminReachesTheAdConfigurationFromPersonalInfo() {
        UserInfoManager.INSTANCE.token = steps.phoneLogin("13800000099") // an admin of seed.json
        val me = meTab()
        steps.tap(me.context as MainActivity, "个人设置")
        steps.tap(app.startNext(PersonalInfoActivity::class.java), "配置")
        val config = app.startNext(ConfigActivity::class.java)
        // The configuration screen shows JSON text that includes the reward_video key.
        assertTrue(config.findViewById<TextView>(R.id.configText).text.contains("\"reward_video\": \"tt\""))
    }

    @Test
    fun theDoubleCoinsSwitchTurnsTheModeOnAndAfterAskingOff() {
        val me = meTab()
        val main = me.context as MainActivity
        // switch reads which drawable resource the double-coins row's switch image was created
        // from. It finds the row by its title among the list's laid-out children.
        val switch = {
            app.onMain {
                val list = me.findViewById<RecyclerView>(R.id.meRecyclerView)
                val row = (0 until list.childCount).map { list.getChildAt(it) }
                    .first { it.findViewById<TextView>(R.id.titleTextView).text == "金币翻倍模式" }
                shadowOf(row.findViewById<ImageView>(R.id.switchCheck).drawable).createdFromResId
            }
        }
        app.waitUntil { switch() == R.drawable.ic_switch_off }
        // Turning the mode on needs no question. Turning it off opens DoubleCoinsModeAlert, where
        // the off choice is the answer without confirm.
        steps.tap(main, "金币翻倍模式")
        app.waitUntil { switch() == R.drawable.ic_switch_on }
        // The user's flag follows the switch: 1 when on and 0 when off.
        assertEquals(1, UserInfoManager.userInfo.doubleCoinsModeEnable)
        steps.tap(main, "金币翻倍模式")
        app.dialog<DoubleCoinsModeAlert>()
        steps.answer(confirm = false) // 关闭翻倍模式
        app.waitUntil { switch() == R.drawable.ic_switch_off }
        assertEquals(0, UserInfoManager.userInfo.doubleCoinsModeEnable)
    }

    @Test
    fun feedbackIsSentAndEmptyFeedbackRefused() {
        val feedback = app.start(FeedbackActivity::class.java)
        // Empty text is refused with a toast and the screen stays open.
        steps.toast("反馈内容不能为空哦~") { steps.tap(feedback, "提交") }
        steps.typeIn(feedback, R.id.feedbackEditText, "步数统计很准")
        steps.toast("提交成功，感谢您的宝贵建议~") { steps.tap(feedback, "提交") }
        app.waitUntil { feedback.isFinishing }
        // The server holds exactly one feedback entry, which ends with the text after a colon.
        assertTrue(app.server.feedback().single().endsWith(": 步数统计很准"))
    }

    @Test
    fun inviteCodeIsSentAndAnEmptyOrUnknownCodeRefused() {
        // Two accounts are used. The second enters the first one's invitation code, after an empty
        // code has toasted and an unknown code has raised an alert.
        val inviterCode = steps.use(steps.phoneLogin("13800000006")).invitationCode
        steps.use(steps.phoneLogin("13800000007"))
        val invite = app.start(InviteCodeActivity::class.java)
        steps.toast("邀请码不能为空哦~") { steps.tap(invite, "立即提交") }
        steps.typeIn(invite, R.id.inviteCodeEditText, "NOSUCHCODE")
        assertEquals("邀请码不存在", steps.alert { steps.tap(invite, "立即提交") })
        steps.answer()
        steps.typeIn(invite, R.id.inviteCodeEditText, inviterCode)
        steps.toast("验证成功！") { steps.tap(invite, "立即提交") }
        app.waitUntil { invite.isFinishing }
    }
}
