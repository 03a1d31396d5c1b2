// Stand-in for the ad union (not the real library): a loaded ad of one placement.
package com.prinotec.cnadunion.adtype;

import com.prinotec.cnadunion.AdInfo;

public abstract class HBBaseAd {
    private final String adPlacement;
    private final AdInfo adInfo;

    public HBBaseAd(String adPlacement, AdInfo adInfo, long loadTime) {
        this.adPlacement = adPlacement;
        this.adInfo = adInfo;
    }

    public String getAdPlacement() {
        return adPlacement;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public void release() {
    }
}
