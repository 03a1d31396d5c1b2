/*
 * A reward dialog that shows the coins just earned, the user's total coins and money, and either
 * offers to double the coins or only confirms. onCreate builds the view and starts a rotating
 * shine. It decides the confirm button's role from doubleCoinsEnable together with whether the
 * reward-video placement is enabled. When the express ad placement is enabled, it loads an ad into
 * adContainer and keeps the close button locked behind a three-second countdown. Callers register
 * the close and double-coin callbacks through the setters, and the dismiss listener stops every
 * animator, the timer and the loaded ad.
 */
package com.obmelia.walker.modules.home.alert

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.animation.LinearInterpolator
import androidx.core.view.isVisible
import com.obmelia.walker.Constants.INSTANCE as Constants
import com.obmelia.walker.R
import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.HBAdParams
import com.prinotec.cnadunion.adtype.express.HBExpressAd
import com.prinotec.cnadunion.adtype.express.HBExpressAdListener
import com.prinotec.cnadunion.adtype.express.HBExpressAdManager
import com.prinotec.cnadunion.adtype.rewardvideo.HBRewardVideoAdManager
import com.prinotec.cnframework.HBAlertDialog
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.utils.HBDisplayUtil
import kotlinx.android.synthetic.main.alert_get_coins_success.*

class GetCoinsSuccessAlert(context: Context, val coins: Int, private val doubleCoinsEnable: Boolean, private val coinsMultiple: String = ""): HBAlertDialog(context) {

    companion object {
        const val TAG = "GetCoinSuccessAlert"
    }

    // Called by the close button, and also by the confirm button when doubling is not offered; if
    // it is null, tapping only dismisses.
    private var closeButtonClickedListener: (() -> Unit)? = null
    // Called only from the confirm button, and only when onCreate chose the double-coins branch.
    private var doubleCoinButtonClickedListener: (() -> Unit)? = null

    // Both animators repeat forever, so they are kept here for the dismiss listener to cancel.
    private var doubleCoinsButtonScaleAnimator: ValueAnimator? = null
    private var shineBgRotateAnimator: ValueAnimator? = null

    // Set once an ad loads and released on dismiss; it stays null if loading fails.
    var expressAd: HBExpressAd? = null
    // Shows the whole seconds left, rounded up: 2999 ms gives 2999/1000+1 = 3, 1500 gives 2 and 50
    // gives 1, so the label reads 3s, 2s, 1s.
    val timer = object: CountDownTimer(2999, 100) {
        override fun onTick(millisUntilFinished: Long) {
            closeButton.text = "${millisUntilFinished / 1000 + 1}s"
        }
        // Unlocks closing exactly as onCreate's else branch does when no ad placement is enabled.
        override fun onFinish() {
            closeButton.text = null
            closeButton.isClickable = true
            closeButton.setBackgroundResource(R.drawable.ic_alert_close)
            setCancelable(true)
        }
    }

