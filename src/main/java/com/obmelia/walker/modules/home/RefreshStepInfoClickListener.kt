package com.obmelia.walker.modules.home

import android.view.View
import android.widget.Toast

import com.obmelia.walker.modules.home.HomeFragment.HomeAdapter

/**
 * Clicking only shows a long toast; nothing is requested or reloaded.
 */
class RefreshStepInfoClickListener(private val adapter: HomeAdapter) : View.OnClickListener {
    override fun onClick(v: View?) {
        Toast.makeText(
            adapter.fragment.activity,
            "开始运动赚金币吧！",
            Toast.LENGTH_LONG
        ).show()
    }
}
