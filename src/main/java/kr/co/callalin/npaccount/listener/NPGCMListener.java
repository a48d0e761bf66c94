/*
 * Has a single abstract method, so callers may pass a lambda.
 */
package kr.co.callalin.npaccount.listener;

/**
 * Gets a ConnectionResult code when the push token check ends.
 */
public interface NPGCMListener {
    void onResult(int resultCode);
}
