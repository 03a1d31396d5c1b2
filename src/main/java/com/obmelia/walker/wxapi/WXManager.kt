/*
 * Drives WeChat through its Open SDK: it sends authorisation requests for login or account
 * binding, and shares a web-page card to a chat or to the timeline. Each action gets a fresh
 * IWXAPI from getWxApi() using the current wxAppId, so that id must be set before the first call.
 * Sharing runs asynchronously, with Glide loading the thumbnail before the request is sent.
 * inviteFriend first fetches the share content from the server through TaskRequestHelper.
 */
package com.obmelia.walker.wxapi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.Toast

import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import com.obmelia.walker.common.view.SimpleAlert
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.ResultData
import com.obmelia.walker.request.TaskRequestHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.prinotec.cnframework.HBApplication
import com.prinotec.cnframework.analytics.reportException
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.json.JSONObject

import java.io.ByteArrayOutputStream

object WXManager {

    /**
     * Used as the SendAuth state, so the reply to an auth request can be matched to login or bind;
     * the two values must stay distinct.
     */
    const val WX_REQUEST_STATE_LOGIN = "waterpal_wx_login"
    const val WX_REQUEST_STATE_BIND = "waterpal_wx_bind"

    const val WX_REQUEST_SCOPE_USERINFO = "snsapi_userinfo"

    /**
     * App-chosen codes passed to share and inviteFriend. share maps them to SDK scenes and also
     * uses them to prefix the transaction id.
     */
    const val WX_SHARE_TYPE_SESSION = 100
    const val WX_SHARE_TYPE_TIMELINE = 101

    /**
     * Mutable so the id can be assigned at startup; getWxApi reads the current value on every
     * call.
     */
    var wxAppId = "YOUR_WX_APP_ID"

    fun getWxApi(): IWXAPI {
        return WXAPIFactory.createWXAPI(HBApplication.context, wxAppId)
    }

    /**
     * Compresses at JPEG quality 100. If compression throws, the exception is reported and an
     * empty array is returned instead of propagating the error.
     */
    fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        ByteArrayOutputStream().use { os ->
            var bytes = ByteArray(0)
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)
                bytes = os.toByteArray()
            } catch (e: Exception) {
                e.reportException()
            }
            return bytes
        }
    }

    fun tryToLogin(context: Context) {
        // Registration happens before the installation check. If WeChat is absent, only a toast is
        // shown and no request is sent.
        getWxApi().registerApp(wxAppId)
        if (getWxApi().isWXAppInstalled) {
            val req = SendAuth.Req()
            req.scope = WX_REQUEST_SCOPE_USERINFO
            req.state = WX_REQUEST_STATE_LOGIN
            getWxApi().sendReq(req)
        } else {
            Toast.makeText(context, "您的设备未安装微信客户端", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Same flow as tryToLogin; only the state value differs.
     */
    fun tryToBind(context: Context) {
        getWxApi().registerApp(wxAppId)
        if (getWxApi().isWXAppInstalled) {
            val req = SendAuth.Req()
            req.scope = WX_REQUEST_SCOPE_USERINFO
            req.state = WX_REQUEST_STATE_BIND
            getWxApi().sendReq(req)
        } else {
            Toast.makeText(context, "您的设备未安装微信客户端", Toast.LENGTH_LONG).show()
        }
    }

    fun share(context: Context, shareType: Int, webpageUrl: String, title: String, description: String, imgUrl: String) {
        val webpage = WXWebpageObject()
        webpage.webpageUrl = webpageUrl
        val msg = WXMediaMessage(webpage)
        msg.title = title
        msg.description = description

        // The thumbnail must be loaded before the message can be sent; when it fails to load, the
        // user is told.
        Glide.with(context).asBitmap().load(imgUrl).into(object : SimpleTarget<Bitmap>() {
            // Runs only after Glide delivers the bitmap, so nothing is sent when the image load
            // fails.
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                msg.thumbData = bitmapToByteArray(resource)
                val req = SendMessageToWX.Req()
                // For example, a chat share builds "100webpage" followed by the current
                // milliseconds, so ids from shares made in different milliseconds differ.
                req.transaction = shareType.toString() + "webpage" + System.currentTimeMillis()
                req.message = msg
                // A shareType other than the two constants leaves scene unassigned here.
                when (shareType) {
                    WX_SHARE_TYPE_SESSION ->
                        req.scene = SendMessageToWX.Req.WXSceneSession

                    WX_SHARE_TYPE_TIMELINE ->
                        req.scene = SendMessageToWX.Req.WXSceneTimeline
                }
                getWxApi().sendReq(req)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                Toast.makeText(context, "分享失败，请稍后重试", Toast.LENGTH_LONG).show()
            }
        })
    }

    fun inviteFriend(context: Context, shareType: Int) {
        // With WeChat installed, the card content comes from the server. data must be a
        // JSONObject, and any missing key becomes an empty string through optString.
        if (getWxApi().isWXAppInstalled) {
            TaskRequestHelper.getWXShareInfo(object : BaseCallback() {
                override fun onResponseSucceed(resultData: ResultData) {
                    val data = resultData.data as JSONObject
                    val url = data.optString("url")
                    val title = data.optString("title")
                    val description = data.optString("description")
                    val imgUrl = data.optString("img_url")
                    share(context, shareType, url, title, description, imgUrl)
                }
            })
        } else {
            // Without WeChat, the alert shows the invitation code from the stored user info for
            // the friend to enter by hand.
            val userInfo = UserInfoManager.getUserInfo()
            val alert = SimpleAlert(context, "好友下载“${context.getString(R.string.app_name)}”并输入您的邀请码：${userInfo?.invitationCode}，您即可获得金币。", "确定")
            alert.show()
        }
    }
}
