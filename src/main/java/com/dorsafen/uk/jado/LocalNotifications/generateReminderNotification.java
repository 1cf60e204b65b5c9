/*
 * Builds and posts the notification for one reminder. The constructor copies the title, text,
 * event id and image URL from the broadcast intent. doInBackground downloads the image as a bitmap
 * off the main thread, and onPostExecute builds a notification that opens the app's launcher
 * activity with the event id. The event id, parsed by eventIdToRequestCode, is both the
 * PendingIntent request code and the notification id.
 */
package com.dorsafen.uk.jado.LocalNotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dorsafen.uk.jado.R;
import com.dorsafen.uk.jado.config.ConfigProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class generateReminderNotification extends AsyncTask<String, Void, Bitmap> {

    private Context mContext;
    private String title, message, eventId, imageUrl;
    private int notificationId;

    /**
     * Finds the launcher activity's class through the package's launch intent, and returns null
     * when that class cannot be loaded.
     */
    public Class getMainActivityClass() {
        String packageName = mContext.getPackageName();
        Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
        String className = launchIntent.getComponent().getClassName();
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public generateReminderNotification(Context context, Intent intent) {
        mContext = context;
        title = intent.getStringExtra("title");
        message = intent.getStringExtra("text");
        eventId = intent.getStringExtra("eventId");
        imageUrl = intent.getStringExtra("imageUrl");
        // Computed here so the notification is posted under the same number the alarm used as its
        // request code.
        notificationId = LocalNotificationController.eventIdToRequestCode(eventId);
    }

    @Override
    protected Bitmap doInBackground(String... page) {
        try {

           URL url = new URL(imageUrl);
           HttpURLConnection connection = (HttpURLConnection) url.openConnection();
           try {
               connection.setDoInput(true);
               connection.connect();
               InputStream input = connection.getInputStream();
               try {
                   // decodeStream gives null when the data is not an image. The finally blocks
                   // close the stream and the connection in every case.
                   return BitmapFactory.decodeStream(input);
               } finally {
                   input.close();
               }
           } finally {
               connection.disconnect();
           }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the main thread after the download; bitmap may be null.
        super.onPostExecute(bitmap);

        Class mainActivityClass = this.getMainActivityClass();

        Intent intent = new Intent(mContext, mainActivityClass);
        intent.putExtra("eventId", eventId);

        PendingIntent pendingIntent = PendingIntent.getActivity(
            mContext,
            LocalNotificationController.eventIdToRequestCode(eventId),
            intent,
            PendingIntent.FLAG_ONE_SHOT
        );

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, LocalNotificationController.NOTIFICATION_CHANNEL);

        builder.setContentTitle(title)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .setLargeIcon(bitmap)
                .setAutoCancel(true);

        // Colour the notification icon
        JSONObject config = ConfigProvider.getFileAsJson("platformconfig");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            try {
                // Any failure here, such as a missing config, a missing key or a colour that
                // cannot be parsed, falls back to the black colour resource.
                String primaryColourString = (String) ((JSONObject) config.get("colourTheme")).get("primary");
                builder.setColor(Color.parseColor(primaryColourString));
            } catch (Exception error) {
                error.printStackTrace();
                builder.setColor(ContextCompat.getColor(mContext, R.color.black));
            }
        }

        // Devices API level >= 26 require that you assign your notification to a channel
        if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(LocalNotificationController.NOTIFICATION_CHANNEL, "Event Reminders", importance);
            // Creating a channel that already exists does not change its importance, so this can
            // run for every reminder.
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(LocalNotificationController.NOTIFICATION_CHANNEL);
        }

        // Show Notification
        Notification notification = builder.build();
        // Posting again with the same id replaces the earlier notification for that event.
        notificationManager.notify(notificationId, notification);
    }

}
