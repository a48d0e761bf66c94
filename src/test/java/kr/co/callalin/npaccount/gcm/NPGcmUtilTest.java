/*
 * Checks NPGcmUtil's registration under Robolectric: each test installs the Play services package
 * or not, calls gcmInit, waits for the listener's result codes, then reads the stored token. The
 * push-service version is a static field shared across tests and set by reflection.
 */
package kr.co.callalin.npaccount.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.callalin.devcat.RunningApp;
import com.google.android.gms.common.ConnectionResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.callalin.npaccount.listener.NPGCMListener;
import kr.co.callalin.npaccount.push.NXPPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push-token registration, with Google Play services installed or not. */
public class NPGcmUtilTest extends RunningApp {
    /**
     * A copy-on-write list lets waitFor poll the size while the listener appends results from
     * registration's callback.
     */
    private final List<Integer> results = new CopyOnWriteArrayList<>();
    /**
     * Held in a field, so this listener stays reachable for the whole test, unlike the one the
     * last test passes.
     */
    private final NPGCMListener listener = results::add;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = launch().get();
    }

    @After
    public void resetPushService() throws Exception {
        // Static state outlives a test, so each test ends on version 2, under which tokens start
        // with fcm rather than gcm.
        setPushServiceVersion(2);
    }

    /** The SDK's push settings choose the service; here the test plays that part. */
    private static void setPushServiceVersion(int version) throws Exception {
        java.lang.reflect.Field field = NXPPush.class.getDeclaredField("pushServiceVersion");
        field.setAccessible(true);
        field.set(null, version);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * expectedResults counts every result so far in the test, so a second registration waits for
     * 2; the newest must be 0, ConnectionResult.SUCCESS.
     */
    private void register(String senderId, int expectedResults) throws Exception {
        assertTrue(NPGcmUtil.gcmInit(activity, senderId, listener));
        waitFor(() -> results.size() == expectedResults);
        assertEquals(0, (int) results.get(expectedResults - 1));
    }

    @Test
    public void withoutPlayServicesNothingRegisters() {
        assertFalse(NPGcmUtil.gcmInit(activity, "1234", listener));
        install("com.android.vending");
        assertFalse(NPGcmUtil.gcmInit(activity, "1234", listener));

        // Each refused call still reports 1, ConnectionResult.SERVICE_MISSING; the Play Store
        // package alone does not count as Play services.
        assertEquals("[1, 1]", results.toString());
        assertEquals("", NPGcmUtil.getPushToken(activity));
    }

    @Test
    public void registersThroughFcmOrGcmStoresTheTokenAndReusesIt() throws Exception {
        install("com.google.android.gms");

        register("1234", 1);
        String fcm = NPGcmUtil.getRegistrationId(activity);
        assertTrue(fcm, fcm.startsWith("fcm:1234:"));
        // A second registration reuses the stored token instead of issuing another.
        register("1234", 2);
        assertEquals(fcm, NPGcmUtil.getPushToken(activity));

        NPGcmUtil.clearRegistrationId(activity);
        assertEquals("", NPGcmUtil.getRegistrationId(activity));
        // After clearing, version 1 sends registration down the gcm path.
        setPushServiceVersion(1);
        register("1234", 3);
        assertTrue(NPGcmUtil.getPushToken(activity).startsWith("gcm:1234:"));
    }

    @Test
    public void aTokenFromAnotherAppVersionIsDroppedAndRegisteredAgain() throws Exception {
        install("com.google.android.gms");
        activity.getSharedPreferences("NPAccountGCMPref", Context.MODE_PRIVATE).edit()
                .putString(NPGcmUtil.PROPERTY_REG_ID, "old").putInt("appVersion", 0).commit();
        assertEquals("", NPGcmUtil.getRegistrationId(activity));
        assertEquals("old", NPGcmUtil.getPushToken(activity));

        assertTrue(NPGcmUtil.gcmInit(activity, "1234"));
        waitFor(() -> !NPGcmUtil.getRegistrationId(activity).isEmpty());
        assertNotEquals("old", NPGcmUtil.getPushToken(activity));
    }

    @Test
    public void aRegistrationThatFailsStoresNothingAndReportsTheError() throws Exception {
        install("com.google.android.gms");

        // An empty sender id makes both token stubs throw; gcmInit reports that as NETWORK_ERROR
        // and stores nothing.
        assertTrue(NPGcmUtil.gcmInit(activity, "", listener));
        waitFor(() -> results.size() == 1);

        assertEquals(ConnectionResult.NETWORK_ERROR, (int) results.get(0));
        assertEquals("", NPGcmUtil.getPushToken(activity));
    }

    @Test
    public void aListenerOnlyTheRegistrationHoldsStillGetsTheResult() throws Exception {
        install("com.google.android.gms");
        PausedExecutorService background = new PausedExecutorService();
        // Holds the registration's background work until runAll, so collection can be requested
        // while only the pending task refers to the listener.
        ShadowPausedAsyncTask.overrideExecutor(background);

        assertTrue(NPGcmUtil.gcmInit(activity, "1234", code -> results.add(code)));
        waitFor(background::hasQueuedTasks);
        // Only a request to collect; a listener held weakly could vanish here and no result would
        // arrive.
        System.gc();
        background.runAll();
        waitFor(() -> results.size() == 1);

        assertEquals(0, (int) results.get(0));
    }
}
