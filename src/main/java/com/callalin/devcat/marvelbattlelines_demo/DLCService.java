/*
 * Downloads a list of files from a base URL into a local directory on a background thread, and
 * reports progress through an ongoing notification and a client Messenger. onBind stores the
 * Messenger and calls initDownload. initDownload turns "name|size|priority" entries into
 * DownloadTask objects, kept both in a priority queue and in a table keyed by name. It then builds
 * the notifications, enters the foreground and starts a thread that runs downloadFiles.
 * downloadFiles takes tasks highest priority first, runs downloadFile for each with up to five
 * attempts, and calls finishDownload once the queue is empty. While that thread runs, addDownloads
 * (reached through DownloadBinder) can insert or re-prioritise tasks under lockTasks.
 */
package com.callalin.devcat.marvelbattlelines_demo;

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
 * A bound service: all work starts from onBind and ends in finishDownload, which runs on the
 * download thread.
 */
public class DLCService extends Service {

    //파일 다운로드 작업 위임 정보
    public class DownloadTask
            implements Comparable<DownloadTask>
    {
        /**
         * File name relative to the base paths; it is appended to them to form the URL and the
         * destination.
         */
        public String fileName;
        public String webPath;
        public String destPath;
        public int priority;
        public long fileSize;

        /**
         * Size and priority come from the parsed entry; the size is only an expected value, which
         * downloadFile replaces with the server's content length.
         */
        public DownloadTask(String fileName, String webPath, String destPath, long size, int priority)
        {
            this.fileName = fileName;
            this.webPath = webPath;
            this.destPath = destPath;
            this.priority = priority;
            this.fileSize = size;
        }

        //두 작업의 우선순위를 비교한다.
        @Override
        public int compareTo(DownloadTask o)
        {
            // Ordering is reversed so that the queue's head, its smallest element, is the highest
            // priority: a task with priority 2 compared with one of priority 1 returns -1 and is
            // polled first. Equal priorities compare as 0, so their order is unspecified.
            int result = 0;
            if(this.priority < o.priority) {
                result = 1;
            }
            else if(this.priority > o.priority) {
                result = -1;
            }
            return result;
        }

        //두 작업을 동일여부를 검사한다.
        @Override
        public boolean equals(Object o) {
            // Priority and size are left out, so addDownloads can remove a queued task by building
            // a new one with the same name and paths but a different priority.
            boolean result = true;
            if (this == o) {
                return true;
            }
            if (!(o instanceof DownloadTask)) {
                return false;
            }
            DownloadTask dObject = (DownloadTask)o;
            if(this.fileName.equals(dObject.fileName) == false
                    || this.webPath.equals(dObject.webPath) == false
                    || this.destPath.equals(dObject.destPath) == false)
            {
                result = false;
            }
            return result;
        }
    }

    //다운로드 작업의 처리 결과
    public enum DownloadResult {
        /**
         * FILE and ALL match the DOWNLOAD_RESULT_FILE and DOWNLOAD_RESULT_ALL codes sent in
         * Message.arg1.
         */
        FILE,
        ALL,
    }

    //다운로드중 프로그레스 아이콘 표시를 위한 노티피케이션 ID
    private final int notificationID = 25619;

    /**
     * mBuilder drives the ongoing progress notification and mCompleteBuilder the final one. Both
     * are posted under notificationID, so the final notification replaces the progress one instead
     * of adding a second. Both are built in initDownload, which must run before either is used.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationCompat.Builder mCompleteBuilder;
    private NotificationManager nm;
    private int appIconID;

    //다운로드 종료 노티를 보내기 위한 조건
    private volatile boolean isServiceFinished = false;

    //다운로드중 프로그레스 아이콘 표시를 위한 노티피케이션 채널 아이디
    private final String NOTIFICATION_CHANNEL_ID = "com.callalin.devcat.marvelbattlelines.noti";
    /**
     * Separate channel so the completion notice can use high importance while progress updates
     * stay low and silent.
     */
    private final String NOTIFICATION_CHANNEL_COMPLETE_ID = "com.callalin.devcat.marvelbattlelines.noti.complete";

    //다운로드 정보를 전달 받기위한 메신져 정보
    public static final String MESSENGER_IDENTIFIER = "com.callalin.devcat.marvelbattlelines.messenger";

