/*
 * Shows a full-width dialog with a transparent background, a spinning shine image and a cancel
 * text that closes it. If the reward-video placement is enabled, it adds a pulsing watch-video
 * button, a three-second countdown that holds the dialog open, and an express ad loaded into a
 * container. The host sets the two listener lambdas before showing the dialog to learn which
 * button dismissed it. The dismiss listener stops both animators and the timer, releases any ad,
 * and raises the `dismissed` flag. An ad load that finishes later reads that flag.
 */
package com.obmelia.walker.modules.music

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.animation.LinearInterpolator
import com.obmelia.walker.Constants.INSTANCE as Constants
import com.obmelia.walker.R
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.HBAdParams
import com.prinotec.cnadunion.adtype.express.HBExpressAd
import com.prinotec.cnadunion.adtype.express.HBExpressAdListener
import com.prinotec.cnadunion.adtype.express.HBExpressAdManager
import com.prinotec.cnadunion.adtype.rewardvideo.HBRewardVideoAdManager
import com.prinotec.cnframework.HBAlertDialog
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.utils.HBDisplayUtil
import kotlinx.android.synthetic.main.alert_music_selected_error.*

class MusicSelectedErrorAlert(context: Context): HBAlertDialog(context) {
    // Each listener is called just before `dismiss()`, so the dismiss cleanup runs after the
    // host's handler.
    var closeButtonClickedListener: (() -> Unit)? = null
    var watchVideoButtonClickedListener: (() -> Unit)? = null

    private var shineBgRotateAnimator: ValueAnimator? = null
    private var doubleCoinsButtonScaleAnimator: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The width is set in pixels to the full screen width, which removes the default dialog
        // side margins.
        val lp = window?.attributes?.also {
            it.width = HBDisplayUtil.screenWidth(context)
        }
        window?.attributes = lp

        setContentView(R.layout.alert_music_selected_error)
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        setCancelable(false)
        // Cancelling `timer` here stops `onFinish` from touching views and calling
        // `setCancelable(true)` after the dialog has closed.
        setAntiLeakOnDismissListener {
            dismissed = true
            doubleCoinsButtonScaleAnimator?.cancel()
            shineBgRotateAnimator?.cancel()
            expressAd?.release()
            timer.cancel()
        }

        // Setting a click listener makes the view clickable again, so the countdown branch must
        // set `isClickable = false` after this line.
        cancelTextView.setOnClickListener {
            closeButtonClickedListener?.invoke()
            dismiss()
        }

        // Each 3000 ms loop turns the sun image through a full 360° at a steady speed and restarts
        // with no pause.
        shineBgRotateAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            duration = 3000
            addUpdateListener {
                musicSelectedRightSun.rotation = it.animatedValue as Float
            }
        }
        shineBgRotateAnimator?.start()

        if (HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideoMusic)) {
            // The scale runs 1 → 1.1 → 1 with `REVERSE`, so one full pulse takes 1600 ms.
            doubleCoinsButtonScaleAnimator = ValueAnimator.ofFloat(1f, 1.1f).apply {
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                duration = 800
                addUpdateListener {
                    playVideoLayout.scaleX = it.animatedValue as Float
                    playVideoLayout.scaleY = it.animatedValue as Float
                }
            }
            doubleCoinsButtonScaleAnimator?.start()
            playVideoLayout.setOnClickListener {
                watchVideoButtonClickedListener?.invoke()
                dismiss()
            }

            // The cancel button stays disabled until the countdown ends
            cancelTextView.isClickable = false
            timer.start()
            loadExpressAd()
        } else {
            // With no reward video, nothing locks the dialog, so it can be cancelled at once and
            // the button gets a fixed label.
            playVideoLayout.visibility = View.GONE
            cancelTextView.text = "开始下一首"
            cancelTextView.isClickable = true
            setCancelable(true)
        }
    }

    // This property is created when the dialog is constructed, so it already exists when
    // `onCreate` starts it. Worked example: 2999 ms left shows "3s", 1500 shows "2s" and 500 shows
    // "1s".
    private val timer = object: CountDownTimer(2999, 100) {
        override fun onFinish() {
            cancelTextView.text = "放弃复活"
            cancelTextView.isClickable = true
            setCancelable(true)
        }

        override fun onTick(millisUntilFinished: Long) {
            cancelTextView.text = "${millisUntilFinished / 1000 + 1}s"
        }
    }

    private var expressAd: HBExpressAd? = null
    // Set only by the dismiss listener and never reset.
    private var dismissed = false
    private fun loadExpressAd() {
        // The ad fills the screen width minus 24dp on each side. On a 1080px screen at density 3,
        // that is 1080 − 144 = 936px, or 312dp.
        val adWidth = HBDisplayUtil.screenWidth(context).toFloat() - 2 * HBDisplayUtil.dp2Px(context, 24f)
        val adWidthDp = HBDisplayUtil.px2Dp(context, adWidth)
        HBAnalytics.logEvent(context, "ad", "music_express", "load")
        // `ownerActivity` must be set before `onCreate` runs, or `!!` throws.
        HBExpressAdManager.loadAd(ownerActivity!!, "music_express", object : HBAdLoadListener<HBExpressAd> {
            override fun onFailed(message: String) {
                HBAnalytics.logEvent(context, "ad", "music_express", "failed")
            }

            override fun onSucceed(ad: HBExpressAd) {
                // An ad that arrives after the dismiss listener ran is released, not shown.
                if (dismissed) {
                    ad.release()
                    return
                }
                // Clearing the container first means a later result replaces the earlier ad view
                // instead of stacking on it.
                adContainer.removeAllViews()
                rainbowFrameView.visibility = View.VISIBLE
                expressAd = ad
                // The listener logs each event twice: once under a vendor-specific category and
                // once under the shared "ad" category.
                expressAd?.show(adContainer, object : HBExpressAdListener {
                    override fun onAdFailed(message: String) {
                        HBAnalytics.logEvent(context, "ad_${ad.adInfo.adVendorTypeName}", "music_express", "failed")
                        HBAnalytics.logEvent(context, "ad", "music_express", "failed")
                    }

                    override fun onAdClicked() {
                        HBAnalytics.logEvent(context, "ad_${ad.adInfo.adVendorTypeName}", "music_express", "clicked")
                        HBAnalytics.logEvent(context, "ad", "music_express", "clicked")
                    }

                    override fun onAdViewed() {
                        HBAnalytics.logEvent(context, "ad_${ad.adInfo.adVendorTypeName}", "music_express", "viewed")
                        HBAnalytics.logEvent(context, "ad", "music_express", "viewed")
                    }
                }, ownerActivity)
            }
        }, HBAdParams(adWidthDp, 0f))
    }

    companion object {
        const val TAG = "MusicSelectedErrorAlert"
    }
}
