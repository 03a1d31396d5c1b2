// Stand-in for the ad union (not the real library). The union's configuration "download": the first
// placement check of a process uses the configuration an earlier run stored, or else receives it a second
// later, but not before the user has agreed to the app's policy (MMKV_HAS_AGREED_POLICY; until then it
// looks again each second); ads then turn on and the status listeners hear of it. Every placement is
// enabled with ads (see the managers in adtype/*).
package com.prinotec.cnadunion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.prinotec.cnframework.HBApplication;
import com.prinotec.cnframework.mmkv.HBMMKV;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public final class HBAdConfigManager {
    public static final HBAdConfigManager INSTANCE = new HBAdConfigManager();
    public static boolean adEnable = false;
    public static final Collection<AdStatusListener> adStatusListeners = new CopyOnWriteArraySet<>();
    private static Context configuredFor;

    public static boolean getAdEnable() {
        return adEnable;
    }

    /** Loads the configuration once per application (process). */
    public static void loadConfig() {
        Context context = HBApplication.context;
        if (context == null || context == configuredFor) {
            return;
        }
        configuredFor = context;
        SharedPreferences prefs = context.getSharedPreferences("hb_ad_union", Context.MODE_PRIVATE);
        adEnable = prefs.getBoolean("adEnable", false);
        if (!adEnable) {
            receiveConfig(prefs);
        }
    }

    private static void receiveConfig(SharedPreferences prefs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!HBMMKV.INSTANCE.getBoolean("MMKV_HAS_AGREED_POLICY", false)) {
                receiveConfig(prefs);
                return;
            }
            prefs.edit().putBoolean("adEnable", true).apply();
            adEnable = true;
            for (AdStatusListener listener : adStatusListeners) {
                listener.onAdEnabled();
            }
        }, 1000);
    }

    /** The configuration this stand-in follows, as JSON. */
    public String getDownloadConfigString(Context context) {
        return "{\"adEnable\":" + adEnable + ",\"splash\":\"tuiya\",\"interstitial\":\"tuiya\","
                + "\"express\":\"oneway\",\"reward_video\":\"tt\"}";
    }
}
