// Replacement for the maker's framework (com.prinotec.cnframework), written from this app's callers:
// the name of the current process.
package com.prinotec.cnframework.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object HBAppInfoUtil {
    fun getProcessName(context: Context): String? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    }
}
