/*
 * Draws one direction of a vehicle's route on a map. setVehPath walks the forward or backward
 * path's stop directions, classifies each stop, places markers and joins segments into polylines,
 * then passes the markers and a median segment length to the base class. The drawn path and
 * direction live in fields, are saved in a SavedState parcel and are redrawn on restore. Markers
 * carry indices back into the path, so the info window and its click handler look the stop up
 * again from the current fields; a click opens the departures screen for that stop.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.CommonClasses$Couple;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdVehStopDirId;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetVehPathResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehPath;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehPathDir;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehStopDir;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehStopGroupPoi;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehStopPath;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$GroupPoiId;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.FdDetailStopActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MapPinCache;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.joda.time.DateTime;

public class VehDetailMapFragment extends BaseDetailMapFragment
{		
	public static final String FRAGMENT_TAG = VehDetailMapFragment.class.getName();
	
	/**
	 * Settings go into the argument bundle from createArguments, so they survive when the system
	 * recreates the fragment.
	 */
	public static VehDetailMapFragment newInstance(boolean hideOverlay, boolean isPreviewMode, CameraPosition startCp, int fullScreenState)
	{
		VehDetailMapFragment f = new VehDetailMapFragment();
		f.setArguments(createArguments(hideOverlay, isPreviewMode, startCp, fullScreenState));
		return f;
	}
	
	private MapPinCache mapPinCache;
	
	private GlobalContext gct;
	
	/**
	 * Path last drawn and its direction; fw true selects getVehPathFw, otherwise getVehPathBw.
	 * Every marker index refers into this pair, so they must change together.
	 */
	private CmnGroupFunc$GetVehPathResult vehPath;
	private boolean fw;
		
	public VehDetailMapFragment()
	{
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		gct = GlobalContext.get(getActivity());
		
		mapPinCache = gct.getMapPinCache();
		
		// After recreation the map starts empty, so redraw with restoreMode true to bypass the
		// equality short-cut in setVehPath, and without camera animation.
		if (savedInstanceState != null)
		{	
			SavedState state = savedInstanceState.getParcelable(FRAGMENT_TAG);
			if (state.getVehPath() != null)
			{
				setVehPath(state.getVehPath(), state.getFw(), true, false);
			}
		}
	}
	
	
	/**
	 * Parcel holding the drawn path, which may be null, and its direction.
	 */
	public static class SavedState extends ApiBase$ApiParcelable
	{		
		public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>()
		{
			public SavedState create(ApiDataIO$ApiDataInput in)
			{
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) 
			{
				return new SavedState[size];
			}
		};
		
		
		private final CmnGroupFunc$GetVehPathResult vehPath;
		private final boolean fw;
		
		
		public SavedState(CmnGroupFunc$GetVehPathResult vehPath, boolean fw)
		{
			this.vehPath = vehPath;
			this.fw = fw;
		}
		
		
		public SavedState(ApiDataIO$ApiDataInput in)
		{			
			// Must read in the same order save writes: optional path first, then the flag.
			this.vehPath = in.readOptObject(CmnGroupFunc$GetVehPathResult.CREATOR);
			this.fw = in.readBoolean();
		}

		
		public void save(ApiDataIO$ApiDataOutput out, int flags)
		{
			out.writeOpt(vehPath, flags);
			out.write(fw);
		}

		
		public CmnGroupFunc$GetVehPathResult getVehPath()
		{
			return vehPath;
		}
		
		
		public boolean getFw()
		{
			return fw;
		}
	}
		
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Saved even when nothing was drawn; the path is written as optional, and
		// onActivityCreated checks it for null.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(vehPath, fw));
	}


	@Override
	public View getInfoWindow(Marker marker)
	{
		// Null for markers that this fragment did not register, which falls through to the base
		// info window.
		MarkerWrp m = (MarkerWrp)getMarkerWrp(marker.getId());
		
		if (getActivity() != null && m != null && vehPath != null)
		{
			CmnGroupFunc$VehPathDir vehPathDir = fw ? vehPath.getVehPath().getVehPathFw() : vehPath.getVehPath().getVehPathBw();		
			// Indices stored at drawing time pick the stop direction and the segment within it;
			// they match only the vehPath and fw they were built from.
			CmnGroupFunc$VehStopPath mVehPath = vehPathDir.getVehStopDirs().get(m.getVehStopDirInd()).getVehStopPaths().get(m.getVehPathInd());
			
			View v = LayoutInflater.from(getActivity()).inflate(R.layout.veh_detail_info_window, null);
			TextView t1 = (TextView)v.findViewById(R.id.text1);
			TextView tVehName = (TextView)v.findViewById(R.id.veh_name);
			TextView tVehDirName = (TextView)v.findViewById(R.id.veh_dir_name);
			
			// From-markers show the segment's start stop, to-markers its end stop.
			CmnGroupFunc$VehStopGroupPoi mapVsgp = m.getStart() ? mVehPath.getGroupPoiFrom() : mVehPath.getGroupPoiTo();		
			
			t1.setText(mapVsgp.getName());
			tVehName.setText(CustomHtml.fromSimpleTns(getActivity(), vehPath.getVehPath().getNameMap(), false, vehPath.getVehPath().getStyleMap(), ""));
			// Destination label is the group poi of the last stop direction, e.g. index 4 when
			// there are five.
			final String lastDir = vehPathDir.getVehStopDirs().get(vehPathDir.getVehStopDirs().size() - 1).getGroupPoi().getName();
			tVehDirName.setText("⇨  " + lastDir);
			
			return v;
		}
		
		return super.getInfoWindow(marker);
	}
	
	
	@Override
	public void onInfoWindowClick(Marker marker)
	{
		super.onInfoWindowClick(marker);
		
		MarkerWrp m = (MarkerWrp)getMarkerWrp(marker.getId());
		
		// Details open only if the app feature check with code 4 passes; otherwise only the base
		// handling runs.
		if (getActivity() != null && m != null && vehPath != null && gct.checkCanUseAppFeature(getActivity(), 4L))
		{			
			CmnGroupFunc$VehPath vp = vehPath.getVehPath();
			
			CmnGroupFunc$VehPathDir vehPathDir = fw ? vp.getVehPathFw() : vp.getVehPathBw();		
			CmnGroupFunc$VehStopDir vsd = vehPathDir.getVehStopDirs().get(m.getVehStopDirInd());
			
			// Departure search at this stop direction's place, starting now, tied to the vehicle
			// and stop index; the direction value in the id is 0 for forward and 1 for backward.
			CmnFindDeparturesAlg$FdFindDeparturesParam findDepParam = gct.getFactory().createFdFindDeparturesParam(
				gct.getFactory().createFdAlgId(vehPath.getParam().getGroupId()),
				vsd.getGroupPoi().getPlaceId(), null, LocPoint.INVALID, new DateTime(), 
					false, true, new CmnFindDeparturesAlg$FdVehStopDirId(vp.getVehId(), vsd.getGroupPoi().getGroupPoiId().getPoiId(), vsd.getVehStopInd(), !fw ? 1 : 0), false);
						
			FdDetailStopActivity.VehInfo vehInfo = FdDetailStopActivity.createVehInfo(vehPath, fw, m.getVehStopDirInd());
			
			// The activity must implement ISnapshotsActivity; a snapshot of the current screen is
			// added to a copy of its parent stack for the new screen.
			Intent i = FdDetailStopActivity.createIntent(getActivity(), ((SnapshotsDb.ISnapshotsActivity)getActivity()).getParentStack().cloneWith(((SnapshotsDb.ISnapshotsActivity)getActivity()).createSnapshot()), 
				new FdDetailStopActivity.FdDetailStopActivityParam(findDepParam, vsd.getGroupPoi().getName(), fw ? vehInfo.getDirFw() : vehInfo.getDirBw(), 
				LocationUtils.getDefLocWithZoom(getActivity(), this), vehInfo));
			startActivity(i);
		}		
	}


	/**
	 * Replaces everything on the map with the given path and direction. If fragments can't commit
	 * yet and the map is unavailable, the same call is queued as a pending task; if fragments can
	 * commit but the map is absent, nothing happens.
	 */
	public void setVehPath(final CmnGroupFunc$GetVehPathResult vehPath, final boolean fw, final boolean restoreMode, final boolean animateCamera)
	{
		if (!isReadyToCommitFragments() && !isMapAvailable())
		{
			addPendingTask(new Runnable() 
			{
				public void run()
				{
					setVehPath(vehPath, fw, restoreMode, animateCamera);
				}
			});
		}
		else if (isMapAvailable())
		{
			// Outside restore mode, a path and direction equal to those already shown are not
			// redrawn.
			if (!restoreMode && EqualsUtils.equalsCheckNull(this.vehPath, vehPath) && this.fw == fw)
				return;
			
			this.vehPath = vehPath;
			this.fw = fw;
			
			clear();
						
			HashMap<String, BaseMarkerWrp> newMarkers = new HashMap<String, BaseMarkerWrp>();
			
			final int lineClr = vehPath.getVehPath().getStyleMap().getLineFillColor();
			CmnGroupFunc$VehPath vp = vehPath.getVehPath();			
			final CmnGroupFunc$VehPathDir vehPathDir = fw ? vp.getVehPathFw() : vp.getVehPathBw();
			final int nStops = vehPathDir.getVehStopDirs().size();
			final ArrayList<Integer> distances = new ArrayList<Integer>();
			
			// Per group poi, a role and flag from checkMarkerType: role 1 only starts segments, 2
			// only ends them, 0 does both; the flag stays true while the stop was seen at most
			// once in each role.
			HashMap<CmnPlaces$GroupPoiId, CommonClasses$Couple<Integer, Boolean>> markerTypes = new HashMap<CmnPlaces$GroupPoiId, CommonClasses$Couple<Integer, Boolean>>();
			
			for (CmnGroupFunc$VehStopDir vsd : vehPathDir.getVehStopDirs())
			{
				for (CmnGroupFunc$VehStopPath vsp : vsd.getVehStopPaths())
				{
					checkMarkerType(markerTypes, vsp.getGroupPoiFrom().getGroupPoiId(), 1);
					checkMarkerType(markerTypes, vsp.getGroupPoiTo().getGroupPoiId(), 2);
				}
			}
									
			// Open polylines keyed by the stop they currently end at, kept as a list so several
			// branches can end at one stop.
			HashMap<CmnPlaces$GroupPoiId, ArrayList<PolylineOptions>> vsgpToLine = new HashMap<CmnPlaces$GroupPoiId, ArrayList<PolylineOptions>>();
			for (int i = 0; i < nStops; i++)
			{
				CmnGroupFunc$VehStopDir vsd = vehPathDir.getVehStopDirs().get(i);
				
				for (int j = 0; j < vsd.getVehStopPaths().size(); j++)
				{
					// marker for vsgpFrom
					CmnGroupFunc$VehStopPath vsp = vsd.getVehStopPaths().get(j);
					CmnGroupFunc$VehStopGroupPoi vsgpFrom = vsp.getGroupPoiFrom();
					CmnGroupFunc$VehStopGroupPoi vsgpTo = vsp.getGroupPoiTo();
					
					// LocPoint.INVALID means the stop has no location
					final boolean fromHasLoc = !LocPoint.INVALID.equals(vsgpFrom.getLocPoint());
					final boolean toHasLoc = !LocPoint.INVALID.equals(vsgpTo.getLocPoint());
										
					if (fromHasLoc)
					{
						// Each located from-stop gets a marker; it counts as intermediate only
						// with role 0 and the flag still true, e.g. seen once as from and once as
						// to.
						CommonClasses$Couple<Integer, Boolean> markerType = markerTypes.get(vsgpFrom.getGroupPoiId());
						Marker m = addMarker(vehPathDir, markerType.getFirst(), i, j, true, lineClr);
						newMarkers.put(m.getId(), new MarkerWrp(m, markerType.getFirst(), markerType.getSecond() && markerType.getFirst() == 0, i, j, true));
					}
					
					CommonClasses$Couple<Integer, Boolean> markerExt = markerTypes.get(vsgpTo.getGroupPoiId());
					
					// End stops get a marker only with role 2, meaning they never start a segment;
					// a stop that also starts one gets its pin from that segment instead.
					if (toHasLoc && markerExt.getFirst() == 2)
					{
						Marker m = addMarker(vehPathDir, markerExt.getFirst(), i, j, false, lineClr);
						newMarkers.put(m.getId(), new MarkerWrp(m, markerExt.getFirst(), markerExt.getSecond() && markerExt.getFirst() == 0, i, j, false));
					}
					
					// line
					PolylineOptions polylineOpt;
					
					// A segment starting where an open polyline ends continues it by popping that
					// line, so A→B then B→C becomes one line A, B, C; otherwise a new line starts
					// at the from point.
					ArrayList<PolylineOptions> branchesFrom = vsgpToLine.get(vsgpFrom.getGroupPoiId());					
					if (branchesFrom == null)
					{
						polylineOpt = createPolylineOptions(lineClr);
						
						if (fromHasLoc)
							polylineOpt.add(LocationUtils.createLatLng(vsgpFrom.getLocPoint()));
					}
					else
					{
						polylineOpt = branchesFrom.get(branchesFrom.size() - 1);
						branchesFrom.remove(branchesFrom.size() - 1);
						
						// Dropping empty lists keeps the null test above as the only check for an
						// open line.
						if (branchesFrom.size() == 0)
							vsgpToLine.remove(vsgpFrom.getGroupPoiId());
					}
										
					for (LocPoint lp : vsp.getIntermLine())
					{
						polylineOpt.add(LocationUtils.createLatLng(lp));
					}
					
					if (toHasLoc)
					{
						polylineOpt.add(LocationUtils.createLatLng(vsgpTo.getLocPoint()));
						
						if (fromHasLoc)
						{
							// Straight-line distance between the stops, truncated to int; zero
							// lengths are left out so they don't pull the median down.
							final int iDistance = (int)vsgpFrom.getLocPoint().getDistanceFrom(vsgpTo.getLocPoint());
							if (iDistance > 0)
								distances.add(iDistance);
						}
					}
										
					// add to map
					if (!vsgpToLine.containsKey(vsgpTo.getGroupPoiId()))
						vsgpToLine.put(vsgpTo.getGroupPoiId(), new ArrayList<PolylineOptions>());
					
					vsgpToLine.get(vsgpTo.getGroupPoiId()).add(polylineOpt);
				}
			}
			
			// Lines left here are the finished ones; a continued line was popped and pushed again,
			// so it is drawn once.
			for (ArrayList<PolylineOptions> arr : vsgpToLine.values())
				for (PolylineOptions opt : arr)
					addPolyline(opt);
			
			Collections.sort(distances);
			// Median segment length: after sorting, index size/2 gives the upper middle, e.g.
			// [100, 200, 500, 900] yields 500; -1 when no segment had both stops located.
			setMarkers(ImmutableMap.copyOf(newMarkers), distances.size() > 0 ? distances.get(distances.size() / 2) : -1, restoreMode, animateCamera);
		}
	}
	
	
	@Override
	protected BaseMarkerWrp cloneWithDiffPreviewModeIfNeeded(BaseMarkerWrp oldWrp, boolean newPreviewMode)
	{
		MarkerWrp m = (MarkerWrp)oldWrp;
		
		// Only role 1 and 2 markers are rebuilt for the new preview mode; role 0 or no path
		// returns null.
		if (vehPath != null && m.getMarkerType() != 0)
		{
			Marker marker = addMarker(fw ? vehPath.getVehPath().getVehPathFw() : vehPath.getVehPath().getVehPathBw(), 
				m.getMarkerType(), m.getVehStopDirInd(), m.getVehPathInd(), m.getStart(), vehPath.getVehPath().getStyleMap().getLineFillColor());
			
			return new MarkerWrp(marker, m.getMarkerType(), m.getIsInterm(), m.getVehStopDirInd(), m.getVehPathInd(), m.getStart());
		}
		
		return null;
	}


	/**
	 * Records one sighting of a stop in a role. The first stores (type, true); a repeat in the
	 * same role, or any sighting of a role-0 stop, clears the flag; a sighting in the other role
	 * sets role 0 and keeps the flag. E.g. from, then to, gives (1, true) then (0, true); a third
	 * sighting gives (0, false).
	 */
	private void checkMarkerType(HashMap<CmnPlaces$GroupPoiId, CommonClasses$Couple<Integer, Boolean>> markersMap, CmnPlaces$GroupPoiId groupPoiId, int type)
	{
		CommonClasses$Couple<Integer, Boolean> cnt = markersMap.get(groupPoiId);
		
		if (cnt == null)
			markersMap.put(groupPoiId, new CommonClasses$Couple<Integer, Boolean>(type, true));
		else if (cnt.getFirst() == type || cnt.getFirst() == 0) 
		{
			if (cnt.getSecond())
				markersMap.put(groupPoiId, new CommonClasses$Couple<Integer, Boolean>(cnt.getFirst(), false));
		}
		else
			markersMap.put(groupPoiId, new CommonClasses$Couple<Integer, Boolean>(0, cnt.getSecond()));
	}


	private Marker addMarker(CmnGroupFunc$VehPathDir vehPathDir, int markerType, int iStop, int iPath, boolean markerFrom, int lineClr)
	{
		CmnGroupFunc$VehStopPath vsp = vehPathDir.getVehStopDirs().get(iStop).getVehStopPaths().get(iPath);
		final CmnGroupFunc$VehStopGroupPoi vsgp = markerFrom ? vsp.getGroupPoiFrom() : vsp.getGroupPoiTo();		
			    				
		// Pin comes from the shared cache, styled by line color, preview mode and role.
		MarkerOptions mo = mapPinCache.createMarkerOptions(lineClr, -1, true, isPreviewMode(), markerType);
		mo.position(LocationUtils.createLatLng(vsgp.getLocPoint()));
		mo.title(vsgp.getName());
		
		return addMarker(mo);
	}	
	
	
	/**
	 * Where a marker came from: stop direction index, segment index within it, and whether it
	 * marks the segment's from stop (start true) or its to stop.
	 */
	protected static class MarkerWrp extends BaseMarkerWrp
	{
		private final int vehStopDirInd, vehPathInd;
		private final boolean start;
		
		
		public MarkerWrp(Marker marker, int markerType, boolean isInterm, int vehStopDirInd, int vehPathInd, boolean start)
		{
			super(marker, markerType, isInterm);
			
			this.vehStopDirInd = vehStopDirInd;
			this.vehPathInd = vehPathInd;
			this.start = start;
		}
		
		
		public int getVehStopDirInd()
		{
			return vehStopDirInd;
		}
		
		
		public int getVehPathInd()
		{
			return vehPathInd;
		}
		
		
		public boolean getStart()
		{
			return start;
		}
	}
}
