/*
 * A trip's stops are drawn as map markers joined by one polyline, each stop's info window shows
 * its name, trip name and times, and tapping the window opens a stop detail dialog. setTrip does
 * the drawing, and it defers itself as a pending task while the fragment cannot yet draw. Each
 * marker is wrapped in a MarkerWrp holding its stop index, which the info window and click
 * handlers use to index back into the current trip's stop list. The trip is saved in SavedState
 * and redrawn with a forced refresh when the fragment is recreated.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTripDetailResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TripStop;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TripDetail;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MapPinCache;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TripDetailMapFragment extends BaseDetailMapFragment {
	public static final String FRAGMENT_TAG = TripDetailMapFragment.class.getName();
	
	private GlobalContext gct;
	private MapPinCache mapPinCache;
	/**
	 * The trip currently drawn; it stays null until setTrip passes its map check, and it is not
	 * replaced when a call is skipped as unchanged.
	 */
	private CmnGroupFunc$GetTripDetailResult trip;

	public static TripDetailMapFragment newInstance(boolean hideOverlay, boolean isPreviewMode, CameraPosition initialCameraPos, int fullScreenState) {
		TripDetailMapFragment frag = new TripDetailMapFragment();
		Bundle args = BaseDetailMapFragment.createArguments(hideOverlay, isPreviewMode, initialCameraPos,
				fullScreenState);
		frag.setArguments(args);
		return frag;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		gct = GlobalContext.get(getActivity());
		mapPinCache = gct.getMapPinCache();

		// A restored trip is redrawn with forceRefresh true, so the equality check cannot skip it,
		// and without camera animation.
		if (savedInstanceState != null) {
			SavedState savedState = savedInstanceState.getParcelable(FRAGMENT_TAG);
			if (savedState.getTrip() != null) {
				setTrip(savedState.getTrip(), true, false);
			}
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The trip may be null here; SavedState writes it as an optional object.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(trip));
	}
	@Override
	public View getInfoWindow(Marker marker) {
		MarkerWrp markerWrp = (MarkerWrp)getMarkerWrp(marker.getId());

		// Falls back to the base info window when the fragment is detached, the marker has no
		// wrapper, or no trip has been drawn.
		if (getActivity() == null || markerWrp == null || trip == null) {
			return super.getInfoWindow(marker);
		} else {
			CmnGroupFunc$TripStop stop = trip.getDetail().getStops().get(markerWrp.getTripStopInd());

		    View res = LayoutInflater.from(getActivity()).inflate(R.layout.trip_detail_info_window, null);

		    TextView stopNameTv = (TextView) res.findViewById(R.id.stop_name);
			TextView tripName = (TextView) res.findViewById(R.id.trip_name);
			TextView tripTimes = (TextView) res.findViewById(R.id.trip_time);
		    
		    stopNameTv.setText(stop.getName());
		    tripName.setText(CustomHtml.fromSimpleTns(getActivity(), trip.getDetail().getNameMap(),
					false, trip.getDetail().getStyleMap(), trip.getDetail().getNotes(),
				    true));
            // Marker type 1 flags the boarding stop and 2 the alighting stop, so only those
            // windows get the matching time emphasis.
            tripTimes.setText(CustomHtml.fromHtmlWithCustomSpans(getActivity(),
                    TimeAndDistanceUtils.getTripStopTimesHtml(getActivity(), stop.getInDateTime(), stop.getOutDateTime(),
                            markerWrp.getMarkerType() == 1,
                            markerWrp.getMarkerType() == 2)));

		    return res;
		}
	}
	@Override
	public void onInfoWindowClick(Marker marker) {
		super.onInfoWindowClick(marker);

		MarkerWrp markerWrp = (MarkerWrp)getMarkerWrp(marker.getId());

		// The dialog opens only when the app feature check passes; it is given the stop's arrival
		// time and the trip's group and current location.
		if (getActivity() != null && markerWrp != null && trip != null && gct.checkCanUseAppFeature(getActivity(), 16L)) {
			// Create and show the dialog.
			CmnGroupFunc$TripStop stop = trip.getDetail().getStops().get(markerWrp.getTripStopInd());
	        StopDetailDialog newFragment = StopDetailDialog.newInstance(new StopDetailDialog.StopDetailDialogParam(
	        		trip.getParam().getGroupId(), stop.getStationGroupPoiId(), stop.getName(), trip.getParam().getCurrentLocPoint(), stop.getInDateTime(), true));
	        newFragment.show(getFragmentManager(), StopDetailDialog.FRAGMENT_TAG);
		}
	}
	
	public void setTrip(final CmnGroupFunc$GetTripDetailResult trip, final boolean forceRefresh, final boolean animateCamera) {
		// The task is deferred only when the fragment cannot commit fragments and the map is also
		// unavailable; the pending task re-runs setTrip with the same arguments.
		if (!isReadyToCommitFragments() && !isMapAvailable()) {
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					setTrip(trip, forceRefresh, animateCamera);
				}
			});
		} else {
			// The trip is redrawn when forced or when it differs by null-safe equality. If the map
			// is still unavailable here, nothing is drawn and the field keeps its old trip.
			if (isMapAvailable() && (forceRefresh || !EqualsUtils.equalsCheckNull(this.trip, trip))) {
				this.trip = trip;

				int stopCnt = trip.getDetail().getStops().size();
				// Existing markers and lines are cleared first, so repeated calls never stack
				// drawings.
				clear();
				
				// trip lines
				HashMap<String, MarkerWrp> markers = new HashMap<String, MarkerWrp>();
				int inTripStopInd = trip.getDetail().getInTripStopIndValid();
				int outTripStopInd = trip.getDetail().getOutTripStopIndValid();
				PolylineOptions pos = createPolylineOptions(trip.getDetail().getStyleMap().getLineFillColor());
				List<Integer> segmentMeters = new ArrayList<Integer>();

				for (int i = 0; i < stopCnt; i++) {
					CmnGroupFunc$TripStop stop = trip.getDetail().getStops().get(i);

					// 0 = ordinary stop, 1 = boarding stop, 2 = alighting stop
					int markerType = 0;
					if (i == inTripStopInd) {
						markerType = 1;
					} else if (i == outTripStopInd) {
						markerType = 2;
					}
					
					boolean hasNext = i + 1 < stopCnt;
					// A stop counts as intermediate only when it is neither first, last, boarding
					// nor alighting.
					boolean isInterm = i > 0 && hasNext && markerType == 0;

					// A stop without a valid location gets no marker and no line point, but its
					// intermediate line points are still added.
					if (!LocPoint.INVALID.equals(stop.getLocPoint())) {
						Marker marker = addMarker(trip.getDetail(), markerType, i);
						markers.put(marker.getId(), new TripDetailMapFragment.MarkerWrp(marker, markerType, isInterm, i));
						
						pos.add(LocationUtils.createLatLng(stop.getLocPoint()));
					}

					for (LocPoint point : stop.getNextIntermLine()) {
						pos.add(LocationUtils.createLatLng(point));
					}


					// The next stop's point ends this segment's line. The straight-line distance
					// is recorded only when both ends are valid and it is greater than zero.
					if (hasNext && !LocPoint.INVALID.equals(trip.getDetail().getStops().get(i + 1).getLocPoint())) {
						pos.add(LocationUtils.createLatLng(trip.getDetail().getStops().get(i + 1).getLocPoint()));

						int meters = LocPoint.INVALID.equals(stop.getLocPoint()) ? 0 : (int)stop.getLocPoint().getDistanceFrom(trip.getDetail().getStops().get(i + 1).getLocPoint());
						if (meters > 0) {
							segmentMeters.add(meters);
						}
					}
				}
				
				addPolyline(pos);
				
				Collections.sort(segmentMeters);

				// The median of the sorted segment lengths, for example [300, 500, 800] gives
				// index 1, which is 500. With an even count the upper middle is taken: [200, 300,
				// 500, 800] gives index 2, which is 500. With no segments the value is -1.
				int distanceBetweenStops = segmentMeters.size() > 0 ? segmentMeters.get(segmentMeters.size() / 2) : -1;
				setMarkers(ImmutableMap.copyOf(markers), distanceBetweenStops, forceRefresh, animateCamera);
			}
		}
	}

	@Override
	protected BaseMarkerWrp cloneWithDiffPreviewModeIfNeeded(BaseMarkerWrp markerWrp, boolean previewMode) {
		MarkerWrp markerWrp2 = (MarkerWrp)markerWrp;
		if (markerWrp2.getTripStopInd() == trip.getDetail().getInTripStopIndValid() ||
				markerWrp2.getTripStopInd() == trip.getDetail().getOutTripStopIndValid()) {

			Marker marker = addMarker(trip.getDetail(), markerWrp2.getMarkerType(), markerWrp2.getTripStopInd());
			return new MarkerWrp(marker, markerWrp2.getMarkerType(), markerWrp2.getIsInterm(), markerWrp2.getTripStopInd());
		} else {
			return null;
		}
	}

	/**
	 * Marker options come from the pin cache using the trip's line color, the current preview mode
	 * and the marker type, placed at the stop with its name as title.
	 */
	private Marker addMarker(CmnGroupFunc$TripDetail tripDetail, int markerType, int tripStopInd) {
		CmnGroupFunc$TripStop tripStop = tripDetail.getStops().get(tripStopInd);

		MarkerOptions opts = mapPinCache.createMarkerOptions(
				tripDetail.getStyleMap().getLineFillColor(), -1, true, isPreviewMode(), markerType);
		opts.position(LocationUtils.createLatLng(tripStop.getLocPoint()));
		opts.title(tripStop.getName());
		
		return addMarker(opts);
	}
	
	/**
	 * Holds the possibly null trip for the save and restore cycle, written and read as an optional
	 * object.
	 */
	public static class SavedState extends ApiBase$ApiParcelable {
		private final CmnGroupFunc$GetTripDetailResult trip;
		
		public SavedState(CmnGroupFunc$GetTripDetailResult trip) {
			this.trip = trip;
		}
		public SavedState(ApiDataIO$ApiDataInput input) {
			trip = input.readOptObject(CmnGroupFunc$GetTripDetailResult.CREATOR);
		}
		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.writeOpt(trip, flags);
		}

		public CmnGroupFunc$GetTripDetailResult getTrip() { return trip; }
				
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
	
	protected static class MarkerWrp extends BaseMarkerWrp {
		/**
		 * Index into the trip detail's stop list, used to find the stop again when the marker is
		 * tapped.
		 */
		private final int tripStopInd;
		
		public MarkerWrp(Marker marker, int markerType, boolean isInterm, int tripStopInd) {
			super(marker, markerType, isInterm);
			this.tripStopInd = tripStopInd;
		}
		
		public int getTripStopInd() { return tripStopInd; }
	}
}
