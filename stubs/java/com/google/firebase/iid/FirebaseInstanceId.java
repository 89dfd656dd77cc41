package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id (an outside push service): one token for this install.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    /**
     * Drawn anew each process start, unlike Firebase's stored token.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
