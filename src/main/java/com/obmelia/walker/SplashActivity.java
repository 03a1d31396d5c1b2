/*
 * Logs the launch source, opens MainActivity and finishes itself, then reports the first launch
 * once, keyed by a flag stored in MMKV.
 */
package com.obmelia.walker;

import android.os.Bundle;

import com.obmelia.walker.common.SingleTopIntent;
import com.prinotec.cnframework.HBApplication;
import com.prinotec.cnframework.analytics.HBAnalytics;
import com.prinotec.cnframework.mmkv.HBMMKV;

/**
 * Splash页，记录打开来源和首次启动，然后跳转 MainActivity
 */
public final class SplashActivity extends BaseActivity {
    /**
     * An absent flag reads as true, so a fresh install or cleared storage reports the first launch
     * again; the flag is set to false once reported.
     */
    public static final String MMKV_SPLASH_IS_FIRST_TIME_LAUNCH = "MMKV_SPLASH_IS_FIRST_TIME_LAUNCH";
    /**
     * Only the presence of these extras is checked, never their values.
     */
    public static final String EXTRA_ONGOING_NOTIFICATION_CLICKED = "EXTRA_ONGOING_NOTIFICATION_CLICKED";
    public static final String EXTRA_STEPS_INC_NOTIFICATION_CLICKED = "EXTRA_STEPS_INC_NOTIFICATION_CLICKED";
    public static final String EXTRA_ALARM_NOTIFICATION_CLICKED = "EXTRA_ALARM_NOTIFICATION_CLICKED";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One source event is logged, in this order, even if several extras are present; a launch
        // with none of them is logged as normal.
        if (getIntent().hasExtra(EXTRA_ONGOING_NOTIFICATION_CLICKED)) {
            HBAnalytics.INSTANCE.logEvent(this, "splash", "viewed", "ongoing_notification");
        } else if (getIntent().hasExtra(EXTRA_STEPS_INC_NOTIFICATION_CLICKED)) {
            HBAnalytics.INSTANCE.logEvent(this, "splash", "viewed", "steps_inc_notification");
        } else if (getIntent().hasExtra(EXTRA_ALARM_NOTIFICATION_CLICKED)) {
            HBAnalytics.INSTANCE.logEvent(this, "splash", "viewed", "alarm_notification");
        } else {
            HBAnalytics.INSTANCE.logEvent(this, "splash", "viewed", "normal");
        }
        startMainActivity();
        // 首次启动只上报一次
        if (HBMMKV.INSTANCE.getBoolean(MMKV_SPLASH_IS_FIRST_TIME_LAUNCH, true)) {
            // The flag is written before the event is logged, so later launches skip the report
            // whatever the logging call does.
            HBMMKV.INSTANCE.putBoolean(MMKV_SPLASH_IS_FIRST_TIME_LAUNCH, false);
            // Logged with the application context; this activity has already called finish by this
            // point.
            HBAnalytics.INSTANCE.logEvent(HBApplication.Companion.getContext(), "walk_launch", "walk_launch", "splash");
        }
    }

    private void startMainActivity() {
        startActivity(new SingleTopIntent(this, MainActivity.class));
        // Finishing removes the splash from the back stack, so pressing Back in MainActivity does
        // not return here.
        finish();
    }
}
