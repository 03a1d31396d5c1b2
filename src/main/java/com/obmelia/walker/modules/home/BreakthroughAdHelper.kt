/*
 * Shows a breakthrough ad by loading an interstitial or reward video placement through the ad
 * union managers, then reporting the outcome to the caller's completed and failed lambdas. showAd
 * picks a starting placement from the BreakthroughInfo vendor and ad type. It nests the other
 * placements inside each failure lambda, so a failed load or show moves on to the next placement,
 * and every step shares the same completedListener. The two show methods load an ad, store it in a
 * shared field after releasing the previous one, and show it. They log each lifecycle event under
 * both a vendor-specific and a generic analytics category, and destroy releases whatever ads the
 * fields still hold.
 */
package com.obmelia.walker.modules.home

import android.app.Activity
import android.widget.Toast
import com.prinotec.cnadunion.AdPlacementType
import com.prinotec.cnadunion.AdVenderType
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAd
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAdListener
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAdManager
import com.prinotec.cnadunion.adtype.rewardvideo.HBRewardVideoAd
import com.prinotec.cnadunion.adtype.rewardvideo.HBRewardVideoAdListener
import com.prinotec.cnadunion.adtype.rewardvideo.HBRewardVideoAdManager
import com.prinotec.cnframework.analytics.HBAnalytics

/**
 * Because this is an object, its two ad fields are shared by every caller, so a successful load
 * from any screen releases the ad that an earlier call stored.
 */
object BreakthroughAdHelper {
    /**
     * Holds the last successfully loaded reward video until the next successful load or destroy
     * releases it and replaces it.
     */
    var rewardVideoAd: HBRewardVideoAd? = null
    /**
     * Holds the last successfully loaded interstitial until the next successful load or destroy
     * releases it and replaces it.
     */
    var interstitialAd: HBInterstitialAd? = null

