// Stand-in for the OneWay ad SDK (not the real library): events of a shown feed ad.
package mobi.oneway.export.AdListener.feed;

import mobi.oneway.export.feed.IFeedAd;

public interface OWFeedAdEventListener {
    void onExposured(IFeedAd feedAd);

    void onClicked(IFeedAd feedAd);
}
