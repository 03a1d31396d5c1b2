/*
 * Runs the app's main screen: five tab fragments in a pager that is kept in sync with a bottom
 * navigation bar, with a splash ad overlay above them, interstitial and reward video ads, coin
 * reward requests and analytics events. onCreate builds the fragments in order, recording each
 * tab's pager position, and wires the pager and the navigation bar to follow each other. It then
 * either loads a splash ad and queues a 3 second timeout message on the handler, or shows a policy
 * alert. Whichever event first fades out the splash container runs the newcomer red packet check
 * and the upgrade check. getCoins is the shared reward path: it may chain loadRewardVideoAd for
 * double coins and showInterstitialAd on close. Server-supplied percentages decide through random
 * draws whether the optional interstitials appear.
 */
package com.obmelia.walker

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Message
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.obmelia.walker.common.AdEnableEvent
import com.obmelia.walker.common.HuaweiFragmentChangedEvent
import com.obmelia.walker.common.UserInfoChangedEvent
import com.obmelia.walker.common.utils.DeviceIdUtil
import com.obmelia.walker.modules.earn.EarnFragment
import com.obmelia.walker.modules.earn.TaskId
import com.obmelia.walker.modules.earn.TaskType
import com.obmelia.walker.modules.home.HomeFragment
import com.obmelia.walker.modules.home.alert.GetCoinsSuccessAlert
import com.obmelia.walker.modules.home.alert.PolicyAlert
import com.obmelia.walker.modules.home.alert.RedPacketAlert
import com.obmelia.walker.modules.home.alert.RedPacketGotAlert
import com.obmelia.walker.modules.home.view.NoScrollViewPager
import com.obmelia.walker.modules.luckdraw.GetFragmentSucceedAlert
import com.obmelia.walker.modules.luckdraw.LuckDrawFragment
import com.obmelia.walker.modules.me.MeFragment
import com.obmelia.walker.modules.music.MusicFragment
import com.obmelia.walker.modules.music.MusicToastHelper.INSTANCE as MusicToastHelper
import com.obmelia.walker.modules.permission.PermissionManager.INSTANCE as PermissionManager
import com.obmelia.walker.modules.upgrade.UpgradeManager
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData
import com.obmelia.walker.request.TaskRequestHelper
import com.obmelia.walker.request.UserRequestHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.prinotec.cnadunion.AdStatusListener
import com.prinotec.cnadunion.HBAdConfigManager
import com.prinotec.cnadunion.adtype.HBAdLoadListener
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAd
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAdListener
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAdManager
import com.prinotec.cnadunion.adtype.rewardvideo.HBRewardVideoAd
import com.prinotec.cnadunion.adtype.rewardvideo.HBRewardVideoAdListener
import com.prinotec.cnadunion.adtype.rewardvideo.HBRewardVideoAdManager
import com.prinotec.cnadunion.adtype.splash.HBSplashAd
import com.prinotec.cnadunion.adtype.splash.HBSplashAdListener
import com.prinotec.cnadunion.adtype.splash.HBSplashAdManager
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.mmkv.HBMMKV
import com.prinotec.cnframework.utils.HBHandler
import com.lechuan.midunovel.view.FoxCustomerTm
import com.lechuan.midunovel.view.FoxNsTmListener
import com.lechuan.midunovel.view.video.bean.FoxResponseBean

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import com.obmelia.walker.Constants.INSTANCE as Constants

/**
 * Acts as its own HBHandler.IHandler so that delayed messages posted to handler arrive in
 * handleMessage, which is where the splash timeout is processed.
 */
class MainActivity : BaseActivity(), HBHandler.IHandler {
    companion object {
        const val TAG = "MainActivity"

        /**
         * Splash timeout in milliseconds, used as the delay for MESSAGE_HIDE_SPLASH_AD_CONTAINER.
         * Whichever comes first, this timeout or a splash load failure or dismissal, hides the
         * container.
         */
        const val DURATION_SPLASH_AD_TIME_OUT = 3 * 1000 //3 seconds
        /**
         * Message what value sent with a delay in onCreate and matched in handleMessage.
         */
        const val MESSAGE_HIDE_SPLASH_AD_CONTAINER = 1000
        /**
         * Persistent flag set to true in the listener that getCoins calls after a successful
         * newcomer red packet request. Once it is set, tryToFetchRedPackage returns before asking
         * the server.
         */
        const val MMKV_KEY_RED_PACKAGE_FETCHED = "MMKV_KEY_RED_PACKAGE_FETCHED"
        /**
         * Read with a default of true, so a missing key counts as a first launch. onCreate writes
         * false right after logging, so the walk_launch/main event is logged once for as long as
         * the stored value survives.
         */
        const val MMKV_MAIN_ACTIVITY_IS_FIRST_TIME_LAUNCH =
            "MMKV_MAIN_ACTIVITY_IS_FIRST_TIME_LAUNCH"
        /**
         * Same pattern as the launch flag, but it is checked in onWindowFocusChanged and logs
         * walk_launch/focused.
         */
        const val MMKV_MAIN_ACTIVITY_IS_FIRST_TIME_FOCUSED =
            "MMKV_MAIN_ACTIVITY_IS_FIRST_TIME_FOCUSED"

        //tabs
        const val TAB_HOME = "TAB_HOME"
        /**
         * Tab names are only keys into tabIndexPosition. Positions come from the order of the adds
         * in onCreate, not from these strings.
         */
        const val TAB_EARN = "TAB_EARN"
        const val TAB_MUSIC = "TAB_MUSIC"
        const val TAB_LUCK_DRAW = "TAB_LUCK_DRAW"
        const val TAB_ME = "TAB_ME"
    }

