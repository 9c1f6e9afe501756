/*
 * Shows one place as a single pin on top of BaseDetailMapFragment. setPlace clears the map and
 * builds the pin from MapPinCache, using the place's colours and the current preview mode. It
 * positions the pin at the place's location for the current point and passes it to setMarker to
 * frame the camera. The place and current point are saved in SavedState and redrawn after
 * recreation by a forced setPlace. Preview toggles never rebuild the pin, because the clone hook
 * returns null.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MapPinCache;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class FdDetailMapFragment extends BaseDetailMapFragment  {
	public static final String FRAGMENT_TAG = FdDetailMapFragment.class.getName();
	
    // Instance State
    private CmnPlaces$IPlaceDesc place;
    private LocPoint currentLocPoint;
    
    /**
     * Both fields are optional. The place is written with its type name, so
     * readOptParcelableWithName can rebuild the concrete type. save must write the fields in the
     * same order the reading constructor reads them.
     */
    public static class SavedState extends ApiBase$ApiParcelable {
    	private final CmnPlaces$IPlaceDesc place;
    	private final LocPoint currentLocPoint;
    	
    	public SavedState(CmnPlaces$IPlaceDesc place, LocPoint currentLocPoint) {
    		this.place = place;
    		this.currentLocPoint = currentLocPoint;
    	}
    	
    	public SavedState(ApiDataIO$ApiDataInput source) {
    		place = (CmnPlaces$IPlaceDesc) source.readOptParcelableWithName();
    		currentLocPoint = source.readOptObject(LocPoint.CREATOR);
    	}
    	
    	@Override
    	public void save(ApiDataIO$ApiDataOutput out, int flags) {
    		out.writeOptWithName(place, flags);
    		out.writeOpt(currentLocPoint, flags);
    	}

    	public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>() {
    		@Override
			public SavedState create(ApiDataIO$ApiDataInput source) { return new SavedState(source); }

    		@Override
    		public SavedState[] newArray(int size) { return new SavedState[size]; }
    	};
    	
		public CmnPlaces$IPlaceDesc getPlace() { return place; }
		public LocPoint getCurrentLocPoint() { return currentLocPoint; }
    }

    /**
     * Preview mode, overlay and camera settings all go through
     * BaseDetailMapFragment.createArguments.
     */
    public static FdDetailMapFragment newInstance(boolean hideOverlay, boolean isPreviewMode, CameraPosition cameraPosition, int fullScreenState) {
    	FdDetailMapFragment f = new FdDetailMapFragment();
        f.setArguments(BaseDetailMapFragment.createArguments(hideOverlay, isPreviewMode, cameraPosition, fullScreenState));
        return f;
    }
    
    private GlobalContext gct;
    private MapPinCache mapPinCache; 

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    
    	// gct and mapPinCache must be set before setPlace draws anything, which is why the restore
    	// below follows these lines.
    	gct = GlobalContext.get(getActivity());
    	mapPinCache = gct.getMapPinCache();
    	if (savedInstanceState != null) {
    		SavedState savedState = savedInstanceState.getParcelable(FRAGMENT_TAG);
    		// The SavedState entry is expected whenever a state bundle exists, since
    		// onSaveInstanceState always writes it. The forced redraw passes force into setMarker
    		// as ifNoCallbackSet, so the camera moves only in preview mode or after a pending mode
    		// change.
    		if (savedState.getPlace() != null)
    			setPlace(savedState.getPlace(), savedState.getCurrentLocPoint(), true, false);
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putParcelable(FRAGMENT_TAG, new SavedState(place, currentLocPoint));
    }
    
    public void setPlace(final CmnPlaces$IPlaceDesc place, final LocPoint currentLocPoint, final boolean force, final boolean animateCamera) {
    	// Deferred under the same condition as setPreviewMode, replaying the call unchanged.
    	if (!isReadyToCommitFragments() && !isMapAvailable()) {
			addPendingTask(new Runnable() { public void run() {
				setPlace(place, currentLocPoint, force, animateCamera);
			}});
		}
		else if (isMapAvailable() && (force || !EqualsUtils.equalsCheckNull(this.place, place))) {
			this.place = place;
			this.currentLocPoint = currentLocPoint;
	    	// Removes the previous pin before a new one is added.
	    	this.clear();
	        // The pin style follows preview mode only at creation, since later toggles keep this
	        // marker.
	        final MarkerOptions options = mapPinCache.createMarkerOptions(place.getPrimaryColor(gct), place.getSecondaryColor(gct), true, isPreviewMode(), 0);
	        options.position(LocationUtils.createLatLng(place.getLocPoint(currentLocPoint)));
	        options.title(place.getName(gct));
			options.snippet(place.getDesc(gct));
	        final Marker placeMarker = addMarker(options);
	        // Type 0 and not intermediate, so the zoom threshold never hides this pin.
	        setMarker(new BaseMarkerWrp(placeMarker, 0, false), place.getPrefferedZoomLevel(), force, animateCamera);
		}
    }

	@Override
	protected BaseMarkerWrp cloneWithDiffPreviewModeIfNeeded(BaseMarkerWrp src, boolean newIsPreview) {
		return null;
	}
}
