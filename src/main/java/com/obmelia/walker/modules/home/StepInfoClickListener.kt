/*
 * Logs a withdraw click, then claims step coins. The claim runs directly, or after an interstitial
 * ad when that ad placement is enabled.
 */
package com.obmelia.walker.modules.home

import android.view.View
import com.obmelia.walker.Constants.INSTANCE as Constants
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAdManager
import com.prinotec.cnframework.analytics.HBAnalytics

class StepInfoClickListener constructor(private val adapter: HomeFragment.HomeAdapter) : View.OnClickListener {
    override fun onClick(view: View?) {
        HBAnalytics.logEvent(adapter.fragment.activity, "main_button", "clicked", "withdraw")
        if (HBInterstitialAdManager.isAdPlacementEnable(Constants.adPlacementInterstitialStepWithdraw)) {
            // Both callbacks claim the coins, so the claim happens however the ad ends.
            adapter.fragment.activity.showInterstitialAd(Constants.adPlacementInterstitialStepWithdraw, {
                adapter.getStepCoins()
            }, {
                adapter.getStepCoins()
            })
        } else {
            adapter.getStepCoins()
        }
    }
}