    /**
     * Logs a load event, then asks HBInterstitialAdManager for an ad for adPlacement.
     * completedListener runs only when a shown ad is closed, and failedListener runs when either
     * loading or showing fails.
     */
    fun showLibraryInterstitialAd(adPlacement: String, activity: Activity, completedListener: () -> Unit, failedListener: () -> Unit){
        HBAnalytics.logEvent(activity, "ad", adPlacement, "load")
        HBInterstitialAdManager.loadAd(activity, adPlacement, object: HBAdLoadListener<HBInterstitialAd> {
            override fun onSucceed(ad: HBInterstitialAd) {
                // Releasing the previous ad before overwriting the field keeps at most one
                // interstitial held here; without this step the older ad would drop out of the
                // field unreleased.
                interstitialAd?.release()
                interstitialAd = ad
                interstitialAd?.let {
                    it.show(object: HBInterstitialAdListener {
                        override fun onAdClicked() {
                            // Each event is logged twice: once under "ad_" plus the loaded ad's
                            // vendor name, and once under the generic "ad" category, so both
                            // per-vendor and overall counts exist.
                            HBAnalytics.logEvent(activity, "ad_" + ad.getAdInfo().getAdVendorTypeName(), adPlacement, "clicked")
                            HBAnalytics.logEvent(activity, "ad", adPlacement, "clicked")

                        }
                        override fun onAdClosed() {
                            // The preload prepares the next ad for this placement before the close
                            // is reported to the caller as success.
                            HBInterstitialAdManager.preloadAd(activity, adPlacement)
                            HBAnalytics.logEvent(activity, "ad_" + ad.getAdInfo().getAdVendorTypeName(), adPlacement, "closed")
                            HBAnalytics.logEvent(activity, "ad", adPlacement, "closed")
                            completedListener()
                        }
                        override fun onAdFailed(message: String) {
                            HBAnalytics.logEvent(activity, "ad_" + ad.getAdInfo().getAdVendorTypeName(), adPlacement, "failed")
                            HBAnalytics.logEvent(activity, "ad", adPlacement, "failed")

                            failedListener()
                        }
                        override fun onAdViewed() {
                            HBAnalytics.logEvent(activity, "ad_" + ad.getAdInfo().getAdVendorTypeName(), adPlacement, "viewed")
                            HBAnalytics.logEvent(activity, "ad", adPlacement, "viewed")

                        }

                    }, activity)
                }

            }
            // No ad exists on this path, so only the generic "ad" category is logged. The preload
            // prepares a later attempt, and failedListener lets showAd move on to its next
            // placement.
            override fun onFailed(message: String) {
                HBInterstitialAdManager.preloadAd(activity, adPlacement)
                HBAnalytics.logEvent(activity, "ad", adPlacement, "failed")

                failedListener()

            }
        })
    }
    /**
     * Its parameters match the other show methods, so it can sit at any position in showAd's
     * fallback chains.
     */
    fun showShanhuRewardVideoAd(
            activity: Activity,
            completedListener: () -> Unit,
            failedListener: () -> Unit
    ){
        // Shanhu ads are not available; nothing is shown here.
    }
    /**
     * Follows the same load, store and show flow as the interstitial method, with three
     * differences: success is tied to reward verification rather than closing, failures are logged
     * as "error" rather than "failed", and no preload is requested.
     */
    fun showLibraryRewardVideoAd(adPlacement: String, activity: Activity, completedListener: () -> Unit, failedListener: () -> Unit) {
        HBAnalytics.logEvent(activity, "ad", adPlacement, "load")
        HBRewardVideoAdManager.loadAd(activity, adPlacement, object: HBAdLoadListener<HBRewardVideoAd> {
            override fun onSucceed(ad: HBRewardVideoAd) {
                rewardVideoAd?.release()
                rewardVideoAd = ad
                rewardVideoAd?.let {
                    it.show(object: HBRewardVideoAdListener {
                        override fun onAdViewed() {
                            HBAnalytics.logEvent(activity, "ad_" + ad.getAdInfo().getAdVendorTypeName(), adPlacement, "viewed")
                            HBAnalytics.logEvent(activity, "ad", adPlacement, "viewed")

                        }
                        override fun onVideoComplete() {
                            HBAnalytics.logEvent(activity, "ad_" + ad.getAdInfo().getAdVendorTypeName(), adPlacement, "completed")
                            HBAnalytics.logEvent(activity, "ad", adPlacement, "completed")

                        }
                        override fun onAdClicked() {
                            HBAnalytics.logEvent(activity, "ad_" + ad.getAdInfo().getAdVendorTypeName(), adPlacement, "clicked")
                            HBAnalytics.logEvent(activity, "ad", adPlacement, "clicked")

                        }
                        // Closing only logs. If the ad is closed before onRewardVerify fires,
                        // neither caller lambda runs from this path.
                        override fun onAdClose() {
                            HBAnalytics.logEvent(activity, "ad_" + ad.getAdInfo().getAdVendorTypeName(), adPlacement, "closed")
                            HBAnalytics.logEvent(activity, "ad", adPlacement, "closed")
                        }
                        override fun onAdFailed(message: String) {
                            HBAnalytics.logEvent(activity, "ad_" + ad.getAdInfo().getAdVendorTypeName(), adPlacement, "error")
                            HBAnalytics.logEvent(activity, "ad", adPlacement, "error")
                            failedListener()
                        }
                        // This is the only place completedListener runs for reward videos, so a
                        // video that was only viewed or played to the end does not count as
                        // success.
                        override fun onRewardVerify() {

                            HBAnalytics.logEvent(activity, "ad_" + ad.getAdInfo().getAdVendorTypeName(), adPlacement, "reward_verify")
                            HBAnalytics.logEvent(activity, "ad", adPlacement, "reward_verify")
                            completedListener()

                        }
                    }, activity)
                }
            }

            override fun onFailed(message: String) {
                // A long toast informs the user of the failure before failedListener hands control
                // to the next fallback.
                Toast.makeText(activity, "视频播放失败，请稍后重试", Toast.LENGTH_LONG).show()
                HBAnalytics.logEvent(activity, "ad", adPlacement, "error")
                failedListener()

            }
        })
    }

