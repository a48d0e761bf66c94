/*
 * Runs a bound Android service that downloads a list of files from a web base path into a local
 * directory on a background thread. It reports progress through a foreground notification and
 * through Messages sent to a client Messenger. onBind reads the Messenger and the file list from
 * the Intent, queues the tasks by priority, builds both notification builders, goes foreground and
 * starts a worker thread running downloadFiles. The worker polls one task at a time under
 * lockTasks, downloads it with retries in downloadFile, sends a per-file message, and at the end
 * calls finishDownload for a summary message and a completion notification. While the worker runs,
 * addDownloads can add or reprioritize tasks through the binder, sharing the queue, taskTable,
 * completedDownloads and progress with the worker thread.
 */
package com.callalin.devcat.marvelbattlelines;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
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

public class DLCService extends Service {

    /**
     * Values for Message.arg1: FILE is sent after each successfully downloaded file, ALL once when
     * the worker loop ends.
     */
    public static final int DOWNLOAD_RESULT_FILE = 0;
    public static final int DOWNLOAD_RESULT_ALL = 1;

    public static final String MESSENGER_IDENTIFIER = "com.callalin.devcat.marvelbattlelines.messenger";
    /**
     * Volatile because onUnbind sets it on the main thread while the worker thread reads it on
     * each loop pass.
     */
    private volatile boolean isServiceFinished = false;
    private final int notificationID = 25619;
    private final String NOTIFICATION_CHANNEL_ID = "com.callalin.devcat.marvelbattlelines.noti";
    private final String NOTIFICATION_CHANNEL_COMPLETE_ID = "com.callalin.devcat.marvelbattlelines.noti.complete";

    private String webPath;
    private String localPath;
    private String[] filePaths;
    /**
     * completedDownloads is guarded by lockCompletedDownloads because addDownloads reads it on the
     * caller's thread while downloadFile adds to it on the worker thread.
     */
    private HashSet<String> completedDownloads = new HashSet<String>();
    private HashSet<String> failedDownloads = new HashSet<String>();

    public boolean isDownloading = false;

    /**
     * lockTasks guards downloadTasks and taskTable together, so the queue and the name lookup
     * change in step.
     */
    private Object lockTasks = new Object();
    private Object lockCompletedDownloads = new Object();
    private PriorityQueue<DownloadTask> downloadTasks = new PriorityQueue<DownloadTask>();
    /**
     * Maps a file name to its queued task; the entry is removed when the worker polls that task.
     */
    private Map<String, DownloadTask> taskTable = new HashMap<String, DownloadTask>();

    public enum DownloadResult {
        FILE,
        ALL
    }

    public static final int TASK_PRIORITY_LOW = 0;
    public static final int TASK_PRIORITY_DEFAULT = 1;
    public static final int TASK_PRIORITY_HIGH = 2;
    /**
     * compareTo inverts the priority order so the min-first PriorityQueue polls higher priority
     * first: for priority 2 against 1 it returns -1, so HIGH comes out before DEFAULT. Equal
     * priorities compare as 0, so insertion order is not kept among them.
     */
    public class DownloadTask implements Comparable<DownloadTask> {

        public String fileName;
        public String webPath;
        public String destPath;
        public int priority;
        public long fileSize;

        public DownloadTask(String fName, String wPath, String dRoot, long fSize, int priority) {
            this.fileName = fName;
            this.webPath = wPath;
            this.destPath = dRoot;
            this.priority = priority;
            this.fileSize = fSize;
        }

        @Override
        public int compareTo(@NonNull DownloadTask o) {
            int result = 0;
            if(this.priority < o.priority) result = 1;
            else if(this.priority > o.priority) result = -1;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = true;
            if(this == obj) result = true;
            else if(!(obj instanceof DownloadTask)) result = false;
            else {
                DownloadTask o = (DownloadTask)obj;
                if( !this.fileName.equals(o.fileName) ||
                    !this.webPath.equals(o.webPath) ||
                    !this.destPath.equals(o.destPath)) result = false;
            }
            return result;
        }
    }