    /**
     * Filled in onCreate as each fragment is added: home 0, earn 1, music 2, luck draw 3, me 4.
     * getTabPosition reads it and falls back to 0.
     */
    private val tabIndexPosition = mutableMapOf<String, Int>()
    /**
     * Pager pages in position order. After recreation, the entries are the fragments the
     * FragmentManager restored rather than new instances.
     */
    private val fragments = mutableListOf<Fragment>()
    /**
     * Double-back-to-exit state: true for 3 seconds after the first back press on the home page
     * top. A second press inside that window finishes the activity.
     */
    private var backClicked = false
    /**
     * Carries the splash timeout message and delayed runnables, such as the back and menu-tap
     * resets. hideSplashAdContainer clears everything pending on it.
     */
    private val handler = HBHandler(this)
    /**
     * Set when a splash ad arrives before the container was hidden. handleMessage then ignores the
     * timeout, so the ad stays on screen until its own dismissal hides the container.
     */
    private var splashAdHasLoaded = false
    private var splashAd: HBSplashAd? = null
    /**
     * One-shot guard. After the first call to hideSplashAdContainer, later calls from the timeout,
     * a load failure or a dismissal return at once, so the follow-up action runs only once.
     */
    private var splashAdContainerHided = false
    /**
     * The most recently shown interstitial. It is released when the next load succeeds, before the
     * new one replaces it.
     */
    private var interstitialAd: HBInterstitialAd? = null
    private var foxCustomerTm: FoxCustomerTm? = null
    /**
     * Parsed from the result delivered to onReceiveAd. showGameAd does nothing while it is null.
     */
    private var dataBean: FoxResponseBean.DataBean? = null

    /**
     * Percentages read in updateDisturbInterstitialAdsConfig. They stay 0 until that response
     * arrives, and with 0 the random draws never pass.
     */
    private var bottomSwitchInterstitialRate: Int = 0
    private var closeAlertInterstitialRate: Int = 0
    private var backInterstitialRate: Int = 0

    /**
     * Created and added to HBAdConfigManager.adStatusListeners only when ads were disabled at
     * creation. onDestroy removes it, so the listener does not outlive the activity.
     */
    private var adStatusListener: AdStatusListener? = null

    /**
     * Draws a whole number from 1 to 100 inclusive and passes when it is at most the rate. With a
     * rate of 30, draws 1 to 30 pass, a 30% chance; 0 never passes, and 100 or more always passes.
     */
    private fun bottomSwitchInterstitialEnable(): Boolean {
        return IntRange(1, 100).random() <= bottomSwitchInterstitialRate
    }

    /**
     * Same draw against closeAlertInterstitialRate. getCoins uses it while building the coins
     * alert, and it is public so callers outside this class can use it too.
     */
    fun closeAlertInterstitialEnable(): Boolean {
        return IntRange(1, 100).random() <= closeAlertInterstitialRate
    }

    /**
     * Same draw against backInterstitialRate, checked in onBackPressed before the exit
     * interstitial.
     */
    private fun backInterstitialEnable(): Boolean {
        return IntRange(1, 100).random() <= backInterstitialRate
    }

    /**
     * A name missing from the map maps to 0, the home position, rather than failing.
     */
    private fun getTabPosition(tabName: String): Int {
        return tabIndexPosition[tabName] ?: 0
    }

