// Stand-in for the Fox (TuiA) ad SDK (not the real library): interstitial ads; a load is received
// at once, and show() lays the placeholder over the activity, reports it shown, then closed.
package com.lechuan.midunovel.nativead

import android.app.Activity
import com.prinotec.cnadunion.utils.showAdOverlay

interface AdCallBack {
    fun onReceiveAd()
    fun onFailedToReceiveAd()
    fun onActivityClose()
    fun onActivityShow()
    fun onPrizeShow()
    fun onPrizeClose()
    fun onRewardShow()
    fun onRewardClose()
}

class Ad(appId: String, slotId: String) {
    private var callBack: AdCallBack? = null
    private var activity: Activity? = null

    fun init(activity: Activity, userId: String?, type: Int, callBack: AdCallBack) {
        this.callBack = callBack
    }

    fun loadAd(activity: Activity, flag: Boolean) {
        this.activity = activity
        callBack?.onReceiveAd()
    }

    fun show() {
        val activity = activity ?: return
        showAdOverlay(activity, { callBack?.onActivityShow() }, { callBack?.onActivityClose() })
    }

    fun destroy() {
        callBack = null
        activity = null
    }
}
