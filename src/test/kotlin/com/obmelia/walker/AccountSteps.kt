package com.obmelia.walker

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.LoginRequest
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.wxapi.WXEntryActivity
import com.prinotec.cnframework.HBApplication
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Steps of the account tests: requests as another device of a user sends them (through the app's request
 * interfaces), WeChat's answers as the WeChat SDK carries them, and what the screens show.
 */
class AccountSteps(private val app: AppHost) {
    val login: LoginRequest get() = RequestManager.getRetrofit().create(LoginRequest::class.java)

    fun ok(send: (BaseCallback) -> Unit) = TestHost.call(send).also { assertEquals(it.msg, 0, it.code) }.data as JSONObject

    fun phoneLogin(phone: String): String {
        val sign = ok { login.getVerifyCode(phone).enqueue(it) }.getString("code_sign")
        return ok { login.phoneLogin(phone, app.server.lastSmsCode(phone), sign).enqueue(it) }.getString("token")
    }

    fun wechatLogin(code: String): String = ok { login.weixinLogin(code).enqueue(it) }.getString("token")

    /** Binds [phone] to the user of the app's token; gives the server's code. */
    fun bindPhone(phone: String): Int {
        val sign = ok { login.getVerifyCode(phone).enqueue(it) }.getString("code_sign")
        return TestHost.call { login.phoneBind(phone, app.server.lastSmsCode(phone), sign).enqueue(it) }.code
    }

    /** The app is logged in as [token], with its user info loaded. */
    fun use(token: String): UserInfo {
        app.onMain { UserInfoManager.INSTANCE.token = token }
        val before = UserInfoManager.userInfo
        app.onMain { UserInfoManager.INSTANCE.updateUserInfo() }
        app.waitUntil { UserInfoManager.userInfo !== before }
        return UserInfoManager.userInfo
    }

    /** Runs [block] as another device of the user of [token] would: the app keeps its own login and user info. */
    fun <T> asDevice(token: String, block: () -> T): T {
        val own = UserInfoManager.token
        UserInfoManager.token = token
        try {
            return block()
        } finally {
            UserInfoManager.token = own
        }
    }

    /** WeChat answers: the SDK's own sender (MMessageActV2) addresses the answer to <package>.wxapi.WXEntryActivity. */
    fun wechatAnswers(resp: BaseResp): WXEntryActivity {
        val bundle = Bundle()
        resp.toBundle(bundle)
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        shadowOf(HBApplication.application).clearNextStartedActivities()
        app.onMain {
            MMessageActV2.send(HBApplication.context, MMessageActV2.Args().apply {
                targetPkgName = HBApplication.context.packageName
                this.bundle = bundle
            })
        }
        return app.startNext(WXEntryActivity::class.java)
    }

    fun auth(state: String, code: String) = SendAuth.Resp().apply {
        errCode = BaseResp.ErrCode.ERR_OK
        this.state = state
        this.code = code
    }

    /** Runs [action] (a tap) and waits for the toast [text]. */
    fun toast(text: String, action: () -> Unit) {
        val shown = ShadowToast.shownToastCount()
        action()
        app.waitUntil { ShadowToast.shownToastCount() > shown && ShadowToast.getTextOfLatestToast() == text }
    }

    /** Runs [action] (a tap) and gives the text of the alert it leads to. */
    fun alert(action: () -> Unit): String {
        val before = ShadowDialog.getLatestDialog()
        action()
        app.waitUntil { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.contentTextView).text.toString()
    }

    /** Taps the confirm (or cancel) button of the alert shown last. */
    fun answer(confirm: Boolean = true) = app.onMain {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(if (confirm) R.id.confirmButton else R.id.cancelButton).performClick()
    }

    /** Taps the view showing [text] on [activity]'s screen; an activity it opens is then the next one. */
    fun tap(activity: Activity, text: String) {
        app.waitUntil { shows(activity, text) }
        shadowOf(HBApplication.application).clearNextStartedActivities()
        app.onMain {
            var view = find(activity.window.decorView, text)!!
            while (!view.isClickable) view = view.parent as View
            view.performClick()
        }
    }

    fun tap(view: View) {
        shadowOf(HBApplication.application).clearNextStartedActivities()
        app.onMain { view.performClick() }
    }

    /** Whether [activity] shows [text] once its lists are laid out. */
    fun shows(activity: Activity, text: String): Boolean {
        app.advance(20)
        return app.onMain { find(activity.window.decorView, text) != null }
    }

    fun typeIn(activity: Activity, id: Int, text: String) = app.onMain { activity.findViewById<TextView>(id).text = text }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
}
