/*
 * Renders a loaded OneWay feed ad into a caller's container. `show` clears the container and
 * inflates a fixed layout. It fills the icon, first image and title from the wrapped IFeedAd,
 * using Glide for the images, then adds the view. Last, it hands the container to the SDK so that
 * exposure and click events reach the HBExpressAdListener. The ad arrives already loaded through
 * the constructor, and `release` does nothing.
 */
package com.prinotec.cnadunion.advendor.oneway;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.prinotec.cnadunion.AdInfo;
import com.prinotec.cnadunion.R;
import com.prinotec.cnadunion.adtype.express.HBExpressAd;
import com.prinotec.cnadunion.adtype.express.HBExpressAdListener;

import mobi.oneway.export.AdListener.feed.OWFeedAdEventListener;
import mobi.oneway.export.feed.IFeedAd;

public final class HBOneWayExpressAd extends HBExpressAd {
    public static final String TAG = "HBOneWayExpressAd";
    @Deprecated
    public static final Companion Companion = new Companion();

    /**
     * The loaded feed ad that supplies the content and event hook for `show`. It is set once in
     * the constructor.
     */
    public final IFeedAd expressAd;

    public static final class Companion {
        public Companion() {
        }
    }

    public HBOneWayExpressAd(String adPlacement, AdInfo adInfo, long loadTimeStamp, IFeedAd expressAd) {
        super(adPlacement, adInfo, loadTimeStamp);

        this.expressAd = expressAd;
    }

    @Override
    public void show(ViewGroup container, HBExpressAdListener listener, Activity activity) {

        // Clearing first means a second `show` on the same container replaces earlier content
        // instead of stacking views.
        container.removeAllViews();
        // The inflater comes from the container's context. If the context or the service is
        // missing, expressView stays null and the three lookups below all yield null.
        Object systemService = container.getContext() != null ? container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) : null;
        LayoutInflater layoutInflater = systemService instanceof LayoutInflater ? (LayoutInflater) systemService : null;
        View expressView = null;
        if (layoutInflater != null) {
            // Inflated with no parent. The view is attached only by the addView call further down.
            expressView = layoutInflater.inflate(R.layout.oneway_express_ad_layout, null);
        }

        // Each view is looked up by id in the inflated layout, so the layout must contain these
        // three ids.
        ImageView iconImageView = expressView != null ? expressView.findViewById(R.id.iconImageView) : null;
        ImageView descImageView = expressView != null ? expressView.findViewById(R.id.descImageView) : null;
        TextView titleTextView = expressView != null ? expressView.findViewById(R.id.titleTextView) : null;

        /** expressAd获取到图片链接，使用网络加载工具加载到ImageView中 */
        if (expressAd.getIconImage().length() > 0) {
            Glide.with(container.getContext()).load(expressAd.getIconImage()).diskCacheStrategy(DiskCacheStrategy.ALL).into(iconImageView);
        }

        // Only the first image URL is used. An empty list or an empty first URL leaves
        // descImageView without an image, and extra images are ignored.
        if (!expressAd.getImages().isEmpty() && expressAd.getImages().get(0).length() > 0) {
            Glide.with(container.getContext()).load(expressAd.getImages().get(0)).diskCacheStrategy(DiskCacheStrategy.ALL).into(descImageView);
        }

        /** expressAd获取到标题，显示到titleTextView中 */
        titleTextView.setText(expressAd.getTitle());

        /** 将expressView添加到容器中 */
        container.addView(expressView);

        /** 注册事件监听器 */
        expressAd.handleAdEvent(container, new OWFeedAdEventListener() {

            // The SDK's exposure callback is what counts as a view; adding the view to the
            // container alone reports nothing.
            @Override
            public void onExposured(IFeedAd feedAd) {
                listener.onAdViewed();
            }

            // Clicks are reported from the SDK callback registered on the container, not from any
            // listener on the inflated views.
            @Override
            public void onClicked(IFeedAd feedAd) {
                listener.onAdClicked();
            }
        });
    }

    /**
     * No SDK object is released here, so the feed ad lives as long as this wrapper.
     */
    @Override
    public void release() {
    }


}
