package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance ID, which needs Google's servers: the token is made once per
 * process, at random.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
