package com.bellenor.liban.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs location requests over Android's location service, each under an id, and reports them to
 * one listener on the main thread. Call it on the main thread. Without the location permission a
 * request gets no fixes.
 */
public class LocationHandler {

    public static final int EVENT_LOCATION = 0;
    public static final int EVENT_PROVIDER_STATE = 1;
    public static final int EVENT_TIMEOUT = 2;

    public static final int RESULT_DONE = 1;
    public static final int RESULT_CONTINUE = 2;

    /** Provider flags of runGetLocation. */
    public static final int PROVIDER_NETWORK = 1;
    public static final int PROVIDER_GPS = 2;

    private final LocationHandler$LocationHandlerListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, LocationTask> tasks = new HashMap<>();

    public LocationHandler(LocationHandler$LocationHandlerListener listener) {
        this.listener = listener;
    }

    public static LocPoint getLastKnownLocPoint(Context context) {
        return getLastKnownLocPointEx(context).getLocPoint();
    }

    /**
     * The better of the GPS and network last known fixes; LocPointEx.INVALID when there is none
     * (or no permission).
     */
    public static LocPointEx getLastKnownLocPointEx(Context context) {
        final LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        LocPointEx best = LocPointEx.INVALID;
        for (String provider : getProviders(PROVIDER_NETWORK | PROVIDER_GPS)) {
            try {
                final Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    final LocPointEx locPointEx = LocPointEx.create(location);
                    if (locPointEx.isBetterThan(best)) best = locPointEx;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider
            }
        }
        return best;
    }

    public static boolean isAcceptableLocPointEx(LocPointEx locPointEx, int maxAgeMs, int maxAccuracyM) {
        return locPointEx.isValid() && locPointEx.getAgeMs() <= maxAgeMs && locPointEx.getAccuracyM() <= maxAccuracyM;
    }

    /**
     * Starts a request (replacing one with the same id). providers: PROVIDER_* flags. timeoutMs:
     * after it, event 2 ends the task; 0 = never. A last known fix at most lastKnownMaxAgeMs old and
     * lastKnownMaxAccuracyM accurate counts as the first fix. Updates come at most every
     * minUpdateTimeS seconds and minUpdateDistanceM metres. finishAfterFirstFix ends the task once
     * a fix was reported. While callbacks are disabled the task runs but reports nothing.
     */
    public void runGetLocation(Context context, String id, Bundle tag, int providers, int timeoutMs, int lastKnownMaxAgeMs,
                               int lastKnownMaxAccuracyM, int minUpdateTimeS, int minUpdateDistanceM, boolean finishAfterFirstFix,
                               boolean callbacksEnabled) {
        cancelLocationTask(id);

        final LocationTask task = new LocationTask(context, id, providers, finishAfterFirstFix, callbacksEnabled);
        tasks.put(id, task);
        task.start(timeoutMs, lastKnownMaxAgeMs, lastKnownMaxAccuracyM, minUpdateTimeS, minUpdateDistanceM);
    }

    public boolean containsLocationTask(String id) {
        return tasks.containsKey(id);
    }

    /**
     * Returns false when no task with the id runs.
     */
    public boolean cancelLocationTask(String id) {
        final LocationTask task = tasks.remove(id);
        if (task == null) return false;
        task.stop();
        return true;
    }

    /**
     * Returns false when no task with the id runs.
     */
    public boolean setLocationTaskCallbacksEnabled(String id, boolean enabled) {
        final LocationTask task = tasks.get(id);
        if (task == null) return false;
        task.callbacksEnabled = enabled;
        return true;
    }

    private static ArrayList<String> getProviders(int providers) {
        final ArrayList<String> ret = new ArrayList<>();
        if ((providers & PROVIDER_GPS) != 0) ret.add(LocationManager.GPS_PROVIDER);
        if ((providers & PROVIDER_NETWORK) != 0) ret.add(LocationManager.NETWORK_PROVIDER);
        return ret;
    }

