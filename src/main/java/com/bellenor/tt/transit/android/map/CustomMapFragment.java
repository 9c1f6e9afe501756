/*
 * Wraps a Google Maps support fragment so that callers learn when its view is created, when the
 * map is first shown, and when the view has first been laid out. Lifecycle callbacks reset the
 * wasMapShown and wasMapLayout flags. onResume makes this fragment the map's camera listener and
 * nudges the camera so a camera change fires. onCameraChange turns the first such change into a
 * show event and then forwards it to an optional outer listener. Layout listeners are kept in a
 * list, while the show and created listeners each hold a single reference.
 */
package com.bellenor.tt.transit.android.map;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import com.bellenor.liban.utils.LogUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class CustomMapFragment extends SupportMapFragment implements GoogleMap.OnCameraChangeListener {

    private static final String TAG = CustomMapFragment.class.getSimpleName();


    private GoogleMap.OnCameraChangeListener onCameraChangeListener;
    private OnMapShowListener onMapShowListener;
    private OnMapFragmentCreatedListener onMapFragmentCreatedListener;
    private boolean wasMapShown = false;
    private boolean wasMapLayout = false;
    private final ArrayList<OnMapLayoutListener> onMapLayoutListeners = new ArrayList<OnMapLayoutListener>();

    public interface OnMapShowListener {
        public void onMapShow(CustomMapFragment mapFragment);
    }
    public interface OnMapLayoutListener {
        public void onMapLayout(CustomMapFragment mapFragment);
    }
    public interface OnMapFragmentCreatedListener {
        public void onMapFragmentCreated(CustomMapFragment mapFragment);
    }

    /**
     * Builds a plain SupportMapFragment only to obtain the arguments bundle carrying the options,
     * then hands that bundle to a new CustomMapFragment, so the map is still created with those
     * options.
     */
    public static CustomMapFragment newInstance(GoogleMapOptions options) {
        // SupportMapFragment.newInstance vytvori obycajny fragment, z ktoreho prevezmeme argumenty
        Fragment f = SupportMapFragment.newInstance(options);

        // vytvorime nas fragment, prenesieme argumenty z f a vratime ho
        CustomMapFragment mapFragment = new CustomMapFragment();
        mapFragment.setArguments(f.getArguments());
        return mapFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogUtils.d(TAG, "onAttach, getMap " + (getMap() == null ? " == " : " != ") + "null");

        // Both flags are cleared on attach, so a reattached fragment reports the show and layout
        // events again.
        wasMapShown = false;
        wasMapLayout = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreateView, getMap " + (getMap() == null ? " == " : " != ") + "null");

        final View v = super.onCreateView(inflater, container, savedInstanceState);

        // Fires after super has built the map view, so a created listener can already query
        // getMap().
        onMapFragmentCreated(this);
        wasMapShown = false;

        // Adding a listener to an observer that is no longer alive throws IllegalStateException,
        // so the check guards the registration.
        if (v.getViewTreeObserver().isAlive()) {
            v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so it runs for one layout pass only.
                    // Below API 16 only the older removeGlobalOnLayoutListener name exists.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // With no map yet, no layout event is sent and wasMapLayout stays false.
                    if (getMap() != null) {
                        // v tomto bode je layout uz urcite spraveny
                        onMapLayout(CustomMapFragment.this);
                    }
                }
            });
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.d(TAG, "onActivityCreated, getMap " + (getMap() == null ? " == " : " != ") + "null");
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.d(TAG, "onStart, getMap " + (getMap() == null ? " == " : " != ") + "null");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d(TAG, "onResume, getMap " + (getMap() == null ? " == " : " != ") + "null");
        if (getMap() != null) {
            // The map's listener is always this fragment; any outer listener is kept in
            // onCameraChangeListener and called from onCameraChange.
            getMap().setOnCameraChangeListener(this);

            // kameru posunieme o kusok a vratime na povodnu poziciu, cim sa vyvola onCameraChange
            CameraPosition cameraPosition = getMap().getCameraPosition();
            // Moving 0.000001 degrees north (about 0.1 m) and then back forces onCameraChange even
            // when the user never moves the map, so onMapShow fires on each resume after a stop.
            // The camera ends at its original target.
            LatLng nudgedTarget = new LatLng(cameraPosition.target.latitude + 0.000001, cameraPosition.target.longitude);
            getMap().moveCamera(CameraUpdateFactory.newLatLng(nudgedTarget));
            LatLng originalTarget = cameraPosition.target;
            getMap().moveCamera(CameraUpdateFactory.newLatLng(originalTarget));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.d(TAG, "onStop, getMap " + (getMap() == null ? " == " : " != ") + "null");
        // Clearing this on stop lets the next resume report a fresh show event.
        wasMapShown = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unlike wasMapShown, this is cleared only on destroy or attach, so a stop and start keeps
        // the layout state.
        wasMapLayout = false;
        LogUtils.d(TAG, "onDestroy, getMap " + (getMap() == null ? " == " : " != ") + "null");
    }

    public boolean getWasMapShown() {
        return wasMapShown;
    }
    public boolean getWasMapLayout() {
        return wasMapLayout;
    }

    // oveduje metoda pre vytvorenie fragmentu
    protected void onMapFragmentCreated(CustomMapFragment mapFragment) {
        if (onMapFragmentCreatedListener != null)
            onMapFragmentCreatedListener.onMapFragmentCreated(mapFragment);
    }

    public void setOnMapShowListener(OnMapShowListener onMapShowListener) {
        this.onMapShowListener = onMapShowListener;
    }

    // oveduje metoda pre prve zobrazenie mapy
    protected void onMapShow(CustomMapFragment mapFragment) {
        if (onMapShowListener != null)
            onMapShowListener.onMapShow(mapFragment);
    }


    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener onCameraChangeListener) {
        this.onCameraChangeListener = onCameraChangeListener;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The flag is set before notifying, so a show listener that moves the camera does not
        // trigger a second show event.
        if (!wasMapShown) {
            wasMapShown = true;
            onMapShow(this);
        }
        if (onCameraChangeListener != null)
            onCameraChangeListener.onCameraChange(cameraPosition);
    }


    protected void onMapLayout(CustomMapFragment mapFragment) {
        wasMapLayout = true;
        // Dispatching over a copy lets listeners add or remove themselves during the callback
        // without a ConcurrentModificationException.
        ArrayList<OnMapLayoutListener> tmpOnMapLayoutListeners = (ArrayList<OnMapLayoutListener>)onMapLayoutListeners.clone();
        for (OnMapLayoutListener l : tmpOnMapLayoutListeners)
            l.onMapLayout(mapFragment);
    }
    public void addOnMapLayoutListener(OnMapLayoutListener onMapLayoutListener) {
        // Adding the same listener twice throws, and removing an unknown one throws as well, so
        // every add needs exactly one matching remove.
        if (onMapLayoutListeners.contains(onMapLayoutListener))
            throw new RuntimeException("Listener already added!");
        onMapLayoutListeners.add(onMapLayoutListener);
    }
    public void removeOnMapLayoutListener(OnMapLayoutListener onMapLayoutListener) {
        if (!onMapLayoutListeners.remove(onMapLayoutListener))
            throw new RuntimeException("Listener not found!");
    }
}
