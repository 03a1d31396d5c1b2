// Stand-in for the ad union (not the real library): the loader, listener and size types of the
// vendor loaders, and how this stand-in hands a load to the first commit's vendor loaders.
package com.prinotec.cnadunion.adtype

import android.content.Context
import com.prinotec.cnadunion.AdInfo
import com.prinotec.cnadunion.AdPlacementType
import com.prinotec.cnadunion.AdVenderType
import com.prinotec.cnadunion.advendor.oneway.HBOneWayAdHelper
import com.prinotec.cnadunion.advendor.tuiya.HBTuiYaAdHelper

interface HBAdLoadListener<in T> {
    fun onSucceed(ad: T)
    fun onFailed(message: String)
}

/** Size in dp; height 0 lets the ad choose. */
class HBAdParams(val width: Float, val height: Float)

abstract class HBBaseAdLoader<out T : HBBaseAd>(val context: Context, val adPlacement: String, val adInfo: AdInfo) {
    abstract fun loadAd(listener: @JvmSuppressWildcards HBAdLoadListener<T>, hbAdParams: HBAdParams?)
}

/** Express goes to the OneWay loader, splash and interstitial to the TuiYa loaders. */
internal fun <T : HBBaseAd> loadThroughVendor(
    type: AdPlacementType, context: Context, adPlacement: String, listener: HBAdLoadListener<T>, params: HBAdParams?
) {
    val loader = if (type == AdPlacementType.EXPRESS) {
        HBOneWayAdHelper.init(context, "walker")
        HBOneWayAdHelper.getAdLoader(type, context, adPlacement, AdInfo(AdVenderType.ONEWAY, adPlacement), false)
    } else {
        HBTuiYaAdHelper.init(context, "walker")
        HBTuiYaAdHelper.getAdLoader(type, context, adPlacement, AdInfo(AdVenderType.TUIYA, "0"), false)
    }
    @Suppress("UNCHECKED_CAST")
    (loader as HBBaseAdLoader<T>?)?.loadAd(listener, params) ?: listener.onFailed("$adPlacement has no loader")
}
