package kr.co.callalin.mdev.android.web;

/**
 * The listener NXPWebInfo stores for a scheme action.
 */
public interface NXPWebSchemeActionListener {
}
