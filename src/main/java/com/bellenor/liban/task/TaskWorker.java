/*
 * Runs a WorkManager job as a chain of asynchronous tasks with its own lifecycle. startWork
 * creates the future, lets the subclass start tasks through executeTask or call finishWork, then
 * raises the lifecycle to RESUMED. Each task completion reaches onTaskCompletedExt, where the
 * subclass starts another task or finishes. finishWork stores the result once and posts a message
 * to the main-thread handler, which tears the lifecycle down to DESTROYED, calls onFinishWorkExt
 * and then resolves the future.
 */
package com.bellenor.liban.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.bellenor.liban.base.CommonClasses$FragmentHideableHelper;
import com.bellenor.liban.base.CommonClasses$ILifecycleOwnerExt;
import com.bellenor.liban.base.Exceptions$NotImplementedException;
import com.bellenor.liban.utils.LogUtils;
import com.google.common.util.concurrent.ListenableFuture;

public abstract class TaskWorker extends ListenableWorker implements CommonClasses$ILifecycleOwnerExt, TaskInterfaces$ITaskResultListener {
    private final String tag;
    private final LifecycleRegistry lifecycleRegistry;
    private final TaskHandler taskHandler;

    /**
     * Bound to the main looper, so lifecycle teardown, onFinishWorkExt and resolving the future
     * all happen on the main thread, whichever thread called finishWork.
     */
    private final Handler handlerUi = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // posted by finishWork once the result is set
                    case 1:
                        // Cancels again here because tasks started after finishWork's own cancel
                        // would otherwise keep running.
                        taskHandler.cancelAllTasks();
                        if (result == null) throw new IllegalStateException();

                        // Steps down one state at a time, RESUMED to STARTED to CREATED, so
                        // onFinishWorkExt runs while the owner is still CREATED and before
                        // DESTROYED.
                        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
                        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
                        onFinishWorkExt();
                        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);

                        // Resolved last, so WorkManager sees the job complete only after teardown
                        // and onFinishWorkExt have run.
                        future.set(result);
                        break;
                    default:
                        throw new Exceptions$NotImplementedException();
                }
            }
            catch (Exception e) {
                LogUtils.e(tag, "handleMessage thrown an exception", e);
                // Any failure during teardown completes the future exceptionally instead of with
                // the stored result.
                future.setException(e);
            }
        }
    };


    /**
     * Created anew in each startWork; the methods that complete it need startWork to have run
     * first.
     */
    private ResolvableFuture<Result> future;
    /**
     * Stays null until the first finishWork; once set, later finishWork calls are ignored.
     */
    private Result result;

    public TaskWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext.getApplicationContext(), workerParams);

        this.tag = getClass().getSimpleName();
        this.lifecycleRegistry = new LifecycleRegistry(this);
        // Built with this worker, which is also the task-result listener.
        this.taskHandler = new TaskHandler(this);
        this.result = null;
    }

    @Override public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override public final ListenableFuture<Result> startWork() {
        future = ResolvableFuture.create();

        onStartWorkExt();
        // After onStartWorkExt the subclass must have started a task or set a result, otherwise
        // nothing would ever complete the future.
        if (!taskHandler.containsAnyTask() && result == null) throw new IllegalStateException("Invalid state - no task running and no result set (1)");

        // Raised stepwise so lifecycle observers see CREATED, then STARTED, then RESUMED.
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
        return future;
    }

    @Override public final void onStopped() {
        super.onStopped();

        // If the system stops the job before a result exists, it finishes as a failure so teardown
        // and the future still complete; if a result is already set, teardown is already queued.
        if (result == null) finishWork(Result.failure());
    }

    protected abstract void onStartWorkExt();
    protected void onFinishWorkExt() { }

    @Override public final void onTaskCompleted(String taskTag, TaskInterfaces$ITaskResult taskResult, Bundle extras) {
        try {
            onTaskCompletedExt(taskTag, taskResult, extras);
            // Same rule after every completion: the subclass must have started another task or
            // called finishWork.
            if (!taskHandler.containsAnyTask() && result == null) throw new IllegalStateException("Invalid state - no task running and no result set (2)");
        }
        catch (Exception e) {
            LogUtils.e(tag, "onTaskCompleted (id: " + taskTag + ") thrown an exception", e);
            future.setException(e);
        }
    }
    protected abstract void onTaskCompletedExt(String taskTag, TaskInterfaces$ITaskResult taskResult, Bundle extras);


    @Override public CommonClasses$FragmentHideableHelper getHideableHelperIfIsFragment() {
        return null;
    }


    protected void executeTask(String taskTag, TaskInterfaces$ITaskParam param, Bundle extras, boolean canCacheReferenceToParamResult) {
        taskHandler.executeTask(taskTag, param, extras, canCacheReferenceToParamResult);
    }

    /**
     * A null result is rejected, and only the first non-null call takes effect.
     */
    protected void finishWork(Result result) {
        try {
            if (result == null) {
                throw new IllegalArgumentException();
            }

            // Makes the check and the set one step, so onStopped and a completing task cannot both
            // store a result.
            synchronized (this) {
                if (this.result != null) {
                    LogUtils.e(tag, "Called finishWork more than once for a single TaskWorker! Ignoring it...");
                    return;
                }

                this.result = result;
            }
            taskHandler.cancelAllTasks();
            // Message 1 hands the remaining teardown to handlerUi.
            handlerUi.sendEmptyMessage(1);
        }
        catch (Exception e) {
            LogUtils.e(tag, "finishWork thrown an exception", e);
            future.setException(e);
        }
    }
}