    /**
     * Progress state shared by the worker thread and clients; the MAX_VALUE defaults are replaced
     * by the constructor arguments.
     */
    public class DownloadProgress {
        // file
        public String currentFileName;
        public int currentFileSequence = 0;
        public int totalFileCount = Integer.MAX_VALUE;
        public long currentDownloadedSize = 0;
        public long currentFileSize = 0;
        // total
        public long downloadedSize = 0;
        public long totalSize = Long.MAX_VALUE;

        public boolean isFileDownloadDone = false;
        public boolean isFinished = false;
        public boolean isError = false;

        private final char separator = '|';

        public DownloadProgress(int totalCount, long totalSize) {
            this.totalFileCount = totalCount;
            this.totalSize = totalSize;
        }

        /**
         * Produces name|sequence|totalCount|currentDownloaded|currentSize|downloaded|totalSize,
         * for example "a.pak|3|10|512|2048|40960|102400"; a null currentFileName is written as
         * "null".
         */
        public String serialize() {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(currentFileName)        .append(separator)
                    .append(currentFileSequence)    .append(separator)
                    .append(totalFileCount)         .append(separator)
                    .append(currentDownloadedSize)  .append(separator)
                    .append(currentFileSize)        .append(separator)
                    .append(downloadedSize)         .append(separator)
                    .append(totalSize);
            return sBuilder.toString();
        }
    }
    /**
     * Created in initDownload, so it is null until the first onBind.
     */
    public DownloadProgress progress;

    private NotificationCompat.Builder mBuilder;
    private NotificationCompat.Builder mCompleteBuilder;
    private NotificationManager nm;
    private int appIconID;

    private IBinder iBinder = new DownloadBinder();
    private Messenger handlerMessenger = null;

    /**
     * Lets a client in the same process get the service instance, for example to call addDownloads
     * or read progress.
     */
    class DownloadBinder extends Binder {

        DLCService getService() {
            return DLCService.this;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clears the stop flag so a new binding can run the worker loop again.
        isServiceFinished = false;

        Bundle bundle = intent.getExtras();
        // If the key is absent, handlerMessenger is null and no Messages are sent.
        handlerMessenger = (Messenger) bundle.get(MESSENGER_IDENTIFIER);

        initDownload(intent);

        return iBinder;
    }

    /**
     * Posts the final notification using the completion channel. On API 26+ it looks up the
     * channel through nm, so initDownload must have run first.
     */
    private void notifyDownloadComplete(boolean isAllFileDownloaded) {

        NotificationManager notificationMng = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, MarvelBattleLinesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = nm.getNotificationChannel(NOTIFICATION_CHANNEL_COMPLETE_ID);
            if (channel == null) {

                channel = new NotificationChannel(NOTIFICATION_CHANNEL_COMPLETE_ID, getText("Text/Push/AssetDownload/NotificationChannelComplete"), NotificationManager.IMPORTANCE_HIGH);
                // Configure the notification channel.
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            }
            // Called even when the channel already exists.
            notificationMng.createNotificationChannel(channel);
        }

        String description = isAllFileDownloaded ? getText("Text/Push/AssetDownload/DownloadComplete")
                                                    : getText("Text/Push/AssetDownload/DownloadFailed");
        mCompleteBuilder.setContentText( description );

        // Uses the same ID as the foreground progress notification, so it replaces that
        // notification; finishDownload calls stopForeground(false) only after this.
        notificationMng.notify(notificationID, mCompleteBuilder.build());
    }