    /**
     * Shows a loading toast, then picks a chain by vendorType and, for TT and QQ, also by adType.
     * Example: vendor TT with the interstitial type first tries breakthrough_interstitial_tt; if
     * that fails, its failure lambda tries breakthrough_interstitial_qq, and then the Shanhu step.
     * The caller's failedListener is passed only to the innermost step of each chain, while
     * completedListener is passed to every step.
     */
    fun showAd(breakthroughInfo: BreakthroughInfo, activity: Activity, completedListener: () -> Unit, failedListener: () -> Unit) {
        Toast.makeText(activity, "加载中，请稍等", Toast.LENGTH_LONG).show()
        when(breakthroughInfo.vendorType) {
            AdVenderType.TT.getTypeId() -> {
                when(breakthroughInfo.adType) {
                    AdPlacementType.INTERSTITIAL.getTypeId() -> {
                        showLibraryInterstitialAd("breakthrough_interstitial_tt", activity, completedListener, {
                            showLibraryInterstitialAd("breakthrough_interstitial_qq", activity, completedListener, {
                                showShanhuRewardVideoAd(activity, completedListener, {
                                    showLibraryRewardVideoAd("breakthrough_reward_video_oneway",activity, completedListener, failedListener)
                                })
                            })
                        })
                    }
                    AdPlacementType.REWARD_VIDEO.getTypeId() -> {

                        // The reward video order matches the interstitial branch: the TT placement
                        // first, then QQ, then the Shanhu step, with the oneway placement
                        // innermost.
                        showLibraryRewardVideoAd("breakthrough_reward_video_tt", activity, completedListener, {
                            showLibraryRewardVideoAd("breakthrough_reward_video_qq", activity, completedListener, {
                                showShanhuRewardVideoAd(activity, completedListener, {
                                    showLibraryRewardVideoAd("breakthrough_reward_video_oneway",activity, completedListener, failedListener)
                                })
                            })
                        })
                    }
                    else -> {

                    }
                }

            }
            // These branches mirror the TT branches with the TT and QQ placements swapped, so the
            // placement for the requested vendor is tried first.
            AdVenderType.QQ.getTypeId() -> {
                when(breakthroughInfo.adType) {
                    AdPlacementType.INTERSTITIAL.getTypeId() -> {
                        showLibraryInterstitialAd("breakthrough_interstitial_qq", activity, completedListener, {
                            showLibraryInterstitialAd("breakthrough_interstitial_tt", activity, completedListener, {
                                showShanhuRewardVideoAd(activity, completedListener, {
                                    showLibraryRewardVideoAd("breakthrough_reward_video_oneway",activity, completedListener, failedListener)
                                })
                            })
                        })
                    }
                    AdPlacementType.REWARD_VIDEO.getTypeId() -> {

                        showLibraryRewardVideoAd("breakthrough_reward_video_qq", activity, completedListener, {
                            showLibraryRewardVideoAd("breakthrough_reward_video_tt", activity, completedListener, {
                                showShanhuRewardVideoAd(activity, completedListener, {
                                    showLibraryRewardVideoAd("breakthrough_reward_video_oneway",activity, completedListener, failedListener)
                                })
                            })
                        })
                    }
                    else -> {

                    }
                }
            }
            // ONEWAY ignores adType and uses only reward video placements: oneway first, then TT,
            // then QQ, with the Shanhu step last.
            AdVenderType.ONEWAY.getTypeId() -> {
                showLibraryRewardVideoAd("breakthrough_reward_video_oneway", activity, completedListener, {
                    showLibraryRewardVideoAd("breakthrough_reward_video_tt", activity, completedListener, {
                        showLibraryRewardVideoAd("breakthrough_reward_video_qq", activity, completedListener, {
                            showShanhuRewardVideoAd(activity, completedListener, failedListener)
                        })
                    })
                })

            }
            // Id 4 has no enum constant in this file. Its chain begins at the Shanhu step,
            // followed by the TT, QQ and oneway reward placements.
            4 -> {
                showShanhuRewardVideoAd(activity, completedListener, {
                    showLibraryRewardVideoAd("breakthrough_reward_video_tt", activity, completedListener, {
                        showLibraryRewardVideoAd("breakthrough_reward_video_qq", activity, completedListener, {
                            showLibraryRewardVideoAd("breakthrough_reward_video_oneway",activity, completedListener, failedListener)
                        })
                    })
                })
            }
        }
    }


    /**
     * Releases both stored ads and clears the fields, so a later successful load does not call
     * release again on an ad that was already released.
     */
    fun destroy() {
        rewardVideoAd?.release()
        rewardVideoAd = null
        interstitialAd?.release()
        interstitialAd = null
    }

    const val TAG = "BreakthroughAdHelper"
}
