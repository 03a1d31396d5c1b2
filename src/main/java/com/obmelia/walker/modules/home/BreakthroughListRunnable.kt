/*
 * Sets up the header's breakthrough list when run: a horizontal layout that never scrolls, the
 * list's current width handed to the adapter, the adapter attached, and a click handler that shows
 * an ad for a claimable item. With no header, only the click handler is set and the width becomes
 * 0. A list that has not been laid out yet also reports width 0.
 */
package com.obmelia.walker.modules.home

import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obmelia.walker.R
import com.obmelia.walker.common.OnItemClickListener
import com.obmelia.walker.modules.earn.getTaskId
import com.obmelia.walker.modules.earn.getTaskType

class BreakthroughListRunnable constructor(private val adapter: HomeFragment.HomeAdapter) : Runnable {
    override fun run() {
        adapter.headerView?.run {
            findViewById<RecyclerView>(R.id.breakthroughRecyclerView)?.layoutManager =
                    object : LinearLayoutManager(adapter.fragment.activity, LinearLayoutManager.HORIZONTAL, false) {
                        override fun canScrollVertically() = false

                        override fun canScrollHorizontally() = false
                    }
        }
        adapter.breakthroughAdapter.recyclerViewWidth =
                adapter.headerView?.findViewById<RecyclerView>(R.id.breakthroughRecyclerView)?.width ?: 0
        adapter.headerView?.findViewById<RecyclerView>(R.id.breakthroughRecyclerView)?.adapter =
                adapter.breakthroughAdapter
        adapter.breakthroughAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onClick(view: View, position: Int) {
                // The position indexes breakthroughList directly, so it must line up with the
                // adapter's items.
                val breakthroughInfo = adapter.breakthroughList[position]
                // Only items with status 1 can be claimed
                if (breakthroughInfo.status != 1) {
                    return
                }
                // The first callback claims coins for the item's task and requests the list again
                // once that claim reports back. The second callback shows a playback-failure
                // toast.
                BreakthroughAdHelper.showAd(breakthroughInfo, adapter.fragment.activity, {
                    adapter.fragment.activity.getCoins(
                            getTaskType(breakthroughInfo.taskType),
                            getTaskId(breakthroughInfo.taskId),
                            listener = {
                                adapter.requestBreakthroughList()
                            })
                }, {
                    Toast.makeText(adapter.fragment.activity, "视频播放失败，请稍后重试", Toast.LENGTH_LONG).show()
                })
            }
        })
    }
}