    /**
     * Must run before the worker thread and before any addDownloads call, because it creates
     * progress, nm and both builders.
     */
    private void initDownload(Intent intent) {
        webPath = intent.getStringExtra("webPath");
        localPath = intent.getStringExtra("localPath");
        // This local variable shadows the filePaths field, so the field stays null.
        String[] filePaths = intent.getStringArrayExtra("filePaths");

        for(String str : filePaths) {
            // str = {file name}|{file size}|{priority}
            String[] paths = str.split("\\|");
            if(paths.length != 3) {
                Log.w("DLCService", "invalid size "+paths.length);
                Log.w("DLCService", "invalid file info - ["+str+"]");
            }
            else {
                String dFileName = paths[0];
                long dFileSize = Long.parseLong(paths[1]);
                int dFilePriority = Integer.parseInt(paths[2]);
                DownloadTask task = new DownloadTask(dFileName, this.webPath, this.localPath, dFileSize, dFilePriority);
                downloadTasks.offer(task);
                // If a name repeats, both tasks are queued, but taskTable keeps only the later
                // one.
                taskTable.put(dFileName, task);
            }
        }

        // The count includes every queued task. Without a "totalSize" extra, totalSize is
        // Long.MAX_VALUE, so the notification ratio stays at 0.
        progress = new DownloadProgress(downloadTasks.size(), intent.getLongExtra("totalSize", Long.MAX_VALUE));
        // Resolves the icon by resource name at runtime; the result is 0 if no such drawable
        // exists.
        appIconID = getResources().getIdentifier("battlelines_noti", "drawable", getPackageName());

        Intent backToAppIntent = new Intent(this, MarvelBattleLinesActivity.class);
        backToAppIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, backToAppIntent, 0);

        nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // API 26+ requires a channel; low importance keeps progress updates quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (channel == null) {

                channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getText("Text/Push/AssetDownload/NotificationChannelProgress"), NotificationManager.IMPORTANCE_LOW);

                // Configure the notification channel.
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            }
            nm.createNotificationChannel(channel);
            mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

            mCompleteBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_COMPLETE_ID);

            mBuilder.setContentTitle(getText("Text/Push/AssetDownload/ContentName"))
                    .setContentText( getText("Text/Push/AssetDownload/DownloadProgress") )
                    .setSmallIcon(appIconID)
                    .setProgress(progress.totalFileCount, 0, false)
                    .setContentIntent(resultPendingIntent)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);

            mCompleteBuilder.setContentTitle(getText("Text/Push/AssetDownload/ContentName"))
                    .setContentText( getText("Text/Push/AssetDownload/DownloadComplete") )
                    .setSmallIcon(appIconID)
                    .setAutoCancel(true)
                    .setDefaults( Notification.DEFAULT_SOUND )
                    .setFullScreenIntent(resultPendingIntent, true)
                    .setContentIntent(resultPendingIntent);
            
        }
        else {
            // Before API 26 there are no channels, so sound and vibration are switched off on the
            // builder itself.
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setContentTitle(getText("Text/Push/AssetDownload/ContentName"))
                    .setContentText( getText("Text/Push/AssetDownload/DownloadProgress") )
                    .setSmallIcon(appIconID)
                    .setSound(null)
                    .setVibrate(new long[] { 0 })
                    .setProgress(progress.totalFileCount, 0, false)
                    .setContentIntent(resultPendingIntent)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);

            mCompleteBuilder = new NotificationCompat.Builder(this);
            mCompleteBuilder.setContentTitle(getText("Text/Push/AssetDownload/ContentName"))
                    .setContentText( getText("Text/Push/AssetDownload/DownloadComplete") )
                    .setSmallIcon(appIconID)
                    .setFullScreenIntent(resultPendingIntent, true)
                    .setContentIntent(resultPendingIntent)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setDefaults( Notification.DEFAULT_SOUND )
                    .setPriority(Notification.PRIORITY_HIGH);
        }

        // Goes foreground before the thread starts, so the service is already in the foreground
        // while files download.
        startForeground(notificationID, mBuilder.build());

        isDownloading = true;
        new Thread(new Runnable(){

            @Override
            public void run() {
                downloadFiles();
            }

        }).start();
    }

    /**
     * Takes newline-separated lines of "name|size|priority". It skips the file being downloaded,
     * files already completed, and files queued at a higher priority. Otherwise it replaces the
     * queued task, or adds a new one and grows the totals. Example: with "a" queued at priority 1,
     * "a|100|2" removes the equal task, so the counts stay the same, and requeues it at 2;
     * "a|100|0" is skipped because 1 > 0.
     */
    public void addDownloads(String webPath, String localPath, String fileInfos, long totalSize) {

        String[] dFilePathsArray = fileInfos.split("\n");

        synchronized (lockTasks) {
            long addedSize = 0;
            int taskCount = 0;

            for(String str : dFilePathsArray) {
                // str = {file name}|{file size}|{priority}
                String[] paths = str.split("\\|");
                if(paths.length != 3) Log.e("DLCService", "(addDownloads)invalid file info - ["+str+"]");
                else {
                    String dFileName = paths[0];
                    long dFileSize = Long.parseLong(paths[1]);
                    int dFilePriority = Integer.parseInt(paths[2]);

                    // Keeps the file now downloading from being queued again, because its
                    // taskTable entry is already gone.
                    if(dFileName.equals(progress.currentFileName)) continue;

                    boolean skip = false;
                    synchronized (lockCompletedDownloads) {
                        if(completedDownloads.contains(dFileName)) skip = true;
                    }
                    if(skip) continue;

                    if(taskTable.containsKey(dFileName)) {
                        DownloadTask oldTask = taskTable.get(dFileName);
                        // An equal or higher new priority goes on and replaces the queued task.
                        if(oldTask.priority > dFilePriority) continue;
                    }

                    DownloadTask newTask = new DownloadTask(dFileName, webPath, localPath, dFileSize, dFilePriority);

                    // PriorityQueue.remove matches by equals. If webPath or localPath differ,
                    // nothing is removed, so the file counts as new and both tasks stay queued.
                    if(!downloadTasks.remove(newTask)) {
                        ++taskCount;
                        addedSize += dFileSize;
                    }

                    downloadTasks.offer(newTask);
                    taskTable.put(newTask.fileName, newTask);
                }
            }

            // Growing the totals keeps the notification's "(n/total)" text and ratio consistent
            // with the added work.
            progress.totalFileCount += taskCount;
            progress.totalSize += addedSize;
        }
    }

    /**
     * Worker loop that runs until the queue is empty or the service is unbound, then reports the
     * overall result.
     */
    private void downloadFiles() {
        boolean isAllFileDownloaded = true;
        while (true) {
            DownloadTask task;
            synchronized (lockTasks)
            {
                task = downloadTasks.poll();
                // Removing the task from taskTable at poll time means addDownloads relies on
                // currentFileName to skip it.
                if(task != null) taskTable.remove(task.fileName);
            }

            if(task == null) break;
            // Checked after polling, so the polled task is dropped and the run is reported as
            // incomplete.
            if(isServiceFinished) {
                isAllFileDownloaded = false;
                break;
            }
            // Paths are joined by plain concatenation, so localPath and webPath must end with a
            // separator.
            String filePath = localPath + task.fileName;
            String downloadPath = webPath+task.fileName;

            // Locks on progress while resetting the per-file fields; downloadFile updates them
            // without this lock.
            synchronized (progress)
            {
                progress.currentFileName = task.fileName;
                progress.isFileDownloadDone = false;

                progress.currentFileSize = task.fileSize;
                progress.currentDownloadedSize = 0;
            }

            boolean downloadResult = downloadFile(filePath, downloadPath);
            // A failed file sends no per-file message; the loop goes on with the next task, and
            // the failure shows up in finishDownload.
            if(!downloadResult) {
                isAllFileDownloaded = false;
                continue;
            }

            // Send filename and result to handler
            Message msg = Message.obtain();
            msg.arg1 = DOWNLOAD_RESULT_FILE;
            // Always 1 here, because failures continue above.
            msg.arg2 = downloadResult ? 1:0;
            // Serialized after downloadFile has raised currentFileSequence, so the message shows
            // the finished file's sequence number.
            msg.obj = progress.serialize();
            if(handlerMessenger != null) {
                try {
                    handlerMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.e( getClass().getName(), "exception messenger send", e);
                }
            }

            synchronized (progress) {
                progress.isFileDownloadDone = true;
            }
        }

        finishDownload(isAllFileDownloaded);
    }

    /**
     * Makes up to 5 attempts. Each one reconnects (5 s connect and 10 s read timeouts) and
     * truncates the file by reopening it. On IOException, downloadedSize is rolled back so the
     * partial bytes are not counted twice. A success is recorded in completedDownloads; running
     * out of attempts adds the name to failedDownloads.
     */
    private boolean downloadFile(String filePath, String downloadPath) {
        boolean result = false;
        final int retry = 5;
        long beforeDownloadSize = progress.downloadedSize;
        for (int i=0; i<retry; i++) {
            InputStream input = null;
            OutputStream output = null;
            try {
                File file = new File(filePath);
                File parent = file.getParentFile();
                // A failed mkdirs shows up as an IOException from FileOutputStream, which uses up
                // one attempt.
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                URL url = new URL(downloadPath);
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);

                conn.connect();

                input = new BufferedInputStream(conn.getInputStream());
                output = new FileOutputStream(file);

                byte data[] = new byte[1024];
                int count;
                progress.currentDownloadedSize = 0;
                // getContentLength returns -1 when the server sends no length, so currentFileSize
                // becomes -1 here.
                long contentSize = conn.getContentLength();
                if(contentSize != progress.currentFileSize) Log.w("DLCService", "file size not equal : " + contentSize + " <> " + progress.currentFileSize);
                progress.currentFileSize = contentSize;
                while ((count = input.read(data)) != -1) {
                    progress.currentDownloadedSize+= count;
                    progress.downloadedSize += count;
                    output.write(data, 0, count);
                }

                progress.currentFileSequence++;
                // Scales to 0..10000: 40960 of 102400 bytes is 0.4, which gives 4000.
                double downloadRatio = (double)progress.downloadedSize/ progress.totalSize;
                int for10000 = (int)(10000.0 * downloadRatio);
                mBuilder.setProgress(10000, for10000, false)
                        .setVibrate(new long[] { 0 })
                        .setSound(null)
                        .setContentText( getText("Text/Push/AssetDownload/DownloadProgress") + " ("+progress.currentFileSequence+"/"+progress.totalFileCount+")");
                // The notification updates once per finished file, not per chunk.
                nm.notify(notificationID, mBuilder.build());

                output.flush();
                output.close();
                input.close();

                // Recorded before returning, so addDownloads skips this name from then on.
                synchronized (lockCompletedDownloads)
                {
                    completedDownloads.add(progress.currentFileName);
                }


                result = true;
                break;
            } catch (IOException e) {
                Log.e("DLCService", "downloadFile() error - " + e.toString());
                // Restores the total to its value from before this file, so the next attempt
                // counts from a clean base.
                progress.downloadedSize = beforeDownloadSize;
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (IOException closeError) {
                    Log.e("DLCService", "downloadFile() close stream error - " + closeError.toString());
                }
            }
        }

        if(!result) {
            failedDownloads.add(progress.currentFileName);
        }

        return result;
    }

    /**
     * Sends the ALL message with arg2 set to 1 or 0. Its obj text is "error\n" plus one failed
     * name per line, for example "error\na\nb\n" (in set order), or "" on full success.
     */
    private void finishDownload(boolean isAllFileDownloaded) {
        progress.isFinished = true;
        Message msg = Message.obtain();
        msg.arg1 = DOWNLOAD_RESULT_ALL;
        msg.arg2 = isAllFileDownloaded ? 1:0;
        String result = "";
        if(!isAllFileDownloaded) result += "error\n";
        for(String file : failedDownloads) {
            result += file + "\n";
        }
        msg.obj = result;
        if(handlerMessenger != null) {
            try {
                handlerMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e( getClass().getName(), "exception messenger send", e);
            }
        }

        if(!isAllFileDownloaded) progress.isError = true;

        notifyDownloadComplete(isAllFileDownloaded);

        synchronized (lockTasks) {
            // The loop normally exits only on an empty queue, so this branch runs after a stop and
            // throws away the tasks not yet done.
            if(!downloadTasks.isEmpty() || !taskTable.isEmpty()) {
                Log.e("DLCService", "error - remain download tasks...");
                downloadTasks.clear();
                taskTable.clear();
            }
        }

        // Cleared so that a later binding starts with empty sets.
        completedDownloads.clear();
        failedDownloads.clear();
        // false leaves the completion notification showing after the service leaves the
        // foreground.
        stopForeground(false);
        isDownloading = false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Only stops the worker before its next file; a file already in progress still finishes.
        isServiceFinished = true;
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks up localized text by key through LocalizeUtil.
     */
    private String getText(String identifier)
    {
        return LocalizeUtil.getInstance().get(identifier);
    }
}
