/*
 * Holds one user record whose fields are mapped by Gson from the server's JSON names, and lets
 * that record travel between Android components as a Parcelable. The parcel constructor reads the
 * sixteen fields back in exactly the order and types that writeToParcel writes them, and the
 * CREATOR companion connects the two for the platform.
 */
package com.obmelia.walker

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Only id has no default. The Int flags such as status, isMember and isAdmin stay as raw numbers,
 * and the JSON key is_open_ads is held as doubleCoinsModeEnable.
 */
data class UserInfo(
    @SerializedName("id") val id: Int,
    @SerializedName("weixin_id") var weixinId: String = "",
    @SerializedName("avatar") var avatar: String = "",
    @SerializedName("sex") var gender: Int = 0,
    @SerializedName("nickname") var nickName: String = "",
    @SerializedName("invitation_code") val invitationCode: String = "",
    @SerializedName("created_at") var createdDate: String = "",
    @SerializedName("updated_at") var updatedDate: String = "",
    @SerializedName("status") var status: Int = 0,
    @SerializedName("last_active_time") var lastActiveTime: String = "",
    @SerializedName("device_id") val deviceId: String = "",
    @SerializedName("app_id") val appId: Int = 1,
    @SerializedName("phone") var phone: String = "",
    @SerializedName("is_member") var isMember: Int = 0,
    @SerializedName("is_open_ads") var doubleCoinsModeEnable: Int = 0,
    @SerializedName("is_admin") var isAdmin: Int = 0
) : Parcelable {
    /**
     * Reads the fields in the exact sequence writeToParcel writes them. Adding, removing or
     * reordering a field on one side only shifts every later read onto the wrong value. Each !!
     * throws if a string slot was written as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    ) {
    }

    /**
     * Writes the fields in declaration order, mixing writeInt and writeString so that each type
     * matches what the parcel constructor reads back. The flags argument is not used.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(weixinId)
        parcel.writeString(avatar)
        parcel.writeInt(gender)
        parcel.writeString(nickName)
        parcel.writeString(invitationCode)
        parcel.writeString(createdDate)
        parcel.writeString(updatedDate)
        parcel.writeInt(status)
        parcel.writeString(lastActiveTime)
        parcel.writeString(deviceId)
        parcel.writeInt(appId)
        parcel.writeString(phone)
        parcel.writeInt(isMember)
        parcel.writeInt(doubleCoinsModeEnable)
        parcel.writeInt(isAdmin)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The platform finds this object through the name CREATOR, so the companion must keep that
     * name.
     */
    companion object CREATOR : Parcelable.Creator<UserInfo> {
        override fun createFromParcel(parcel: Parcel): UserInfo {
            return UserInfo(parcel)
        }

        override fun newArray(size: Int): Array<UserInfo?> {
            return arrayOfNulls(size)
        }
    }
}
