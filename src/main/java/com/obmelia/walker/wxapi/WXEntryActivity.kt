/*
 * Passes each delivered intent, both at creation and on re-delivery, to the WeChat API, which
 * calls back onReq or onResp. A failed or cancelled answer closes the screen at once; an auth
 * answer starts a login or bind request on the server; any other answer closes it. The login path
 * stores the returned token and posts LoginEvent. The bind path asks before a forced bind when the
 * server reports the WeChat account as taken, and shares bindCallback for its outcome. Each path
 * ends in finish: directly, after the server answers, or when the alert closes.
 */
package com.obmelia.walker.wxapi

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.obmelia.walker.BaseActivity
import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import com.obmelia.walker.common.LoginEvent
import com.obmelia.walker.common.WXShareSuccessEvent
import com.obmelia.walker.common.view.SimpleAlert
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.LoginRequest
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * WeChat answers here (the SDK delivers to <package>.wxapi.WXEntryActivity). The state set by WXManager tells
 * a login answer from a bind answer; a share answer posts WXShareSuccessEvent. The screen shows nothing but
 * the forced-bind question, and closes once the answer is handled.
 */
class WXEntryActivity : BaseActivity(), IWXAPIEventHandler {

    private val request = RequestManager.getRetrofit().create(LoginRequest::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns the answer being handled, not the one
        // the activity started with.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        // An intent that is not a WeChat message goes unhandled and would otherwise leave this
        // empty screen open.
        if (!WXManager.getWxApi().handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        // A cancelled or refused answer ends here without a request.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            finish()
            return
        }
        // An auth answer with neither state falls through to the last branch and just closes the
        // screen.
        if (resp is SendAuth.Resp && resp.state == WXManager.WX_REQUEST_STATE_LOGIN) {
            login(resp.code)
        } else if (resp is SendAuth.Resp && resp.state == WXManager.WX_REQUEST_STATE_BIND) {
            bind(resp.code)
        } else {
            if (resp is SendMessageToWX.Resp) {
                EventBus.getDefault().post(WXShareSuccessEvent())
            }
            finish()
        }
    }

    private fun login(code: String) {
        request.weixinLogin(code).enqueue(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // A missing token reads as an empty string and counts as a failure, yet the
                // server's message is still shown.
                val token = (resultData.data as JSONObject).optString("token")
                // As with the phone login: LoginPathChooseActivity opens the main screen on LoginEvent.
                if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE && token.isNotEmpty()) {
                    UserInfoManager.token = token
                    EventBus.getDefault().post(LoginEvent())
                    UserInfoManager.updateUserInfo()
                }
                // The application context lets this toast show even though the activity finishes
                // right after.
                Toast.makeText(applicationContext, resultData.msg, Toast.LENGTH_LONG).show()
                finish()
            }

            override fun onResponseFailed() {
                Toast.makeText(applicationContext, "登录失败", Toast.LENGTH_LONG).show()
                finish()
            }
        })
    }

    private fun bind(code: String) {
        request.weixinBind(code).enqueue(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // WeChat is bound to another account: binding it here takes it from that account.
                if (resultData.code == 8092) {
                    val alert = SimpleAlert(this@WXEntryActivity, "该微信已被其他账号绑定，继续绑定将会丢失其他账户数据", "继续绑定", "取消")
                    alert.setConfirmListener {
                        request.forceBindWeixin(code).enqueue(bindCallback())
                    }
                    // Whichever way the alert closes, the screen finishes, so after a confirm the
                    // forced bind's answer can arrive after the activity has finished.
                    alert.setAntiLeakOnDismissListener { finish() }
                    showDialog(alert)
                } else {
                    // Any other code gets the same handling as a forced bind, so success and
                    // failure look alike on both paths.
                    bindCallback().onResponseSucceed(resultData)
                }
            }

            override fun onResponseFailed() = bindCallback().onResponseFailed()
        })
    }

    /**
     * A fresh callback each time; only the success code refreshes user info, while every answer is
     * toasted and closes the screen.
     */
    private fun bindCallback() = object : BaseCallback() {
        override fun onResponseSucceed(resultData: ResultData) {
            // The new user info carries the weixin_id that withdrawing checks.
            if (resultData.code == RequestManager.REQUEST_SUCCESS_CODE) {
                UserInfoManager.updateUserInfo()
            }
            Toast.makeText(applicationContext, resultData.msg, Toast.LENGTH_LONG).show()
            finish()
        }

        override fun onResponseFailed() {
            Toast.makeText(applicationContext, "绑定失败", Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
