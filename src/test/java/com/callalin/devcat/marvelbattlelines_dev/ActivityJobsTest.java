/*
 * Drives the activity's native-call entry points the way the game would, against a local HTTP
 * server whose handler each test tunes. Every request is recorded by path, and a latch can hold
 * back one named file, or only the first request for another, to catch a download mid-batch or
 * force a timeout. Results are read from the messages logged for the game, the notifications
 * posted, the files written into a temporary folder and the service's progress counters.
 * awaitFinish waits for one completion more than already logged, so a test may start several
 * downloads in turn.
 */
package com.callalin.devcat.marvelbattlelines_dev;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.callalin.devcat.RunningApp;
import com.callalin.devcat.ShadowServiceBinding;
import com.callalin.devcat.common.DLCService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import kr.co.callalin.npaccount.NPAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The activity's CallNative* jobs, with the files served over HTTP on 127.0.0.1. */
public class ActivityJobsTest extends RunningApp {
    /**
     * On success the completion message is this prefix alone; failures add text after it.
     */
    private static final String DONE = "NativeConnector.OnFinishAllDownloadTask: ";
    /**
     * Per-file messages carry the file name first, then fields separated by vertical bars.
     */
    private static final String FILE_DONE = "NativeConnector.OnFileDownloaded: ";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Concurrent map and synchronized list, because server threads read and append while the test
     * thread writes and reads.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One-shot latch: once counted down, every later held request passes straight through.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Every request for this name waits on the gate.
     */
    private String gated = "";
    /**
     * Only the first request for this name waits; later ones are served at once.
     */
    private String stalledOnce = "";
    /**
     * Delay before every response, to make transfers slow enough for progress messages.
     */
    private long delayMillis;
    private HttpServer server;
    private ActivityController<? extends Activity> controller;
    private MarvelBattleLinesActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which download reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash, so a path such as packs/high.bin maps straight to a key of
            // served.
            String name = exchange.getRequestURI().getPath().substring(1);
            requests.add(name);
            try {
                Thread.sleep(delayMillis);
                // && binds tighter than ||: wait if the name is gated, or if it is the stalled
                // name on its first request (it was just added, hence frequency 1).
                if (name.equals(gated) || name.equals(stalledOnce) && Collections.frequency(requests, name) == 1) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                // An interrupted wait restores the interrupt flag and serves the file anyway.
                Thread.currentThread().interrupt();
            }
            byte[] body = served.get(name);
            // Unknown names get 404 with length -1, meaning no body is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        // A thread per request keeps one held request from blocking the others, which the default
        // single dispatch thread would do.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        controller = launch();
        activity = (MarvelBattleLinesActivity) controller.get();
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting on the gate so stopping the server leaves no thread
        // blocked.
        gate.countDown();
        // Zero delay: stop at once without waiting for open exchanges.
        server.stop(0);
    }

    private void serve(String name, String body) {
        served.put(name, body.getBytes());
    }

    private void download(String list, long totalSize) {
        // The server root is the base URL and the temporary folder the destination; each list line
        // reads name|size|priority, with higher priorities fetched first, as the tests below show.
        activity.CallNativeDownloadAssetBundle("http://127.0.0.1:" + server.getAddress().getPort(),
                folder.getRoot().getPath(), list, totalSize);
    }

    private List<String> awaitFinish() throws Exception {
        // Counting completions already logged lets a test call this after several downloads, each
        // call waiting for exactly one new completion.
        final int before = count(DONE);
        waitFor(() -> count(DONE) > before);
        return unityMessages();
    }

    private static int count(String prefix) {
        int n = 0;
        for (String message : unityMessages()) {
            if (message.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    private static List<String> downloadedNames(List<String> messages) {
        List<String> names = new ArrayList<>();
        for (String message : messages) {
            if (message.startsWith(FILE_DONE)) {
                // split takes a regex, so the bar is escaped; field 0 is the file name.
                names.add(message.substring(FILE_DONE.length()).split("\\|")[0]);
            }
        }
        return names;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()));
    }

    private DLCService.DownloadProgress progress() {
        // Throws ClassCastException if the latest bound service is not a DLCService.
        return ((DLCService) ShadowServiceBinding.lastService).progress;
    }

    @Test
    public void textsThenDownloadFetchesFilesByPriorityAndReportsToUnity() throws Exception {
        // Loads the strings the notification uses for its title and progress line, one key|text
        // pair per line.
        activity.CallNativeMakeLocalizeStringTable(
                "Text/Push/AssetDownload/ContentName|Game data\nText/Push/AssetDownload/DownloadProgress|Loading");
        serve("low.bin", "low");
        serve("packs/high.bin", "high!");
        serve("mid.bin", "mid");

        // Holding back the lowest-priority file keeps the batch at two of three done while the
        // notification is read.
        gated = "low.bin";
        download("low.bin|3|0\npacks/high.bin|5|2\nmid.bin|3|1", 11);
        waitFor(() -> requests.contains("low.bin"));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Read while low.bin is held: the title is the ContentName string and the text shows two
        // of three files done.
        Notification shown = shadowOf(nm).getNotification(25619);
        assertEquals("Game data", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Loading (2/3)", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        gate.countDown();
        List<String> messages = awaitFinish();

        // Priority order high.bin (2), mid.bin (1), low.bin (0), whatever the list order.
        assertEquals(Arrays.asList("packs/high.bin", "mid.bin", "low.bin"), downloadedNames(messages));
        // Its last two fields are 11, the sum 5 + 3 + 3 of the listed sizes, equal to the
        // totalSize passed in.
        assertTrue(messages.contains(FILE_DONE + "low.bin|3|3|3|3|11|11"));
        // Nothing after the prefix: no file failed.
        assertEquals(DONE, messages.get(messages.size() - 1));
        assertEquals("high!", read("packs/high.bin"));
        assertEquals("mid", read("mid.bin"));
        assertEquals("low", read("low.bin"));
    }

    @Test
    public void badEntriesAreSkippedParentNamesRefusedAndFailedFilesRetriedAndReported() throws Exception {
        serve("ok.bin", "ok");

        // no-size lacks a third field and is dropped; ../escape.bin climbs out of the target
        // folder and is refused without a request; missing.bin gets 404 every time.
        download("no-size|1\n../escape.bin|3|2\nmissing.bin|5|1\nok.bin|2|0", 10);
        List<String> messages = awaitFinish();

        // 3, not 4: the malformed line never enters the count, while the refused and failed files
        // do.
        assertEquals(3, progress().totalFileCount);
        assertEquals(Collections.singletonList("ok.bin"), downloadedNames(messages));
        assertEquals("ok", read("ok.bin"));
        // The first try plus retries make five requests before giving up.
        assertEquals(5, Collections.frequency(requests, "missing.bin"));
        assertFalse(requests.toString().contains("escape"));
        String result = messages.get(messages.size() - 1);
        // Two error lines for the two failed entries, with both names appearing later in the same
        // message.
        assertTrue(result, result.startsWith(DONE + "error\nerror\n"));
        assertTrue(result, result.contains("\n../escape.bin\n"));
        assertTrue(result, result.contains("\nmissing.bin\n"));
    }

    @Test
    public void aStalledTransferTimesOutAndIsFetchedAgain() throws Exception {
        serve("a.bin", "a");
        // The first request hangs on the gate, which only tearDown releases, so the download has
        // to time out and retry within waitFor's 20 s.
        stalledOnce = "a.bin";

        download("a.bin|1|0", 1);
        List<String> messages = awaitFinish();

        assertEquals(DONE, messages.get(messages.size() - 1));
        // Exactly one retry: the stalled attempt plus the one that succeeded.
        assertEquals(2, Collections.frequency(requests, "a.bin"));
        assertEquals("a", read("a.bin"));
    }

    @Test
    public void moreFilesWhileABatchRunsSkipCurrentAndCompletedAndTakeHigherPriorities() throws Exception {
        for (String name : new String[] {"done", "slow", "x", "y", "new"}) {
            serve(name, name);
        }
        gated = "slow";
        // Priorities 9, 8, 2, 1: done finishes first, then slow is held at the gate.
        download("done|4|9\nslow|4|8\nx|1|2\ny|1|1", 10);
        waitFor(() -> requests.contains("slow"));

        // done is completed, slow current; y moves up, x keeps its higher priority, new is added.
        download("done|4|9\nslow|4|8\ny|1|3\nx|1|0\nnew|3|1", 13);
        gate.countDown();
        List<String> messages = awaitFinish();

        // Each name appears once: the resent done and slow are not downloaded twice.
        assertEquals(Arrays.asList("done", "slow", "y", "x", "new"), downloadedNames(messages));
        assertEquals(5, progress().totalFileCount);
        // Matches the second call's totalSize, 13 = 4 + 4 + 1 + 1 + 3.
        assertEquals(13, progress().totalSize);
        assertEquals(DONE, messages.get(messages.size() - 1));
    }

    @Test
    public void pauseSilencesProgressAndPostsTheCompletionNotification() throws Exception {
        activity.CallNativeMakeLocalizeStringTable("Text/Push/AssetDownload/DownloadComplete|All done");
        serve("a.bin", "a");
        // 300 ms per request leaves time for progress messages to be logged.
        delayMillis = 300;
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        String progress = "NativeConnector.OnFileDownloadProgress: ";

        download("a.bin|1|0", 1);
        awaitFinish();
        assertTrue(count(progress) > 0);
        // Unpaused, nothing is posted under 25620.
        assertNull(shadowOf(nm).getNotification(25620));
        // Android keeps a foreground service's notification on cancel: leaving the foreground removes it.
        assertTrue(shadowOf(ShadowServiceBinding.lastService).getNotificationShouldRemoved());

        // Pause from the game: progress messages stop and the completion notification is posted
        // instead.
        activity.CallNativeSetPause(1);
        int before = count(progress);
        download("a.bin|1|0", 1);
        awaitFinish();
        assertEquals(before, count(progress));
        Notification done = shadowOf(nm).getNotification(25620);
        assertNotNull(done);
        assertEquals("All done", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        activity.CallNativeSetPause(0);
        // Clears notifications so the check below sees only this run's post.
        nm.cancelAll();
        // Pausing the activity itself has the same effect as the game's pause: the completion
        // notification is posted again.
        controller.pause();
        download("a.bin|1|0", 1);
        awaitFinish();
        assertNotNull(shadowOf(nm).getNotification(25620));
    }

    @Test
    public void storageAndMemoryQueriesAnswerFromTheDevice() {
        // Arguments are total, free and available blocks; only the available count matters below.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 30);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1000;
        memory.totalMem = 4000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        // 10 available blocks × 4096-byte shadow blocks for the data partition when cloud save is
        // true, 30 × 4096 for external storage otherwise.
        assertEquals(10L * 4096, activity.CallNativeGetAvailableStorageByteSize(true));
        assertEquals(30L * 4096, activity.CallNativeGetAvailableStorageByteSize(false));
        // Memory answers pass the shadow's MemoryInfo values straight through.
        assertEquals(1000, activity.CallNativeGetAvailableMemoryByteSize());
        assertEquals(4000, activity.CallNativeGetTotalMemoryByteSize());
    }

    @Test
    public void intentsPermissionResultsAndActivityResultsGoToNPAccount() {
        // NPAccount is expected to log each of these calls in order, after the launch's
        // onActivityCreated entry at index 0.
        controller.newIntent(new Intent("push.OPEN"));
        activity.onRequestPermissionsResult(7, new String[] {"android.permission.CAMERA"}, new int[] {0});
        Intent request = new Intent("sign.IN");
        activity.startActivityForResult(request, 9);
        // RESULT_OK is -1, hence the -1 in the logged line.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent("signed.IN"));

        List<String> got = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NPAccount.TAG)) {
            got.add(item.msg);
        }
        assertTrue(got.toString(), got.get(1).startsWith("onNewIntent Intent { act=push.OPEN"));
        assertEquals("onRequestPermissionsResult 7 [android.permission.CAMERA] [0]", got.get(2));
        assertTrue(got.toString(), got.get(3).startsWith("onActivityResult 9 -1 Intent { act=signed.IN"));
    }
}
