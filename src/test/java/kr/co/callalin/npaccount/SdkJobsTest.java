/*
 * Exercises the SDK pieces inside the launched app: the custom web view manager's show, move, load
 * and close cycle, a page closing its own window, the web info builder's rules, server URL
 * switching, and the activity and application lifecycle relays. The web view manager is a
 * singleton shared across tests, and a shadow WebView records POST bodies so posts can be checked.
 * Results reach a listener that records only each result's class name, so tests compare sequences
 * of those names.
 */
package kr.co.callalin.npaccount;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.callalin.core.android.NXPApplictaionLifeCycleManager;
import com.callalin.core.requestpostman.constants.NXToyServerURL;
import com.callalin.core.requestpostman.constants.NXToyServerURL.ServerEnvironments;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.devcat.RunningApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.mdev.android.web.NXPWebSchemeActionListener;
import kr.co.callalin.npaccount.board.NXPCustomWebViewManager;
import kr.co.callalin.toy.android.ui.board.view.NXPCustomWebView;
import kr.co.callalin.toy.listener.NPListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK parts' jobs, called inside the running app. */
@Config(shadows = SdkJobsTest.ShadowPostingWebView.class)
public class SdkJobsTest extends RunningApp {
    /** Plays the WebView's part in a POST: keeps what was posted. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * Set by postUrl to the URL and body joined by a space; null until a POST is made.
         */
        String posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Replaces the real post, so nothing is loaded; the body bytes are decoded with the
            // default charset.
            posted = url + " " + new String(postData);
        }
    }

    /**
     * Shared singleton; each test that shows a view closes it, directly or through the page.
     */
    private final NXPCustomWebViewManager webs = NXPCustomWebViewManager.getInstance();
    private final List<String> results = new ArrayList<>();
    private final NPListener listener = new NPListener() {
        @Override
        public void onResult(NXToyResult result) {
            results.add(result.getClass().getSimpleName());
        }
    };

    private static List<NXPCustomWebView> webViews(Activity activity) {
        // Only direct children of the decor view are searched, which is where the manager adds its
        // view.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        List<NXPCustomWebView> found = new ArrayList<>();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof NXPCustomWebView) {
                found.add((NXPCustomWebView) decor.getChildAt(i));
            }
        }
        return found;
    }

    private static void assertMargins(NXPCustomWebView view, int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Margins compared as one concatenated string, so a failure shows all four at once.
        assertEquals(Integer.toString(left) + top + right + bottom,
                Integer.toString(p.leftMargin) + p.topMargin + p.rightMargin + p.bottomMargin);
    }

    @Test
    public void customWebViewShowsMovesLoadsAndCloses() throws Exception {
        Activity activity = launch().get();

        // Rect fields map to margins: left 10, top 20, right 30, bottom 40.
        webs.show(activity, new Rect(10, 20, 30, 40), listener);
        NXPCustomWebView view = webViews(activity).get(0);
        assertMargins(view, 10, 20, 30, 40);
        // A second show reuses the attached view and only updates its margins.
        webs.show(activity, new Rect(1, 2, 3, 4), listener);
        assertEquals(Collections.singletonList(view), webViews(activity));
        assertMargins(view, 1, 2, 3, 4);
        assertTrue(webs.isShowing());

        ShadowPostingWebView web = Shadow.extract(view);
        // Null post data loads by GET, seen as the shadow's last loaded URL.
        webs.goUrl("https://page.example/notice", null, listener);
        assertEquals("https://page.example/notice", web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(view, "https://page.example/notice");
        // Non-null post data goes through postUrl, which the shadow records.
        webs.goUrl("https://page.example/form", "id=7", listener);
        assertEquals("https://page.example/form id=7", web.posted);
        web.getWebViewClient().onReceivedError(view, -2, "host lookup", "https://page.example/form");
        // Four results in call order: two for the shows, two for the goUrl calls.
        assertEquals("[NXShowCustomWebResult, NXShowCustomWebResult, NXPGoUrlCustomWebResult, NXPGoUrlCustomWebResult]",
                results.toString());
        assertFalse(webs.canGoBack());

        // Close detaches the view, destroys it and reports a close result.
        webs.close(listener);
        assertTrue(webViews(activity).isEmpty());
        assertTrue(web.wasDestroyCalled());
        assertFalse(webs.isShowing());
        // goUrl after close still answers with a goUrl result, at index 5, with no view showing.
        webs.goUrl("https://page.example/late", null, listener);
        assertEquals("[NXCloseCustomWebResult, NXPGoUrlCustomWebResult]", results.subList(4, 6).toString());
    }

    @Test
    public void pageClosingItsWindowDetachesTheWebView() throws Exception {
        Activity activity = launch().get();
        // A null listener is accepted; no results are collected here.
        webs.show(activity, new Rect(), null);
        NXPCustomWebView view = webViews(activity).get(0);

        // Plays the page calling window.close: the view's close listener makes the manager detach
        // and destroy it.
        shadowOf(view).getWebChromeClient().onCloseWindow(view);

        assertTrue(webViews(activity).isEmpty());
        assertFalse(webs.isShowing());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void webInfoHeadersDropEarlierPostDataAndSchemeActionsAppend() {
        NXPWebSchemeActionListener first = new NXPWebSchemeActionListener() { };
        NXPWebSchemeActionListener second = new NXPWebSchemeActionListener() { };
        // setHeaders after setPostData clears the post data.
        NXPWebInfo dropped = new NXPWebInfo.Builder("https://page.example").setPostData("a=1")
                .setHeaders(Collections.singletonMap("k", "v")).build();
        // Post data set after the headers survives.
        NXPWebInfo info = new NXPWebInfo.Builder("https://page.example").setHeaders(Collections.singletonMap("k", "v"))
                .setPostData("a=1").addScheme("game://close", first).addScheme("game://buy", second).build();

        assertNull(dropped.getPostData());
        assertEquals("a=1", info.getPostData());
        assertEquals("v", info.getHeaders().get("k"));
        assertEquals("game://close", info.getSchemeActions().get(0).getScheme());
        assertSame(second, info.getSchemeActions().get(1).getSchemeActionListener());
        // addScheme appends and keeps the order of the calls.
        assertEquals(2, info.getSchemeActions().size());
    }

    @Test
    public void serverUrlsFollowTheEnvironmentLiveByDefault() {
        // Static environment, Live until changed.
        assertEquals(ServerEnvironments.Live, NXToyServerURL.getServerEnvironments());
        List<String> urls = new ArrayList<>();
        // values() order fixes the order of the expected list below.
        for (ServerEnvironments environment : ServerEnvironments.values()) {
            NXToyServerURL.setServerEnvironments(environment);
            urls.add(NXToyServerURL.getWebshopServerURL() + " " + NXToyServerURL.getPageServerURL());
        }
        // Restores the default, since the static setting would otherwise carry into later tests.
        NXToyServerURL.setServerEnvironments(ServerEnvironments.Live);
        assertEquals("[https://shop.mp.publisher.example https://m-page.publisher.example, "
                + "http://alpha-shop.mp.publisher.example http://alpha-page.mp.publisher.example, "
                + "https://dev-shop.mp.publisher.example https://mt-page.publisher.example, "
                + "http://alpha-page.mp.publisher.example http://alpha-page.mp.publisher.example]", urls.toString());
    }

    @Test
    public void activityLifecycleObserversGetEachEventOnceUntilRemoved() throws Exception {
        final List<String> events = new ArrayList<>();
        Application.ActivityLifecycleCallbacks observer = new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { events.add("created"); }
            public void onActivityStarted(Activity a) { events.add("started"); }
            public void onActivityResumed(Activity a) { events.add("resumed"); }
            public void onActivityPaused(Activity a) { events.add("paused"); }
            public void onActivityStopped(Activity a) { events.add("stopped"); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { events.add("saved"); }
            public void onActivityDestroyed(Activity a) { events.add("destroyed"); }
        };
        NXPActivityLifecycleCallbackManager relay = NXPActivityLifecycleCallbackManager.getInstance();
        relay.addActivityLifecycleCallbacks(observer);
        // Added twice, yet each event is recorded once: a duplicate add has no effect.
        relay.addActivityLifecycleCallbacks(observer);

        ActivityController<? extends Activity> controller = launch();
        // Runs the remaining lifecycle steps so every callback fires once.
        controller.pause().stop().saveInstanceState(new Bundle()).destroy();
        relay.removeActivityLifecycleCallbacks(observer);
        // After removal, the second launch adds no events.
        launch();

        assertEquals("[created, started, resumed, paused, stopped, saved, destroyed]", events.toString());
    }

    @Test
    public void applicationCallbacksRunInOrderOnCreateUnlessRemoved() {
        final List<String> calls = new ArrayList<>();
        final Application app = RuntimeEnvironment.getApplication();
        NXPApplictaionLifeCycleManager manager = NXPApplictaionLifeCycleManager.getInstance();
        NXPApplictaionLifeCycleManager.ApplicationLifecycleCallbacks[] callbacks = new NXPApplictaionLifeCycleManager.ApplicationLifecycleCallbacks[3];
        for (int i = 0; i < 3; i++) {
            final int n = i;
            // Records the index and whether the callback got this application.
            callbacks[i] = application -> calls.add(n + (application == app ? " app" : " other"));
            manager.addApplicationLifecycleCallbacks(callbacks[i]);
        }
        // A null callback is accepted and skipped when onCreate runs.
        manager.addApplicationLifecycleCallbacks(null);
        manager.removeApplicationLifeCycleCallbacks(callbacks[1]);

        // Calling onCreate again runs the remaining callbacks in the order added: 0 then 2.
        app.onCreate();
        // Removed afterwards so the singleton does not keep them for later tests.
        manager.removeApplicationLifeCycleCallbacks(callbacks[0]);
        manager.removeApplicationLifeCycleCallbacks(callbacks[2]);

        assertEquals("[0 app, 2 app]", calls.toString());
    }
}
