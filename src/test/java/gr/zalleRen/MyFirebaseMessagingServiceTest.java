/*
 * Robolectric tests start the app's Firebase services with the intent actions the stub services
 * react to. They check the notification each push posts, the activity its tap would open, and the
 * line logged on a token refresh.
 */
package gr.zalleRen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import gr.TestSupport;
import gr.obtedex.InboxWebView;
import gr.obtedex.MainActivity;
import gr.obtedex.PromotionsWebView;
import gr.welnenia.smartmobiles.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private static final String INBOX_KEY = "SERVER_LOCATION_FOR_\u0399\u039d\u0392\u039f\u03a7";
    private final Context context = RuntimeEnvironment.getApplication();

    // the push arrives with these keys; returns what tapping its notification starts
    private Intent push(String... keysAndValues) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The stub service turns the intent's extras into a RemoteMessage; the TITLE and BODY keys
        // become its notification part, and every other key becomes data.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        // Reads the notification posted under id 0 after this push, then returns the intent saved
        // in its content PendingIntent.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Offer", notification.extras.getString(Notification.EXTRA_TITLE));
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messageBecomesANotificationThatOpensTheScreenItsKeysChoose() {
        // A promotionID in the data part opens PromotionsWebView.
        assertEquals(PromotionsWebView.class.getName(),
                push("promotionID", "7", "title", "Offer", "body", "Two for one").getComponent().getClassName());
        // A message with a notification part opens MainActivity, and so does the data-only
        // title/body push on the next line.
        assertEquals(MainActivity.class.getName(),
                push(RemoteMessage.TITLE, "Offer", RemoteMessage.BODY, "Welcome").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), push("title", "Offer", "body", "Welcome").getComponent().getClassName());

        // The stored card's phone, 6900000001, is what the inbox page address must end with.
        TestSupport.storeCard("1001", "Anna", "6900000001");
        String inboxUrl = context.getString(R.string.inboxUrlLocation);
        // An earlier inbox push is sent first; the screen opened from the later tap must load the
        // later push's address with the phone appended.
        push(INBOX_KEY, inboxUrl + "old=", "title", "Offer", "body", "Earlier message");
        Intent tap = push(INBOX_KEY, inboxUrl, "title", "Offer", "body", "New message");
        InboxWebView inbox = Robolectric.buildActivity(InboxWebView.class, tap).setup().get();
        assertEquals(inboxUrl + "6900000001", shadowOf((WebView) inbox.findViewById(R.id.iboxwebView)).getLastLoadedUrl());
    }

    @Test
    public void tokenRefreshReadsTheToken() {
        // The stub service calls onTokenRefresh on every start, so one startCommand is enough to
        // get the log line.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);

        assertEquals("Refreshed token", ShadowLog.getLogsForTag("MyFirebaseIIDService").get(0).msg);
    }
}
