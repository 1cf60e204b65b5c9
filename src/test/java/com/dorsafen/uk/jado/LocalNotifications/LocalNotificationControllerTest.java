/*
 * Schedules reminders through LocalNotificationController and inspects the shadow alarm manager.
 * It then fires one reminder by hand and inspects the shadow notification manager. One test
 * follows a reminder from alarm to notification to the intent its tap sends. The other checks that
 * removing one reminder by event id leaves the other scheduled, with a receiver registered for its
 * broadcast.
 */
package com.dorsafen.uk.jado.LocalNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dorsafen.uk.jado.MainActivity;
import com.dorsafen.uk.jado.TestHost;
import com.facebook.react.ReactInstanceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationControllerTest {

    @Test
    public void remindsAtTheGivenSecondWithATapThatOpensTheEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReactInstanceManager host = TestHost.start();
        // The fifth argument is in seconds since the epoch and the last is the event id, so
        // 2000000000 s becomes an alarm at 2000000000000 ms.
        host.call("LocalNotificationController", "createLocalRemindNotification",
                "[\"Final\", \"\", \"Starts in 5 minutes\", \"\", 2000000000, \"4072\"]");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(2000000000000L, alarm.getTriggerAtMs());

        // The alarm goes off: Android hands its intent to the receiver that the intent names.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new ReminderReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The notification is looked up under the event id as a number, 4072.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4072);
        assertEquals("Final", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // A tap opens MainActivity with the event id as its eventId extra, the intent
        // MainActivityTest boots with for a reminder tap.
        assertEquals(new ComponentName(app, MainActivity.class), tap.getComponent());
        assertEquals("4072", tap.getStringExtra("eventId"));

        host.call("LocalNotificationController", "removeLocalRemindNotification", "[\"4072\"]");
        // Removing with the same id cancels the alarm, so none is left scheduled.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void removingOneReminderLeavesTheOthersToFire() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReactInstanceManager host = TestHost.start();
        host.call("LocalNotificationController", "createLocalRemindNotification",
                "[\"Final\", \"\", \"Starts in 5 minutes\", \"\", 2000000000, \"4072\"]");
        host.call("LocalNotificationController", "createLocalRemindNotification",
                "[\"Semi-final\", \"\", \"Starts in 5 minutes\", \"\", 2000000600, \"4073\"]");
        host.call("LocalNotificationController", "removeLocalRemindNotification", "[\"4072\"]");

        // With 4072 removed, the next alarm is the one for 4073, 600 s later.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("4073", fired.getStringExtra("eventId"));
        // The alarm's broadcast still has a receiver to reach.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(fired, 0).size());
    }
}
