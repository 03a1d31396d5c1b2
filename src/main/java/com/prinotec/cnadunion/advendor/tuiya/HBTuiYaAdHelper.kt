/*
 * Connects the TuiYa ad source, built on FoxSDK, to the ad union. It initializes FoxSDK once,
 * chooses a loader by placement type, and stores a last-show time for each placement in the
 * "hb_ad_union" MMKV store. The ad wrappers write this time when an ad is viewed, and
 * getLastShowAdTime reads it back, giving 0 for a placement that has never been shown.
 */
package com.prinotec.cnadunion.advendor.tuiya

import android.content.Context
import com.prinotec.cnadunion.AdInfo
import com.prinotec.cnadunion.AdPlacementType
import com.prinotec.cnadunion.adtype.HBBaseAd
import com.prinotec.cnadunion.adtype.HBBaseAdLoader
import com.prinotec.cnframework.HBApplication
import com.prinotec.cnframework.mmkv.HBMMKV
import com.lechuan.midunovel.view.FoxSDK

object HBTuiYaAdHelper {
    const val TAG = "HBTuiYaAdHelper"

    /**
     * Set to true by init after the first call, so later calls skip FoxSDK.init.
     */
    var inited: Boolean = false
    var appId: String = ""

    /**
     * The full key is this prefix plus the placement, so placement "home" is stored under
     * tuiya_last_show_ad_placement_time_home.
     */
    const val MMKV_KEY_LAST_SHOW_AD_PLACEMENT_TIME_PREFIX = "tuiya_last_show_ad_placement_time_"

    fun setLastShowAdTime(adPlacement: String, timeMillis: Long = System.currentTimeMillis()) {
        HBMMKV.customized("hb_ad_union")
            .putLong(MMKV_KEY_LAST_SHOW_AD_PLACEMENT_TIME_PREFIX + adPlacement, timeMillis)
    }

    fun getLastShowAdTime(adPlacement: String): Long {
        return HBMMKV.customized("hb_ad_union")
            .getLong(MMKV_KEY_LAST_SHOW_AD_PLACEMENT_TIME_PREFIX + adPlacement, 0L)
    }

    /**
     * Only SPLASH and INTERSTITIAL have TuiYa loaders, and any other type returns null, which
     * callers must handle.
     */
    fun getAdLoader(adPlacementType: AdPlacementType, context: Context, adPlacement: String, adInfo: AdInfo, autoLaunch: Boolean): HBBaseAdLoader<HBBaseAd>? {
        return when (adPlacementType) {
            AdPlacementType.SPLASH -> HBTuiYaSplashAdLoader(context, adPlacement, adInfo)
            AdPlacementType.INTERSTITIAL -> HBTuiYaInterstitialAdLoader(context, adPlacement, adInfo)
            else -> null
        }
    }

    fun init(context: Context, appId: String) {
        if (inited) return
        // FoxSDK is given the application object rather than the context passed in.
        FoxSDK.init(HBApplication.application)
        this.appId = appId
        inited = true
    }
}
