/*
 * Robolectric tests of the app's ":work" process. startWorkProcess adds a step-counter sensor,
 * creates and registers the step service for binding, and delivers the first readings. It then
 * lists the current process under the ":work" name and runs a new WalkerApplication through attach
 * and onCreate. After that, walk sends further readings, and advancing the clock lets the periodic
 * work run. The tests check stored and reported steps, the rollover to a new day, the ongoing
 * notification with id 1000, the hourly alarms and the reminder notification with id 1001.
 */
package com.obmelia.walker.walk

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Process
import android.os.SystemClock
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import com.obmelia.walker.AccountSteps
import com.obmelia.walker.AppHost
import com.obmelia.walker.R
import com.obmelia.walker.SplashActivity
import com.obmelia.walker.WalkerApplication
import com.obmelia.walker.modules.me.PersonalInfoActivity
import com.prinotec.cnframework.mmkv.HBMMKV
import com.prinotec.stepcounter.TodayStepService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The ":work" process: step counting, the ongoing notification and the hourly reminders. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class StepsTest {
    @get:Rule
    val app = AppHost()
    private val main get() = RuntimeEnvironment.getApplication()
    private val sensors get() = main.getSystemService(SensorManager::class.java)
    /**
     * One counter sensor shared by walk and startWorkProcess. It only exists for listeners after
     * startWorkProcess adds it.
     */
    private val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
    private val notifications get() = shadowOf(main.getSystemService(NotificationManager::class.java))

    /** The phone's step counter (steps since boot) reaches the sensor's listeners. */
    private fun walk(vararg sinceBoot: Int) = app.onMain {
        // Each value becomes its own event, so walk(500, 1700) delivers two readings in that
        // order.
        sinceBoot.forEach { shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(it.toFloat())).build()) }
    }

    /**
     * What Android does when the main process starts a ":work" service: the step service is created (it hears the
     * sensor from then on, here [sinceBoot]) and bound, and WalkerApplication starts in a process of that name.
     */
    private fun startWorkProcess(vararg sinceBoot: Int) {
        app.onMain {
            // The sensor is added before the service is created so that the service finds a
            // counter to listen to.
            shadowOf(sensors).addSensor(counter)
            val service = Robolectric.buildService(TodayStepService::class.java).create().get()
            // A later bind to TodayStepService receives this instance's binder.
            shadowOf(main).setComponentNameAndServiceForBindService(ComponentName(main, TodayStepService::class.java), service.onBind(null))
        }
        walk(*sinceBoot)
        app.onMain {
            shadowOf(main.getSystemService(ActivityManager::class.java))
                .setProcesses(listOf(RunningAppProcessInfo("${main.packageName}:work", Process.myPid(), null)))
            // Attaches a base context before onCreate, in the order Android uses for a new
            // process.
            WalkerApplication().apply { shadowOf(this).callAttach(main.baseContext); onCreate() }
        }
        // Lets work posted during onCreate run.
        app.advance(10)
    }

    /**
     * Inflates the RemoteViews into a throwaway parent only to read one text from them.
     */
    private fun text(views: RemoteViews, id: Int) = app.onMain { views.apply(main, FrameLayout(main)).findViewById<TextView>(id).text.toString() }

    private fun opensSplashWith(notification: Notification, extra: String) {
        // savedIntent is the intent that the notification's PendingIntent wraps.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, intent.component?.className)
        assertEquals(true, intent.getBooleanExtra(extra, false))
    }

    @Test
    fun sensorStepsReachStorageHistoryServerOnConnectAndHourlyAndTheHomeTab() {
        app.returningUser()
        // The readings 500 then 1700 give today 1700 − 500 = 1200 steps.
        startWorkProcess(500, 1700)
        app.waitUntil { app.server.stepsReportedToday() == 1200 }
        walk(2500)
        app.advance(61_000)
        // 2500 − 500 = 2000 is stored, but the server still holds 1200 until the hour has passed.
        assertEquals(mapOf(today() to 2000), app.onMain { WalkManager.INSTANCE.allStep })
        assertEquals(1200, app.server.stepsReportedToday())
        app.advance(3_600_000)
        app.waitUntil { app.server.stepsReportedToday() == 2000 }
        val home = app.launch()
        walk(3000)
        app.advance(61_000)
        // 3000 − 500 = 2500 on the home tab.
        assertEquals("2500", home.findViewById<TextView>(R.id.todayStepCount).text.toString())
    }

    @Test
    fun aNewDayKeepsYesterdayInTheHistoryAndResetsTheClaimBaseline() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()) // the framework's "today" (Robolectric's clock) is the app's
        val yesterday = System.currentTimeMillis() - 24 * 3600_000L
        // Yesterday's entry in the stored "date/steps" form.
        HBMMKV.putStringSet(WalkManager.MMKV_STEP_DATA, setOf(day(yesterday) + "/8000"))
        HBMMKV.putInt(WalkManager.MMKV_TODAY_STEP, 8000)
        HBMMKV.putInt(WalkManager.MMKV_TODAY_LAST_GET_COINS_STEP, 6000)
        HBMMKV.putLong(WalkManager.MMKV_TODAY_LAST_GET_COINS_TIME, yesterday)
        // The readings 100 and 400 give today 300 steps, and yesterday's 8000 is kept.
        startWorkProcess(100, 400)
        val manager = app.onMain { WalkManager.INSTANCE }
        assertEquals(mapOf(day(yesterday) to 8000, today() to 300), app.onMain { manager.allStep })
        // The claim baseline from yesterday no longer counts: 300 − 0 = 300. With the baseline set
        // to 100, the result is 300 − 100 = 200.
        assertEquals(300, app.onMain { manager.todayStepInc })
        app.onMain { manager.lastGetCoinsStep = 100 }
        assertEquals(200, app.onMain { manager.todayStepInc })
    }

    @Test
    fun ongoingNotificationShowsStepsFollowsThemSwitchesOffAndOnAndOpensSplash() {
        startWorkProcess(0, 1500)
        var big = notifications.getNotification(1000).bigContentView
        // The expected values fit 0.7 m and one minute for each 100 steps: 1500 steps give 1.05 km
        // and 15 minutes, and 7000 give 4.90 km and 70 minutes.
        assertEquals(listOf("1500", "1.05公里", "15分钟"), listOf(R.id.stepTextView, R.id.distanceTextView, R.id.timeTextView).map { text(big, it) })
        walk(7000)
        app.advance(61_000)
        big = notifications.getNotification(1000).bigContentView
        assertEquals(listOf("7000", "4.90公里", "1小时10分钟"), listOf(R.id.stepTextView, R.id.distanceTextView, R.id.timeTextView).map { text(big, it) })
        opensSplashWith(notifications.getNotification(1000), SplashActivity.EXTRA_ONGOING_NOTIFICATION_CLICKED)

        val settings = app.start(PersonalInfoActivity::class.java)
        val switch = { AccountSteps(app).tap(settings, "常驻通知栏") }
        switch()
        assertNull(notifications.getNotification(1000))
        // No notification is posted again while the switch is off, even when steps change.
        walk(7100)
        app.advance(61_000)
        assertNull(notifications.getNotification(1000))
        switch()
        // Switching back on posts the latest count, 7100.
        assertEquals("7100", text(notifications.getNotification(1000).contentView, R.id.stepTextView))
    }

    @Test
    fun remindersAreSetHourlyFrom8To21AndOneFiringPostsTheReminderThatOpensSplash() {
        startWorkProcess()
        val alarmManager = shadowOf(main.getSystemService(AlarmManager::class.java))
        val alarms = alarmManager.scheduledAlarms
        // Hours 8 to 21 give 14 alarms, each repeating daily.
        assertEquals((8..21).toList(), alarms.map { Calendar.getInstance().apply { timeInMillis = it.triggerAtTime }.get(Calendar.HOUR_OF_DAY) }.sorted())
        assertEquals(setOf(AlarmManager.INTERVAL_DAY), alarms.map { it.interval }.toSet())
        app.onMain { alarmManager.fireAlarm(alarms[3]) }
        // Firing an alarm posts the reminder under id 1001.
        app.waitUntil { notifications.getNotification(1001) != null }
        opensSplashWith(notifications.getNotification(1001), SplashActivity.EXTRA_ALARM_NOTIFICATION_CLICKED)
    }

    /**
     * The same "yyyy-MM-dd" form as the keys of allStep.
     */
    private fun day(millis: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(millis))
    private fun today() = day(System.currentTimeMillis())
}
