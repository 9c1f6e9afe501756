/*
 * Marks one place on a PmFragment map that starts at the current location. setPlace first calls
 * switchMarkersType with 0 for types 1, 2 and 3, then adds a type-1 marker for the place when its
 * location is valid. The place alone is saved in SavedState and restored after recreation by a
 * forced setPlace.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.os.Bundle;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.model.Marker;

public class FdPreviewMapFragment extends PmFragment  {
	public static final String FRAGMENT_TAG = FdPreviewMapFragment.class.getName();
	
    // Instance State
    private CmnPlaces$IPlaceDesc place;
   
    /**
     * Holds only the optional place, written with its type name so the concrete type can be
     * rebuilt when read.
     */
    public static class SavedState extends ApiBase$ApiParcelable {
    	private final CmnPlaces$IPlaceDesc place;
    	
    	public SavedState(CmnPlaces$IPlaceDesc place) {
    		this.place = place;
    	}
    	
    	public SavedState(ApiDataIO$ApiDataInput source) {
    		place = (CmnPlaces$IPlaceDesc) source.readOptParcelableWithName();
    	}
    	
    	@Override
    	public void save(ApiDataIO$ApiDataOutput out, int flags) {
    		out.writeOptWithName(place, flags);
    	}

    	public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>() {
    		@Override
			public SavedState create(ApiDataIO$ApiDataInput source) { return new SavedState(source); }

    		@Override
    		public SavedState[] newArray(int size) { return new SavedState[size]; }
    	};
    	
		public CmnPlaces$IPlaceDesc getPlace() { return place; }
    }

    public static FdPreviewMapFragment newInstance(Context context, int fullScreenState, boolean showSearchMenuItem) {
    	// The starting camera comes from the current location, not from any place.
    	final Bundle args = PmFragment.createArguments(LocationUtils.getCurrLocCameraPosition(context), true, true, false, fullScreenState, showSearchMenuItem);
    	FdPreviewMapFragment f = new FdPreviewMapFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    
    	if (savedInstanceState != null) {
    		SavedState savedState = savedInstanceState.getParcelable(FRAGMENT_TAG);
    		// Restored with force true, which redraws the marker but skips the camera move below,
    		// keeping the restored camera.
    		if (savedState.getPlace() != null)
    			setPlace(savedState.getPlace(), true);
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putParcelable(FRAGMENT_TAG, new SavedState(place));
    }
    
    public void setPlace(final CmnPlaces$IPlaceDesc place, final boolean force) {
    	if (!isReadyToCommitFragments() && !isMapAvailable()) {
			addPendingTask(new Runnable() { public void run() {
				setPlace(place, force);
			}});
		}
		else if (isMapAvailable() && (force || !EqualsUtils.equalsCheckNull(this.place, place))) {
			this.place = place;
	    	switchMarkersType(1, 0);
	    	switchMarkersType(2, 0);
	    	switchMarkersType(3, 0);
	    	if (place != null) {
	    		// addMarkerIfValidLocPoint can return null, and then the camera stays where it is.
	    		Marker placeMarker = addMarkerIfValidLocPoint(place, 1, true);
		    	// The camera animates to the place's preferred zoom only on a non-forced change,
		    	// so a forced restore keeps the current view.
		    	if (placeMarker != null && !force)
		    		changeCamera(placeMarker.getPosition(), place.getPrefferedZoomLevel(), true, true, null);
	    	}
		}
    }
}
