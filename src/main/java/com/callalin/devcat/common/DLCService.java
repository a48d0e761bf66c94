/*
 * Downloads a list of files from a base URL into a local directory on a background thread, showing
 * a foreground progress notification and reporting results to the binding client through a
 * Messenger. Binding supplies the Messenger, the activity class and the "name|size|priority"
 * entries; initDownload parses them into a priority queue plus a name-keyed table, builds the
 * notifications, calls startForeground and starts one worker thread. The worker polls the
 * highest-priority task, fetches it with up to five attempts, updates the shared DownloadProgress
 * and sends a per-file message for each success. When the queue drains or the client has unbound,
 * finishDownload sends the final message, clears all task state and leaves the foreground, while
 * addDownloads may merge new entries into the live queue under lockTasks at any time before that.
 */
package com.callalin.devcat.common;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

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
	@SuppressWarnings("unused")
	public enum DownloadResult {
		FILE,
		ALL,
	}

	/**
	 * Values sent in Message.arg1: one file finished, or the whole run finished.
	 */
	public final static int DOWNLOAD_RESULT_FILE = 0;
	public final static int DOWNLOAD_RESULT_ALL = 1;

	/**
	 * Id of the ongoing progress notification, used by startForeground and by every per-file
	 * update.
	 */
	private final int notificationID = 25619;
	/**
	 * A separate id keeps the completion notification alive after stopForeground(true) removes the
	 * progress one.
	 */
	private final int notificationCompletedID = 25620;
	private final String NOTIFICATION_CHANNEL_ID = "com.callalin.devcat.marvelbattlelines.noti";
	private final String NOTIFICATION_CHANNEL_COMPLETE_ID = "com.callalin.devcat.marvelbattlelines.noti.complete";

	private NotificationManager nm;
	private NotificationCompat.Builder mBuilder;
	private NotificationCompat.Builder mCompleteBuilder;

	private Object serializedMainActivity;

	/**
	 * Read only by notifyDownloadComplete: the completion notification is posted only while this
	 * is true.
	 */
	public static boolean IsPaused = false;

	/**
	 * Higher values download first, because DownloadTask.compareTo puts larger priorities at the
	 * head of the queue.
	 */
	public static final int TASK_PRIORITY_LOW = 0;
	public static final int TASK_PRIORITY_DEFAULT = 1;
	public static final int TASK_PRIORITY_HIGH = 2;

	public static final String MESSENGER_IDENTIFIER = "com.callalin.devcat.marvelbattlelines.messenger";
	public static final String MAINACTIVITY_IDENTIFIER = "com.callalin.devcat.mainactivity";

	/**
	 * True from the end of initDownload until the last step of finishDownload.
	 */
	public boolean isDownloading = false;

	/**
	 * Volatile because onBind and onUnbind write it on the main thread while the worker thread
	 * reads it between files.
	 */
	private volatile boolean isServiceFinished = false;

	private int appIconID;
	private String webPath;
	private String localPath;
	private String[] filePaths;
	/**
	 * Names written in full; addDownloads skips them, and access from both threads goes through
	 * lockCompletedDownloads.
	 */
	private HashSet<String> completedDownloads = new HashSet<String>();
	/**
	 * Names that could not be fetched, listed one per line in the final message.
	 */
	private HashSet<String> failedDownloads = new HashSet<String>();

	/**
	 * Guards downloadTasks and taskTable, which addDownloads changes while the worker polls them.
	 */
	private Object lockTasks = new Object();
	private Object lockCompletedDownloads = new Object();
	private PriorityQueue<DownloadTask> downloadTasks = new PriorityQueue<DownloadTask>();
	/**
	 * Maps a file name to its queued task so addDownloads can compare priorities; an entry is
	 * dropped when its task is polled.
	 */
	private Map<String, DownloadTask> taskTable = new HashMap<String, DownloadTask>();

	/**
	 * Created in initDownload; the worker writes it and clients may read it through the binder.
	 */
	public DownloadProgress progress;

	/**
	 * Counters for the current run; totalFileCount and totalSize start from the bind data and grow
	 * in addDownloads.
	 */
	public class DownloadProgress {
		public int currentFileSequence = 0;
		public int totalFileCount = Integer.MAX_VALUE;

		public long currentDownloadedSize = 0;
		public long currentFileSize = 0;

		public long downloadedSize = 0;
		public long totalSize = Long.MAX_VALUE;

		public String currentFileName;

		public boolean isFileDownloadDone = false;
		public boolean isFinished = false;
		public boolean isError = false;

		private final char separator = '|';

		public DownloadProgress(int fileCount, long totalSize) {
			super();
			this.totalFileCount = fileCount;
			this.totalSize = totalSize;
		}

		/**
		 * Joins the fields with '|' in a fixed order, e.g. file "a.pak", 3 of 10 files, 2048 of
		 * 2048 bytes, 50000 of 100000 total gives "a.pak|3|10|2048|2048|50000|100000"; a null name
		 * appears as "null".
		 */
		public String serialize()
		{
			return  	currentFileName + separator +
					currentFileSequence + separator +
					totalFileCount + separator +
					currentDownloadedSize + separator +
					currentFileSize + separator +
					downloadedSize + separator +
					totalSize;
		}
	}

	/**
	 * Lets a local client reach the service instance to call addDownloads or read progress.
	 */
	public class DownloadBinder extends Binder {

		public DLCService getService() {
			return DLCService.this;
		}
	}

	/**
	 * One file to fetch, with the priority and expected size parsed from its entry.
	 */
	public class DownloadTask implements Comparable<DownloadTask> {
		public String fileName;
		public String webPath;
		public String destPath;
		public int priority;
		public long fileSize;

		public DownloadTask(String fileName, String webPath, String destPath, long fileSize, int priority) {
			super();

			this.fileName = fileName;
			this.webPath = webPath;
			this.destPath = destPath;
			this.priority = priority;
			this.fileSize = fileSize;
		}

		@Override
		public int compareTo(DownloadTask that)	{
			if (this.priority < that.priority)	{
				return 1;
			} else if(this.priority > that.priority) {
				return -1;
			} else {
				return 0;
			}
		}

		@Override
		public boolean equals(Object o) {

			if(this == o) {
				return true;
			}
			if(!(o instanceof DownloadTask)) {
				return false;
			}
			DownloadTask task = (DownloadTask) o;

			return this.fileName.equals(task.fileName) && this.webPath.equals(task.webPath) && this.destPath.equals(task.destPath);
		}
	}

	private IBinder iBinder = new DownloadBinder();
	private Messenger handlerMessenger = null;

	@Override
	public IBinder onBind(Intent intent) {

		isServiceFinished = false;	// 서비스 바인드이벤트가 올 때 마다 무조건 false..

		Bundle b = intent.getExtras();

		this.handlerMessenger = (Messenger) b.get(MESSENGER_IDENTIFIER);
		this.serializedMainActivity = b.get(MAINACTIVITY_IDENTIFIER);
		initDownload(intent);

		return iBinder;
	}

	/**
	 * Builds the completion notification; on Android O and later it goes to its own
	 * high-importance channel, created if missing.
	 */
	private void notifyDownloadComplete(boolean isAllFileDownloaded) {

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, (Class<?>) this.serializedMainActivity), 0);

		String resultText = isAllFileDownloaded?getText("Text/Push/AssetDownload/DownloadComplete"):getText("Text/Push/AssetDownload/DownloadFailed");


		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = nm.getNotificationChannel(NOTIFICATION_CHANNEL_COMPLETE_ID);
			if(channel == null) {
				channel = new NotificationChannel(NOTIFICATION_CHANNEL_COMPLETE_ID, getText("Text/Push/AssetDownload/NotificationChannelComplete"), NotificationManager.IMPORTANCE_HIGH);
				channel.enableVibration(true);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			}
			mCompleteBuilder
					.setContentTitle(getText("Text/Push/AssetDownload/ContentName"))
					.setContentText(resultText)
					.setSmallIcon(appIconID)
					.setContentIntent(contentIntent)
					.setVisibility(Notification.VISIBILITY_PUBLIC)
					.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_ALL)
					.setPriority(NotificationCompat.PRIORITY_MAX)
			;
			nm.createNotificationChannel(channel);
		} else {
			mCompleteBuilder
					.setContentTitle(getText("Text/Push/AssetDownload/ContentName"))
					.setContentText(resultText)
					.setSmallIcon(appIconID)
					.setContentIntent(contentIntent)
					.setVisibility(Notification.VISIBILITY_PUBLIC)
					.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_ALL)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
			;
		}

		// The progress notification is cancelled whether or not the completion notification is
		// then posted.
		nm.cancel(notificationID);

		if(IsPaused) 
		{
			Log.d("DLCService", "Notify(before) Complete Download");
			nm.notify(notificationCompletedID, mCompleteBuilder.build());
			Log.d("DLCService", "Notify(after) Complete Download");
		}
		else
		{
			Log.d("DLCService", "not Notify Complete Download");
		}
	}

	@SuppressLint("NewApi")
	private void initDownload(Intent intent) {
		this.webPath = intent.getStringExtra("webPath");
		this.localPath = intent.getStringExtra("localPath");
		
		for(String fileInfo : intent.getStringArrayExtra("filePaths")) {
			String[] fields = fileInfo.split("\\|");
			
			if(fields.length != 3) {
				Log.w("DLCService", "invalid size " + fields.length);
				Log.w("DLCService", "invalid file info - [" + fileInfo + "]");
			} else {
				final String fileName = fields[0];
				final long fileSize = Long.parseLong(fields[1]);
				final int priority = Integer.parseInt(fields[2]);
				DownloadTask task = new DownloadTask(fileName, webPath, localPath, fileSize, priority);

				this.downloadTasks.offer(task);
				this.taskTable.put(fileName, task);
			}
		}

		// totalFileCount counts only the valid entries; totalSize falls back to Long.MAX_VALUE,
		// which keeps the percentage near zero.
		this.progress = new DownloadProgress(
				this.downloadTasks.size(), intent.getLongExtra("totalSize", Long.MAX_VALUE));

		// getIdentifier returns 0 when no drawable of that name exists.
		appIconID = getResources().getIdentifier("battlelines_noti", "drawable", getPackageName());

		Intent i = new Intent(this, (Class<?>) this.serializedMainActivity);

		i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);

		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Low importance on O and later, and null sound with zero vibration before O, keep the
		// frequent progress updates silent.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
			if(channel == null) {
				channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getText("Text/Push/AssetDownload/NotificationChannelProgress"), NotificationManager.IMPORTANCE_LOW);
				channel.enableVibration(false);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			}
			nm.createNotificationChannel(channel);
			mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
			mBuilder.setContentTitle(getText("Text/Push/AssetDownload/ContentName"))
			.setContentText(getText("Text/Push/AssetDownload/DownloadProgress"))
			.setSmallIcon(appIconID)
			.setProgress(progress.totalFileCount, 0, false)
			.setContentIntent(contentIntent)
			.setVisibility(Notification.VISIBILITY_PUBLIC)
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			;
			mCompleteBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_COMPLETE_ID);
		} else {
			mBuilder = new NotificationCompat.Builder(this);
			mBuilder.setContentTitle(getText("Text/Push/AssetDownload/ContentName"))
					.setContentText(getText("Text/Push/AssetDownload/DownloadProgress"))
					.setSmallIcon(appIconID)
					.setSound(null)
					.setVibrate(new long[]{0L})
					.setProgress(progress.totalFileCount, 0, false)
					.setContentIntent(contentIntent)
					.setOnlyAlertOnce(true)
					.setOngoing(true)
			;
			mCompleteBuilder = new NotificationCompat.Builder(this);
		}


		// The service goes to the foreground before the worker starts so the notification exists
		// for the whole download.
		startForeground(notificationID,mBuilder.build());
		
		this.isDownloading = true;
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				downloadFiles();
			}
		}).start();
	}

	/**
	 * Requires initDownload to have run, as it reads progress. Entries are newline-separated
	 * "name|size|priority"; the file now downloading, completed files and files queued at a higher
	 * priority are skipped. Example: with "a" queued at 0, "a|100|2" replaces it at priority 2
	 * without changing totals, while a new "b|100|1" adds one file and 100 bytes.
	 */
	public void addDownloads(String webPath, String destPath, String downloadList, long totalSizeOfDownloadList) {
		final String[] downloadTokens = downloadList.split("\n");

		synchronized (this.lockTasks) {
			int fileCount = 0;
			long fileSize = 0;
			for(String downloadToken : downloadTokens) {
				final String[] downloadInfo = downloadToken.split("\\|");

				if(downloadInfo.length != 3) {
					Log.e("DLCService", "(addDownloads)invalid file info - [" + downloadToken + "]");
					continue;
				}
				final String fileName = downloadInfo[0];
				final long downloadFileSize = Long.parseLong(downloadInfo[1]);
				final int priority = Integer.parseInt(downloadInfo[2]);

				if(fileName.equals(this.progress.currentFileName)) continue;

				synchronized (this.lockCompletedDownloads) {
					if(this.completedDownloads.contains(fileName)) continue;
				}

				if(this.taskTable.containsKey(fileName)) {
					DownloadTask prevTask = this.taskTable.get(fileName);
					if(prevTask.priority > priority) continue;
				}

				DownloadTask task = new DownloadTask(fileName, webPath, destPath, downloadFileSize, priority);

				// remove succeeds only when the same file was already queued, so only newly queued
				// files raise the totals.
				if(!this.downloadTasks.remove(task)) {
					fileCount += 1;
					fileSize += downloadFileSize;
				}

				this.downloadTasks.offer(task);
				this.taskTable.put(task.fileName, task);
			}

			this.progress.totalFileCount += fileCount;
			this.progress.totalSize += fileSize;
		}

	}

	/**
	 * Runs on the worker thread. Each poll happens under lockTasks, so entries added between files
	 * are picked up; once the queue is empty the loop ends and the run is finished.
	 */
	private void downloadFiles() {				
		boolean downloadSuccess = true;
		while(true) {
			DownloadTask task = null;
			synchronized (this.lockTasks) {
				task = this.downloadTasks.poll();
				if(task != null) {
					this.taskTable.remove(task.fileName);
				}
			}

			if(task == null) break;

			// Unbinding is noticed only after a task has been polled; that task is dropped and the
			// run is reported as failed.
			if(this.isServiceFinished) {
				finishDownload(false);
				return;
			}


			final String localFilePath = localPath + task.fileName;
			final String webURLPath = webPath + task.fileName;
			boolean result;


			synchronized (this.progress) {
				this.progress.currentFileName = task.fileName;
				this.progress.isFileDownloadDone = false;
				this.progress.currentFileSize = task.fileSize;
				this.progress.currentDownloadedSize = 0;
			}

			// A name with a ".." segment is refused before it is joined to localPath, e.g.
			// "data/../x.pak" fails at once with no attempt.
			if(hasNoParentSegment(task.fileName)) {
				result = downloadFile(localFilePath, webURLPath);
			} else {
				Log.w("DLCService", "invalid file name - [" + task.fileName + "]");
				this.failedDownloads.add(task.fileName);
				result = false;
			}
            // Only a success sends a per-file message; a failure just clears downloadSuccess, its
            // name being already in failedDownloads for the final message.
            int msgResult = result?1:0;

            if(msgResult != 0)
            {
                Message m = Message.obtain();
                m.arg1 = DOWNLOAD_RESULT_FILE;
                m.arg2 = msgResult;
                m.obj = this.progress.serialize();

                if(this.handlerMessenger != null) {
                    try {
                        this.handlerMessenger.send(m);
                    } catch (RemoteException e) {
                        Log.e(this.getClass().getName(), "exception messenger send", e);
                    }
                }


                synchronized (this.progress) {
                    this.progress.isFileDownloadDone = true;
                }
            }
            else
            {
                downloadSuccess = false;
            }

		}

		finishDownload(downloadSuccess);
	}

	/**
	 * Splits on '/' or '\', so "a/b.pak" passes and "a\..\b" fails, while "..a" passes because a
	 * segment must equal ".." exactly.
	 */
	private static boolean hasNoParentSegment(String fileName) {
		for(String segment : fileName.split("[/\\\\]")) {
			if(segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Up to five attempts, each opening a new connection and rewriting the file from its start. On
	 * an exception the total byte count is rolled back, so bytes from a failed attempt are not
	 * counted twice.
	 */
	private boolean downloadFile(String localFilePath, String webURLPath) {
		int MAX_RETRY = 5;
		int count=0;

		long orgDownloadedSize = progress.downloadedSize;

		while(count < MAX_RETRY)
		{
			InputStream inputStream = null;
			OutputStream outputStream = null;

			try {
				File downloadFile = new File(localFilePath);
				File parentFilePath = downloadFile.getParentFile();

				if(!parentFilePath.exists())
				{
					parentFilePath.mkdirs();
				}

				URL url = new URL(webURLPath);

				URLConnection conn = url.openConnection();

				//서버와 접속하는 clinet 의 timeout 설정. 단위는 1/1000 초단위 이다.
				conn.setConnectTimeout(5000);
				//Read시 발생하는 timeout. 연결된 이후 컨텐츠를 읽어오는 과정에서 발생하는 Timeout. 10초
				conn.setReadTimeout(10000);

				conn.connect();

				inputStream = new BufferedInputStream(conn.getInputStream());
				outputStream = new FileOutputStream(downloadFile);

				byte[] buff = new byte[1024];
				int readBytes=0;

				progress.currentDownloadedSize = 0;

				// 파일단위의 총 사이즈가 달라 졌다면 문제가 발생한 것으로 추측함.
				int fileSize = conn.getContentLength();
				if(fileSize != progress.currentFileSize)
					Log.w("DLCService", "file size not equal : " + fileSize + " <> " + progress.currentFileSize);
				progress.currentFileSize = fileSize;

				while( (readBytes = inputStream.read(buff)) != -1)
				{
					progress.currentDownloadedSize += readBytes;
					progress.downloadedSize += readBytes;
					outputStream.write(buff, 0, readBytes);
				}

				// Counted only after the whole body has been read.
				progress.currentFileSequence += 1;

                // Scaled to 0..10000 for setProgress, e.g. 25000 of 100000 bytes gives 0.25 and a
                // progress of 2500.
                double percent = (double)progress.downloadedSize / progress.totalSize;

				mBuilder
						.setProgress(10000, (int)(percent*10000), false)
                        .setVibrate(new long[]{0L})
                        .setSound(null)
						.setContentText(getText("Text/Push/AssetDownload/DownloadProgress") + " (" + progress.currentFileSequence + "/" + progress.totalFileCount + ")");
				nm.notify(notificationID, mBuilder.build());

				outputStream.flush();

				// Recorded under the lock so a concurrent addDownloads will not queue the file
				// again.
				synchronized (this.lockCompletedDownloads) {
					this.completedDownloads.add(progress.currentFileName);
				}
				break;
			}
			catch(Exception e)
			{
				Log.e("DLCService", "downloadFile() error - " + e.toString());

				// 이전에 다운로드 받은 내역을 되돌리기 위함.
				progress.downloadedSize = orgDownloadedSize;
				count++;
			}
			finally
			{
				try 
				{
					if(inputStream != null)
						inputStream.close();
					if(outputStream != null)
						outputStream.close();
				}
				catch (IOException e) 
				{
					Log.e("DLCService", "downloadFile() close stream error - " + e.toString());
				}
			}
		}

		// The count reaches MAX_RETRY only when every attempt threw.
		if(count >= MAX_RETRY)
		{
			this.failedDownloads.add(this.progress.currentFileName);
			return false;
		}

		return true;
	}

	/**
	 * Reports the final result with arg1 = DOWNLOAD_RESULT_ALL. obj lists the failed file names one
	 * per line, preceded by "error" when isAllFileDownloaded is false. The method then clears all
	 * task state for the next run.
	 */
	private void finishDownload(boolean isAllFileDownloaded) {
		Log.d("DLCService", "finishDownload() : "+isAllFileDownloaded);

		notifyDownloadComplete(isAllFileDownloaded);

		this.progress.isFinished = true;

		if(!isAllFileDownloaded)
			this.progress.isError = true;

		Message m = Message.obtain();
		m.arg1 = DOWNLOAD_RESULT_ALL;
		m.arg2 = isAllFileDownloaded?1:0;
		String failedItems = "";

		if(isAllFileDownloaded == false) {
			failedItems += "error\n";
		}

		for(String s : this.failedDownloads) {
			failedItems += s + "\n";
		}

		m.obj = failedItems;

		if(this.handlerMessenger != null) {
			try {
				this.handlerMessenger.send(m);
			} catch (RemoteException e) {
				Log.e(this.getClass().getName(), "exception messenger send", e);
			}
		}


		// Tasks remain when the worker stopped early after an unbind; clearing them lets the next
		// run start from an empty queue.
		synchronized (this.lockTasks) {
			if(!this.downloadTasks.isEmpty() || !this.taskTable.isEmpty()) {
				Log.e("DLCService", "error - remain download tasks...");
				this.downloadTasks.clear();
				this.taskTable.clear();
			}
		}
		// Cleared so a later run can fetch the same names again.
		this.completedDownloads.clear();
		this.failedDownloads.clear();

		// true also removes the progress notification, which nm.cancel leaves while the service is
		// in the foreground.
		stopForeground(true);
		Log.e("DLCService", "call stopForeground()");

		this.isDownloading = false;
	}


	@Override
	public boolean onUnbind(Intent intent) {
		this.isServiceFinished = true;
		Log.d("DLCService", "onUnbind()");
		return false;
	}

	@Override
	public void onDestroy() {
		Log.e("DLCService", "onDestroy()");
		super.onDestroy();
	}

	/**
	 * Missing keys yield an empty string, so notification texts are blank until LocalizeUtil has
	 * been loaded.
	 */
	private String getText(String key){
		return LocalizeUtil.getInstance().get(key);
	}
}
