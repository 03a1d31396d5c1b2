// Stand-in for the TT ad SDK (not the real library): constants.
package com.bytedance.sdk.openadsdk

object TTAdConstant {
    const val VERTICAL = 1
}
