// Stand-in for the ad union (not the real library): express (in-layout) ads. Every placement is
// enabled while ads are; a load goes to the OneWay express loader of the first commit.
package com.prinotec.cnadunion.adtype.express

import android.app.Activity
import android.view.ViewGroup
import com.prinotec.cnadunion.AdInfo
import com.prinotec.cnadunion.AdPlacementType
import com.prinotec.cnadunion.HBAdConfigManager
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.HBAdParams
import com.prinotec.cnadunion.adtype.HBBaseAd
import com.prinotec.cnadunion.adtype.loadThroughVendor

abstract class HBExpressAd(adPlacement: String, adInfo: AdInfo, loadTime: Long) : HBBaseAd(adPlacement, adInfo, loadTime) {
    abstract fun show(container: ViewGroup, listener: HBExpressAdListener, activity: Activity?)
}

interface HBExpressAdListener {
    fun onAdViewed()
    fun onAdClicked()
    fun onAdFailed(message: String)
}

object HBExpressAdManager {
    fun isAdPlacementEnable(adPlacement: String): Boolean {
        HBAdConfigManager.loadConfig()
        return HBAdConfigManager.adEnable
    }

    fun loadAd(activity: Activity, adPlacement: String, listener: HBAdLoadListener<HBExpressAd>, params: HBAdParams) =
        loadThroughVendor(AdPlacementType.EXPRESS, activity, adPlacement, listener, params)
}