    //다운로드 결과를 파라미터화 하기위한 구분값
    public static final int DOWNLOAD_RESULT_FILE = 0;
    /**
     * Sent in Message.arg1: FILE after each successful file, ALL once at the end; arg2 then holds
     * 1 for success and 0 for failure.
     */
    public static final int DOWNLOAD_RESULT_ALL = 1;

    //다운로드 작업의 우선순위 구분값
    public static final int TASK_PRIORITY_LOW = 0;
    /**
     * Larger numbers are downloaded earlier, because of DownloadTask.compareTo.
     */
    public static final int TASK_PRIORITY_DEFAULT = 1;
    public static final int TASK_PRIORITY_HIGH = 2;

    //다운로드 완료/실패한 파일의 목록을 저장
    private HashSet<String> completedDownloads = new HashSet<String>();
    /**
     * Names of files that still failed after every retry; finishDownload lists them to the client
     * and then clears both sets.
     */
    private HashSet<String> failedDownloads = new HashSet<String>();

    //다운로드 프로세스 관리를 위해 다운로드 서비스에서만 접근 가능한 정보
    public boolean isDownloading = false;
    /**
     * lockTasks guards downloadTasks, taskTable and the totals changed in addDownloads, since the
     * binder caller and the download thread both touch them. lockCompletedDownloads guards
     * completedDownloads.
     */
    private Object lockTasks = new Object();
    private Object lockCompletedDownloads = new Object();
    /**
     * Entries leave the queue only through poll in downloadFiles or through remove in
     * addDownloads.
     */
    private PriorityQueue<DownloadTask> downloadTasks = new PriorityQueue<>();
    /**
     * Mirrors the queue by file name so addDownloads can look up a queued task's priority without
     * scanning the heap. downloadFiles removes each entry when it polls the matching task.
     */
    private Map<String, DownloadTask> taskTable = new HashMap<String, DownloadTask>();
    /**
     * Base URL and base directory taken from the binding intent. File names are joined onto them
     * by plain string concatenation, with no separator added.
     */
    private String webPath;
    private String localPath;
    private String[] filePaths;

    /**
     * Shared between the download thread and the binder caller; created in initDownload, so it is
     * null before the first bind.
     */
    public DownloadProgress progress;


    /**
     * Returned from onBind so a local client can reach this instance.
     */
    private IBinder iBinder = new DownloadBinder();


    /**
     * Running counters for the current file and the whole batch, updated while bytes are read and
     * serialized into each per-file message.
     */
    public class DownloadProgress {
        public String currentFileName;
        public int currentFileSequence = 0;
        /**
         * The maximum-value defaults keep the downloaded-to-total ratio near zero until the
         * constructor sets the real totals.
         */
        public int totalFileCount = Integer.MAX_VALUE;
        public long currentDownloadedSize = 0;
        public long currentFileSize = 0;
        public long downloadedSize = 0;
        public long totalSize = Long.MAX_VALUE;
        public boolean isFileDownloadDone = false;
        public boolean isFinished = false;
        public boolean isError = false;

        /**
         * Same delimiter that splits the incoming file entries.
         */
        private final char separator = '|';

        /**
         * totalFileCount starts as the number of valid entries, and totalSize as the intent's
         * "totalSize" extra; addDownloads raises both later.
         */
        public DownloadProgress(int totalFileCount, long totalSize) {
            this.totalFileCount = totalFileCount;
            this.totalSize = totalSize;
        }

