/*
 * Downloads a list of files from a base URL into a local directory on a background thread, in
 * priority order, while a foreground notification shows progress. Binding reads the client's
 * Messenger and the file list from the intent extras. It queues a DownloadTask per file in a
 * priority queue, with a name-keyed table beside it, and starts a worker thread. The worker takes
 * tasks under lockTasks, fetches each with retries, updates the shared DownloadProgress and
 * messages the client per file. When the queue empties or the client unbinds, a final message
 * lists failures and a completion notification is posted; meanwhile addDownloads can enqueue more
 * files or raise priorities.
 */
package com.callalin.devcat.marvelbattlelines_dev;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.callalin.devcat.common.LocalizeUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Bound-only service: work starts in onBind and is stopped through onUnbind, and the download
 * thread is the only place files are fetched.
 */
@SuppressLint("NewApi")
public class DLCService extends Service {

    /**
     * Extras key under which onBind expects the client's Messenger in the bind intent.
     */
    public static final String MESSENGER_IDENTIFIER = "com.callalin.devcat.marvelbattlelines.messenger";
    /**
     * Null-checked before every send, so a bind without a Messenger still downloads but reports
     * nothing to the client.
     */
    private Messenger handlerMessenger = null;

    // service is valid or not
    private volatile boolean isServiceFinished = false;

    static public enum DownloadResult { FILE, ALL };

    /**
     * Values placed in Message.arg1: FILE for a per-file success report, ALL for the end-of-batch
     * report.
     */
    static public final int DOWNLOAD_RESULT_FILE = 0;
    static public final int DOWNLOAD_RESULT_ALL = 1;

    /**
     * Returned from onBind so an in-process client can reach this instance to call addDownloads or
     * read progress.
     */
    class DownloadBinder extends Binder {
        DLCService getService() {
            return DLCService.this;
        }
    }

    /**
     * Resolves a localized UI string by key for notification text and channel names.
     */
    private String getText(String key) {
        return LocalizeUtil.getInstance().get(key);
    }

    // Notification
    private final String NOTIFICATION_CHANNEL_ID = "com.callalin.devcat.marvelbattlelines.noti";
    /**
     * Completion gets its own high-importance channel, while progress uses a low-importance one so
     * updates stay quiet.
     */
    private final String NOTIFICATION_CHANNEL_COMPLETE_ID = "com.callalin.devcat.marvelbattlelines.noti.complete";

    private NotificationCompat.Builder mBuilder;
    private NotificationCompat.Builder mCompleteBuilder;

    /**
     * The same ID is used for the foreground progress notification and the completion
     * notification, so the completion notice replaces the progress one.
     */
    private final int notificationID = 25619;
    private NotificationManager nm;
    /**
     * Looked up by resource name at runtime in initDownload.
     */
    private int appIconID;

    // progress information
    public class DownloadProgress {
        public String currentFileName;
        public int currentFileSequence = 0;
        /**
         * Placeholder until the constructor sets the real count from the queue size.
         */
        public int totalFileCount = Integer.MAX_VALUE;

        public long currentDownloadedSize = 0;
        public long currentFileSize = 0;
        public long downloadedSize = 0;
        /**
         * Stays Long.MAX_VALUE when the bind intent has no "totalSize", which keeps the computed
         * percent near zero.
         */
        public long totalSize = Long.MAX_VALUE;
        /**
         * False while a file is being fetched, set true only after that file's success message has
         * been sent.
         */
        public boolean isFileDownloadDone = false;

        public boolean isFinished = false;
        public boolean isError = false;

        /**
         * Field delimiter for serialize, the same character used in the incoming file-info
         * strings.
         */
        private final char separator = '|';

        /**
         * Counts come from initDownload; addDownloads later grows both totals.
         */
        public DownloadProgress(int initialFileCount, long initialTotalSize) {
            totalFileCount = initialFileCount;
            totalSize = initialTotalSize;
        }

        /**
         * Joins seven fields in fixed order, e.g. "a.pak|2|5|1024|1024|3072|10240" for file a.pak,
         * second of five, 1024 of 1024 bytes, 3072 of 10240 overall; the flags are not included.
         */
        public String serialize() {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(currentFileName).append(separator)
                    .append(currentFileSequence).append(separator)
                    .append(totalFileCount).append(separator)
                    .append(currentDownloadedSize).append(separator)
                    .append(currentFileSize).append(separator)
                    .append(downloadedSize).append(separator)
                    .append(totalSize);

            return sBuilder.toString();
        }
    }

