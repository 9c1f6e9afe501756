/*
 * Shows the ordered stops of one vehicle path in a single direction, with a header, a tappable
 * list of stop rows and an optional map. On create it reads the launch parameter from the intent,
 * restores an earlier result if one was saved, and otherwise runs a background task whose result
 * comes back through onTaskCompleted. Every route that changes the shown data goes through
 * setValidResult, which stores the result and direction in shared fields and then rebuilds the
 * header, rows and map. Tapping a row opens FdDetailStopActivity for departures at that stop.
 * Nested parcelable classes carry the launch parameter, the state saved across recreation and the
 * snapshots pushed onto the parent screen stack.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdVehStopDirId;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetVehPathParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetVehPathResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehPath;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehPathDir;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehStopDir;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.FdDetailStopActivity.FdDetailStopActivityParam;
import com.bellenor.tt.transit.android.activity.FdDetailStopActivity.VehInfo;
import com.bellenor.tt.transit.android.activity.base.BaseDetailActivityScrollView;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.SnapshotsDb.ISnapshotsExtActivity;
import com.bellenor.tt.transit.android.db.SnapshotsDb.SnapshotBase;
import com.bellenor.tt.transit.android.db.SnapshotsDb.SnapshotBaseExt;
import com.bellenor.tt.transit.android.db.SnapshotsDb.SnapshotsStack;
import com.bellenor.tt.transit.android.fragment.BaseDetailMapFragment;
import com.bellenor.tt.transit.android.fragment.VehDetailMapFragment;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.view.PathSegment;
import com.bellenor.tt.transit.android.view.PathSegment.PathSegmentState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.joda.time.DateTime;

public class VehDetailActivity extends BaseDetailActivityScrollView implements ISnapshotsExtActivity, TaskInterfaces$ITaskResultListener {
	/**
	 * Used both to start the request and to recognise its completion; onTaskCompleted throws for
	 * any other task name.
	 */
	private static final String TASK_GET_VEH_PATH = "TASK_GET_VEH_PATH";
	/**
	 * Serves as the key for the intent extra and for the saved-instance bundle entry.
	 */
	public static final String BUNDLE_KEY = VehDetailActivity.class.getName();
	
	private GlobalContext gct;
	
	private VehDetailActivityParam activityParam;
	/**
	 * Stays null until a valid result arrives or is restored, so the menu and snapshot code check
	 * it before use.
	 */
	private CmnGroupFunc$GetVehPathResult result;
	/**
	 * Selects the direction: true reads getVehPathFw and false reads getVehPathBw. It starts from
	 * the launch parameter and flips when the opposite-direction menu item is used.
	 */
	private boolean fw;
	
	public static Intent createIntent(Context packageContext, SnapshotsStack parentStack, VehDetailActivityParam activityParam) {
		Intent i = new Intent(packageContext, VehDetailActivity.class);
		setParentStack(i, parentStack);
		i.putExtra(BUNDLE_KEY, activityParam);
		// FLAG_ACTIVITY_CLEAR_TOP makes Android finish the activities above an existing instance
		// of this activity in the task instead of stacking a second copy.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);		
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    activityParam = getIntent().getParcelableExtra(BUNDLE_KEY);
	    gct = GlobalContext.get();
	    // The intent value is only the start; a restored state below can replace it through
	    // setValidResult.
	    fw = activityParam.forward;

	    setContentBgColor(getResources().getColor(android.R.color.white));
	    
	    // After recreation the saved result is applied with forceRefresh and isTaskResult both
	    // true, so the views and map are rebuilt and the content is shown without a new request.
	    if (savedInstanceState != null) {
	    	SavedState savedState = (SavedState)savedInstanceState.getParcelable(BUNDLE_KEY);
	    	if (savedState.getResult() != null) {
	    		setValidResult(savedState.getResult(), savedState.getFw(), true, true);
	    	}
	    }
	    
	    // A request starts only when nothing was restored and the same task is not already
	    // pending, so one screen never runs two identical fetches.
	    if (result == null && !getTaskHandler().containsTask(TASK_GET_VEH_PATH)) {
	    	getTaskHandler().executeTask(TASK_GET_VEH_PATH, activityParam.param, null, true);
	    }
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
 	    // The result may still be null here; SavedState writes it as an optional object.
 	    outState.putParcelable(BUNDLE_KEY, new SavedState(result, fw));
	}	    

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.veh_detail_activity_menu, menu);
		
		// The item is visible and enabled only when a result exists and its backward path has at
		// least one stop.
		boolean optionEnabled = result != null && result.getVehPath().getVehPathBw() != null && result.getVehPath().getVehPathBw().getVehStopDirs().size() > 0;
		MenuItem menuItem = menu.findItem(R.id.opposite_dir);
		menuItem.setEnabled(optionEnabled);
		menuItem.setVisible(optionEnabled);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.opposite_dir:
			if (result != null) {
				gct.getAnalytics().sendEvent(getOptTrackScreenName(), "OnTap:SwitchDir", "", 0);
				// Picks the path for the direction the toggle would switch to. The switch is made
				// only if that path has stops. isTaskResult is false, so showContent is not called
				// again.
				CmnGroupFunc$VehPathDir vpd = fw ? result.getVehPath().getVehPathBw() : result.getVehPath().getVehPathFw(); // bude se prepinat
			    if (vpd != null && vpd.getVehStopDirs().size() > 0) {
			    	setValidResult(result, !fw, false, false);
			    }
			}
		    return true;
		}	    
		return super.onOptionsItemSelected(item);
	}

	@Override
	public SnapshotBase createSnapshot() {
		// Holds no SnapshotInfo, so a view built from this snapshot shows the fallback texts.
		return new Snapshot(new VehDetailActivityParam(activityParam.param, fw), null);
	}

	@Override
	public SnapshotBaseExt createSnapshotExtIfCan() {
		// The direction label is the name of the last stop in the current direction, the same text
		// the header shows. Without a result it returns null.
		if (result != null) {
			boolean dir = fw;
			
			CmnGroupFunc$VehPath vp = result.getVehPath();
			CmnGroupFunc$VehPathDir vpd = dir ? vp.getVehPathFw() : vp.getVehPathBw();
			return new Snapshot(new VehDetailActivityParam(activityParam.param, fw), 
					new SnapshotInfo(fw, result.getVehPath().getNameDetail().getName(), vpd.getVehStopDirs().get(vpd.getVehStopDirs().size() - 1).getGroupPoi().getName())); 
		}
		
		return null;	
	}
	
	@Override
	public void onTaskCompleted(String taskName, TaskInterfaces$ITaskResult taskResult, Bundle userData) {
		if (taskName.equals(TASK_GET_VEH_PATH)) {
			CmnGroupFunc$GetVehPathResult result = (CmnGroupFunc$GetVehPathResult)taskResult;
			if (result.isValidResult()) {
				// Keeps the current direction. Invalidating the menu lets onCreateOptionsMenu
				// check the opposite-direction item again now that a result exists.
				setValidResult(result, fw, false, true);
				supportInvalidateOptionsMenu();
			} else {
				// An invalid result only shows an error dialog; the result field and the views
				// stay as they were.
				getSimpleDialogs().showErrorMsg(gct, result, true);
			}
		} else {
			throw new RuntimeException("Not implemented");
		}		
	}
	
	@Override
	public BaseDetailMapFragment onCreateEmptyMapFragment(int fullScreenState) {
		return VehDetailMapFragment.newInstance(
				isSinglePaneMode(), isPreviewMode(), LocationUtils.getDefLocWithZoom(this, getMapFragment()).getCameraPosition(), fullScreenState
				);
	}

	@Override
	public void onMapDelayedCreated() {
		super.onMapDelayedCreated();
		// Rebuilds the header in full mode now that the map exists, then passes the path to the
		// map. This dereferences result, so it relies on a result already being set.
		setupHeader(result, fw, true, true);
		((VehDetailMapFragment)getMapFragment()).setVehPath(result, fw, false, true);		
	}

	/**
	 * Does nothing when the result is equal and the direction is the same, unless forceRefresh is
	 * set. For example, the menu toggle passes the same result with the opposite direction, so the
	 * views are rebuilt.
	 */
	private void setValidResult(final CmnGroupFunc$GetVehPathResult result, boolean fw, boolean forceRefresh, boolean isTaskResult) {
		if (!EqualsUtils.equalsCheckNull(this.result, result) || this.fw != fw || forceRefresh) {
			this.result = result;
			this.fw = fw;
			
			boolean shallShowMap = canShowMap(result, fw);
			
			// The large header is used only in single-pane mode when a map can be shown and either
			// the map-in-header preference is on or a map fragment already exists.
			setupHeader(result, fw, isSinglePaneMode() && shallShowMap && (gct.getSharedPrefDb().getMapInHeader() || getMapFragment() != null), shallShowMap);
			setupContent(result, fw);
			
			if (isTaskResult) {
				showContent(forceRefresh, shallShowMap);
			}
			
			// The map is updated only when a fragment exists; otherwise onMapDelayedCreated
			// supplies the path later.
			if (shallShowMap && getMapFragment() != null) {
				((VehDetailMapFragment)getMapFragment()).setVehPath(result, fw, forceRefresh, true);
			}
		}
	}

	private void setupHeader(final CmnGroupFunc$GetVehPathResult result, boolean fw, boolean fullMode, boolean canShowMap) {
		CmnGroupFunc$VehPath vp = result.getVehPath();
		
		// The frame is cleared first, so repeated calls replace the header instead of adding to
		// it.
		getHeaderFrame().removeAllViews();
		
		View view = LayoutInflater.from(this).inflate(fullMode ? R.layout.veh_detail_header : R.layout.veh_detail_header_small, getHeaderFrame());
		TextView txtIconTns = (TextView)view.findViewById(R.id.icon_tns);
		TextView txtVehName = (TextView)view.findViewById(R.id.veh_name);
		TextView txtVehDirName = (TextView)view.findViewById(R.id.veh_dir_name);
		
		if (!fullMode) {
			// text path
			final String[] tns = vp.getNameDetail().getName().split("\\n", 2);
			String tmpTns;
			tmpTns = CustomHtml.getPrimTripNameStyleTag(vp.getStyleDetail().isShowSecWithPrimText() ? vp.getNameDetail().getAbbrev() : "", 0, false, "");
			tmpTns += tns.length > 0 && tns[0].length() > 0 ? (CustomHtml.getHardSpaces2(2) + CustomHtml.getSecTripNameStyleTag(tns[0], 0, false)) : "";
			
			txtIconTns.setText(CustomHtml.fromHtmlWithCustomSpans(this, tmpTns, null, vp.getStyleDetail()));
			
			if (tns.length > 1 && tns[1].length() > 0) {
				tmpTns = CustomHtml.getSecTripNameStyleTag(tns[1], 0, false);
				txtVehName.setText(CustomHtml.fromHtmlWithCustomSpans(this, tmpTns, null, vp.getStyleDetail()));
			} else {
				txtVehName.setText("");
			}
		} else {
			// simple icon path		
			txtIconTns.setText(CustomHtml.fromSimpleTns(this, vp.getStyleDetail().isShowSecWithPrimText() ? vp.getNameDetail().getAbbrev() : "", false, vp.getStyleDetail(), ""));
			String tmpTns = CustomHtml.getSecTripNameStyleTag(vp.getNameDetail().getName(), 0, false);
			txtVehName.setText(CustomHtml.fromHtmlWithCustomSpans(this, fullMode ? tmpTns : tmpTns.replace('\n', ' '), null, vp.getStyleDetail()));
		}
		
		// vehicle dir name
		CmnGroupFunc$VehPathDir vpd = fw ? vp.getVehPathFw() : vp.getVehPathBw();
		// Takes the last stop of the chosen direction as its label; an empty stop list would throw
		// here.
		String dirName = vpd.getVehStopDirs().get(vpd.getVehStopDirs().size() - 1).getGroupPoi().getName();
		txtVehDirName.setText("\u21E8  " + dirName);
		
		// show map btn
		if (!fullMode) {
			// Only the small header layout is searched for this button.
			final Button btnShowMap = (Button)view.findViewById(R.id.btn_show_map);
			if (canShowMap && isSinglePaneMode() && !fullMode) {
				btnShowMap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The button hides itself on tap before the map is requested.
						btnShowMap.setVisibility(View.INVISIBLE);
						onBtnShowMapClick();
					}
				});		
			} else {
				btnShowMap.setVisibility(View.GONE);
			}
		}
	}	
	
	private void setupContent(final CmnGroupFunc$GetVehPathResult result, boolean fw) {
		LayoutInflater inflater = LayoutInflater.from(this);
		
		CmnGroupFunc$VehPath vp = result.getVehPath();
		// Uses the direction passed in, which setValidResult has just stored in the field as well.
		final CmnGroupFunc$VehPathDir vpd = fw ? vp.getVehPathFw() : vp.getVehPathBw();
		
		getContentFrame().removeAllViews();
		
		// States are computed once for the whole direction and read by the same index as the
		// stops, one per row.
		final PathSegmentState[] pathSegmentStates = PathSegment.calculatePathSegmentStates(vpd);
		for (int i = 0; i < vpd.getVehStopDirs().size(); i++) {
			final int vehStopDirInd = i;
			final CmnGroupFunc$VehStopDir vsd = vpd.getVehStopDirs().get(vehStopDirInd);

			View view = inflater.inflate(R.layout.veh_detail_row, getContentFrame(), false);
			
			PathSegment pathSegment = (PathSegment)view.findViewById(R.id.path_segment);
			TextView txtStopName = (TextView)view.findViewById(R.id.stop_name);

			pathSegment.setState(pathSegmentStates[i]);
			pathSegment.setColor(result.getVehPath().getStyleDetail().getLineFillColor());
			
			txtStopName.setText(vsd.getGroupPoi().getName());
			
			// The listener captures the direction in effect when the rows were built; switching
			// direction rebuilds all rows anyway.
			final boolean fwF = fw;
			view.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The row does nothing unless checkCanUseAppFeature accepts this activity
					// together with the value 4L.
					if (gct.checkCanUseAppFeature(VehDetailActivity.this, 4L)) {
						// Builds a departure query for this stop from the current time. The
						// vehicle stop direction id carries the vehicle id, the stop's poi id, its
						// stop index, and 0 when the direction flag is true or 1 when it is false.
						CmnFindDeparturesAlg$FdFindDeparturesParam fdfap = gct.getFactory().createFdFindDeparturesParam(
						gct.getFactory().createFdAlgId(result.getParam().getGroupId()), 
						vsd.getGroupPoi().getPlaceId(), null, LocPoint.INVALID, new DateTime(), false, true, 
						new CmnFindDeparturesAlg$FdVehStopDirId(result.getVehPath().getVehId(), vsd.getGroupPoi().getGroupPoiId().getPoiId(), vsd.getVehStopInd(), fwF ? 0 : 1), false);
					
						VehInfo vehInfo = FdDetailStopActivity.createVehInfo(result, fwF, vehStopDirInd);
						
						FdDetailStopActivityParam activityParam = new FdDetailStopActivityParam(fdfap, 
							vsd.getGroupPoi().getName(), fwF ? vehInfo.getDirFw() : vehInfo.getDirBw(), LocationUtils.getDefLocWithZoom(v.getContext(), 
							getMapFragment()), vehInfo);
						
						// The parent stack is cloned with this screen's snapshot added, so going
						// back can rebuild this screen with the same parameter and direction.
						startActivity(FdDetailStopActivity.createIntent(v.getContext(), getParentStack().cloneWith(createSnapshot()), activityParam));				
					}
				}
			});
						
			getContentFrame().addView(view);
		}
	}

	
	/**
	 * Requires a non-null path with at least two stops, valid locations for the first and last
	 * stop, and Google Play services reporting SUCCESS. For example, a single-stop direction
	 * returns false and no map is shown.
	 */
	private boolean canShowMap(CmnGroupFunc$GetVehPathResult result, boolean fw) {
		CmnGroupFunc$VehPath vp = result.getVehPath();
		CmnGroupFunc$VehPathDir vpd = fw ? vp.getVehPathFw() : vp.getVehPathBw();
		
		return vpd != null && vpd.getVehStopDirs().size() >= 2 && 
			vpd.getVehStopDirs().get(0).getGroupPoi().getLocPoint().isValid() &&
			vpd.getVehStopDirs().get(vpd.getVehStopDirs().size() - 1).getGroupPoi().getLocPoint().isValid() &&
			GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}	
	
	/**
	 * Carries the result and direction across activity recreation; the result may be null.
	 */
	public static class SavedState extends ApiBase$ApiParcelable {	
		private final CmnGroupFunc$GetVehPathResult result;
		private final boolean fw;
		
		public SavedState(CmnGroupFunc$GetVehPathResult result, boolean fw) {
			this.result = result;
			this.fw = fw;
		}

		public static final ApiBase$ApiCreator<SavedState> CREATOR = 
			new ApiBase$ApiCreator<SavedState>() {
				public SavedState create(ApiDataIO$ApiDataInput di) {
					return new SavedState(di);
				}

				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
			};
					
		public SavedState(ApiDataIO$ApiDataInput di) {
			// Fields must be read in the same order that save writes them: the optional result
			// first, then the flag.
			result = di.readOptObject(CmnGroupFunc$GetVehPathResult.CREATOR);
			fw = di.readBoolean();
		}
		
		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.writeOpt(result, flags);
			output.write(fw);
		}
		
		public CmnGroupFunc$GetVehPathResult getResult() {
			return result;
		}
		
		public boolean getFw() {
			return fw;
		}
	}	
	
	/**
	 * Holds the display texts for a snapshot row: the vehicle name and the last-stop direction
	 * label.
	 */
	public static class SnapshotInfo extends ApiBase$ApiParcelable {	
		public final boolean forward;
		public final String vehName;
		public final String dirName;
		
		public SnapshotInfo(boolean forward, String vehName, String dirName) {
			this.forward = forward;
			this.vehName = vehName;
			this.dirName = dirName;
		}

		public static final ApiBase$ApiCreator<SnapshotInfo> CREATOR = 
				new ApiBase$ApiCreator<SnapshotInfo>() {
					public SnapshotInfo create(ApiDataIO$ApiDataInput di) {
						return new SnapshotInfo(di);
					}

					public SnapshotInfo[] newArray(int size) {
						return new SnapshotInfo[size];
					}
				};
						
		/**
		 * The read order matches save: flag, vehicle name, then direction name.
		 */
		public SnapshotInfo(ApiDataIO$ApiDataInput di) {
			forward = di.readBoolean();
			vehName = di.readString();
			dirName = di.readString();
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.write(forward);
			output.write(vehName);
			output.write(dirName);			
		}
	}	
	
	/**
	 * The launch parameter, made of the path request and the initial direction.
	 */
	public static class VehDetailActivityParam extends ApiBase$ApiParcelable {	
		public final CmnGroupFunc$GetVehPathParam param;
		public final boolean forward;
		
		public VehDetailActivityParam(CmnGroupFunc$GetVehPathParam param, boolean forward) {
			this.param = param;
			this.forward = forward;
		}

		public static final ApiBase$ApiCreator<VehDetailActivityParam> CREATOR = 
				new ApiBase$ApiCreator<VehDetailActivityParam>() {
					public VehDetailActivityParam create(ApiDataIO$ApiDataInput di) {
						return new VehDetailActivityParam(di);
					}

					public VehDetailActivityParam[] newArray(int size) {
						return new VehDetailActivityParam[size];
					}
				};
						
		public VehDetailActivityParam(ApiDataIO$ApiDataInput di) {
			// The param is written with its name, so it is read back generically and cast.
			param = (CmnGroupFunc$GetVehPathParam)di.readParcelableWithName();
			forward = di.readBoolean();
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.writeWithName(param, flags);
			output.write(forward);			
		}		
	}
	
	/**
	 * A back-stack entry that can recreate this screen; optInfo is null when the snapshot came
	 * from createSnapshot.
	 */
	private static class Snapshot extends SnapshotBaseExt {		
		public final VehDetailActivityParam param;
		public final SnapshotInfo optInfo;

		public Snapshot(VehDetailActivityParam param, SnapshotInfo optInfo) {
			this.param = param;
			this.optInfo = optInfo;
		}

		public static final ApiBase$ApiCreator<Snapshot> CREATOR = new ApiBase$ApiCreator<Snapshot>() {
			public Snapshot create(ApiDataIO$ApiDataInput di) { return new Snapshot(di); }
			public Snapshot[] newArray(int size) { return new Snapshot[size]; }
		};
		
		public Snapshot(ApiDataIO$ApiDataInput di) {
			this.param = di.readObject(VehDetailActivityParam.CREATOR);
			this.optInfo = di.readOptObject(SnapshotInfo.CREATOR);
		}		

		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			// The param is written as a required object and optInfo as an optional one, matching
			// the constructor that reads them.
			output.write(param, flags);
			output.writeOpt(optInfo, flags);
		}

		@Override
		public Intent createIntent(Context packageContext, SnapshotsStack parentStack) {
			// Reopens this activity through the same factory, so the same flags and extra key
			// apply.
			return VehDetailActivity.createIntent(packageContext, parentStack, param);
		}
		
		@Override
		public View createSnapshotView(Context context, ViewGroup parent) {
			View v = LayoutInflater.from(context).inflate(R.layout.veh_detail_snapshot, parent, false);
			TextView txtLine = (TextView)v.findViewById(R.id.txt_line);
			TextView txtDir = (TextView)v.findViewById(R.id.txt_dir);
			// Without info the row falls back to fixed placeholder texts.
			txtLine.setText(optInfo != null ? optInfo.vehName : "Unknown line");
			txtDir.setText(optInfo != null ? optInfo.dirName : "Unknown direction");
			return v;
		}
	}	
	
	/**
	 * This name is also the screen name sent with the direction-switch analytics event.
	 */
	@Override
	public String getOptTrackScreenName() { return "VehDetail"; }
}
