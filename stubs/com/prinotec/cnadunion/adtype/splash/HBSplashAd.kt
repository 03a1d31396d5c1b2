// Stand-in for the ad union (not the real library): splash ads. Every placement is enabled while
// ads are; a load goes to the TuiYa splash loader of the first commit.
package com.prinotec.cnadunion.adtype.splash

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.prinotec.cnadunion.AdInfo
import com.prinotec.cnadunion.AdPlacementType
import com.prinotec.cnadunion.HBAdConfigManager
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.HBBaseAd
import com.prinotec.cnadunion.adtype.loadThroughVendor

abstract class HBSplashAd(adPlacement: String, adInfo: AdInfo, loadTime: Long) : HBBaseAd(adPlacement, adInfo, loadTime) {
    abstract fun show(container: ViewGroup, listener: HBSplashAdListener)
}

interface HBSplashAdListener {
    fun onAdViewed()
    fun onAdClicked()
    fun onAdDismissed(dismissedType: DismissedType, message: String)

    enum class DismissedType { SKIP, TIME_OVER, ERROR, OTHER }
}

object HBSplashAdManager {
    fun isAdPlacementEnable(adPlacement: String): Boolean {
        HBAdConfigManager.loadConfig()
        return HBAdConfigManager.adEnable
    }

    /** Nothing to do: the stand-in loads at once. */
    fun preloadAd(context: Context, adPlacement: String) {}

    fun loadAd(activity: Activity, adPlacement: String, listener: HBAdLoadListener<HBSplashAd>) =
        loadThroughVendor(AdPlacementType.SPLASH, activity, adPlacement, listener, null)
}
