package com.obmelia.walker.modules.home

import androidx.recyclerview.widget.RecyclerView
import com.bytedance.sdk.openadsdk.TTAdDislike

class AdDislikeCallback constructor(private val holder: RecyclerView.ViewHolder,
                                    private val disliked: () -> Unit)
    : TTAdDislike.DislikeInteractionCallback {
    /**
     * Any dislike choice clears the ad and hands it to [disliked], and cancelling keeps it shown.
     * The holder must be a HomeAdViewHolder.
     */
    override fun onSelected(position: Int, value: String) {
        (holder as HomeFragment.HomeAdapter.HomeAdViewHolder).adContainer.removeAllViews()
        disliked()
    }

    override fun onCancel() {

    }
}
