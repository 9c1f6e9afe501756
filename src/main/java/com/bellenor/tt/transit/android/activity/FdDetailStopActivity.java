/*
 * Shows departures or arrivals for one stop. The activity holds an FdDetailStopActivityParam and
 * gives a core param derived from it to a headless FdDeparturesCoreFragment, which does the
 * listing. It also runs a batch task that loads place descriptions for the stop and the optional
 * direction, and these feed the header and the map. Menu actions and the date picker each build a
 * new param with clone and send it through changeParam. changeParam cancels the pending lookup,
 * fetches the place again only when an id changes, and pushes the new core param. SavedState keeps
 * param, place and dir across recreation, and snapshots store the param moved to the first visible
 * trip time.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon$BatchTaskParam;
import com.bellenor.liban.task.TaskCommon$BatchTaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetPlaceDescParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetPlaceDescResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetVehPathResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehPathDir;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehStopDir;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IGroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.activity.base.BaseDetailActivityListView;
import com.bellenor.tt.transit.android.common.CommonClasses$LocWithZoom;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.dialog.DateTimePickerDialog;
import com.bellenor.tt.transit.android.fragment.BaseDetailMapFragment;
import com.bellenor.tt.transit.android.fragment.BaseMapFragment;
import com.bellenor.tt.transit.android.fragment.FdDeparturesCoreFragment;
import com.bellenor.tt.transit.android.fragment.FdDetailMapFragment;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

/**
 * Mutable state is activityParam, place and dir. place and dir stay null until the find-place task
 * completes or they are restored from saved state. Code such as onMapDelayedCreated reads them
 * directly as fields.
 */
