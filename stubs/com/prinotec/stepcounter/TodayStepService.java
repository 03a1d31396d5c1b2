// Stand-in for the step-counter library (com.prinotec.stepcounter, not the real one): a plain service that
// counts today's steps from the step-counter sensor and answers ISportStepInterface.
package com.prinotec.stepcounter;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TodayStepService extends Service implements SensorEventListener {
    private static final String KEY_DAY = "day";
    private static final String KEY_STEPS = "steps";
    private static final String KEY_LAST_COUNTER = "last_counter";

    private SharedPreferences store;
    private SensorManager sensorManager;

    private final ISportStepInterface.Stub binder = new ISportStepInterface.Stub() {
        @Override
        public int getCurrentTimeSportStep() {
            return todaySteps();
        }
    };

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** The stored count while it is today's; a new day starts at 0. */
    private int todaySteps() {
        return today().equals(store.getString(KEY_DAY, "")) ? store.getInt(KEY_STEPS, 0) : 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        store = getSharedPreferences("TodayStepService", MODE_PRIVATE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor counter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (counter != null) {
            sensorManager.registerListener(this, counter, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * The sensor gives the steps since boot. Today's count grows by the rise since the last reading; the
     * first reading and a lower one (after a reboot) only set the new baseline.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        int counter = (int) event.values[0];
        int last = store.getInt(KEY_LAST_COUNTER, -1);
        int steps = todaySteps() + (last >= 0 && counter >= last ? counter - last : 0);
        store.edit().putString(KEY_DAY, today()).putInt(KEY_STEPS, steps).putInt(KEY_LAST_COUNTER, counter).apply();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }
}
