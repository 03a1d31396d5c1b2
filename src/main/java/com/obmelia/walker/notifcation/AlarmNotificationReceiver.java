/*
 * Handles an alarm broadcast by asking WalkerNotificationManager to post the alarm notification;
 * the intent's contents are not read.
 */
package com.obmelia.walker.notifcation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AlarmNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }

        WalkerNotificationManager.INSTANCE.sendAlarmNotification(context);
    }
}