public class FdDetailStopActivity extends BaseDetailActivityListView implements SnapshotsDb.ISnapshotsExtActivity,
		TaskInterfaces$ITaskResultListener, DateTimePickerDialog.OnDateTimePickerDialogDoneListener, FdDeparturesCoreFragment.FdDeparturesCoreFragmentOwner
{	
	public static final String TAG = FdDetailStopActivity.class.getName();
	
	/**
	 * Task name for the single batch lookup. onCreate checks it so that recreation while the task
	 * runs does not start a second lookup, and changeParam cancels it before starting a new one.
	 */
	private static final String TASK_BATCH_FIND_PLACE = "TASK_BATCH_FIND_PLACE";
	/**
	 * Extras key that carries whether the finished lookup should also call showContent. It travels
	 * with the task, so the value at completion matches the request that started it.
	 */
	private static final String BUNDLE_SHOW_CONTENT = "BUNDLE_SHOW_CONTENT";
	
	private FdDetailStopActivityParam activityParam;
	
	private GlobalContext gct;
	private FdDeparturesCoreFragment coreFragment;
	
	/**
	 * Loaded descriptions of the stop and of the optional direction target. dir stays null when
	 * the param has no dir id.
	 */
	private CmnPlaces$IPlaceDesc place, dir;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Stop the window from filling the background
        getWindow().setBackgroundDrawable(null);
     
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The dividers are transparent with zero height, horizontal padding comes from the card
        // dimensions, and clipToPadding is false so rows scroll into the bottom padding instead of
        // being cut off at it.
        ListView lv = getListView();
        Resources res = getResources();
        
        lv.setDrawSelectorOnTop(true);
        lv.setSelector(R.drawable.list_selector_holo_light_border_hor);
        lv.setDivider(res.getDrawable(android.R.color.transparent));
        lv.setDividerHeight(0);
        lv.setFooterDividersEnabled(false);
        lv.setHeaderDividersEnabled(false);
        lv.setPadding(res.getDimensionPixelOffset(R.dimen.card_out_hor_padding), 0,
        		res.getDimensionPixelOffset(R.dimen.card_out_hor_padding),
        		res.getDimensionPixelOffset(R.dimen.card_out_vert_padding_bottom));
        lv.setClipToPadding(false);
        lv.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Blocking descendant focus keeps child views of a row from taking focus, so the row's own
        // selector (drawn on top) handles selection.
        lv.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        
		// A blank header, as tall as the top card padding plus dp4, pushes the first card down.
		// Passing false as isSelectable keeps it from reacting to taps.
		View headerPadding = new View(this);
		headerPadding.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				res.getDimensionPixelOffset(R.dimen.card_out_vert_padding_top) + 
				res.getDimensionPixelOffset(R.dimen.dp4)));
        lv.addHeaderView(headerPadding, null, false);
        
        // gct must be set before setResult runs, because setResult reads shared preferences
        // through it.
        gct = GlobalContext.get(this);
        // On recreation the saved param replaces the intent extra. If a place had already loaded,
        // the header is rebuilt from the saved place and dir with restored set to true and content
        // shown, so no new lookup starts.
        if (savedInstanceState != null) {
        	SavedState savedState = savedInstanceState.getParcelable(TAG);
        	activityParam = savedState.getParam();
        	if (savedState.getPlace() != null)
        		setResult(true, savedState.getPlace(), savedState.getDir(), true);
        } else {
        	// On first start the param comes from the extra keyed by the param class name, the
        	// same key createIntent writes.
        	activityParam = getIntent().getParcelableExtra(FdDetailStopActivityParam.class.getName());
        }
        
        // The lookup starts only when no place is known and the task handler has no such task
        // running. Its result arrives in onTaskCompleted with showContent set to true.
        if (place == null && !getTaskHandler().containsTask(TASK_BATCH_FIND_PLACE)) {
        	executeFindPlace(true);
        }
        
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft;
        
        // After recreation the fragment is found by tag and reused. A found fragment gets no param
        // here; only a newly created one is given the param built from activityParam.
        coreFragment = (FdDeparturesCoreFragment)fm.findFragmentByTag(FdDeparturesCoreFragment.FRAGMENT_TAG);
        
		if (coreFragment == null) {
			coreFragment = FdDeparturesCoreFragment.newInstance();
			coreFragment.setParam(activityParam.createCoreParam(), true);

			ft = fm.beginTransaction();			
			// The fragment is added without a container id, so it gets no view slot in this
			// layout.
			ft.add(coreFragment, FdDeparturesCoreFragment.FRAGMENT_TAG);
			ft.commit();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the param with the current place and dir. Both may still be null if the lookup has
		// not finished, which is why SavedState writes them as optional values.
		outState.putParcelable(TAG, new SavedState(activityParam, place, dir));
	}

	/**
	 * Bundle state for recreation. The input constructor must read in the same order save writes:
	 * param, then optional place, then optional dir.
	 */
	public static class SavedState extends ApiBase$ApiParcelable {
		public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>() {
			public SavedState create(ApiDataIO$ApiDataInput in) { return new SavedState(in); }
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};
		
		private final FdDetailStopActivityParam param;
		private final CmnPlaces$IPlaceDesc place;
		private final CmnPlaces$IPlaceDesc dir;
		
		public SavedState(FdDetailStopActivityParam param, CmnPlaces$IPlaceDesc place, CmnPlaces$IPlaceDesc dir) {
			this.param = param;
			this.place = place;
			this.dir = dir;
		}
		public SavedState(ApiDataIO$ApiDataInput in) {			
			param = in.readObject(FdDetailStopActivityParam.CREATOR);
			place = (CmnPlaces$IPlaceDesc)in.readOptParcelableWithName();
			dir = (CmnPlaces$IPlaceDesc)in.readOptParcelableWithName();
		}
		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags) {			
			out.write(param, flags);
			out.writeOptWithName(place, flags);
			out.writeOptWithName(dir, flags);
		}
		
		public FdDetailStopActivityParam getParam() { return param; }
		public CmnPlaces$IPlaceDesc getPlace() { return place; }
		public CmnPlaces$IPlaceDesc getDir() { return dir; }
	}
	
	/**
	 * Stores place and dir, then builds the header. The large header is used only when a map can
	 * be shown, the activity is in single-pane mode, and either the preference asks for the map in
	 * the header or a map fragment already exists. Example: single pane, Play services available,
	 * preference off and no map fragment gives a small header with a show-map button. showContent
	 * is false for a lookup started by changeParam after a place was already shown.
	 */
	private void setResult(boolean restored, CmnPlaces$IPlaceDesc place, CmnPlaces$IPlaceDesc dir, boolean showContent) {
		this.place = place;
		this.dir = dir;
		
		boolean canShowMap = canShowMap(place);
		setupHeader(place, dir, canShowMap && isSinglePaneMode() && (gct.getSharedPrefDb().getMapInHeader() || getMapFragment() != null), canShowMap);
		
        if (showContent)
			showContent(restored, canShowMap);

		// The map moves to the new place only when canShowMap holds and a map fragment exists.
		if (canShowMap && getMapFragment() != null) {
			((FdDetailMapFragment)getMapFragment()).setPlace(place, activityParam.getParam().getCurrentLocPoint(), false, true);
		}
	}
	
	/**
	 * Equal params return early, so picking the same value again does nothing. Otherwise a running
	 * lookup is cancelled first, so a late result for the old ids cannot overwrite the header.
	 */
	private void changeParam(FdDetailStopActivityParam newParam) {
		if (EqualsUtils.equalsCheckNull(activityParam, newParam))
			return;
		
		getTaskHandler().cancelTask(TASK_BATCH_FIND_PLACE);
		
		FdDetailStopActivityParam oldParam = activityParam;
		this.activityParam = newParam;
		
		// The place and direction are fetched again when one of the three ids changes, or when no
		// place has been loaded yet. Otherwise a new time or an arrivals/departures switch keeps
		// the current header.
		if (place == null
				|| !EqualsUtils.equalsCheckNull(oldParam.getParam().getPlaceId(), newParam.getParam().getPlaceId())
				|| !EqualsUtils.equalsCheckNull(oldParam.getParam().getDirId(), newParam.getParam().getDirId())
				|| !EqualsUtils.equalsCheckNull(oldParam.getParam().getVehStopDirId(), newParam.getParam().getVehStopDirId()))
			executeFindPlace(place == null);
		// The core fragment always receives the new param, even when the header is kept.
		coreFragment.setParam(newParam.createCoreParam(), true);

		// The menu is rebuilt because the visible mode item and the opposite-direction item depend
		// on the param.
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * Builds a batch with one place request for the stop, plus a second request for the direction
	 * only when a dir id is set. onTaskCompleted relies on this order: result 0 is the stop and
	 * result 1 is the direction. Both requests use the algorithm's group id and the current
	 * location.
	 */
	private void executeFindPlace(boolean showContent) {
		CmnFindDeparturesAlg$FdFindDeparturesParam findDepParam = activityParam.getParam();
		CmnGroupFunc$GetPlaceDescParam placeParam = gct.getFactory().createGetPlaceDescParam(findDepParam.getFdAlgId().getGroupId(), findDepParam.getPlaceId(), findDepParam.getCurrentLocPoint());

		TaskCommon$BatchTaskParam param = activityParam.getParam().getDirId() == null
				? new TaskCommon$BatchTaskParam(ImmutableList.of(placeParam))
				: new TaskCommon$BatchTaskParam(ImmutableList.of(placeParam,
							gct.getFactory().createGetPlaceDescParam(findDepParam.getFdAlgId().getGroupId(), findDepParam.getDirId(), findDepParam.getCurrentLocPoint())
						));
		
		Bundle extras = new Bundle();
		extras.putBoolean(BUNDLE_SHOW_CONTENT, showContent);
		
		getTaskHandler().executeTask(TASK_BATCH_FIND_PLACE, param, extras, true);
	}
	
	/**
	 * Returns false when the place's location, resolved against the current location, equals
	 * LocPoint.INVALID, or when Play services does not report SUCCESS.
	 */
	private boolean canShowMap(CmnPlaces$IPlaceDesc place) {
		LocPoint locPoint = place.getLocPoint(activityParam.getParam().getCurrentLocPoint());
		return !LocPoint.INVALID.equals(locPoint) && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}
	
	
	/**
	 * Clears the header frame and inflates the large layout (vertical) or the small layout
	 * (horizontal) into it. text1 gets the place name and text2 gets styled HTML.
	 */
	private void setupHeader(final CmnPlaces$IPlaceDesc place, CmnPlaces$IPlaceDesc dir, boolean largeView, boolean canShowMap) {
		getHeaderFrame().removeAllViews();
		getHeaderFrame().setOrientation(largeView ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		
        View viewHeader = getLayoutInflater().inflate(largeView ? R.layout.fd_detail_header : R.layout.fd_detail_header_small, getHeaderFrame());
        
        TextView txtHdr1 = (TextView)viewHeader.findViewById(R.id.text1);
        TextView txtHdr2 = (TextView)viewHeader.findViewById(R.id.text2);
		
        txtHdr1.setText(place.getName(gct));
        
        Resources res = getResources();
        // descArrow is a prefix character followed by two hard spaces. It is used only when there
        // is vehicle info or a direction; otherwise it is empty.
        String descArrow = activityParam.getOptVehInfo() != null || dir != null ? ("\u21e8" + CustomHtml.getHardSpaces2(2)) : "";
        
        // With vehicle info, text2 shows the styled line name, a line break, then a bold,
        // tertiary-coloured terminal. That terminal is dirBw when the veh stop dir id has trip dir
        // 1, and dirFw otherwise, including when there is no veh stop dir id. The style getter
        // returns the line style for every index.
        if (activityParam.getOptVehInfo() != null) {
            txtHdr2.setText(CustomHtml.fromHtmlWithCustomSpans(FdDetailStopActivity.this,
            		CustomHtml.getPrimTripNameStyleTag(activityParam.getOptVehInfo().getName(), 0, false, "")
            		+ "<BR />"
            		+ CustomHtml.getFontColorTag(CustomHtml.getBoldTag(descArrow + (activityParam.getParam().getVehStopDirId() != null && activityParam.getParam().getVehStopDirId().getTripDir() == 1 ? activityParam.getOptVehInfo().getDirBw() : activityParam.getOptVehInfo().getDirFw())),
            				res.getColor(R.color.text_tertiary)),
            		null,
            		new CustomHtml.TripNameStyleGetter() {
						public CmnTrips$TripNameStyle getTripNameStyle(int index) { return activityParam.getOptVehInfo().getStyle(); }
            		}));
        } else {
            // Without vehicle info, text2 shows an optional bold direction line followed by the
            // place's POI description. The style getter maps index 0 to the place's own style and
            // any index i above 0 to the style of POI vehicle i-1.
            txtHdr2.setText(CustomHtml.fromHtmlWithCustomSpans(FdDetailStopActivity.this, 
            		(dir != null ? (descArrow + CustomHtml.getFontColorTag(CustomHtml.getBoldTag(dir.getName(gct)), res.getColor(R.color.text_tertiary)) + "<BR />") : descArrow)
            		+ CustomHtml.getPoiDescHtml(place, 0, true, true),
            		null,
            		new CustomHtml.TripNameStyleGetter() {
						public CmnTrips$TripNameStyle getTripNameStyle(int index) { return index == 0 ? place.getTns(gct) : place.getPoiVehicles().get(index - 1).getStyle(); }
            		}));
        }

        // Only the small header has a show-map button. It is wired when a map can be shown in
        // single-pane mode; otherwise it is set to GONE so it takes no space. A click makes it
        // INVISIBLE, keeping its space, before calling onBtnShowMapClick.
        if (!largeView) {
	        final Button btnShowMap = (Button)viewHeader.findViewById(R.id.btn_show_map);
	        if (canShowMap && isSinglePaneMode()) {
		        ((LinearLayout)viewHeader.findViewById(R.id.buttons_panel)).setGravity(Gravity.TOP);
	        	btnShowMap.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						btnShowMap.setVisibility(View.INVISIBLE);
						onBtnShowMapClick();
					}
	        	});
	        } else {
	        	btnShowMap.setVisibility(View.GONE);
	        }
        }
	}
	
	/**
	 * Builds the param for snapshots. If the core fragment reports the first visible trip time,
	 * this returns a copy with the query's time moved to that time and the map location taken from
	 * LocationUtils, keeping the names and vehicle info. Otherwise it returns the current param
	 * unchanged.
	 */
	private FdDetailStopActivityParam createCurrState() {
		if (coreFragment != null) {
			DateTime coreFirstTripDateTime = coreFragment.tryGetFirstVisibleTripDateTime();
			
			if (coreFirstTripDateTime != null)
				return new FdDetailStopActivityParam(activityParam.getParam().clone(gct.getFactory(), coreFirstTripDateTime), activityParam.getPlaceName(),
						activityParam.getDirNameIfAny(), LocationUtils.getDefLocWithZoom(this, getOptMapFragment(), activityParam.getDefLocWithZoom()), activityParam.getOptVehInfo());
		}
		
		return activityParam;
	}
	

	// Public static methods
	public static Intent createIntent(Context context, SnapshotsDb.SnapshotsStack parentStack, FdDetailStopActivityParam createParam) {
		// The parent snapshot stack is stored on the intent. FLAG_ACTIVITY_CLEAR_TOP makes Android
		// finish the activities above an existing instance of this activity in the task instead of
		// stacking another one.
		Intent intent = new Intent(context, FdDetailStopActivity.class);
		BaseActivity.setParentStack(intent, parentStack);
		intent.putExtra(FdDetailStopActivityParam.class.getName(), createParam);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	
	/**
	 * stopIndex indexes the stop list of the chosen direction. The opposite-direction place id is
	 * the first stop in the other path with the same vehStopInd, or null when none matches.
	 * Example: isForwardDir true, stopIndex 3, and that stop has vehStopInd 7. Then placeIdFw is
	 * stop 3's POI id, and the backward stop with vehStopInd 7 supplies placeIdBw.
	 */
	public static VehInfo createVehInfo(CmnGroupFunc$GetVehPathResult result, boolean isForwardDir, int stopIndex) {
		CmnGroupFunc$VehPathDir vehPathFw = result.getVehPath().getVehPathFw();
        CmnGroupFunc$VehPathDir vehPathBw = result.getVehPath().getVehPathBw();
        CmnGroupFunc$VehPathDir ourVehPath = isForwardDir ? vehPathFw : vehPathBw;
		
		// Find the stop and, if possible, the same stop in the opposite direction
		CmnGroupFunc$VehStopDir ourStop = ourVehPath.getVehStopDirs().get(stopIndex);
        CmnPlaces$IGroupPoiId placeIdFw = null, placeIdBw = null;
        String dirFw = null, dirBw = null;
    	// zjistim place Id
		placeIdFw = isForwardDir ? ourStop.getGroupPoi().getGroupPoiId() : null;
        placeIdBw = !isForwardDir ? ourStop.getGroupPoi().getGroupPoiId() : null;
        // If the opposite path has a stop with the same stop index, take its place id too
        CmnGroupFunc$VehPathDir outerDirVehPath = isForwardDir ? vehPathBw : vehPathFw;
        for (CmnGroupFunc$VehStopDir outerDirItem : outerDirVehPath.getVehStopDirs())
        	if (outerDirItem.getVehStopInd() == ourStop.getVehStopInd()) {
        		if (isForwardDir)
        			placeIdBw = outerDirItem.getGroupPoi().getGroupPoiId();
        		else
        			placeIdFw = outerDirItem.getGroupPoi().getGroupPoiId();
        		break;
        	}
        
        // Each terminal is the name of the last stop in its path. dirBw is null when the backward
        // path is empty, while the forward path is indexed without a size check.
        dirFw = vehPathFw.getVehStopDirs().get(vehPathFw.getVehStopDirs().size() - 1).getGroupPoi().getName();
		dirBw = vehPathBw.getVehStopDirs().size() > 0 ? vehPathBw.getVehStopDirs().get(vehPathBw.getVehStopDirs().size() - 1).getGroupPoi().getName() : null;
       
		return new VehInfo(result.getVehPath().getNameMap(), result.getVehPath().getStyleMap(), placeIdFw, placeIdBw, dirFw, dirBw);
	}
	
	
	
	
	
	/**
	 * Both snapshot methods return the same kind of Snapshot built from createCurrState.
	 */
	@Override
	public SnapshotsDb.SnapshotBase createSnapshot() {
		return new Snapshot(createCurrState());
	}
	@Override
	public SnapshotsDb.SnapshotBaseExt createSnapshotExtIfCan() {
		return new Snapshot(createCurrState());
	}
	
	/**
	 * Serializes only the param. createIntent reopens this activity with it, and
	 * createSnapshotView fills the line, stop, direction and time rows.
	 */
	private static class Snapshot extends SnapshotsDb.SnapshotBaseExt {
		public static final ApiBase$ApiCreator<Snapshot> CREATOR = new ApiBase$ApiCreator<Snapshot>() {
			public Snapshot create(ApiDataIO$ApiDataInput in) { return new Snapshot(in); }
			public Snapshot[] newArray(int size) { return new Snapshot[size]; }
		};
		
    	public final FdDetailStopActivityParam param;
    	
    	public Snapshot(FdDetailStopActivityParam param) {
    		this.param = param;
    	}
    	public Snapshot(ApiDataIO$ApiDataInput in) {    		
			param = in.readObject(FdDetailStopActivityParam.CREATOR);
    	}

		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags) {
			out.write(param, flags);
		}
		
		@Override
		public Intent createIntent(Context context, SnapshotsDb.SnapshotsStack parentStack) {
			return FdDetailStopActivity.createIntent(context, parentStack, param);
		}

		@Override
		public View createSnapshotView(Context context, ViewGroup parent) {
			View ret = LayoutInflater.from(context).inflate(R.layout.fd_detail_stop_snapshot, parent, false);
			
			TextView txtLine = (TextView)ret.findViewById(R.id.txt_line),
					txtStop = (TextView)ret.findViewById(R.id.txt_stop),
					txtDir = (TextView)ret.findViewById(R.id.txt_dir),
					txtTime = (TextView)ret.findViewById(R.id.txt_time);
		    
			// Missing line or direction rows are removed from their parent rather than hidden, so
			// they leave no gap.
			if (param.getOptVehInfo() != null)
				txtLine.setText(param.getOptVehInfo().getName());
			else
				((ViewGroup)txtLine.getParent()).removeView(txtLine);
				
			txtStop.setText(param.getPlaceName());
			if (!TextUtils.isEmpty(param.getDirNameIfAny()))
				txtDir.setText(param.getDirNameIfAny());
			else
				((ViewGroup)txtDir.getParent()).removeView(txtDir);
			
			// The time row shows the arrivals or departures label followed by the formatted start
			// date and time of the query.
			txtTime.setText(context.getString(param.getParam().getArrivals() ? R.string.arrivals : R.string.departures) + ": " + TimeAndDistanceUtils.getDateTimeToString(context, param.getParam().getStartDateTime()));
			return ret;
		}
	}
	
	/**
	 * Immutable screen input. param is the find-departures query, placeName and dirNameIfAny are
	 * display names, defLocWithZoom is the initial map camera, and optVehInfo is null unless the
	 * screen is opened for a line. save and the input constructor must keep the same field order.
	 */
	public static class FdDetailStopActivityParam extends ApiBase$ApiParcelable {
		public static final ApiBase$ApiCreator<FdDetailStopActivityParam> CREATOR = new ApiBase$ApiCreator<FdDetailStopActivityParam>() {
			public FdDetailStopActivityParam create(ApiDataIO$ApiDataInput in) { return new FdDetailStopActivityParam(in); }
			public FdDetailStopActivityParam[] newArray(int size) { return new FdDetailStopActivityParam[size]; }
		};
		
		private final CmnFindDeparturesAlg$FdFindDeparturesParam param;
		private final String placeName;
		private final String dirNameIfAny;
		private final CommonClasses$LocWithZoom defLocWithZoom; 
		private final VehInfo optVehInfo;
		
		public FdDetailStopActivityParam(CmnFindDeparturesAlg$FdFindDeparturesParam param, String placeName, String dirNameIfAny, CommonClasses$LocWithZoom defLocWithZoom, VehInfo optVehInfo) {
			this.param = param;
			this.placeName = placeName;
			this.dirNameIfAny = dirNameIfAny;
			this.defLocWithZoom = defLocWithZoom;
			this.optVehInfo = optVehInfo;
		}
		public FdDetailStopActivityParam(ApiDataIO$ApiDataInput in) {			
			param = (CmnFindDeparturesAlg$FdFindDeparturesParam)in.readParcelableWithName();
			placeName = in.readString();
			dirNameIfAny = in.readString();
			defLocWithZoom = in.readObject(CommonClasses$LocWithZoom.CREATOR);
			// optVehInfo uses the optional read/write pair, so null survives a round trip. The
			// strings use plain write and readString.
			optVehInfo = in.readOptObject(VehInfo.CREATOR);
		}
		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags) {
			out.writeWithName(param, flags);
			out.write(placeName);
			out.write(dirNameIfAny);
			out.write(defLocWithZoom, flags);
			out.writeOpt(optVehInfo, flags);
		}
		
		public CmnFindDeparturesAlg$FdFindDeparturesParam getParam() { return param; }
		public String getPlaceName() { return placeName; }
		public String getDirNameIfAny() { return dirNameIfAny; }
		public CommonClasses$LocWithZoom getDefLocWithZoom() { return defLocWithZoom; }
		public VehInfo getOptVehInfo() { return optVehInfo; }
		
		/**
		 * Replaces the query and the names but keeps the map camera and vehicle info.
		 */
		public FdDetailStopActivityParam clone(CmnFindDeparturesAlg$FdFindDeparturesParam newParam, String newPlaceName, String newDirNameIfAny) {
			return new FdDetailStopActivityParam(newParam, newPlaceName, newDirNameIfAny, defLocWithZoom, optVehInfo);
		}
		
		/**
		 * Passes an empty line name when there is no vehicle info.
		 */
		public FdDeparturesCoreFragment.FdDeparturesCoreFragmentParam createCoreParam() {
			return new FdDeparturesCoreFragment.FdDeparturesCoreFragmentParam(param, placeName, dirNameIfAny, optVehInfo != null ? optVehInfo.getName() : "", null);
		}
	}
	
	/**
	 * Line data for the header and the opposite-direction switch. placeIdFw or placeIdBw is null
	 * when the stop has no match in that direction. dirBw is serialized as optional and dirFw as
	 * required.
	 */
	public static class VehInfo extends ApiBase$ApiParcelable {
		public static final ApiBase$ApiCreator<VehInfo> CREATOR = new ApiBase$ApiCreator<VehInfo>() {
			public VehInfo create(ApiDataIO$ApiDataInput in) { return new VehInfo(in); }
			public VehInfo[] newArray(int size) { return new VehInfo[size]; }
		};
		
		private final String name;
		private final CmnTrips$TripNameStyle style;
		private final CmnPlaces$IGroupPoiId placeIdFw; /* nemusi mit protejsek */
		private final CmnPlaces$IGroupPoiId placeIdBw; /* nemusi mit protejsek */
		private final String dirFw;
		private final String dirBw;
		
		public VehInfo(String name, CmnTrips$TripNameStyle style, CmnPlaces$IGroupPoiId placeIdFw, CmnPlaces$IGroupPoiId placeIdBw, String dirFw, String dirBw) {
			this.name = name;
			this.style = style;
			this.placeIdFw = placeIdFw;
			this.placeIdBw = placeIdBw;
			this.dirFw = dirFw;
			this.dirBw = dirBw;
		}
		public VehInfo(ApiDataIO$ApiDataInput in) {			
			name = in.readString();
			style = in.readObject(CmnTrips$TripNameStyle.CREATOR);
			placeIdFw = (CmnPlaces$IGroupPoiId)in.readOptParcelableWithName();
			placeIdBw = (CmnPlaces$IGroupPoiId)in.readOptParcelableWithName();
			dirFw = in.readString();
			dirBw = in.readOptString();
		}
		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags) {			
			out.write(name);
			out.write(style, flags);
			out.writeOptWithName(placeIdFw, flags);
			out.writeOptWithName(placeIdBw, flags);
			out.write(dirFw);
			out.writeOpt(dirBw);
		}
		
		public String getName() { return name; }
		public CmnTrips$TripNameStyle getStyle() { return style; }
		public CmnPlaces$IGroupPoiId getPlaceIdFw() { return placeIdFw; }
		public CmnPlaces$IGroupPoiId getPlaceIdBw() { return placeIdBw; }
		public String getDirFw() { return dirFw; }
		public String getDirBw() { return dirBw; }
	}
	
	
	// Overrided methods
	@Override
	public String getOptTrackScreenName() {
		return "FdDetail";
	}

	@Override
	public void setupListViewForDepartures() {
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.fd_detail_stop_activity_menu, menu);        
        
		// Hide the item of the current mode, show the item switching to the other one
		MenuItem itemCurrentMode = menu.findItem(activityParam.getParam().getArrivals() ? R.id.show_arrs : R.id.show_deps);
		MenuItem itemOtherMode = menu.findItem(activityParam.getParam().getArrivals() ? R.id.show_deps : R.id.show_arrs);
		itemCurrentMode.setVisible(false);
		itemCurrentMode.setEnabled(false);
		itemOtherMode.setVisible(true);
		itemOtherMode.setEnabled(true);
		
		MenuItem itemOppositeDir = menu.findItem(R.id.opposite_dir);
		// The opposite-direction item is visible only with vehicle info and a non-null id for the
		// other direction. Trip dir 1 needs the forward id, and any other value needs the backward
		// id.
		boolean vis = activityParam.getOptVehInfo() != null &&
				(activityParam.getParam().getVehStopDirId().getTripDir() != 1
					? activityParam.getOptVehInfo().getPlaceIdBw() : activityParam.getOptVehInfo().getPlaceIdFw()) != null;
		itemOppositeDir.setVisible(vis);
		itemOppositeDir.setEnabled(vis);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each branch sends an analytics event, builds a new param through clone and passes it to
		// changeParam, which handles the reload.
		int itemId = item.getItemId();
		if (itemId == R.id.opposite_dir) {
			if (activityParam.getOptVehInfo() != null) {
				CmnPlaces$IGroupPoiId oppositePlaceId = null;
				String oppositeDir = null;
				int tripDir = 0;
				// Example: trip dir 0 selects placeIdBw, dirBw and new trip dir 1, with analytics
				// value 0. Trip dir 1 selects the forward values and trip dir 0, with value 1. The
				// new query gets the opposite place id and the veh stop dir id cloned with the new
				// trip dir. The place name is kept and the dir name becomes the terminal.
				if (activityParam.getParam().getVehStopDirId().getTripDir() != 1) {
					oppositePlaceId = activityParam.getOptVehInfo().getPlaceIdBw();
					oppositeDir = activityParam.getOptVehInfo().getDirBw();
					tripDir = 1;
				} else {
					oppositePlaceId = activityParam.getOptVehInfo().getPlaceIdFw();
					oppositeDir = activityParam.getOptVehInfo().getDirFw();
					tripDir = 0;
				}
				
				// A null opposite id changes nothing, but the item is still reported as handled.
				if (oppositePlaceId != null) {
					gct.getAnalytics().sendEvent("FdDetail", "OnTap:SwitchDir", "", tripDir == 1 ? 0l : 1l);
					CmnFindDeparturesAlg$FdFindDeparturesParam newParam = activityParam.getParam().clone(gct.getFactory(), oppositePlaceId,
							activityParam.getParam().getVehStopDirId().clone(tripDir));
					changeParam(activityParam.clone(newParam, activityParam.getPlaceName(), oppositeDir));
				}
			}
			return true;
		} else if (itemId == R.id.show_arrs) {
			gct.getAnalytics().sendEvent("FdDetail", "OnTap:DepOrArr", "", 0l);
			// The query is cloned with a flag matching the chosen mode, true here for arrivals and
			// false below for departures.
			changeParam(activityParam.clone(activityParam.getParam().clone(gct.getFactory(), true), activityParam.getPlaceName(), activityParam.getDirNameIfAny()));
			return true;
		} else if (itemId == R.id.show_deps) {
			gct.getAnalytics().sendEvent("FdDetail", "OnTap:DepOrArr", "", 1l);
			changeParam(activityParam.clone(activityParam.getParam().clone(gct.getFactory(), false), activityParam.getPlaceName(), activityParam.getDirNameIfAny()));
			return true;
		} else if (itemId == R.id.change_time) {
			gct.getAnalytics().sendEvent("FdDetail", "OnTap:ChangeTime", "", 0l);
			// The picker opens at the current start time, with the departure flag set to the
			// inverse of arrivals. The result comes back in onDateTimePickerDialogDone.
			DateTimePickerDialog.newInstance(getString(R.string.prompt_date_time), activityParam.getParam().getStartDateTime(), !activityParam.getParam().getArrivals(), true, true).show(getSupportFragmentManager(), DateTimePickerDialog.FRAGMENT_TAG);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	
    @Override
    public void onTaskCompleted(String taskName, TaskInterfaces$ITaskResult taskResult, Bundle extras) {
    	if (taskName.equals(TASK_BATCH_FIND_PLACE)) {
    		TaskCommon$BatchTaskResult res = (TaskCommon$BatchTaskResult)taskResult;
    		
    		if (res.isValidResult()) {
    			CmnGroupFunc$GetPlaceDescResult placeRes = (CmnGroupFunc$GetPlaceDescResult)res.getResults().get(0);
    			if (placeRes.isValidResult()) {
    				CmnPlaces$IPlaceDesc dir = null;
    				if (res.getResults().size() > 1) {
    					CmnGroupFunc$GetPlaceDescResult dirRes = (CmnGroupFunc$GetPlaceDescResult)res.getResults().get(1);
    					if (dirRes.isValidResult())
    						dir = dirRes.getPlaceDesc();
    					else {
    						getSimpleDialogs().showErrorMsg(gct, dirRes, true);
    						return;
    					}
    				}
    				
    				setResult(false, placeRes.getPlaceDesc(), dir, extras.getBoolean(BUNDLE_SHOW_CONTENT));
    			} else {
    				getSimpleDialogs().showErrorMsg(gct, placeRes, true);
    			}
    		} else {
    			getSimpleDialogs().showErrorMsg(gct, res, true);
    		}
    	} else {
    		throw new RuntimeException("Not implemented");
    	}
    }
	
	@Override
    public BaseDetailMapFragment onCreateEmptyMapFragment(int fullScreenState) {
		// The map starts at defLocWithZoom's camera position. setResult later moves it to the
		// loaded place.
		return FdDetailMapFragment.newInstance(isSinglePaneMode(), isPreviewMode(), activityParam.getDefLocWithZoom().getCameraPosition(), fullScreenState);
	}
	
	
	@Override
	public void onDateTimePickerDialogDone(DateTime dateTime, boolean isDeparture, boolean canceled) {
		if (!canceled)
			changeParam(activityParam.clone(activityParam.getParam().clone(gct.getFactory(), dateTime, !isDeparture),
					activityParam.getPlaceName(), activityParam.getDirNameIfAny()));
	}	
	
	@Override
	public void onMapDelayedCreated() {
		super.onMapDelayedCreated();
		// Once the map exists, the header is rebuilt in its large form and the map is pointed at
		// the stored place.
		setupHeader(place, dir, true, true);
		((FdDetailMapFragment)getMapFragment()).setPlace(place, activityParam.getParam().getCurrentLocPoint(), false, false);
	}
	
	@Override
	public BaseMapFragment getOptMapFragment() {
		// Returns the same fragment as getMapFragment, which can be null; setResult checks for
		// that.
		return getMapFragment();
	}
	
    @Override
    public void setLoadingViewVisible(boolean visible, CharSequence text) {
    	// The loading view replaces the scroll content. visible controls only the progress bar,
    	// and the text is set in both cases.
    	getScrollContentFrame().setVisibility(View.GONE);
    	getLoadingViewContent().setVisibility(View.VISIBLE);
    	getLoadingViewContent().setProgresBarVisible(visible);
    	getLoadingViewContent().setText(text);
    }
    
    @Override
    public void setLoadingViewGone() {
    	// Reverses setLoadingViewVisible: the scroll content shows and the loading view is removed
    	// from layout.
    	getScrollContentFrame().setVisibility(View.VISIBLE);
    	getLoadingViewContent().setVisibility(View.GONE);
    }
}
