/*
 * Sets up the application differently in each process. Every process installs CrashGuard, stores
 * the singleton, creates the notification channel and starts keep-alive. Only the main process
 * also sets up analytics, preloads the splash ad and registers activity callbacks. Only the
 * ":work" process sets up notifications and WalkManager. In the main process, a started-activity
 * counter switches WalkManager between foreground and background refresh. The tracked activity
 * list lets logout close every screen except MainActivity.
 */
package com.obmelia.walker

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.os.Bundle

import com.obmelia.walker.notifcation.WalkerNotificationManager
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.LoginRequest
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.ResultData
import com.obmelia.walker.walk.WalkManager.INSTANCE as WalkManager
import com.prinotec.cnadunion.adtype.splash.HBSplashAdManager
import com.prinotec.cnframework.HBApplication
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.mmkv.HBMMKV
import com.prinotec.cnframework.utils.HBAppInfoUtil
import com.prinotec.keepalive.HBPermanentUtils
import com.prinotec.keepalive.PermanentService
import com.prinotec.keepalive.account.HBAccountsKeepAliveUtils
import com.prinotec.nativeutils.HBNativeUtils
import com.obmelia.walker.UserInfoManager.INSTANCE as UserInfoManager
import com.obmelia.walker.CrashGuard.INSTANCE as CrashGuard
import com.obmelia.walker.Constants.INSTANCE as Constants

class WalkerApplication : HBApplication() {

    companion object {
        const val TAG: String = "WaterApplication"
        const val MMKV_APPLICATION_IS_FIRST_TIME_LAUNCH: String = "MMKV_APPLICATION_IS_FIRST_TIME_LAUNCH"
        /**
         * Assigned in onCreate. Reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: WalkerApplication
            private set
    }

    /**
     * Counts activities started minus activities stopped. A value of 0 means no activity is
     * visible. It changes only in the main process, because the callbacks are registered only
     * there.
     */
    var startedActivityCount = 0
        private set
    /**
     * Holds each activity from onActivityCreated until onActivityDestroyed. This list is filled
     * only in the main process.
     */
    val activities = mutableListOf<Activity>()

    private fun keepAliveInit() {
        val keepAliveConfig = HBPermanentUtils.KeepAliveConfig.Builder()
                .setOreoOptimizationEnabled(true)
                .setOreoForceForegroundEnabled(true)
                .setAssistantProcessEnabled(true)
                .setJobScheduleEnabled(true, 900000L)
                .setForegroundActivityEnabled(true)
                .build()
        // Supplies the notification for the keep-alive foreground service. It returns null while
        // the ongoing notification is disabled.
        val serviceListener = object : PermanentService.PermanentServiceListener {
            override fun getForegroundNotification(): Notification? {
                if (WalkerNotificationManager.isOngoingNotificationEnabled()) {
                    return WalkerNotificationManager.getOngoingNotification(this@WalkerApplication)
                }
                return null
            }

            override fun onServiceCreate() {
                HBAccountsKeepAliveUtils.start()
                HBAnalytics.logEvent(context, "permanent_service", "service_create")
            }

            // Reuses the ongoing notification's ID, so the service and WalkerNotificationManager
            // refer to the same notification.
            override fun getNotificationID(): Int {
                return WalkerNotificationManager.NOTIFICATION_ID_ONGOING
            }
        }
        // Initialisation must come before startKeepAlive, which uses the config and listener
        // passed here.
        HBPermanentUtils.initKeepAlive(this, keepAliveConfig, serviceListener, false)
        HBPermanentUtils.startKeepAlive()
    }

    private fun runOnMainProcess() {
        HBAnalytics.init("YOUR_ANALYTICS_APP_KEY", RequestManager.channelId, false)
        HBNativeUtils.getSignature(this)
        // The flag defaults to true, so it is cleared and the event is logged only on the first
        // launch that reaches this point.
        if (HBMMKV.getBoolean(MMKV_APPLICATION_IS_FIRST_TIME_LAUNCH, true)) {
            HBMMKV.putBoolean(MMKV_APPLICATION_IS_FIRST_TIME_LAUNCH, false)
            HBAnalytics.logEvent(context, "walk_launch", "walk_launch", "application")
        }
        if (HBSplashAdManager.isAdPlacementEnable(Constants.adPlacementSplash)) {
            HBSplashAdManager.preloadAd(this, Constants.adPlacementSplash)
        }
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(activity)
            }

            // The login check runs only for MainActivity and only while logged in. The count is
            // tested before it is incremented, so the 0-to-1 step runs the foreground switch once.
            override fun onActivityStarted(activity: Activity) {
                if (UserInfoManager.isLogin()) {
                    if (activity is MainActivity) {
                        checkLoginStatus()
                    }
                }
                if (startedActivityCount == 0) {
                    WalkManager.changeToForegroundRefreshMode(context)
                    HBPermanentUtils.refreshNotification()
                    UserInfoManager.updateUserInfo()
                }
                startedActivityCount++
            }

            // Logs out only when the server returns REQUEST_SHOULD_LOGOUT. Any other code is
            // ignored.
            private fun checkLoginStatus() {
                RequestManager.getRetrofit().create(LoginRequest::class.java)
                    .checkLoginStatus()
                    .enqueue(object : BaseCallback() {
                        override fun onResponseSucceed(resultData: ResultData) {
                            if (resultData.code == RequestManager.REQUEST_SHOULD_LOGOUT) {
                                logout()
                            }
                        }
                    })
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            // When the count goes from 1 to 0, the last visible activity has stopped, so
            // WalkManager moves to background refresh.
            override fun onActivityStopped(activity: Activity) {
                startedActivityCount--
                if (startedActivityCount == 0) {
                    WalkManager.changeToBackgroundRefreshMode(context)
                }
            }

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }
        })
    }

    private fun runOnWorkProcess() {
        WalkerNotificationManager.initNotification(this)
        WalkManager.init(this)
    }

    /**
     * Finishes every tracked activity except MainActivity, then clears the token to an empty
     * string and the user info to null.
     */
    fun logout() {
        activities.forEach {
            if (it !is MainActivity) {
                it.finish()
            }
        }
        UserInfoManager.setToken("")
        UserInfoManager.setUserInfo(null)
    }

    override fun onCreate() {
        super.onCreate()
        CrashGuard.installForMainLooper()
        instance = this
        // Process names are compared without regard to case. A name equal to the package runs the
        // main-process setup, and one equal to "$packageName:work" runs the work-process setup.
        // Any other process gets neither setup.
        if (HBAppInfoUtil.getProcessName(this).equals(packageName, ignoreCase = true)) {
            runOnMainProcess()
        } else if (HBAppInfoUtil.getProcessName(this).equals("$packageName:work", ignoreCase = true)) {
            runOnWorkProcess()
        }
        // These two steps run in every process, whichever branch ran above.
        WalkerNotificationManager.initNotificationChannel(this)
        keepAliveInit()
    }
}
