/*
 * Checks the manifest wiring: the Application subclass runs, the relay it registers forwards the
 * launcher activity's start events to an observer added before launch, and NPAccount logs the
 * activity's creation first.
 */
package com.callalin.devcat.marvelbattlelines_dev;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.callalin.devcat.RunningApp;
import com.callalin.devcat.marvelbattlelines.MarvelBattleLinesApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXPActivityLifecycleCallbackManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends RunningApp {

    @Test
    public void appStartsAndLaunchesTheActivity() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MarvelBattleLinesApplication);
        final List<String> events = new ArrayList<>();
        // Added before launch, so the observer sees created, started and resumed; the other events
        // do not fire since the activity stays resumed.
        NXPActivityLifecycleCallbackManager.getInstance().addActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { events.add("created " + a.getClass().getName()); }
            public void onActivityStarted(Activity a) { events.add("started"); }
            public void onActivityResumed(Activity a) { events.add("resumed"); }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });

        Activity activity = launch().get();

        assertTrue(activity instanceof MarvelBattleLinesActivity);
        assertEquals("[created " + MarvelBattleLinesActivity.class.getName() + ", started, resumed]", events.toString());
        // Index 0: the creation entry is NPAccount's first log line in this test.
        assertEquals("onActivityCreated " + MarvelBattleLinesActivity.class.getName(),
                ShadowLog.getLogsForTag(NPAccount.TAG).get(0).msg);
    }
}
