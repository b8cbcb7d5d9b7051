// Stand-in for the push service's token holder (firebase-iid): the token is made on this device,
// once a process, as a random id.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * This stub never gives null, unlike firebase-iid, which gives null until its token is ready.
     */
    public String getToken() {
        return token;
    }
}
