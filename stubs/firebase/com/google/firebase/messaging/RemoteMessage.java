// Stand-in for Firebase's RemoteMessage: made from a push intent's extras, whose TITLE and BODY
// keys are the notification part and whose other keys are the data part.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    /**
     * Keys of this stub only; Firebase's RemoteMessage defines no such fields.
     */
    public static final String TITLE = "notification.title", BODY = "notification.body";
    private final Map<String, String> data = new HashMap<>();
    private Notification notification;

    public RemoteMessage(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                data.put(key, extras.getString(key));
            }
        }
        if (data.containsKey(TITLE) || data.containsKey(BODY)) {
            notification = new Notification(data.remove(TITLE), data.remove(BODY));
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    // null for a data-only message
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title, body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
