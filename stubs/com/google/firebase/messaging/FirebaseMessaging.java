// Stand-in for the push service's topic client (firebase-messaging). No push server is reached
// from here: a subscription is only logged on the device.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        // Any topic name is accepted here, unlike firebase-messaging, which throws
        // IllegalArgumentException for names outside its allowed pattern.
        Log.i("FirebaseMessaging", "subscribed to topic " + topic);
    }
}
