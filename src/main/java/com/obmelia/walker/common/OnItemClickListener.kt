/*
 * Callback for a tapped list row: the clicked view and its position.
 */
package com.obmelia.walker.common

import android.view.View

interface OnItemClickListener {
    fun onClick(view: View, position: Int)
}
