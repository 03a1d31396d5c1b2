/*
 * Wraps a loaded FoxSplashAd and places its view in a container supplied by the caller. Its
 * viewed, clicked and dismissed callbacks are passed on to the listener given to show. A viewed
 * event also stores the placement's last-show time in HBTuiYaAdHelper.
 */
package com.prinotec.cnadunion.advendor.tuiya

import android.view.ViewGroup
import android.widget.ImageView
import com.prinotec.cnadunion.AdInfo
import com.prinotec.cnadunion.adtype.splash.HBSplashAd
import com.prinotec.cnadunion.adtype.splash.HBSplashAdListener
import com.lechuan.midunovel.view.holder.FoxSplashAd

class HBTuiYaSplashAd(adPlacement: String, adInfo: AdInfo, loadTime: Long, val foxSplashAd: FoxSplashAd) :
    HBSplashAd(adPlacement, adInfo, loadTime), HBSplashAdListener {

    private companion object {
        const val TAG = "HBTuiYaSplashAd"
    }

    var listener: HBSplashAdListener? = null

    override fun onAdViewed() {
        listener?.onAdViewed()
        HBTuiYaAdHelper.setLastShowAdTime(adPlacement)
    }

    override fun onAdClicked() {
        listener?.onAdClicked()
    }

    override fun onAdDismissed(dismissedType: HBSplashAdListener.DismissedType, message: String) {
        listener?.onAdDismissed(dismissedType, message)
    }

    override fun show(container: ViewGroup, listener: HBSplashAdListener) {
        // Empties the container first so the ad view ends up as its only child.
        container.removeAllViews()
        foxSplashAd.scaleType = ImageView.ScaleType.FIT_XY
        foxSplashAd.setCountTtime(5)
        // The listener is stored before the null check so that the missing-view case can report a
        // dismissal through it.
        this.listener = listener
        // When there is no view, the caller gets an OTHER dismissal instead of being left with an
        // empty container.
        if (foxSplashAd.view == null) {
            this.listener?.onAdDismissed(
                HBSplashAdListener.DismissedType.OTHER,
                "tuiya foxSplashAd.view == null"
            )
        } else {
            // Detach the ad view from any previous parent before adding it
            if (foxSplashAd.view.parent != null) {
                (foxSplashAd.view.parent as ViewGroup).removeAllViews()
            }
            // The view is added only after leaving any old parent, because addView throws for a
            // child that still has a parent.
            container.addView(foxSplashAd.view)
        }
    }
}
