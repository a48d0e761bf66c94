/*
 * Only logs messages, which Unity delivers to game objects.
 */
package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player (the engine can't be had here): UnitySendMessage logs what the
 * game's object would receive, under the tag "UnityPlayer", as "object.method: message".
 */
public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
