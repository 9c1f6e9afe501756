/*
 * Shows places on a Google map as markers and keeps them in step with the visible area, the
 * selected group and the stored user places. Camera moves call refreshPm, which filters out
 * repeats and small moves and then runs TASK_GET_PLACES_ON_MAP on the TaskHandler for an enlarged
 * area. onTaskCompleted reconciles the returned places with MarkersDb, which indexes each
 * MarkerWithPlace by place id and by map marker id. A long press drops a temporary unnamed place
 * and runs TASK_GOOGLE_GEOCODE, whose result replaces it with a named place. Taps open an info
 * window, or a PlaceDialog when several markers share a spot, and the selected marker is carried
 * across recreation in SavedState.
 */
package com.bellenor.tt.transit.android.fragment;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.CommonClasses$Couple;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskCommon$TaskParam;
import com.bellenor.liban.task.TaskCommon$TaskResult;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskErrors$TaskError;
import com.bellenor.liban.task.TaskErrors$TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.tt.cg.an.google.WsGoogleApis$GoogleUtils;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.view.BoundedLinearLayout;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$PlaceType;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg$PmAlgId;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg$PmGetPlacesOnMapParam;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg$PmGetPlacesOnMapResult;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivityCommon$IBaseActivityWithActionBar;
import com.bellenor.tt.transit.android.common.CustomPlaces$CurrentLoc;
import com.bellenor.tt.transit.android.common.CustomPlaces$NamedPlace;
import com.bellenor.tt.transit.android.common.CustomPlaces$UnnamedPlace;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MapPinCache;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Receives the results of both tasks it schedules through ITaskResultListener, so onTaskCompleted
 * must recognise every task name used here and throws for any other.
 */
public abstract class PmFragment extends BaseMapFragment implements TaskInterfaces$ITaskResultListener {
	/**
	 * Also used as the Bundle key under which onSaveInstanceState writes SavedState and
	 * onActivityCreated reads it back.
	 */
	public static final String FRAGMENT_TAG = PmFragment.class.getName();

	/**
	 * Sentinel bound. Assigning it to lastSwBound makes the next refreshPm differ from the last
	 * request unless the camera's south-west corner sits exactly at (0,0), so a reload is forced.
	 */
	private static final LatLng DEFAULT_LAT_LNG = new LatLng(0.0, 0.0);
	/**
	 * Task names for the TaskHandler; containsTask on them also serves as the "request in flight"
	 * check in refreshPm, getInfoWindow and onInfoWindowClick.
	 */
	private static final String TASK_GET_PLACES_ON_MAP = "TASK_GET_PLACES_ON_MAP";
	private static final String TASK_GOOGLE_GEOCODE = "TASK_GOOGLE_GEOCODE";

	private GlobalContext gct;
	private MapPinCache mapPinCache;
	private TaskHandler taskHandler;

	/**
	 * Algorithm id for the selected group, built lazily by getPmAlgId. It is set to null wherever
	 * the group, the user places or a pause may have made it stale, so the next refresh builds a
	 * fresh one.
	 */
	private CmnPlacesOnMapAlg$PmAlgId pmAlgId;
	/**
	 * South-west and north-east corners and zoom of the last request sent; refreshPm compares new
	 * camera bounds against them to skip repeats and small moves.
	 */
	private LatLng lastNeBound;
	private LatLng lastSwBound;
	private int lastZoom;

	/**
	 * Every marker this fragment has put on the map, with its place and type; created in
	 * onActivityCreated and null before that.
	 */
	private MarkersDb currentMarkers;
	/**
	 * Marker whose info window showInfoWindow opened last. It is not cleared when markers are
	 * removed, so lookups of it through currentMarkers can return null.
	 */
	private Marker selectedMarker;
	/**
	 * Last PlaceDialog shown, or the one found again by tag after recreation; used by
	 * dismissPlaceDialog.
	 */
	private PlaceDialog placeDialog;
	/**
	 * Cached map info window view, tagged with the marker id it was built for;
	 * getInfoWindowInherited reuses it while the tag matches.
	 */
	private View infoWindow;

	/**
	 * Extends the base map arguments with one extra flag for the search menu item, stored under
	 * BUNDLE_SHOW_SEARCH_MENU_ITEM.
	 */
	protected static Bundle createArguments(
			CameraPosition cameraPosition,
			boolean isMoveEnabled,
			boolean showButtons,
			boolean hideOverlay,
			int fullScreenState,
			boolean showSearchMenuItem) {
		Bundle b = BaseMapFragment.createArguments(cameraPosition, isMoveEnabled, showButtons, hideOverlay, fullScreenState);
		b.putBoolean("BUNDLE_SHOW_SEARCH_MENU_ITEM", showSearchMenuItem);
		return b;
	}

	/**
	 * On a group change the cached algorithm id is dropped and the south-west bound reset to the
	 * sentinel, so refreshPm sends a new request even if the camera has not moved.
	 */
	private final CommonDb.OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new CommonDb.OnSelectedGroupChangedReceiver() {
		@Override
		public void onSelectedGroupChanged(CmnClasses$IGroupId selectedGroupId) {
			pmAlgId = null;
			lastSwBound = DEFAULT_LAT_LNG;
			refreshPm();
		}
	};

