/*
 * Builds each token locally; the real class fetches it from Google's servers.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Firebase instance ids (served, but a token needs Google Play services and Google's
 * servers, which can't be had): getToken issues a new token for the sender id and scope, made of
 * them and a random part.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return scope.toLowerCase() + ":" + senderId + ":" + UUID.randomUUID();
    }
}
