// Stand-in for the OneWay ad SDK (not the real library): a feed ad load delivers one placeholder
// ad at once.
package mobi.oneway.export.Ad;

import android.content.Context;

import java.util.Collections;

import mobi.oneway.export.AdListener.feed.OWFeedAdListener;
import mobi.oneway.export.feed.IFeedAd;

public class OWFeedAd {
    public OWFeedAd(Context context, String placementId) {
    }

    public void load(OWFeedAdListener listener) {
        listener.onAdLoad(Collections.singletonList(new IFeedAd()));
    }
}
