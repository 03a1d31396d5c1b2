// Stand-in for the Fox (TuiA) ad SDK (not the real library): splash ads; the placeholder is
// delivered at once, reported shown once on screen, and closed when its count time is over; or the load
// fails, when a test has set failLoads.
package com.lechuan.midunovel.view.holder

import android.view.View
import android.widget.ImageView
import com.lechuan.midunovel.view.FoxSDK
import com.prinotec.cnadunion.utils.adPlaceholder

object FoxNativeAdHelper {
    @JvmStatic
    fun getNativeSplashHolder() = FoxNativeSplashHolder()
}

class FoxNativeSplashHolder {
    companion object {
        /** Set by tests only: every load then reports onLoadFailed. */
        @JvmField
        var failLoads = false
    }

    interface LoadSplashAdListener {
        fun splashAdSuccess(foxSplashAd: FoxSplashAd?)
        fun onTimeOut()
        fun onAdExposure()
        fun onAdActivityClose(data: String?)
        fun onAdClick()
        fun onFailedToReceiveAd()
        fun onLoadFailed()
        fun onReceiveAd()
        fun onError(errorBody: String?)
        fun onCloseClick()
    }

    fun loadSplashAd(slotId: Int, listener: LoadSplashAdListener) {
        if (failLoads) return listener.onLoadFailed()
        listener.onReceiveAd()
        listener.splashAdSuccess(FoxSplashAd(listener))
    }
}

class FoxSplashAd internal constructor(private val listener: FoxNativeSplashHolder.LoadSplashAdListener) {
    val view: View = adPlaceholder(FoxSDK.application).apply {
        setOnClickListener { listener.onAdClick() }
        post { listener.onAdExposure() }
    }
    var scaleType: ImageView.ScaleType? = null

    fun setCountTtime(seconds: Int) {
        view.postDelayed({ listener.onCloseClick() }, seconds * 1000L)
    }
}