    private class LocationTask implements LocationHandler$ILocationTask, LocationListener {
        private final String id;
        private final LocationManager lm;
        private final ArrayList<String> providers;
        private final boolean finishAfterFirstFix;
        private boolean callbacksEnabled;

        private LocPointEx currentBest = LocPointEx.INVALID;
        private int providerState;

        private final Runnable onTimeout = new Runnable() {
            @Override
            public void run() {
                report(EVENT_TIMEOUT);
            }
        };

        LocationTask(Context context, String id, int providers, boolean finishAfterFirstFix, boolean callbacksEnabled) {
            this.id = id;
            this.lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            this.providers = getProviders(providers);
            this.finishAfterFirstFix = finishAfterFirstFix;
            this.callbacksEnabled = callbacksEnabled;
        }

        void start(int timeoutMs, int lastKnownMaxAgeMs, int lastKnownMaxAccuracyM, int minUpdateTimeS, int minUpdateDistanceM) {
            providerState = computeProviderState();

            for (String provider : providers) {
                try {
                    if (lm.getAllProviders().contains(provider)) {
                        lm.requestLocationUpdates(provider, minUpdateTimeS * 1000L, minUpdateDistanceM, this, Looper.getMainLooper());

                        final Location location = lm.getLastKnownLocation(provider);
                        if (location != null) {
                            final LocPointEx locPointEx = LocPointEx.create(location);
                            if (isAcceptableLocPointEx(locPointEx, lastKnownMaxAgeMs, lastKnownMaxAccuracyM) && locPointEx.isBetterThan(currentBest)) {
                                currentBest = locPointEx;
                            }
                        }
                    }
                } catch (SecurityException e) {
                    // no permission: this provider gives no fixes
                }
            }

            if (timeoutMs > 0) {
                handler.postDelayed(onTimeout, timeoutMs);
            }

            // Reported after the caller's runGetLocation returned, as later events are.
            if (providerState != 0) {
                postReport(EVENT_PROVIDER_STATE);
            }
            if (currentBest.isValid()) {
                postReport(EVENT_LOCATION);
            }
        }

        void stop() {
            handler.removeCallbacks(onTimeout);
            lm.removeUpdates(this);
        }

        private void postReport(final int event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    report(event);
                }
            });
        }

        private void report(int event) {
            if (tasks.get(id) != this) return; // ended meanwhile

            final int result = callbacksEnabled ? listener.onGetLocationEvent(this, event) : RESULT_CONTINUE;
            if (tasks.get(id) == this && (event == EVENT_TIMEOUT || result == RESULT_DONE || (finishAfterFirstFix && event == EVENT_LOCATION && callbacksEnabled))) {
                cancelLocationTask(id);
            }
        }

        private int computeProviderState() {
            boolean anyExists = false;
            for (String provider : providers) {
                if (lm.getAllProviders().contains(provider)) {
                    anyExists = true;
                    if (lm.isProviderEnabled(provider)) return 0;
                }
            }
            return anyExists ? 1 : 2;
        }

        private void onProviderStateMayHaveChanged() {
            final int state = computeProviderState();
            if (state != providerState) {
                providerState = state;
                report(EVENT_PROVIDER_STATE);
            }
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public LocPointEx getCurrentBestLocPointEx() {
            return currentBest;
        }

        @Override
        public int getProviderState() {
            return providerState;
        }

        @Override
        public void onLocationChanged(Location location) {
            final LocPointEx locPointEx = LocPointEx.create(location);
            if (locPointEx.isBetterThan(currentBest)) {
                currentBest = locPointEx;
                report(EVENT_LOCATION);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            onProviderStateMayHaveChanged();
        }

        @Override
        public void onProviderDisabled(String provider) {
            onProviderStateMayHaveChanged();
        }

        // Abstract in LocationListener before API 29, so it must be there; the state comes from
        // onProviderEnabled/Disabled.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
