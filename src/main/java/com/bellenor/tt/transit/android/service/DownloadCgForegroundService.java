/*
 * Runs a queue of downloads, one at a time, as a foreground service and shows their combined
 * progress in an ongoing notification. The queue and progress come from DownloadCgManager's
 * progress LiveData. When the observer sees a new state object, it makes sure the single task
 * named DOWNLOAD_CG_TASK_NAME is downloading the state's current key, and starts or restarts it
 * through executeNewDownloadIfCan. On completion, onTaskCompleted broadcasts the outcome and hands
 * the manager a new state with the item moved to the finished list. The service stops itself
 * whenever the state is null or has no upcoming downloads, and onDestroy cancels tasks, clears the
 * state and releases the Wi-Fi lock.
 */
package com.bellenor.tt.transit.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.bellenor.liban.base.BaseBroadcastReceivers$BaseLocalReceiver;
import com.bellenor.liban.base.BaseBroadcastReceivers$BaseLocalReceiverProt;
import com.bellenor.liban.base.CommonClasses$BoolMutableWrp;
import com.bellenor.liban.base.Exceptions$NotImplementedException;
import com.bellenor.tt.cg.an.app.cmn.R$drawable;
import com.bellenor.tt.cg.an.app.cmn.R$string;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskCommon$TaskParam;
import com.bellenor.liban.task.TaskCommon$TaskResult;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.liban.task.TaskInterfaces$ITaskExecutor;
import com.bellenor.liban.task.TaskInterfaces$ITaskParam;
import com.bellenor.liban.task.TaskInterfaces$ITaskProgressListener;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.ws.WsBase$IWsResult;
import com.bellenor.liban.ws.WsBase$WsFileParam;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.transit.android.common.DownloadCgManager;
import com.bellenor.tt.transit.android.common.DownloadCgManager.DownloadCgInfo;
import com.bellenor.tt.transit.android.common.DownloadCgManager.DownloadCgKey;
import com.bellenor.tt.transit.android.common.DownloadCgManager.DownloadCgProgress;
import com.bellenor.tt.transit.android.common.DownloadCgManager.DownloadCgState;
import com.bellenor.tt.transit.android.common.GlobalContextBase;
import com.bellenor.tt.transit.android.common.GlobalContextBaseCommon;
import com.bellenor.tt.transit.android.utils.NotificationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.work.CheckUpdatesWorker;
import com.bellenor.tt.transit.android.ws.cg.CgwsDownloads$CgwsDwnParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsDownloads$CgwsDwnResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

import org.joda.time.DateTime;

/**
 * The service is also the task's result and progress listener; both callbacks throw
 * NotImplementedException for any task name other than the download task.
 */
public class DownloadCgForegroundService extends LifecycleService implements TaskInterfaces$ITaskResultListener, TaskInterfaces$ITaskProgressListener {
    private static final String LOG_TAG = "CGUPDATES-Service";
    /**
     * Single task name used to look up, cancel and start the download, so at most one download
     * runs for this handler at a time.
     */
    private static final String DOWNLOAD_CG_TASK_NAME = "TASK_DOWNLOAD_CG";

    /**
     * Same id for startForeground, progress updates and the cancel in onDestroy, so each notify
     * replaces the foreground notification instead of adding another.
     */
    private final static int NOTIF_DOWNLOAD_CG_PROGRESS = 1000;

    private GlobalContextBase gct;
    private DownloadCgManager downloadCgManager;
    private TaskInterfaces$ITaskExecutor taskExecutor;
    /**
     * High-performance Wi-Fi lock held for the service's life; it is not reference counted, so one
     * release frees it however often acquire ran.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Main-looper handler used only to post the delayed Wi-Fi retries.
     */
    private Handler handlerUi;
    /**
     * Kept so onStartCommand and the observer rebuild the same notification with new text and
     * progress.
     */
    private NotificationCompat.Builder notifBuilder;
    private NotificationManager notifManager;
    /**
     * Source of both queue and progress; executeNewDownloadIfCan and onTaskCompleted read its
     * current value directly with getValue.
     */
    private LiveData<DownloadCgProgress> downloadCgProgressLiveData;

