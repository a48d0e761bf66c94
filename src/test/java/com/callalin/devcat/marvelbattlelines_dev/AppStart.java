/*
 * Manual harness rather than an assertion test: it runs a download described by system properties
 * against a real server and local folder, mirrors the host's disk and memory into the shadows, and
 * prints each game message and posted notification as it appears. It ends when the newest game
 * message is the completion call, or fails after waitFor's 20 s. The storage and memory queries
 * are printed last, after the download.
 */
package com.callalin.devcat.marvelbattlelines_dev;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.callalin.devcat.RunningApp;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric runs the app from its manifest and launches the launcher activity; this
 * class plays Android's part (the device's storage and memory, service binding) and Unity's part
 * (the CallNative* calls), and prints what the game and the notification bar get.
 * Run: mvn test -Dtest=AppStart -Dstrings=FILE -DwebPath=URL -DlocalPath=DIR -Dfiles=FILE -DtotalSize=N
 */
@Config(shadows = AppStart.PrintingNotificationManager.class)
public class AppStart extends RunningApp {

    @Test
    public void start() throws Exception {
        MarvelBattleLinesActivity activity = (MarvelBattleLinesActivity) launch().get();
        String localPath = System.getProperty("localPath");
        // Absolute path so the disk queries read the filesystem holding the folder; mkdirs creates
        // it if missing.
        File disk = new File(localPath).getAbsoluteFile();
        disk.mkdirs();
        for (File dir : new File[] {Environment.getDataDirectory(), Environment.getExternalStorageDirectory()}) {
            // Both storage roots get the host disk's numbers in 4096-byte blocks: 64 GiB free
            // becomes 16,777,216 blocks.
            ShadowStatFs.registerStats(dir, (int) (disk.getTotalSpace() / 4096), (int) (disk.getFreeSpace() / 4096),
                    (int) (disk.getUsableSpace() / 4096));
        }
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The device's memory figures come from the host OS bean.
        memory.totalMem = os.getTotalMemorySize();
        memory.availMem = os.getFreeMemorySize();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        activity.CallNativeMakeLocalizeStringTable(read("strings"));
        // totalSize must be a decimal long; a missing property makes parseLong throw
        // NumberFormatException.
        activity.CallNativeDownloadAssetBundle(System.getProperty("webPath"), localPath, read("files"),
                Long.parseLong(System.getProperty("totalSize")));

        // Array cell so the lambda can advance the count of messages already printed across polls.
        int[] shown = {0};
        waitFor(() -> {
            List<String> messages = unityMessages();
            for (; shown[0] < messages.size(); shown[0]++) {
                System.out.println("unity: " + messages.get(shown[0]));
            }
            // Done when the newest message is the completion call; a download longer than 20 s
            // fails as timed out.
            return shown[0] > 0 && messages.get(shown[0] - 1).contains(".OnFinishAllDownloadTask");
        });
        System.out.println("available storage (cloud save): " + activity.CallNativeGetAvailableStorageByteSize(true));
        System.out.println("available storage: " + activity.CallNativeGetAvailableStorageByteSize(false));
        System.out.println("available memory: " + activity.CallNativeGetAvailableMemoryByteSize());
        System.out.println("total memory: " + activity.CallNativeGetTotalMemoryByteSize());
    }

    /** Prints each notification as it is posted. */
    @Implements(NotificationManager.class)
    public static class PrintingNotificationManager extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void notify(String tag, int id, Notification n) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            // Calling super keeps the notification stored, so shadow queries still find it.
            super.notify(tag, id, n);
        }
    }

    private static String read(String property) throws Exception {
        // Reads the file whose path the named property holds, as UTF-8.
        return new String(Files.readAllBytes(Paths.get(System.getProperty(property))), "UTF-8");
    }
}
