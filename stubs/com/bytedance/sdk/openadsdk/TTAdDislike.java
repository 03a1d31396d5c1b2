// Stand-in for the TT ad SDK (not the real library): the dislike callback.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onSelected(int position, String value);

        void onCancel();

        default void onRefuse() {
        }

        default void onShow() {
        }
    }
}
