/*
 * Shows the coins paid for a right answer in a full-width dialog with a sun image that spins while
 * the dialog is open. When the music reward-video placement is enabled, it also adds a pulsing
 * watch-video button, a cancel button that stays locked during a countdown, and an express ad. The
 * caller registers the close and watch-video callbacks. Each tap runs its callback and then
 * dismisses the dialog. The dismiss listener stops both animators, the countdown and the rainbow
 * frame, and releases any loaded ad, so every way out of the dialog cleans up the same way.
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
import kotlinx.android.synthetic.main.alert_music_selected_right.*

/**
 * Shown after a right answer with the coins it paid. While the music reward video is enabled it
 * offers doubling them through a video ("x$coinsMultiple"), and the cancel button unlocks after 3 s.
 */
class MusicSelectedRightAlert(context: Context, private val coins: Int, private val coinsMultiple: String) : HBAlertDialog(context) {
    // Both callbacks are optional; when one is unset, the tap still dismisses the dialog.
    private var closeButtonClickedListener: (() -> Unit)? = null
    private var watchVideoButtonClickedListener: (() -> Unit)? = null

    // Kept so the dismiss listener can stop them; the scale animator and the ad stay null when the
    // video placement is disabled, and the ad also stays null until a load succeeds.
    private var shineBgRotateAnimator: ValueAnimator? = null
    private var doubleCoinsButtonScaleAnimator: ValueAnimator? = null
    private var expressAd: HBExpressAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The width is set in pixels to the full screen width, replacing the default dialog width.
        window?.attributes = window?.attributes?.also {
            it.width = HBDisplayUtil.screenWidth(context)
        }
        setContentView(R.layout.alert_music_selected_right)
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Back and outside taps cannot close the dialog until one of the branches below, or the
        // end of the countdown, turns this back on.
        setCancelable(false)
        setAntiLeakOnDismissListener {
            doubleCoinsButtonScaleAnimator?.cancel()
            shineBgRotateAnimator?.cancel()
            expressAd?.release()
            rainbowFrameView.stopAnimation()
            timer.cancel()
        }

        coinsTextView.text = "+${coins}金币"
        cancelTextView.setOnClickListener {
            closeButtonClickedListener?.invoke()
            dismiss()
        }

        // One full turn every 3000 ms at constant speed; restarting at 0 after 360 gives the same
        // angle, so the spin shows no jump.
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
            doubleCoinBubble.text = "x$coinsMultiple"
            // Scales the button from 1.0 to 1.1 in 800 ms and back, so one pulse takes 1600 ms.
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

            // Must come after setOnClickListener above, which makes the view clickable again;
            // until the countdown finishes, a tap on cancel does nothing.
            cancelTextView.isClickable = false
            timer.start()
            loadExpressAd()
        } else {
            // Without videos there is nothing to wait for: the cancel text becomes the next-song
            // label and the dialog can be closed at once.
            playVideoLayout.visibility = View.GONE
            cancelTextView.text = "开始下一首"
            cancelTextView.isClickable = true
            setCancelable(true)
        }
        HBAnalytics.logEvent(context, "music_selected_right_alert", "viewed")
    }

    // 2999 ms shows "3s" first (2999 / 1000 + 1), then "2s" and "1s".
    private val timer = object : CountDownTimer(2999, 100) {
        // Ends the lock set in onCreate: the label switches to the give-up-doubling text, and both
        // the button and back or outside closing work again.
        override fun onFinish() {
            cancelTextView.text = "放弃翻倍"
            cancelTextView.isClickable = true
            setCancelable(true)
        }

        override fun onTick(millisUntilFinished: Long) {
            // Runs every 100 ms; with 1500 ms left it shows 1 + 1 = "2s", and with 450 ms left it
            // shows 0 + 1 = "1s".
            cancelTextView.text = "${millisUntilFinished / 1000 + 1}s"
        }
    }

    private fun loadExpressAd() {
        // The ad width leaves a 24 dp margin on each side of the screen and is passed in dp.
        val adWidthDp = HBDisplayUtil.px2Dp(context, HBDisplayUtil.screenWidth(context).toFloat() - 2 * HBDisplayUtil.dp2Px(context, 24f))
        HBAnalytics.logEvent(context, "ad", "music_express", "load")
        // Needs the owner activity set before the dialog is shown.
        HBExpressAdManager.loadAd(ownerActivity!!, "music_express", object : HBAdLoadListener<HBExpressAd> {
            // A failed load is only logged; the rainbow frame is not made visible.
            override fun onFailed(message: String) {
                HBAnalytics.logEvent(context, "ad", "music_express", "failed")
            }

            override fun onSucceed(ad: HBExpressAd) {
                // The container is emptied before the new ad goes in, and the rainbow frame is
                // shown only around a loaded ad.
                adContainer.removeAllViews()
                rainbowFrameView.visibility = View.VISIBLE
                expressAd = ad
                expressAd?.show(adContainer, object : HBExpressAdListener {
                    override fun onAdFailed(message: String) {
                        // Each ad event is logged twice: once under a category carrying the
                        // vendor's name and once under the shared "ad" category.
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

    fun setCloseButtonClickedListener(listener: () -> Unit) {
        closeButtonClickedListener = listener
    }

    fun setWatchVideoButtonClickedListener(listener: () -> Unit) {
        watchVideoButtonClickedListener = listener
    }
}
