/*
 * Puts the origin, destination and via places of a journey path on a map as markers and fits the
 * camera to them. Each marker's info window has buttons that choose that place as from, via or to,
 * or that remove a via. Every choice goes out as a local broadcast through
 * OnPlaceOnMapSelectedReceiver, and a via choice first passes through ViaDialog, whose answer
 * comes back in onViaDialogResult. The path is kept in pathInfo, saved in SavedState and restored
 * in onActivityCreated. setPathInfo queues itself as a pending task while the fragment can neither
 * commit nor reach the map.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers$BaseLocalReceiver;
import com.bellenor.liban.base.BaseBroadcastReceivers$BaseLocalReceiverProt;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.view.BoundedLinearLayout;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.Analytics;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjPathInfo;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.dialog.ViaDialog;
import com.bellenor.tt.transit.android.map.OnInfoWindowElemTouchListener;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

public class FjParamMapFragment extends PmFragment implements ViaDialog.OnViaDialogResultListener {	
	public static final String FRAGMENT_TAG = FjParamMapFragment.class.getName();

	private FjCommonClasses$FjPathInfo pathInfo;
	
	private View infoWindow;
	
	/**
	 * Subclasses implement onPlaceOnMapSelected. When an extra is missing the receiver passes -1
	 * for the type and the action and false for the interchange flag.
	 */
	public static abstract class OnPlaceOnMapSelectedReceiver extends BaseBroadcastReceivers$BaseLocalReceiver {
		private static final String ACTION = OnPlaceOnMapSelectedReceiver.class.getName() + ".ACTION";
		
		public OnPlaceOnMapSelectedReceiver() {
			super(ACTION);
		}
		
		public static void sendBroadcast(Context context, CmnPlaces$IPlaceDesc place, int placeType, int placeAction, boolean isPlaceOfInterchange) {
			BaseBroadcastReceivers$BaseLocalReceiverProt.sendBroadcast(context, new Intent(ACTION)
				.putExtra("place", place)
				.putExtra("placeType", placeType)
				.putExtra("placeAction", placeAction)
				.putExtra("isPlaceOfInterchange", isPlaceOfInterchange));
		}
		
		@Override
		public void onReceiveRegistered(Context context, Intent intent) {
			onPlaceOnMapSelected(
					(CmnPlaces$IPlaceDesc)intent.getParcelableExtra("place"),
					intent.getIntExtra("placeType", -1),
					intent.getIntExtra("placeAction", -1),
					intent.getBooleanExtra("isPlaceOfInterchange", false));
		}
		
		public abstract void onPlaceOnMapSelected(CmnPlaces$IPlaceDesc place, int placeType, int placeAction, boolean isPlaceOfInterchange);
	}
	
	public static FjParamMapFragment newInstance(Context context, int fullScreenState, boolean showSearchMenuItem) {
		Bundle args = createArguments(LocationUtils.getCurrLocCameraPosition(context), true, true, false, fullScreenState, showSearchMenuItem);

		FjParamMapFragment ret = new FjParamMapFragment();
		ret.setArguments(args);
		return ret;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onSaveInstanceState always stores a SavedState under this tag, so it is present whenever
		// a saved bundle exists. Only a non-null path is reapplied, with restoringState true so
		// the equality shortcut is skipped and the camera isn't moved.
		if (savedInstanceState != null) {
			SavedState savedState = savedInstanceState.getParcelable(FRAGMENT_TAG);
			if (savedState.getPathInfo() != null) {
				setPathInfo(savedState.getPathInfo(), true);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
		outState.putParcelable(FRAGMENT_TAG, new SavedState(pathInfo));
	}
	
	@Override
	public View getInfoWindowInherited(Context context, CmnPlaces$IPlaceDesc place, int markerType, String markerId, boolean isDialog) {
		View ret;
		// The cached window is reused only for a non-dialog request with the same marker id. A
		// dialog call builds a new view and also clears the cache.
		if (isDialog == false && infoWindow != null && infoWindow.getTag().equals(markerId)) {
			ret = infoWindow;
		} else {
			MarkerWithPlace markerWithPlace = getMarkerWithPlace(place.getPlaceId());
			Marker marker = markerWithPlace != null ? markerWithPlace.getMarker() : null;
			
			// Marker type 3 is used for via places in setPathInfo. Their window has only a remove
			// button, which sends place type 2 with isRemoveVia set.
			if (markerType == 3) {
				ret = LayoutInflater.from(context).inflate(R.layout.fj_param_map_info_window_remove_via, null);
				setupInfoWindowCore(ret, place);
				setupInfoViewBtn(marker, ret.findViewById(R.id.btn_remove_via), place, 2, true, isDialog);
				
			} else {
				// Every other marker gets three buttons, with place types 0 for from, 2 for via
				// and 1 for to.
				ret = LayoutInflater.from(context).inflate(R.layout.fj_param_map_info_window, null);	
				setupInfoWindowCore(ret, place);
				setupInfoViewBtn(marker, ret.findViewById(R.id.btn_from), place, 0, false, isDialog);
				setupInfoViewBtn(marker, ret.findViewById(R.id.btn_via), place, 2, false, isDialog);
				setupInfoViewBtn(marker, ret.findViewById(R.id.btn_to), place, 1, false, isDialog);
			}
			
			// The view is bound to its marker, using a bottom offset taken from the pin cache,
			// only for map windows whose marker exists.
			if (marker != null && isDialog == false) {
				setMarkerWithInfoWindow(marker, ret, 
						getGct().getMapPinCache().getInfoWindowBottomOffsetPixels(place.getPrimaryColor(getGct()), place.getSecondaryColor(getGct()), place.getShowSmallPin(), false, markerType));
			}

			// The marker id tag is what the cache check at the top of this method compares
			// against.
			ret.setTag(markerId);
			infoWindow = !isDialog ? ret : null;
		}
		
		// Both info window layouts must have a BoundedLinearLayout root, or this cast fails for
		// dialogs.
		if (isDialog) {
			((BoundedLinearLayout)ret).setMaximumWidth(0);
		}
		return ret;
	}
	
	@Override
	public void onViaDialogResult(CmnPlaces$IPlaceDesc place, boolean clearOthers, boolean asWalk) {
		// The action is 0 when clearOthers is set and 1 otherwise. asWalk travels as the
		// isPlaceOfInterchange flag.
		OnPlaceOnMapSelectedReceiver.sendBroadcast(getActivity(), place, 2, !clearOthers ? 1 : 0, asWalk);	
	}

	public void setPathInfo(final FjCommonClasses$FjPathInfo pathInfo, final boolean restoringState) {
        // A call made while the fragment can neither commit nor reach the map is queued and
        // retried with the same arguments. If it can commit but has no map, the call is simply
        // dropped by the next check.
        if (!isReadyToCommitFragments() && !isMapAvailable()) {
        	addPendingTask(new Runnable() {
				@Override
				public void run() {
					setPathInfo(pathInfo, restoringState);
				}
			});
        	return;
        }
        
        if (!isMapAvailable()) {
        	return;
        }
        
        // An equal path is ignored unless restoring, so the markers and camera are not rebuilt
        // without need.
        if (!restoringState && EqualsUtils.equalsCheckNull(this.pathInfo, pathInfo)) {
        	return;
        }

		this.pathInfo = pathInfo;
		// These calls run even when pathInfo is null, so markers of types 1 to 3 are switched
		// before any new ones are added.
		super.switchMarkersType(1, 0);
		super.switchMarkersType(2, 0);
		super.switchMarkersType(3, 0);
		
		if (pathInfo != null) {			
			LatLngBounds.Builder llbb = LatLngBounds.builder();
			
			int count = 0;
			for (CmnPlaces$IPlaceDesc p : pathInfo.getPlaceGroupFrom().getPlaces()) {
				// Places without a valid location are skipped. A null marker from
				// addMarkerIfValidLocPoint is neither included nor counted.
				if (p.getLocPoint(LocPoint.INVALID).isValid()) {
					Marker m = addMarkerIfValidLocPoint(p, 1, true);
					if (m != null) {
						llbb.include(m.getPosition());
						count++;
					}
				}
			}
			
			for (CmnPlaces$IPlaceDesc p : pathInfo.getPlaceGroupTo().getPlaces()) {
				if (p.getLocPoint(LocPoint.INVALID).isValid()) {
					Marker m = addMarkerIfValidLocPoint(p, 2, true);
					if (m != null) {
						llbb.include(m.getPosition());
						count++;
					}
				}
			}
			
			for (int i = 0; i < pathInfo.getPlaceGroupsVia().size(); i++) {
				for (CmnPlaces$IPlaceDesc p : pathInfo.getPlaceGroupsVia().get(i).getPlaces()) {
					if (p.getLocPoint(LocPoint.INVALID).isValid()) {
						Marker m = addMarkerIfValidLocPoint(p, 3, true);
						if (m != null) {
							llbb.include(m.getPosition());
							count++;
						}
					}
				}
			}
			
			// The camera moves only when two or more markers were placed, as with a valid origin
			// and a valid destination. A single place leaves the camera where it is, and the
			// builder is never built empty.
			if (!restoringState && count >= 2) {
				changeCamera(llbb.build(), true, true, null);
			}
		}
	}
	
	/**
	 * Info windows drawn by the map are not live views, so on the map a tap reaches the button
	 * through a touch listener. That listener swaps the card drawables for the pressed state and
	 * is bound to the marker when there is one. In a dialog the view is live, and a plain click
	 * listener is enough.
	 */
	private void setupInfoViewBtn(Marker marker, View view, final CmnPlaces$IPlaceDesc place, final int placeType, final boolean isRemoveVia, boolean isDialog) {
		if (isDialog == false) {
			OnInfoWindowElemTouchListener btnListener = new OnInfoWindowElemTouchListener(
					view,
					getResources().getDrawable(R.drawable.btn_card),
					getResources().getDrawable(R.drawable.btn_card_pressed)
			) {
				@Override
				protected void onClickConfirmed(View v, Marker marker) {
					// Hiding the window and dropping the cache means the next request builds a
					// fresh view.
					marker.hideInfoWindow();
					FjParamMapFragment.this.infoWindow = null;
					onInfoWindowBtnClick(v, place, placeType, isRemoveVia);
				}
			};
			if (marker != null) {
				btnListener.setMarker(marker);
			}
			view.setOnTouchListener(btnListener);
		} else {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissPlaceDialog();
					onInfoWindowBtnClick(v, place, placeType, isRemoveVia);
				}
			});
		}
	}
	
	private void onInfoWindowBtnClick(View v, CmnPlaces$IPlaceDesc place, int placeType, boolean isRemoveVia) {
		Analytics analytics = GlobalContext.get().getAnalytics();
		String action = isRemoveVia ? "OnTap:SelectPlaceOnMapRemove" : "OnTap:SelectPlaceOnMap";
		// The event value is 0 for from, 1 for to and 2 for any other type.
		analytics.sendEvent("FjParamMap", action, place.getPlaceId().getGoogleAnalyticsId(),
				placeType == 0 ? 0L : placeType == 1 ? 1 : 2);
		
		// Adding a via opens ViaDialog. Its flag is true when the path has at most two place
		// groups or no path is set; for example, from, to and one via give three groups and false.
		if (placeType == 2 && !isRemoveVia) {
			ViaDialog dialog = ViaDialog.newInstance(place,
					(pathInfo != null ? pathInfo.getPlaceGroupCount() : 0) > 2 ? false : true);
			// The target fragment is what lets the dialog's answer reach onViaDialogResult.
			dialog.setTargetFragment(FjParamMapFragment.this, 0);
			dialog.show(getFragmentManager(), ViaDialog.FRAGMENT_TAG);
			
		} else {
			// From, to and remove-via choices are broadcast directly: action 0 for a selection and
			// 2 for a removal, always with the interchange flag false.
			FjParamMapFragment.OnPlaceOnMapSelectedReceiver.sendBroadcast(v.getContext(),
					place, placeType, !isRemoveVia ? 0 : 2, false);
		}
	}
	
	/**
	 * Holds the optional path across a state save; CREATOR rebuilds it from the input through the
	 * reading constructor.
	 */
	public static class SavedState extends ApiBase$ApiParcelable {
		private final FjCommonClasses$FjPathInfo pathInfo;
		
		public SavedState(FjCommonClasses$FjPathInfo pathInfo) {
			this.pathInfo = pathInfo;
		}
		
		public SavedState(ApiDataIO$ApiDataInput in) {
			pathInfo = in.readOptObject(FjCommonClasses$FjPathInfo.CREATOR);
		}
		
		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags) {
			out.writeOpt(pathInfo, flags);
		}
		
		public FjCommonClasses$FjPathInfo getPathInfo() { return pathInfo; }
		
		public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>() {
			@Override
			public SavedState create(ApiDataIO$ApiDataInput in) {
				return new SavedState(in);
			}
			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
