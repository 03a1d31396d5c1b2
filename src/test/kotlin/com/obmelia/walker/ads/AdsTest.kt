/*
 * Drives the app's ad placements from start to finish under Robolectric: the splash ad,
 * interstitials on back presses, express ads in the tabs, alerts and match screen, the reward
 * video, and tabs that react when ads turn on. Each test starts the app through the AppHost rule,
 * moves its clock with advance, and runs UI actions on the main thread with onMain. It then calls
 * settle before asserting. Results are read from views, from Robolectric's dialog and toast
 * shadows, and from the last show time HBTuiYaAdHelper records per placement. Static failure
 * switches such as failLoads are set around one step and reset in a finally block, so a throwing
 * step can't leave them on for later code.
 */
package com.obmelia.walker.ads

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bytedance.sdk.openadsdk.TTAdNative
import com.lechuan.midunovel.view.holder.FoxNativeSplashHolder
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obmelia.walker.AppHost
import com.obmelia.walker.MainActivity
import com.obmelia.walker.R
import com.obmelia.walker.modules.earn.EarnFragment
import com.obmelia.walker.modules.earn.TaskId
import com.obmelia.walker.modules.earn.TaskType
import com.obmelia.walker.modules.home.alert.GetCoinsSuccessAlert
import com.obmelia.walker.modules.home.alert.RedPacketAlert
import com.obmelia.walker.modules.luckdraw.LuckDrawFragment
import com.obmelia.walker.modules.match.MatchActivity
import com.obmelia.walker.TestHost
import com.obmelia.walker.modules.me.MeFragment
import com.obmelia.walker.modules.music.MusicFragment
import com.obmelia.walker.request.RequestManager
import com.obmelia.walker.request.UserRequestHelper
import com.prinotec.cnadunion.HBAdConfigManager
import com.prinotec.cnadunion.advendor.tuiya.HBTuiYaAdHelper
import com.prinotec.cnframework.mmkv.HBMMKV
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.obmelia.walker.Constants.INSTANCE as Constants

