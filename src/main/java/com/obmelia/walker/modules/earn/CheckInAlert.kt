/*
 * Shows a check-in reward dialog with the coins just earned, the user's current coin and money
 * totals, and a button that either offers a coin-doubling reward or simply closes. onCreate wires
 * the buttons, starts two looping animators and, when the express placement is enabled, loads an
 * express ad into the container while a countdown keeps the close button locked. The dismiss
 * listener is the one teardown point: it sets the flag that late ad callbacks check, cancels both
 * animators and the timer, and releases any shown ad. Callers register the click callbacks through
 * the two setters before the buttons are used.
 */
package com.obmelia.walker.modules.earn

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.obmelia.walker.Constants.INSTANCE as Constants
import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import com.obmelia.walker.common.view.RainbowFrameView
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.HBAdParams
import com.prinotec.cnadunion.adtype.express.HBExpressAd
import com.prinotec.cnadunion.adtype.express.HBExpressAdListener
import com.prinotec.cnadunion.adtype.express.HBExpressAdManager
import com.prinotec.cnadunion.adtype.rewardvideo.HBRewardVideoAdManager
import com.prinotec.cnframework.HBAlertDialog
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.utils.HBDisplayUtil

/**
 * coinsMultiple is only shown as the bubble text after an x, so a value of 2 reads x2; signDays is
 * kept but not read in this class.
 */
class CheckInAlert(context: Context, val checkInfo: CheckInfo, val signDays: Int, val doubleCoinsEnable: Boolean, val coinsMultiple: String) : HBAlertDialog(context) {

    companion object {
        const val TAG = "CheckInAlert"
    }

    /**
     * Both callbacks may stay null, in which case a click only dismisses the dialog.
     */
    private var closeButtonClickedListener: (() -> Unit)? = null
    private var doubleCoinButtonClickedListener: (() -> Unit)? = null

    /**
     * Holds the shown ad so the dismiss listener can release it; it stays null until an ad load
     * succeeds.
     */
    var expressAd: HBExpressAd? = null
    private var dismissed = false

    private var doubleCoinButtonScaleAnimator: ValueAnimator? = null
    private var shineBgRotateAnimator: ValueAnimator? = null

    /**
     * Counts down about three seconds in 100 ms steps, then unlocks the close button the same way
     * the no-ad branch in onCreate does.
     */
    private val timer = object: CountDownTimer(2999, 100) {
        override fun onFinish() {
            findViewById<TextView>(R.id.closeButton).text = null
            findViewById<TextView>(R.id.closeButton).isClickable = true
            findViewById<TextView>(R.id.closeButton).setBackgroundResource(R.drawable.ic_alert_close)
            setCancelable(true)
        }

        override fun onTick(millisUntilFinished: Long) {
            // The seconds label rounds up: at 2899 ms, 2899 / 1000 is 2, plus 1 gives 3s; at 950
            // ms it gives 1s.
            findViewById<TextView>(R.id.closeButton).text = "${millisUntilFinished / 1000 + 1}s"
        }
    }

