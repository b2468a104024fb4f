/*
 * Turns each incoming push message into a system notification. onMessageReceived keeps the
 * message's notification payload in a field and calls showNotification, which picks the screen to
 * open from the data keys. A promotionID opens PromotionsWebView; otherwise the key read into
 * inboxServerLocation opens InboxWebView with that value as an extra; otherwise MainActivity
 * opens. In the first two cases the title and body come from the data part, and the notification
 * id 0 is reused for every message.
 */
package gr.zalleRen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import gr.obtedex.InboxWebView;
import gr.obtedex.MainActivity;
import gr.obtedex.PromotionsWebView;
import gr.welnenia.smartmobiles.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Set on every message and read by the fallback branch; it holds the same value as the
     * notification parameter.
     */
    private RemoteMessage.Notification notification;
    private String Tag = "TagFromMessagingService";

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        notification = remoteMessage.getNotification();
        showNotification(remoteMessage.getNotification(), remoteMessage);
    }

    private void showNotification(RemoteMessage.Notification notification, RemoteMessage remoteMessage) {
        Intent intent;
        String promotionId = remoteMessage.getData().get("promotionID");
        String inboxServerLocation = remoteMessage.getData().get("SERVER_LOCATION_FOR_\u0399\u039d\u0392\u039f\u03a7");
        String notificationBodyFromDataPart;
        String notificationTitleFromDataPart;
        String contentTitle;
        String contentText;
        // The promotion key is checked first, so a message carrying both keys opens the promotion
        // screen. Here and in the inbox branch, toString() throws NullPointerException when the
        // data part lacks title or body.
        if (promotionId != null) {
            intent = new Intent(this, PromotionsWebView.class);
            notificationBodyFromDataPart = (remoteMessage.getData().get("body")).toString();
            notificationTitleFromDataPart = (remoteMessage.getData().get("title")).toString();
            contentTitle = remoteMessage.getData().get("title");
            contentText = remoteMessage.getData().get("body");
        } else if (inboxServerLocation != null) {
            intent = new Intent(this, InboxWebView.class);
            // The extra uses the same key as the data field, so the value goes out under the name
            // it arrived with.
            intent.putExtra("SERVER_LOCATION_FOR_\u0399\u039d\u0392\u039f\u03a7", inboxServerLocation);
            notificationBodyFromDataPart = (remoteMessage.getData().get("body")).toString();
            notificationTitleFromDataPart = (remoteMessage.getData().get("title")).toString();
            contentTitle = remoteMessage.getData().get("title");
            contentText = remoteMessage.getData().get("body");
        } else {
            // Without either key the text comes from the notification payload, or from the data
            // part for a data-only message, which has none.
            intent = new Intent(this, MainActivity.class);
            notificationBodyFromDataPart = notification != null ? notification.getBody() : remoteMessage.getData().get("body");
            notificationTitleFromDataPart = notification != null ? notification.getTitle() : remoteMessage.getData().get("title");
            contentTitle = notificationTitleFromDataPart;
            contentText = notificationBodyFromDataPart;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT: every notification shares one PendingIntent slot, and
        // it can be sent only once; FLAG_UPDATE_CURRENT puts the newest message's extras in it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The same channel id is passed to the builder on older versions too, where it is ignored.
        String channelId = getString(R.string.default_notification_channel_id);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.efarmogi);
        // The expanded view shows the same title and body as the collapsed one, with the full body
        // text instead of one truncated line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(notificationBodyFromDataPart);
        bigTextStyle.setBigContentTitle(notificationTitleFromDataPart);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.notification)
                        .setLargeIcon(icon)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(bigTextStyle);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Rivage title",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId(channelId);
        }

        // Id 0 for every message: a new notification replaces the one still shown instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
