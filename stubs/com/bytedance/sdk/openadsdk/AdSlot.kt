// Stand-in for the TT ad SDK (not the real library): what a load asks for.
package com.bytedance.sdk.openadsdk

class AdSlot(val adCount: Int, val expressWidth: Float, val expressHeight: Float) {
    class Builder {
        private var adCount = 1
        private var expressWidth = 0f
        private var expressHeight = 0f

        /**
         * Ignores the code id, which the real AdSlot keeps and returns from getCodeId.
         */
        fun setCodeId(codeId: String) = this
        fun setSupportDeepLink(supportDeepLink: Boolean) = this
        fun setAdCount(adCount: Int) = apply { this.adCount = adCount }
        fun setOrientation(orientation: Int) = this
        fun setExpressViewAcceptedSize(width: Float, height: Float) = apply { expressWidth = width; expressHeight = height }
        fun setUserID(userId: String) = this
        fun setImageAcceptedSize(width: Int, height: Int) = this
        fun build() = AdSlot(adCount, expressWidth, expressHeight)
    }
}
