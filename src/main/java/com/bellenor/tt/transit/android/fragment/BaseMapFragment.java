/*
 * Hosts a Google map inside a child fragment and wraps it with an overlay, a current-location
 * button, a full-screen toggle and a fallback "show map" button for when the map is unavailable.
 * Setup data comes from createArguments or saved state in onActivityCreated, which also creates or
 * re-finds the child map fragment by tag; onResume then wires map listeners once a GoogleMap
 * exists. Setters called before isReadyToCommitFragments reports true re-queue themselves through
 * addPendingTask as a runnable repeating the same call. Camera moves can wait twice: for the map's
 * first layout through a one-shot layout listener, then for setMapPaddings when waitForPadding is
 * set.
 */
package com.bellenor.tt.transit.android.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.map.CustomMapFragment;
import com.bellenor.tt.transit.android.map.MapWrapperLayout;
import com.bellenor.tt.transit.android.utils.AnimationUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;

public class BaseMapFragment extends BaseFragment implements CustomMapFragment.OnMapShowListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener {
    /**
     * Tag under which the child map fragment is added, so a recreated parent finds the restored
     * child instead of adding a second one.
     */
    private static final String WRAPPED_MAP_FRAGMENT_TAG = BaseMapFragment.class.getName() + ".WRAPPED_MAP_FRAGMENT_TAG";
    
    /**
     * Bundle keys shared by createArguments, onActivityCreated, onSaveInstanceState and
     * ShowMapDialog; the location and move-enabled keys are read only from the arguments.
     */
    private static final String BUNDLE_LOC_WITH_ZOOM = "BUNDLE_LOC_WITH_ZOOM";
    private static final String BUNDLE_MOVE_ENABLED = "BUNDLE_MOVE_ENABLED";
    private static final String BUNDLE_SHOW_BUTTONS = "BUNDLE_SHOW_BUTTONS";
    private static final String BUNDLE_HIDE_OVERLAY = "BUNDLE_HIDE_OVERLAY";
    private static final String BUNDLE_FULL_SCREEN_STATE = "BUNDLE_FULL_SCREEN_STATE";
    private static final String BUNDLE_ERROR_CODE = "BUNDLE_ERROR_CODE";
    

	private GlobalContext gct;
    private CustomMapFragment wrappedMapFragment;
    private View mapOverlay, btnCurrLoc;
    private ImageButton btnFullScreen;
    private View btnShowMap, btnShowMapParent;
    private MapWrapperLayout mapWrapperLayout;
    
    private boolean showButtons, hideOverlay;
    /**
     * One of the FULL_SCREEN_STATE_* values; NONE keeps the toggle button hidden in
     * refreshButtonsState.
     */
    private int fullScreenState;
    
    private CustomMapFragment.OnMapShowListener onMapShowListener;
    private OnFullScreenChangedListener onFullScreenChangedListener;
    
    /**
     * Last applied map padding, so setMapPaddings can tell a real change and accept
     * Integer.MIN_VALUE as "keep this side".
     */
    private int mapPaddingLeft, mapPaddingTop, mapPaddingRight, mapPaddingBottom;
    /**
     * False until setMapPaddings has run once after activity creation; camera changes asked to
     * wait for padding are held in the list below meanwhile.
     */
    private boolean mapPaddingsSet = false;
    /**
     * Camera changes queued by changeCamera with waitForPadding; run in order and emptied by the
     * next setMapPaddings.
     */
    private ArrayList<Runnable> pendingTasksForMapPaddings = new ArrayList<Runnable>();
    
    /**
     * Builds the argument bundle that onActivityCreated reads; the camera position and move flag
     * are used only when the child map fragment is first created.
     */
    protected static Bundle createArguments(CameraPosition camPos, boolean isMoveEnabled, boolean showButtons, boolean hideOverlay, int fullScreenState) {
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_LOC_WITH_ZOOM, camPos);
        args.putBoolean(BUNDLE_MOVE_ENABLED, isMoveEnabled);
        args.putBoolean(BUNDLE_SHOW_BUTTONS, showButtons);
        args.putBoolean(BUNDLE_HIDE_OVERLAY, hideOverlay);
        args.putInt(BUNDLE_FULL_SCREEN_STATE, fullScreenState);
        
