package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity (the engine can't be had here): a plain Activity that
 * runs no game.
 */
public class UnityPlayerActivity extends Activity {
}
