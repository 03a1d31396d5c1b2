// Stand-in for the keep-alive library (com.prinotec.keepalive, not the real one): a plain foreground service
// that shows the ongoing notification of the listener given to HBPermanentUtils.initKeepAlive.
package com.prinotec.keepalive

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder

class PermanentService : Service() {

    interface PermanentServiceListener {
        /** null when the app shows no ongoing notification. */
        fun getForegroundNotification(): Notification?
        fun onServiceCreate()
        fun getNotificationID(): Int
    }

    override fun onCreate() {
        super.onCreate()
        HBPermanentUtils.service = this
        HBPermanentUtils.listener?.onServiceCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        HBPermanentUtils.refreshNotification()
        return START_STICKY
    }

    override fun onDestroy() {
        HBPermanentUtils.service = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
