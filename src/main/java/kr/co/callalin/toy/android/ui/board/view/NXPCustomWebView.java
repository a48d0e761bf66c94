/*
 * Wraps a WebView so page events reach plain callbacks: a WebViewClient forwards finished loads
 * and load errors to the listener given with the latest loadUrl, and a WebChromeClient forwards a
 * window close to the close listener. Both listeners are fields checked for null at each event, so
 * events that arrive before one is set are dropped. Each load request replaces the load listener,
 * so only the latest caller hears later events. clear ends the view's life, and the view must not
 * be used after it.
 */
package kr.co.callalin.toy.android.ui.board.view;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view NXPCustomWebViewManager shows over the game. It reports each load to its
 * NXPCustomWebViewListener and a page closing its own window to its NXPCustomWebViewCloseListener.
 */
public class NXPCustomWebView extends WebView {

    public interface NXPCustomWebViewListener {
        void onLoadCompleted(String url);

        void onError(int errorCode, String description, String url);
    }

    /**
     * Told only when the page closes its own window, never by clear.
     */
    public interface NXPCustomWebViewCloseListener {
        void onEmptyWebView();
    }

    private NXPCustomWebViewListener listener;
    private NXPCustomWebViewCloseListener closeListener;

    public NXPCustomWebView(Activity activity) {
        super(activity);
        // window.close() from the page reaches onCloseWindow only with JavaScript on.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) {
                    listener.onLoadCompleted(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (listener != null) {
                    listener.onError(errorCode, description, failingUrl);
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                if (closeListener != null) {
                    closeListener.onEmptyWebView();
                }
            }
        });
    }

    public void setCloseListener(NXPCustomWebViewCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * GET when postData is null, else a POST of its bytes.
     */
    public void loadUrl(String url, String postData, NXPCustomWebViewListener listener) {
        // Replacing the field means a listener passed to an earlier call stops hearing events,
        // even those of the load it started; a null listener mutes reports.
        this.listener = listener;
        if (postData == null) {
            loadUrl(url);
        } else {
            // getBytes with no argument uses the platform default charset, so non-ASCII form data
            // is encoded that way.
            postUrl(url, postData.getBytes());
        }
    }

    /**
     * Stops loading and destroys the WebView.
     */
    public void clear() {
        // Stopping first ends any page load before destroy releases the view.
        stopLoading();
        destroy();
    }
}
