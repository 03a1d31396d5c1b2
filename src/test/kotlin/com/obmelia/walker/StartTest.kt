package com.obmelia.walker

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obmelia.walker.modules.home.view.NoScrollViewPager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class StartTest {
    @get:Rule
    val app = AppHost()

    @Test
    fun launchingReachesMainActivityWithFiveTabsAndHomeShown() {
        app.returningUser()
        val main = app.launch()
        app.advance(6000)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        assertEquals(listOf(R.id.navigation_home, R.id.navigation_earn, R.id.navigation_music, R.id.navigation_luck_draw, R.id.navigation_me),
            (0 until nav.menu.size()).map { nav.menu.getItem(it).itemId })
        assertEquals(0, main.findViewById<NoScrollViewPager>(R.id.viewPager).currentItem)
        assertEquals(View.GONE, main.findViewById<View>(R.id.splashAdContainer).visibility)
    }
}