        /**
         * Joins seven fields in fixed order, for example "a.bin|3|10|2048|2048|50000|900000". The
         * boolean flags are not included, and a null file name appears as "null".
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


    //다운로드 진행중에 다운로드 정보를 갱신하고 이를 핸들러에 전달하기 위한 메신져
    private Messenger handlerMessenger = null;

    /**
     * getService gives a client in the same process direct access to the instance, for calling
     * addDownloads or reading progress.
     */
    class DownloadBinder extends Binder {
        DLCService getService() {
            return DLCService.this;
        }
    }
    /**
     * Posts the final notification; called by finishDownload after the result message has been
     * sent.
     */
    private void notifyDownloadComplete(boolean result) {
        NotificationManager notificationMng = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        Intent backToAppIntent = new Intent(this, MarvelBattleLinesActivity.class);
        backToAppIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // On API 26 and above a channel must exist before posting, so the completion channel is
        // created with high importance if it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = nm.getNotificationChannel(NOTIFICATION_CHANNEL_COMPLETE_ID);
            if(channel == null) {
                channel = new NotificationChannel(NOTIFICATION_CHANNEL_COMPLETE_ID,
                        getText("Text/Push/AssetDownload/NotificationChannelComplete"), NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(false);

                //잠금화면에서도 알림을 표시한다.
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }
            // Re-creating a channel that already exists is allowed, so this runs whether or not
            // the channel was just built.
            notificationMng.createNotificationChannel(channel);
        }

        String message= null;

        //모든 파일의 다운로드에 성공한 경우
        if (result == true) {
            message = getText("Text/Push/AssetDownload/DownloadComplete");

        }
        //다운로드에 실패한 파일이 존재한다.
        else
        {
            message = getText("Text/Push/AssetDownload/DownloadFailed");
        }

        // Only the text changes between success and failure; the rest of mCompleteBuilder was set
        // in initDownload.
        mCompleteBuilder.setContentText(message);

        //로컬에 정의된 다운로드 종료 디스크립션
        notificationMng.notify(notificationID, mCompleteBuilder.build());

    }
    /**
     * Must run before the download thread starts. It fills the queue, creates progress, builds
     * both notification builders and calls startForeground, and downloadFiles depends on all of
     * these.
     */
    private void initDownload(Intent intent){

        //다운로드의 기본 작업 파라메터.
        this.webPath = intent.getStringExtra("webPath");
        // Each filePaths element is expected as "name|size|priority"; this is one entry per array
        // element, unlike addDownloads, which takes one newline-separated string.
        this.localPath = intent.getStringExtra("localPath");
        String[] fileInfos = intent.getStringArrayExtra("filePaths");

        String[] fInfo;
        for(String filePath : fileInfos) {
            String fileName = "";
            long fileSize = 0;
            int priority = 0;

            // The pipe is escaped because split takes a regular expression, in which a bare "|"
            // would match the empty string.
            fInfo = filePath.split("\\|");
            // Entries with other than three fields are logged and skipped, so they are left out of
            // totalFileCount. A size or priority that is not a number throws NumberFormatException
            // out of onBind.
            if(fInfo.length == 3) {
                fileName = fInfo[0];
                fileSize = Long.parseLong(fInfo[1]);
                priority = Integer.parseInt(fInfo[2]);
            }
            else
            {
                //error.
                Log.w("DLCService", "invalid size "+fInfo.length);
                Log.w("DLCService", "invalid file info - ["+filePath+"]");
                // Skipping here happens before the queue's size is read, so malformed entries
                // never count toward totalFileCount.
                continue;
            }

            // Added without locking, because the download thread has not started yet.
            DownloadTask task = new DownloadTask(fileName, this.webPath, this.localPath, fileSize, priority);
            downloadTasks.offer(task);
            taskTable.put(fileName,task);
        }

        //모든 파일의 다운로드가 완료도니 이후 핸들러에 전달하기 위한 다운로드의 요약 정보를 만든다.
        progress = new DownloadProgress(this.downloadTasks.size(), intent.getLongExtra("totalSize",Long.MAX_VALUE));

        //다운로드 진행중 노티피케이션 표시를 위한 아이콘 id
        appIconID = this.getResources().getIdentifier("battlelines_noti", "drawable", getPackageName());

        //다운로드 진행 노티피케이션이 눌려졌을때 액티비티로 복귀하기 위한 Intent
        Intent backToAppIntent = new Intent(this, MarvelBattleLinesActivity.class);
        // Brings an existing activity task forward, rather than starting a new one, when a
        // notification is tapped.
        backToAppIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // The same PendingIntent is used both as the content intent and as the full-screen intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, backToAppIntent, 0);

        //다운로드 진행중을 알리기 위한 Notification 객체를 생성
        nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // From API 26 notifications need a channel. The progress channel uses low importance with
        // vibration off so that frequent updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if(channel == null) {
                channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        getText("Text/Push/AssetDownload/NotificationChannelProgress"), NotificationManager.IMPORTANCE_LOW);
                channel.enableVibration(false);

                //잠금화면에서도 알림을 표시한다.
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            }
            nm.createNotificationChannel(channel);

