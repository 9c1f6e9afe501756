/*
 * A map screen lets the user pick a place by tapping a select button inside a marker's info
 * window, then returns that place to the calling activity. The param passed to newInstance travels
 * in the fragment arguments and is read back in onActivityCreated. Tapping the button sends an
 * analytics event, sets the activity result to the param plus the place, and finishes the
 * activity. The search menu item opens an Ac2Fragment, which is kept in a field until the
 * animation-finish callback clears it. The info window view is cached, keyed by the marker id
 * stored in its tag.
 */
package com.bellenor.tt.transit.android.fragment;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.ActivityUtils;
import com.bellenor.liban.view.BoundedLinearLayout;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivityCommon$IBaseActivityWithActionBar;
import com.bellenor.tt.transit.android.fragment.Ac2Fragment.AcFragmentTarget;
import com.bellenor.tt.transit.android.map.OnInfoWindowElemTouchListener;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class SelectPlaceOnMapFragment extends PmFragment implements AcFragmentTarget {
	/**
	 * The same key holds the param in the arguments bundle and a flag in the saved state bundle.
	 */
	public static final String FRAGMENT_TAG = SelectPlaceOnMapFragment.class.getName(); 

	/**
	 * Read from the arguments in onActivityCreated, so it is null before that callback runs; it is
	 * passed back unchanged inside the result.
	 */
	private SelectPlaceOnMapFragmentParam param;
	/**
	 * Looked up by tag on every creation, so a search fragment restored by the fragment manager is
	 * reused rather than opened twice.
	 */
	private Ac2Fragment ac2Fragment;
	/**
	 * Its tag holds the marker id the view was built for, which getInfoWindowInherited compares on
	 * the next call.
	 */
	private View infoWindow;

	/**
	 * Arguments start from the camera position of the current location, and the param is added
	 * under FRAGMENT_TAG for onActivityCreated to read.
	 */
	public static SelectPlaceOnMapFragment newInstance(Context context, SelectPlaceOnMapFragmentParam param) {
		SelectPlaceOnMapFragment frag = new SelectPlaceOnMapFragment();
		Bundle args = PmFragment.createArguments(LocationUtils.getCurrLocCameraPosition(context), true, true, false, 0, true);
		args.putParcelable(FRAGMENT_TAG, param);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		param = getArguments().getParcelable(FRAGMENT_TAG);
		ac2Fragment = (Ac2Fragment)getFragmentManager().findFragmentByTag(Ac2Fragment.FRAGMENT_TAG);
		
		// The hint toast shows only on first creation, not when the fragment is rebuilt from saved
		// state.
		if (savedInstanceState == null) {
			Toast.makeText(getActivity(), R.string.select_place_on_map_toast, Toast.LENGTH_LONG).show();
		}
		
		setMapPaddings(0, 0, 0, 0);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getGct().getAnalytics().sendScreenNameIfAny("SelectPlaceOnMap");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes an entry under FRAGMENT_TAG on every save; the flag's value itself is never read
		// in this class.
		outState.putBoolean(FRAGMENT_TAG, true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.pm_fragment_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A second search tap while a search fragment is open starts nothing new but still
		// consumes the event.
		if (item.getItemId() == R.id.search) {
			if (ac2Fragment == null) {
				ac2Fragment = startAcFragment((BaseActivityCommon$IBaseActivityWithActionBar)getActivity(), this);
			}

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public View getInfoWindowInherited(final Context context, final CmnPlaces$IPlaceDesc place, int markerType, String markerId, final boolean isDialog) {
		// The cached info window is reused only for a non-dialog request and only while the marker
		// id matches the tag it was built with. Any other case builds a fresh view.
		if (!isDialog && infoWindow != null && infoWindow.getTag().equals(markerId)) {
			return infoWindow;
		} else {
			View res = LayoutInflater.from(context).inflate(R.layout.select_place_on_map_info_window, null);
			setupInfoWindowCore(res, place);
			final View contentLayout = res.findViewById(R.id.btn_select);
			// Maps info windows are drawn as images, so the button needs a touch listener tied to
			// the marker. A plain click listener is used only in a dialog.
			if (!isDialog) {
				OnInfoWindowElemTouchListener clickListener = new OnInfoWindowElemTouchListener(contentLayout,
						getResources().getDrawable(R.drawable.btn_card),
						getResources().getDrawable(R.drawable.btn_card_pressed))
				{
					@Override
					protected void onClickConfirmed(View v, Marker marker) {
						onSelectBtnClick(place);
					}
				};

				// The marker is found by place id; when none is found, no touch listener is
				// attached and the view is not bound to a marker.
				MarkerWithPlace markerWithPlace = getMarkerWithPlace(place.getPlaceId());
				Marker marker = markerWithPlace != null ? markerWithPlace.getMarker() : null;
				
				if (marker != null) {
					clickListener.setMarker(marker);
					contentLayout.setOnTouchListener(clickListener);
					// The bottom offset comes from the pin cache for this place's colors,
					// small-pin flag and marker type.
					setMarkerWithInfoWindow(marker, res, getGct().getMapPinCache().getInfoWindowBottomOffsetPixels(
							place.getPrimaryColor(getGct()), place.getSecondaryColor(getGct()),
							place.getShowSmallPin(), false, markerType));
				}
			} else {
				contentLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onSelectBtnClick(place);
					}
				});
			}
			
			res.setTag(markerId);
			// Only a non-dialog view is cached. A dialog call drops the cache, so the next map
			// call builds a new view.
			this.infoWindow = isDialog ? null : res;
			
			// The cast assumes the layout root is a BoundedLinearLayout; only dialog views get
			// their maximum width set here.
			if (isDialog) {
				((BoundedLinearLayout)res).setMaximumWidth(0);
			}

			return res;
		}
	}
	
	@Override
	public void onAcFragmentAnimationStart(boolean forward, ArrayList<Animator> animators, ApiBase$IApiParcelable request, CmnPlaces$IPlaceDesc targetPlace) {
		// Both animation callbacks delegate to the shared static helpers in PmFragment.
		PmFragment.onAcFragmentAnimationStart((BaseActivityCommon$IBaseActivityWithActionBar)getActivity(),
				this, forward, animators, request, targetPlace);
	}
	@Override
	public void onAcFragmentAnimationFinish(boolean forward, boolean selectOnMap, ApiBase$IApiParcelable request) { 
		// The field is cleared only when the helper returns true, so the next search tap can start
		// a fresh search fragment.
		if (PmFragment.onAcFragmentAnimationFinish((BaseActivityCommon$IBaseActivityWithActionBar)getActivity(), ac2Fragment, forward, selectOnMap, request)) {
			ac2Fragment = null;
		}
	}
	
	/**
	 * If the fragment is no longer attached, getActivity is null and the tap is ignored, with no
	 * analytics and no result.
	 */
	private void onSelectBtnClick(CmnPlaces$IPlaceDesc place) {
		Activity activity = getActivity();
		
		if (activity != null) {
			getGct().getAnalytics().sendEvent("SelectPlaceOnMap", "OnTap:SelectPlaceOnMap", place.getPlaceId().getGoogleAnalyticsId(), 0);

			ActivityUtils.setResultParcelable(activity, Activity.RESULT_OK, new SelectPlaceOnMapFragmentResult(param, place));
			activity.finish();
		}
	}
	
	/**
	 * Wraps a caller-supplied parcelable that may be null: save writes it with writeOptWithName,
	 * and the input constructor reads it back with the matching optional read.
	 */
	public static class SelectPlaceOnMapFragmentParam extends ApiBase$ApiParcelable {
		private final ApiBase$IApiParcelable data;
		
		public SelectPlaceOnMapFragmentParam(ApiBase$IApiParcelable data) {
			this.data = data;
		}
		
		public SelectPlaceOnMapFragmentParam(ApiDataIO$ApiDataInput input) {
			data = input.readOptParcelableWithName();
		}
		
		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.writeOptWithName(data, flags);
		}

		public ApiBase$IApiParcelable getData() { return data; }
				
		public static final ApiBase$ApiCreator<SelectPlaceOnMapFragmentParam> CREATOR = new ApiBase$ApiCreator<SelectPlaceOnMapFragmentParam>() {
			@Override
			public SelectPlaceOnMapFragmentParam create(ApiDataIO$ApiDataInput input) {
				return new SelectPlaceOnMapFragmentParam(input);
			}
			@Override
			public SelectPlaceOnMapFragmentParam[] newArray(int size) {
				return new SelectPlaceOnMapFragmentParam[size];
			}
		};
	}
	
	/**
	 * Save writes the param and then the place, and the input constructor must read them in that
	 * same order. Unlike the param's inner data, neither field is written as optional.
	 */
	public static class SelectPlaceOnMapFragmentResult extends ApiBase$ApiParcelable {
		private final SelectPlaceOnMapFragmentParam param;
		private final CmnPlaces$IPlaceDesc place;
		
		public SelectPlaceOnMapFragmentResult(SelectPlaceOnMapFragmentParam param, CmnPlaces$IPlaceDesc place) {
			this.param = param;
			this.place = place;
		}
		
		public SelectPlaceOnMapFragmentResult(ApiDataIO$ApiDataInput input) {
			param = input.readObject(SelectPlaceOnMapFragmentParam.CREATOR);
			place = (CmnPlaces$IPlaceDesc)input.readParcelableWithName();
		}
		
		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.write(param, flags);
			output.writeWithName(place, flags);
		}

		public SelectPlaceOnMapFragmentParam getParam() { return param; }
		public CmnPlaces$IPlaceDesc getPlace() { return place; }
				
		public static final ApiBase$ApiCreator<SelectPlaceOnMapFragmentResult> CREATOR = new ApiBase$ApiCreator<SelectPlaceOnMapFragmentResult>() {
			@Override
			public SelectPlaceOnMapFragmentResult create(ApiDataIO$ApiDataInput input) {
				return new SelectPlaceOnMapFragmentResult(input);
			}
			@Override
			public SelectPlaceOnMapFragmentResult[] newArray(int size) {
				return new SelectPlaceOnMapFragmentResult[size];
			}
		};
	}
}