	/**
	 * On a change to user places, each marker whose place tryFixUserPlace maps to a non-null
	 * replacement is taken off the map and re-added with the replacement and its old marker type.
	 */
	private final PlacesDb.OnPlacesDbChangedReceiver onPlacesDbChangedReceiver = new PlacesDb.OnPlacesDbChangedReceiver() {
		@Override
		public void onPlacesDbChangedReceiver(boolean histPlacesChanged, boolean userPlacesChanged, boolean firstHistPlaceSynced) {
			if (userPlacesChanged) {
				// Replacements are collected first and added after the loop, because adding
				// markers would modify markersByPlaceId while its iterator is still running.
				ArrayList<CommonClasses$Couple<CmnPlaces$ICustomPlace, Integer>> placesToUpdateAndAddBack = new ArrayList<>();
				final PlacesDb placesDb = gct.getPlacesDb();

				Iterator<? extends Map.Entry<CmnPlaces$IPlaceId,MarkerWithPlace>> it =  currentMarkers.getIterator();
				while(it.hasNext()) {
					final MarkerWithPlace one = it.next().getValue();
					// A non-null result marks the marker for replacement; null leaves the marker
					// untouched.
					CmnPlaces$ICustomPlace place = placesDb.tryFixUserPlace(one.getPlace());
					if (place != null) {
						placesToUpdateAndAddBack.add(new CommonClasses$Couple<>(place, one.getMarkerType()));

						one.getMarker().remove();
						// Removal goes through the iterator overload so the loop can continue
						// without a concurrent-modification failure.
						currentMarkers.remove(one, it);
					}
				}

				for (CommonClasses$Couple<CmnPlaces$ICustomPlace, Integer> one : placesToUpdateAndAddBack) {
					addMarkerIfValidLocPoint(one.getFirst(), one.getSecond(), true);
				}

				// The algorithm id is tied to the places database, so getPmAlgId rebuilds it on
				// the next refresh.
				pmAlgId = null;
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentUtils.getNestedTagNotNull(this);

		this.gct = GlobalContext.get(getActivity());
		this.mapPinCache = gct.getMapPinCache();
		// Task results come back through this handler into onTaskCompleted; the handler is taken
		// from the view model loaded for this fragment.
		this.taskHandler = BaseViewModel.loadFor(this).getTaskHandler();

		getArguments().getBoolean("BUNDLE_SHOW_SEARCH_MENU_ITEM");

		// After recreation the FragmentManager may still hold a PlaceDialog; finding it by tag
		// lets dismissPlaceDialog reach it.
		this.placeDialog = (PlaceDialog) getFragmentManager().findFragmentByTag(PlaceDialog.FRAGMENT_TAG);
		// Sentinel bounds and zoom 0 make the first refreshPm with zoom 1 or more count as new,
		// and skip the half-span test because lastZoom differs.
		this.lastSwBound = DEFAULT_LAT_LNG;
		this.lastNeBound = DEFAULT_LAT_LNG;
		this.lastZoom = 0;

		// Markers are not kept across recreation; only the saved selected place is restored, the
		// rest return with the next places-on-map result.
		this.currentMarkers = new MarkersDb();
		if (savedInstanceState != null) {
			final SavedState ss = savedInstanceState.getParcelable(FRAGMENT_TAG);
			// The restore is handed to addPendingTask and, when it runs, checks isMapAvailable
			// before touching the map.
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					if (isMapAvailable()) {
						clear();

						if (ss.getSelectedPlace() != null && ss.getSelectedMarkerInfoWindow()) {
							// Passing true replaces an existing marker of another type for the
							// same place, so the restored pin has the saved type.
							selectedMarker = addMarkerIfValidLocPoint(ss.getSelectedPlace(), ss.getSelectedMarkerType(), true);

							if (ss.getSelectedMarkerInfoWindow())
								showInfoWindow(ss.getSelectedPlace(), false, false, false);
						}
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Listeners are active only between onResume and onPause; onPause also drops pmAlgId so it
		// is rebuilt after resuming.
		onSelectedGroupChangedReceiver.register(getActivity());
		onPlacesDbChangedReceiver.register(getActivity(), true);
	}

	@Override
	public void onPause() {
		super.onPause();

		onSelectedGroupChangedReceiver.unregister(getActivity());
		onPlacesDbChangedReceiver.unregister(getActivity());

		pmAlgId = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The selected marker is saved only if it is still in currentMarkers and its place is not
		// a GROUP_POI; otherwise an empty SavedState is written, so restore always finds an entry
		// under FRAGMENT_TAG.
		final MarkerWithPlace one = selectedMarker != null ? currentMarkers.get(selectedMarker) : null;
		if (one != null && keepSelectedMarker(one.getPlace())) {
			outState.putParcelable(FRAGMENT_TAG, new SavedState(one.getPlace(), one.getMarkerType(), one.getMarker().isInfoWindowShown()));
		} else {
			outState.putParcelable(FRAGMENT_TAG, new SavedState(null, 0, false));
		}
	}

	@Override
	public void onMapLongClick(LatLng point) {
		super.onMapLongClick(point);

		// A long press starts the geocode flow for the pressed point.
		showInfoWindow(point);
	}

	@Override
	public void onCameraChange(CameraPosition cp) {
		super.onCameraChange(cp);

		// Refresh places on map.
		refreshPm();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		gct.getAnalytics().sendEvent("BaseMap", "OnTap:MapMarker", "", 0L);

		// Taps on markers not tracked in currentMarkers are consumed without any action.
		MarkerWithPlace one = currentMarkers.get(marker);
		if (one != null)
			showInfoWindow(one.getPlace(), true, false, true);
		// Returning true consumes the tap, so the map's default of centring on the marker and
		// opening its window does not run; showInfoWindow does that work instead, possibly opening
		// PlaceDialog.
		return true;
	}

	@Override
	public final View getInfoWindow(Marker marker) {
		// While a geocode runs, every info window shows the loading layout, including the one for
		// the temporary unnamed place.
		if (taskHandler.containsTask(TASK_GOOGLE_GEOCODE)) {
			return LayoutInflater.from(getActivity()).inflate(R.layout.pm_info_window_loading, null);
		}

		MarkerWithPlace one = currentMarkers.get(marker);
		// Markers not tracked in currentMarkers fall back to the base class info window.
		return one != null ? getInfoWindowInherited(getActivity(), one.getPlace(), one.getMarkerType(), marker.getId(), false) : super.getInfoWindow(marker);
	}

	@Override
	public final void onInfoWindowClick(Marker marker) {
		super.onInfoWindowClick(marker);

		final MarkerWithPlace one = getMarkerWithPlace(marker);
		// Ignore clicks on an unnamed place while its address is still being resolved.
		if (one != null && (!(one.getPlace() instanceof CustomPlaces$UnnamedPlace) || !taskHandler.containsTask(TASK_GOOGLE_GEOCODE))) {
			// The map info window is hidden before the detail dialog opens.
			marker.hideInfoWindow();
			onInfoWindowClick(one.getPlace());
		}
	}

	/**
	 * Builds the name and description view for a place. For the map the view is cached in
	 * infoWindow and reused while its tag equals markerId; a dialog call builds a fresh view and
	 * sets infoWindow to null, so the next map request inflates a new one.
	 */
	public View getInfoWindowInherited(Context context, CmnPlaces$IPlaceDesc place, int markerType, String markerId, boolean isDialog) {
		if (!isDialog && infoWindow != null && infoWindow.getTag().equals(markerId)) {
			return infoWindow;
		}

		LayoutInflater inflater =  LayoutInflater.from(context);
		View infoView = inflater.inflate(R.layout.pm_info_window, null);
		setupInfoWindowCore(infoView, place);
		infoView.setTag(markerId);
		infoWindow = !isDialog ? infoView : null;

		if (isDialog) {
			((BoundedLinearLayout)infoView).setMaximumWidth(0);
		}

		return infoView;
	}

	public void onInfoWindowClick(CmnPlaces$IPlaceDesc place) {
		// The detail dialog opens only while attached to an activity and when the feature check
		// passes; otherwise the click is ignored.
		if (getActivity() != null && gct.checkCanUseAppFeature(getActivity(), 16L)) {
			// The dialog is given the selected group, the place id and name, no location and the
			// current time, and targets this fragment.
			StopDetailDialog dialog = StopDetailDialog.newInstance(
					new StopDetailDialog.StopDetailDialogParam(
							gct.getCommonDb().getSelectedGroupId(), place.getPlaceId(), place.getName(gct), LocPoint.INVALID, new DateTime(), false));
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), StopDetailDialog.FRAGMENT_TAG);
		}
	}

	@Override
	public void onTaskCompleted(String taskName, TaskInterfaces$ITaskResult result, Bundle bundle) {
		if (taskName.equals(TASK_GET_PLACES_ON_MAP)) {
			final CmnPlacesOnMapAlg$PmGetPlacesOnMapResult typedResult = (CmnPlacesOnMapAlg$PmGetPlacesOnMapResult)result;
			// Invalid results leave the markers untouched but still reach the refreshPm call
			// below.
			if (typedResult.isValidResult()) {
				if (isMapAvailable()) {
					// Result ids are collected so markers already shown for them are kept rather
					// than recreated.
					final HashSet<CmnPlaces$IPlaceId> resultPlaceIds = new HashSet<CmnPlaces$IPlaceId>();
					for (CmnPlaces$IPlaceDesc one : typedResult.getPlaces()) {
						resultPlaceIds.add(one.getPlaceId());
					}

					Iterator<? extends Map.Entry<CmnPlaces$IPlaceId,MarkerWithPlace>> it = currentMarkers.getIterator();
					while(it.hasNext()) {
						MarkerWithPlace one = it.next().getValue();
						// A marker stays when its place is in the result, its info window is open,
						// its type is not 0, or it is the selected marker of a non-GROUP_POI
						// place; every other marker is removed from the map and from
						// currentMarkers.
						if (resultPlaceIds.contains(one.getPlace().getPlaceId())
								|| one.getMarker().isInfoWindowShown() || one.getMarkerType() != 0)
							continue;
						else if (selectedMarker != null && selectedMarker.getId().equals(one.getMarker().getId()) && keepSelectedMarker(one.getPlace()))
							continue;

						// Remove otherwise.
						one.getMarker().remove();
						currentMarkers.remove(one, it);
					}

					// Passing false keeps existing markers for ids already present, so only places
					// new to the map get markers.
					for (CmnPlaces$IPlaceDesc one : typedResult.getPlaces()) {
						// Add the markers one by one.
						addMarkerIfValidLocPoint(one, 0, false);
					}
				} else {
					// With no map, the sentinel bound forces the next refreshPm to request again.
					this.lastSwBound = DEFAULT_LAT_LNG;
				}
			}

			// Calls to refreshPm made while this task was pending returned early, so it is called
			// again here with the current camera to catch up with any move.
			refreshPm();
		} else if (taskName.equals(TASK_GOOGLE_GEOCODE)) {
			final GeocodeResult typedResult = (GeocodeResult) result;

			// Apply the result only if the selected marker is still the geocoded unnamed place.
			MarkerWithPlace one = selectedMarker != null ? getMarkerWithPlace(selectedMarker) : null;
			if (one != null && one.getPlace() instanceof CustomPlaces$UnnamedPlace && ((CustomPlaces$UnnamedPlace)one.getPlace()).getLocPoint().equals(typedResult.getParam().locPoint)) {
				if (typedResult.isValidResult()) {
					// The unnamed marker is replaced by a NamedPlace at the same point, named from
					// the address lines, and its window is opened without moving the camera.
					removeMarker(one);

					CommonClasses$Couple<String, String> nameAndDesc = WsGoogleApis$GoogleUtils.generateNameDesc(typedResult.address);

					CustomPlaces$NamedPlace newPlace = new CustomPlaces$NamedPlace(typedResult.getParam().locPoint, nameAndDesc.getFirst(), nameAndDesc.getSecond());
					addMarkerIfValidLocPoint(newPlace, 0, false);
					showInfoWindow(newPlace, false, false, false);
				} else {
					// On failure the unnamed marker keeps its place, its info window is reopened
					// and the task error is shown as a toast.
					one.getMarker().showInfoWindow();
					TaskErrors$TaskError.showToast(gct, result.getError());
				}
			}
		} else {
			// Any other task name reaching this listener is treated as a programming error.
			throw new RuntimeException("Not implemented");
		}
	}

	/**
	 * Hides the previous selection's window first. A place with a marker either opens its window,
	 * moving the camera if asked, or, when same-spot checking finds other markers, opens
	 * PlaceDialog listing this place first and then the others. The current-location place only
	 * moves the camera to the device location; a place without a valid location opens PlaceDialog
	 * with the no-location note; any other place without a marker does nothing.
	 */
	public void showInfoWindow(CmnPlaces$IPlaceDesc place, boolean moveCamera, boolean applyPrefferdZoom, boolean showPopupOnPlacesOnSameSpot) {
		if (selectedMarker != null)
			selectedMarker.hideInfoWindow();

		MarkerWithPlace one = currentMarkers.get(place.getPlaceId());
		if (one != null) {
			Marker marker = one.getMarker();

			final List<MarkerWithPlace> markersOnSameSpot;
			if (showPopupOnPlacesOnSameSpot)
				markersOnSameSpot = currentMarkers.getMarkersOnSameSpot(place);
			else
				markersOnSameSpot = new ArrayList<>();

			// Look if there are any other markers on the same place. If so, show dialog with those. No camera move.
			if (markersOnSameSpot.size() == 0) {
				// Show marker on the map directly.
				selectedMarker = marker;
				marker.showInfoWindow();

				if (moveCamera)
					changeCamera(marker.getPosition(), applyPrefferdZoom ? place.getPrefferedZoomLevel() : -2.1474836E09F, true, true, null);
			} else {
				// Show dialog with markers on the same place.
				ImmutableList.Builder<PmFragment.PlaceWtMarkerInfo> builder = ImmutableList.builder();
				// The tapped place is added first so it heads the dialog list.
				builder.add(new PmFragment.PlaceWtMarkerInfo(place, one.getMarkerType(), marker.getId()));
				for (MarkerWithPlace sameSpotOne : markersOnSameSpot) {
					builder.add(new PmFragment.PlaceWtMarkerInfo(sameSpotOne.getPlace(), sameSpotOne.getMarkerType(), sameSpotOne.getMarker().getId()));
				}

				// Show alert dialog allowing the user to make decision.
				placeDialog = PmFragment.PlaceDialog.newInstance(new PmFragment.PlaceDialogParam(builder.build()));
				placeDialog.setTargetFragment(this, 0);
				placeDialog.show(getFragmentManager(), PmFragment.PlaceDialog.FRAGMENT_TAG);
			}
		} else if (EqualsUtils.equalsCheckNull(place.getPlaceId(), CustomPlaces$CurrentLoc.singleton())) {
			// Move camera to the current location.
			LocPoint currLocPoint = LocationUtils.getCurrLocPointOrInvalid(getActivity());
			// Without a valid device location, or when moveCamera is false, the camera stays where
			// it is.
			if (currLocPoint.isValid() && moveCamera) {
				changeCamera(LocationUtils.createLatLng(currLocPoint), applyPrefferdZoom ? place.getPrefferedZoomLevel() : -2.1474836E09F, true, true, null);
			}
		} else if (!place.getLocPoint(LocPoint.INVALID).isValid()) {
			// Zobrazi pop-up s informaci, ze nema lokaci a vysvetlenim
			placeDialog = PmFragment.PlaceDialog.newInstance(new PmFragment.PlaceDialogParam(ImmutableList.of(new PlaceWtMarkerInfo(place, 0, ""))));
			placeDialog.setTargetFragment(this, 0);
			placeDialog.show(getFragmentManager(), PmFragment.PlaceDialog.FRAGMENT_TAG);
		}
	}

	public GlobalContext getGct() {
		return gct;
	}

	/**
	 * Returns null when currentMarkers has not been created yet, in addition to markers that are
	 * not tracked.
	 */
	public MarkerWithPlace getMarkerWithPlace(Marker marker) {
		return currentMarkers != null ? currentMarkers.get(marker) : null;
	}

	protected void removeMarker(MarkerWithPlace one) {
		// Acts only while the place id is still indexed, so a repeated call does not remove the
		// map marker twice.
		if (currentMarkers.contains(one.getPlace().getPlaceId())) {
			// Remove marker.
			currentMarkers.remove(one);
			one.getMarker().remove();
		}
	}

	/**
	 * Markers of fromMarkerType are collected first and re-added afterwards, because passing true
	 * removes and recreates markers, which would modify the map being iterated. Example: switching
	 * 0 to 1 rebuilds each type 0 marker with a type 1 pin and reopens any open info window; when
	 * both types are equal nothing changes.
	 */
	protected void switchMarkersType(int fromMarkerType, int toMarkerType) {
		final ArrayList<MarkerWithPlace> markersFromType = new ArrayList<>();
		Iterator<? extends Map.Entry<CmnPlaces$IPlaceId,MarkerWithPlace>> it = currentMarkers.getIterator();
		while(it.hasNext()) {
			final MarkerWithPlace one = it.next().getValue();
			if (one.getMarkerType() == fromMarkerType)
				markersFromType.add(one);
		}
		for (MarkerWithPlace one : markersFromType) {
			addMarkerIfValidLocPoint(one.getPlace(), toMarkerType, true);
		}
	}

	/**
	 * Returns the existing marker when its type matches or exchanging is off; otherwise builds a
	 * new one. With the flag set and a different type, the old marker is removed and recreated
	 * with the new type, reopening its window if it was open. Returns null when a new marker is
	 * needed but the place has no valid location; in the exchange case the old marker is already
	 * gone by then.
	 */
	protected Marker addMarkerIfValidLocPoint(CmnPlaces$IPlaceDesc place, int markerType, boolean ifAddedSetDifferetTypeThenExchangeMarker) {
		final MarkerWithPlace oldOne = currentMarkers.get(place.getPlaceId());

		boolean createNewMarker = oldOne == null;
		boolean wasInfoWindowShown = false;
		if (oldOne != null && oldOne.getMarkerType() != markerType && ifAddedSetDifferetTypeThenExchangeMarker) {
			wasInfoWindowShown = oldOne.getMarker().isInfoWindowShown();
			removeMarker(oldOne);
			createNewMarker = true;
		}

		Marker marker;
		if (createNewMarker) {
			// Add maker representing this place.
			LocPoint locPoint = place.getLocPoint(LocPoint.INVALID);
			if (!locPoint.isValid()) {
				// Places without a valid location get no marker.
				return null;
			}

			// Pin options are built by mapPinCache from the place colours, small-pin flag and
			// marker type; position, title and snippet are added afterwards.
			final MarkerOptions markerOptions = mapPinCache.createMarkerOptions(place.getPrimaryColor(gct), place.getSecondaryColor(gct), place.getShowSmallPin(), false, markerType);
			markerOptions.position(LocationUtils.createLatLng(locPoint));
			markerOptions.title(place.getName(gct));
			markerOptions.snippet(place.getDesc(gct));

			// Add the marker.
			Marker newMarker = addMarker(markerOptions);
			// MarkersDb.add throws on a duplicate place id or marker id; the lookup of oldOne
			// above keeps the place id unique.
			marker = this.currentMarkers.add(newMarker, place, markerType).getMarker();
		} else {
			marker = oldOne.getMarker();
		}

		if (wasInfoWindowShown) {
			marker.showInfoWindow();
		}

		return marker;
	}

	protected void setupInfoWindowCore(View infoView, CmnPlaces$IPlaceDesc place) {
		// Expects the inflated layout to contain text1 for the name and text2 for the description,
		// which is formatted by CustomHtml.fromPoiDesc.
		TextView nameText= (TextView) infoView.findViewById(R.id.text1);
		TextView descText= (TextView) infoView.findViewById(R.id.text2);

		nameText.setText(place.getName(getGct()));
		descText.setText(CustomHtml.fromPoiDesc(infoView.getContext(), place, false, false));
	}

	protected void showInfoWindow(LatLng latLng) {
		// Show an unnamed place at once and resolve its address in the background.
		final CustomPlaces$UnnamedPlace temporaryPlace = new CustomPlaces$UnnamedPlace(LocationUtils.createLocPoint(latLng));
		GeocodeParam param = new GeocodeParam(temporaryPlace.getLocPoint());

		// Schedule new.
		taskHandler.cancelTask(TASK_GOOGLE_GEOCODE);
		taskHandler.executeTask(TASK_GOOGLE_GEOCODE, param, null, true);

		// The marker is added after the task has started, so getInfoWindow already sees the
		// running geocode and shows the loading layout.
		addMarkerIfValidLocPoint(temporaryPlace, 0, false);

		showInfoWindow(temporaryPlace, true, false, false);
	}

	protected MarkerWithPlace getMarkerWithPlace(CmnPlaces$IPlaceId placeId) {
		return currentMarkers.get(placeId);
	}

	protected void dismissPlaceDialog() {
		// Dismisses the last dialog shown or found by tag; does nothing if none was recorded.
		if (placeDialog != null)
			placeDialog.dismiss();
	}

	// private:

	private CmnPlacesOnMapAlg$PmAlgId getPmAlgId() {
		// Built from the places database for the selected group id and reused until a listener or
		// onPause resets it to null.
		if (pmAlgId == null) {
			pmAlgId = gct.getPlacesDb().createPmAlgId(gct.getCommonDb().getSelectedGroupId());
		}
		return pmAlgId;
	}

	private void refreshPm() {
		// Needs both camera position and visible region. The zoom is rounded up unless its
		// fraction is below 0.05: for example 12.04 gives 12 and 12.1 gives 13.
		final CameraPosition cp = getCameraPosition();
		final VisibleRegion vs = getVisibleRegion();
		if (cp != null && vs != null)
			refreshPm(vs.latLngBounds.southwest, vs.latLngBounds.northeast, (int) (cp.zoom + 0.95));
	}

	private void refreshPm(LatLng swBound, LatLng neBound, int zoom) {
		// Returns early for a zoom below 1, for exactly the bounds and zoom of the last request,
		// and while a places request is pending; onTaskCompleted catches up on the pending case.
		if (zoom < 1
				|| (swBound.equals(lastSwBound) && neBound.equals(lastNeBound) && lastZoom == zoom)
				|| taskHandler.containsTask(TASK_GET_PLACES_ON_MAP))
			return;

		// Shift the north-east corner so that it does not lie below or left of the south-west corner.
		double neLat = neBound.latitude;
		while (neLat < swBound.latitude)
			neLat += 90.0;
		double neLon = neBound.longitude;
		// Across the antimeridian, for example with the south-west longitude at 170 and the
		// north-east at -170, the north-east becomes 190, giving a span of 20 degrees.
		while (neLon < swBound.longitude)
			neLon += 360.0;

		// Spans and the south-west corner are in microdegrees: a span of 0.02 degrees of latitude
		// gives deltaLat 20000.
		int deltaLat = (int) ((neLat - swBound.latitude) * 1E6);
		int deltaLon = (int) ((neLon - swBound.longitude) * 1E6);
		int latA = (int)(swBound.latitude * 1E6);
		int lonA = (int)(swBound.longitude * 1E6);

		// The half-span test applies only at an unchanged zoom; a zoom change passes straight to
		// the request.
		if (lastZoom == zoom) {
			// Example: with deltaLat 20000 the half span is 10000, so a south-west latitude move
			// of 9000 microdegrees is small; the refresh is skipped only if all four corner
			// coordinates moved less than half their span.
			int latDiff = (int) (Math.abs(lastSwBound.latitude - swBound.latitude) * 1E6);
			int lonDiff = (int) (Math.abs(lastSwBound.longitude - swBound.longitude) * 1E6);

			// Skip the refresh while both corners moved by less than half of the visible area.
			boolean movedLessThanHalfSpan = latDiff < (deltaLat / 2) && lonDiff < (deltaLon / 2)
					&& ((int)(Math.abs(lastNeBound.latitude - neBound.latitude) * 1E6) < deltaLat / 2)
					&& ((int)(Math.abs(lastNeBound.longitude - neBound.longitude) * 1E6) < deltaLon / 2);

			if (movedLessThanHalfSpan) {
				LogUtils.d("PmFragment", "refreshPm: zahozeno");
				return;
			}
		}

		LogUtils.d("PmFragment", "refreshPm: proslo");

		// Stored before the request so the next camera change is compared with the area just asked
		// for.
		this.lastSwBound = swBound;
		this.lastNeBound = neBound;
		this.lastZoom = zoom;

		// Request places for the visible area enlarged by half of its size on every side.
		CmnPlacesOnMapAlg$PmGetPlacesOnMapParam param = gct.getFactory().createPmGetPlacesOnMapParam(getPmAlgId(),
				new LocPoint(LocPoint.normalizeLat(latA - deltaLat / 2), LocPoint.normalizeLng(lonA - deltaLon / 2)),
				new LocPoint(LocPoint.normalizeLat(latA + deltaLat + deltaLat / 2), LocPoint.normalizeLng(lonA + deltaLon + deltaLon / 2)),
				zoom);
		// Example: a south-west latitude of 40.0 (latA 40000000) with deltaLat 20000 requests
		// latitudes from 39990000 to 40030000 microdegrees, each corner passed through
		// normalizeLat or normalizeLng first.
		taskHandler.executeTask(TASK_GET_PLACES_ON_MAP, param, null, true);
	}

	private static boolean keepSelectedMarker(CmnPlaces$IPlaceDesc place) {
		// GROUP_POI places are not kept as the selection: they are not saved across recreation and
		// not protected from removal when a places result omits them.
		return place.getPlaceId().getPlaceType() != CmnPlaces$PlaceType.GROUP_POI;
	}

	/**
	 * Indexes the same MarkerWithPlace under its place id and under its map marker id, so lookups
	 * from a place and from a tapped Marker are both direct. Each add puts the pair into both maps
	 * and each remove takes it out of both; a mismatch throws RuntimeException.
	 */
	private static class MarkersDb {
		private final HashMap<CmnPlaces$IPlaceId,MarkerWithPlace> markersByPlaceId = new HashMap<>();
		private final HashMap<String,MarkerWithPlace> markersByMarkerId = new HashMap<>();

		public boolean contains(CmnPlaces$IPlaceId placeId) {
			LogUtils.d("PmFragment", "MarkersDb.contains: p: id:" + placeId.getStringId());
			return markersByPlaceId.containsKey(placeId);
		}

		public MarkerWithPlace get(CmnPlaces$IPlaceId placeId) {
			MarkerWithPlace res = markersByPlaceId.get(placeId);
			LogUtils.d("PmFragment", "MarkersDb.get by IPlaceId: p.id:" + placeId.getStringId() +
					(res != null ? (", name: " + res.place.getName(GlobalContext.get()) + ", desc: " + res.place.getDesc(GlobalContext.get()) + ", m.id: " + res.marker.getId()) : ""));
			return res;
		}

		public MarkerWithPlace get(Marker marker) {
			MarkerWithPlace res = markersByMarkerId.get(marker.getId());
			LogUtils.d("PmFragment", "MarkersDb.get by marker: m.id:" + marker.getId() +
					(res != null ? (", p.id: " + res.place.getPlaceId().getStringId() + ", name: " + res.place.getName(GlobalContext.get()) + ", desc: " + res.place.getDesc(GlobalContext.get())) : ""));
			return res;
		}

		/**
		 * Throws on a duplicate place id or marker id; the first map has already been updated when
		 * the second check fails.
		 */
		public MarkerWithPlace add(Marker marker, CmnPlaces$IPlaceDesc place, int markerType) {
			LogUtils.d("PmFragment", "MarkersDb.add: p.id:" + place.getPlaceId().getStringId() + ", name: " + place.getName(GlobalContext.get()) + ", desc: " + place.getDesc(GlobalContext.get()) + ", m.id: " + marker.getId());
			final MarkerWithPlace pair = new MarkerWithPlace(marker, place, markerType);
			MarkerWithPlace res = markersByPlaceId.put(place.getPlaceId(), pair);
			if (res != null)
				throw new RuntimeException("MarkerWithPlace already added! (by placeId)");
			res = markersByMarkerId.put(marker.getId(), pair);
			if (res != null)
				throw new RuntimeException("MarkerWithPlace already added! (by markerId)");
			return pair;
		}

		/**
		 * Used while iterating getIterator: the marker id entry is removed directly and the place
		 * id entry through it.remove(), because removing from markersByPlaceId itself would break
		 * the running iterator. Throws if the marker id was not indexed.
		 */
		public void remove(MarkerWithPlace one, Iterator<? extends Map.Entry<CmnPlaces$IPlaceId,MarkerWithPlace>> it) {
			LogUtils.d("PmFragment", "MarkersDb.remove (1): p.id:" + one.place.getPlaceId().getStringId() + ", name: " + one.place.getName(GlobalContext.get()) + ", desc: " + one.place.getDesc(GlobalContext.get()) + ", m.id: " + one.marker.getId());

			MarkerWithPlace res = markersByMarkerId.remove(one.getMarker().getId());
			if (res == null)
				throw new RuntimeException("MarkersDb: Inconsistent remove");

			it.remove();
		}

		public void remove(MarkerWithPlace one) {
			LogUtils.d("PmFragment", "MarkersDb.remove (2): p.id:" + one.place.getPlaceId().getStringId() + ", name: " + one.place.getName(GlobalContext.get()) + ", desc: " + one.place.getDesc(GlobalContext.get()) + ", m.id: " + one.marker.getId());

			// Both removals must return the same pair; when neither map held it both results are
			// null and nothing is thrown.
			MarkerWithPlace removedByPlaceId = markersByPlaceId.remove(one.getPlace().getPlaceId());
			MarkerWithPlace removedByMarkerId = markersByMarkerId.remove(one.getMarker().getId());
			if (removedByPlaceId != removedByMarkerId)
				throw new RuntimeException("MarkersDb: Inconsistent remove (2)");
		}

		/**
		 * Iterates the place-id map; callers removing during iteration must use remove(one, it) so
		 * both maps stay in step.
		 */
		public Iterator<? extends Map.Entry<CmnPlaces$IPlaceId,MarkerWithPlace>> getIterator() {
			return markersByPlaceId.entrySet().iterator();
		}

		public List<MarkerWithPlace> getMarkersOnSameSpot(CmnPlaces$IPlaceDesc place) {
			// Go through current markers and collect those close to the given place, so that the user can choose between them.

			final ArrayList<MarkerWithPlace> res = new ArrayList<>();
			final LocPoint thisLocPoint = place.getLocPoint(null);

			// Points at distance 15 towards azimuths 0, 90, 180 and 270 bound a box used as a
			// coarse filter before the exact getDistanceFrom check below 10.
			LocPoint top = LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth(thisLocPoint.getLatitude(), thisLocPoint.getLongitude(), 15, 0);
			LocPoint right = LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth(thisLocPoint.getLatitude(), thisLocPoint.getLongitude(), 15, 90);
			LocPoint bottom = LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth(thisLocPoint.getLatitude(), thisLocPoint.getLongitude(), 15, 180);
			LocPoint left = LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth(thisLocPoint.getLatitude(), thisLocPoint.getLongitude(), 15, 270);

			for (MarkerWithPlace one : markersByPlaceId.values()) {
				final LocPoint otherLocPoint = one.getPlace().getLocPoint(null);

				boolean isOnSameSpot =
						   otherLocPoint.getLatitudeE6() <= top.getLatitudeE6()
						&& otherLocPoint.getLatitudeE6() >= bottom.getLatitudeE6()
						&& otherLocPoint.getLongitudeE6() <= right.getLongitudeE6()
						&& otherLocPoint.getLongitudeE6() >= left.getLongitudeE6()
						&& one.getPlace().getLocPoint(null).getDistanceFrom(thisLocPoint) < 10;

				if (isOnSameSpot) {
					// The given place itself is excluded, so an empty list means no other marker
					// shares the spot.
					if (!EqualsUtils.equalsCheckNull(one.getPlace().getPlaceId(), place.getPlaceId())) {
						res.add(one);
					}
				}
			}

			return res;
		}
	}

	/**
	 * Pairs a map Marker with its place and marker type; the type selects the pin style, so
	 * changing it means building a new marker.
	 */
	protected static class MarkerWithPlace {
		private final Marker marker;
		private final CmnPlaces$IPlaceDesc place;
		private final int markerType;

		public MarkerWithPlace(Marker marker, CmnPlaces$IPlaceDesc place, int markerType) {
			this.marker = marker;
			this.place = place;
			this.markerType = markerType;
		}

		public Marker getMarker() {
			return marker;
		}

		public CmnPlaces$IPlaceDesc getPlace() {
			return place;
		}

		public int getMarkerType() {
			return markerType;
		}
	}

	/**
	 * In one transaction, removes any existing Ac2Fragment and replaces the activity's root view
	 * group with a new one titled with R.string.place, with startingFragment as its target. The
	 * caller must pass an activity that is a FragmentActivity, since it is cast.
	 */
	public static Ac2Fragment startAcFragment(BaseActivityCommon$IBaseActivityWithActionBar baseActivity, Fragment startingFragment) {
		final FragmentActivity fragmentActivity = (FragmentActivity)baseActivity;
		FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		Ac2Fragment fragment = (Ac2Fragment) fragmentManager.findFragmentByTag(Ac2Fragment.FRAGMENT_TAG);
		if (fragment != null)
			fragmentTransaction.remove(fragment);
		fragment = Ac2Fragment.newInstance(new Ac2Fragment.AcFragmentParam(null,
				fragmentActivity.getString(R.string.place), true, true, true, null));
		fragment.setTargetFragment(startingFragment, 0 /* no request code */);
		fragmentTransaction.replace(baseActivity.getActivityRootViewGroupId(), fragment, Ac2Fragment.FRAGMENT_TAG);
		fragmentTransaction.commit();

		return fragment;
	}

	public static void onAcFragmentAnimationStart(BaseActivityCommon$IBaseActivityWithActionBar baseActivity, PmFragment touchTargetFragment,
												  boolean enter, ArrayList<Animator> tmpFadeAnimation, final ApiBase$IApiParcelable fragmentData, final CmnPlaces$IPlaceDesc place) {
		// The action bar and content frame are made visible at the start of both enter and exit
		// animations.
		if (baseActivity != null)
			baseActivity.setActionBarAndContentFrameVisibility(true);

		// touchTargetFragment is used only on exit, not enter, when a place is given; otherwise
		// it may be null.
		if (!enter && place != null && touchTargetFragment.isMapAvailable()) {
			// The marker is added only for a valid location; showInfoWindow then either opens it
			// with the preferred zoom or, for a place without location, shows PlaceDialog with the
			// no-location note.
			if (place.getLocPoint(LocPoint.INVALID).isValid()) {
				touchTargetFragment.addMarkerIfValidLocPoint(place, 0, false);
			}
			touchTargetFragment.showInfoWindow(place, true, true, false);
		}
	}

	/**
	 * Returns true only at the end of an exit animation, after removing the fragment.
	 */
	public static boolean onAcFragmentAnimationFinish(BaseActivityCommon$IBaseActivityWithActionBar baseActivity, Ac2Fragment fragment, boolean enter, boolean selectOnMap, ApiBase$IApiParcelable fragmentData) {
		if (baseActivity != null && fragment != null) {
			// On enter the action bar and content frame are hidden once the animation ends; on
			// exit they stay visible and the fragment is removed.
			baseActivity.setActionBarAndContentFrameVisibility(!enter);
			if (!enter) {
				FragmentTransaction fragmentTransaction = ((FragmentActivity)baseActivity).getSupportFragmentManager().beginTransaction();
				fragmentTransaction.remove(fragment);
				fragmentTransaction.commit();
				return true;
			}
		}
		return false;
	}

	/**
	 * Holds the selected place, its marker type and whether its info window was open. Fields are
	 * written and read in the same order, optional named place, int, boolean; changing one side
	 * without the other breaks restore.
	 */
	public static class SavedState extends ApiBase$ApiParcelable {
		private final CmnPlaces$IPlaceDesc selectedPlace;
		private final int selectedMarkerType;
		private final boolean selectedMarkerInfoWindow;

		public SavedState(CmnPlaces$IPlaceDesc selectedPlace, int selectedMarkerType, boolean selectedMarkerInfoWindow) {
			this.selectedPlace = selectedPlace;
			this.selectedMarkerType = selectedMarkerType;
			this.selectedMarkerInfoWindow = selectedMarkerInfoWindow;
		}

		public SavedState(ApiDataIO$ApiDataInput input) {
			this.selectedPlace = (CmnPlaces$IPlaceDesc) input.readOptParcelableWithName();
			this.selectedMarkerType = input.readInt();
			this.selectedMarkerInfoWindow = input.readBoolean();
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.writeOptWithName(selectedPlace, flags);
			output.write(selectedMarkerType);
			output.write(selectedMarkerInfoWindow);
		}

		public CmnPlaces$IPlaceDesc getSelectedPlace() {
			return selectedPlace;
		}

		public int getSelectedMarkerType() {
			return selectedMarkerType;
		}

		public boolean getSelectedMarkerInfoWindow() {
			return selectedMarkerInfoWindow;
		}

		/**
		 * Rebuilds instances through the input constructor.
		 */
		public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>() {
			@Override
			public SavedState create(ApiDataIO$ApiDataInput input) {
				return new SavedState(input);
			}
			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	/**
	 * Carries the rows shown in PlaceDialog through the fragment arguments; the list is read back
	 * through the PlaceWtMarkerInfo CREATOR.
	 */
	public static class PlaceDialogParam extends ApiBase$ApiParcelable {
		private final ImmutableList<PlaceWtMarkerInfo> places;

		public PlaceDialogParam(ImmutableList<PlaceWtMarkerInfo> places) {
			this.places = places;
		}

		public PlaceDialogParam(ApiDataIO$ApiDataInput input) {
			this.places = input.readImmutableList(PlaceWtMarkerInfo.CREATOR);
		}

		public ImmutableList<PlaceWtMarkerInfo> getPlaces() {
			return places;
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.write(places, flags);
		}

		public static final ApiBase$ApiCreator<PmFragment.PlaceDialogParam> CREATOR = new ApiBase$ApiCreator<PmFragment.PlaceDialogParam>() {
			@Override
			public PmFragment.PlaceDialogParam create(ApiDataIO$ApiDataInput input) {
				return new PmFragment.PlaceDialogParam(input);
			}

			@Override
			public PmFragment.PlaceDialogParam[] newArray(int size) {
				return new PmFragment.PlaceDialogParam[size];
			}
		};
	}

	/**
	 * One row of PlaceDialog: the place, its marker type and its marker id, which is empty for a
	 * place without a marker. Unlike SavedState, the place is written as required, so it must not
	 * be null.
	 */
	public static class PlaceWtMarkerInfo extends ApiBase$ApiParcelable {
		private final CmnPlaces$IPlaceDesc place;
		private final int markerType;
		private final String markerId;

		public PlaceWtMarkerInfo(CmnPlaces$IPlaceDesc place, int markerType, String markerId) {
			this.place = place;
			this.markerType = markerType;
			this.markerId = markerId;
		}

		public PlaceWtMarkerInfo(ApiDataIO$ApiDataInput input) {
			// Read order matches save: named place, marker type, marker id.
			this.place = (CmnPlaces$IPlaceDesc) input.readParcelableWithName();
			this.markerType = input.readInt();
			this.markerId = input.readString();
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.writeWithName(place, flags);
			output.write(markerType);
			output.write(markerId);
		}

		public CmnPlaces$IPlaceDesc getPlace() {
			return place;
		}

		public int getMarkerType() {
			return markerType;
		}

		public String getMarkerId() {
			return markerId;
		}

		public static final ApiBase$ApiCreator<PlaceWtMarkerInfo> CREATOR = new ApiBase$ApiCreator<PlaceWtMarkerInfo>() {
			@Override
			public PlaceWtMarkerInfo create(ApiDataIO$ApiDataInput input) {
				return new PlaceWtMarkerInfo(input);
			}

			@Override
			public PlaceWtMarkerInfo[] newArray(int size) {
				return new PlaceWtMarkerInfo[size];
			}
		};
	}

	/**
	 * Lists places in a scrollable column built from the target PmFragment's info window views;
	 * tapping a row calls onInfoWindowClick on the target and dismisses. The target must be a
	 * PmFragment set before show, since it is cast when the dialog is created.
	 */
	public static class PlaceDialog extends DialogFragment {
		public static final String FRAGMENT_TAG = PlaceDialog.class.getName();

		public static PlaceDialog newInstance(PlaceDialogParam param) {
			PlaceDialog dialog = new PlaceDialog();
			FragmentUtils.setArgumentParcelable(dialog, param);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final PlaceDialogParam param = (PlaceDialogParam) FragmentUtils.getArgumentParcelable(this);
			final PmFragment mapFragment = (PmFragment)getTargetFragment();

			AlertDialog dialog = new AlertDialog.Builder(getActivity()).setInverseBackgroundForced(true).create();

			LinearLayout root = new LinearLayout(dialog.getContext());
			root.setOrientation(LinearLayout.VERTICAL);

			final int padding_horizontal = getResources().getDimensionPixelOffset(R.dimen.card_in_hor_padding);
			final int padding_vertical = getResources().getDimensionPixelOffset(R.dimen.card_in_vert_padding);

			for (PlaceWtMarkerInfo onePlace : param.places) {
				// A separator precedes every row except the first.
				if (root.getChildCount() > 0) {
					View sep = new View(dialog.getContext());
					sep.setBackgroundResource(R.color.secondary_normal);
					root.addView(sep, LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.dp0_5));
				}

				final CmnPlaces$IPlaceDesc place = onePlace.getPlace();

				// Passing true builds a fresh view, so dialog rows never take over the map's
				// cached info window.
				View placeView= mapFragment.getInfoWindowInherited(dialog.getContext(), onePlace.getPlace(), onePlace.getMarkerType(), onePlace.getMarkerId(), true);
				placeView.setBackgroundResource(R.drawable.list_selector_holo_light);
				placeView.setPadding(padding_horizontal, padding_vertical, padding_horizontal, padding_vertical);
				placeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The target is looked up again at click time, and the click is ignored if
						// there is none.
						PmFragment one = (PmFragment) getTargetFragment();
						if (one != null) {
							// Callback.
							one.onInfoWindowClick(place);
							// Dismiss dialog.
							dismiss();
						}
					}
				});
				root.addView(placeView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}

			// A single place without a valid location, the case built by showInfoWindow, gets a
			// note about the missing location below its row.
			if (param.getPlaces().size() == 1 && !param.getPlaces().get(0).getPlace().getLocPoint(LocPoint.INVALID).isValid()) {
				TextView noLocText = new TextView(dialog.getContext());
				noLocText.setTextAppearance(dialog.getContext(), R.style.TextAppearance_Small_Italic);
				noLocText.setText(R.string.map_place_doesnt_have_loc);
				noLocText.setPadding(padding_horizontal, 0, padding_horizontal, padding_vertical);
				noLocText.setTextColor(getResources().getColor(R.color.text_secondary));
				root.addView(noLocText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}

			root.setLayoutParams(new LinearLayout.MarginLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			ScrollView sv = new ScrollView(dialog.getContext());
			sv.addView(root);

			dialog.setView(sv);

			return dialog;
		}

		@Override
		public void onStart() {
			super.onStart();

			// The width is fixed from a dimension in onStart, once the dialog window exists; the
			// height wraps its content.
			getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_fix_width), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	private static class GeocodeResult extends TaskCommon$TaskResult<GeocodeParam> {
		/**
		 * Null for error results; set only when geocoding produced at least one address line.
		 */
		final String address;

		public GeocodeResult(GeocodeParam param, TaskErrors$ITaskError error, String address) {
			super(param, error);
			this.address = address;
		}
	}

	/**
	 * Task parameter for reverse geocoding one point; createResultUncached runs the lookup, and
	 * onTaskCompleted receives the GeocodeResult under TASK_GOOGLE_GEOCODE.
	 */
	private static class GeocodeParam extends TaskCommon$TaskParam {
		final LocPoint locPoint;
		private final TaskCommon$TaskExecutionSettings TASK_EXECUTION_SETTINGS = new TaskCommon$TaskExecutionSettings("GeocodeParam", false);

		private GeocodeParam(LocPoint locPoint) {
			this.locPoint = locPoint;
		}

		@Override
		public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
			return TASK_EXECUTION_SETTINGS;
		}

		@Override
		public GeocodeResult createResultUncached(TaskInterfaces$ITaskContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
			try {
				// Call geocode.
				final Geocoder geocoder = new Geocoder(context.getAndroidContext());
				// Asks the platform Geocoder for at most one address at the point.
				final List<android.location.Address> addresses = geocoder.getFromLocation(locPoint.getLatitude(), locPoint.getLongitude(), 1);
				if (addresses != null && addresses.size() >= 1) {
					StringBuilder sb = new StringBuilder();
					// Joins all lines of the first address with newlines, from index 0 through
					// getMaxAddressLineIndex inclusive; when that index is -1 no line is added and
					// the empty text becomes an error.
					for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); ++i) {
						if (sb.length() > 0)
							sb.append('\n');
						sb.append(addresses.get(0).getAddressLine(i));
					}
					if (sb.length() > 0) {
						return new GeocodeResult(this, TaskErrors$BaseError.createOk(this, task), sb.toString());
					} else {
						return createErrorResult(context, task, TaskErrors$BaseError.createUnknown(TaskErrors$TaskErrorDebugInfo.createErr(this, task)));
					}
				} else {
					return createErrorResult(context, task, TaskErrors$BaseError.createUnknown(TaskErrors$TaskErrorDebugInfo.createErr(this, task)));
				}
			} catch (Exception ex) {
				return createErrorResult(context, task, TaskErrors$BaseError.createUnknown(TaskErrors$TaskErrorDebugInfo.createErr(this, task, ex, "")));
			}
		}

		@Override
		public GeocodeResult createErrorResult(TaskInterfaces$ITaskContext context, TaskInterfaces$ITask task, TaskErrors$ITaskError error) {
			// Error results carry no address.
			return new GeocodeResult(this, error, null);
		}
	}
}
