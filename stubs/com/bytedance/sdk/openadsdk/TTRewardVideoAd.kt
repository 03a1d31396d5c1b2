// Stand-in for the TT ad SDK (not the real library): a reward video; the placeholder is shown,
// then reported shown, completed, reward verified and closed.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import com.prinotec.cnadunion.utils.showAdOverlay

class TTRewardVideoAd {
    interface RewardAdInteractionListener {
        fun onAdShow()
        fun onVideoComplete()
        fun onRewardVerify()
        fun onAdClose()
    }

    fun showRewardVideoAd(activity: Activity, listener: RewardAdInteractionListener) =
        showAdOverlay(activity, {
            listener.onAdShow()
            listener.onVideoComplete()
            listener.onRewardVerify()
        }, listener::onAdClose)
}
