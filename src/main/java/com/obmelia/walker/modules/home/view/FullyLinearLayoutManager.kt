package com.obmelia.walker.modules.home.view

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Lays out every row, for lists that sit inside a scrolling page and do not scroll themselves.
 */
class FullyLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun canScrollVertically() = false
}
