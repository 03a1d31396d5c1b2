// Stand-in for the keep-alive library (com.prinotec.keepalive, not the real one): it starts PermanentService,
// a plain foreground service that shows the app's ongoing notification, and re-posts that notification on
// refresh. The library's keep-alive tricks (jobs, assistant process, 1-px activity) are not rebuilt.
package com.prinotec.keepalive

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

object HBPermanentUtils {
    internal var listener: PermanentService.PermanentServiceListener? = null
    internal var service: PermanentService? = null
    private var application: Application? = null

    /** The settings of the keep-alive tricks; the stand-in has none of them, so they are dropped. */
    class KeepAliveConfig {
        class Builder {
            fun setOreoOptimizationEnabled(enabled: Boolean) = this
            fun setOreoForceForegroundEnabled(enabled: Boolean) = this
            fun setAssistantProcessEnabled(enabled: Boolean) = this
            fun setJobScheduleEnabled(enabled: Boolean, intervalMillis: Long) = this
            fun setForegroundActivityEnabled(enabled: Boolean) = this
            fun build() = KeepAliveConfig()
        }
    }

    fun initKeepAlive(application: Application, config: KeepAliveConfig,
                      listener: PermanentService.PermanentServiceListener, debug: Boolean) {
        this.application = application
        this.listener = listener
    }

    fun startKeepAlive() {
        val application = application ?: return
        try {
            application.startService(Intent(application, PermanentService::class.java))
        } catch (e: IllegalStateException) {
            // Android 8+ refuses a service start while the app is in the background; the next start retries.
        }
    }

    /** Shows the listener's notification under its id, or removes it when the listener gives none. */
    fun refreshNotification() {
        val listener = listener ?: return
        val manager = application?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val notification = listener.getForegroundNotification()
        val id = listener.getNotificationID()
        val service = service
        if (notification == null) {
            service?.stopForeground(true)
            manager.cancel(id)
        } else if (service != null) {
            service.startForeground(id, notification)
        } else {
            manager.notify(id, notification)
        }
    }
}