    private fun loadExpressAd() {
        val screenWidth = HBDisplayUtil.screenWidth(context)
        // The screen width less two 24dp margins, passed through px2Dp before going to HBAdParams
        // with a height of 0F.
        val width = (screenWidth.toFloat() - 2 * HBDisplayUtil.dp2Px(context, 24F)).let { HBDisplayUtil.px2Dp(context, it) }

        HBAnalytics.logEvent(context, "ad", Constants.adPlacementExpressGetCoins, "load")

        // ownerActivity!! throws if the dialog was created without an owner activity.
        HBExpressAdManager.loadAd(ownerActivity!!, Constants.adPlacementExpressGetCoins, object : HBAdLoadListener<HBExpressAd> {
            override fun onFailed(message: String) {
                HBAnalytics.logEvent(context, "ad", Constants.adPlacementExpressGetCoins, "failed")
            }

            override fun onSucceed(ad: HBExpressAd) {
                // Old ad views are cleared first, and the rainbow frame appears only after an ad
                // actually arrives.
                adContainer.removeAllViews()
                rainbowFrameView.isVisible = true
                expressAd = ad
                expressAd?.show(adContainer, object : HBExpressAdListener {
                    override fun onAdClicked() {
                        // Each ad event is logged twice, once under the vendor-specific category
                        // and once under the shared "ad" category.
                        HBAnalytics.logEvent(context, "ad_${ad.adInfo.adVendorTypeName}", Constants.adPlacementExpressGetCoins, "clicked")
                        HBAnalytics.logEvent(context, "ad", Constants.adPlacementExpressGetCoins, "clicked")
                    }

                    override fun onAdFailed(message: String) {
                        HBAnalytics.logEvent(context, "ad_${ad.adInfo.adVendorTypeName}", Constants.adPlacementExpressGetCoins, "failed")
                        HBAnalytics.logEvent(context, "ad", Constants.adPlacementExpressGetCoins, "failed")
                    }

                    override fun onAdViewed() {
                        HBAnalytics.logEvent(context, "ad_${ad.adInfo.adVendorTypeName}", Constants.adPlacementExpressGetCoins, "viewed")
                        HBAnalytics.logEvent(context, "ad", Constants.adPlacementExpressGetCoins, "viewed")
                    }
                }, ownerActivity)
            }
        }, HBAdParams(width, 0F))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stretches the dialog window to the full screen width.
        window?.attributes = window?.attributes?.apply {
            width = HBDisplayUtil.screenWidth(context)
        }

        setContentView(R.layout.alert_get_coins_success)

        // 设置透明背景
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Back and outside taps stay disabled until the close button is unlocked, either at once
        // or by the timer's onFinish.
        setCancelable(false)

        coinsTextView.text = "${coins}金币"
        totalCoinsTextView.text = "${UserInfoManager.getCoins()}"
        moneyTextView.text = UserInfoManager.getMoney()

        closeButton.setOnClickListener {
            closeButtonClickedListener?.invoke()
            dismiss()
        }

        // Cancels every running animation and the timer, so that nothing keeps updating views
        // after the dialog has gone.
        setAntiLeakOnDismissListener {
            doubleCoinsButtonScaleAnimator?.cancel()
            shineBgRotateAnimator?.cancel()

            expressAd?.release()

            rainbowFrameView.stopAnimation()
            timer.cancel()
        }

        // Turns sunLight through a full 360 degrees every 3000 ms at a constant speed, then
        // restarts.
        shineBgRotateAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            duration = 3000
            addUpdateListener {
                sunLight.rotation = it.animatedValue as Float
            }
        }.also {
            it.start()
        }

        // Doubling is offered only when the caller allows it and the reward-video placement is
        // enabled.
        if (doubleCoinsEnable && HBRewardVideoAdManager.isAdPlacementEnable(Constants.adPlacementRewardVideo)) {
            // Pulses descLayout2 between 1x and 1.1x scale, 800 ms each way.
            doubleCoinsButtonScaleAnimator = ValueAnimator.ofFloat(1f, 1.1f).apply {
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                duration = 800
                addUpdateListener {
                    descLayout2.scaleX = it.animatedValue as Float
                    descLayout2.scaleY = it.animatedValue as Float
                }
            }.also {
                it.start()
            }

            confirmButton.setOnClickListener {
                doubleCoinButtonClickedListener?.invoke()
                dismiss()
            }
            confirmButton.text = "金币翻倍"
            doubleCoinBubble.isVisible = true
            // With the default empty coinsMultiple, the bubble shows just "x".
            doubleCoinBubble.text = "x$coinsMultiple"
        } else {
            confirmButton.setOnClickListener {
                closeButtonClickedListener?.invoke()
                dismiss()
            }
            confirmButton.text = "我知道了"
            doubleCoinBubble.isVisible = false
        }

        // While the ad loads, closing is blocked until the countdown ends.
        if (HBExpressAdManager.isAdPlacementEnable(Constants.adPlacementExpressGetCoins)) {
            loadExpressAd()
            closeButton.isClickable = false
            timer.start()
        } else {
            closeButton.text = null
            closeButton.isClickable = true
            closeButton.setBackgroundResource(R.drawable.ic_alert_close)
            setCancelable(true)
        }

        HBAnalytics.logEvent(context, "get_coin_success_alert", "page_viewed")
    }

    // Replaces any earlier listener, so it must be set before the user taps.
    fun setCloseButtonClickedListener(listener: () -> Unit) {
        closeButtonClickedListener = listener
    }

    fun setDoubleCoinButtonClickedListener(listener: () -> Unit) {
        doubleCoinButtonClickedListener = listener
    }
}
