package com.obmelia.walker

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.prinotec.cnadunion.HBAdConfigManager
import com.prinotec.cnframework.HBApplication
import com.prinotec.cnframework.mmkv.HBMMKV
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.WalkerServer
import java.time.Duration

/**
 * The app as Android starts it, against the replacement API server: a JUnit rule for tests that run under
 * `@LooperMode(INSTRUMENTATION_TEST)` (the app's CrashGuard loops inside the main looper, which then needs a
 * thread of its own, as on a device). Each test gets a fresh server and the app's process-wide state as a new
 * process has it; the activities it started are destroyed afterwards.
 */
class AppHost : ExternalResource() {
    lateinit var server: WalkerServer
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    override fun before() {
        TestHost
        server = WalkerServer.start(TestHost.port)
        UserInfoManager.token = ""
        UserInfoManager.userInfo = null
        UserInfoManager.coins = 0
        UserInfoManager.rate = 0
        UserInfoManager.stepToCoinsRate = 10000.0
        HBAdConfigManager.adStatusListeners.clear()
    }

    override fun after() {
        onMain { controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } } }
        server.stop()
    }

    /** What a user who has been here before has: the policy agreed, the new-user red packet taken, the ad configuration stored. */
    fun returningUser() {
        HBMMKV.putBoolean("MMKV_HAS_AGREED_POLICY", true)
        HBMMKV.putBoolean(MainActivity.MMKV_KEY_RED_PACKAGE_FETCHED, true)
        HBApplication.context.getSharedPreferences("hb_ad_union", 0).edit().putBoolean("adEnable", true).commit()
        HBAdConfigManager.adEnable = true // the application, already created, read the configuration before it was stored
    }

    /** Starts an activity with the given intent and brings it to the front. */
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T {
        return onMain {
            val controller = Robolectric.buildActivity(type, intent)
            controllers += controller
            controller.setup().get()
        }
    }

    /** The next activity the app asked for, started. */
    fun <T : Activity> startNext(type: Class<T>): T {
        val intent = shadowOf(HBApplication.application).nextStartedActivity
        check(intent?.component?.className == type.name) { "next activity: ${intent?.component}" }
        return start(type, intent)
    }

    /** Launches the app from the launcher: SplashActivity, then the MainActivity it opens. */
    fun launch(): MainActivity {
        start(SplashActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        return startNext(MainActivity::class.java)
    }

    /** Runs [block] on the main thread and gives its result. */
    fun <T> onMain(block: () -> T): T {
        Thread.sleep(11) // a user's taps are more than 10 ms apart: RequestManager cancels the same URL again within 10 ms
        var result: Result<T>? = null
        android.os.Handler(Looper.getMainLooper()).post { result = runCatching(block) }
        TestHost.waitUntil { result != null }
        return result!!.getOrThrow()
    }

    /** Lets [millis] of the main looper's time pass, running what falls due. */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun waitUntil(done: () -> Boolean) = TestHost.waitUntil(done = done)
}
