/*
 * Keeps today's step count in MMKV storage, along with a history of counts by date, and reports
 * steps to the server. The count comes from a bound step counter service. init starts and binds
 * that service, then schedules two self-repeating handler messages. One is a refresh that stores
 * the count when it changed, at an interval read from MMKV. The other is an hourly upload that
 * stores and reports the count. Content observers switch that interval between one second and one
 * minute, and coin progress is today's count minus a per-day step mark.
 */
package com.obmelia.walker.walk;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.obmelia.walker.common.CommonUtils;
import com.obmelia.walker.common.DateUtils;
import com.obmelia.walker.request.BaseCallback;
import com.obmelia.walker.request.MatchRequestHelper;
import com.obmelia.walker.request.ResultData;
import com.prinotec.cnframework.HBApplication;
import com.prinotec.cnframework.analytics.HBAnalyticsKt;
import com.prinotec.cnframework.mmkv.HBMMKV;
import com.prinotec.cnframework.mmkv.HBMMKVProvider;
import com.prinotec.stepcounter.ISportStepInterface;
import com.prinotec.stepcounter.TodayStepService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class WalkManager {

    public static final WalkManager INSTANCE = new WalkManager();

    /**
     * Refresh intervals in milliseconds, written to MMKV by the foreground and background
     * observers registered in init.
     */
    public static final long DURATION_FOREGROUND_REFRESH_STEP = 1000L;
    public static final long DURATION_BACKGROUND_REFRESH_STEP = 60 * 1000L;
    public static final String TAG = "WalkManager";
    public static final int MESSAGE_REFRESH_STEP = 1000;
    public static final int MESSAGE_UPLOAD_STEP = 1001;


    public static final String CHANGE_TO_FOREGROUND = "change_to_foreground";
    public static final String CHANGE_TO_BACKGROUND = "change_to_background";
    /**
     * MMKV key for the current refresh interval, reread on every refresh tick.
     */
    public static final String MMKV_REFRESH_STEP_DURATION = "MMKV_REFRESH_STEP_DURATION";

    /**
     * MMKV key of the history string set, whose entries have the form "yyyy-MM-dd/step".
     */
    public static final String MMKV_STEP_DATA = "MMKV_STEP_DATA";
    public static final String MMKV_TODAY_LAST_GET_COINS_STEP = "MMKV_TODAY_LAST_GET_COINS_STEP";
    public static final String MMKV_TODAY_LAST_GET_COINS_TIME = "MMKV_TODAY_LAST_GET_COINS_TIME";
    public static final String MMKV_TODAY_STEP = "MMKV_TODAY_STEP";

    public static final String SEPARATOR = "/";

    /**
     * Set when the service connects and null until then; every reader substitutes 0 for a null
     * interface.
     */
    public static ISportStepInterface stepInterface;

    /**
     * Falls back to the one-minute background interval while no mode switch has been stored.
     */
    private final long getRefreshStepDuration() {
        return HBMMKV.INSTANCE.getLong(MMKV_REFRESH_STEP_DURATION, DURATION_BACKGROUND_REFRESH_STEP);
    }

    private final void setRefreshStepDuration(long duration) {
        HBMMKV.INSTANCE.putLong(MMKV_REFRESH_STEP_DURATION, duration);
    }

    final void storeStep(int todayStep) {
        // Rebuilds the whole history set, since set entries can't be edited in place. For example,
        // a stored entry for today of 500 with todayStep 800 becomes today/800, while other days
        // keep their values.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        Set<String> stepSet = new LinkedHashSet<>();
        boolean findDate = false;
        for (Map.Entry<String, Integer> entry : getAllStep().entrySet()) {
            if (date.equals(entry.getKey())) {
                stepSet.add(entry.getKey() + SEPARATOR + todayStep);
                findDate = true;
            } else {
                stepSet.add(entry.getKey() + SEPARATOR + entry.getValue());
            }
        }
        // No entry for today's date exists yet, so the first count of a new day is appended.
        if (!findDate) {
            stepSet.add(date + SEPARATOR + todayStep);
        }
        HBMMKV.INSTANCE.putStringSet(MMKV_STEP_DATA, stepSet);
    }

    @SuppressLint({"HandlerLeak", "ConstantLocale"})
    public static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_REFRESH_STEP:
                    try {
                        // Rescheduled before anything that can throw, so a failed pass doesn't end
                        // the loop. The delay is reread every tick, so a mode switch takes effect
                        // from the next one.
                        sendEmptyMessageDelayed(MESSAGE_REFRESH_STEP, INSTANCE.getRefreshStepDuration());
                        // Skips both writes when the stored count already equals the service
                        // count, which is taken as 0 while unbound.
                        if (INSTANCE.getTodayStep() == (stepInterface != null ? stepInterface.getCurrentTimeSportStep() : 0)) {
                            return;
                        }
                        INSTANCE.setTodayStep(stepInterface != null ? stepInterface.getCurrentTimeSportStep() : 0);
                        INSTANCE.storeStep(INSTANCE.getTodayStep());
                    } catch (Exception e) {
                    }
                    break;
                case MESSAGE_UPLOAD_STEP:
                    try {
                        // Hourly, independent of the refresh interval.
                        sendEmptyMessageDelayed(MESSAGE_UPLOAD_STEP, 60 * 60 * 1000L);
                        // Unlike refresh, this pass stores and reports even an unchanged count,
                        // and the callback ignores the server's response.
                        INSTANCE.setTodayStep(stepInterface != null ? stepInterface.getCurrentTimeSportStep() : 0);
                        INSTANCE.storeStep(INSTANCE.getTodayStep());
                        MatchRequestHelper.INSTANCE.reportSteps(INSTANCE.getTodayStep(), new BaseCallback() {
                            @Override
                            public void onResponseSucceed(ResultData resultData) {
                            }
                        });
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };

    public final int getTodayStepInc() {
        // For example, today's count 1200 minus a mark of 1000 gives 200. A count that fell below
        // the mark would give a negative value, so it is clamped to 0.
        int todayStepInc = getTodayStep() - getLastGetCoinsStep();
        if (todayStepInc < 0) {
            return 0;
        }
        return todayStepInc;
    }

    public final int getTodayStep() {
        return HBMMKV.INSTANCE.getInt(MMKV_TODAY_STEP, 0);
    }

    /**
     * Besides storing the count, signals a change for this key through HBMMKV.
     */
    public final void setTodayStep(int todayStep) {
        HBMMKV.INSTANCE.putInt(MMKV_TODAY_STEP, todayStep);
        // =========================================== 通知更新 ===========================================
        HBMMKV.INSTANCE.notifyChange(HBApplication.Companion.getContext(), MMKV_TODAY_STEP);
        // =========================================== 通知更新 ===========================================
    }

    public final int getLastGetCoinsStep() {
        // A stored timestamp that isn't today marks a new day, so the read resets the mark to 0
        // and stamps the current time, making this a getter with side effects.
        long lastGetCoinTimestamp = HBMMKV.INSTANCE.getLong(MMKV_TODAY_LAST_GET_COINS_TIME, 0L);
        if (!DateUtils.INSTANCE.isToday(lastGetCoinTimestamp)) {
            HBMMKV.INSTANCE.putInt(MMKV_TODAY_LAST_GET_COINS_STEP, 0);
            HBMMKV.INSTANCE.putLong(MMKV_TODAY_LAST_GET_COINS_TIME, System.currentTimeMillis());
            return 0;
        }
        return HBMMKV.INSTANCE.getInt(MMKV_TODAY_LAST_GET_COINS_STEP, 0);
    }

    public final void setLastGetCoinsStep(int lastGetCoinsStep) {
        HBMMKV.INSTANCE.putInt(MMKV_TODAY_LAST_GET_COINS_STEP, lastGetCoinsStep);
        // The timestamp is written with the mark so that getLastGetCoinsStep treats it as today's
        // and doesn't reset it.
        HBMMKV.INSTANCE.putLong(MMKV_TODAY_LAST_GET_COINS_TIME, System.currentTimeMillis());
    }

    public final Map<String, Integer> getAllStep() {
        Map<String, Integer> map = new LinkedHashMap<>();
        try {
            Set<String> walkDataSet = HBMMKV.INSTANCE.getStringSet(MMKV_STEP_DATA, new LinkedHashSet<>());
            for (String entry : walkDataSet) {
                // entries are stored as "date/step"
                map.put(entry.split(SEPARATOR, -1)[0], Integer.parseInt(entry.split(SEPARATOR, -1)[1]));
            }
        } catch (Exception exception) {
            // Debug builds surface a malformed entry; otherwise the entries parsed before the
            // failure are returned.
            if (CommonUtils.INSTANCE.getDEBUG()) throw exception;
        }
        return map;
    }

    public final void changeToBackgroundRefreshMode(Context context) {
        // Triggers the background observer registered in init, which sets the one-minute interval.
        Uri notifyUri = Uri.parse(HBMMKVProvider.Companion.getContentUri(context) + "/" + CHANGE_TO_BACKGROUND);
        context.getContentResolver().notifyChange(notifyUri, null);
    }

    public final void changeToForegroundRefreshMode(Context context) {
        // Triggers the foreground observer, which sets the one-second interval.
        Uri notifyUri = Uri.parse(HBMMKVProvider.Companion.getContentUri(context) + "/" + CHANGE_TO_FOREGROUND);
        context.getContentResolver().notifyChange(notifyUri, null);
    }

    public final void init(Context context) {
        try {
            Intent stepIntent = new Intent(context, TodayStepService.class);
            context.startService(stepIntent);
            // The service is both started and bound, so stepInterface is filled in asynchronously
            // after this call returns.
            context.bindService(stepIntent, new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // On connect, syncs and reports the count at once rather than waiting for the
                    // first timer tick, unless it is unchanged.
                    stepInterface = ISportStepInterface.Stub.asInterface(service);
                    try {
                        if (getTodayStep() == (stepInterface != null ? stepInterface.getCurrentTimeSportStep() : 0)) {
                            return;
                        }
                        setTodayStep(stepInterface != null ? stepInterface.getCurrentTimeSportStep() : 0);
                        storeStep(getTodayStep());
                        MatchRequestHelper.INSTANCE.reportSteps(getTodayStep(), new BaseCallback() {
                            @Override
                            public void onResponseSucceed(ResultData resultData) {
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }, Context.BIND_AUTO_CREATE);

            // The first refresh waits one full interval, and the first upload waits an hour.
            handler.sendEmptyMessageDelayed(MESSAGE_REFRESH_STEP, getRefreshStepDuration());
            handler.sendEmptyMessageDelayed(MESSAGE_UPLOAD_STEP, 60 * 60 * 1000L);

            // =========================================== 注册监听 ===========================================
            ContentObserver foregroundObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    setRefreshStepDuration(DURATION_FOREGROUND_REFRESH_STEP);
                }
            };
            // With notifyForDescendants false, only notifications on this exact URI reach the
            // observer.
            context.getContentResolver().registerContentObserver(Uri.parse(HBMMKVProvider.Companion.getContentUri(context) + "/" + CHANGE_TO_FOREGROUND), false, foregroundObserver);

            ContentObserver backgroundObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    setRefreshStepDuration(DURATION_BACKGROUND_REFRESH_STEP);
                }
            };
            context.getContentResolver().registerContentObserver(Uri.parse(HBMMKVProvider.Companion.getContentUri(context) + "/" + CHANGE_TO_BACKGROUND), false, backgroundObserver);
            // =========================================== 注册监听 ===========================================
        } catch (Exception e) {
            // Any failure while starting, binding or registering is reported instead of being
            // thrown to the caller.
            HBAnalyticsKt.reportException(e);
        }
    }
}
