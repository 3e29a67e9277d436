/*
 * Handles incoming push messages. It reads type, title, message and expiry date from the data
 * bundle, stores offers and notifications through DatabaseHandler with a minute-precision
 * timestamp, records an analytics event marking the message as topic-based or targeted, and posts
 * a status-bar notification. A message with "imageUrl" goes through the inner AsyncTask, which
 * downloads the picture off the main thread and then posts a big-picture notification; other
 * messages get a big-text notification at once. Both kinds use notification id 5559, so each new
 * one replaces the one shown before.
 */
package com.calvoro.passenger.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GcmListenerService;
import com.calvoro.passenger.R;
import com.calvoro.passenger.activities.GetTaxiMapsActivity;
import com.calvoro.passenger.activities.NotificationsActivity;
import com.calvoro.passenger.app.AppController;
import com.calvoro.passenger.bean.CalvoRoNotification;
import com.calvoro.passenger.db.DatabaseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = MyGcmListenerService.class.getSimpleName();
    //Analytics
    private Tracker mTracker;
    private DatabaseHandler databaseHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtain the shared Tracker instance.
        AppController analyticsApplication = (AppController) getApplication();
        mTracker = analyticsApplication.getDefaultTracker();
        // The tracker is set only here, and onMessageReceived uses it without a null check; this
        // works because onCreate runs before any message is delivered.
        mTracker.enableAdvertisingIdCollection(true);
        // Initialize the db handler
        databaseHandler = new DatabaseHandler(this);
    }
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String type = data.getString("type");
        String title = data.getString("title");
        String expiryDate = data.getString("expiryDate");
        String message = data.getString("message");

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        // Time is kept to the minute on a 24-hour clock in the default locale and time zone, so a
        // message at 9:05 pm is stamped with hour 21 and minute 05, without seconds.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String timestamp = timeStampFormat.format(new Date());

        // Add offers and notifications in the database
        if(type!=null && (type.equals("offer")||type.equals("notification"))){
            // Only the types "offer" and "notification" are stored; any other or missing type
            // skips the database but still produces a notification below. Each stored message
            // creates a fresh handler that replaces the one made in onCreate.
            CalvoRoNotification notification = new CalvoRoNotification(type, title, message, timestamp, expiryDate);
            databaseHandler = new DatabaseHandler(this);
            databaseHandler.addNotification(notification);
        }

        // Topic messages, such as those for the "/topics/global" subscription made in
        // RegistrationIntentService, have a sender starting with "/topics/" and are counted as
        // Bulk; every other sender counts as Targeted.
        if (from.startsWith("/topics/")) {
            /** Message received from some topic. */
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Notification")
                    .setAction("Bulk")
                    .setLabel("Bulk")
                    .build());
        } else {
            /** Normal downstream message. */
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Notification")
                    .setAction("Targeted")
                    .setLabel("Targeted")
                    .build());
        }
        // The presence of the key alone picks the picture path, even when its value is null or
        // empty. The download runs asynchronously, so this method returns before that notification
        // is posted.
        if(data.containsKey("imageUrl")){
            new generatePictureStyleNotification(this, title, message, data.getString("imageUrl")).execute();
        } else {
            sendNotification(title,message);
        }
    }

    private void sendNotification(String title, String message) {
        // Build the notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        // Implements back button with notification
        Intent resultIntent = new Intent(this, NotificationsActivity.class);
        // CLEAR_TOP closes any activities above an existing NotificationsActivity rather than
        // stacking another copy on top.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This ensures that navigating backward from the Activity leads out of the app to Home page
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the parent chain declared for GetTaxiMapsActivity in the manifest, and then
        // NotificationsActivity above it.
        stackBuilder.addParentStack(GetTaxiMapsActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_ONE_SHOT lets the content intent fire only once, and setAutoCancel dismisses the
        // notification on that tap.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(resultPendingIntent);
        //Get an instance of NotificationManager
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        //notificationID allows you to update the notification later on.
        Notification notification = mBuilder.build();
        // Vibration and sound are OR-ed into the defaults of the built notification, which keeps
        // any flags the builder already set.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;
        // The fixed id 5559 is shared with sendPictureNotification, so a new notification of
        // either kind replaces the current one.
        mNotificationManager.notify(5559, notification);
    }

    /**
     * Called from onPostExecute on the main thread. The bitmap is null when the download failed,
     * and it is passed unchanged to both the large icon and the big picture.
     */
    private void sendPictureNotification(Context context, String title, String message, Bitmap bitmap){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .setSummaryText(message));
        // Implements back button with notification
        Intent resultIntent = new Intent(this, NotificationsActivity.class);
        // The back stack and flags match sendNotification. The context parameter feeds only the
        // builder; the intents are built on this service.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This ensures that navigating backward from the Activity leads out of the app to Home page
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(GetTaxiMapsActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notificationManager.notify(5559, notification);
    }

    /**
     * From Lollipop onward the dp_transperent drawable is returned, and before that
     * calvoro_notification. The method is static, so it can be called without a service instance.
     */
    public static int getNotificationIcon() {
        boolean whiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return whiteIcon ? R.drawable.dp_transperent : R.drawable.calvoro_notification;
    }

    /**
     * A non-static inner class, so onPostExecute can call the outer service's
     * sendPictureNotification. The URL, title and message are fixed at construction, and execute()
     * is called with no parameters.
     */
    public class generatePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {

        private Context mContext;
        private String title, message, imageUrl;

        public generatePictureStyleNotification(Context context, String title, String message, String imageUrl) {
            super();
            this.mContext = context;
            this.title = title;
            this.message = message;
            this.imageUrl = imageUrl;
        }

        /**
         * Runs on a background thread, ignores params and uses the imageUrl field instead. A
         * malformed URL or an I/O failure is printed and yields null, and decodeStream also
         * returns null for data it cannot decode.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            InputStream in;
            try {
                URL url = new URL(this.imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                in = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(in);
                in.close();
                connection.disconnect();
                return myBitmap;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread once the download finishes, and forwards the result even
            // when it is null.
            super.onPostExecute(result);
            sendPictureNotification(mContext, title,message, result);
        }
    }
}
