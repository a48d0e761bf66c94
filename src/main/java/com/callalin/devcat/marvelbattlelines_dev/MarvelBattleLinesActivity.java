/*
 * Hosts the Unity player and backs native calls for asset-bundle downloads, free storage and
 * memory queries, localization setup and pause state. A download request either adds files to a
 * bound DLCService that is still downloading, or binds a new one and passes the paths, file list,
 * size and a Messenger through intent extras. Once the service is bound, a timer sends serialized
 * progress to the NativeConnector object every 100 ms unless the game is paused.
 * DownloadHandlerCallback forwards per-file and final results, and after the final one
 * finishDLCService unbinds the service and stops the timer. Lifecycle and permission callbacks
 * also go to NPAccount.
 */
package com.callalin.devcat.marvelbattlelines_dev;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.callalin.devcat.common.DLCService;
import com.callalin.devcat.common.DiskUtils;
import com.callalin.devcat.common.LocalizeUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.callalin.npaccount.NPAccount;

public class MarvelBattleLinesActivity extends UnityPlayerActivity {
    private DLCService dlcService;
    /**
     * Every Unity message goes to this game object, and the three method names below choose which
     * of its handlers receives it.
     */
    private final String handlerGameObjectName = "NativeConnector";
    private final String handlerMethodName = "OnFileDownloaded";
    private final String handlerProgressMethodName = "OnFileDownloadProgress";
    private final String handlerCompletedMethodName = "OnFinishAllDownloadTask";
    /**
     * Progress polling period in milliseconds, so Unity gets about ten progress updates per
     * second.
     */
    private final int timerCycle = 100;
    private TimerTask tTask;
    private Timer timer;
    /**
     * Mirrors DLCService.IsPaused. While it is true, the timer task skips sending progress.
     */
    private boolean isPaused;

    void CallNativeMakeLocalizeStringTable(String strings) {
        LocalizeUtil.getInstance().initWithSource(strings);
    }

    /**
     * Both paths get a trailing separator so file names can be appended directly; for example
     * "bundles" becomes "bundles/". A bound service that is still downloading gets the batch added
     * to its work. Otherwise a new bind starts the service with the batch in intent extras.
     */
    void CallNativeDownloadAssetBundle(String webPath, String localPath, String filePaths, long totalSize) {
        if (!webPath.endsWith(File.separator)) {
            webPath += File.separator;
        }

        if (!localPath.endsWith(File.separator)) {
            localPath += File.separator;
        }

        if (dlcService != null && dlcService.isDownloading) {
            dlcService.addDownloads(webPath, localPath, filePaths, totalSize);
        }
        else {
            Intent intent = new Intent(this, DLCService.class);
            intent.putExtra("webPath", webPath);
            intent.putExtra("localPath", localPath);
            // The newline-separated list is split into an array here, so "a.ab\nb.ab" gives two
            // entries. The addDownloads branch passes the raw string instead.
            intent.putExtra("filePaths", filePaths.split("\n"));
            intent.putExtra("totalSize", totalSize);

            // A Handler built with only a callback uses the calling thread's Looper, so result
            // messages are handled on that thread.
            Handler handler = new Handler(new DownloadHandlerCallback());
            intent.putExtra(DLCService.MESSENGER_IDENTIFIER, new Messenger(handler));
            intent.putExtra(DLCService.MAINACTIVITY_IDENTIFIER, MarvelBattleLinesActivity.class);

            // The task is assigned before binding, because onServiceConnected schedules whatever
            // tTask holds when the connection arrives.
            tTask = new TimerTask() {
                @Override
                public void run() {
                    // One read: finishDLCService may clear the field on another thread meanwhile.
                    DLCService service = dlcService;
                    // Progress stops once the service marks the file download done, even though
                    // the timer keeps firing.
                    if (!isPaused && service != null && !service.progress.isFileDownloadDone) {
                        UnityPlayer.UnitySendMessage(handlerGameObjectName, handlerProgressMethodName, service.progress.serialize());
                    }
                }
            };

            bindService(intent, conn, Service.BIND_AUTO_CREATE);
        }
    }

    long CallNativeGetAvailableStorageByteSize(boolean isCloudSave) {
        return DiskUtils.freeSpace(isCloudSave);
    }

    long CallNativeGetAvailableMemoryByteSize() {
        ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    long CallNativeGetTotalMemoryByteSize() {
        ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    /**
     * A code of 1 pauses; any other value, including 0, resumes.
     */
    void CallNativeSetPause(int pauseCode)
    {
        DLCService.IsPaused = (pauseCode == 1);
        isPaused = (pauseCode == 1);
    }

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            DLCService.DownloadBinder downBinder = (DLCService.DownloadBinder)binder;
            // Polling begins only once the service reference is set, and the first run has no
            // delay.
            dlcService = downBinder.getService();
            timer = new Timer();
            timer.schedule(tTask, 0, timerCycle);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            finishDLCService();
        }
    };

    /**
     * The field is cleared before unbinding, so a second call, such as onDestroy after the final
     * result, does nothing. Cancelling the timer ends progress messages.
     */
    void finishDLCService() {
        if (dlcService != null) {
            dlcService = null;
            unbindService(conn);
            timer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DLCService.IsPaused = false;
        isPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        DLCService.IsPaused = true;
        isPaused = true;
    }

    @Override
    protected void onDestroy() {
        finishDLCService();
        super.onDestroy();
    }

    /**
     * The account SDK singleton receives this and the following lifecycle, intent, permission and
     * activity-result callbacks.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        NPAccount.getInstance(this).onActivityCreated(this, bundle);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NPAccount.getInstance(this).onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        NPAccount.getInstance(this).onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NPAccount.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
    }

    class DownloadHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            // arg1 selects the result kind, and arg2 equal to 1 marks success.
            boolean isSuccess = (message.arg2 == 1);

            switch (message.arg1) {
                case DLCService.DOWNLOAD_RESULT_FILE:         // single file download
                    UnityPlayer.UnitySendMessage(handlerGameObjectName, handlerMethodName, (String)message.obj);
                    break;

                case DLCService.DOWNLOAD_RESULT_ALL:         // all of download
                    String msg = (String)message.obj;
                    // A failed batch reaches Unity with an "error" line prepended, so "x" becomes
                    // "error\nx".
                    UnityPlayer.UnitySendMessage(handlerGameObjectName, handlerCompletedMethodName, isSuccess ? msg : ("error\n" + msg));
                    // The whole batch has ended, so the binding and the progress timer are
                    // released.
                    finishDLCService();
                    break;
            }

            return true;
        }
    }
}
