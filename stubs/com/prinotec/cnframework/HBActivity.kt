// Replacement for the maker's framework (com.prinotec.cnframework), written from this app's callers:
// the Activity base that shows dialogs while the activity is alive and dismisses them when it ends.
package com.prinotec.cnframework

import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity

open class HBActivity : AppCompatActivity() {
    private val dialogs = mutableListOf<Dialog>()

    fun showDialog(dialog: Dialog) {
        if (isFinishing || isDestroyed) return
        dialogs.removeAll { !it.isShowing }
        dialogs.add(dialog)
        dialog.show()
    }

    fun isDialogShowing(): Boolean = dialogs.any { it.isShowing }

    override fun onDestroy() {
        dialogs.filter { it.isShowing }.forEach { it.dismiss() }
        dialogs.clear()
        super.onDestroy()
    }
}
