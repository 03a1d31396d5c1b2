/*
 * Asks the server for its newest version in the background. When the answer succeeds and carries a
 * higher version_code than this build, it offers to open its download_url through an ACTION_VIEW
 * intent.
 */
package com.obmelia.walker.modules.upgrade

import android.content.Intent
import android.net.Uri
import com.obmelia.walker.BuildConfig
import com.obmelia.walker.MainActivity
import com.obmelia.walker.common.view.SimpleAlert
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.ConfigRequestHelper
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData
import org.json.JSONObject

/**
 * Asks the server for the newest version; when it is newer than this one, offers its download in the browser.
 */
object UpgradeManager {
    fun checkUpgrade(activity: MainActivity) {
        ConfigRequestHelper.request.getNewestVersion().enqueue(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                val data = resultData.data as? JSONObject ?: return
                // A missing version_code reads as 0 and never passes; for example, server 5
                // against build 4 is offered, while 4 against 4 is not.
                if (resultData.code != RequestManager.REQUEST_SUCCESS_CODE || data.optInt("version_code") <= BuildConfig.VERSION_CODE) {
                    return
                }
                val alert = SimpleAlert(activity, "发现新版本，是否下载更新？", "去更新", "以后再说")
                alert.confirmListener = {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("download_url"))))
                }
                activity.showDialog(alert)
            }
        })
    }
}