    /**
     * Plain explicit intent without extras; onStartCommand does not read the intent.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, DownloadCgForegroundService.class);
    }

    public DownloadCgForegroundService() {}

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtils.d(LOG_TAG, "onCreate");

        gct = GlobalContextBase.get();
        taskExecutor = gct.getTaskExecutor();
        downloadCgManager = DownloadCgManager.getInstance();
        handlerUi = new Handler(Looper.getMainLooper());
        notifManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification is required for foreground service!!!
        NotificationUtils.createChannel(this, DownloadCgForegroundService.class.getSimpleName(), R$string.download_service_label);
        // The bar starts indeterminate, and setOnlyAlertOnce keeps the frequent progress notify
        // calls silent. The cancel action broadcasts ACTION_STOP_DOWNLOADING to NotifReceiver.
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, DownloadCgForegroundService.class.getSimpleName())
                .setSmallIcon(R$drawable.stat_sys_download)
                .setTicker(getString(R$string.download_service_notif_ticker))
                .setContentTitle(getString(R$string.download_service_notif_title))
                .setProgress(10000, -2, true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .addAction(R$drawable.ic_clear_white, getString(android.R.string.cancel), PendingIntent.getBroadcast(this, 0, new Intent(this, DownloadCgForegroundService.NotifReceiver.class).setAction(DownloadCgForegroundService.NotifReceiver.ACTION_STOP_DOWNLOADING), 0));
        notifBuilder.setContentIntent(gct.createPendingIntentTtManagerActivity(0));
        this.notifBuilder = notifBuilder;

        LogUtils.d(LOG_TAG, "startForeground (onCreate)");
        // Foreground is entered before the observer and the first download start, so the service
        // is foreground before any work begins.
        startForeground(NOTIF_DOWNLOAD_CG_PROGRESS, notifBuilder.build());

        downloadCgProgressLiveData = DownloadCgManager.getInstance().getDownloadCgProgressLiveData();
        // Observing with the service as LifecycleOwner ties the observation to the service's
        // lifecycle.
        downloadCgProgressLiveData.observe(this, new Observer<DownloadCgProgress>() {
            // Last progress whose state was reconciled with the running task; states are compared
            // by reference, not equals.
            private DownloadCgProgress lastProgress;

            @Override
            public void onChanged(DownloadCgProgress progress) {
                // A null value or an empty upcoming queue ends the service, which is how a cleared
                // state stops the downloads.
                if (progress == null || progress.state.upcomingDownloads.size() == 0) {
                    LogUtils.d(LOG_TAG, "stopSelf (1)");
                    DownloadCgForegroundService.this.stopSelf();
                }
                else {
                    DownloadCgState state = progress.state;

                    // Only a new state object triggers a check of the running task; progress-only
                    // updates that keep the same state object just refresh the notification below.
                    if (lastProgress == null || lastProgress.state != state) {
                        TaskInterfaces$ITask downloadTask = taskExecutor.getTask(DOWNLOAD_CG_TASK_NAME, DownloadCgForegroundService.this);
                        if (downloadTask != null) {
                            DownloadCgParam currentParam = (DownloadCgParam)downloadTask.getParam();
                            // If the running task downloads a different key than the state's
                            // current one, it is cancelled and the current one is started; a
                            // matching task is left running.
                            if (!currentParam.info.key.equals(state.getCurrentDownloadKey())) {
                                taskExecutor.cancelTask(DOWNLOAD_CG_TASK_NAME, DownloadCgForegroundService.this);
                                // executeNewDownloadIfCan starts nothing while the executor still
                                // lists a task for this handler, so this depends on cancelTask
                                // removing it first.
                                executeNewDownloadIfCan(0);
                            }
                        }
                        else {
                            executeNewDownloadIfCan(0);
                        }
                        lastProgress = progress;
                    }

                    LogUtils.d(LOG_TAG, "onStateOrProgressChanged, finishedFileSize: " + state.finishedFileSize + ", pendingFileSize: " + state.pendingFileSize + ", currentFileSize: " + state.getCurrentDownloadFileSize() + ", currDownloadProgress: " + progress.currDownloadProgress);

                    String text = "";
                    int progressValue = -1;
                    int progressMax = -1;
                    // Sizes in megabytes are shown only when some size is known; otherwise the
                    // text stays empty and both values stay -1.
                    if (state.finishedFileSize > 0 || state.pendingFileSize > 0 || state.getCurrentDownloadFileSize() > 0) {
                        int fileSize = state.getCurrentDownloadFileSize();
                        // currDownloadProgress is on a 0..10000 scale. Example: finished 50,
                        // current file 20, progress 2500 gives 50 + 20*2500/10000 = 55; with 30
                        // pending the max is 50+20+30 = 100. The long cast keeps progress*size
                        // from overflowing int, and negative progress counts as zero.
                        int progressNewValue = state.finishedFileSize + (int)(Math.max(0, progress.currDownloadProgress) * (long)fileSize / 10000L);
                        int progressNewMax = state.finishedFileSize + Math.max(0, fileSize) + state.pendingFileSize;
                        text = TimeAndDistanceUtils.getMegabytesProgress(DownloadCgForegroundService.this, progressNewValue, progressNewMax);
                        progressValue = progressNewValue;
                        progressMax = progressNewMax;
                    }

                    notifBuilder.setContentText(text);
                    // Any value of zero or below, including the -1 used when no size is known,
                    // shows an indeterminate bar.
                    notifBuilder.setProgress(progressMax, progressValue, progressValue <= 0);
                    notifManager.notify(NOTIF_DOWNLOAD_CG_PROGRESS, notifBuilder.build());
                }
            }
        });

        // The lock is created non-reference-counted, and the isHeld check keeps acquire from
        // running twice.
        WifiManager wm = (WifiManager)getApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, LOG_TAG);
        wifiLock.setReferenceCounted(false);
        if (!wifiLock.isHeld())
            wifiLock.acquire();

        // First attempt; with an empty or missing queue this stops the service right away.
        executeNewDownloadIfCan(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        LogUtils.d(LOG_TAG, "onStartCommand");
        LogUtils.d(LOG_TAG, "startForeground (onStartCommand)");
        // Each start command re-posts the foreground notification; START_NOT_STICKY means the
        // system does not recreate the service after killing it.
        startForeground(NOTIF_DOWNLOAD_CG_PROGRESS, notifBuilder.build());
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtils.d(LOG_TAG, "onDestroy");

        // Tasks are cancelled before the executor is nulled. The null also disables any pending
        // Wi-Fi retry, whose runnable checks taskExecutor.
        taskExecutor.cancelTasksByResultHandler(this);
        taskExecutor = null;

        // Passes a null state to the manager so the queue does not outlive the service.
        downloadCgManager.setState(null);

        // Lock release failures are caught so the notification cleanup below still runs.
        try {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        catch (Exception e) {
            LogUtils.e(LOG_TAG, "Exception while releasing wifi lock", e);
        }

        try {
            LogUtils.d(LOG_TAG, "stopForeground(true)");
            stopForeground(true);

            LogUtils.d(LOG_TAG, "notifManager.cancel(GlobalContextBase.NOTIF_DOWNLOAD_CG_PROGRESS)");
            notifManager.cancel(NOTIF_DOWNLOAD_CG_PROGRESS);

            LogUtils.d(LOG_TAG, "after notifManager.cancel");

        } catch(Exception ex) {
            LogUtils.e(LOG_TAG, "onDestroy thrown an exception when trying to cancel notification, ex");
            gct.logExceptionToCrashlytics(ex);
        }
    }

    @Override
    public void onTaskCompleted(String taskName, TaskInterfaces$ITaskResult taskResult, Bundle taskExtraData) {
        LogUtils.d(LOG_TAG, "onTaskCompleted: " + taskName + ", result: " + (taskResult != null ? taskResult.getError().getMsg(gct) : "null"));

        if (taskName.equals(DOWNLOAD_CG_TASK_NAME)) {
            DownloadCgParam param = (DownloadCgParam)taskResult.getParam();
            if (taskResult.isValidResult()) {
                // Works on a mutable copy of the stored map, then stores an immutable copy; only a
                // valid result removes the downloaded ident from the pending update idents.
                HashMap<String, DateTime> pendingUpdateIdents = new HashMap<>(gct.getUpdateDb().getPendingUpdateIdents());
                pendingUpdateIdents.remove(param.info.key.ident);
                gct.getUpdateDb().setPendingUpdateIdents(ImmutableMap.copyOf(pendingUpdateIdents));
            }

            // Sent for success and failure alike; the error is attached only on failure.
            DownloadCgFinishedReceiver.sendBroadcast(getApplicationContext(), param.info.key, taskResult.isValidResult(), taskResult.isValidResult() ? null : taskResult.getError());

            DownloadCgProgress progress = downloadCgProgressLiveData.getValue();
            if (progress == null) {
                LogUtils.d(LOG_TAG, "stopSelf (2)");
                stopSelf();
            }
            else {
                DownloadCgState state = progress.state;
                // The completed item is appended to the finished list whether or not the download
                // succeeded.
                ImmutableList.Builder<DownloadCgInfo> newFinishedDownloadsB = ImmutableList.builder();
                newFinishedDownloadsB.addAll(state.finishedDownloads);
                newFinishedDownloadsB.add(param.info);

                DownloadCgState newState = null;
                // The first upcoming entry is dropped only when the completed key is still the
                // current one, e.g. upcoming [A, B, C] with A done becomes [B, C]. If the queue
                // changed meanwhile, only the finished list grows.
                if (EqualsUtils.equalsCheckNull(state.getCurrentDownloadKey(), param.info.key)) {
                    ImmutableList.Builder<DownloadCgInfo> newUpcomingDownloadsB = ImmutableList.builder();
                    for (int i = 1; i < state.upcomingDownloads.size(); i++)
                        newUpcomingDownloadsB.add(state.upcomingDownloads.get(i));
                    newState = state.cloneWithUpcomingAndFinishedDownloads(newUpcomingDownloadsB.build(), newFinishedDownloadsB.build());
                }
                else {
                    newState = state.cloneWithFinishedDownloads(newFinishedDownloadsB.build());
                }
                downloadCgManager.setState(newState);
            }
        }
        else {
            throw new Exceptions$NotImplementedException();
        }
    }

    @Override
    public void onTaskProgress(String taskName, TaskInterfaces$ITaskParam taskParam, Bundle taskExtraData, int progress, String optMsg) {
        if (taskName.equals(DOWNLOAD_CG_TASK_NAME)) {
            DownloadCgParam param = (DownloadCgParam)taskParam;
            // Progress is passed to the manager with the download's key and the raw progress
            // value; the notification is refreshed by the LiveData observer, not here.
            downloadCgManager.setProgressIfCan(param.info.key, progress);
        }
        else {
            throw new Exceptions$NotImplementedException();
        }
    }

    /**
     * Starts the state's current download when no task of this handler is running;
     * waitingWifiCount counts Wi-Fi checks that have already failed.
     */
    private void executeNewDownloadIfCan(int waitingWifiCount) {
        if (!taskExecutor.containsAnyTaskByResultHandler(this)) {
            DownloadCgProgress lastProgress = downloadCgProgressLiveData.getValue();
            if (lastProgress == null || lastProgress.state.upcomingDownloads.size() == 0) {
                LogUtils.d(LOG_TAG, "stopSelf (3)");
                stopSelf();
                return;
            }

            DownloadCgState state = lastProgress.state;

            // Only automatic updates require Wi-Fi; other downloads start on any network.
            if (state.isAutoUpdate) {
                ConnectivityManager connectivityManager = (ConnectivityManager)this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi == null || !wifi.isConnected()) {
                    LogUtils.d(LOG_TAG, "doWork - autoUpdate, wifi == " + (wifi == null ? "null" : (wifi.isConnectedOrConnecting() ? "connecting" : "not connected") + ", waitingWifiCount == " + waitingWifiCount));

                    // Count 0 fails and posts count 1, and so on up to count 5. A failure at count
                    // 5 schedules the worker and stops, so there are five retries 3000 ms apart,
                    // about 15 seconds in all. A negative count stops immediately.
                    if (waitingWifiCount >= 5 || waitingWifiCount < 0) {
                        CheckUpdatesWorker.enqueueOneTimeWorkWaitingForWifi(60);
                        LogUtils.d(LOG_TAG, "stopSelf (4)");
                        stopSelf();
                    }
                    else {
                        // retry after a short delay while the wifi connection may still come up
                        handlerUi.postDelayed(() -> {
                            // After onDestroy nulls taskExecutor, a retry that was already posted
                            // does nothing.
                            if (taskExecutor != null)
                                executeNewDownloadIfCan(waitingWifiCount + 1);
                        }, 3000);
                    }

                    return;
                }
                LogUtils.d(LOG_TAG, "doWork - autoUpdate, wifi == connected");
            }

            // Download parameter built from the state's current entry.
            DownloadCgParam downloadParam = new DownloadCgParam(state.getCurrentDownload(), state.isAutoUpdate);
            taskExecutor.executeTask(DOWNLOAD_CG_TASK_NAME, downloadParam, null, false, this, this);
        }
    }

    /**
     * Task parameter that does the download. It asks the download web service for links for the
     * key's ident, fetches each link to a temp file, and moves each file into place.
     */
    private static class DownloadCgParam extends TaskCommon$TaskParam implements TaskInterfaces$ITaskParam {
        final DownloadCgInfo info;

        DownloadCgParam(DownloadCgInfo info, boolean isAutoUpdate) {
            this.info = info;
        }

        @Override
        public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext taskContext) {
            return new TaskCommon$TaskExecutionSettings(DownloadCgParam.class.getSimpleName(), false);
        }

        @Override
        public TaskInterfaces$ITaskResult createResultUncached(TaskInterfaces$ITaskContext taskContext, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
            CgwsDownloads$CgwsDwnParam parCgDwn = new CgwsDownloads$CgwsDwnParam(info.key.ident);
            CgwsDownloads$CgwsDwnResult resCgDwn = (CgwsDownloads$CgwsDwnResult)parCgDwn.createResult(taskContext, task);
            // A null from either request is passed straight up as a null result; invalid results
            // become error results carrying the request's error.
            if (resCgDwn == null) return null;
            if (!resCgDwn.isValidResult()) return createErrorResult(taskContext, task, resCgDwn.getError());

            GlobalContextBaseCommon gctc = (GlobalContextBaseCommon)taskContext;
            CommonClasses$BoolMutableWrp upgradeOk = new CommonClasses$BoolMutableWrp();
            for (String link : resCgDwn.getDownloadLinks()) {
                // Every link uses the same temp path for the ident, so each file must be moved out
                // before the next link downloads over that path.
                String cgTempFilePath = gctc.getEngine().getCgTempFilePath(info.key.ident);
                WsBase$WsFileParam parFile = new WsBase$WsFileParam(link, cgTempFilePath, CmnFuncBase$Param.EXECUTION_SETTINGS_CG_WS, false);
                WsBase$IWsResult resFile = (WsBase$IWsResult)parFile.createResult(taskContext, task);
                if (resFile == null) return null;
                if (!resFile.isValidResult()) return createErrorResult(taskContext, task, resFile.getError());

                try {
                    // Bit 0 of the service's flags decides the boolean passed to the move: a clear
                    // bit passes true. upgradeOk is a shared wrapper the moves write into.
                    gctc.getEngine().moveCgTempFileToCgDir(getLogTag(), task.getId(), cgTempFilePath, info.key.ident, (resCgDwn.getFlags() & 1) == 0, upgradeOk);
                }
                catch (TaskErrors$TaskException tEx) {
                    LogUtils.e(LOG_TAG, "createResultUncached: moveCgTempFileToCgDir thrown TaskException", tEx);
                    return createErrorResult(taskContext, task, tEx.getTaskError());
                }
            }
            // An ok result is built only after every link was downloaded and moved; the first
            // failure returns early.
            return new DownloadCgResult(this, TaskErrors$BaseError.createOk(this, task), upgradeOk.value);
        }

        @Override
        public TaskInterfaces$ITaskResult createErrorResult(TaskInterfaces$ITaskContext taskContext, TaskInterfaces$ITask task, TaskErrors$ITaskError error) {
            // Every failure path, including the move exception, ends here with upgradeOk false.
            return new DownloadCgResult(this, error, false);
        }
    }

    public static class DownloadCgResult extends TaskCommon$TaskResult<DownloadCgParam> {
        public DownloadCgResult(DownloadCgParam param, TaskErrors$ITaskError error, boolean upgradeOk) {
            super(param, error);
        }

        @Override
        public boolean isCacheableResult() {
            // Not cacheable, so every execution performs a fresh download.
            return false;
        }
    }

    public static class NotifReceiver extends BroadcastReceiver {
        /**
         * Built from the class name and matched against the action set on the notification's
         * cancel intent.
         */
        public static final String ACTION_STOP_DOWNLOADING = NotifReceiver.class.getName() + ".STOP";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_STOP_DOWNLOADING.equals(intent.getAction())) {
                // Only clears the manager's state; the observer then sees null or an empty queue
                // and stops the service, and onDestroy cancels the running task.
                DownloadCgManager.getInstance().setState(null);
            }
        }
    }

    /**
     * Local broadcast of a download's outcome; subclasses implement onDownloadCgFinished, and the
     * extra names used in sendBroadcast and onReceiveRegistered must stay in step.
     */
    public static abstract class DownloadCgFinishedReceiver extends BaseBroadcastReceivers$BaseLocalReceiver {
        private static final String ACTION = DownloadCgFinishedReceiver.class.getName() + ".ACTION";

        public static void sendBroadcast(Context context, DownloadCgKey downloadedKey, boolean success, TaskErrors$ITaskError optError) {
            BaseBroadcastReceivers$BaseLocalReceiverProt.sendBroadcast(context, new Intent(ACTION)
                    .putExtra("key", downloadedKey)
                    .putExtra("success", success)
                    .putExtra("optError", optError)
            );
        }

        public DownloadCgFinishedReceiver() {
            super(ACTION);
        }

        @Override
        protected void onReceiveRegistered(Context context, Intent intent) {
            // A missing success extra reads as false; key and error are read back as Parcelables.
            onDownloadCgFinished((DownloadCgKey)intent.getParcelableExtra("key"), intent.getBooleanExtra("success", false), (TaskErrors$ITaskError)intent.getParcelableExtra("optError"));
        }

        public abstract void onDownloadCgFinished(DownloadCgKey downloadedKey, boolean success, TaskErrors$ITaskError optError);
    }
}
