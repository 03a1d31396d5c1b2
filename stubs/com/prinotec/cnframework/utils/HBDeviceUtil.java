// Replacement for the maker's framework (com.prinotec.cnframework), written from this app's callers:
// the device id, read from Settings.Secure.ANDROID_ID (Kotlin callers use both deviceId and getDeviceId()).
package com.prinotec.cnframework.utils;

import android.provider.Settings;

import com.prinotec.cnframework.HBApplication;

public final class HBDeviceUtil {
    public static final String deviceId = read();

    public static String getDeviceId() {
        return deviceId;
    }

    private static String read() {
        String id = Settings.Secure.getString(HBApplication.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }
}
