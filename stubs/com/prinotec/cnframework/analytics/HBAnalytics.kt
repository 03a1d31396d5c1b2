// Stand-in for the maker's analytics service (not the real one): events and exceptions go to the log.
package com.prinotec.cnframework.analytics

import android.content.Context
import android.util.Log

object HBAnalytics {
    private const val TAG = "HBAnalytics"

    fun init(appKey: String, channel: String, debug: Boolean) {
        Log.d(TAG, "init channel=$channel")
    }

    fun logEvent(activity: Context, eventId: String, opName: String) {
        Log.d(TAG, "$eventId $opName")
    }

    fun logEvent(activity: Context, eventId: String, objectId: String, opName: String) {
        Log.d(TAG, "$eventId $objectId $opName")
    }
}

fun reportException(e: Throwable) {
    Log.w("HBAnalytics", "exception", e)
}

@JvmName("reportThrowable")
fun Throwable.reportException() = reportException(this)
