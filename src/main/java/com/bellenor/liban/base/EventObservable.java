/*
 * Tracks lifecycle owners through ObserverWrp and reports, via the onAnyObserverActiveChanged
 * hook, when at least one becomes started and not paused or when none is. Each wrapper keeps its
 * own flag and asks the outer class to rescan after every change. A destroyed owner unregisters
 * its wrapper and leaves the list.
 */
package com.bellenor.liban.base;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.ArrayList;

public class EventObservable<TData> implements LifecycleObserver
{

    private ArrayList<ObserverWrp> observers;

    private boolean anyObserverActive; // changes are reported via onAnyObserverActiveChanged



    
    /**
     * Stops at the first active wrapper and notifies only on change: with owners A and B both
     * resumed, pausing A fires nothing, and pausing B then fires false.
     */
    private void refreshAnyObserverActive() {
        boolean anyActive = false;
        for (ObserverWrp observer : observers) {
            if (observer.isStartedNotPaused) {
                anyActive = true;
                break;
            }
        }

        if (anyObserverActive != anyActive) {
            anyObserverActive = anyActive;
            onAnyObserverActiveChanged(anyObserverActive);
        }
    }


    /**
     * Empty hook for subclasses, called only when the aggregate flag flips.
     */
    protected void onAnyObserverActiveChanged(boolean anyObserverActive) {

    }


    private class ObserverWrp implements LifecycleObserver
    {
        LifecycleOwner owner;
        boolean isStartedNotPaused;


        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        private void onStart() {
            setStartedNotPaused(true);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        private void onResume() {
            setStartedNotPaused(true);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        private void onPause() {
            setStartedNotPaused(false);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        private void onStop() {
            setStartedNotPaused(false);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        private void onDestroy() {
            // Clearing the flag first lets the rescan run while this wrapper is still listed, so
            // destroying the last active owner reports false.
            setStartedNotPaused(false);
            owner.getLifecycle().removeObserver(this);
            observers.remove(this);
        }


        private void setStartedNotPaused(boolean startedNotPaused) {
            if (this.isStartedNotPaused != startedNotPaused) {
                this.isStartedNotPaused = startedNotPaused;
                refreshAnyObserverActive();
            }
        }
    }
}
