// Replacement for the maker's framework (com.prinotec.cnframework), written from this app's callers:
// a plain dialog without a title whose dismiss listener is dropped once it has run.
package com.prinotec.cnframework

import android.app.Dialog
import android.content.Context
import android.view.Window

open class HBAlertDialog(context: Context) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    fun setAntiLeakOnDismissListener(listener: () -> Unit) {
        var pending: (() -> Unit)? = listener
        setOnDismissListener {
            pending?.invoke()
            pending = null
        }
    }
}
