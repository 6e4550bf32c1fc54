/*
 * Receives push data messages, saves each one to the local notifications table as unread, then
 * shows a system notification that opens it. onMessageReceived copies the payload's id, title,
 * content and timestamp into a map, hands that map to DatabaseManager, then to showNotification.
 * showNotification capitalises the text, builds a PendingIntent that opens two activities, and
 * posts the notification under the message id. The same map keys link the two steps, so renaming
 * one means changing both.
 */
package com.sylavex.rgpv.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;

import api.stupidsid.studyresources.activities.ViewNotificationsActivity;
import api.stupidsid.studyresources.database.DatabaseManager;
import api.stupidsid.studyresources.utils.LogUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sylavex.rgpv.MainActivity;
import api.stupidsid.studyresources.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MessageService extends FirebaseMessagingService {

    /**
     * Created in showNotification only on Android 8.0 and later, and registered there before
     * posting; on older versions it stays null and is never used.
     */
    NotificationChannel channel;
    String channelId = "channel_01";
    String channelName = "api";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtils.LOGD("SS", "From: " + remoteMessage.getFrom());
        LogUtils.LOGD("SS", "Notification Message Body: " + remoteMessage.getData());
        Map<String, String> messageData = remoteMessage.getData();

        HashMap<String, String> notificationData = new HashMap<>();
        // Each of the four payload keys must be present, since calling toString on a missing value
        // throws NullPointerException before anything is stored.
        notificationData.put("notif_id", messageData.get("id").toString());
        notificationData.put("notif_title", messageData.get("title").toString());
        notificationData.put("notif_content", messageData.get("content").toString());
        notificationData.put("notif_time", messageData.get("timestamp").toString());
        // "1" marks the stored row as unread.
        notificationData.put("notif_unread", "1");

        // Store notifications in database
        DatabaseManager databaseManager = new DatabaseManager(this);
        databaseManager.insertNotifications(notificationData);

        /**
         * Create a notification to tel the user about it
         * Connecting the notification to an intent in the app
         */
        showNotification(notificationData);

    }

    private void showNotification(HashMap<String, String> data) {

        // The builder below always receives channelId; platforms older than 8.0 ignore it, so only
        // newer ones need the channel object.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.app_logo)
                .setAutoCancel(true)
                .setLights(ContextCompat.getColor(this, R.color.colorPrimary), 1000, 1000)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setPriority(129)
                .setDefaults(Notification.DEFAULT_ALL);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(this, MainActivity.class);

        String title = data.get("notif_title");
        // Only the first character is upper-cased, so "exam results" becomes "Exam results"; an
        // empty title or content makes substring throw.
        String finalTitle = title.substring(0, 1).toUpperCase(Locale.ENGLISH) + title.substring(1);

        String content = data.get("notif_content");
        String finalContent = content.substring(0, 1).toUpperCase(Locale.ENGLISH) + content.substring(1);
        // Trims the plain text after HTML is stripped, so tags do not count toward the 30
        // characters; 45 visible characters become 30 plus "...". The expanded view shows it whole.
        String trimmedContent = toSpanned(finalContent).toString();
        if(trimmedContent.length() > 30) {
            trimmedContent = trimmedContent.substring(0,30) + "...";
        }

        Intent subIntent = new Intent(this, ViewNotificationsActivity.class);
        subIntent.putExtra("content", finalContent);
        subIntent.putExtra("title", finalTitle);
        subIntent.putExtra("id", data.get("notif_id"));


        // Opening the notification starts MainActivity with ViewNotificationsActivity on top, so
        // Back returns to the main screen. The request code is the message id, so each
        // notification keeps its own PendingIntent and opens its own message.
        PendingIntent pendingIntent = PendingIntent.getActivities(this, Integer.parseInt(data.get("notif_id")), new Intent[]{resultIntent, subIntent}, PendingIntent.FLAG_UPDATE_CURRENT);

        // This setSmallIcon call replaces the app_logo icon set when the builder was created.
        mBuilder
                .setContentTitle(toSpanned(finalTitle))
                .setContentText(trimmedContent)
                .setOngoing(false)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(toSpanned(finalContent))
                        .setBigContentTitle(toSpanned(finalTitle)))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_library_app_notification)
                .setWhen(parseTimestamp(data.get("notif_time")));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On 8.0 and later the channel must be registered before notify, or the system drops
            // the notification.
            mNotificationManager.createNotificationChannel(channel);
        }

        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The message id is also the notification id, so a later message with the same id replaces
        // the one already shown.
        mNotificationManager.notify(Integer.parseInt(data.get("notif_id")), notification);

    }

    /**
     * Parses with the pattern in server_date_format under the default locale; if parsing fails, 0
     * is returned and setWhen shows the epoch time instead of failing.
     */
    private long parseTimestamp(String strDate) {
        long finalTimestamp = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.server_date_format));
        try {
            finalTimestamp = dateFormat.parse(strDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return finalTimestamp;
    }

    private Spanned toSpanned(String htmlString) {
        // FROM_HTML_MODE_LEGACY on Android 7.0 and later gives the same line-break handling as the
        // single-argument call used on older versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(htmlString);
    }

}
