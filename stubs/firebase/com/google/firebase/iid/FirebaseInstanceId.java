// Stand-in for Firebase's FirebaseInstanceId (Google's push service can't be had here): only the
// members the app calls.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    // the push token, made once when the app's process starts
    public String getToken() {
        // Never null here; Firebase's getToken gives null until a token exists.
        return token;
    }
}