/** The ad placements of issue 11, run through the ad stand-ins and the first commit's vendor loaders. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class AdsTest {
    /**
     * JUnit applies this rule around each test, and every helper used here (launch, advance,
     * onMain, waitUntil, server) goes through this one instance.
     */
    @get:Rule
    val app = AppHost()

    /** Waits until no request is under way and the main looper has nothing due. */
    private fun settle() {
        // The dispatcher belongs to the OkHttp client behind RequestManager's Retrofit, so its
        // running count covers every request the app sends through that client.
        val dispatcher = (RequestManager.getRetrofit().callFactory() as OkHttpClient).dispatcher
        // Both conditions must hold in the same check: a finished call may still have its callback
        // queued on the main looper, and that callback may start another request, so testing only
        // one of them could pass too early.
        app.waitUntil { dispatcher.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle }
    }

    /** The app of a returning user (the ad configuration stored), started. */
    private fun launchWithAdsOn(): MainActivity {
        // The stored ad configuration has to be in place before launch, so MainActivity starts
        // with ads already enabled.
        app.returningUser()
        return app.launch().also { settle() }
    }

    /**
     * Each step is null-safe: a missing root, container or title view yields null, which is
     * unequal to the expected text, so the function returns false instead of throwing.
     */
    private fun hasExpressAd(root: View?) = root?.findViewById<ViewGroup>(R.id.adContainer)
        ?.findViewById<TextView>(com.prinotec.cnadunion.R.id.titleTextView)?.text == "广告"

    /**
     * Returns the root view of the first attached fragment of type T; first throws
     * NoSuchElementException if none is attached, and view is null until the fragment has built
     * it.
     */
    private inline fun <reified T> MainActivity.tab() = supportFragmentManager.fragments.first { it is T }.view

    @Test
    fun splashAdOutlastsTheTimeoutAndIsHiddenOnceWhenDismissed() {
        HBMMKV.putBoolean("MMKV_HAS_AGREED_POLICY", true)
        // Times below count from launch: 1.5 s later the ad is at 1.5 s, past the 3 s timeout only
        // because the ad loaded; 2 s more puts it at 3.5 s of its own 5 s plus fade-out.
        app.advance(1000)
        val main = app.launch()
        val container = main.findViewById<ViewGroup>(R.id.splashAdContainer)
        assertEquals(View.VISIBLE, container.visibility)
        // A single child shows the loaded splash view was added once.
        assertEquals(1, container.childCount)
        app.advance(1500) // past the 3 s timeout: a loaded ad stays
        assertEquals(View.VISIBLE, container.visibility)
        app.advance(2000) // the ad's 5 s are over: dismissed, faded out, then the new user's red packet
        assertEquals(View.GONE, container.visibility)
        settle()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is RedPacketAlert })
    }

    @Test
    fun splashAdThatFailsIsHiddenAtOnceAndOnlyOnce() {
        HBMMKV.putBoolean("MMKV_HAS_AGREED_POLICY", true)
        app.advance(1000)
        // The switch must be on before launch, because the splash load happens during start.
        FoxNativeSplashHolder.failLoads = true
        val main = try {
            app.launch()
        } finally {
            FoxNativeSplashHolder.failLoads = false
        }
        // Read straight after launch with no clock advance, so GONE can only come from the failure
        // path.
        assertEquals(View.GONE, main.findViewById<View>(R.id.splashAdContainer).visibility) // before the 3 s timeout
        // Passing the 3 s timeout after the failure must not run the hide path again; exactly one
        // red packet alert proves the follow-up ran once.
        app.advance(3000)
        settle()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is RedPacketAlert })
    }

    @Test
    fun interstitialsFollowTheServerRates() {
        val main = launchWithAdsOn()
        val placement = Constants.adPlacementInterstitialBottomNavigationSwitch
        app.onMain { main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navigation_earn }
        app.onMain { main.onBackPressed() } // to the home tab
        app.onMain { main.onBackPressed() } // rate 0: no interstitial, the second press exits
        // Summing both last-show times checks both placements at once; a show stamps a time above
        // 0, as asserted later for back_to_launcher.
        assertEquals(0L, HBTuiYaAdHelper.getLastShowAdTime(placement) + HBTuiYaAdHelper.getLastShowAdTime("back_to_launcher"))
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())

        // the double coins mode, as the home screen turns it on: back to the launcher then always shows one
        TestHost.call { UserRequestHelper.switchDoubleCoinsMode(1, it) }
        // Reloads the interstitial config under the new mode; settle then waits for its request
        // and callbacks before the back press.
        app.onMain { main.updateDisturbInterstitialAdsConfig() }
        settle()
        app.onMain { main.onBackPressed() }
        assertTrue(HBTuiYaAdHelper.getLastShowAdTime("back_to_launcher") > 0)
        // The interstitial shown on the way back to the launcher ends with the activity finishing.
        app.waitUntil { main.isFinishing }
    }

    @Test
    fun expressAdsFillTheTabsTheMatchAndTheAlerts() {
        val main = launchWithAdsOn()
        assertTrue(hasExpressAd(main.tab<EarnFragment>()))
        assertTrue(hasExpressAd(main.tab<MusicFragment>()))
        assertTrue(hasExpressAd(main.tab<LuckDrawFragment>()))
        assertTrue(hasExpressAd(main.tab<MeFragment>()))
        // Claiming the watch-video coins opens the success alert, which carries its own express
        // ad.
        app.onMain { main.getCoins(TaskType.EVERY_DAY, TaskId.WATCH_VIDEO_AD) }
        settle()
        val alert = ShadowDialog.getLatestDialog()
        // The alert's views live in its own window, so the ad is searched from that window's decor
        // view.
        assertTrue(alert is GetCoinsSuccessAlert && hasExpressAd(alert.window?.decorView))
        val match = app.start(MatchActivity::class.java)
        settle()
        assertTrue(hasExpressAd(match.window.decorView))
    }

    @Test
    fun rewardVideoPaysOnlyWhenVerified() {
        val main = launchWithAdsOn()
        var paid = 0
        // The lambda counts payouts; with ads enabled the video loads and is verified, so exactly
        // one payout follows.
        app.onMain { main.loadRewardVideoAd({ paid++ }, TaskId.WATCH_VIDEO_AD) }
        settle()
        assertEquals(1, paid)

        TTAdNative.failLoads = true
        try {
            // A failed video load must neither pay nor skip the failure toast.
            app.onMain { main.loadRewardVideoAd({ paid++ }, TaskId.WATCH_VIDEO_AD) }
            settle()
        } finally {
            TTAdNative.failLoads = false
        }
        assertEquals(1, paid)
        assertEquals("视频播放失败，请稍后重试", ShadowToast.getTextOfLatestToast())

        HBAdConfigManager.adEnable = false // the placement disabled: paid at once, no video
        app.onMain {
            main.loadRewardVideoAd({ paid++ }, TaskId.WATCH_VIDEO_AD)
            // Asserted in the same main-thread call: with ads disabled the reward is paid
            // synchronously, with no request or looper turn in between.
            assertEquals(2, paid)
        }
    }

    @Test
    fun tabsLoadTheirAdsWhenAdsTurnOn() {
        HBMMKV.putBoolean("MMKV_HAS_AGREED_POLICY", true)
        // Without returningUser no configuration is stored, so ads start disabled.
        assertFalse(HBAdConfigManager.adEnable) // no configuration stored: it arrives a second after the start
        val main = app.launch()
        settle()
        // No splash child: ads were still off when the start reached the splash step.
        assertEquals(0, main.findViewById<ViewGroup>(R.id.splashAdContainer).childCount)
        assertTrue(HBAdConfigManager.adEnable)
        assertTrue(hasExpressAd(main.tab<EarnFragment>()))
        assertTrue(hasExpressAd(main.tab<LuckDrawFragment>()))
        assertTrue(hasExpressAd(main.tab<MeFragment>()))
        assertFalse(hasExpressAd(main.tab<MusicFragment>())) // music doesn't listen: built while ads were off
    }
}
