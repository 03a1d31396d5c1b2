/*
 * Loads one OneWay feed ad for the configured placement and wraps it as an HBOneWayExpressAd. The
 * load fails at once if HBOneWayAdHelper is not initialised. Otherwise the result arrives
 * asynchronously through OWFeedAdListener, and each callback ends in a single onSucceed or
 * onFailed call on the caller's listener.
 */
package com.prinotec.cnadunion.advendor.oneway;

import android.content.Context;

import com.prinotec.cnadunion.AdInfo;
import com.prinotec.cnadunion.adtype.HBAdLoadListener;
import com.prinotec.cnadunion.adtype.HBAdParams;
import com.prinotec.cnadunion.adtype.HBBaseAdLoader;
import com.prinotec.cnadunion.adtype.express.HBExpressAd;

import java.util.List;

import mobi.oneway.export.Ad.OWFeedAd;
import mobi.oneway.export.AdListener.feed.OWFeedAdListener;
import mobi.oneway.export.enums.OnewaySdkError;
import mobi.oneway.export.feed.IFeedAd;

public final class HBOneWayExpressAdLoader extends HBBaseAdLoader<HBExpressAd> {
    public static final String TAG = "HBOneWayExpressAdLoader";
    @Deprecated
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Companion() {
        }
    }

    public HBOneWayExpressAdLoader(Context context, String adPlacement, AdInfo adInfo) {
        super(context, adPlacement, adInfo);
    }

    @Override
    public void loadAd(HBAdLoadListener<HBExpressAd> listener, HBAdParams hbAdParams) {
        // The SDK must be initialised through HBOneWayAdHelper before any load. For example,
        // placement "home" fails with "home not init".
        if (!HBOneWayAdHelper.INSTANCE.getInited()) {
            listener.onFailed("" + getAdPlacement() + " not init");
            return;
        }

        // The AdInfo id is passed to the SDK as the OneWay placement id.
        OWFeedAd oneWayNativeAd = new OWFeedAd(getContext(), getAdInfo().getAdId());
        oneWayNativeAd.load(new OWFeedAdListener() {

            @Override
            public void onAdLoad(List<IFeedAd> feedAds) {

                // A null or empty result is treated as a failure, not as a success with no ad.
                if (feedAds == null || feedAds.isEmpty()) {
                    listener.onFailed("HBOneWayExpressAdLoader feedAds.isNullOrEmpty()");
                    return;
                }

                // Only the first returned ad is wrapped and the rest are discarded. The timestamp
                // records when the ad was loaded.
                HBOneWayExpressAd expressAd = new HBOneWayExpressAd(getAdPlacement(), getAdInfo(), System.currentTimeMillis(), feedAds.get(0));
                listener.onSucceed(expressAd);
            }

            @Override
            public void onError(OnewaySdkError onewaySdkError, String msg) {
                // A null error type is printed as "null", so the message is always built even
                // without an error enum.
                listener.onFailed(getAdPlacement() + " onError, onewaySdkError:" + (onewaySdkError != null ? onewaySdkError.name() : null) + ", msg:" + msg);
            }
        });
    }
}
