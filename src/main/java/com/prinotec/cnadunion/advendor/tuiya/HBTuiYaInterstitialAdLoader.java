/*
 * Loads a TuiYa interstitial through an Ad object bound to the loader's Activity. `loadAd` first
 * checks that the helper is initialised and that the context is an Activity. It then builds the Ad
 * from the helper's app id and the slot's ad id, registers an AdCallBack through init, and starts
 * loading. On onReceiveAd the callback creates an HBTuiYaInterstitialAd and keeps it, so later
 * show and close events reach that wrapper. Prize and reward events are ignored.
 */
package com.prinotec.cnadunion.advendor.tuiya;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.prinotec.cnadunion.AdInfo;
import com.prinotec.cnadunion.adtype.HBAdLoadListener;
import com.prinotec.cnadunion.adtype.HBAdParams;
import com.prinotec.cnadunion.adtype.HBBaseAdLoader;
import com.prinotec.cnadunion.adtype.interstitial.HBInterstitialAd;
import com.lechuan.midunovel.nativead.Ad;
import com.lechuan.midunovel.nativead.AdCallBack;

import java.lang.ref.WeakReference;

public final class HBTuiYaInterstitialAdLoader extends HBBaseAdLoader<HBInterstitialAd> {
    public static final String TAG = "HBTuiYaInterstitialAdLoader";
    @Deprecated
    public static final Companion Companion = new Companion();

    /**
     * The Ad from the latest `loadAd` call. It is replaced on each call, and the callback reads it
     * when an ad arrives.
     */
    public Ad tuiyaInterstitialAd;

    public static final class Companion {
        public Companion() {
        }
    }

    public HBTuiYaInterstitialAdLoader(Context context, String adPlacement, AdInfo adInfo) {
        super(context, adPlacement, adInfo);
    }

    @Override
    @SuppressLint({"LongLogTag"})
    public void loadAd(HBAdLoadListener<HBInterstitialAd> listener, HBAdParams hbAdParams) {
        // The SDK must be initialised through HBTuiYaAdHelper first, because the Ad needs the
        // helper's app id.
        if (!HBTuiYaAdHelper.INSTANCE.getInited()) {
            listener.onFailed("" + getAdPlacement() + " not init");
            return;
        }

        // An Activity is required because both init and loadAd take one, and the wrapper keeps a
        // reference to it.
        if (!(getContext() instanceof Activity)) {
            listener.onFailed("" + getAdPlacement() + " context !is Activity");
            return;
        }

        tuiyaInterstitialAd = new Ad(HBTuiYaAdHelper.INSTANCE.getAppId(), getAdInfo().getAdId());
        if (tuiyaInterstitialAd != null) {
            // The callback is registered before loadAd further down, so receive and failure events
            // always find a listener.
            tuiyaInterstitialAd.init((Activity) getContext(), null, 2, new AdCallBack() {

                // Set only in onReceiveAd. Show and close events that arrive before an ad is
                // received are dropped by the null checks below.
                public HBTuiYaInterstitialAd interstitialAd;

                public final HBTuiYaInterstitialAd getInterstitialAd() {
                    return interstitialAd;
                }

                public final void setInterstitialAd(HBTuiYaInterstitialAd tuiYaInterstitialAd) {
                    interstitialAd = tuiYaInterstitialAd;
                }

                @Override
                public void onReceiveAd() {
                    // The loader field is read when the callback runs, not captured when init was
                    // called.
                    if (tuiyaInterstitialAd == null) {
                        listener.onFailed("" + getAdPlacement() + " tuiyaInterstitialAd == null");
                    } else {
                        // A WeakReference lets the wrapper reach the Activity without keeping it
                        // alive after it is destroyed.
                        interstitialAd = new HBTuiYaInterstitialAd(getAdPlacement(), getAdInfo(), System.currentTimeMillis(), tuiyaInterstitialAd, new WeakReference<Activity>((Activity) getContext()));
                        listener.onSucceed(interstitialAd);
                    }
                }

                @Override
                public void onFailedToReceiveAd() {
                    listener.onFailed("" + getAdPlacement() + " onFailedToReceiveAd");
                }

                @Override
                public void onActivityClose() {
                    // Closing the SDK's ad activity is reported to the wrapper as the ad being
                    // closed.
                    if (interstitialAd != null) {
                        interstitialAd.onAdClosed();
                    }
                }

                @Override
                public void onActivityShow() {
                    // Showing the ad activity counts as the ad being viewed.
                    if (interstitialAd != null) {
                        interstitialAd.onAdViewed();
                    }
                }

                // The prize and reward callbacks are left empty because an interstitial reports
                // none of these events.
                @Override
                public void onPrizeShow() {
                }

                @Override
                public void onPrizeClose() {
                }

                @Override
                public void onRewardShow() {
                }

                @Override
                public void onRewardClose() {
                }
            });
        }

        if (tuiyaInterstitialAd != null) {
            tuiyaInterstitialAd.loadAd((Activity) getContext(), true);
        }
    }
}
