// Stand-in for the ad union (not the real library): one ad unit, its vendor and the vendor's ad id.
package com.prinotec.cnadunion;

public class AdInfo {
    private final AdVenderType adVenderType;
    private final String adId;

    public AdInfo(AdVenderType adVenderType, String adId) {
        this.adVenderType = adVenderType;
        this.adId = adId;
    }

    public String getAdVendorTypeName() {
        return adVenderType.getType();
    }

    public String getAdId() {
        return adId;
    }
}
