package com.obmelia.walker;

import com.obmelia.walker.request.RequestManager;

/**
 * Gives fixed ad placement names and ones that depend on the channel. Each getter reads the
 * channel id on every call, so nothing is cached here.
 */
public final class Constants {
    public static final Constants INSTANCE = new Constants();

    /**
     * The placement names below are the same for every channel.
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
     * Storage key, not a placement name.
     */
    public static final String MMKV_HAS_AGREE_POLICY = "MMKV_HAS_AGREED_POLICY";

    /**
     * Channel ids "001", "004" and "006" each get their own splash suffix. Any other id, including
     * an empty one, falls through to the default placement.
     */
    public final String getAdPlacementSplash() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        // The case labels are String.hashCode values of the channel ids. For example, "001" is
        // 48*961 + 48*31 + 49 = 47665, "004" is 47668 and "006" is 47670. The equals check inside
        // each case rejects other strings with the same hash, so a label and its id must change
        // together.
        switch (channelId.hashCode()) {
            case 47665:
                if (channelId.equals("001")) {
                    return "splash_oppo";
                }
                break;
            case 47668:
                if (channelId.equals("004")) {
                    return "splash_huawei";
                }
                break;
            case 47670:
                if (channelId.equals("006")) {
                    return "splash_toutiao";
                }
                break;
        }
        // Returned for every channel id not matched above.
        return "splash_vivo";
    }

    /**
     * Same channel mapping as the splash getter. Unmatched ids get the default suffix.
     */
    public final String getAdPlacementInterstitialStepWithdraw() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId.hashCode()) {
            case 47665:
                if (channelId.equals("001")) {
                    return "step_withdraw_oppo";
                }
                break;
            case 47668:
                if (channelId.equals("004")) {
                    return "step_withdraw_huawei";
                }
                break;
            case 47670:
                if (channelId.equals("006")) {
                    return "step_withdraw_toutiao";
                }
                break;
        }
        return "step_withdraw_vivo";
    }

    /**
     * Same channel mapping and default as the other interstitial getters.
     */
    public final String getAdPlacementInterstitialSport() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId.hashCode()) {
            case 47665:
                if (channelId.equals("001")) {
                    return "sport_interstitial_oppo";
                }
                break;
            case 47668:
                if (channelId.equals("004")) {
                    return "sport_interstitial_huawei";
                }
                break;
            case 47670:
                if (channelId.equals("006")) {
                    return "sport_interstitial_toutiao";
                }
                break;
        }
        return "sport_interstitial_vivo";
    }

    /**
     * Same channel mapping. Any unknown channel gets the default check-in interstitial.
     */
    public final String getAdPlacementInterstitialCheckIn() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId.hashCode()) {
            case 47665:
                if (channelId.equals("001")) {
                    return "check_in_interstitial_oppo";
                }
                break;
            case 47668:
                if (channelId.equals("004")) {
                    return "check_in_interstitial_huawei";
                }
                break;
            case 47670:
                if (channelId.equals("006")) {
                    return "check_in_interstitial_toutiao";
                }
                break;
        }
        return "check_in_interstitial_vivo";
    }

    /**
     * Same channel mapping. Any unknown channel gets the default check-in express placement.
     */
    public final String getAdPlacementExpressCheckIn() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId.hashCode()) {
            case 47665:
                if (channelId.equals("001")) {
                    return "check_in_express_oppo";
                }
                break;
            case 47668:
                if (channelId.equals("004")) {
                    return "check_in_express_huawei";
                }
                break;
            case 47670:
                if (channelId.equals("006")) {
                    return "check_in_express_toutiao";
                }
                break;
        }
        return "check_in_express_vivo";
    }

    /**
     * Same channel mapping. Unmatched ids get the default coins placement.
     */
    public final String getAdPlacementExpressGetCoins() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId.hashCode()) {
            case 47665:
                if (channelId.equals("001")) {
                    return "get_coins_oppo";
                }
                break;
            case 47668:
                if (channelId.equals("004")) {
                    return "get_coins_huawei";
                }
                break;
            case 47670:
                if (channelId.equals("006")) {
                    return "get_coins_toutiao";
                }
                break;
        }
        return "get_coins_vivo";
    }

    /**
     * Same channel mapping. Unmatched ids get the default navigation-switch placement.
     */
    public final String getAdPlacementInterstitialBottomNavigationSwitch() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId.hashCode()) {
            case 47665:
                if (channelId.equals("001")) {
                    return "bottom_navigation_switch_oppo";
                }
                break;
            case 47668:
                if (channelId.equals("004")) {
                    return "bottom_navigation_switch_huawei";
                }
                break;
            case 47670:
                if (channelId.equals("006")) {
                    return "bottom_navigation_switch_toutiao";
                }
                break;
        }
        return "bottom_navigation_switch_vivo";
    }

    /**
     * Same channel mapping. Unmatched ids get the default home-bottom placement.
     */
    public final String getAdPlacementExpressHomeBottom() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId.hashCode()) {
            case 47665:
                if (channelId.equals("001")) {
                    return "home_bottom_oppo";
                }
                break;
            case 47668:
                if (channelId.equals("004")) {
                    return "home_bottom_huawei";
                }
                break;
            case 47670:
                if (channelId.equals("006")) {
                    return "home_bottom_toutiao";
                }
                break;
        }
        return "home_bottom_vivo";
    }

    /**
     * Same channel mapping. Unmatched ids get the default sport reward video.
     */
    public final String getAdPlacementRewardVideoSport() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId.hashCode()) {
            case 47665:
                if (channelId.equals("001")) {
                    return "sport_reward_video_oppo";
                }
                break;
            case 47668:
                if (channelId.equals("004")) {
                    return "sport_reward_video_huawei";
                }
                break;
            case 47670:
                if (channelId.equals("006")) {
                    return "sport_reward_video_toutiao";
                }
                break;
        }
        return "sport_reward_video_vivo";
    }

    /**
     * Same channel mapping. Unmatched ids get the default music reward video.
     */
    public final String getAdPlacementRewardVideoMusic() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId.hashCode()) {
            case 47665:
                if (channelId.equals("001")) {
                    return "music_reward_video_oppo";
                }
                break;
            case 47668:
                if (channelId.equals("004")) {
                    return "music_reward_video_huawei";
                }
                break;
            case 47670:
                if (channelId.equals("006")) {
                    return "music_reward_video_toutiao";
                }
                break;
        }
        return "music_reward_video_vivo";
    }

    /**
     * Same channel mapping. Unmatched ids get the default generic reward video.
     */
    public final String getAdPlacementRewardVideo() {
        String channelId = RequestManager.INSTANCE.getChannelId();
        switch (channelId.hashCode()) {
            case 47665:
                if (channelId.equals("001")) {
                    return "reward_video_oppo";
                }
                break;
            case 47668:
                if (channelId.equals("004")) {
                    return "reward_video_huawei";
                }
                break;
            case 47670:
                if (channelId.equals("006")) {
                    return "reward_video_toutiao";
                }
                break;
        }
        return "reward_video_vivo";
    }
}
