// Stand-in for the ad union (not the real library): there is no downloaded ad configuration; ads
// are enabled, and every placement with them (see the managers in adtype/*).
package com.prinotec.cnadunion;

import android.content.Context;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public final class HBAdConfigManager {
    public static final HBAdConfigManager INSTANCE = new HBAdConfigManager();
    public static boolean adEnable = true;
    public static final Collection<AdStatusListener> adStatusListeners = new CopyOnWriteArraySet<>();

    public static boolean getAdEnable() {
        return adEnable;
    }

    /** The configuration this stand-in follows, as JSON. */
    public String getDownloadConfigString(Context context) {
        return "{\"adEnable\":" + adEnable + ",\"splash\":\"tuiya\",\"interstitial\":\"tuiya\","
                + "\"express\":\"oneway\",\"reward_video\":\"tt\"}";
    }
}
