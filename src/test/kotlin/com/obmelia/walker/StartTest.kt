/*
 * Robolectric tests of the app's start, each run against AppHost's fresh server and state. They
 * cover the way from splash to the main screen's five tabs, the first-run consent and red packet,
 * refusing the policy, the back button and home double tap, the upgrade offer, and a session the
 * server rejects. Tests that call returningUser skip the first-run dialogs; the others see them.
 */
package com.obmelia.walker

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obmelia.walker.common.view.SimpleAlert
import com.obmelia.walker.modules.click
import com.obmelia.walker.modules.home.alert.ConfirmDisagreePolicyAlert
import com.obmelia.walker.modules.home.alert.PolicyAlert
import com.obmelia.walker.modules.home.alert.RedPacketAlert
import com.obmelia.walker.modules.home.alert.RedPacketGotAlert
import com.obmelia.walker.modules.home.view.NoScrollViewPager
import com.obmelia.walker.modules.me.GeneralWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import com.prinotec.cnadunion.HBAdConfigManager
import com.prinotec.cnframework.HBApplication
import com.prinotec.cnframework.mmkv.HBMMKV
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class StartTest {
    @get:Rule
    val app = AppHost()

    /**
     * May be null before any dialog is shown, hence the safe call below.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()

    @Test
    fun launchingReachesMainActivityWithFiveTabsAndHomeShown() {
        app.returningUser()
        val main = app.launch()
        app.advance(6000)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // The menu order is the pager order, which the tab test below relies on: index 0 is home,
        // up to 4 for me.
        assertEquals(listOf(R.id.navigation_home, R.id.navigation_earn, R.id.navigation_music, R.id.navigation_luck_draw, R.id.navigation_me),
            (0 until nav.menu.size()).map { nav.menu.getItem(it).itemId })
        assertEquals(0, main.findViewById<NoScrollViewPager>(R.id.viewPager).currentItem)
        assertEquals(View.GONE, main.findViewById<View>(R.id.splashAdContainer).visibility)
        assertFalse(dialog()?.isShowing == true)
    }

    @Test
    fun firstLaunchShowsThePolicyThenTheRedPacketOnce() {
        // Without returningUser this is a first launch, so the policy alert is the latest dialog
        // at once.
        val main = app.launch()
        assertNull(shadowOf(main).lastRequestedPermission) // permissions wait for the consent
        val policy = dialog() as PolicyAlert
        app.click(policy.findViewById(R.id.termsOfServiceTextView))
        // The terms link opens the web screen on the bundled protocol page without closing the
        // policy alert.
        assertEquals("file:///android_asset/protocol.html",
            app.startNext(GeneralWebViewActivity::class.java).intent.getStringExtra("EXTRA_KEY_URL"))
        app.click(policy.findViewById(R.id.agreeButton))
        // Agreeing is what asks for the permissions held back above.
        assertTrue(shadowOf(main).lastRequestedPermission != null)
        app.waitUntil { dialog().let { it is RedPacketAlert && it.isShowing } }
        // A tap on the red packet's background opens it; the coins it shows must match the coins
        // the app holds.
        app.click(dialog()!!.findViewById(R.id.alertBg))
        app.waitUntil { dialog().let { it is RedPacketGotAlert && it.isShowing } }
        val paid = (dialog() as RedPacketGotAlert).coins
        assertTrue(paid > 0)
        app.waitUntil { UserInfoManager.coins == paid }
        app.advance(1000) // the ad configuration follows the consent
        app.waitUntil { HBAdConfigManager.adEnable }

        // The second launch shows no new dialog: the latest one is still the red packet result, so
        // the packet is offered only once.
        val got = dialog()
        app.launch()
        app.advance(6000)
        assertTrue(dialog() === got)
    }

    @Test
    fun disagreeingTwiceClosesTheAppAndTheNextLaunchAsksAgain() {
        val main = app.launch()
        app.click((dialog() as PolicyAlert).findViewById(R.id.disagreeButton))
        val confirm = dialog() as ConfirmDisagreePolicyAlert
        app.click(confirm.findViewById(R.id.disagreeButton))
        assertTrue(main.isFinishing)
        app.advance(3000) // the ad configuration waits for the policy
        app.launch()
        // Nothing was stored, so the next launch asks again with a policy alert.
        assertTrue(dialog() is PolicyAlert && dialog().isShowing)
    }

    @Test
    fun agreeingAfterADisagreeStoresTheConsentAndTurnsAdsOn() {
        app.launch()
        val first = dialog() as PolicyAlert
        app.click(first.findViewById(R.id.disagreeButton))
        val confirm = dialog() as ConfirmDisagreePolicyAlert
        app.click(confirm.findViewById(R.id.agreeButton))
        // Agreeing on the confirm alert closes it and shows the policy alert again as a new
        // dialog.
        assertFalse(confirm.isShowing)
        val second = dialog() as PolicyAlert
        assertTrue(second !== first && second.isShowing)
        app.advance(3000)
        // Ads stay off while the policy has not been agreed, even after the wait that would
        // otherwise load their configuration.
        assertFalse(HBAdConfigManager.adEnable)
        app.click(second.findViewById(R.id.agreeButton))
        assertTrue(HBMMKV.getBoolean("MMKV_HAS_AGREED_POLICY", false))
        app.advance(1000)
        assertTrue(HBAdConfigManager.adEnable)
    }

    @Test
    fun bottomItemsShowTheirTabsAndBackReturnsHomeThenAsksForASecondPress() {
        app.returningUser()
        val main = app.launch()
        app.advance(6000)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        val pager = main.findViewById<NoScrollViewPager>(R.id.viewPager)
        // Selecting an item moves the pager to its page: earn 1, music 2, luck draw 3, me 4.
        listOf(R.id.navigation_earn, R.id.navigation_music, R.id.navigation_luck_draw, R.id.navigation_me).forEachIndexed { i, item ->
            app.onMain { nav.selectedItemId = item }
            assertEquals(i + 1, pager.currentItem)
        }
        // The link also runs the other way: moving the pager selects the matching item.
        app.onMain { pager.currentItem = 1 }
        assertEquals(R.id.navigation_earn, nav.selectedItemId)

        // Back on another tab returns home first; on home, the first press only warns with a toast
        // and the next press finishes.
        app.onMain { main.onBackPressed() }
        assertEquals(0, pager.currentItem)
        assertEquals(R.id.navigation_home, nav.selectedItemId)
        app.onMain { main.onBackPressed() }
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        app.onMain { main.onBackPressed() }
        assertTrue(main.isFinishing)
    }

    @Test
    fun backAndADoubleTapOnHomeScrollTheHomePageToTheTop() {
        app.returningUser()
        val main = app.launch()
        app.advance(6000)
        val list = main.findViewById<RecyclerView>(R.id.homeRecyclerView)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Waits for the home list's rows to arrive before scrolling to the last one.
        app.waitUntil { list.adapter!!.itemCount > 3 }
        app.onMain { list.scrollToPosition(list.adapter!!.itemCount - 1) }
        app.waitUntil { list.canScrollVertically(-1) }
        // With the home list scrolled down, back scrolls it to the top instead of leaving; 2000 ms
        // lets the scroll finish.
        app.onMain { main.onBackPressed() }
        app.advance(2000)
        assertFalse(list.canScrollVertically(-1))
        assertFalse(main.isFinishing)

        app.onMain { list.scrollToPosition(list.adapter!!.itemCount - 1) }
        app.waitUntil { list.canScrollVertically(-1) }
        // Two selections of the home item in a row, about 11 ms apart through onMain, count as a
        // double tap.
        app.onMain { nav.selectedItemId = R.id.navigation_home }
        app.onMain { nav.selectedItemId = R.id.navigation_home }
        app.advance(2000)
        assertFalse(list.canScrollVertically(-1))
    }

    @Test
    fun aNewerVersionOnTheServerIsOfferedForDownload() {
        app.returningUser()
        // A version one above this build makes UpgradeManager offer the download; confirming opens
        // the server's download link.
        app.server.publishVersion(BuildConfig.VERSION_CODE + 1)
        app.launch()
        app.advance(6000)
        app.waitUntil { dialog().let { it is SimpleAlert && it.isShowing } }
        app.click(dialog()!!.findViewById(R.id.confirmButton))
        val intent = shadowOf(HBApplication.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.endsWith("/download/walker.apk"))
    }

    @Test
    fun aSessionTheServerNoLongerKnowsIsLoggedOut() {
        app.returningUser()
        // A token the fresh server never issued; the launch must end in a logout.
        UserInfoManager.INSTANCE.setToken("stale-token")
        app.launch()
        app.waitUntil { !UserInfoManager.INSTANCE.isLogin }
    }
}
