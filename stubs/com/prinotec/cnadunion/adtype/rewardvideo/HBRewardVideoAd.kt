// Stand-in for the ad union (not the real library): reward videos. Every placement is enabled
// while ads are; a load goes to the TT SDK (its stand-in).
package com.prinotec.cnadunion.adtype.rewardvideo

import android.app.Activity
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.prinotec.cnadunion.AdInfo
import com.prinotec.cnadunion.AdVenderType
import com.prinotec.cnadunion.HBAdConfigManager
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.HBBaseAd

/**
 * Reward video placements report enabled exactly when the union's ads are, whatever the name; a
 * load asks the TT SDK with the placement as code id and wraps the ad so each TT show callback
 * reaches the union listener.
 */
abstract class HBRewardVideoAd(adPlacement: String, adInfo: AdInfo, loadTime: Long) : HBBaseAd(adPlacement, adInfo, loadTime) {
    abstract fun show(listener: HBRewardVideoAdListener, activity: Activity)
}

interface HBRewardVideoAdListener {
    fun onAdViewed()
    fun onVideoComplete()
    fun onRewardVerify()
    fun onAdFailed(message: String)
    fun onAdClicked()
    fun onAdClose()
}

object HBRewardVideoAdManager {
    fun isAdPlacementEnable(adPlacement: String): Boolean {
        HBAdConfigManager.loadConfig()
        return HBAdConfigManager.adEnable
    }

    fun loadAd(activity: Activity, adPlacement: String, listener: HBAdLoadListener<HBRewardVideoAd>) {
        val adSlot = AdSlot.Builder().setCodeId(adPlacement).build()
        TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, message: String) = listener.onFailed("$adPlacement onError code:$code, message:$message")

            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) = listener.onSucceed(TTRewardVideo(adPlacement, ad))
        })
    }

    private class TTRewardVideo(adPlacement: String, val ad: TTRewardVideoAd) :
        HBRewardVideoAd(adPlacement, AdInfo(AdVenderType.TT, adPlacement), System.currentTimeMillis()) {
        override fun show(listener: HBRewardVideoAdListener, activity: Activity) =
            ad.showRewardVideoAd(activity, object : TTRewardVideoAd.RewardAdInteractionListener {
                override fun onAdShow() = listener.onAdViewed()
                override fun onVideoComplete() = listener.onVideoComplete()
                override fun onRewardVerify() = listener.onRewardVerify()
                override fun onAdClose() = listener.onAdClose()
            })
    }
}