            // The initial progress bar counts files, with maximum totalFileCount. downloadFile
            // later rescales it to 10000 steps based on bytes.
            mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            mBuilder.setContentTitle(getText("Text/Push/AssetDownload/ContentName"))
                    .setContentText(getText("Text/Push/AssetDownload/DownloadProgress"))
                    .setSmallIcon(appIconID)
                    .setProgress(progress.totalFileCount, 0, false)
                    .setContentIntent(pendingIntent)
                    //화면에 노티피케이션을 항상 표시한다.
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    //갱신 시에는 다시 알리지 않는다.
                    .setOnlyAlertOnce(true)
                    //다운로드 진행중임을 알리기 위해 사용자의 접근을 막는다.
                    .setOngoing(true);

            //종료 노티를 표시하기 위한 따로 운영한다.
            mCompleteBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_COMPLETE_ID);
            mCompleteBuilder.setContentTitle(getText("Text/Push/AssetDownload/ContentName"))
                    .setContentText(getText("Text/Push/AssetDownload/DownloadComplete"))
                    .setSmallIcon(appIconID)
                    //Noti 사라짐을 허용
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setFullScreenIntent(pendingIntent, true)
                    .setContentIntent(pendingIntent);
        }
        else {

            // Before API 26 there are no channels, so sound and vibration are switched off on the
            // builder itself, and the completion notice gets high priority directly.
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setContentTitle(getText("Text/Push/AssetDownload/ContentName"))
                    .setContentText(getText("Text/Push/AssetDownload/DownloadProgress"))
                    .setSmallIcon(appIconID)
                    //소리와 진동을 끈다.
                    .setSound(null)
                    .setVibrate(new long[]{0})
                    .setProgress(progress.totalFileCount, 0, false)
                    .setContentIntent(pendingIntent)
                    //갱신 시에는 다시 알리지 않는다.
                    .setOnlyAlertOnce(true)
                    //다운로드 진행중임을 알리기 위해 사용자의 접근을 막는다.
                    .setOngoing(true);

            //종료 노티를 표시하기 위한 따로 운영한다.
            mCompleteBuilder = new NotificationCompat.Builder(this);
            // Auto-cancel lets the user dismiss the completion notice once it replaces the ongoing
            // progress notice.
            mCompleteBuilder.setContentTitle(getText("Text/Push/AssetDownload/ContentName"))
                    .setContentText(getText("Text/Push/AssetDownload/DownloadComplete"))
                    .setSmallIcon(appIconID)
                    .setFullScreenIntent(pendingIntent, true)
                    .setContentIntent(pendingIntent)
                    //화면에 노티피케이션을 항상 표시한다.
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    //Noti 사라짐을 허용
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // Puts the service in the foreground with the progress notification before the worker
        // thread starts.
        startForeground(notificationID, mBuilder.build());

        //다운로드 작업이 시작중이다.
        isDownloading = true;

        //파일 다운로드 시작.
        Thread tFileDownload = new Thread(new Runnable() {
            // The worker thread runs the whole queue and ends after finishDownload.
            @Override
            public void run() {
                DLCService.this.downloadFiles();
            }
        });
        // initDownload returns at once; results reach the client later through handlerMessenger.
        tFileDownload.start();

    }

    /**
     * Merges extra "name|size|priority" entries, separated by newlines, into the running queue.
     * progress must already exist, so this only works after onBind.
     */
    public  void addDownloads(String webPath, String localPath, String filePaths, long totalSize) {
        //parsing 파일 정보
        String[] fInfo;
        String fileName;
        long fileSize;
        int priority;

        // An empty string yields one empty entry, which fails the three-field check and is
        // skipped.
        String[] filePathAndSizes = filePaths.split("\n");
        int addFCount = 0;
        long addFSize = 0;
        // Held for the whole loop, so the download thread cannot poll between the check on
        // taskTable and the remove/offer pair.
        synchronized (lockTasks) {
            for (String filePathAndSize : filePathAndSizes) {
                // Reset on each entry so values never carry over from the previous line.
                fileName = "";
                fileSize = 0;
                priority = 0;

                fInfo = filePathAndSize.split("\\|");
                if(fInfo.length == 3) {
                    fileName = fInfo[0];
                    fileSize = Long.parseLong(fInfo[1]);
                    priority = Integer.parseInt(fInfo[2]);
                }
                else
                {
                    //error.
                    Log.e("DLCService", "(addDownloads)invalid file info - ["+filePathAndSize+"]");
                    continue;
                }
                //이미 다운로드 중인 파일하고 파일명이 동일하다.
                if(fileName.equals(this.progress.currentFileName)) {

                    continue;
                }

                //이전 다운로드 추가가 요청되어서 실제 다운로드 되고 있는 작업으로
                //추가될 파일의 동일 이름이 존재한다.
                synchronized (lockCompletedDownloads) {
                    // Files already finished in this batch are not fetched again.
                    if(completedDownloads.contains(fileName)) {
                        continue;
                    }
                }

                //이미 다운로드 작업에 추가되어 있는 파일이다.
                //그리고 기존 우선순위가 추가될 파일의 우선순위보다 높기 때문에 더이상 진행할 작업이 없다.
                if(taskTable.containsKey(fileName)) {
                    // A queued task keeps its place if its priority is strictly higher. An equal
                    // or higher new priority falls through and replaces it. For example, queued
                    // "b" at 1 plus new "b" at 0 is skipped, while new "b" at 2 is requeued at 2.
                    if(taskTable.get(fileName).priority > priority) {
                        continue;
                    }
                }

                // PriorityQueue cannot reorder an element in place, so a priority change is
                // applied by removing the old task and offering the new one.
                DownloadTask task = new DownloadTask(fileName, webPath, localPath, fileSize, priority);
                //우선순위 변경을 반영하기 .
                if(!downloadTasks.remove(task)) {

                    //새로운 이름의 파일 다운로드 작업이 추가되었고 정보를 업데이트
                    ++addFCount;
                    // Counted only when remove found nothing, so a re-prioritised file does not
                    // raise the totals twice.
                    addFSize += fileSize;
                }
                // The table entry is overwritten so later comparisons see the latest priority.
                downloadTasks.offer(task);
                // Keeps the table and the queue in step with each other.
                taskTable.put(task.fileName, task);
            }

            // The totals grow only by new files: adding two new files of 100 and 200 bytes to 10
            // files and 5000 bytes gives 12 files and 5300 bytes.
            progress.totalFileCount += addFCount;
            progress.totalSize += addFSize;

        }
    }

    /**
     * Runs on the worker thread until the queue is empty or an unbind is seen, then calls
     * finishDownload exactly once.
     */
    private void downloadFiles(){
        // Becomes false as soon as any file exhausts its retries, but the loop still goes on to
        // the next files.
        boolean downloadFilesResult = true;
        while(true) {
            DownloadTask task;
            synchronized (lockTasks) {
                // Polling and removing from the table happen under one lock, matching the locking
                // in addDownloads.
                task = downloadTasks.poll();
                //작업이 파일명 확인을 위해 올라가 있으니 태스크에서도 지움.
                if(task != null) taskTable.remove(task.fileName);
            }

            // An empty queue ends the batch with the accumulated result.
            if(task == null) {
                finishDownload(downloadFilesResult);
                break;
            }

            // Checked after a task is polled, so that task is dropped and the batch ends as
            // failed.
            if(isServiceFinished) {
                finishDownload(false);
                break;
            }

            boolean downloadResult = false;
            // The URL and destination are built from the service-wide base paths plus the name;
            // the task's own path fields only take part in equality.
            String localPath = this.localPath + task.fileName;
            String webPath = this.webPath + task.fileName;

            // Resets the per-file fields before the transfer begins, so readers synchronizing on
            // progress never see the previous file's numbers.
            synchronized (progress) {
                progress.currentFileName = task.fileName;
                progress.isFileDownloadDone = false;
                progress.currentFileSize = task.fileSize;
                progress.currentDownloadedSize = 0;
            }

            //하나의 파일이 다운로드된다.
            downloadResult = downloadFile(localPath, webPath);

            // On failure no per-file message is sent; the file shows up only in the final failure
            // list.
            if(downloadResult == false) downloadFilesResult = false;
            else {
                //다운로드 진행 정보를 핸들러에 전달한다.
                Message msg = Message.obtain();
                // arg2 is always 1 on this branch, since only successful files reach it.
                msg.arg1 = DOWNLOAD_RESULT_FILE;
                msg.arg2 = downloadResult ? 1 : 0;
                // The snapshot is serialized after downloadFile returns, so it already includes
                // the incremented currentFileSequence.
                msg.obj = progress.serialize();
                if (handlerMessenger != null) {
                    try {
                        handlerMessenger.send(msg);
                    } catch (RemoteException rE) {
                        Log.e(this.getClass().getName(), "exception messenger send", rE);
                    }
                }
                // Set only after the message has been sent.
                synchronized (progress) {
                    progress.isFileDownloadDone = true;
                }

            }
        }

    }


    //파일 다운로드 성공 여부 조회
    private boolean downloadFile(String localPath, String webPath) {
        // Returns true once one attempt streams the whole response to disk. After five failed
        // attempts it records the name in failedDownloads and returns false.
        InputStream inputStream = null;
        OutputStream outputStream = null;
        int count = 0;
        //노티로 표시되는 주파일로 표시된 다운로드 진행율 전체크기
        int notificationPercent = 10000;
        //한번의 다운로드 프로세스를 다시 시도하는 횟수
        int downloadTryCount = 5;
        boolean isSuccessDownload = false;

        // Snapshot of the batch byte count, used to undo the bytes a failed attempt added, so a
        // retry does not count them twice.
        long lastDownloadSize = this.progress.downloadedSize;

        //한번의 다운로드 프로세스를 다시 시도
        while(isSuccessDownload == false && downloadTryCount > 0) {
            // Decremented at the start, so exactly five attempts are made at most.
            --downloadTryCount;
            try {
                //동일 파일명이 존재하면 새롭게 갱신
                File destFile = new File(localPath);
                File parent = destFile.getParentFile();
                // Creates any missing directories so that opening the output stream does not fail
                // on a new subfolder.
                if(parent.exists() == false) { parent.mkdirs(); }
                URL url = new URL(webPath);
                URLConnection urlConnection = url.openConnection();
                // A failure to connect within 5 seconds, or a stall of 10 seconds during reading,
                // throws an IOException and uses up one attempt.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.connect();
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                // FileOutputStream truncates an existing file, so each retry starts writing from
                // zero.
                outputStream = new FileOutputStream(destFile);
                byte data[] = new byte[1024];
                this.progress.currentDownloadedSize = 0;
                // getContentLength returns -1 when the server sends no length. A mismatch is only
                // logged, and the server's value replaces the expected size.
                long tmpFileSize = urlConnection.getContentLength();
                //파라미터 파일 사이즈와 달라서 에러나 다운로드 오류는 아니다.
                if(tmpFileSize != this.progress.currentFileSize) {
                    Log.w("DLCService", "file size not equal : "+ tmpFileSize +" <> "+this.progress.currentFileSize);
                }
                //파일시즈가 정확하다.
                this.progress.currentFileSize = tmpFileSize;
                // Reads up to 1024 bytes at a time and adds each chunk to both the per-file and
                // the batch counters before writing it.
                while ((count = inputStream.read(data)) != -1) {
                    //파일 단위 다운로드 정보
                    this.progress.currentDownloadedSize += count;
                    //전체 다운로드 정보
                    this.progress.downloadedSize += count;

                    outputStream.write(data, 0, count);
                }
                //전체 다운로드 정보
                this.progress.currentFileSequence++;
                // Byte-based progress scaled to 10000 steps: 45000 of 900000 bytes gives 0.05,
                // drawn as 500 of 10000.
                double percent = (double)this.progress.downloadedSize / this.progress.totalSize;

                // Re-posted under the same ID with sound and vibration off. The text shows the
                // file count, for example "(3/10)".
                mBuilder.setProgress(notificationPercent, (int)(notificationPercent*percent), false)
                        .setVibrate(new long[] {0})
                        .setSound(null)
                        .setContentText(getText("Text/Push/AssetDownload/DownloadProgress")+" ("+this.progress.currentFileSequence+"/"+this.progress.totalFileCount+")");

                // Posting under notificationID updates the foreground notification in place.
                nm.notify(notificationID, mBuilder.build());

                outputStream.flush();
                outputStream.close();
                inputStream.close();
                //파일 다운로드 성공
                isSuccessDownload=true;
                //리셋 이전에 완료 파일 목록에 추가
                synchronized (lockCompletedDownloads) {
                    // Recorded before downloadFiles moves on and currentFileName changes, so
                    // addDownloads will skip this name from now on.
                    completedDownloads.add(this.progress.currentFileName);
                }

            } catch (IOException ie) {

                // Any IOException, whether from connecting, reading or writing, triggers a
                // rollback and a new attempt while attempts remain.
                Log.e("DLCService","downloadFile() error - " + ie.toString());
                // Undoes the partial bytes this attempt added to the batch total.
                this.progress.downloadedSize = lastDownloadSize;
                isSuccessDownload = false;
                // Closes whatever was opened before retrying; a failure to close is logged and
                // does not stop the retry loop.
                try {
                    if(inputStream != null) inputStream.close();
                    if(outputStream != null) outputStream.close();
                } catch (IOException closeError) {
                    Log.e("DLCService","downloadFile() close stream error - " + closeError.toString());
                }

            }
        }

        //정상적으로 다운로드가 종료되었다.
        if(isSuccessDownload) {
            return true;
        }
        else {  //5번의 다운로드 프로세스가 시도되었지만 실패했다.
            // The name comes from progress, which downloadFiles set for this task before the call.
            failedDownloads.add(this.progress.currentFileName);
            return false;
        }
    }

    /**
     * Ends the batch: sends the ALL message, posts the completion notice, clears the queue and the
     * name sets, and leaves the foreground state.
     */
    private void finishDownload(boolean result) {
        // Set first, so a client polling progress sees the batch as finished even if the message
        // fails to send.
        progress.isFinished = true;
        Message msg = Message.obtain();
        msg.arg1 = DOWNLOAD_RESULT_ALL;
        msg.arg2 = result ? 1 : 0;
        // The list is newline-terminated. It starts with "error" when the result is false, then
        // holds each failed name, for example "error\na.bin\nc.bin\n". HashSet gives no fixed
        // order.
        String tmpFailedFileNames = "";
        if(result == false) {
            tmpFailedFileNames += "error\n";
        }
        // Each name in the set is appended; with result true the set is empty here, because any
        // failure sets the result to false.
        for(String f : failedDownloads) {
            tmpFailedFileNames += f+"\n";
        }
        //다운로드에 실패한 파일 목록을 전달
        msg.obj = tmpFailedFileNames;
        // Without a Messenger the result is still shown through the notification.
        if (handlerMessenger != null) {
            try {
                handlerMessenger.send(msg);
            } catch (RemoteException rE) {
                Log.e(this.getClass().getName(), "exception messenger send", rE);
            }
        }

        if(result == false) {
            progress.isError = true;
        }

        // Called before the sets are cleared and stopForeground runs, so the completion notice
        // replaces the progress one while the service is still in the foreground.
        notifyDownloadComplete(result);

        synchronized (lockTasks) {
            // Tasks can remain here when the loop ended on an unbind, or when addDownloads ran
            // after the last poll; they are discarded rather than downloaded.
            if(!downloadTasks.isEmpty() || !taskTable.isEmpty()) {
                Log.e("DLCService", "error - remain download tasks...");
                downloadTasks.clear();
                taskTable.clear();
            }
        }
        // Cleared so a later batch does not skip or report files from this one.
        completedDownloads.clear();
        failedDownloads.clear();

        // false keeps the final notification on screen after the service leaves the foreground.
        stopForeground(false);
        isDownloading = false;
    }
    /**
     * Each bind starts a new batch: it resets the stop flag, replaces the client Messenger and
     * runs initDownload.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Cleared before initDownload so the new download thread does not stop at once because of
        // an earlier unbind.
        isServiceFinished = false;

        //업데이트 과정을 진행상황을 보내기에 위한 메신져.
        handlerMessenger = (Messenger) intent.getExtras().get(MESSENGER_IDENTIFIER);

        //에셋 다운로드 아이콘 표시 및 다운로드 처리 로직 시작
        initDownload(intent);

        // The client uses this binder for local calls such as addDownloads.
        return this.iBinder;
    }

    /**
     * Asks the download thread to stop before its next file; a file already in transfer runs to
     * its end.
     */
    @Override
    public boolean onUnbind(Intent intent)  {
        // volatile makes this write visible to the download thread's check in downloadFiles.
        isServiceFinished = true;

        // Returning false means onRebind is not called for later bindings.
        return false;
    }

    /**
     * Only the base cleanup runs; the download thread is not told to stop here.
     */
    @Override
    public void onDestroy()  {
        // Calls Service.onDestroy and adds nothing of its own.
        super.onDestroy();
    }

    /**
     * Looks up the localized string for a resource key such as
     * "Text/Push/AssetDownload/DownloadComplete" through LocalizeUtil; this is an overload taking
     * a String, separate from Context.getText.
     */
    private String getText(String key){
        return LocalizeUtil.getInstance().get(key);
    }
}
