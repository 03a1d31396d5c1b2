/*
 * Drives the login screens under Robolectric against the app host's server. It covers phone login
 * with the code the server sent, WeChat login with a reply to a share request, and binding a phone
 * or WeChat that another account already holds. Each test starts an activity with app.start and
 * takes the activity it opens with app.startNext. Each step goes through AccountSteps, whose toast
 * and alert helpers wrap the tap that must raise that message. The checks then read the login
 * state that UserInfoManager keeps for the whole app.
 */
package com.obmelia.walker.modules.login

import android.widget.TextView
import com.obmelia.walker.AccountSteps
import com.obmelia.walker.AppHost
import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager
import com.obmelia.walker.common.WXShareSuccessEvent
import com.obmelia.walker.modules.me.PersonalInfoActivity
import com.obmelia.walker.wxapi.WXEntryActivity
import com.obmelia.walker.wxapi.WXManager
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/**
 * Every test gets a fresh AppHost through the JUnit rule, and steps is built on that same host, so
 * both act on one app and one server.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class LoginTest {
    @get:Rule
    val app = AppHost()
    private val steps = AccountSteps(app)

    @Test
    fun phoneLoginWithTheServersSmsCodeIsKeptAcrossARestart() {
        val chooser = app.start(LoginPathChooseActivity::class.java)
        steps.tap(chooser, "手机号登录")
        // startNext takes the activity that the tap on the chooser started.
        val screen = app.startNext(PhoneNumOperationActivity::class.java)
        val getCode = screen.findViewById<TextView>(R.id.getVerifyCodeButton)
        // 12800000001 is refused as a phone number and 13800000001 is accepted, so the first tap
        // on getCode may only toast an error and the second sends a code.
        steps.typeIn(screen, R.id.phoneNumEditText, "12800000001")
        steps.toast("请输入正确的手机号") { steps.tap(getCode) }
        steps.typeIn(screen, R.id.phoneNumEditText, "13800000001")
        steps.toast("验证码已发送") { steps.tap(getCode) }
        // After 1.5 s the button shows a countdown and cannot be tapped, and 60 more seconds bring
        // it back as a clickable resend button.
        app.advance(1500)
        assertTrue(getCode.text.startsWith("还剩"))
        assertFalse(getCode.isClickable)
        app.advance(60_000)
        assertEquals("重新发送", getCode.text)
        assertTrue(getCode.isClickable)
        // A three-digit code is refused with a toast before any login happens.
        steps.typeIn(screen, R.id.verifyCodeEditText, "123")
        steps.toast("请输入正确的验证码") { steps.tap(screen.findViewById(R.id.confirmButton)) }
        // The code that the server recorded for this number is the one that logs in.
        steps.typeIn(screen, R.id.verifyCodeEditText, app.server.lastSmsCode("13800000001"))
        steps.toast("登录成功") { steps.tap(screen.findViewById(R.id.confirmButton)) }
        // A successful login both finishes the chooser and fills userInfo with the phone number.
        app.waitUntil { chooser.isFinishing && UserInfoManager.userInfo?.phone == "13800000001" }

        // A new process holds no token until it reads the stored one.
        val token = UserInfoManager.token
        // Clearing only the in-memory token and then calling isLogin checks that isLogin brings
        // back the token that the login stored.
        UserInfoManager.token = ""
        assertTrue(UserInfoManager.INSTANCE.isLogin())
        assertEquals(token, UserInfoManager.token)
    }

    @Test
    fun wechatLoginSaysWhenWechatIsMissingAndLogsInWithWechatsAnswer() {
        val chooser = app.start(LoginPathChooseActivity::class.java)
        // With no WeChat installed, tapping the entry only toasts. The login then comes from an
        // auth reply built with the login state and a code, which wechatAnswers passes to the
        // entry activity.
        steps.toast("您的设备未安装微信客户端") { steps.tap(chooser, "微信登录") }
        val entry = steps.wechatAnswers(steps.auth(WXManager.WX_REQUEST_STATE_LOGIN, "wx-login-1"))
        app.waitUntil { chooser.isFinishing && entry.isFinishing && UserInfoManager.userInfo?.weixinId?.isNotEmpty() == true }
        assertTrue(UserInfoManager.INSTANCE.isLogin())

        // A share answer is announced to the tasks that pay for sharing.
        val subscriber = object {
            var shared = false
            @Subscribe
            fun onEvent(event: WXShareSuccessEvent) {
                shared = true
            }
        }
        // shared becomes true only if WXShareSuccessEvent is posted while the subscriber is
        // registered, which is the span of the wechatAnswers call.
        EventBus.getDefault().register(subscriber)
        steps.wechatAnswers(SendMessageToWX.Resp())
        EventBus.getDefault().unregister(subscriber)
        assertTrue(subscriber.shared)
    }

    @Test
    fun bindingAPhoneOrWechatOfAnotherAccountIsForcedAfterAsking() {
        // The phone account is created and kept first, then the session switches to a new WeChat
        // account, so the phone number belongs to another account when it is bound.
        val phoneUser = steps.phoneLogin("13800000002")
        steps.use(steps.wechatLogin("wx-bind-1"))
        val info = app.start(PersonalInfoActivity::class.java)
        steps.tap(info, "手机号")
        val bind = app.startNext(PhoneNumOperationActivity::class.java)
        // The same phone screen, opened from personal info, is titled for binding.
        assertEquals("绑定手机号", bind.findViewById<TextView>(R.id.toolbarTitle).text)
        steps.typeIn(bind, R.id.phoneNumEditText, "13800000002")
        steps.toast("验证码已发送") { steps.tap(bind.findViewById(R.id.getVerifyCodeButton)) }
        steps.typeIn(bind, R.id.verifyCodeEditText, app.server.lastSmsCode("13800000002"))
        // Confirming asks first because the number is taken, and answering the question forces the
        // bind.
        assertEquals("该手机号已被其他账号绑定，继续绑定将会丢失其他账户数据", steps.alert { steps.tap(bind.findViewById(R.id.confirmButton)) })
        steps.toast("绑定成功") { steps.answer() }
        app.waitUntil { bind.isFinishing && steps.shows(info, "13800000002") }

        // The phone user, who has just lost the phone, binds the WeChat of the other account.
        steps.use(phoneUser)
        // WeChat is still missing, so the tap only toasts, and the bind comes from the auth reply
        // handed over next.
        steps.toast("您的设备未安装微信客户端") { steps.tap(info, "微信") }
        // entry is set inside the alert block so that the final wait can check that the WeChat
        // entry activity finished.
        var entry: WXEntryActivity? = null
        val question = steps.alert { entry = steps.wechatAnswers(steps.auth(WXManager.WX_REQUEST_STATE_BIND, "wx-bind-1")) }
        assertEquals("该微信已被其他账号绑定，继续绑定将会丢失其他账户数据", question)
        steps.toast("绑定成功") { steps.answer() }
        app.waitUntil { entry!!.isFinishing && steps.shows(info, "已绑定") }
    }
}
