/*
 * Shows a full-width dialog with the fragment text that was gained, a light image that spins
 * forever, and a continue button that runs the optional callback and then dismisses. When the
 * express ad placement is enabled, it loads an ad into the container and locks the close button
 * behind a three-second countdown. The countdown timer unlocks the button the same way the non-ad
 * branch does. One dismiss listener stops the animator, releases the ad and cancels the timer.
 */
package com.obmelia.walker.modules.luckdraw

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.obmelia.walker.Constants.INSTANCE as Constants
import com.obmelia.walker.R
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.HBAdParams
import com.prinotec.cnadunion.adtype.express.HBExpressAd
import com.prinotec.cnadunion.adtype.express.HBExpressAdListener
import com.prinotec.cnadunion.adtype.express.HBExpressAdManager
import com.prinotec.cnframework.HBAlertDialog
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.utils.HBDisplayUtil

class GetFragmentSucceedAlert(context: Context, private val incFragment: String, private val continueString: String? = null, private val continueListener: (() -> Unit)? = null) : HBAlertDialog(context) {

    private var expressAd: HBExpressAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.attributes?.apply {
            width = HBDisplayUtil.screenWidth(context)
        }
        // Assigning the attributes back makes the window apply the new width; changing the
        // returned object alone does not update the window.
        window?.attributes = window?.attributes
        setContentView(R.layout.alert_get_fragment_succeed)
        val incFragmentTextView: TextView = findViewById(R.id.incFragmentTextView)
        incFragmentTextView.text = incFragment
        val closeButton: TextView = findViewById(R.id.closeButton)
        closeButton.setOnClickListener { dismiss() }
        // The layout's default label is kept when no continue text is passed.
        if (continueString != null) {
            val continueButton: Button = findViewById(R.id.continueButton)
            continueButton.text = continueString
        }
        val continueButton: Button = findViewById(R.id.continueButton)
        continueButton.setOnClickListener {
            continueListener?.invoke()
            dismiss()
        }
        // Stops the endless rotation and the countdown, and frees the ad once the dialog closes.
        setAntiLeakOnDismissListener {
            shineBgRotateAnimator?.cancel()
            expressAd?.release()
            timer.cancel()
        }
        // A linear 0 to 360 degree sweep every 3000 ms gives a steady rotation that restarts until
        // the dismiss listener cancels it.
        shineBgRotateAnimator = ValueAnimator.ofFloat(0f, 360f)
        shineBgRotateAnimator?.repeatCount = ValueAnimator.INFINITE
        shineBgRotateAnimator?.repeatMode = ValueAnimator.RESTART
        shineBgRotateAnimator?.interpolator = LinearInterpolator()
        shineBgRotateAnimator?.duration = 3000
        shineBgRotateAnimator?.addUpdateListener { animation -> findViewById<ImageView>(R.id.sunLight).rotation = animation.animatedValue as Float}
        shineBgRotateAnimator?.start()

        // If ads are off, nothing is loaded and the close icon and cancelling are enabled at once.
        if (HBExpressAdManager.isAdPlacementEnable(Constants.adPlacementExpressGetCoins)) {
            loadExpressAd()
            // The close button stays locked until the countdown finishes
            closeButton.isClickable = false
            timer.start()
        }
        else {
            closeButton.text = null
            closeButton.isClickable = true
            closeButton.setBackgroundResource(R.drawable.ic_alert_close)
            setCancelable(true)
        }
        HBAnalytics.logEvent(context, "get_fragment_succeed", "alert", "viewed")
    }

    private fun loadExpressAd() {
        // The ad is the screen width minus a 24dp margin on each side, in dp. For example, a
        // 1080px screen at density 3 gives 1080 - 144 = 936px, which is 312dp.
        val adWidthDp = HBDisplayUtil.px2Dp(context, HBDisplayUtil.screenWidth(context) - HBDisplayUtil.dp2Px(context, 24f) * 2)

        HBAnalytics.logEvent(context, "ad", Constants.adPlacementExpressGetCoins, "load")
        // The call to ownerActivity!! throws if the dialog was built without an owner activity.
        HBExpressAdManager.loadAd(ownerActivity!!, Constants.adPlacementExpressGetCoins, object : HBAdLoadListener<HBExpressAd> {
            override fun onSucceed(ad: HBExpressAd) {
                // The container is cleared before the new ad view is placed, so ads never stack.
                findViewById<FrameLayout>(R.id.adContainer).removeAllViews()
                expressAd = ad
                expressAd?.show(findViewById(R.id.adContainer), object : HBExpressAdListener {
                    override fun onAdFailed(message: String) {
                        HBAnalytics.logEvent(context, "ad_" + ad.adInfo.adVendorTypeName, Constants.adPlacementExpressGetCoins, "failed")
                        HBAnalytics.logEvent(context, "ad", Constants.adPlacementExpressGetCoins, "failed")
                    }
                    override fun onAdViewed() {
                        HBAnalytics.logEvent(context, "ad_" + ad.adInfo.adVendorTypeName, Constants.adPlacementExpressGetCoins, "viewed")
                        HBAnalytics.logEvent(context, "ad", Constants.adPlacementExpressGetCoins, "viewed")
                    }
                    override fun onAdClicked() {
                        HBAnalytics.logEvent(context, "ad_" + ad.adInfo.adVendorTypeName, Constants.adPlacementExpressGetCoins, "clicked")
                        HBAnalytics.logEvent(context, "ad", Constants.adPlacementExpressGetCoins, "clicked")
                    }
                }, ownerActivity)
            }

            override fun onFailed(message: String) {
                HBAnalytics.logEvent(context, "ad", Constants.adPlacementExpressGetCoins, "ad_failed")
            }
        }, HBAdParams(adWidthDp, 0f))
    }

    private var shineBgRotateAnimator: ValueAnimator? = null

    /**
     * This is created with the dialog but only started from onCreate. onTick shows
     * millisUntilFinished / 1000 + 1, so 2900 gives 3, 1950 gives 2 and 950 gives 1: the label
     * counts 3, 2, 1 before onFinish.
     */
    private val timer = object : CountDownTimer(2999, 100) {
        override fun onFinish() {
            // The text is cleared and the icon background is shown, so the countdown number is
            // replaced by the normal close button.
            val closeButton: TextView = findViewById(R.id.closeButton)
            closeButton.text = null
            closeButton.isClickable = true
            closeButton.setBackgroundResource(R.drawable.ic_alert_close)
            setCancelable(true)
        }

        override fun onTick(millisUntilFinished: Long) {
            val closeButton: TextView = findViewById(R.id.closeButton)
            closeButton.text = (millisUntilFinished / 1000 + 1).toString()
        }
    }

    private companion object {
        const val TAG = "GetFragmentSucceedAlert"
    }
}
