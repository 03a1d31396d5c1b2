// Stand-in for the TT ad SDK (not the real library): a feed ad; render() reports a placeholder
// view rendered and shown.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.prinotec.cnadunion.utils.ExtensionsKt;

public class TTNativeExpressAd {
    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    private final Context context;
    private final float width;
    private final float height;
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(Context context, float width, float height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /** The placeholder offers no dislike choice. */
    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
    }

    /**
     * Calls onRenderSuccess and onAdShow synchronously inside render; the real SDK reports them
     * once the loaded ad has been rendered and shown.
     */
    public void render() {
        ExpressAdInteractionListener listener = this.listener;
        if (listener == null) {
            return;
        }
        View view = ExtensionsKt.adPlaceholder(context);
        view.setOnClickListener(v -> listener.onAdClicked(v, 0));
        listener.onRenderSuccess(view, width, height);
        listener.onAdShow(view, 0);
    }

    public void destroy() {
        listener = null;
    }
}
