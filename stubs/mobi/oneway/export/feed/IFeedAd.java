// Stand-in for the OneWay ad SDK (not the real library): a placeholder feed ad titled "广告", with no
// images; it is reported exposed as soon as its events are handled, and clicked on a tap.
package mobi.oneway.export.feed;

import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import mobi.oneway.export.AdListener.feed.OWFeedAdEventListener;

public class IFeedAd {
    public String getIconImage() {
        return "";
    }

    public List<String> getImages() {
        return Collections.emptyList();
    }

    public String getTitle() {
        return "广告";
    }

    public void handleAdEvent(ViewGroup container, OWFeedAdEventListener listener) {
        container.setOnClickListener(v -> listener.onClicked(this));
        listener.onExposured(this);
    }
}
