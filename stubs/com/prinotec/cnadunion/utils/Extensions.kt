// Stand-in for the ad union (not the real library): exception reporting (logged), and the plain
// placeholder that the ad SDK stand-ins show in place of an ad.
package com.prinotec.cnadunion.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

fun Throwable.reportException() {
    Log.w("HBAdUnion", this)
}

/** A solid block that says "广告". */
fun adPlaceholder(context: Context): View = TextView(context).apply {
    text = "广告"
    gravity = Gravity.CENTER
    minHeight = (80 * resources.displayMetrics.density).toInt()
    setTextColor(Color.WHITE)
    setBackgroundColor(Color.DKGRAY)
}

/** Lays the placeholder over the activity; once it is on screen: [shown], then it is taken away, then [closed]. */
fun showAdOverlay(activity: Activity, shown: () -> Unit, closed: () -> Unit) {
    val content = activity.findViewById<ViewGroup>(android.R.id.content)
    val view = adPlaceholder(activity)
    content.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    view.post {
        shown()
        content.removeView(view)
        closed()
    }
}
