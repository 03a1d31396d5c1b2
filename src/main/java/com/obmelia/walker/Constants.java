/*
 * Supplies ad placement names: fixed constants for placements that are the same in every channel,
 * and getters that build a channel-specific name from the channel id reported by RequestManager.
 * Each getter reads that id anew on every call and maps it through the same table. "001" gives the
 * "_oppo" name, "004" the "_huawei" name, "006" the "_toutiao" name, and any other id the "_vivo"
 * name. Changing the table means editing every getter alike, since each one repeats it.
 */
package com.obmelia.walker;

import com.obmelia.walker.request.RequestManager;

public final class Constants {
    /**
     * Shared instance through which the getters are called; the class keeps no instance state, so
     * each result depends only on the channel id from RequestManager.
     */
    public static final Constants INSTANCE = new Constants();

    /**
     * Placement names from here down carry no channel suffix and stay the same whatever channel id
     * is set.
     */
    public static final String AD_PLACEMENT_EXPRESS_MUSIC_EXPRESS = "music_express";
    public static final String AD_PLACEMENT_EXPRESS_ME_BOTTOM = "me_bottom";
    public static final String AD_PLACEMENT_EXPRESS_EARN_BOTTOM = "earn_bottom";
    public static final String AD_PLACEMENT_EXPRESS_LUCK_DRAW_BOTTOM = "luck_draw_bottom";
    public static final String AD_PLACEMENT_EXPRESS_MATCH_BOTTOM = "match_bottom";
    public static final String AD_PLACEMENT_INTERSTITIAL_BACK_TO_LAUNCHER = "back_to_launcher";
    public static final String AD_PLACEMENT_INTERSTITIAL_CLOSE_ALERT = "close_interstitial";
    public static final String AD_PLACEMENT_BREAKTHROUGH_REWARD_VIDEO_ONEWAY = "breakthrough_reward_video_oneway";
    public static final String AD_PLACEMENT_BREAKTHROUGH_REWARD_VIDEO_TT = "breakthrough_reward_video_tt";
    public static final String AD_PLACEMENT_BREAKTHROUGH_REWARD_VIDEO_QQ = "breakthrough_reward_video_qq";
    public static final String AD_PLACEMENT_BREAKTHROUGH_INTERSTITIAL_TT = "breakthrough_interstitial_tt";
    public static final String AD_PLACEMENT_BREAKTHROUGH_INTERSTITIAL_QQ = "breakthrough_interstitial_qq";

    /**
     * The key is the string value, spelled AGREED, not the field name, spelled AGREE; changing the
     * value stops it matching any entry already saved under it.
     */
    public static final String MMKV_HAS_AGREE_POLICY = "MMKV_HAS_AGREED_POLICY";

    /**
     * Example: channel id "004" returns "splash_huawei", while "002" or an empty id returns
     * "splash_vivo".
     */
    public final String getAdPlacementSplash() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        // A String switch compares with equals, so an id must match exactly, leading zeros
        // included; a null id throws NullPointerException here.
        switch (channelId) {
            case "001":
                return "splash_oppo";
            case "004":
                return "splash_huawei";
            case "006":
                return "splash_toutiao";
        }
        // Fallback for every id not listed above, so an unknown channel still gets a placement
        // name rather than null.
        return "splash_vivo";
    }

    /**
     * Example: id "006" returns "step_withdraw_toutiao"; "005" falls through to
     * "step_withdraw_vivo".
     */
    public final String getAdPlacementInterstitialStepWithdraw() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId) {
            case "001":
                return "step_withdraw_oppo";
            case "004":
                return "step_withdraw_huawei";
            case "006":
                return "step_withdraw_toutiao";
        }
        return "step_withdraw_vivo";
    }

    /**
     * Same mapping as the splash getter; for id "001" the result is "sport_interstitial_oppo".
     */
    public final String getAdPlacementInterstitialSport() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId) {
            case "001":
                return "sport_interstitial_oppo";
            case "004":
                return "sport_interstitial_huawei";
            case "006":
                return "sport_interstitial_toutiao";
        }
        return "sport_interstitial_vivo";
    }

    public final String getAdPlacementInterstitialCheckIn() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId) {
            case "001":
                return "check_in_interstitial_oppo";
            case "004":
                return "check_in_interstitial_huawei";
            case "006":
                return "check_in_interstitial_toutiao";
        }
        return "check_in_interstitial_vivo";
    }

    /**
     * Example: id "004" gives "check_in_express_huawei", the express counterpart of the check-in
     * interstitial.
     */
    public final String getAdPlacementExpressCheckIn() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId) {
            case "001":
                return "check_in_express_oppo";
            case "004":
                return "check_in_express_huawei";
            case "006":
                return "check_in_express_toutiao";
        }
        return "check_in_express_vivo";
    }

    public final String getAdPlacementExpressGetCoins() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId) {
            case "001":
                return "get_coins_oppo";
            case "004":
                return "get_coins_huawei";
            case "006":
                return "get_coins_toutiao";
        }
        return "get_coins_vivo";
    }

    /**
     * Example: id "001" gives "bottom_navigation_switch_oppo"; any unlisted id gives the vivo
     * name.
     */
    public final String getAdPlacementInterstitialBottomNavigationSwitch() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId) {
            case "001":
                return "bottom_navigation_switch_oppo";
            case "004":
                return "bottom_navigation_switch_huawei";
            case "006":
                return "bottom_navigation_switch_toutiao";
        }
        return "bottom_navigation_switch_vivo";
    }

    public final String getAdPlacementExpressHomeBottom() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId) {
            case "001":
                return "home_bottom_oppo";
            case "004":
                return "home_bottom_huawei";
            case "006":
                return "home_bottom_toutiao";
        }
        return "home_bottom_vivo";
    }

    /**
     * Example: id "006" gives "sport_reward_video_toutiao"; an id such as "01", without the
     * leading zero, gives the vivo name.
     */
    public final String getAdPlacementRewardVideoSport() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId) {
            case "001":
                return "sport_reward_video_oppo";
            case "004":
                return "sport_reward_video_huawei";
            case "006":
                return "sport_reward_video_toutiao";
        }
        return "sport_reward_video_vivo";
    }

    public final String getAdPlacementRewardVideoMusic() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId) {
            case "001":
                return "music_reward_video_oppo";
            case "004":
                return "music_reward_video_huawei";
            case "006":
                return "music_reward_video_toutiao";
        }
        return "music_reward_video_vivo";
    }

    /**
     * General reward video placement, separate from the sport and music ones; id "004" gives
     * "reward_video_huawei".
     */
    public final String getAdPlacementRewardVideo() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId) {
            case "001":
                return "reward_video_oppo";
            case "004":
                return "reward_video_huawei";
            case "006":
                return "reward_video_toutiao";
        }
        return "reward_video_vivo";
    }
}
