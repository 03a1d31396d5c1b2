// Stand-in for the ad union (not the real library): the kinds of placement, by the ids the server
// uses (breakthrough adType).
package com.prinotec.cnadunion;

public enum AdPlacementType {
    SPLASH(1), INTERSTITIAL(2), REWARD_VIDEO(3), EXPRESS(4);

    private final int typeId;

    AdPlacementType(int typeId) {
        this.typeId = typeId;
    }

    public int getTypeId() {
        return typeId;
    }
}
