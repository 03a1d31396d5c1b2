package com.obmelia.walker.modules.home

import android.view.View
import android.widget.Toast

import com.obmelia.walker.modules.home.HomeFragment.HomeAdapter
import com.prinotec.cnframework.analytics.HBAnalytics

/**
 * Clicking logs the tap and shows a long toast; nothing is requested or reloaded.
 */
class RefreshStepInfoClickListener(private val adapter: HomeAdapter) : View.OnClickListener {
    override fun onClick(v: View?) {
        HBAnalytics.logEvent(adapter.fragment.activity, "main_button", "clicked", "keep_going")
        Toast.makeText(
            adapter.fragment.activity,
            "开始运动赚金币吧！",
            Toast.LENGTH_LONG
        ).show()
    }
}