    // downloading file information
    public DownloadProgress progress;
    /**
     * Both prefixes are joined to file names by plain concatenation, so any path separator must
     * already be at the end of these values.
     */
    private String localPath;
    private String webPath;
    private String[] filePaths;
    /**
     * Names fetched successfully in this batch; addDownloads consults it to avoid re-queuing
     * finished files, guarded by lockCompletedDownloads.
     */
    private HashSet<String> completedDownloads = new HashSet<>();
    /**
     * Names that failed every attempt, reported in the final message.
     */
    private HashSet<String> failedDownloads = new HashSet<>();

    /**
     * True from the end of initDownload until finishDownload completes.
     */
    public boolean isDownloading = false;

    // download tasks
    private Object lockTasks = new Object();
    /**
     * Guards only completedDownloads, so addDownloads can check it while already holding
     * lockTasks.
     */
    private Object lockCompletedDownloads = new Object();
    /**
     * Polled highest priority first via DownloadTask.compareTo; tasks of equal priority come out
     * in no guaranteed order.
     */
    private PriorityQueue<DownloadTask> downloadTasks = new PriorityQueue<>();
    /**
     * Maps a file name to its queued task so addDownloads can compare priorities; the entry is
     * removed when the worker takes the task.
     */
    private Map<String, DownloadTask> taskTable = new HashMap<String, DownloadTask>();

    private IBinder iBinder = new DownloadBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Reset so a new bind after an unbind runs a fresh batch instead of stopping at once.
        isServiceFinished = false;

        // The bind intent must carry extras holding the Messenger, alongside the keys read in
        // initDownload.
        handlerMessenger = (Messenger)intent.getExtras().get(MESSENGER_IDENTIFIER);

        // Starts the worker thread before the binder is returned, so downloading begins during
        // binding.
        initDownload(intent);

