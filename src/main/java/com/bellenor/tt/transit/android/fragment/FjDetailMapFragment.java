/*
 * Draws one found journey on a map and explains its stops on tap. setJourney turns each trip
 * section into a polyline in the line's colour with stop markers, and each transfer into a line in
 * the secondary colour, with markers only at the journey's two ends. Each marker is wrapped in a
 * MarkerWrp holding section and stop indices, so getInfoWindow and onInfoWindowClick can look back
 * into journey details. For straight, accurate transfers touching a custom place, setJourney
 * starts a background task whose result onTaskCompleted uses to replace lines in the shared
 * transfers list. The journey is saved in SavedState and redrawn in onActivityCreated once the
 * colour and pin cache it needs are set.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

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
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnClasses$DurDistPolyline;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTransfer;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$IFjTransferPlace;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetJourneySectionDetailsResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$IJourneySectionDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TripSectionDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TripStop;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$PlaceType;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MapPinCache;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.joda.time.DateTime;

public class FjDetailMapFragment extends BaseDetailMapFragment implements TaskInterfaces$ITaskResultListener {

	/**
	 * Single key used to cancel and start the directions task and to route its completion in
	 * onTaskCompleted.
	 */
	private static final String TASK_GET_TRANSFERS_DIRECTIONS_ONLINE = "TASK_GET_TRANSFERS_DIRECTIONS_ONLINE";

	/**
	 * Also used as the bundle key for SavedState.
	 */
	public static final String FRAGMENT_TAG = FjDetailMapFragment.class.getName();

	private GlobalContext gct;
	private TaskHandler taskHandler;
	private MapPinCache mapPinCache;

	/**
	 * Resolved once in onActivityCreated; used for transfer polylines and transfer place markers.
	 */
	private int transferColor;
	
	/**
	 * Journey currently drawn; setJourney compares against it to skip redrawing an equal journey.
	 */
	private CmnGroupFunc$GetJourneySectionDetailsResult journey;
	/**
	 * Each drawn transfer paired with its map polyline, in journey order; rebuilt on every redraw,
	 * and entries are replaced when online directions arrive so the old line can be removed.
	 */
	private final ArrayList<CommonClasses$Couple<CmnFindJourneysAlg$FjTransfer, Polyline>> transfers = new ArrayList<CommonClasses$Couple<CmnFindJourneysAlg$FjTransfer, Polyline>>();

	public static FjDetailMapFragment newInstance(boolean hideOverlay, boolean isPreviewMode, CameraPosition initialCameraPos, int fullScreenState) {
		FjDetailMapFragment f = new FjDetailMapFragment();
		f.setArguments(createArguments(hideOverlay, isPreviewMode, initialCameraPos, fullScreenState));
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// These fields must be set before the restore below, because setJourney reads mapPinCache,
		// transferColor and taskHandler.
		gct = GlobalContext.get(getActivity());
		taskHandler = BaseViewModel.loadFor(this).getTaskHandler();
		mapPinCache = gct.getMapPinCache();
		transferColor = getResources().getColor(R.color.secondary_normal);

		// On recreation the saved journey is redrawn with stateRestored true, which forces drawing
		// past the equality check and tells setMarkers this is a restore.
		if (savedInstanceState != null) {
			SavedState state = savedInstanceState.getParcelable(FRAGMENT_TAG);
			// The journey may be null when nothing had been shown, since SavedState writes it as
			// an optional object.
			if (state.getJourney() != null)
				setJourney(state.getJourney(), true, false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved even when journey is null, because SavedState writes it as optional.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(journey));
	}

	@Override
	public void onTaskCompleted(String taskName, TaskInterfaces$ITaskResult result, Bundle state) {
		// This is the only task the fragment starts; any other name throws.
		if (TASK_GET_TRANSFERS_DIRECTIONS_ONLINE.equals(taskName)) {
			GetTransferDirectionsOnlineResult timedResult = (GetTransferDirectionsOnlineResult)result;
			// On failure the transfer lines stay as drawn and the error is shown as a toast.
			if (timedResult.isValidResult()) {
				if (journey != null) {
					// Maps each drawn transfer to its index in transfers; lookups rely on
					// FjTransfer equality, and with equal transfers the later index wins.
					HashMap<CmnFindJourneysAlg$FjTransfer, Integer> map = new HashMap<CmnFindJourneysAlg$FjTransfer, Integer>();
					for (int i = 0; i < transfers.size(); i++)
						map.put(transfers.get(i).getFirst(), i);

					// Output i pairs with input i: setJourney only sends accurate transfers with a
					// custom place at one end, and createResultUncached adds exactly one output
					// for each of those.
					for (int i = 0; i < timedResult.getTransfersOut().size(); i++) {
						CmnFindJourneysAlg$FjTransfer t = timedResult.getParam().getTransfers().get(i);
						// Null when the transfer is not in the drawn list, for example after
						// setJourney redrew a different journey while the task ran; such results
						// are skipped.
						Integer ind = map.get(t);
						
						if (ind != null) {
							CmnFindJourneysAlg$FjTransfer newT = timedResult.getTransfersOut().get(i);
							// The old line is removed first so the transfer is not drawn twice.
							transfers.get(ind).getSecond().remove();
							Polyline newL = addTransferLine(
									journey.getParam().getCurrentLocPoint(), newT);
							transfers.set(ind, new CommonClasses$Couple<CmnFindJourneysAlg$FjTransfer, Polyline>(newT, newL));
						}
					}
				}
			} else {
				TaskErrors$TaskError.showToast(gct, result.getError());
			}
		} else {
			throw new RuntimeException("Not implemented");
		}
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Falls back to the base info window when no wrapper is found, no journey is set or the
		// fragment is detached.
		MarkerWrp wrp = (MarkerWrp)getMarkerWrp(marker.getId());
		if (getActivity() != null && wrp != null && journey != null) {
			View infoView;
			ImmutableList<CmnGroupFunc$IJourneySectionDetail> details = journey.getDetails();
			
			// Interchange case: the first stop of a trip section that directly follows another
			// trip section. setJourney gives the earlier trip's last stop no marker, so this one
			// marker stands for both. Example: sections [trip A, trip B], marker with sectionInd 1
			// and indInSection 0 shows A's arrival and B's departure.
			if (wrp.getSectionInd() > 0 && wrp.getIndInSection() == 0
					&& details.get(wrp.getSectionInd() - 1) instanceof CmnGroupFunc$TripSectionDetail
					&& details.get(wrp.getSectionInd()) instanceof CmnGroupFunc$TripSectionDetail) {
				
				infoView = LayoutInflater.from(getActivity()).inflate(R.layout.fj_detail_interchange_info_window, null);
				TextView tvIntermStop = (TextView)infoView.findViewById(R.id.stop_name);
				TextView tvIntermT1Name = (TextView)infoView.findViewById(R.id.trip1_name);
				TextView tvIntermT1Times = (TextView)infoView.findViewById(R.id.trip1_time);
				TextView tvIntermT2Name = (TextView)infoView.findViewById(R.id.trip2_name);
				TextView tvIntermT2Times = (TextView)infoView.findViewById(R.id.trip2_time);
				
				CmnGroupFunc$TripSectionDetail t1 = (CmnGroupFunc$TripSectionDetail)details.get(wrp.getSectionInd() - 1);
				CmnGroupFunc$TripSectionDetail t2 = (CmnGroupFunc$TripSectionDetail)details.get(wrp.getSectionInd());
				// s1 is the previous trip's final stop; its in time is the arrival shown for trip
				// 1, while the stop name comes from s2.
				CmnGroupFunc$TripStop s1 = t1.getStops().get(t1.getStops().size() - 1);
				CmnGroupFunc$TripStop s2 = t2.getStops().get(wrp.getIndInSection());
				
				tvIntermStop.setText(s2.getName());
				tvIntermT1Name.setText(CustomHtml.fromSimpleTns(getActivity(), t1.getNameMap(), false,
						t1.getStyleMap(), t1.getHeaderTripNotes(), true));
				tvIntermT1Times.setText(CustomHtml.fromHtmlWithCustomSpans(getActivity(), 
						TimeAndDistanceUtils.getTripStopTimesHtml(getActivity(),
								s1.getInDateTime(), s1.getInDateTime(), false, false)));
				tvIntermT2Name.setText(CustomHtml.fromSimpleTns(getActivity(), t2.getNameMap(), false,
						t2.getStyleMap(), t2.getHeaderTripNotes(), true));
				tvIntermT2Times.setText(CustomHtml.fromHtmlWithCustomSpans(getActivity(),
						TimeAndDistanceUtils.getTripStopTimesHtml(getActivity(),
								s2.getOutDateTime(), s2.getOutDateTime(), false, false)));
			} else {
				infoView = LayoutInflater.from(getActivity()).inflate(R.layout.trip_detail_info_window, null);
				TextView tvStop = (TextView)infoView.findViewById(R.id.stop_name);
				TextView tvTripName = (TextView)infoView.findViewById(R.id.trip_name);
				TextView tvTimes = (TextView)infoView.findViewById(R.id.trip_time);

				// marker type 1 = first place, 2 = last place
				if (details.get(wrp.getSectionInd()) instanceof CmnGroupFunc$TripSectionDetail) {
					// Plain trip stop: shows its in and out times, flagged as start or end when
					// the marker type is 1 or 2.
					CmnGroupFunc$TripSectionDetail ts = (CmnGroupFunc$TripSectionDetail)details.get(wrp.getSectionInd());
					CmnGroupFunc$TripStop stop = ts.getStops().get(wrp.getIndInSection());

					tvStop.setText(stop.getName());
					tvTripName.setText(CustomHtml.fromSimpleTns(getActivity(), ts.getNameMap(), false,
							ts.getStyleMap(), ts.getHeaderTripNotes(), true));
					tvTimes.setText(CustomHtml.fromHtmlWithCustomSpans(getActivity(), 
							TimeAndDistanceUtils.getTripStopTimesHtml(getActivity(),
									stop.getInDateTime(), stop.getOutDateTime(),
									wrp.getMarkerType() == 1, 
									wrp.getMarkerType() == 2)));
				} else {
					// For transfers, indInSection 0 means the in place and 1 the out place, as set
					// by addTransfer; a transfer place has one time, so it is passed as both in
					// and out.
					CmnFindJourneysAlg$FjTransfer t = (CmnFindJourneysAlg$FjTransfer)details.get(wrp.getSectionInd());
					DateTime dt = wrp.getIndInSection() == 0 ? t.getInDateTime() : t.getOutDateTime();

					tvStop.setText((wrp.getIndInSection() == 0 ? t.getInPlace() : t.getOutPlace()).getName(gct));
					tvTripName.setText(CustomHtml.fromSimpleTns(getActivity(), "", false,
							BitmapUtils.getTnsTransfer(getActivity()), ""));
					tvTimes.setText(CustomHtml.fromHtmlWithCustomSpans(getActivity(), 
							TimeAndDistanceUtils.getTripStopTimesHtml(getActivity(),
									dt, dt, wrp.getMarkerType() == 1,
									wrp.getMarkerType() == 2)));
				}
			}
			return infoView;
		}
		return super.getInfoWindow(marker);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The base handling runs first; the stop dialog is opened only when checkCanUseAppFeature
		// allows it for the activity.
		super.onInfoWindowClick(marker);

		MarkerWrp wrp = (MarkerWrp)getMarkerWrp(marker.getId());
		if (getActivity() != null && wrp != null && journey != null &&
				gct.checkCanUseAppFeature(getActivity(), 16L)) {
			CmnPlaces$IPlaceId plc;
			String name;
			DateTime dt;
			
			// Place, name and time come from the same indices used by getInfoWindow; for trip
			// stops the arrival (in) time is used.
			CmnGroupFunc$IJourneySectionDetail detail = journey.getDetails().get(wrp.getSectionInd());
			if (detail instanceof CmnGroupFunc$TripSectionDetail) {
				CmnGroupFunc$TripSectionDetail ts = (CmnGroupFunc$TripSectionDetail)detail;
				CmnGroupFunc$TripStop stop = ts.getStops().get(wrp.getIndInSection());

				plc = stop.getStationGroupPoiId();
				name = stop.getName();
				dt = stop.getInDateTime();
			} else {
				CmnFindJourneysAlg$FjTransfer t = (CmnFindJourneysAlg$FjTransfer)detail;
				
				plc = (wrp.getIndInSection() == 0 ? t.getInPlace() : t.getOutPlace()).getPlaceId();
				name = (wrp.getIndInSection() == 0 ? t.getInPlace() : t.getOutPlace()).getName(gct);
				dt = wrp.getIndInSection() == 0 ? t.getInDateTime() : t.getOutDateTime();
			}
			
			StopDetailDialog.StopDetailDialogParam param = new StopDetailDialog.StopDetailDialogParam(
					journey.getParam().getGroupId(), plc, name, 
					journey.getParam().getCurrentLocPoint(), dt, true);
			StopDetailDialog dlg = StopDetailDialog.newInstance(param);
			// The target fragment lets the dialog reach this fragment through getTargetFragment.
			dlg.setTargetFragment(this, 0);
			dlg.show(getFragmentManager(), StopDetailDialog.FRAGMENT_TAG);
		}
	}

	public void setJourney(final CmnGroupFunc$GetJourneySectionDetailsResult journey, 
			final boolean stateRestored, final boolean animateToZoom) {
		// When the map is unavailable and fragments cannot be committed yet, the same call is
		// queued as a pending task. When commits are possible but the map is unavailable, neither
		// branch runs.
		if (!isReadyToCommitFragments() && !isMapAvailable()) {
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					setJourney(journey, stateRestored, animateToZoom);
				}
			});
		} else if (isMapAvailable() && (stateRestored || !EqualsUtils.equalsCheckNull(this.journey, journey))) {
			this.journey = journey;
			// Old transfer pairs and every map object are dropped before redrawing.
			transfers.clear();
			clear();

			// If any section's in or out place has no valid location, only a toast is shown;
			// journey is already replaced and the map cleared, so nothing is drawn and no task
			// starts.
			boolean hasNoLoc = false;
			for (CmnGroupFunc$IJourneySectionDetail d : journey.getDetails()) {
				if (!d.getInPlace().getLocPoint(journey.getParam().getCurrentLocPoint()).isValid() ||
						!d.getOutPlace().getLocPoint(journey.getParam().getCurrentLocPoint()).isValid()) {
					hasNoLoc = true;
					break;
				}
			}
			if (hasNoLoc) {
				Toast.makeText(gct.getAndroidContext(), R.string.map_path_doesnt_have_loc, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Keyed by map marker id, so handlers can find the MarkerWrp from a tapped Marker.
			HashMap<String, BaseMarkerWrp> markers = new HashMap<String, BaseMarkerWrp>();

			ImmutableList<CmnGroupFunc$IJourneySectionDetail> aSectionDetails = journey.getDetails();
			LocPoint currentLocPoint = journey.getParam().getCurrentLocPoint();
			int aSectionCount = aSectionDetails.size();
			// Collects positive segment lengths, stop to next stop and transfer in to out; the
			// sorted middle element goes to setMarkers. Example: [120, 300, 900] gives index 1,
			// 300; four lengths give index 2, the upper middle; none gives -1.
			ArrayList<Integer> lengthSums = new ArrayList<Integer>();
			for (int i = 0; i < aSectionCount; i++) {
				if (aSectionDetails.get(i) instanceof CmnGroupFunc$TripSectionDetail) {
					CmnGroupFunc$TripSectionDetail d = (CmnGroupFunc$TripSectionDetail)aSectionDetails.get(i);
					
					// One polyline per trip section in its line fill colour; each addTripSection
					// call appends the stop and the shape toward the next stop.
					PolylineOptions pOptions = createPolylineOptions(d.getStyleMap().getLineFillColor());

					// Every stop but the last is drawn here; each call also appends the next
					// stop's position, so consecutive stops join into one line.
					for (int j = 0; j < d.getStops().size() - 1; j++) {
						int len = addTripSection(
								markers, pOptions, i, aSectionCount, d, j);
						if (len > 0)
							lengthSums.add(len);
					}

					// The last stop gets a marker only when no trip section follows, since a
					// following trip's first-stop marker already serves as the interchange.
					if (!(i + 1 < aSectionCount && aSectionDetails.get(i + 1) instanceof CmnGroupFunc$TripSectionDetail))
						addTripSection(markers, pOptions, i, aSectionCount, d, d.getStops().size() - 1);

					addPolyline(pOptions);
				} else {
					CmnFindJourneysAlg$FjTransfer t = (CmnFindJourneysAlg$FjTransfer)aSectionDetails.get(i);

					// Transfer place markers are added only when the transfer opens or closes the
					// journey; otherwise adjacent trip stops already mark those places.
					Polyline line = addTransfer(markers, currentLocPoint,
							i, t, i == 0, i + 1 == aSectionCount);
					transfers.add(new CommonClasses$Couple<CmnFindJourneysAlg$FjTransfer, Polyline>(t, line));
					
					// Straight-line distance between the transfer's places, truncated to int.
					int len = (int)t.getInPlace().getLocPoint(currentLocPoint).getDistanceFrom(
							t.getOutPlace().getLocPoint(currentLocPoint));
					if (len > 0)
						lengthSums.add(len);
				}
			}
			Collections.sort(lengthSums);
			
			setMarkers(ImmutableMap.copyOf(markers),
					lengthSums.size() > 0 ? lengthSums.get(lengthSums.size() / 2) : -1,
					stateRestored, animateToZoom);
			

			// Only transfers still drawn straight (no intermediate line), marked accurate and with
			// a custom place at either end are sent for online directions.
			ImmutableList.Builder<CmnFindJourneysAlg$FjTransfer> timedTransfers = ImmutableList.builder();
			for (CommonClasses$Couple<CmnFindJourneysAlg$FjTransfer, Polyline> c : transfers) {
				CmnFindJourneysAlg$FjTransfer t = c.getFirst();
				if (t.getIntermLine().size() == 0 && t.getIsAccurate()) {
					if (t.getInPlace().getPlaceId().getPlaceType() == CmnPlaces$PlaceType.CUSTOM_PLACE ||
							t.getOutPlace().getPlaceId().getPlaceType() == CmnPlaces$PlaceType.CUSTOM_PLACE)
						timedTransfers.add(c.getFirst());
				}
			}
			ImmutableList<CmnFindJourneysAlg$FjTransfer> transfersLst = timedTransfers.build();
			if (transfersLst.size() > 0) {
				GetTransferDirectionsOnlineParam param = new GetTransferDirectionsOnlineParam(
						transfersLst, journey.getParam().getCurrentLocPoint());
				// A run started for an earlier journey is cancelled before the new one starts.
				taskHandler.cancelTask(TASK_GET_TRANSFERS_DIRECTIONS_ONLINE);
				taskHandler.executeTask(TASK_GET_TRANSFERS_DIRECTIONS_ONLINE, param, null, true);
			}
		}
	}

	@Override
	protected MarkerWrp cloneWithDiffPreviewModeIfNeeded(
			BaseMarkerWrp oldMarker, boolean isPreviewMode) {
		MarkerWrp fjOldMarker = (MarkerWrp)oldMarker;
		// Only markers in the first or last section, where start and end pins live, are rebuilt;
		// addMarker reads isPreviewMode() for the new pin. Null is returned for every other
		// marker.
		if (fjOldMarker.getSectionInd() == 0 || fjOldMarker.getSectionInd() + 1 == journey.getDetails().size()) {
			CmnGroupFunc$IJourneySectionDetail d = journey.getDetails().get(fjOldMarker.getSectionInd());
			
			Marker m;
			if (d instanceof CmnGroupFunc$TripSectionDetail)
				m = addMarker((CmnGroupFunc$TripSectionDetail)d, fjOldMarker.getMarkerType(), fjOldMarker.getIndInSection());
			else {
				CmnFindJourneysAlg$FjTransfer t = (CmnFindJourneysAlg$FjTransfer)d;
				m = addMarker(fjOldMarker.getIndInSection() == 0 ? t.getInPlace() : t.getOutPlace(), 
						journey.getParam().getCurrentLocPoint(), fjOldMarker.getMarkerType());
			}
			return new MarkerWrp(m, fjOldMarker.getMarkerType(), fjOldMarker.getIsInterm(),
					fjOldMarker.getSectionInd(), fjOldMarker.getIndInSection());
		}
		return null;
	}
	
	/**
	 * Adds a stop's marker and polyline points, returning the distance to the next stop when both
	 * have valid locations, else -1.
	 */
	private int addTripSection(HashMap<String, BaseMarkerWrp> markers,
			PolylineOptions pOptions, int sectionInd, int sectionCount,
			CmnGroupFunc$TripSectionDetail ts, int stopInd) {
		CmnGroupFunc$TripStop stop = ts.getStops().get(stopInd);
		// marker type: 0 = intermediate, 1 = first place, 2 = last place
		int markerType = 0;
		// Example: section 0 stop 0 gives 1; the last stop of the last section gives 2; every
		// other stop gives 0.
		if (sectionInd == 0 && stopInd == 0)
			markerType = 1;
		else if (sectionInd + 1 == sectionCount && stopInd + 1 == ts.getStops().size())
			markerType = 2;
		
		boolean hasNextStop = stopInd + 1 < ts.getStops().size();
		// True only for stops that are neither the first nor the last of their section.
		boolean markerIsInterim = stopInd > 0 && hasNextStop;
		
		// A stop without a location gets no marker and no point of its own, but its shape points
		// toward the next stop are still added.
		boolean hasLocPoint = !LocPoint.INVALID.equals(stop.getLocPoint());
		if (hasLocPoint) {
			Marker m = addMarker(ts, markerType, stopInd);
			markers.put(m.getId(), new MarkerWrp(m, markerType, markerIsInterim, sectionInd, stopInd));
			pOptions.add(LocationUtils.createLatLng(stop.getLocPoint()));
		}
		
		for (LocPoint plc : stop.getNextIntermLine())
			pOptions.add(LocationUtils.createLatLng(plc));
		// Appending the next stop here closes the segment even when the next call is skipped, as
		// for a last stop left to the following trip section.
		if (hasNextStop && !LocPoint.INVALID.equals(ts.getStops().get(stopInd + 1).getLocPoint())) {
			pOptions.add(LocationUtils.createLatLng(ts.getStops().get(stopInd + 1).getLocPoint()));
			return hasLocPoint ? (int)stop.getLocPoint().getDistanceFrom(
					ts.getStops().get(stopInd + 1).getLocPoint()) : -1;
		}
		return -1;
    }

	private Marker addMarker(CmnGroupFunc$TripSectionDetail ts, int markerType, int stopInd) {
		CmnGroupFunc$TripStop stop = ts.getStops().get(stopInd);
		// The pin takes the section's line colour; markerType picks the start, end or intermediate
		// variant from the cache.
		MarkerOptions mOpt = mapPinCache.createMarkerOptions(ts.getStyleMap().getLineFillColor(),
				-1, true, isPreviewMode(), markerType);
		mOpt.position(LocationUtils.createLatLng(stop.getLocPoint()));
		mOpt.title(stop.getName());
		return addMarker(mOpt); 
	}
	
	/**
	 * Start and end transfer markers use indInSection 0 and 1 for the in and out places, matching
	 * what getInfoWindow and onInfoWindowClick expect.
	 */
	private Polyline addTransfer(HashMap<String, BaseMarkerWrp> markers, LocPoint userLocPoint,
			int sectionInd, CmnFindJourneysAlg$FjTransfer t, boolean isFirst, boolean isLast) {

		if (isFirst) {
			Marker m = addMarker(t.getInPlace(), userLocPoint, 1);
			markers.put(m.getId(), new MarkerWrp(m, 1, false, sectionInd, 0));
		}
		if (isLast) {
			Marker m = addMarker(t.getOutPlace(), userLocPoint, 2);
			markers.put(m.getId(), new MarkerWrp(m, 2, false, sectionInd, 1));
		}
		return addTransferLine(userLocPoint, t);
	}
	
	/**
	 * Draws in place, any intermediate points, then out place; with an empty intermediate line it
	 * is a straight segment. Also used by onTaskCompleted for replacement lines.
	 */
	private Polyline addTransferLine(LocPoint userLocPoint, CmnFindJourneysAlg$FjTransfer t) {
		PolylineOptions pOptions = createPolylineOptions(transferColor);
		
		pOptions.add(LocationUtils.createLatLng(t.getInPlace().getLocPoint(userLocPoint)));
		for (LocPoint plc : t.getIntermLine())
			pOptions.add(LocationUtils.createLatLng(plc));
		pOptions.add(LocationUtils.createLatLng(t.getOutPlace().getLocPoint(userLocPoint)));
		
		return addPolyline(pOptions);
	}

	private Marker addMarker(CmnFindJourneysAlg$IFjTransferPlace plc, LocPoint userLocPoint, int markerType) {
		MarkerOptions mOpt = mapPinCache.createMarkerOptions(transferColor,
				-1, true, isPreviewMode(), markerType);
		// The position is resolved against the user location passed in, as every transfer place
		// lookup here is.
		mOpt.position(LocationUtils.createLatLng(plc.getLocPoint(userLocPoint)));
		mOpt.title(plc.getName(gct));
		return addMarker(mOpt); 
	}

	/**
	 * indInSection is a stop index for trip sections and 0 or 1 (in or out place) for transfers.
	 */
	protected static class MarkerWrp extends BaseMarkerWrp {

		private final int sectionInd;
		private final int indInSection;
		
		public MarkerWrp(Marker marker, int markerType, boolean isInterm,
				int sectionInd, int indInSection) {
			super(marker, markerType, isInterm);
			this.sectionInd = sectionInd;
			this.indInSection = indInSection;
		}

		public int getSectionInd() {
			return sectionInd;
		}
		
		public int getIndInSection() {
			return indInSection;
		}
		
	}
	
	/**
	 * Holds the journey across recreation; the reading constructor must read in the order save
	 * writes.
	 */
	public static class SavedState extends ApiBase$ApiParcelable {
		public SavedState(CmnGroupFunc$GetJourneySectionDetailsResult journey) {
			this.journey = journey;
		}
		
		public SavedState(ApiDataIO$ApiDataInput input) {
			journey = input.readOptObject(CmnGroupFunc$GetJourneySectionDetailsResult.CREATOR);
		}		

		private final CmnGroupFunc$GetJourneySectionDetailsResult journey;
		
		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.writeOpt(journey, flags);
		}
		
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

		public CmnGroupFunc$GetJourneySectionDetailsResult getJourney() {
			return journey;
		}
	}

	/**
	 * On error the transfer list is not written, so the reading constructor reads param and error
	 * first and uses isValidResult to decide whether the list follows.
	 */
	public static class GetTransferDirectionsOnlineResult extends TaskCommon$TaskResult<GetTransferDirectionsOnlineParam>
			implements ApiBase$IApiParcelable {
		public GetTransferDirectionsOnlineResult(GetTransferDirectionsOnlineParam param, TaskErrors$ITaskError error,
				ImmutableList<CmnFindJourneysAlg$FjTransfer> transfersOut) {
			super(param, error);

			this.transfersOut = transfersOut;
		}

		public GetTransferDirectionsOnlineResult(ApiDataIO$ApiDataInput input) {
			super(input.readObject(GetTransferDirectionsOnlineParam.CREATOR),
					input.<TaskErrors$ITaskError>readParcelableWithName());

			if (isValidResult())
				transfersOut = input.readImmutableList(CmnFindJourneysAlg$FjTransfer.CREATOR);
			else
				transfersOut = null;
		}

		private final ImmutableList<CmnFindJourneysAlg$FjTransfer> transfersOut;

		/**
		 * Only successful results are reported as cacheable.
		 */
		@Override
		public boolean isCacheableResult() {
			return isValidResult();
		}
		
		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.write(getParam(), flags);
			output.writeWithName(getError(), flags);

			if (isValidResult())
				output.write(transfersOut, flags);
		}

		public static final ApiBase$ApiCreator<GetTransferDirectionsOnlineResult> CREATOR
				= new ApiBase$ApiCreator<GetTransferDirectionsOnlineResult>() {
			@Override
			public GetTransferDirectionsOnlineResult create(ApiDataIO$ApiDataInput input) {
				return new GetTransferDirectionsOnlineResult(input);
			}

			@Override
			public GetTransferDirectionsOnlineResult[] newArray(int size) {
				return new GetTransferDirectionsOnlineResult[size];
			}
		};

		public ImmutableList<CmnFindJourneysAlg$FjTransfer> getTransfersOut() {
			return transfersOut;
		}

		@Override
		public int describeContents() {
			return ApiBase$ApiParcelable.baseDescribeContents();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			ApiBase$ApiParcelable.baseWriteToParcel(this, dest, flags);
		}
	}

	public static class GetTransferDirectionsOnlineParam extends TaskCommon$TaskParam
			implements ApiBase$IApiParcelable {
		public GetTransferDirectionsOnlineParam(ImmutableList<CmnFindJourneysAlg$FjTransfer> transfers,
				LocPoint currentLocPoint) {
			this.transfers = transfers;
			this.currentLocPoint = currentLocPoint;
		}

		public GetTransferDirectionsOnlineParam(ApiDataIO$ApiDataInput input) {
			transfers = input.readImmutableList(CmnFindJourneysAlg$FjTransfer.CREATOR);
			currentLocPoint = input.readObject(LocPoint.CREATOR);
		}

		private final ImmutableList<CmnFindJourneysAlg$FjTransfer> transfers;
		private final LocPoint currentLocPoint;

		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.write(transfers, flags);
			output.write(currentLocPoint, flags);
		}

		public static final ApiBase$ApiCreator<GetTransferDirectionsOnlineParam> CREATOR
				= new ApiBase$ApiCreator<GetTransferDirectionsOnlineParam>() {
			@Override
			public GetTransferDirectionsOnlineParam create(ApiDataIO$ApiDataInput input) {
				return new GetTransferDirectionsOnlineParam(input);
			}

			@Override
			public GetTransferDirectionsOnlineParam[] newArray(int size) {
				return new GetTransferDirectionsOnlineParam[size];
			}
		};

		public ImmutableList<CmnFindJourneysAlg$FjTransfer> getTransfers() {
			return transfers;
		}

		/**
		 * Computed lazily; HASHCODE_INVALID marks "not yet computed", so a real hash equal to it
		 * is swapped for the replacement value to avoid recomputing on every call.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		
		@Override
		public int hashCode() {
			// Caching is possible because both hashed fields are final.
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int x = 17;
				x = 29 * x + EqualsUtils.itemsHashCode(transfers);
				x = 29 * x + EqualsUtils.hashCodeCheckNull(currentLocPoint);
				if (x == EqualsUtils.HASHCODE_INVALID)
					x = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				_hash = x;
			}
			return _hash;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof GetTransferDirectionsOnlineParam))
				return false;

			GetTransferDirectionsOnlineParam p = (GetTransferDirectionsOnlineParam)o;

			if (p == null
					|| !EqualsUtils.itemsEqual(transfers, p.transfers) 
					|| !EqualsUtils.equalsCheckNull(currentLocPoint, p.currentLocPoint))
				return false;

			return true;
		}

		@Override
		public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext taskContext) {
			return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
		}

		@Override
		public TaskInterfaces$ITaskResult createErrorResult(TaskInterfaces$ITaskContext taskContext, TaskInterfaces$ITask task,
				TaskErrors$ITaskError taskError) {
			// Error results carry a null transfer list, which save then skips.
			return new GetTransferDirectionsOnlineResult(this, taskError, null);
		}

		@Override
		public GetTransferDirectionsOnlineResult createResultUncached(TaskInterfaces$ITaskContext taskContext,
				TaskInterfaces$ITask task) {
			// Each accurate transfer with a custom place asks that place for duration, distance
			// and polyline toward the other end's location. A null answer keeps the transfer
			// unchanged, and transfers failing both branches are dropped, so output matches input
			// one to one only for transfers passing setJourney's filter.
			ImmutableList.Builder<CmnFindJourneysAlg$FjTransfer> newTransfers = ImmutableList.builder();

			for (CmnFindJourneysAlg$FjTransfer t : transfers) {
				if (t.getIsAccurate() && t.getInPlace().getPlaceId().getPlaceType() == CmnPlaces$PlaceType.CUSTOM_PLACE) {
					CmnClasses$DurDistPolyline p = ((CmnPlaces$ICustomPlace)t.getInPlace()).tryGetDurDistPolyline(
							(CmnClasses$IContext)taskContext,
							task, t.getOutPlace().getLocPoint(currentLocPoint), currentLocPoint);
					if (p != null)
						newTransfers.add(t.clone(p.getDuration(), p.getDistance(), p.getPolyLine()));
					else
						newTransfers.add(t);
				} else if (t.getIsAccurate() && t.getOutPlace().getPlaceId().getPlaceType() == CmnPlaces$PlaceType.CUSTOM_PLACE) {
					CmnClasses$DurDistPolyline p = ((CmnPlaces$ICustomPlace)t.getOutPlace()).tryGetDurDistPolyline(
							(CmnClasses$IContext)taskContext,
							task, t.getInPlace().getLocPoint(currentLocPoint), currentLocPoint);
					if (p != null) {
						// Reversed because this route was asked from the out place, while
						// transfers run from in place to out place.
						p = p.cloneReversed();
						newTransfers.add(t.clone(p.getDuration(), p.getDistance(), p.getPolyLine()));
					} else {
						newTransfers.add(t);
					}
				}
			}

			// Wrapped with an OK error so isValidResult lets onTaskCompleted apply the new lines.
			return new GetTransferDirectionsOnlineResult(this,
					TaskErrors$BaseError.createOk(this, task), newTransfers.build());
		}

		@Override
		public int describeContents() {
			return ApiBase$ApiParcelable.baseDescribeContents();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			ApiBase$ApiParcelable.baseWriteToParcel(this, out, flags);
		}
	}

}
