package com.obmelia.walker.common

import android.util.Log

/** Logs only in debug builds. */
object DebugLog {
    fun d(tag: String, msg: String) {
        if (CommonUtils.DEBUG) Log.d(tag, msg)
    }
}
