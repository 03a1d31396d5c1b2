// Replacement for the maker's native request signing (com.prinotec.nativeutils), written from this app's
// callers: the sign is the MD5 of the parameters sorted by key and joined as k1=v1&k2=v2; the replacement
// server checks it the same way.
package com.prinotec.nativeutils

import android.content.Context
import com.obmelia.walker.request.EncryptUtil

object HBNativeUtils {
    /** The native library checked the APK signature here; this replacement has nothing to check. */
    fun getSignature(context: Context) {}

    fun getEncodeRequestString(params: Map<String, String>, context: Context): String =
        EncryptUtil.getMD5(params.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }.toByteArray())
}
