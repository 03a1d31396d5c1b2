// Stand-in for the ad union (not the real library): interstitial ads. Every placement is enabled
// while ads are; a load goes to the TuiYa interstitial loader of the first commit.
package com.prinotec.cnadunion.adtype.interstitial

import android.app.Activity
import com.prinotec.cnadunion.AdInfo
import com.prinotec.cnadunion.AdPlacementType
import com.prinotec.cnadunion.HBAdConfigManager
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.HBAdParams
import com.prinotec.cnadunion.adtype.HBBaseAd
import com.prinotec.cnadunion.adtype.loadThroughVendor

abstract class HBInterstitialAd(adPlacement: String, adInfo: AdInfo, createTime: Long) : HBBaseAd(adPlacement, adInfo, createTime) {
    abstract fun show(listener: HBInterstitialAdListener, activity: Activity)
}

interface HBInterstitialAdListener {
    fun onAdViewed()
    fun onAdClosed()
    fun onAdClicked()
    fun onAdFailed(message: String)
}

object HBInterstitialAdManager {
    /** Placements preloaded and not loaded since; the stand-in SDK delivers at once, so no ad is held. */
    private val preloaded = mutableSetOf<String>()

    fun isAdPlacementEnable(adPlacement: String): Boolean {
        HBAdConfigManager.loadConfig()
        return HBAdConfigManager.adEnable
    }

    fun preloadAd(activity: Activity, adPlacement: String) {
        preloaded.add(adPlacement)
    }

    fun existValidAd(adPlacement: String) = adPlacement in preloaded

    fun loadAd(activity: Activity, adPlacement: String, listener: HBAdLoadListener<HBInterstitialAd>) {
        preloaded.remove(adPlacement)
        loadThroughVendor(AdPlacementType.INTERSTITIAL, activity, adPlacement, listener, null)
    }
}