    private fun loadExpressAd() {
        // Ad width is the screen width minus 24 dp on each side, in dp; with a density of 3 on a
        // 1080 px screen, 1080 minus 144 px is 936 px, or 312 dp.
        val width = HBDisplayUtil.px2Dp(context, HBDisplayUtil.screenWidth(context).toFloat() - 2 * HBDisplayUtil.dp2Px(context, 24f))
        HBAnalytics.logEvent(context, "ad", Constants.adPlacementExpressCheckIn, "load")
        // Throws if the dialog has no owner activity, so one must be set before the dialog is
        // shown.
        HBExpressAdManager.loadAd(ownerActivity ?: throw NullPointerException(), Constants.adPlacementExpressCheckIn, object: HBAdLoadListener<HBExpressAd> {
            override fun onFailed(message: String) {
                HBAnalytics.logEvent(context, "ad", Constants.adPlacementExpressCheckIn, "ad_failed")
            }

            override fun onSucceed(ad: HBExpressAd) {
                // An ad that arrives after the dismiss listener ran is released, not shown.
                if (dismissed) {
                    ad.release()
                    return
                }
                // The container is cleared before the new ad is shown, and the rainbow frame only
                // becomes visible once an ad has arrived.
                findViewById<FrameLayout>(R.id.adContainer).removeAllViews()
                findViewById<RainbowFrameView>(R.id.rainbowFrameView).visibility = View.VISIBLE
                expressAd = ad
                expressAd?.let {
                    it.show(findViewById<FrameLayout>(R.id.adContainer), object: HBExpressAdListener {
                        override fun onAdClicked() {
                            HBAnalytics.logEvent(context, "ad_${ad.adInfo.adVendorTypeName}", Constants.adPlacementExpressCheckIn, "clicked")
                            HBAnalytics.logEvent(context, "ad", Constants.adPlacementExpressCheckIn, "clicked")
                        }

                        override fun onAdFailed(message: String) {
                            HBAnalytics.logEvent(context, "ad_${ad.adInfo.adVendorTypeName}", Constants.adPlacementExpressCheckIn, "failed")
                            HBAnalytics.logEvent(context, "ad", Constants.adPlacementExpressCheckIn, "failed")
                        }

                        override fun onAdViewed() {
                            HBAnalytics.logEvent(context, "ad_${ad.adInfo.adVendorTypeName}", Constants.adPlacementExpressCheckIn, "viewed")
                            HBAnalytics.logEvent(context, "ad", Constants.adPlacementExpressCheckIn, "viewed")
                        }
                    }, ownerActivity)
                }
            }
        }, HBAdParams(width, 0f))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.attributes?.apply {
            width = HBDisplayUtil.screenWidth(context)
        }
        // Assigning the attributes back makes the window apply the changed width.
        window?.attributes = window?.attributes
        setContentView(R.layout.alert_check_in)

        findViewById<TextView>(R.id.getMoneyCoins).text = "${checkInfo.coins}金币"
        findViewById<TextView>(R.id.coinCountTextView).text = UserInfoManager.coins.toString()
        findViewById<TextView>(R.id.currentMoneyTextView).text = "${UserInfoManager.money}元"

        // The close button runs the caller's callback first and then dismisses, which triggers the
        // teardown in the dismiss listener.
        findViewById<TextView>(R.id.closeButton).setOnClickListener {
            closeButtonClickedListener?.invoke()
            dismiss()
        }
        setAntiLeakOnDismissListener {
            dismissed = true
            doubleCoinButtonScaleAnimator?.cancel()
            shineBgRotateAnimator?.cancel()
            expressAd?.release()
            findViewById<RainbowFrameView>(R.id.rainbowFrameView).stopAnimation()
            timer.cancel()
        }

        // The doubling offer needs both the caller's flag and an enabled reward-video placement;
        // otherwise the button acts as a second close button.
        if (doubleCoinsEnable && HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
            findViewById<TextView>(R.id.doubleCoinButton).setOnClickListener {
                // Here the dialog is dismissed, and so torn down, before the doubling callback
                // runs.
                dismiss()
                doubleCoinButtonClickedListener?.invoke()
                HBAnalytics.logEvent(context, "check_in", "alert", "double_coin_button_clicked")
            }

            // Pulses the layout between scale 1 and 1.1, taking 800 ms each way, so one full pulse
            // lasts 1600 ms.
            doubleCoinButtonScaleAnimator = ValueAnimator.ofFloat(1f, 1.1f).apply {
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                duration = 800
                addUpdateListener {
                    findViewById<FrameLayout>(R.id.descLayout2).scaleX = it.animatedValue as Float
                    findViewById<FrameLayout>(R.id.descLayout2).scaleY = it.animatedValue as Float
                }
            }
            doubleCoinButtonScaleAnimator?.start()

            findViewById<TextView>(R.id.doubleCoinButton).text = "金币翻倍"
            findViewById<TextView>(R.id.doubleCoinBubble).visibility = View.VISIBLE
            findViewById<TextView>(R.id.doubleCoinBubble).text = "x$coinsMultiple"
        } else {
            // In this branch a click on the main button invokes the close callback, not the
            // doubling one.
            findViewById<TextView>(R.id.doubleCoinButton).setOnClickListener {
                closeButtonClickedListener?.invoke()
                dismiss()
            }
            findViewById<TextView>(R.id.doubleCoinButton).text = "我知道了"
            findViewById<TextView>(R.id.doubleCoinBubble).visibility = View.GONE
            findViewById<TextView>(R.id.doubleCoinBubble).text = "x$coinsMultiple"
        }

        // Spins the sun image at a steady 120 degrees per second, since a full turn takes 3000 ms
        // and restarts from 0.
        shineBgRotateAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            duration = 3000
            addUpdateListener {
                findViewById<ImageView>(R.id.sunLight).rotation = it.animatedValue as Float
            }
        }
        shineBgRotateAnimator?.start()


        // While an ad is shown, the close button stays locked until the countdown ends
        if (HBExpressAdManager.isAdPlacementEnable(Constants.adPlacementExpressCheckIn)) {
            loadExpressAd()
            // The button must be made unclickable after its listener is set, because setting a
            // click listener makes a view clickable again.
            findViewById<TextView>(R.id.closeButton).isClickable = false
            timer.start()
        } else {
            // Without an ad placement there is no countdown, so the close button is unlocked and
            // cancelling is enabled at once.
            findViewById<TextView>(R.id.closeButton).text = null
            findViewById<TextView>(R.id.closeButton).isClickable = true
            findViewById<TextView>(R.id.closeButton).setBackgroundResource(R.drawable.ic_alert_close)
            setCancelable(true)
        }
        HBAnalytics.logEvent(context, "check_in", "alert", "viewed")
    }

    /**
     * Replaces any earlier callback; only the last one set is invoked.
     */
    fun setCloseButtonClickedListener(listener: () -> Unit) {
        closeButtonClickedListener = listener
    }

    /**
     * This callback is only reachable when the doubling offer is enabled in onCreate.
     */
    fun setDoubleCoinButtonClickedListener(listener: () -> Unit) {
        doubleCoinButtonClickedListener = listener
    }
}
