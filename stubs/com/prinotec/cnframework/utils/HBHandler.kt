// Replacement for the maker's framework (com.prinotec.cnframework), written from this app's callers:
// a main-looper Handler that holds its target weakly and hands each message to it.
package com.prinotec.cnframework.utils

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

class HBHandler(target: IHandler) : Handler(Looper.getMainLooper()) {
    interface IHandler {
        fun handleMessage(message: Message)
    }

    private val target = WeakReference(target)

    override fun handleMessage(msg: Message) {
        target.get()?.handleMessage(msg)
    }
}
