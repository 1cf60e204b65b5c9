/*
 * Schedules and cancels reminder notifications from JavaScript. A reminder is an exact wake-up
 * alarm that broadcasts an intent to ReminderReceiver carrying the title, text, event id and image
 * URL. The event id, parsed as a number, is the PendingIntent request code, so scheduling and
 * cancelling for one id address the same alarm. generateReminderNotification reuses that number as
 * the notification id.
 */
package com.dorsafen.uk.jado.LocalNotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Calendar;

public class LocalNotificationController extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * These values equal the extra keys written in createLocalRemindNotification and read back in
     * generateReminderNotification.
     */
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_TEXT = "text";
    public static final String NOTIFICATION_EVENT_ID = "eventId";
    public static final String NOTIFICATION_IMAGE_URL = "imageUrl";

    /**
     * Used as the channel id when reminder notifications are built and when their channel is
     * created.
     */
    public static final String NOTIFICATION_CHANNEL = "com.dorsafen.uk.jado.LocalNotifications.NOTIFICATION_CHANNEL";
    public static final String EVENT_REMINDER = "com.dorsafen.uk.jado.LocalNotifications.EVENT_REMINDER";

    public static LocalNotificationController create(ReactApplicationContext context) {
        return new LocalNotificationController(context);
    }

    private LocalNotificationController(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        ReactApplicationContext context = getReactApplicationContext();
        context.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "LocalNotificationController";
    }

    private static void setReminder(Context context, Class<?> cls, Intent intent, Long time) {
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();
        // The receiver is enabled before scheduling so the alarm's broadcast can be delivered to
        // it.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        final int eventId = eventIdToRequestCode(intent.getStringExtra("eventId"));

        // With FLAG_UPDATE_CURRENT and a request code taken from the event id, scheduling the same
        // event again reuses the PendingIntent with the new extras, and AlarmManager replaces the
        // earlier alarm for it.
        PendingIntent pi = PendingIntent.getBroadcast(context, eventId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar = Calendar.getInstance();
        // time is treated as seconds since the epoch and is multiplied by 1000 to get epoch
        // milliseconds, so 1700000000 becomes 1700000000000.
        calendar.setTimeInMillis(time * 1000);
        // RTC_WAKEUP fires at that wall-clock time even when the device is asleep.
        alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
    }

    /**
     * Keeps the receiver component enabled so other pending reminder broadcasts still reach it;
     * only this event's alarm is cancelled.
     */
    private static void cancelReminder(Context context, Class<?> cls, int eventId) {
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        // This intent has no extras. PendingIntent matching ignores extras, so the same component
        // and request code find the one made by setReminder.
        Intent intent = new Intent(context, cls);
        PendingIntent sender = PendingIntent.getBroadcast(context, eventId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Both the alarm and the PendingIntent are cancelled, so no broadcast stays pending for
        // this event.
        alarmManager.cancel(sender);
        sender.cancel();
    }

    /**
     * Reads the id as decimal digits by subtracting 48 ('0') from each character; for example,
     * "407" gives 4, then 40, then 407.
     */
    public static int eventIdToRequestCode(String eventId) {
        int result = 0;
        for(int i = 0; i < eventId.length(); i++) {
            result = result * 10 + (eventId.charAt(i) - 48);
        }
        return result;
    }

    @ReactMethod
    public void createLocalRemindNotification(String title, String subtitle, String text, String image, int remindTimeMillis, String eventId) {
        Intent intent = new Intent(getCurrentActivity(), ReminderReceiver.class);
        intent.putExtra("eventId", eventId);
        intent.putExtra("text", text);
        intent.putExtra("title", title);
        intent.putExtra("imageUrl", image);

        // The int is boxed so it can be passed to setReminder, which reads it as seconds.
        Long alarmTime = new Long(remindTimeMillis);

        setReminder(getCurrentActivity(), ReminderReceiver.class, intent, alarmTime);
    }

    @ReactMethod
    public void removeLocalRemindNotification(String eventId) {
        int requestCode = eventIdToRequestCode(eventId);
        cancelReminder(getCurrentActivity(), ReminderReceiver.class, requestCode);
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
    }
}
