package com.obmelia.walker.common

import android.content.Context
import android.content.Intent

/**
 * Opens a screen once: a screen already in the task comes back to the top (with the ones above it closed)
 * instead of opening again.
 */
class SingleTopIntent(context: Context, cls: Class<*>) : Intent(context, cls) {
    init {
        addFlags(FLAG_ACTIVITY_SINGLE_TOP or FLAG_ACTIVITY_CLEAR_TOP)
    }
}
