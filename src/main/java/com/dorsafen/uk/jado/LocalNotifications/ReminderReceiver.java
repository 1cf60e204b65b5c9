/*
 * Receives the reminder alarm broadcast and hands its intent to generateReminderNotification,
 * which loads the image in the background before posting the notification.
 */
package com.dorsafen.uk.jado.LocalNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver  {
    String TAG = "ReminderReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        generateReminderNotification r = new generateReminderNotification(context, intent);
        r.execute();
    }
}
