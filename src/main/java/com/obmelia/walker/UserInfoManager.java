/*
 * Holds the current user's state in static fields shared by all callers: a login token cached in
 * memory and saved in MMKV, coins, a coins rate, a step-to-coins rate and the server's user info.
 * Setters for coins, step rate and user info post an EventBus event so that listeners reread the
 * getters; setRate posts none. updateUserInfo fetches the profile and stores it through
 * setUserInfo.
 */
package com.obmelia.walker;

import com.obmelia.walker.common.CoinsChangedEvent;
import com.obmelia.walker.common.StepToCoinsRateChangedEvent;
import com.obmelia.walker.common.UserInfoChangedEvent;
import com.obmelia.walker.request.BaseCallback;
import com.obmelia.walker.request.ResultData;
import com.obmelia.walker.request.UserRequestHelper;
import com.google.gson.Gson;
import com.prinotec.cnframework.mmkv.HBMMKV;

import org.greenrobot.eventbus.EventBus;

public final class UserInfoManager {
    public static final UserInfoManager INSTANCE = new UserInfoManager();

    public static final String TAG = "UserInfoManager";

    public static final String MMKV_USER_LOGIN_TOKEN = "MMKV_USER_LOGIN_TOKEN";

    /**
     * An empty token means not yet loaded or logged out; getToken then rereads MMKV on each call
     * until it finds a non-empty value.
     */
    public static String token = "";

    public static double stepToCoinsRate = 10000D;

    public static int coins;
    public static int rate;
    public static UserInfo userInfo;

    public final String getToken() {
        if (token.length() == 0) {
            // 读缓存
            token = HBMMKV.INSTANCE.getString(MMKV_USER_LOGIN_TOKEN, "");
        }
        return token;
    }

    /**
     * Setting an empty string makes isLogin false and also clears the saved token.
     */
    public final void setToken(String value) {
        token = value;
        HBMMKV.INSTANCE.putString(MMKV_USER_LOGIN_TOKEN, value);
    }

    public final double getStepToCoinsRate() {
        return stepToCoinsRate;
    }

    public final void setStepToCoinsRate(double stepToCoinsRate) {
        UserInfoManager.stepToCoinsRate = stepToCoinsRate;
        EventBus.getDefault().post(new StepToCoinsRateChangedEvent());
    }

    public final boolean isLogin() {
        return getToken().length() > 0;
    }

    public final String getAuthorization() {
        return "Bearer " + getToken();
    }

    public final UserInfo getUserInfo() {
        return userInfo;
    }

    public final int getCoins() {
        return coins;
    }

    public final String getMoney() {
        // Guards against a zero rate before dividing; zero coins yield "0", not "0.00".
        if (coins == 0 || rate == 0) {
            return "0";
        }
        // Float division rounded to two places: 12345 coins at rate 10000 gives 1.2345, shown as
        // "1.23". The default locale picks the decimal separator.
        return String.format("%.2f", (float) coins / rate);
    }

    public final int getRate() {
        return rate;
    }

    public final void setCoins(int coins) {
        UserInfoManager.coins = coins;
        EventBus.getDefault().post(new CoinsChangedEvent());
    }

    public final void setRate(int rate) {
        UserInfoManager.rate = rate;
    }

    public final void updateUserInfo() {
        UserRequestHelper.INSTANCE.getUserInfo(new BaseCallback() {
            @Override
            public void onResponseSucceed(ResultData resultData) {
                // Only success is handled; the data is turned into a string and parsed back as
                // UserInfo.
                UserInfoManager.INSTANCE.setUserInfo(new Gson().fromJson(resultData.getData().toString(), UserInfo.class));
            }
        });
    }

    public final void setUserInfo(UserInfo userInfo) {
        UserInfoManager.userInfo = userInfo;
        EventBus.getDefault().post(new UserInfoChangedEvent());
    }
}
