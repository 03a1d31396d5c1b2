/*
 * Builds, posts and cancels the app's notifications and schedules the daily reminder alarms.
 * initNotificationChannel must run first: it assigns notificationManager and, on Android O and
 * later, creates the ongoing and normal channels. The enable, disable and alarm-sending paths all
 * post or cancel through that manager. initNotification registers fourteen hourly repeating
 * broadcasts to AlarmNotificationReceiver and watches the stored today-step value so the
 * persistent notification can be refreshed. The on/off choice for the ongoing notification is
 * persisted in HBMMKV.
 */
package com.obmelia.walker.notifcation

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.obmelia.walker.R
import com.obmelia.walker.SplashActivity
import com.obmelia.walker.common.CommonUtils
import com.obmelia.walker.walk.WalkManager.INSTANCE as WalkManager
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.mmkv.HBMMKV
import com.prinotec.keepalive.HBPermanentUtils
import java.util.Calendar

object WalkerNotificationManager {

    const val MMKV_ENABLE_ONGOING_NOTIFICATION = "MMKV_ENABLE_ONGOING_NOTIFICATION"
    const val NOTIFICATION_CHANNEL_ID_ONGOING = "NOTIFICATION_CHANNEL_ID_ONGOING_1000"
    const val NOTIFICATION_CHANNEL_ID_NORMAL = "NOTIFICATION_CHANNEL_ID_NORMAL_1000"
    /**
     * Fixed IDs mean each post replaces the previous notification of the same kind instead of
     * stacking.
     */
    const val NOTIFICATION_ID_ONGOING = 1000
    const val NOTIFICATION_ID_NORMAL = 1001
    /**
     * Distinct request codes keep the ongoing and alarm tap PendingIntents apart, so
     * FLAG_UPDATE_CURRENT on one does not overwrite the other's extras.
     */
    const val REQUEST_CODE_ONGOING_NOTIFICATION = 1000
    /**
     * Base code: initNotification adds 0 to 13, giving 1002 to 1015 for the hourly alarm
     * broadcasts.
     */
    const val REQUEST_CODE_ALARM = 1002
    const val REQUEST_CODE_NORMAL_NOTIFICATION = 1001

