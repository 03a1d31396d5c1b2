// Stand-in for the TT ad SDK (not the real library): the entry point.
package com.bytedance.sdk.openadsdk

import android.content.Context

object TTAdSdk {
    fun getAdManager() = this

    fun createAdNative(context: Context) = TTAdNative(context)
}
