/*
 * Base for tests that run the whole app under Robolectric: subclasses launch the manifest's
 * launcher activity, pump the main looper until background work reports back, and read what
 * reached the game through the log. After each test, static state that outlives Robolectric's
 * per-test application is reset, so every test starts like a fresh process.
 */
package com.callalin.devcat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.callalin.devcat.common.DLCService;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.callalin.npaccount.NXPActivityLifecycleCallbackManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Android runs it: the manifest's Application, the launcher activity, services bound
 * through ShadowServiceBinding.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceBinding.class)
public abstract class RunningApp {

    /** Robolectric keeps static state between tests; a new process would start without it. */
    @After
    public void endProcess() throws Exception {
        // Reaches the relay's private static instance field by name; renaming that field makes
        // every test's teardown throw NoSuchFieldException.
        java.lang.reflect.Field relay = NXPActivityLifecycleCallbackManager.class.getDeclaredField("instance");
        relay.setAccessible(true);
        relay.set(null, null);
        // Reset so a pause left by one test does not silence the next.
        DLCService.IsPaused = false;
    }

    /** Launches the activity the launcher would start. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the manifest; with none, intent is null and the next
        // line throws NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, post-create, resume and visible, so the activity is fully
        // running on return.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Idle once before the first check so work already queued on the main thread counts.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Background threads post to the main looper, whose queued tasks run only when idled
            // here; the sleep gives those threads time between idles.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Rechecks after the deadline so a condition met on the last idle still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** What the game's objects received, as "object.method: message". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps entries for the whole test, so the list grows with each run and callers
        // count or index into it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
