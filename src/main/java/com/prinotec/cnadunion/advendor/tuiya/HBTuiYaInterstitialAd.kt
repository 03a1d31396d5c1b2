/*
 * Wraps a loaded FoxSDK interstitial Ad and passes its viewed, closed, clicked and failed
 * callbacks on to the listener given to show. A viewed event also records the placement's
 * last-show time in HBTuiYaAdHelper. show starts a 3-second timeout on a Handler. If onAdViewed or
 * onAdFailed does not cancel it first, the timeout reports failure and releases the ad.
 */
package com.prinotec.cnadunion.advendor.tuiya

import android.app.Activity
import android.os.Handler
import com.prinotec.cnadunion.AdInfo
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAd
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAdListener
import com.lechuan.midunovel.nativead.Ad
import java.lang.ref.WeakReference

class HBTuiYaInterstitialAd(
    adPlacement: String, adInfo: AdInfo, createTime: Long, val interstitialAd: Ad,
    val attachedActivityRef: WeakReference<Activity>
) : HBInterstitialAd(adPlacement, adInfo, createTime), HBInterstitialAdListener {

    private companion object {
        const val TAG = "HBTuiYaInterstitialAd"
    }

    var listener: HBInterstitialAdListener? = null
    /**
     * The no-argument Handler uses the looper of the thread that builds this ad, so the timeout
     * runs on that thread.
     */
    private val handler = Handler()


    override fun onAdViewed() {
        // Cancels the pending render timeout so an ad that is showing is not reported as failed
        // later.
        handler.removeCallbacksAndMessages(null)
        listener?.onAdViewed()
        HBTuiYaAdHelper.setLastShowAdTime(adPlacement)
    }

    override fun onAdClosed() {
        listener?.onAdClosed()
    }

    override fun onAdClicked() {
        listener?.onAdClicked()
    }

    override fun onAdFailed(message: String) {
        handler.removeCallbacksAndMessages(null)
        listener?.onAdFailed(message)
    }

    override fun show(listener: HBInterstitialAdListener, activity: Activity) {
        // Refuses to show in any activity except the one stored at load time, and also refuses
        // once the weak reference has been cleared.
        if (activity !== attachedActivityRef.get()) {
            listener.onAdFailed("HBTuiYaInterstitialAd $adPlacement activity !== attachedActivity")
            return
        }
        this.listener = listener
        interstitialAd.show()
        // Treat the ad as failed if it is not viewed within 3 seconds
        handler.postDelayed(object : Runnable {
            override fun run() {
                // On timeout the caller receives onAdFailed, then the listener is dropped and the
                // ad destroyed, so later SDK callbacks reach no listener.
                this@HBTuiYaInterstitialAd.listener?.onAdFailed("$adPlacement, Ad Render Timeout")
                this@HBTuiYaInterstitialAd.listener = null
                release()
            }
        }, 3000)
    }

    override fun release() {
        // Clears the timeout before destroying the ad, so the timeout cannot fire on an ad that is
        // already gone.
        handler.removeCallbacksAndMessages(null)
        interstitialAd.destroy()
        this.listener = null
    }
}
