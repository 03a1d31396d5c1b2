// Stand-in for the Fox (TuiA) ad SDK (not the real library): its start, and the custom "game" ad,
// whose activity is the placeholder, shown and closed at once.
package com.lechuan.midunovel.view

import android.app.Activity
import android.app.Application
import com.prinotec.cnadunion.utils.showAdOverlay

object FoxSDK {
    internal lateinit var application: Application

    fun init(application: Application) {
        this.application = application
    }
}

interface FoxNsTmListener {
    fun onAdActivityClose(s: String?)
    fun onReceiveAd(result: String?)
    fun onFailedToReceiveAd()
}

class FoxCustomerTm(private val activity: Activity) {
    private var listener: FoxNsTmListener? = null

    fun setAdListener(listener: FoxNsTmListener) {
        this.listener = listener
    }

    fun loadAd(slotId: Int, userTag: String) {
        listener?.onReceiveAd("{\"activityUrl\":\"about:blank\"}")
    }

    fun adExposed() {}

    fun adClicked() {}

    fun openFoxActivity(url: String?) = showAdOverlay(activity, {}, { listener?.onAdActivityClose(url) })
}