        return args;
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.base_map_fragment, container, false);
    }
    
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Reset on every creation so camera moves that wait for padding are held until the host
		// calls setMapPaddings again for this view.
		mapPaddingsSet = false;
		
		mapWrapperLayout = (MapWrapperLayout)getView().findViewById(R.id.map_wrapper_layout);
		btnCurrLoc = getView().findViewById(R.id.btn_curr_loc);
		btnFullScreen = (ImageButton)getView().findViewById(R.id.btn_full_screen);
		btnShowMap = getView().findViewById(R.id.btn_show_map);
		btnShowMapParent = getView().findViewById(R.id.btn_show_map_parent);
		mapOverlay = getView().findViewById(R.id.map_overlay);
		
		mapWrapperLayout.requestTransparentRegion(mapWrapperLayout);
		gct = GlobalContext.get();

        // Saved state wins over arguments, so toggles changed at runtime survive recreation.
        Bundle initData = savedInstanceState != null ? savedInstanceState : getArguments();

        // Set init data
		showButtons = initData.getBoolean(BUNDLE_SHOW_BUTTONS);
        hideOverlay = initData.getBoolean(BUNDLE_HIDE_OVERLAY);
        fullScreenState = initData.getInt(BUNDLE_FULL_SCREEN_STATE);

        // Refresh buttons state later on the UI thread
        btnFullScreen.post(new Runnable() {
            public void run() {
                refreshButtonsState();
            }
        });

        // Set current views state
        mapOverlay.setVisibility(hideOverlay ? View.GONE : View.VISIBLE);

		
		btnCurrLoc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Clicks before the map exists or after detaching do nothing.
            	if (!isMapAvailable() || getActivity() == null)
            		return;

                // Check permission
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 100; this click is dropped and the user must tap again after
                    // granting.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                    return;
                }

            	if (getMap().getMyLocation() != null) {
            		gct.getAnalytics().sendEvent("BaseMap", "OnTap:CurrLoc", "", 0);
	            	
	            	LatLng gLatLng = new LatLng(getMap().getMyLocation().getLatitude(), getMap().getMyLocation().getLongitude());
	    			// A fix of exactly 0,0 is skipped; zoom -1 makes changeCamera keep the current
	    			// zoom.
	    			if (gLatLng.latitude != 0 || gLatLng.longitude != 0) {
                        changeCamera(gLatLng, -1, true, false, null);
	    			}
            	}
            }
		});
		
		btnFullScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			// Toggles only between NORMAL and FULL_SCREEN; NONE never reaches here because
    			// refreshButtonsState hides the button in that state.
    			int newFullScreenState = fullScreenState == FULL_SCREEN_STATE_NORMAL ? FULL_SCREEN_STATE_FULL_SCREEN : FULL_SCREEN_STATE_NORMAL;
    			gct.getAnalytics().sendEvent("BaseMap", "OnTap:FullScreenToggle", "", newFullScreenState == FULL_SCREEN_STATE_FULL_SCREEN ? 1 : 0);
    			setFullScreenState(newFullScreenState, true);
            }
		});
		
		btnShowMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button is shown when no GoogleMap was obtained; a non-success status opens
				// the Play services error dialog, while success means the cause is unknown and
				// only a toast is shown.
				int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());				
				gct.getAnalytics().sendEvent("BaseMap", "OnTap:ShowGooglePlayServicesDialog", "ErrCode:" + status, 0);
				
				if (status != ConnectionResult.SUCCESS) {
					ShowMapDialog.newInstance(status).show(getFragmentManager(), ShowMapDialog.FRAGMENT_TAG);
				} else {
					Toast.makeText(getActivity(), R.string.err_unknown_error, Toast.LENGTH_LONG).show();
				}
            }
        });
		
		// Add or gain reference to map fragment
		FragmentManager fm = getChildFragmentManager();
		wrappedMapFragment = (CustomMapFragment)fm.findFragmentByTag(WRAPPED_MAP_FRAGMENT_TAG);
		// Only on first creation: map options come from the arguments, with rotation, tilt,
		// compass and zoom controls off and scroll/zoom gestures following the move flag.
		if (wrappedMapFragment == null) {
			boolean mapIsMovableSetting = getArguments().getBoolean(BUNDLE_MOVE_ENABLED);
				
			GoogleMapOptions options = new GoogleMapOptions();
            options.compassEnabled(false);
            options.rotateGesturesEnabled(false);
            options.zoomControlsEnabled(false);
            options.tiltGesturesEnabled(false);
            options.scrollGesturesEnabled(mapIsMovableSetting);
            options.zoomGesturesEnabled(mapIsMovableSetting);
            options.zoomControlsEnabled(false);
            options.camera((CameraPosition)getArguments().getParcelable(BUNDLE_LOC_WITH_ZOOM));
			
			wrappedMapFragment = CustomMapFragment.newInstance(options);

	        FragmentTransaction ft = fm.beginTransaction();
	        ft.add(R.id.map_frame, wrappedMapFragment, WRAPPED_MAP_FRAGMENT_TAG);
	        ft.commit();
		}

		// Setup listeners
        wrappedMapFragment.setOnMapShowListener(this);
        wrappedMapFragment.setOnCameraChangeListener(this);
	}
	
	
	@Override
	public void onResume() {
		// Marker, info window and click listeners go on the GoogleMap itself, which can be null;
		// then the fallback button is shown instead.
		if (wrappedMapFragment.getMap() != null) {
			mapWrapperLayout.init(wrappedMapFragment.getMap());
			wrappedMapFragment.getMap().setOnMarkerClickListener(this);
	        wrappedMapFragment.getMap().setInfoWindowAdapter(this);
	        wrappedMapFragment.getMap().setOnInfoWindowClickListener(this);
	        wrappedMapFragment.getMap().setOnMapClickListener(this);
	        wrappedMapFragment.getMap().setOnMapLongClickListener(this);

            // Check permission
            wrappedMapFragment.getMap().setMyLocationEnabled(showButtons && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	        wrappedMapFragment.getMap().getUiSettings().setMyLocationButtonEnabled(false);
		} else {
			btnShowMapParent.setVisibility(View.VISIBLE);
		}
		
		// Until the child reports the map shown, the overlay is put back fully opaque, undoing any
		// earlier fade.
		if (!hideOverlay && !wrappedMapFragment.getWasMapShown()) {
			mapOverlay.setVisibility(View.VISIBLE);
			mapOverlay.setAlpha(1f);
		}
		
		super.onResume();
		
		// Old and new state are equal here so a listener can resync its layout to the current
		// state on each resume.
		onFullScreenChanged(this, fullScreenState, fullScreenState);
	}
	

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(BUNDLE_SHOW_BUTTONS, showButtons);
        outState.putBoolean(BUNDLE_HIDE_OVERLAY, hideOverlay);
        outState.putInt(BUNDLE_FULL_SCREEN_STATE, fullScreenState);
    }


	public void setOnMapShowListener(CustomMapFragment.OnMapShowListener onMapShowListener) {
		this.onMapShowListener = onMapShowListener;
	}
	

	/**
	 * Called by the child map fragment; forwards to the host's listener first, then fades the
	 * overlay out after 200 ms and hides it when the fade ends.
	 */
	public void onMapShow(CustomMapFragment mapFragment) {
		if (onMapShowListener != null) {
			onMapShowListener.onMapShow(mapFragment);
		}
		
		if (!hideOverlay) {
		    mapOverlay.postDelayed(new Runnable() {
				public void run() {
					int shortAnimTime = AnimationUtils.getShortAnimTime(mapOverlay.getContext());
					
				    ObjectAnimator animator = ObjectAnimator.ofFloat(mapOverlay, "alpha", 1f, 0f)
				        .setDuration(shortAnimTime);
				    animator.addListener(new AnimatorListenerAdapter() {
				    		@Override
				    		public void onAnimationEnd(Animator animation) {
				    	        mapOverlay.setVisibility(View.GONE);
				    		}
						});
				    animator.start();
				}
	        }, 200);
		}
	}


	@Override
	public void onCameraChange(CameraPosition position) {
	}
	

    /**
     * Queued until fragments can be committed, then registered on the child map fragment.
     */
    public void addOnMapLayoutListener(final CustomMapFragment.OnMapLayoutListener l) { 
        if (!isReadyToCommitFragments()) {
            addPendingTask(new Runnable() { public void run() { addOnMapLayoutListener(l); } });
        } else {
        	wrappedMapFragment.addOnMapLayoutListener(l);
        }
    }   
    
    
    public void removeOnMapLayoutListener(final CustomMapFragment.OnMapLayoutListener l) {
        if (!isReadyToCommitFragments()) {
            addPendingTask(new Runnable() { public void run() { removeOnMapLayoutListener(l); } });
        } else {
        	wrappedMapFragment.removeOnMapLayoutListener(l);
        }
    }


    // Full screen stuff
    public static final int FULL_SCREEN_STATE_NONE = 0;
    public static final int FULL_SCREEN_STATE_NORMAL = 1;
    public static final int FULL_SCREEN_STATE_FULL_SCREEN = 2;

    public interface OnFullScreenChangedListener {
        public void onFullScreenChanged(BaseMapFragment baseMapFragment, int oldFullScreenState, int newFullScreenState);
    }

    /**
     * When fragments are ready the new listener is called at once with the current state as both
     * old and new state.
     */
    public void setOnFullScreenChangedListener(OnFullScreenChangedListener onFullScreenChangedListener) {
        this.onFullScreenChangedListener = onFullScreenChangedListener;
        if (isReadyToCommitFragments()) {
            onFullScreenChangedListener.onFullScreenChanged(this, fullScreenState, fullScreenState);
        }
    }

    protected void onFullScreenChanged(BaseMapFragment baseMapFragment, int oldFullScreenState, int newFullScreenState) {
        if (onFullScreenChangedListener != null)
            onFullScreenChangedListener.onFullScreenChanged(baseMapFragment, oldFullScreenState, newFullScreenState);
    }

    // Map general operations	
	public boolean isMapAvailable() {
		// True only when the child fragment exists and has produced a GoogleMap; the map accessors
		// and operations below return null or do nothing otherwise.
		return wrappedMapFragment != null && wrappedMapFragment.getMap() != null;
	}
	
	public boolean getWasMapShown() {
		return wrappedMapFragment != null ? wrappedMapFragment.getWasMapShown() : false;
	}
	
	public boolean getWasMapLayout() {
		return wrappedMapFragment != null ? wrappedMapFragment.getWasMapLayout() : false;
	}

	public View getBtnFullScreen() {
		return btnFullScreen;
	}
	
	public CameraPosition getCameraPosition() {
		return isMapAvailable() ? getMap().getCameraPosition() : null;
	}
	
	public VisibleRegion getVisibleRegion() {
		return isMapAvailable() ? getMap().getProjection().getVisibleRegion() : null;
	}
	

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, so the info window and the centring (keeping zoom via
        // -1) are done here.
        gct.getAnalytics().sendEvent("BaseMap", "OnTap:MapMarker", "", 0);
        marker.showInfoWindow();
        changeCamera(marker.getPosition(), -1, true, false, null);
        return true;
    }


    @Override
	public void onInfoWindowClick(Marker marker) {
		gct.getAnalytics().sendEvent("BaseMap", "OnTap:MapInfoWindow", "", 0);
	}


	@Override
	public void onMapClick(LatLng point) {
	}


	@Override
	public void onMapLongClick(LatLng point) {
		gct.getAnalytics().sendEvent("BaseMap", "OnLongTap:Map", "", 0);
	}
	

	/**
	 * Never called for content because getInfoWindow always returns a full view.
	 */
	@Override
	public final View getInfoContents(Marker marker) {
		return null;
	}


	@Override
	public View getInfoWindow(Marker marker) {
		// Inflated per call with no parent; the description line is hidden when the snippet is
		// null or empty.
		View v = getActivity().getLayoutInflater().inflate(R.layout.pm_info_window, null);
		((TextView)v.findViewById(R.id.text1)).setText(marker.getTitle());
		
		TextView tvDescription = (TextView)v.findViewById(R.id.text2);
		if (!TextUtils.isEmpty(marker.getSnippet())) {
			tvDescription.setText(marker.getSnippet());
		} else {
			tvDescription.setVisibility(View.GONE);
		}
		
		return v;
	}	
	
	
    public void setShowButtons(final boolean showButtons) {
    	if (!isReadyToCommitFragments()) {
            addPendingTask(new Runnable() { public void run() { setShowButtons(showButtons); } });
    	} else {
    	    // Only a real change refreshes buttons and the location layer, which again needs the
    	    // fine location permission.
    	    if (this.showButtons != showButtons) {
                this.showButtons = showButtons;
                refreshButtonsState();

                if (isMapAvailable())
                    getMap().setMyLocationEnabled(showButtons && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            }
        }
    }


    public void setHideOverlay(final boolean hideOverlay) {
        if (!isReadyToCommitFragments()) {
            addPendingTask(new Runnable() { public void run() { setHideOverlay(hideOverlay); } });
        } else {
            this.hideOverlay = hideOverlay;
            // Overlay stays visible only if it is not hidden and the map has not been shown yet;
            // alpha is reset because a finished fade leaves it at 0.
            mapOverlay.setVisibility(hideOverlay || getWasMapShown() ? View.GONE : View.VISIBLE);
            if (mapOverlay.getVisibility() == View.VISIBLE)
                mapOverlay.setAlpha(1f);
        }
    }
    

    public void setMoveEnabled(final boolean moveEnabled) {
        if (!isReadyToCommitFragments()) {
            addPendingTask(new Runnable() { public void run() { setMoveEnabled(moveEnabled); } });
        } else {
            // Without a GoogleMap the flag is not stored, so it has no later effect.
            if (isMapAvailable()) {
                getMap().getUiSettings().setScrollGesturesEnabled(moveEnabled);
                getMap().getUiSettings().setZoomGesturesEnabled(moveEnabled);
            }
        }
    }


	public void setFullScreenState(final int fullScreenState, final boolean onlyIfNotNone) {
        if (!isReadyToCommitFragments()) {
            addPendingTask(new Runnable() { public void run() { setFullScreenState(fullScreenState, onlyIfNotNone); } });
        } else {
            int oldFullScreenState = this.fullScreenState;
    		// With onlyIfNotNone, a fragment in NONE stays there: from NONE(0), (NORMAL, true) is
    		// ignored, (NORMAL, false) switches; from NORMAL(1), (FULL_SCREEN, true) switches and
    		// notifies with old 1, new 2.
    		if (oldFullScreenState != fullScreenState && (oldFullScreenState != FULL_SCREEN_STATE_NONE || !onlyIfNotNone) ) {
    			this.fullScreenState = fullScreenState;
    			refreshButtonsState();
    			onFullScreenChanged(this, oldFullScreenState, fullScreenState);
    		}
		}
	}
	
	
	/**
	 * Moves the toggle between top-left and bottom-left, offsetting it by margin plus the default
	 * margin along the free edge; layout params are reapplied only when something changed.
	 */
	public void setupBtnFullScreen(final boolean topLeft, final int margin) {
		if (!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() { public void run() { setupBtnFullScreen(topLeft, margin); } } );
		} else {
			boolean needToUpdate = false;
			
			RelativeLayout.LayoutParams lpFullScreen = (RelativeLayout.LayoutParams)btnFullScreen.getLayoutParams();
            int defMargin = btnFullScreen.getResources().getDimensionPixelSize(R.dimen.map_btn_margin);
            
			if (topLeft) {
				// Leaving the bottom placement drops the bottom and right rules and resets the
				// bottom margin to the default; e.g. margin 16 gives leftMargin of 16 plus the
				// default.
				if (lpFullScreen.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] == RelativeLayout.TRUE) {
                    lpFullScreen.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    lpFullScreen.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					lpFullScreen.bottomMargin = defMargin;
					needToUpdate = true;
				}
                if (lpFullScreen.leftMargin != margin + defMargin) {
                    lpFullScreen.leftMargin = margin + defMargin;
					needToUpdate = true;
				}
			} else {
				// Entering the bottom placement adds bottom and left rules and resets the left
				// margin to the default; bottomMargin becomes margin plus default.
				if (lpFullScreen.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] == 0) {				
                    lpFullScreen.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    lpFullScreen.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    lpFullScreen.leftMargin = defMargin;
					needToUpdate = true;
				}
				if (lpFullScreen.bottomMargin != margin + defMargin) {
					lpFullScreen.bottomMargin = margin + defMargin;
					needToUpdate = true;
				}
			}
			
			if (needToUpdate) {
				btnFullScreen.setLayoutParams(lpFullScreen);
				// Refreshed because the icon set depends on the bottom rule.
				refreshButtonsState();
			}
		}
	}
	// End of full screen stuff

    
	// Map access/operate methods
	public Marker addMarker(MarkerOptions options) {
		return isMapAvailable() ? getMap().addMarker(options) : null;
	}
	
	public Polyline addPolyline(PolylineOptions options) {
		return isMapAvailable() ? getMap().addPolyline(options) : null;
	}
	
	public void clear() {
		if (isMapAvailable())
			getMap().clear();
	}
	
	/**
	 * Delegates straight to the wrapper layout, with no check that the fragment is ready.
	 */
	public void setMarkerWithInfoWindow(Marker marker, View markerInfoWindow, int markerRadiusPx) {
        mapWrapperLayout.setMarkerWithInfoWindow(marker, markerInfoWindow, markerRadiusPx);
    }
	
	public void setMapPaddings(int left, int top, int right, int bottom) {
        if (!isReadyToCommitFragments()) {
            addPendingTask(new Runnable() { public void run() { setMapPaddings(left, top, right, bottom); } });
        } else {
    		// Integer.MIN_VALUE means "keep this side": with current 0,0,0,0, (10, MIN, MIN, 40)
    		// gives 10,0,0,40; the padding is applied to the fallback button parent and, if
    		// present, the map only when a side changes.
    		if ( (left != Integer.MIN_VALUE && mapPaddingLeft != left) || (top != Integer.MIN_VALUE && mapPaddingTop != top)
                    || (right != Integer.MIN_VALUE && mapPaddingRight != right) || (bottom != Integer.MIN_VALUE && mapPaddingBottom != bottom) ) {

                mapPaddingLeft = left != Integer.MIN_VALUE ? left : mapPaddingLeft;
                mapPaddingTop = top != Integer.MIN_VALUE ? top : mapPaddingTop;
                mapPaddingRight = right != Integer.MIN_VALUE ? right : mapPaddingRight;
                mapPaddingBottom = bottom != Integer.MIN_VALUE ? bottom : mapPaddingBottom;

                btnShowMapParent.setPadding(mapPaddingLeft, mapPaddingTop, mapPaddingRight, mapPaddingBottom);

                if (isMapAvailable())
                    getMap().setPadding(mapPaddingLeft, mapPaddingTop, mapPaddingRight, mapPaddingBottom);
    		}
    		// Set even when nothing changed, so any call releases camera moves waiting for
    		// padding.
    		mapPaddingsSet = true;
    		
    		for (Runnable r : pendingTasksForMapPaddings)
    			r.run();
    		pendingTasksForMapPaddings.clear();
        }
    }
	

    public void changeCamera(final LatLngBounds bounds, final boolean animated, final boolean waitForPadding, final GoogleMap.CancelableCallback callback) {
		// Before the first map layout the call retries from a one-shot layout listener that
		// removes itself, since bounds need the map's size.
		if (!getWasMapLayout()) {
            addOnMapLayoutListener(new CustomMapFragment.OnMapLayoutListener() {
    			public void onMapLayout(CustomMapFragment fragment) {
                    removeOnMapLayoutListener(this);
    				changeCamera(bounds, animated, waitForPadding, callback);
    			}
            });
        } else {
    		if (waitForPadding && !mapPaddingsSet) {
    			pendingTasksForMapPaddings.add(new Runnable() {
    	            public void run() {
    	            	changeCamera(bounds, animated, waitForPadding, callback);
    	            }
    	    	});
    		} else if (isMapAvailable()) {
    			// Edge padding 0 here; the map padding from setMapPaddings still insets the fitted
    			// bounds.
    			CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(bounds, 0);
    			if (animated)
    				getMap().animateCamera(camera, callback);
    			else
    				getMap().moveCamera(camera);
    		}
		}
    }
    

    public void changeCamera(final LatLng latLng, final float zoom, final boolean animated, final boolean waitForPadding, final GoogleMap.CancelableCallback callback) {
		if (!getWasMapLayout()) {
            addOnMapLayoutListener(new CustomMapFragment.OnMapLayoutListener() {
    			public void onMapLayout(CustomMapFragment fragment) {
                    removeOnMapLayoutListener(this);
    				changeCamera(latLng, zoom, animated, waitForPadding, callback);
    			}
            });
        } else {
			// Same layout and padding waits as the bounds variant above.
			if (waitForPadding && !mapPaddingsSet) {
    			pendingTasksForMapPaddings.add(new Runnable() {
    	            public void run() {
    	            	changeCamera(latLng, zoom, animated, waitForPadding, callback);
    	            }
    	    	});
    		} else if (isMapAvailable()) {
    			CameraUpdate camera;
    			// A negative zoom, such as the -1 used by the click handlers, moves the centre and
    			// keeps the current zoom.
    			if (zoom < 0)
    				camera = CameraUpdateFactory.newLatLng(latLng);
    			else
    				camera = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
    			
    			if (animated)
    				getMap().animateCamera(camera, callback);
    			else
    				getMap().moveCamera(camera);
    		}
        }
    }


	private GoogleMap getMap() {
		return wrappedMapFragment != null ? wrappedMapFragment.getMap() : null;
	}
	
    
	private void refreshButtonsState() {
		btnCurrLoc.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        
        if (showButtons && fullScreenState != BaseMapFragment.FULL_SCREEN_STATE_NONE) {
            RelativeLayout.LayoutParams lpFullScreen = (RelativeLayout.LayoutParams)btnFullScreen.getLayoutParams();
            // A full-screen button without the bottom rule is in the top-left placement and gets
            // next/previous icons; the bottom placement gets collapse/expand icons.
            boolean isAlignBottomLeft = lpFullScreen.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != RelativeLayout.TRUE;
            btnFullScreen.setVisibility(View.VISIBLE);

            if (isAlignBottomLeft) {
                btnFullScreen.setImageResource(fullScreenState == BaseMapFragment.FULL_SCREEN_STATE_FULL_SCREEN ? R.drawable.ic_next_white : R.drawable.ic_previous_white);
            } else {
                btnFullScreen.setImageResource(fullScreenState == BaseMapFragment.FULL_SCREEN_STATE_FULL_SCREEN ? R.drawable.ic_collapse_white : R.drawable.ic_expand_white);
            }
        } else {
            btnFullScreen.setVisibility(View.GONE);
        }
    }
    

    /**
     * Shows the Play services error dialog for the status code passed to newInstance, kept in
     * arguments so it survives recreation.
     */
    public static class ShowMapDialog extends DialogFragment {
    	public static final String FRAGMENT_TAG = ShowMapDialog.class.getName();
    	
    	public static ShowMapDialog newInstance(int errorCode) {
    		Bundle args = new Bundle();
    		args.putInt(BUNDLE_ERROR_CODE, errorCode);
    		ShowMapDialog fragment = new ShowMapDialog();
    		fragment.setArguments(args);
    		return fragment;
    	}
    	
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int errorCode = getArguments().getInt(BUNDLE_ERROR_CODE);
            // Request code 0; the returned dialog is what the DialogFragment shows.
            return GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), 0);
        }
    }
}