    /**
     * Fades the splash container's alpha from 1 to 0 over 300 ms, then sets it to GONE, runs
     * action and starts the upgrade check. Because of the guard, only the first caller's action
     * runs.
     */
    @MainThread
    private fun hideSplashAdContainer(action: (() -> Unit)?) {
        if (splashAdContainerHided) {
            return
        }
        splashAdContainerHided = true
        // Drops the pending timeout message so it cannot fire after the container is gone. This
        // also removes any other runnable still pending on this handler.
        handler.removeCallbacksAndMessages(null)

        val animator = ValueAnimator.ofFloat(1f, 0f)
        animator.addUpdateListener { animation ->
            val splashAdContainer = findViewById<FrameLayout>(R.id.splashAdContainer)
            // The alpha follows the animator value: 1 at the start, 0 at the end.
            splashAdContainer.alpha = animation.animatedValue as Float
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                val splashAdContainer = findViewById<FrameLayout>(R.id.splashAdContainer)
                splashAdContainer.visibility = View.GONE

                // The action runs only after the overlay is GONE, so dialogs it opens, such as the
                // red packet alert, appear over visible tabs. The upgrade check follows it.
                action?.invoke()
                UpgradeManager.checkUpgrade(this@MainActivity)
            }
        })
        animator.duration = 300
        animator.start()
    }

    /**
     * Logs a load event, then asks HBSplashAdManager for an ad. On failure it hides the container
     * at once. On success it shows the ad inside the splash container, unless the timeout already
     * hid it, and any dismissal then hides the container and runs hideAdContainerAction.
     */
    private fun loadSplashAd(hideAdContainerAction: () -> Unit) {
        HBAnalytics.logEvent(this, "ad", Constants.adPlacementSplash, "load")
        HBSplashAdManager.loadAd(
            this,
            adPlacement = Constants.adPlacementSplash,
            listener = object : HBAdLoadListener<HBSplashAd> {
                // The failure path hides the container without waiting for the 3 second timeout.
                override fun onFailed(message: String) {
                    hideSplashAdContainer(hideAdContainerAction)
                }

                override fun onSucceed(ad: HBSplashAd) {
                    // A late ad is dropped after the timeout has faded the container; it is never
                    // shown.
                    if (splashAdContainerHided) {
                        return
                    }

                    // Setting the flag before showing the ad makes a timeout message that fires
                    // during playback do nothing in handleMessage.
                    splashAdHasLoaded = true
                    splashAd = ad
                    splashAd?.let {
                        val splashAdContainer = findViewById<FrameLayout>(R.id.splashAdContainer)
                        it.show(
                            splashAdContainer,
                            object : HBSplashAdListener {

                                // Each ad event is logged twice: once under "ad_" plus the vendor
                                // type name, to split results by vendor, and once under the plain
                                // "ad" event.
                                override fun onAdViewed() {
                                    HBAnalytics.logEvent(
                                        activity = this@MainActivity,
                                        "ad_" + ad.adInfo.adVendorTypeName,
                                        Constants.adPlacementSplash,
                                        "viewed"
                                    )

                                    HBAnalytics.logEvent(
                                        this@MainActivity,
                                        "ad",
                                        Constants.adPlacementSplash,
                                        "viewed"
                                    )

                                }

                                override fun onAdDismissed(
                                    dismissedType: HBSplashAdListener.DismissedType,
                                    message: String
                                ) {
                                    // Maps the dismissal cause to an op name: SKIP gives skipped,
                                    // TIME_OVER gives time_over, and anything else gives
                                    // dismissed_other.
                                    when (dismissedType) {
                                        HBSplashAdListener.DismissedType.SKIP -> {
                                            HBAnalytics.logEvent(
                                                activity = this@MainActivity,
                                                "ad_" + ad.adInfo.adVendorTypeName,
                                                Constants.adPlacementSplash,
                                                "skipped"
                                            )
                                            HBAnalytics.logEvent(
                                                this@MainActivity,
                                                "ad",
                                                Constants.adPlacementSplash,
                                                "skipped"
                                            )
                                        }
                                        HBSplashAdListener.DismissedType.TIME_OVER -> {
                                            HBAnalytics.logEvent(
                                                activity = this@MainActivity,
                                                "ad_" + ad.adInfo.adVendorTypeName,
                                                Constants.adPlacementSplash,
                                                "time_over"
                                            )
                                            HBAnalytics.logEvent(
                                                this@MainActivity,
                                                "ad",
                                                Constants.adPlacementSplash,
                                                "time_over"
                                            )
                                        }
                                        else -> {
                                            HBAnalytics.logEvent(
                                                activity = this@MainActivity,
                                                "ad_" + ad.adInfo.adVendorTypeName,
                                                Constants.adPlacementSplash,
                                                "dismissed_other"
                                            )
                                            HBAnalytics.logEvent(
                                                this@MainActivity,
                                                "ad",
                                                Constants.adPlacementSplash,
                                                "dismissed_other"
                                            )
                                        }
                                    }

                                    // Every dismissal type ends the splash, so hiding happens
                                    // after logging whatever the cause.
                                    hideSplashAdContainer(hideAdContainerAction)
                                }

                                override fun onAdClicked() {
                                    HBAnalytics.logEvent(
                                        activity = this@MainActivity,
                                        "ad_" + ad.adInfo.adVendorTypeName,
                                        Constants.adPlacementSplash,
                                        "clicked"
                                    )
                                    HBAnalytics.logEvent(this@MainActivity,
                                        "ad",
                                        Constants.adPlacementSplash,
                                        "clicked")
                                }
                            })
                    }
                }
            })
    }

    /**
     * Loads an interstitial for adPlacement and shows it as soon as it arrives, logging load,
     * viewed, clicked, closed and failed. closeListener runs only after a close. failedListener
     * runs after either a load failure or a show failure, so a caller that passes both gets
     * exactly one of them for a shown ad.
     */
    fun showInterstitialAd(adPlacement: String, closeListener: (() -> Unit)? = null, failedListener:(() ->Unit)? = null) {
        HBAnalytics.logEvent(
            activity = this@MainActivity,
            "ad",
            adPlacement,
            "load"
        )
         HBInterstitialAdManager.loadAd(
                    activity = this@MainActivity,
                    adPlacement = adPlacement,
                    listener = object : HBAdLoadListener<HBInterstitialAd> {
                        override fun onFailed(message: String) {
                            // Preloading after a failed load gives the placement another chance to
                            // be ready for the next request, for example the existValidAd check in
                            // onBackPressed.
                            HBInterstitialAdManager.preloadAd(this@MainActivity, adPlacement)
                            HBAnalytics.logEvent(activity = this@MainActivity,
                                "ad",
                                adPlacement,
                                "failed")
                            failedListener?.invoke()
                        }

                        override fun onSucceed(ad: HBInterstitialAd) {
                            // Releases the previous interstitial before the field is overwritten,
                            // so only the latest one is held.
                            interstitialAd?.release()
                            interstitialAd = ad

                            ad.show(
                                listener = object : HBInterstitialAdListener {
                                    override fun onAdClicked() {
                                        HBAnalytics.logEvent(
                                            activity = this@MainActivity,
                                            eventId = "ad_" + ad.adInfo.adVendorTypeName,
                                            objectId = adPlacement,
                                            opName = "clicked"
                                        )

                                        HBAnalytics.logEvent(
                                            activity = this@MainActivity,
                                            eventId = "ad",
                                            objectId = adPlacement,
                                            opName = "clicked"
                                        )
                                    }

                                    override fun onAdClosed() {
                                        // Another ad is preloaded for the same placement as soon
                                        // as this one closes.
                                        HBInterstitialAdManager.preloadAd(
                                            activity = this@MainActivity,
                                            adPlacement = adPlacement
                                        )

                                        HBAnalytics.logEvent(activity = this@MainActivity,
                                            "ad_" + ad.adInfo.adVendorTypeName,
                                            adPlacement,
                                            "closed")

                                        HBAnalytics.logEvent(activity = this@MainActivity,
                                            "ad",
                                            adPlacement,
                                            "closed")
                                        // The caller's follow-up runs after both close events are
                                        // logged. For the back placement this is finish().
                                        closeListener?.invoke()
                                    }

                                    override fun onAdFailed(
                                        message: String
                                    ) {
                                        HBAnalytics.logEvent(
                                            activity = this@MainActivity,
                                            eventId = "ad_" + ad.adInfo.adVendorTypeName,
                                            objectId = adPlacement,
                                            opName = "failed"
                                        )

                                        HBAnalytics.logEvent(
                                            activity = this@MainActivity,
                                            eventId = "ad",
                                            objectId = adPlacement,
                                            opName = "failed"
                                        )
                                        // A show failure reports through the same failedListener
                                        // as a load failure.
                                        failedListener?.invoke()
                                    }

                                    override fun onAdViewed() {
                                        HBAnalytics.logEvent(
                                            activity = this@MainActivity,
                                            eventId = "ad_" + ad.adInfo.adVendorTypeName,
                                            objectId = adPlacement,
                                            opName = "viewed"
                                        )
                                        HBAnalytics.logEvent(
                                            activity = this@MainActivity,
                                            eventId = "ad",
                                            objectId = adPlacement,
                                            opName = "viewed"
                                        )
                                    }
                                },
                                activity = this@MainActivity)
                        }
                    })
    }

    /**
     * Plays a reward video for taskId. If the placement is disabled, both listeners run at once
     * and the reward is granted without an ad. Otherwise it shows a loading toast and loads the
     * ad. verifyListener runs on reward verification, and verifyAndCloseListener runs at close
     * only if verification happened. A load failure shows a toast and logs an error but calls
     * neither listener.
     */
    fun loadRewardVideoAd(verifyListener: () -> Unit, taskId: TaskId, adPlacement :String = Constants.adPlacementRewardVideo ,verifyAndCloseListener: (() -> Unit)? = null) {
        if (!HBRewardVideoAdManager.isAdPlacementEnable(adPlacement)) {
            verifyListener()
            verifyAndCloseListener?.invoke()
            return
        }

        // Loading toast, shown only on the ad path; the disabled path above returns before it.
        Toast.makeText(this, "加载中，请稍等", Toast.LENGTH_LONG).show()

        // Op names are prefixed with taskId.idName, so each reward event is logged per task, for
        // example <idName>_load or <idName>_viewed.
        HBAnalytics.logEvent(
            activity = this@MainActivity,
            eventId = "ad",
            objectId = adPlacement,
            opName = taskId.idName + "_load"
        )

        HBRewardVideoAdManager.loadAd(activity = this,
            adPlacement = adPlacement,
            listener = object : HBAdLoadListener<HBRewardVideoAd> {
                // Neither listener is called here, so the caller gets no reward for a video that
                // failed to load.
                override fun onFailed(message: String) {
                    Toast.makeText(this@MainActivity, "视频播放失败，请稍后重试", Toast.LENGTH_LONG).show()

                    HBAnalytics.logEvent(
                        activity = this@MainActivity,
                        eventId = "ad",
                        objectId = adPlacement,
                        opName = taskId.idName + "_error"
                    )
                }

                override fun onSucceed(ad: HBRewardVideoAd) {
                    ad.show(listener = object : HBRewardVideoAdListener {
                        // Per-show flag, so the close callback of this particular ad knows whether
                        // its reward was verified.
                        var adVerify = false
                        override fun onAdViewed() {
                            HBAnalytics.logEvent(
                                activity = this@MainActivity,
                                eventId = "ad_" + ad.adInfo.adVendorTypeName,
                                objectId = adPlacement,
                                opName = taskId.idName + "_viewed"
                            )

                            HBAnalytics.logEvent(
                                activity = this@MainActivity,
                                eventId = "ad",
                                objectId = adPlacement,
                                opName = taskId .idName + "_viewed"
                            )
                        }

                        override fun onVideoComplete() {
                            HBAnalytics.logEvent(
                                activity = this@MainActivity,
                                eventId = "ad_" + ad.adInfo.adVendorTypeName,
                                objectId = adPlacement,
                                opName = taskId.idName + "_completed"
                            )

                            HBAnalytics.logEvent(
                                activity = this@MainActivity,
                                eventId = "ad",
                                objectId = adPlacement,
                                opName = taskId.idName + "_completed"
                            )
                        }

                        override fun onRewardVerify() {
                            HBAnalytics.logEvent(
                                activity = this@MainActivity,
                                eventId = "ad_" + ad.adInfo.adVendorTypeName,
                                objectId = adPlacement,
                                opName = taskId.idName + "_reward_verify"
                            )

                            HBAnalytics.logEvent(
                                activity = this@MainActivity,
                                eventId = "ad",
                                objectId = adPlacement,
                                opName = taskId.idName + "_reward_verify"
                            )
                            // The flag is set before verifyListener runs, so a close that follows
                            // verification fires verifyAndCloseListener.
                            adVerify = true
                            verifyListener()
                        }

                        // A playback failure shows a toast and logs <idName>_error; no listener is
                        // invoked.
                        override fun onAdFailed(message: String) {
                            Toast.makeText(this@MainActivity, "视频播放失败，请稍后重试。", Toast.LENGTH_LONG).show()
                            HBAnalytics.logEvent(
                                activity = this@MainActivity,
                                eventId = "ad_" + ad.adInfo.adVendorTypeName,
                                objectId = adPlacement,
                                opName = taskId.idName + "_error"
                            )

                            HBAnalytics.logEvent(
                                activity = this@MainActivity,
                                eventId = "ad",
                                objectId = adPlacement,
                                opName = taskId.idName + "_error"
                            )
                        }

                        override fun onAdClicked() {
                            HBAnalytics.logEvent(
                                activity = this@MainActivity,
                                eventId = "ad_" + ad.adInfo.adVendorTypeName,
                                objectId = adPlacement,
                                opName = taskId.idName + "_clicked"
                            )

                            HBAnalytics.logEvent(
                                activity = this@MainActivity,
                                eventId = "ad",
                                objectId = adPlacement,
                                opName = taskId.idName + "_clicked"
                            )
                        }

                        override fun onAdClose() {
                            HBAnalytics.logEvent(
                                activity = this@MainActivity,
                                eventId = "ad_" + ad.adInfo.adVendorTypeName,
                                objectId = adPlacement,
                                opName = taskId.idName +"_closed"
                            )

                            HBAnalytics.logEvent(
                                activity = this@MainActivity,
                                eventId = "ad",
                                objectId = adPlacement,
                                opName = taskId.idName + "_closed"
                            )

                            // Closing before verification grants nothing through the close
                            // listener.
                            if (adVerify) {
                                verifyAndCloseListener?.invoke()
                            }
                        }

                    }, activity = this@MainActivity)
                }
            })
    }

    /**
     * Shows the newcomer red packet alert once. A stored local flag skips everything. Otherwise
     * the server is asked, and the alert appears only if the server reports the packet as not yet
     * fetched. Tapping the alert requests coins through getCoins, whose listener stores the flag
     * only after a successful response.
     */
    private fun tryToFetchRedPackage() {
        val redPackageFetched =
            HBMMKV.getBoolean(MMKV_KEY_RED_PACKAGE_FETCHED, false)

        if (redPackageFetched) {
            return
        }

        TaskRequestHelper.isRedPackageFetched(object :
            BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                val data = resultData.data as JSONObject
                // optInt defaults to 0, so a missing isFetched field counts as not fetched; any
                // nonzero value counts as fetched.
                val isFetched = data.optInt("isFetched", 0) != 0
                if (!isFetched) {
                    val alert = RedPacketAlert(this@MainActivity)
                    // getCoins invokes this listener only when the response code is
                    // REQUEST_SUCCESS_CODE, so a failed request leaves the flag unset and the
                    // check runs again on the next start.
                    alert.setOnClickListener {
                        getCoins(
                            TaskType.NEWER_RED_PAPER,
                            TaskId.NEWER_RED_PACKAGE,
                            listener = {
                                HBMMKV.putBoolean(
                                    MMKV_KEY_RED_PACKAGE_FETCHED,
                                    true
                                )
                            })
                    }

                    // The alert is shown through the activity's showDialog helper inherited from
                    // BaseActivity.
                    this@MainActivity.showDialog(dialog = alert)
                }
            }
        })
    }

    /**
     * Reports a completed task to the server and presents the reward. Booleans are sent as 1 or 0.
     * On a success code it stores the new coin total, then does one of two things: it shows a
     * fragment alert leading to the luck draw tab, or it shows a task-specific message with
     * optional double-coin and interstitial hooks. listener receives incr_coins in both cases. A
     * non-success code shows the server message, and listener is not called.
     */
    fun getCoins(
        taskType: TaskType,
        taskId: TaskId,
        isDoubleCoinsRequest: Boolean = false,
        position: Int? = null,
        day: Int? = null,
        steps: Int? = null,
        extra: String? = null,
        isMusicRedPackage: Boolean = false,
        listener: ((Int) -> Unit)? = null) {
        TaskRequestHelper.getCustomTaskDoneCoins(
            taskType = taskType.value,
            taskId = taskId.value,
            isDouble = if (isDoubleCoinsRequest) 1 else 0,
            position = position,
            signDay = day,
            steps = steps,
            packageName = extra,
            isMusicRedPackage = if (isMusicRedPackage) 1 else 0,
            callback = object : BaseCallback() {
                override fun onResponseSucceed(resultData: ResultData) {
                    // Only the success code continues; any other code ends with a toast of
                    // resultData.msg.
                    if (resultData.code != RequestManager.REQUEST_SUCCESS_CODE) {
                        Toast.makeText(this@MainActivity, resultData.msg, Toast.LENGTH_LONG).show()
                        return
                    }
                    val jsonObject = resultData.data as JSONObject
                    val coins = jsonObject.optInt("coins", 0)
                    // coins is the new total balance from the response, not the increment;
                    // incr_coins below is the increment.
                    UserInfoManager.setCoins(coins)

                    val incrCoins = jsonObject.optInt("incr_coins", 0)
                    val fragment = jsonObject.optString("fragment", "")
                    // The field is empty when missing, so "" and "0" skip this branch. Any other
                    // value, for example "2", shows the fragment alert and returns early, which
                    // skips the coins alerts below.
                    if (fragment.isNotEmpty() && fragment != "0") {
                        val dialog = GetFragmentSucceedAlert(this@MainActivity,
                            fragment,
                            "去抽奖") {
                            // The alert button moves both the pager and the navigation bar to the
                            // luck draw tab, so the two show the same page.
                            findViewById<NoScrollViewPager>(R.id.viewPager).currentItem =
                                getTabPosition(TAB_LUCK_DRAW)
                            findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId =
                                R.id.navigation_luck_draw
                        }
                        dialog.setOwnerActivity(this@MainActivity)
                        this@MainActivity.showDialog(dialog = dialog)

                        // In this branch listener runs before the event is posted and the method
                        // returns; the final listener call below is not reached.
                        listener?.invoke(incrCoins)
                        EventBus.getDefault().post(HuaweiFragmentChangedEvent())
                        return
                    }

                    // Outside the fragment case, taskId picks how the reward is shown: music uses
                    // a toast helper, the newcomer packet gets its own alert, and every other task
                    // gets GetCoinsSuccessAlert.
                    when (taskId) {
                        TaskId.MUSIC -> {
                            // The music text depends on whether the request was for a music red
                            // packet or a doubled reward.
                            if (isMusicRedPackage) {
                                MusicToastHelper.showMusicWatchVideoSuccessText(
                                    "获得红包奖励${incrCoins}金币",
                                    this@MainActivity
                                )
                            } else {
                                MusicToastHelper.showMusicWatchVideoSuccessText(
                                    "获得翻倍奖励${incrCoins}金币",
                                    this@MainActivity
                                )
                            }
                        }
                        TaskId.NEWER_RED_PACKAGE -> {
                            RedPacketGotAlert(this@MainActivity, incrCoins).show()
                        }
                        else -> {
                            // is_double == 1 means the server offers doubling. The button appears
                            // only when this request was not itself a double request. For example,
                            // the first call sends isDouble 0 and receives is_double 1, so the
                            // button is shown. After the video is verified, the repeat call has
                            // isDoubleCoinsRequest true and shows an alert without the button.
                            val hasRemindAd = jsonObject.optInt("is_double") == 1
                            val coinsMultiple = jsonObject.optString("coinsMultiple")
                            val alert =
                                GetCoinsSuccessAlert(
                                    this@MainActivity,
                                    incrCoins,
                                    hasRemindAd && !isDoubleCoinsRequest,
                                    coinsMultiple
                                )
                            if (hasRemindAd && !isDoubleCoinsRequest) {
                                alert.setDoubleCoinButtonClickedListener {
                                    // The repeat call carries taskType, taskId, position, day and
                                    // steps with isDouble true. extra, isMusicRedPackage and
                                    // listener take their defaults.
                                    loadRewardVideoAd(verifyListener = {
                                        getCoins(taskType, taskId, true, position, day, steps)
                                    }, taskId = taskId)
                                }
                            }

                            // Whether closing this alert shows an interstitial is decided once,
                            // when the alert is built: the placement must be enabled and the close
                            // draw must pass.
                            if (HBInterstitialAdManager.isAdPlacementEnable("close_interstitial") && closeAlertInterstitialEnable()) {
                                alert.setCloseButtonClickedListener {
                                    showInterstitialAd("close_interstitial")
                                }
                            }

                            alert.setOwnerActivity(this@MainActivity)
                            this@MainActivity.showDialog(dialog = alert)
                        }
                    }

                    // Runs for the music, red packet and other-task branches, after their message
                    // or alert is shown.
                    listener?.invoke(incrCoins)
                }

            })
    }

    /**
     * Processes the splash timeout. If an ad loaded in time, the message is ignored and the ad's
     * dismissal handles hiding. Otherwise the container is hidden and the red packet check
     * follows. If the container was already hidden, hideSplashAdContainer returns without running
     * the action.
     */
    override fun handleMessage(message: Message) {
        if (splashAdHasLoaded) {
            return
        }

        when (message.what) {
            MESSAGE_HIDE_SPLASH_AD_CONTAINER -> hideSplashAdContainer {
                tryToFetchRedPackage()
            }
        }
    }

    /**
     * Back handling in stages. On another tab it switches to home. On home below the top it
     * scrolls up. At the top it may show the exit interstitial. Otherwise the first press arms a 3
     * second window, and a second press inside it exits.
     */
    override fun onBackPressed() {
        val currentPos = findViewById<NoScrollViewPager>(R.id.viewPager).currentItem
        if (currentPos != getTabPosition(TAB_HOME)) {
            findViewById<NoScrollViewPager>(R.id.viewPager).setCurrentItem(
                getTabPosition(TAB_HOME),
                true
            )
            return
        }

        // The cast needs the fragment at the home position to be a HomeFragment, which the add
        // order in onCreate guarantees.
        val homePageVisible = (fragments[getTabPosition(TAB_HOME)] as HomeFragment).isHomePageTopVisible()
        if (!homePageVisible) {
            (fragments[getTabPosition(TAB_HOME)] as HomeFragment).scrollToHomePageTop()
            return
        }

        val adPlacement = "back_to_launcher"
        // The exit ad is tried only when its placement is enabled and the back draw passes. Either
        // way a load event is logged here, before the cached-ad check.
        if (HBInterstitialAdManager.isAdPlacementEnable(adPlacement) && backInterstitialEnable()) {
            HBAnalytics.logEvent(
                activity = this@MainActivity,
                "ad",
                adPlacement,
                "load"
            )

            // Only an ad already cached by a preload is used, so exiting does not wait for a
            // network load. Both close and failure call finish().
            if (HBInterstitialAdManager.existValidAd(adPlacement)) {
                showInterstitialAd(adPlacement, {
                    finish()
                }, {
                    finish()
                })
                return
            } else {
                // No cached ad: preload one and fall through to the double-press logic, so this
                // press does not exit.
                HBInterstitialAdManager.preloadAd(this@MainActivity, adPlacement)
            }
        }

        if (backClicked) {
            // Second press within the window: the default back behaviour finishes the activity.
            super.onBackPressed()
            return
        }

        backClicked = true

        // After 3000 ms a single press no longer counts towards exiting.
        handler.postDelayed({
            backClicked = false
        }, 3 * 1000L)

        Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show()
    }


    /**
     * Builds the screen. It registers for events, creates or reuses the five tab fragments, wires
     * the pager and the navigation bar, then starts the splash, policy, permission and red packet
     * flow. After that it preloads the exit ad, fetches interstitial rates and the game ad, logs
     * the first launch, and listens for ads becoming enabled if they are disabled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Registration is paired with unregister in onDestroy; onEvent receives
        // UserInfoChangedEvent through it.
        EventBus.getDefault().register(this)

        // Each position is the list size before the add. The lookup uses FragmentPagerAdapter's
        // "android:switcher:<pager id>:<item id>" tag, where the item id equals the position (see
        // getItemId). After recreation the restored fragment is reused instead of adding a second
        // instance.
        tabIndexPosition[TAB_HOME] = fragments.size
        fragments.add(
            supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + fragments.size)
                ?: HomeFragment()
        )

        // Adds double-tap handling to the first menu item. Returning false lets normal item
        // selection still go to the navigation listener below.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.getItem(0)
            .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                var menuClicked = false
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    // Checks pager item 0 directly, which is the home position given the add
                    // order.
                    val isHomePageTab = findViewById<NoScrollViewPager>(R.id.viewPager).currentItem == 0
                    if (!isHomePageTab) {
                        return false
                    }

                    // a second tap within 300 ms scrolls the home page to the top
                    if (menuClicked) {
                        (fragments[0] as HomeFragment).scrollToHomePageTop()
                    } else {
                        menuClicked = true
                        handler.postDelayed({
                            menuClicked = false
                        }, 300)
                    }

                    return false
                }
            })

        // Same reuse-or-create step for the earn tab at position 1.
        tabIndexPosition[TAB_EARN] = fragments.size
        fragments.add(
            supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + fragments.size)
                ?: EarnFragment()
        )

        // Music tab at position 2.
        tabIndexPosition[TAB_MUSIC] = fragments.size
        fragments.add(
            supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + fragments.size)
                ?: MusicFragment())

        // Luck draw tab at position 3.
        tabIndexPosition[TAB_LUCK_DRAW] = fragments.size
        fragments.add(
            supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + fragments.size)
                ?: LuckDrawFragment())

        // Me tab at position 4, the last of five.
        tabIndexPosition[TAB_ME] = fragments.size
        fragments.add(
            supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + fragments.size)
                ?: MeFragment())

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed; the other
        // attached pages stay at most started.
        val pageAdapter = object : FragmentPagerAdapter(
            supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
            // The page count follows the fragments list, five after onCreate.
            override fun getCount(): Int = fragments.size

            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            // The item id is the position, so each page's tag is the "android:switcher:" tag that onCreate
            // looks up to reuse a restored fragment.
            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            // Returning the current index keeps a page in place after notifyDataSetChanged.
            // POSITION_NONE makes the pager remove that page.
            override fun getItemPosition(obj: Any): Int {
                if (obj is Fragment) {
                    // 若 Fragment 仍在 fragments 中则返回其位置，
                    // 否则返回 POSITION_NONE。
                    val index: Int = fragments.indexOf(obj)
                    return if (index == -1) {
                        POSITION_NONE
                    } else index
                }
                return super.getItemPosition(obj)
            }
        }

        findViewById<NoScrollViewPager>(R.id.viewPager).adapter = pageAdapter
        // A limit of size - 1, which is 4 for five pages, keeps every page attached, so switching
        // tabs never destroys a tab's fragment.
        findViewById<NoScrollViewPager>(R.id.viewPager).offscreenPageLimit = fragments.size - 1
        findViewById<NoScrollViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Page-to-bar sync: each position is compared with the recorded tab positions, and the
            // matching navigation item is selected.
            override fun onPageSelected(position: Int) {
                if (position == getTabPosition(TAB_HOME)) {
                    findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId =
                        R.id.navigation_home
                } else if (position == getTabPosition(TAB_EARN)) {
                    findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId =
                        R.id.navigation_earn
                } else if (position == getTabPosition(TAB_LUCK_DRAW)) {
                    findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId =
                        R.id.navigation_luck_draw
                } else if (position == getTabPosition(TAB_MUSIC)) {
                    findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId =
                        R.id.navigation_music
                } else if (position == getTabPosition(TAB_ME)) {
                    findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId =
                        R.id.navigation_me
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })

        // A null tint list leaves the menu icons in their own drawable colours instead of the
        // default tint.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).itemIconTintList = null
        findViewById<BottomNavigationView>(R.id.bottomNavigationView)
            .setOnNavigationItemSelectedListener(
                BottomNavigationView.OnNavigationItemSelectedListener { item ->
                    when (item.itemId) {
                        R.id.navigation_home -> {
                            findViewById<NoScrollViewPager>(R.id.viewPager).currentItem =
                                getTabPosition(TAB_HOME)
                        }

                        R.id.navigation_earn -> {
                            findViewById<NoScrollViewPager>(R.id.viewPager).currentItem =
                                getTabPosition(TAB_EARN)
                        }

                        R.id.navigation_music -> {
                            findViewById<NoScrollViewPager>(R.id.viewPager).currentItem =
                                getTabPosition(TAB_MUSIC)
                        }

                        R.id.navigation_luck_draw -> {
                            findViewById<NoScrollViewPager>(R.id.viewPager).currentItem =
                                getTabPosition(TAB_LUCK_DRAW)
                        }

                        R.id.navigation_me -> {
                            findViewById<NoScrollViewPager>(R.id.viewPager).currentItem =
                                getTabPosition(TAB_ME)
                        }
                    }
                    // After any handled selection, an interstitial may follow if the bottom-switch
                    // placement is enabled and its draw passes.
                    if (HBInterstitialAdManager.isAdPlacementEnable(Constants.adPlacementInterstitialBottomNavigationSwitch) && bottomSwitchInterstitialEnable()) {
                        showInterstitialAd(Constants.adPlacementInterstitialBottomNavigationSwitch)
                    }
                    // Returning true marks the tapped item as selected in the bar.
                    true
                })

        // The splash path runs if the policy was agreed or ads are enabled. Otherwise the policy
        // alert is shown, the container is hidden at once, and the red packet check waits for
        // agreement.
        val hasAgreedPolicy = HBMMKV.getBoolean("MMKV_HAS_AGREED_POLICY", false)
        if (hasAgreedPolicy || HBAdConfigManager.adEnable) {
            // With the splash placement enabled, the ad load and the 3 second timeout race, and
            // hideSplashAdContainer's guard lets only the first to finish act. With it disabled,
            // the container is faded out right away.
            if (HBSplashAdManager.isAdPlacementEnable(Constants.adPlacementSplash)) {
                loadSplashAd(hideAdContainerAction = {
                    tryToFetchRedPackage()
                })
                handler.sendEmptyMessageDelayed(
                    MESSAGE_HIDE_SPLASH_AD_CONTAINER,
                    DURATION_SPLASH_AD_TIME_OUT.toLong()
                )
            } else {
                hideSplashAdContainer {
                    tryToFetchRedPackage()
                }
            }
            // Permissions are requested only on this path, not while the policy alert is pending.
            PermissionManager.tryToRequestPermission(this)
        } else {
            val alert = PolicyAlert(this)
            alert.setAgreeListener {
                tryToFetchRedPackage()
            }
            showDialog(alert)
            // No action is passed here; the red packet check runs from the agree listener instead.
            hideSplashAdContainer(null)
        }

        // Preloading at start lets existValidAd in onBackPressed find a ready ad when the user
        // exits.
        if (HBInterstitialAdManager.isAdPlacementEnable("back_to_launcher")) {
            HBInterstitialAdManager.preloadAd(this@MainActivity, "back_to_launcher")
        }

        // Rates are fetched again on each creation; until the response arrives they are 0 and no
        // optional interstitial appears.
        updateDisturbInterstitialAdsConfig()

        updateGameAd()

        val isFirstTimeLaunch = HBMMKV.getBoolean(MMKV_MAIN_ACTIVITY_IS_FIRST_TIME_LAUNCH, true)
        if (isFirstTimeLaunch) {
            HBMMKV.putBoolean(MMKV_MAIN_ACTIVITY_IS_FIRST_TIME_LAUNCH, false)
            HBAnalytics.logEvent(this@MainActivity,
                "walk_launch",
                "walk_launch",
                "main"
            )
        }

        // When ads start disabled, this listener reloads the game ad and broadcasts AdEnableEvent
        // once they become enabled.
        if (!HBAdConfigManager.adEnable) {
            adStatusListener = object :AdStatusListener {
                override fun onAdEnabled() {
                    updateGameAd()
                    EventBus.getDefault().post(AdEnableEvent())
                }
            }
            HBAdConfigManager.adStatusListeners.add(adStatusListener!!)
        }
    }

    /**
     * Undoes the registrations from onCreate: the event bus subscription and, if one was added,
     * the ad status listener.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        if (adStatusListener != null) {
            HBAdConfigManager.adStatusListeners.remove(adStatusListener!!)
        }
    }

    /**
     * Delivered on the main thread: any user info change triggers a fresh coins request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserInfoChangedEvent) {
        requestCoinsInfo()
    }

    /**
     * Receives the close-system-dialogs broadcast and logs main/home_clicked when its reason extra
     * equals "homekey". It is registered only between onResume and onPause.
     */
    class HomeReceiver : BroadcastReceiver() {
        companion object {
            const val SYSTEM_DIALOG_REASON_KEY = "reason"
            const val SYSTEM_DIALOG_REASON_HOME_KEY = "homekey"
        }

        /**
         * Both context and intent may be null. The safe call on the action makes a null intent
         * fail the check.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {
                val reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY)
                if (reason == SYSTEM_DIALOG_REASON_HOME_KEY) {
                    // 表示按了home键,程序直接进入到后台
                    context?.let {
                        HBAnalytics.logEvent(it, "main", "home_clicked")
                    }
                }
            }
        }
    }

    /**
     * One instance shared by the register and unregister calls, which pair one-to-one across
     * onResume and onPause.
     */
    private var receiver = HomeReceiver()

    override fun onPause() {
        super.onPause()
        // Paired with the register in onResume, so the receiver is attached only while the
        // activity is in the foreground.
        unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(receiver, IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }

    /**
     * Logs walk_launch/focused on the first window focus ever recorded, using the same
     * default-true, write-false pattern as the launch flag.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val isFirstTimeFocused = HBMMKV.getBoolean(MMKV_MAIN_ACTIVITY_IS_FIRST_TIME_FOCUSED, true)
            if (isFirstTimeFocused) {
                HBMMKV.putBoolean(MMKV_MAIN_ACTIVITY_IS_FIRST_TIME_FOCUSED, false)
                HBAnalytics.logEvent(
                    activity = this@MainActivity,
                    eventId = "walk_launch",
                    objectId = "walk_launch",
                    opName = "focused"
                )

            }
        }
    }

    fun requestCoinsInfo() {
        TaskRequestHelper.getCoinsInfo(callback = object :
            BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                val jsonObject = resultData.data as JSONObject

                UserInfoManager.rate = jsonObject.optInt("rate", Int.MAX_VALUE)
                UserInfoManager.setCoins(jsonObject.optInt("coins", 0))
                UserInfoManager.stepToCoinsRate = jsonObject.optString("stepToCoinsRate", "10000.0").toDouble()
            }
        })
    }

    /**
     * Does nothing until onReceiveAd has stored dataBean. It then reports a click and opens the
     * activity URL from that data.
     */
    fun showGameAd() {
        if (dataBean == null) {
            return
        }
        foxCustomerTm?.adClicked()
        foxCustomerTm?.openFoxActivity(dataBean?.activityUrl)
    }

    /**
     * Fills the three interstitial percentages from one response. optInt returns 0 for a missing
     * key, which turns that interstitial off.
     */
    fun updateDisturbInterstitialAdsConfig() {
        UserRequestHelper.getDisturbInterstitialAdsConfig(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                val jsonObject = resultData.data as JSONObject
                bottomSwitchInterstitialRate = jsonObject.optInt("bottom_navigation_switch")
                closeAlertInterstitialRate = jsonObject.optInt("close_interstitial")
                backInterstitialRate = jsonObject.optInt("back_to_launcher")
            }
        })
    }

    /**
     * Works only while ads are enabled. Each call creates a new FoxCustomerTm with a listener that
     * stores the parsed result in dataBean. It then loads with a user key: "2_" followed by the
     * user id when logged in, otherwise by a device id chosen by whether an IMEI is available.
     * adExposed is called right after the load call.
     */
    fun updateGameAd() {
        if (HBAdConfigManager.adEnable) {
            foxCustomerTm = FoxCustomerTm(this@MainActivity)
            foxCustomerTm?.setAdListener(object : FoxNsTmListener {
                override fun onAdActivityClose(s: String?) {
                }

                override fun onReceiveAd(result: String?) {
                    try {
                        // Parse exceptions are caught and ignored, so dataBean keeps its previous
                        // value, possibly null, after bad input.
                        dataBean = Gson().fromJson(result, FoxResponseBean.DataBean::class.java)
                    } catch (e: Exception) {
                    }
                }

                override fun onFailedToReceiveAd() {
                }
            })
            // Logged-in users are keyed by userInfo id; the string template writes "null" if
            // userInfo is null.
            if (UserInfoManager.isLogin()) {
                foxCustomerTm?.loadAd(356857, "2_${UserInfoManager.userInfo?.id}")
            } else {
                val imei: String? = DeviceIdUtil.getIMEI(this@MainActivity)
                // A null or empty IMEI picks createDeviceId; otherwise createImeiDeviceId builds
                // the key.
                if (imei.isNullOrEmpty()) {
                    foxCustomerTm?.loadAd(356857,"2_${DeviceIdUtil.createDeviceId(this@MainActivity)}")
                } else {
                    foxCustomerTm?.loadAd(356857,"2_${DeviceIdUtil.createImeiDeviceId(this@MainActivity)}")
                }
            }
            foxCustomerTm?.adExposed()
        }
    }

}
