/*
 * Gates work that must wait until an owner is started and, if it is a fragment, not hidden, and
 * tracks this readiness from lifecycle events and the owner's hidden-changed callbacks. Callers
 * hand tasks to runWhenReadyToCommitFragments, which runs them at once when ready or queues them.
 * Each false-to-true change of readiness flushes the queue in order, and destruction discards it.
 * Readiness stays false until the posted lifecycle registration delivers ON_START.
 */
package com.bellenor.liban.base;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.ArrayList;
import java.util.List;

public class BaseLifecycleObserver implements LifecycleObserver, CommonClasses$OnLifecycleOwnerHiddenChangedListener {


    /**
     * Supplies both the lifecycle and, for fragments, the helper that reports hidden state.
     */
    private final CommonClasses$ILifecycleOwnerExt owner;

    private boolean isStartedNotPaused = false;
    private boolean readyToCommitFragments = false;

    private final List<Runnable> pendingTasks = new ArrayList<>();

    public BaseLifecycleObserver(CommonClasses$ILifecycleOwnerExt owner) {
        this.owner = owner;

        // Registration is posted to the main looper, so it happens after the constructor returns;
        // once added, the lifecycle replays events up to its current state, so an owner that is
        // already resumed still triggers onStart and onResume.
        new Handler(Looper.getMainLooper()).post(() -> {
            owner.getLifecycle().addObserver(this);
        });

        if (owner.getHideableHelperIfIsFragment() != null) {
            owner.getHideableHelperIfIsFragment().addHiddenChangedListener(this);
        } else {
            if (owner instanceof Fragment) {
                throw new IllegalArgumentException("When owner is a Fragment, it must return a non-null FragmentHideableHelper from getHideableHelperIfIsFragment()!");
            }
        }
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStart() {
        isStartedNotPaused = true;
        // A started but hidden fragment stays not ready, and its readiness then comes from
        // onHiddenChanged(false).
        setReadyToCommitFragments(!isHidden());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        isStartedNotPaused = true;
        setReadyToCommitFragments(!isHidden());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onPause() {
        isStartedNotPaused = false;
        setReadyToCommitFragments(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStop() {
        isStartedNotPaused = false;
        setReadyToCommitFragments(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy() {
        isStartedNotPaused = false;
        // Clearing before setReadyToCommitFragments(false) means queued tasks are dropped, never
        // run, once the owner is destroyed.
        pendingTasks.clear();

        if (owner.getHideableHelperIfIsFragment() != null) {
            owner.getHideableHelperIfIsFragment().removeHiddenChangedListener(this);
        }

        setReadyToCommitFragments(false);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing a fragment counts only while it is started and not paused; for example,
        // hidden=false arriving after onStop leaves readiness false.
        setReadyToCommitFragments(!hidden && isStartedNotPaused);
    }


    public LifecycleOwner getOwner() {
        return owner;
    }

    public CommonClasses$FragmentHideableHelper getHideableHelperIfIsFragment() {
        return owner.getHideableHelperIfIsFragment();
    }

    public boolean isHidden() {
        return getHideableHelperIfIsFragment() != null && getHideableHelperIfIsFragment().isHidden();
    }

    public boolean isReadyToCommitFragments() {
        return readyToCommitFragments;
    }

    /**
     * When ready, the task runs synchronously on the calling thread; otherwise it waits in FIFO
     * order and runs on the next transition to ready, or is lost on destroy.
     */
    public void runWhenReadyToCommitFragments(Runnable runnable) {
        if (readyToCommitFragments) {
            runnable.run();
        } else {
            pendingTasks.add(runnable);
        }
    }


    // Runs queued tasks while ready; tasks may enqueue further tasks, hence the loop
    protected void onReadyToCommitFragmentsChanged(boolean readyToCommitFragments) {
        // Tasks added during a batch land in the emptied list and run in the next pass;
        // re-checking the flag stops further passes if a task makes the observer not ready, though
        // the rest of the current batch still runs.
        while (this.readyToCommitFragments && pendingTasks.size() > 0) {
            final ArrayList<Runnable> list = new ArrayList<>(pendingTasks);
            pendingTasks.clear();

            for (Runnable task : list) {
                task.run();
            }
        }
    }





    private void setReadyToCommitFragments(boolean readyToCommitFragments) {
        // Only real changes notify, so each ON_START/ON_RESUME or ON_PAUSE/ON_STOP pair fires the
        // hook once; an override of onReadyToCommitFragmentsChanged that skips super leaves the
        // queue unflushed.
        if (this.readyToCommitFragments != readyToCommitFragments) {
            this.readyToCommitFragments = readyToCommitFragments;
            onReadyToCommitFragmentsChanged(readyToCommitFragments);
        }
    }
}
