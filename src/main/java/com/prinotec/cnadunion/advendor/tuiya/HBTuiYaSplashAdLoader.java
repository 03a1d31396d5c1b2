/*
 * Loads a TuiYa splash ad through the shared FoxNativeSplashHolder. The slot's ad id is parsed as
 * an integer slot id, and the holder loads that slot with one listener. On success the listener
 * wraps the FoxSplashAd in an HBTuiYaSplashAd, reports it, and keeps it. Later exposure, click,
 * close, timeout and error events are then forwarded to it as viewed, clicked or dismissed with a
 * DismissedType. Failure callbacks also call onFailed on the load listener.
 */
package com.prinotec.cnadunion.advendor.tuiya;

import android.content.Context;

import com.prinotec.cnadunion.AdInfo;
import com.prinotec.cnadunion.adtype.HBAdLoadListener;
import com.prinotec.cnadunion.adtype.HBAdParams;
import com.prinotec.cnadunion.adtype.HBBaseAdLoader;
import com.prinotec.cnadunion.adtype.splash.HBSplashAd;
import com.prinotec.cnadunion.adtype.splash.HBSplashAdListener;
import com.prinotec.cnadunion.utils.ExtensionsKt;
import com.lechuan.midunovel.view.holder.FoxNativeAdHelper;
import com.lechuan.midunovel.view.holder.FoxNativeSplashHolder;
import com.lechuan.midunovel.view.holder.FoxSplashAd;

public final class HBTuiYaSplashAdLoader extends HBBaseAdLoader<HBSplashAd> {
    public static final String TAG = "HBTuiYaSplashAdLoader";
    @Deprecated
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Companion() {
        }
    }

    public HBTuiYaSplashAdLoader(Context context, String adPlacement, AdInfo adInfo) {
        super(context, adPlacement, adInfo);
    }

    @Override
    public void loadAd(HBAdLoadListener<HBSplashAd> listener, HBAdParams hbAdParams) {

        // The slot id must be numeric. For example, "1234" gives 1234, while "abc" throws, is
        // reported, and fails the load with "slotId is not number".
        int tuiyaSplashSlotId = 0;
        try {
            tuiyaSplashSlotId = Integer.parseInt(getAdInfo().getAdId());
        } catch (Exception exception) {
            ExtensionsKt.reportException(exception);
            listener.onFailed("slotId is not number");
            return;
        }

        // The holder comes from a static helper, not from this loader's context.
        FoxNativeSplashHolder splashHolder = FoxNativeAdHelper.getNativeSplashHolder();
        splashHolder.loadSplashAd(tuiyaSplashSlotId, new FoxNativeSplashHolder.LoadSplashAdListener() {

            // Null until splashAdSuccess. Until then, timeout and error events only reach the load
            // listener.
            public HBTuiYaSplashAd splashAd;

            public final HBTuiYaSplashAd getSplashAd() {
                return splashAd;
            }

            public final void setSplashAd(HBTuiYaSplashAd tuiYaSplashAd) {
                splashAd = tuiYaSplashAd;
            }

            @Override
            public void splashAdSuccess(FoxSplashAd foxSplashAd) {
                // A success callback with a null ad is treated as a failure.
                if (foxSplashAd == null) {
                    listener.onFailed(getAdPlacement() + " splashAdSuccess foxSplashAd == null");
                    return;
                }

                splashAd = new HBTuiYaSplashAd(getAdPlacement(), getAdInfo(), System.currentTimeMillis(), foxSplashAd);
                listener.onSucceed(splashAd);
            }

            @Override
            public void onTimeOut() {
                // A timeout always calls onFailed on the load listener. If an ad was already
                // delivered, it is also dismissed with TIME_OVER.
                listener.onFailed(getAdPlacement() + " onTimeOut");
                if (splashAd != null) {
                    splashAd.onAdDismissed(HBSplashAdListener.DismissedType.TIME_OVER, getAdPlacement() + " onTimeOut");
                }
            }

            @Override
            public void onAdExposure() {
                if (splashAd != null) {
                    splashAd.onAdViewed();
                }
            }

            @Override
            public void onAdActivityClose(String data) {
                if (splashAd != null) {
                    // Closing the ad activity is treated as a skip, the same as the close button
                    // further down.
                    splashAd.onAdDismissed(HBSplashAdListener.DismissedType.SKIP, getAdPlacement() + " onAdActivityClose data:" + data);
                }
            }

            @Override
            public void onAdClick() {
                if (splashAd != null) {
                    splashAd.onAdClicked();
                }
            }

            @Override
            public void onFailedToReceiveAd() {
                // onFailedToReceiveAd, onLoadFailed and onError all follow one pattern: they call
                // onFailed on the load listener and dismiss any delivered ad with ERROR.
                listener.onFailed(getAdPlacement() + " onFailedToReceiveAd");
                if (splashAd != null) {
                    splashAd.onAdDismissed(HBSplashAdListener.DismissedType.ERROR, getAdPlacement() + " onFailedToReceiveAd");
                }
            }

            @Override
            public void onLoadFailed() {
                listener.onFailed(getAdPlacement() + " onLoadFailed");
                if (splashAd != null) {
                    splashAd.onAdDismissed(HBSplashAdListener.DismissedType.ERROR, getAdPlacement() + " onLoadFailed");
                }
            }

            // Left empty because the ad is delivered through splashAdSuccess.
            @Override
            public void onReceiveAd() {
            }

            @Override
            public void onError(String errorBody) {
                listener.onFailed(getAdPlacement() + " onError errorBody:" + errorBody);
                if (splashAd != null) {
                    splashAd.onAdDismissed(HBSplashAdListener.DismissedType.ERROR, getAdPlacement() + " onError errorBody:" + errorBody);
                }
            }

            @Override
            public void onCloseClick() {
                if (splashAd != null) {
                    // The close button dismisses the ad with SKIP but does not report a failure to
                    // the load listener.
                    splashAd.onAdDismissed(HBSplashAdListener.DismissedType.SKIP, getAdPlacement() + " onCloseClick");
                }
            }
        });
    }
}