    /**
     * Set only by initNotificationChannel. Any notify or cancel here before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var notificationManager: NotificationManager

    /**
     * Builds but does not post the persistent notification. Both layouts use one read of today's
     * steps, so the small and big views agree, and setOngoing keeps the notification from being
     * swiped away.
     */
    fun getOngoingNotification(context: Context): Notification {
        val steps: Int = WalkManager.getTodayStep()
        val smallRemoteViews = RemoteViews(context.packageName, R.layout.layout_ongoing_notification).apply {
            setTextViewText(R.id.moreThanTextView, "${getMoreThanPercent(steps)}%")
            setTextViewText(R.id.stepTextView, "$steps")
        }
        val bigRemoteViews = RemoteViews(context.packageName, R.layout.layout_big_ongoing_notification).apply {
            setTextViewText(R.id.moreThanTextView, "${getMoreThanPercent(steps)}%")
            setTextViewText(R.id.stepTextView, "$steps")
            // %.2f rounds to two decimals in the default locale, e.g. 3.456 becomes 3.46.
            val distance = String.format("%.2f", CommonUtils.getDistanceByStep(steps))
            setTextViewText(R.id.distanceTextView, "${distance}公里")
            val (hour, min, _) = CommonUtils.getTimeByStep(steps)
            // The hour is dropped when zero, e.g. (0, 45) shows only minutes while (1, 5) shows
            // both parts.
            if (hour == 0) {
                setTextViewText(R.id.timeTextView, "${min}分钟")
            } else {
                setTextViewText(R.id.timeTextView, "${hour}小时${min}分钟")
            }
        }

        val intent = Intent(context, SplashActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        )
        intent.putExtra(SplashActivity.EXTRA_ONGOING_NOTIFICATION_CLICKED, true)
        // FLAG_UPDATE_CURRENT refreshes the extra on an existing PendingIntent with this request
        // code instead of creating a second one.
        val pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE_ONGOING_NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_ONGOING)
        notificationBuilder.setCustomContentView(smallRemoteViews)
            .setCustomBigContentView(bigRemoteViews)
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_notification_little_walker)
            .setTicker(context.getString(R.string.app_name))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingIntent)
            .setDefaults(8)
            .setVibrate(LongArray(1))
            .setSound(null)
        return notificationBuilder.build()
    }

    /**
     * Defaults to true when the key was never written, so the ongoing notification is on until the
     * user disables it.
     */
    fun isOngoingNotificationEnabled() = HBMMKV.getBoolean(MMKV_ENABLE_ONGOING_NOTIFICATION, true)

    /**
     * Persists the choice first, then posts immediately with the current step count.
     */
    fun enableOngoingNotification(context: Context) {
        HBMMKV.putBoolean(MMKV_ENABLE_ONGOING_NOTIFICATION, true)
        notificationManager.notify(NOTIFICATION_ID_ONGOING, getOngoingNotification(context))
    }

    /**
     * Stores false before cancelling, so later isOngoingNotificationEnabled checks report it as
     * off.
     */
    fun disableOngoingNotification(context: Context) {
        HBMMKV.putBoolean(MMKV_ENABLE_ONGOING_NOTIFICATION, false)
        cancelOngoingNotification()
    }

    private fun cancelOngoingNotification() {
        notificationManager.cancel(NOTIFICATION_ID_ONGOING)
    }

    /**
     * Must be called on a thread with a Looper, because Handler() binds to the calling thread's
     * looper.
     */
    fun initNotification(context: Context) {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, 8)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // The start is today at 08:00 local time. If that has already passed, AlarmManager fires
        // the past slots promptly and then repeats them daily.
        val startTimeInMillis = calendar.timeInMillis
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // One daily alarm per hour from 8:00 to 21:00
        for (i in 0..13) {
            // i is an Int but INTERVAL_HOUR is a Long, so the offset is computed as a Long, e.g. i
            // = 13 gives 8:00 + 13 h = 21:00. Each i has its own request code, so the fourteen
            // broadcasts stay separate instead of replacing one another.
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                startTimeInMillis + i * AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_DAY,
                PendingIntent.getBroadcast(
                    context, REQUEST_CODE_ALARM + i, Intent(context, AlarmNotificationReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }
        // Each change to the MMKV_TODAY_STEP key triggers HBPermanentUtils.refreshNotification,
        // keeping the persistent notification's step figures current.
        HBMMKV.registerObserver(context, object : ContentObserver(Handler()) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                HBPermanentUtils.refreshNotification()
            }
        }, "MMKV_TODAY_STEP")
    }

    /**
     * Assigns notificationManager on every call. Channel creation is skipped below API 26, where
     * channels don't exist and the builder's channel ID has no effect.
     */
    fun initNotificationChannel(context: Context) {
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created only if absent, because the app can't change an existing channel's sound,
            // vibration or importance afterwards. The ongoing channel is silent, with no vibration
            // or lights.
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_ONGOING) == null) {
                val channel = NotificationChannel(
                    NOTIFICATION_CHANNEL_ID_ONGOING, "常驻通知栏", NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.setSound(null, null)
                channel.enableVibration(false)
                channel.enableLights(false)
                notificationManager.createNotificationChannel(channel)
            }
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_NORMAL) == null) {
                val channel = NotificationChannel(
                    NOTIFICATION_CHANNEL_ID_NORMAL, "通知", NotificationManager.IMPORTANCE_HIGH
                )
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Maps a step count to a fixed bucket shown with a % sign, e.g. 2500 falls in 1001..3000 and
     * gives 30, while 9000 gives 99. Negative counts also reach else and give 99.
     */
    private fun getMoreThanPercent(steps: Int): Int =
        when (steps) {
            0 -> 0
            in 1..100 -> 5
            in 101..500 -> 10
            in 501..1000 -> 20
            in 1001..3000 -> 30
            in 3001..5000 -> 50
            in 5001..8000 -> 80
            else -> 99
        }

    /**
     * Posts a fixed-text reminder on the high-importance channel. The fixed NOTIFICATION_ID_NORMAL
     * means a newer reminder replaces an unread one, and setAutoCancel removes it on tap.
     */
    fun sendAlarmNotification(context: Context) {
        val normalRemoteViews = RemoteViews(context.packageName, R.layout.layout_normal_notification).apply {
            setTextViewText(R.id.stepsDesc, "您有活跃金币待领取")
            setTextViewText(R.id.desc, "不要忘记领取金币哦～")
        }
        val intent = Intent(context, SplashActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        )
        intent.putExtra(SplashActivity.EXTRA_ALARM_NOTIFICATION_CLICKED, true)
        val pendingIntent = PendingIntent.getActivity(
            context, REQUEST_CODE_NORMAL_NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_NORMAL)
        notificationBuilder
            .setCustomContentView(normalRemoteViews)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setTicker(context.getString(R.string.app_name))
            .setSmallIcon(R.drawable.ic_notification_little_walker)
            .setContentIntent(pendingIntent)
        notificationManager.notify(NOTIFICATION_ID_NORMAL, notificationBuilder.build())
        // The analytics event is logged only after notify returns.
        HBAnalytics.logEvent(context, "alarm_notification", "sent")
    }
}