        return iBinder;
    }

    /**
     * Larger numbers are downloaded earlier.
     */
    public static final int TASK_PRIORITY_LOW = 0;
    public static final int TASK_PRIORITY_DEFAULT = 1;
    public static final int TASK_PRIORITY_HIGH = 2;

    /**
     * One file to fetch; equality ignores priority and size so a re-requested file can replace its
     * queued entry.
     */
    public class DownloadTask implements Comparable<DownloadTask> {
        public String fileName;
        public String webPath;
        public String destPath;
        public int priority;
        public long fileSize;

        public DownloadTask(String name, String web, String dest, long size, int priority) {
            fileName = name;
            webPath = web;
            destPath = dest;

            this.priority = priority;
            this.fileSize = size;
        }

        /**
         * Ordering is reversed so the higher priority counts as smaller and is polled first:
         * priority 2 against 1 returns -1.
         */
        @Override
        public int compareTo(DownloadTask other) {
            if (this.priority < other.priority) {
                return 1;
            }
            else if (this.priority > other.priority) {
                return -1;
            }
            else {
                return 0;
            }
        }

        /**
         * Matches on fileName, webPath and destPath only, which lets downloadTasks.remove in
         * addDownloads find the queued task for a file even when the new request has another
         * priority.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj instanceof DownloadTask) {
                DownloadTask other = (DownloadTask)obj;
                if (this.fileName.equals(other.fileName) && this.webPath.equals(other.webPath) && this.destPath.equals(other.destPath)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Posts the final success or failure notice on the completion channel, reusing the builder
     * prepared in initDownload.
     */
    private void notifyDownloadComplete(boolean isSuccess) {
        NotificationManager nmComplete = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MarvelBattleLinesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;

            // Uses nm set in initDownload, so this must run after initDownload; the channel is
            // created once and reused afterwards.
            channel = nm.getNotificationChannel(NOTIFICATION_CHANNEL_COMPLETE_ID);
            if (channel == null) {
                channel = new NotificationChannel(NOTIFICATION_CHANNEL_COMPLETE_ID, getText("Text/Push/AssetDownload/NotificationChannelComplete"),
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            }

            nmComplete.createNotificationChannel(channel);
        }

        // Picks the localized success or failure text; the builder was preset with the success
        // text.
        String text = isSuccess == true ? getText("Text/Push/AssetDownload/DownloadComplete") : getText("Text/Push/AssetDownload/DownloadFailed");
        mCompleteBuilder.setContentText(text);

        nmComplete.notify(notificationID, mCompleteBuilder.build());
    }

    /**
     * Reads extras "webPath", "localPath", "filePaths" (entries "name|size|priority") and
     * "totalSize", sets up notifications, enters the foreground and starts the worker.
     */
    private void initDownload(Intent intent) {
        webPath = intent.getStringExtra("webPath");
        localPath = intent.getStringExtra("localPath");
        String[] fileInfos = intent.getStringArrayExtra("filePaths");

        for (String info : fileInfos) {
            // The pipe is escaped because split takes a regex; "maps/a.pak|2048|2" gives name
            // maps/a.pak, size 2048, priority 2. Entries without exactly three parts are logged
            // and skipped, and a non-numeric size or priority throws NumberFormatException.
            String[] values = info.split("\\|");

            if (values.length != 3) {
                Log.w("DLCService", "invalid size " + values.length);
                Log.w("DLCService", "invalid file info - [" + info + "]");
                continue;
            }

            String fileName = values[0];
            long fileSize = Long.parseLong(values[1]);
            int priority = Integer.parseInt(values[2]);

            DownloadTask task = new DownloadTask(fileName, webPath, localPath, fileSize, priority);
            downloadTasks.offer(task);

            // A name listed twice is queued twice, while the table keeps only the later task.
            taskTable.put(fileName, task);
        }

        // The file count is taken after parsing, so skipped entries are not counted.
        progress = new DownloadProgress(downloadTasks.size(), intent.getLongExtra("totalSize", Long.MAX_VALUE));



        // Resolved by name so the same drawable serves both notification builders.
        appIconID = getResources().getIdentifier("battlelines_noti", "drawable", getPackageName());

        Intent resultIntent = new Intent(this, MarvelBattleLinesActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

        nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // From Android O notifications need a channel; channels are created here if absent and
        // both builders are bound to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            channel = nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (channel == null) {
                channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getText("Text/Push/AssetDownload/NotificationChannelProgress"),
                        NotificationManager.IMPORTANCE_LOW);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            }
            nm.createNotificationChannel(channel);

            // The bar starts scaled to file count; downloadFile later rescales it to 0..10000 by
            // bytes.
            mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            mBuilder.setContentTitle(getText("Text/Push/AssetDownload/ContentName"))
                    .setContentText(getText("Text/Push/AssetDownload/DownloadProgress"))
                    .setSmallIcon(appIconID)
                    .setProgress(progress.totalFileCount, 0, false)
                    .setContentIntent(contentIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);

            // Auto-cancels on tap and uses a full-screen intent so the result surfaces even while
            // the app is in the background.
            mCompleteBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_COMPLETE_ID);
            mCompleteBuilder.setContentTitle(getText("Text/Push/AssetDownload/ContentName"))
                    .setContentText(getText("Text/Push/AssetDownload/DownloadComplete"))
                    .setSmallIcon(appIconID)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setFullScreenIntent(contentIntent, true)
                    .setContentIntent(contentIntent);
        }
        else {
            // Before O there are no channels, so sound and vibration are silenced on the builder
            // itself.
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setContentTitle(getText("Text/Push/AssetDownload/ContentName"))
                    .setContentText(getText("Text/Push/AssetDownload/DownloadProgress"))
                    .setSmallIcon(appIconID)
                    .setSound(null)
                    .setVibrate(new long[]{0L})
                    .setProgress(progress.totalFileCount, 0, false)
                    .setContentIntent(contentIntent)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);

            mCompleteBuilder = new NotificationCompat.Builder(this);
            mCompleteBuilder.setContentTitle(getText("Text/Push/AssetDownload/ContentName"))
                    .setContentText(getText("Text/Push/AssetDownload/DownloadComplete"))
                    .setSmallIcon(appIconID)
                    .setFullScreenIntent(contentIntent, true)
                    .setContentIntent(contentIntent)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setPriority(Notification.PRIORITY_HIGH);
        }


        // Must follow building mBuilder; it keeps the service in the foreground while the worker
        // runs.
        startForeground(notificationID, mBuilder.build());

        isDownloading = true;

        // All network and file I/O runs on this thread, never on the thread that called onBind.
        Thread td = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadFiles();
            }
        });
        td.start();
    }

    /**
     * Entries are newline-separated "name|size|priority". Skipped: the file currently downloading,
     * finished files, and files already queued at a higher priority. Otherwise any queued entry is
     * replaced, and only files not already queued add to the totals.
     */
    public void addDownloads(String webPath, String localPath, String newFiles, long newFilesTotalSize) {
        String[] downloads = newFiles.split("\n");

        synchronized (lockTasks) {
            long addedSize = 0;
            int addedCount = 0;

            for (String info : downloads) {
                String[] values = info.split("\\|");

                if (values.length != 3) {
                    Log.e("DLCService", "(addDownloads)invalid file info - [" + info + "]");
                    continue;
                }

                String fileName = values[0];
                long fileSize = Long.parseLong(values[1]);
                int priority = Integer.parseInt(values[2]);

                // Don't download currently downloading file or completed download any more
                if (!fileName.equals(progress.currentFileName)) {
                    boolean isDone;
                    synchronized (lockCompletedDownloads) {
                        isDone = completedDownloads.contains(fileName);
                    }

                    if (isDone == false) {
                        if (taskTable.containsKey(fileName)) {
                            DownloadTask oldTask = taskTable.get(fileName);
                            // Equal priority falls through, so the task is re-queued with the new
                            // size and paths.
                            if (oldTask.priority > priority) {
                                // Keep old task because old task has higher priority
                                continue;
                            }
                        }

                        DownloadTask newTask = new DownloadTask(fileName, webPath, localPath, fileSize, priority);
                        // Example: a.pak queued at priority 0 and re-added at 2 is removed and
                        // re-offered, totals unchanged; new b.pak of 50 bytes raises the count by
                        // 1 and size by 50.
                        if (downloadTasks.remove(newTask) == false) {
                            addedCount++;
                            addedSize += fileSize;
                        }
                        downloadTasks.offer(newTask);
                        taskTable.put(newTask.fileName, newTask);
                    }
                }
            }

            // Updated under lockTasks, the same lock the worker holds while polling.
            progress.totalFileCount += addedCount;
            progress.totalSize += addedSize;
        }
    }

    /**
     * Worker loop: takes one task at a time until the queue is empty or the client has unbound,
     * then reports the batch result.
     */
    private void downloadFiles() {
        boolean isSuccessAll = true;

        while (true) {

            DownloadTask task = null;
            synchronized (lockTasks) {
                // Polling under lockTasks keeps the queue and table consistent with addDownloads.
                task = downloadTasks.poll();

                if (task != null) {
                    // for checking to adding file;
                    taskTable.remove(task.fileName);
                }
            }

            // An empty queue ends the batch, so files added after this point are not fetched by
            // this worker.
            if (task == null) {
                break;
            }

            // Checked only between files, so an unbind stops the batch after the current file; the
            // just-polled task is not fetched.
            if (isServiceFinished == true) {
                finishDownload(false);

                return;
            }

            // Name is appended to both prefixes, so subdirectories in names become subpaths
            // locally and on the server.
            String localPath = this.localPath + task.fileName;
            String webPath =this.webPath + task.fileName;

            // Resets per-file counters before the fetch; the shared progress object is the lock
            // here.
            synchronized (progress) {
                progress.currentFileName = task.fileName;
                progress.isFileDownloadDone = false;
                progress.currentFileSize = task.fileSize;
                progress.currentDownloadedSize = 0;
            }

            boolean isSuccess;

            isSuccess = downloadFile(localPath, webPath);

            // A failed file sends no per-file message; it only lands in failedDownloads and turns
            // the batch result to false.
            if (isSuccess == false) {
                isSuccessAll = false;
            }
            else {
                // progress information
                Message msg = Message.obtain();
                msg.arg1 = DOWNLOAD_RESULT_FILE;
                // Always 1 in this branch, since only successes reach it.
                msg.arg2 = isSuccess == true ? 1 : 0;
                // Snapshot taken after the file's bytes are counted, so the client sees the
                // updated totals.
                msg.obj = progress.serialize();

                if (handlerMessenger != null) {
                    try {
                        handlerMessenger.send(msg);
                    }
                    catch (RemoteException e) {
                        Log.e(this.getClass().getName(), "exception messenger send", e);
                    }
                }

                synchronized (progress) {
                    progress.isFileDownloadDone = true;
                }
            }
        }

        finishDownload(isSuccessAll);
    }

    /**
     * Tries up to five times; each attempt reopens the connection and rewrites the file from the
     * start, returning true on the first complete read.
     */
    private boolean downloadFile(String localPath, String webPath) {
        // Saved so a failed attempt can roll the overall byte count back to where this file began.
        long prevDownloadedSize = progress.downloadedSize;

        // up to 5 attempts per file
        for (int i = 0; i < 5; i++) {
            InputStream input = null;
            OutputStream output = null;
            try {
                File localFile = new File(localPath);
                File localParent = localFile.getParentFile();
                if (localParent.exists() == false) {
                    localParent.mkdirs();
                }

                URL url = new URL(webPath);
                URLConnection connection = url.openConnection();
                // Five seconds to connect and ten seconds per read before an IOException ends the
                // attempt.
                connection.setConnectTimeout(5000); // set connection time out milliseconds value
                connection.setReadTimeout(10000);   // set read timeout milliseconds value
                connection.connect();

                // download the file
                input = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(localFile);

                byte data[] = new byte[1024];
                int count;

                progress.currentDownloadedSize = 0;
                // getContentLength gives -1 when the server sends no length; either way the
                // server's value replaces the expected size.
                long totalFileSize = connection.getContentLength();
                if (totalFileSize != progress.currentFileSize) {
                    Log.w("DLCService", "file size not equal : " + totalFileSize + " <> " + progress.currentFileSize);
                }
                progress.currentFileSize = totalFileSize;

                // Copies in 1 KB chunks, counting bytes for both this file and the whole batch.
                while ((count = input.read(data)) != -1) {
                    progress.currentDownloadedSize += count;
                    progress.downloadedSize += count;

                    output.write(data, 0, count);
                }
                // Counts completed files and feeds the "(n/total)" notification text.
                progress.currentFileSequence++;

                // Example: 3,000,000 of 12,000,000 bytes gives 0.25, shown as 2500 of 10000.
                double totalPercent = (double)progress.downloadedSize / progress.totalSize;
                mBuilder.setProgress(10000, (int)(totalPercent * 10000), false)
                        .setVibrate(new long[]{0L})
                        .setSound(null)
                        .setContentText(getText("Text/Push/AssetDownload/DownloadProgress") + " (" + progress.currentFileSequence + "/" + progress.totalFileCount + ")");

                nm.notify(notificationID, mBuilder.build());


                output.flush();
                output.close();
                input.close();

                // Recorded only after a full successful copy, so addDownloads will not queue this
                // file again.
                synchronized (lockCompletedDownloads) {
                    completedDownloads.add(progress.currentFileName);
                }

                return true;
            }
            catch (IOException e) {
                Log.e("DLCService", "downloadFile() error - " + e.toString());

                // reset downloaded size at this file
                progress.downloadedSize = prevDownloadedSize;
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                }
                catch (IOException closeError) {
                    Log.e("DLCService", "downloadFile() close stream error - " + closeError.toString());
                }
            }
        }

        // Reached only after all five attempts failed.
        failedDownloads.add(progress.currentFileName);

        return false;
    }

    /**
     * Reports the batch result, posts the completion notice and resets state so a later bind can
     * start over.
     */
    private void finishDownload(boolean result) {
        progress.isFinished = true;

        // progress information
        Message msg = Message.obtain();
        msg.arg1 = DOWNLOAD_RESULT_ALL;
        msg.arg2 = result == true ? 1 : 0;

        // Message body: "error" first when the batch failed, then one failed name per line, e.g.
        // "error\na.pak\nb.pak\n"; failed-name order follows the HashSet and is unspecified.
        String failDownloads = "";
        if (result == false) {
            failDownloads += "error\n";
        }

        for (String file : failedDownloads) {
            failDownloads += file + "\n";
        }
        msg.obj = failDownloads;

        if (handlerMessenger != null) {
            try {
                handlerMessenger.send(msg);
            }
            catch (RemoteException e) {
                Log.e(this.getClass().getName(), "exception messenger send", e);
            }
        }

        if (result == false) {
            progress.isError = true;
        }

        notifyDownloadComplete(result);

        // Tasks can remain here, for example when the worker stopped early after an unbind; they
        // are dropped rather than carried into a later batch.
        synchronized (lockTasks) {
            if (downloadTasks.isEmpty() == false || taskTable.isEmpty() == false) {
                Log.e("DLCService", "error - remain download tasks...");

                downloadTasks.clear();
                taskTable.clear();
            }
        }

        // Cleared so a later batch can fetch the same names again.
        completedDownloads.clear();
        failedDownloads.clear();

        // false keeps the completion notification visible after leaving the foreground.
        stopForeground(false);

        isDownloading = false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The worker reads this flag before each next file, so the file in progress still
        // finishes.
        isServiceFinished = true;

        return false;
    }

    /**
     * Stops nothing itself; the worker ends through the flag set in onUnbind or when its queue
     * empties.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
