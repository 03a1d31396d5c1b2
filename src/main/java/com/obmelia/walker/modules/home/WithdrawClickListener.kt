/*
 * Opens WithdrawActivity from the home fragment on click, using a SingleTopIntent built on the
 * fragment's activity. The clicked view is ignored.
 */
package com.obmelia.walker.modules.home

import android.view.View
import com.obmelia.walker.common.SingleTopIntent
import com.obmelia.walker.modules.withdraw.WithdrawActivity

class WithdrawClickListener constructor(private val adapter: HomeFragment.HomeAdapter) : View.OnClickListener {
    override fun onClick(view: View?) {
        adapter.fragment.startActivity(
                SingleTopIntent(adapter.fragment.activity, WithdrawActivity::class.java)
        )
    }
}
