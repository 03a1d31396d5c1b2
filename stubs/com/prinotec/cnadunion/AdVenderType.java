// Stand-in for the ad union (not the real library): the ad vendors, by the ids the server uses
// (breakthrough vendorType) and the short names used in analytics ids.
package com.prinotec.cnadunion;

public enum AdVenderType {
    TT(1, "tt"), QQ(2, "qq"), ONEWAY(3, "oneway"), TUIYA(5, "tuiya");

    private final int typeId;
    private final String type;

    AdVenderType(int typeId, String type) {
        this.typeId = typeId;
        this.type = type;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getType() {
        return type;
    }
}
