/*
 * Gates a daily cap on random coins using two values persisted in HBMMKV: a running total and the
 * time of the last grant. isLimitToGetRandomCoins first clears both values when the stored time is
 * not today, then checks the new amount against the cap. addTodayGetRandomCoins adds to the total
 * and stamps the current time. Callers should check before adding, because only the check clears
 * the previous day's total.
 */
package com.obmelia.walker.modules.home;

import android.text.format.DateUtils;

import com.prinotec.cnframework.mmkv.HBMMKV;

public final class GetCoinsLimitHelper {

    public static final String MMKV_TODAY_GOT_RANDOM_COINS = "MMKV_TODAY_GOT_RANDOM_COINS";

    public static final String MMKV_LAST_GOT_RANDOM_COINS_TIME = "MMKV_LAST_GOT_RANDOM_COINS_TIME";

    public static final GetCoinsLimitHelper INSTANCE = new GetCoinsLimitHelper();

    /**
     * 获取今日随机金币总量的上限
     * @return random coins count limit
     */
    @SuppressWarnings("SameReturnValue")
    public int getRandomCoinsCountLimit() {
        return 2_000;
    }

    /**
     * 单次提现最大的步数上限
     * @return steps
     */
    @SuppressWarnings("SameReturnValue")
    public int getOnceStepsWithdrawLimit() {
        return 3_000;
    }

    /**
     * 是否已达到今日领取随机金币的上限
     * @param getRandomCoins 准备要获得的随机金币数量
     * @return 加上本次金币后是否超过今日上限
     */
    public boolean isLimitToGetRandomCoins(int getRandomCoins) {
        // A stored time of 0, written by a reset or present before any grant, is never today, so
        // the reset repeats until a grant stores a real time.
        if (!DateUtils.isToday(HBMMKV.INSTANCE.getLong(MMKV_LAST_GOT_RANDOM_COINS_TIME, 0))) {
            resetLimitToGetRandomCoins();
        }
        // The comparison is strict, so reaching the cap exactly is allowed: with 1,800 stored, 200
        // gives 2,000 and returns false, while 300 gives 2,100 and returns true.
        return getRandomCoins + HBMMKV.INSTANCE.getInt(MMKV_TODAY_GOT_RANDOM_COINS, 0) > getRandomCoinsCountLimit();
    }

    /**
     * 增加当天领取的随机金币总数量
     * @param getRandomCoins 准备要获得的随机金币数量
     */
    public void addTodayGetRandomCoins(int getRandomCoins) {
        int todayGot = HBMMKV.INSTANCE.getInt(MMKV_TODAY_GOT_RANDOM_COINS, 0);
        HBMMKV.INSTANCE.putInt(MMKV_TODAY_GOT_RANDOM_COINS, todayGot + getRandomCoins);
        // Stamping the time on every grant keeps the total tied to today for the next check.
        HBMMKV.INSTANCE.putLong(MMKV_LAST_GOT_RANDOM_COINS_TIME, System.currentTimeMillis());
    }

    /**
     * 重置领取随机金币限制
     *
     */
    public void resetLimitToGetRandomCoins() {
        HBMMKV.INSTANCE.putInt(MMKV_TODAY_GOT_RANDOM_COINS, 0);
        HBMMKV.INSTANCE.putLong(MMKV_LAST_GOT_RANDOM_COINS_TIME, 0);
    }
}
