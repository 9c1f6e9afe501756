/*
 * Shows journeys from a map-based journey search in a list next to a map, and draws the selected
 * journey on that map. onCreate reads the search parameters from the intent and starts the initial
 * search task, unless a result or a running search already exists. onTaskCompleted fills the list,
 * stores the paging cursors and selects the first journey. Selecting a journey starts a
 * section-details task, whose result refreshMapContent hands to the map fragment. Scrolling to
 * either end of the list runs searches for earlier or later journeys. Results and list state
 * survive recreation through SavedState, and Snapshot stores a re-runnable parameter set for the
 * snapshot stack.
 */
package com.bellenor.tt.transit.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bellenor.liban.adapter.BaseAdapterInfiniteStartEnd;
import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$TaskError;
import com.bellenor.liban.task.TaskInterfaces$ITaskParam;
import com.bellenor.liban.task.TaskInterfaces$ITaskProgressListener;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.view.CustomListView;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindJourneysOnMapParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindJourneysOnMapResult;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjJourneyOnMap;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$IFjJourneySectionOnMap;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$IFuncClassesFactory;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetJourneySectionDetailsParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetJourneySectionDetailsResult;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$CustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionBase;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.activity.base.BaseActivityWithDrawer;
import com.bellenor.tt.transit.android.common.CommonClasses$IProductsDialogListener;
import com.bellenor.tt.transit.android.common.CommonClasses$LocWithZoom;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjParam;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.fragment.BaseMapFragment;
import com.bellenor.tt.transit.android.fragment.FjDetailMapFragment;
import com.bellenor.tt.transit.android.fragment.FjParamBaseFragment;
import com.bellenor.tt.transit.android.utils.AnimationUtils;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.FjOnMapResultJourney;
import com.bellenor.tt.transit.android.view.LoadingViewWithButton;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;

/**
 * Acts as the listener for product dialogs, background tasks, map full-screen changes and list
 * taps, so results and UI events all arrive at this one instance and share its fields.
 */
public class FjOnMapResultActivity extends BaseActivityWithDrawer implements CommonClasses$IProductsDialogListener, SnapshotsDb.ISnapshotsExtActivity,
		TaskInterfaces$ITaskResultListener, TaskInterfaces$ITaskProgressListener, BaseMapFragment.OnFullScreenChangedListener, AdapterView.OnItemClickListener {

	private GlobalContext gct;
	
	/**
	 * Tag for the invalid-license dialog, prefixed with the class name; onProductsDialogDismiss
	 * only reacts to dismissals carrying exactly this tag.
	 */
	private final static String PRODUCT_DIALOG_LICENSE_INVALID = FjOnMapResultActivity.class.getName() + ":PRODUCT_DIALOG_LICENSE_INVALID"; 

	// activity params
	public static final String BUNDLE_KEY = FjOnMapResultActivity.class.getName();

	/**
	 * Read from the intent in onCreate and used by most later handlers, so it must be present in
	 * every intent that starts this activity.
	 */
	private FjOnMapResultActivityParam activityParam;

	private CustomListView list;
	private Adapter adapter;
	private FjDetailMapFragment mapFragment;
	private LoadingViewWithButton loadingViewWithButton;
	private View bottomPanel, mapListShadowView;
	
	/**
	 * Cursor for loading earlier journeys, passed with prevUsableJourneysStartTimeOffset to
	 * cloneForPrevJourneys; set by the initial search and by each valid earlier-journeys result.
	 */
	private DateTime minJourneyArrTime;
	private int prevUsableJourneysStartTimeOffset;
	/**
	 * Cursor for loading later journeys, passed with nextUsableJourneysStartTimeOffset to
	 * cloneForNextJourneys; set by the initial search and by each valid later-journeys result.
	 */
	private DateTime maxJourneyDepTime;
	private int nextUsableJourneysStartTimeOffset;
	
	/**
	 * Tracks whether the list panel is shown; onFullScreenChanged flips it, refreshMapContent
	 * sizes map paddings from it, and it is saved across recreation.
	 */
	private boolean bottomPanelVisible = false;
	
	/**
	 * Builds the launch intent: the parent snapshot stack is attached, and FLAG_ACTIVITY_CLEAR_TOP
	 * closes any activities above an instance of this activity already in the task.
	 */
	public static Intent createIntent(Context context, SnapshotsDb.SnapshotsStack prevSnapshotsStack, FjOnMapResultActivityParam params) {
		Intent intent = new Intent(context, FjOnMapResultActivity.class);
		BaseActivity.setParentStack(intent, prevSnapshotsStack);
		intent.putExtra(BUNDLE_KEY, params);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One of two layouts is chosen through the shared-preference store; both must provide the
		// list, empty view, bottom panel, shadow bar and map frame ids looked up below.
		setContentView(GlobalContext.get().getSharedPrefDb().getLayoutWithOptMapRid(R.layout.fj_on_map_result_activity_1, R.layout.fj_on_map_result_activity_2));
		// Removes the window background drawable, so only the layout draws behind the content.
		getWindow().setBackgroundDrawable(null);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		loadingViewWithButton = (LoadingViewWithButton) findViewById(android.R.id.empty);
		list = (CustomListView) findViewById(android.R.id.list);
		bottomPanel = findViewById(R.id.bottom_panel);
		mapListShadowView = findViewById(R.id.map_shadow_bar);
		

		ViewGroup mapFrame = (ViewGroup) findViewById(R.id.map_outer_frame);
		// keep the map frame's transparent region so the map surface renders properly
		mapFrame.requestTransparentRegion(mapFrame);
		 
		activityParam = getIntent().getParcelableExtra(BUNDLE_KEY);
		
		gct = GlobalContext.get(this);
		
		// The adapter exists before any saved state is restored, because restoring writes items
		// and the selection straight into it.
		adapter = new Adapter(list);
		list.setAdapter(adapter);
		list.setVerticalFadingEdgeEnabled(true);
		list.setOnItemClickListener(this);
		
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager already holds the map fragment under its tag, so a
		// new one is created and committed only on first start.
		mapFragment = (FjDetailMapFragment)fm.findFragmentByTag(FjDetailMapFragment.FRAGMENT_TAG);
		if (mapFragment == null) {
			mapFragment = FjDetailMapFragment.newInstance(false, false, activityParam.getDefLocWithZoom().getCameraPosition(), 1);
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.map_outer_frame, mapFragment, FjDetailMapFragment.FRAGMENT_TAG);
			ft.commit();
		}
		// Set on both paths so a restored fragment also reports full-screen changes to this new
		// activity instance.
		mapFragment.setOnFullScreenChangedListener(this);

		bottomPanelVisible = false;
		// Restoring puts back the cursors and items; the adapter starts with no selection (-1), so
		// restoring any other index starts the details task again and redraws the map.
		if (savedInstanceState != null) {
			SavedState ss = savedInstanceState.getParcelable(BUNDLE_KEY);
			resultGroupId = ss.getResultGroupId();
			minJourneyArrTime = ss.getMinJourneyArrTime();
			prevUsableJourneysStartTimeOffset = ss.getPrevUsableJourneysStartTimeOffset();
			maxJourneyDepTime = ss.getMaxJourneyDepTime();
			nextUsableJourneysStartTimeOffset = ss.getNextUsableJourneysStartTimeOffset();
			adapter.setItems(ss.getJourneys(), 0);
			adapter.setSelectedJourney(ss.getSelectedJourney(), false);
			list.setSelectionFromTop(ss.getFirstVisiblePosition(), 0);
			bottomPanelVisible = ss.getBottomPanelVisible();
			bottomPanel.setVisibility(bottomPanelVisible ? View.VISIBLE : View.GONE);
			mapListShadowView.setVisibility(bottomPanelVisible ? View.VISIBLE : View.GONE);
			// A non-null group id means the initial search had succeeded, so the list replaces the
			// loading view at once.
			if (resultGroupId != null) {
				loadingViewWithButton.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);				
			}
		}

		// The search starts only when there is no result yet and no task is running under the same
		// tag, so recreation during a search does not launch a second one; the usage count rises
		// once per started search.
		if (resultGroupId == null && !getTaskHandler().containsTask(TASK_FIND_JOURNEYS)) {
			gct.getUsageDb().incFjOnMapUseCount();
			getTaskHandler().executeTask(TASK_FIND_JOURNEYS, activityParam.getParam(), null, true);
		}		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the fields needed to rebuild the list without searching again, including the
		// scroll position and selected item index.
		outState.putParcelable(BUNDLE_KEY, new SavedState(
			resultGroupId, minJourneyArrTime, prevUsableJourneysStartTimeOffset, maxJourneyDepTime,
			nextUsableJourneysStartTimeOffset, adapter.generateItems(), list.getFirstVisiblePosition(),
			adapter.getSelectedJourney(), bottomPanelVisible
		));
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Header rows are subtracted so pos matches the adapter's own positions; a tap on the
		// start row loads earlier journeys, any other tap selects that journey.
		int pos = position - list.getHeaderViewsCount();
		if (adapter.isStartItem(pos)) {
			adapter.loadMoreItemsStart();
		} else {
			gct.getAnalytics().sendEvent("FjOnMapResult", "OnTap:ListItem", "", 0L);		
			adapter.setSelectedJourney(adapter.getItemIndByPosition(pos), true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.fj_on_map_result_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Parameters built from a snapshot have directStart set, so Up simply finishes.
				// Otherwise, also after a direction switch, the main screen is opened and shows
				// the last search.
				if (activityParam.getDirectStart()) {
					finish();
				} else {
					startActivity(MainActivity.createIntent(this, R.id.map, new FjParamBaseFragment.FjParamBaseFragmentParam(true)));
				}
				return true;
			// Opens the same search in list form, under a new stack built from an artificial
			// snapshot of the current result group.
			case R.id.list:
				gct.getAnalytics().sendEvent("FjOnMapResult", "OnTap:ShowInForm", "", 0L);
				startActivity(FjResultActivity.createIntent(this, new SnapshotsDb.SnapshotsStack(ImmutableList.of(MainActivity.createArtificialSnapshot(activityParam.getParam().getFjAlgId().getGroupId(), 0))), new FjResultActivity.FjResulActivityParam(activityParam.getParam().createFindJourneysParam(gct.getFactory()), activityParam.getPlacesNames(), LocationUtils.getDefLocWithZoom(this, mapFragment), false)));
				return true;
			case R.id.switch_dir:
				// The direction switch runs only when the feature check passes; otherwise the item
				// is still reported as handled.
				if (gct.checkCanUseAppFeature(this, 1048576L)) {
					gct.getAnalytics().sendEvent("FjOnMapResult", "OnTap:SwitchDir", "", 0L);
					
					// change the last fjParam to switched and update DB
					FjCommonClasses$FjParam lastFjParam = gct.getFjParamsDb().getLastParam();
					CmnFindJourneysAlg$FjCommonParams currFjParams = activityParam.getParam().getCommonParams();
					// The stored last parameter is rebuilt with the current location point,
					// ignore-license and load-siblings values, so only the remaining fields decide
					// equality; on a match it is saved reversed so the search form shows the same
					// switched direction.
					if (lastFjParam != null && lastFjParam.createCommonParams(currFjParams.getCurrentLocPoint(), currFjParams.getIgnoreLicense(), currFjParams.getLoadSiblings()).equals(activityParam.getParam().getCommonParams())) {
						lastFjParam = lastFjParam.clone(lastFjParam.getPathInfo().cloneOppositeDir());
						gct.getFjParamsDb().setLastParam(lastFjParam);
					}
					
					// Place names are copied before reversing because the stored list is
					// immutable; the first group becomes the last and the reverse.
					ArrayList<ImmutableList<String>> placesNames = new ArrayList<>(activityParam.getPlacesNames());
					Collections.reverse(placesNames);
					startActivity(createIntent(this, getParentStack(), new FjOnMapResultActivityParam(activityParam.getParam().cloneWithSwitchedDir(gct.getFactory()), ImmutableList.copyOf(placesNames), activityParam.getDefLocWithZoom(), false)));					
					// Turns off the transition animation, so the new instance with the switched
					// direction replaces this screen without a visible change of activity.
					overridePendingTransition(0, 0);
					Toast.makeText(this, R.string.switched_dir, Toast.LENGTH_LONG).show();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
		
	@Override
	public void onProductsDialogDismiss(String dialogTag, int which) {
		// Dismissals of other dialogs are ignored. For this dialog the activity always finishes;
		// which 1 restarts the same search, which 2 restarts it with ignoreLicense true, and 0 or
		// any other value just closes.
		if (EqualsUtils.equalsCheckNull(dialogTag, PRODUCT_DIALOG_LICENSE_INVALID)) {
			finish();
			if (which != 0) {
				if (which == 1) {
					startActivity(createIntent(this, getParentStack(), activityParam));
				} else if (which == 2) {
					startActivity(createIntent(this, getParentStack(), activityParam.cloneWithIgnoreLicense(GlobalContext.get(this).getFactory(), true)));
				}
			}
		}
	}
	
	@Override
	public String getOptTrackScreenName() {
		return "FjOnMapResult";
	}

	/**
	 * Uses the same state as createSnapshotExtIfCan, so both snapshot kinds reopen this screen
	 * from the first visible journey.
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
	 * List of journeys with loading rows at both ends; selectedJourney holds an item index, not a
	 * list position, and getItemIndByPosition converts between them.
	 */
	private class Adapter extends BaseAdapterInfiniteStartEnd<CmnFindJourneysAlg$FjJourneyOnMap> {
		
		/**
		 * -1 means nothing selected; it is the starting value, so the first selection always
		 * triggers a details load.
		 */
		private int selectedJourney = -1;
		
		public Adapter(CustomListView listView) {
			super(listView, getString(R.string.fj_result_load_start), getString(R.string.fj_result_loading_start), getString(R.string.fj_result_loading_end), getString(R.string.fj_result_no_more_start), getString(R.string.fj_result_no_more_end));
		}
		
		public int getSelectedJourney() {
			return selectedJourney;
		}

		/**
		 * Acts only on a change: any pending details task is cancelled before a new one starts for
		 * that item, so a slower earlier reply cannot arrive after the newer selection. The index
		 * must name an existing item for getItemAt. With notify false the caller handles the list
		 * refresh.
		 */
		public void setSelectedJourney(int selectedJourney, boolean notify) {
			if (this.selectedJourney != selectedJourney) {
				this.selectedJourney = selectedJourney;
				getTaskHandler().cancelTask(TASK_GET_JOURNEY_DETAIL);
				getTaskHandler().executeTask(TASK_GET_JOURNEY_DETAIL, createGetJourneySectionDetailsParam(getItemAt(selectedJourney)), null, true);
				if (notify) {
					notifyDataSetChanged();
				}
			}
		}
		
		/**
		 * Collects the journey's section ids in order and pairs them with resultGroupId, so it is
		 * only meaningful after the initial search has stored a group id.
		 */
		private CmnGroupFunc$GetJourneySectionDetailsParam createGetJourneySectionDetailsParam(CmnFindJourneysAlg$FjJourneyOnMap journey) {
			ImmutableList.Builder sectionIds = ImmutableList.builder();
			for (CmnFindJourneysAlg$IFjJourneySectionOnMap section : journey.getSections()) {
				sectionIds.add(section.getSectionId());
			};
			return gct.getFactory().createGetJourneySectionDetailsParam(resultGroupId, sectionIds.build(), activityParam.getParam().getCommonParams().getCurrentLocPoint());
		}

		/**
		 * Opens the detail screen for the tapped row after a feature check, pushing a snapshot of
		 * this screen onto the parent stack so Back returns to it.
		 */
		private final View.OnClickListener onBtnDetailClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gct.checkCanUseAppFeature(FjOnMapResultActivity.this, 1L)) {
					// The Integer tag is the row position set in getViewItem through
					// setBtnDetailTag.
					int position = (Integer)v.getTag();
					
					CmnFindJourneysAlg$FjJourneyOnMap journey = getItem(position);
					CmnGroupFunc$GetJourneySectionDetailsParam getJourneySectionDetailsParam = createGetJourneySectionDetailsParam(journey);
					
					// Only trip sections give a name; other sections are skipped, so the list can
					// be shorter than the section count or empty.
					ImmutableList.Builder tripNames = ImmutableList.builder();
					for (CmnFindJourneysAlg$IFjJourneySectionOnMap section : journey.getSections()) {
						if (section.isTripSection()) {
							tripNames.add(((CmnTrips$ITripSectionBase)section).getName());
						}
					}
					
					startActivity(gct.createIntentFjDetailActivity(getParentStack().cloneWith(createSnapshot()), new FjDetailActivity.FjDetailActivityParam(journey.getInPlace(), journey.getOutPlace(), journey.getInDateTime(), journey.getOutDateTime(), journey.getTimeSpan(), journey.getDistance(), getJourneySectionDetailsParam, LocationUtils.getDefLocWithZoom(v.getContext(), mapFragment), tripNames.build())));
				}
			}
		};
		
		@Override
		protected View getViewItem(int position, View v, ViewGroup parent) {
			// Row views are reused; the detail listener is attached only when a view is first
			// created, because a reused view already has it.
			if (v == null) {
				v = new FjOnMapResultJourney(getContext());
				((FjOnMapResultJourney)v).setOnBtnDetailClickListener(onBtnDetailClickListener);
			}
			FjOnMapResultJourney fjRi = (FjOnMapResultJourney)v;

			CmnFindJourneysAlg$FjJourneyOnMap journey = getItem(position);
			fjRi.setJourney(gct, journey);

			fjRi.setBtnDetailTag(position);
			// Highlights the row whose item index equals the selection; a resource id of 0 clears
			// the overlay on reused views.
			com.bellenor.liban.utils.ViewUtils.setBackgroundResourceKeepPadding(fjRi, getItemIndByPosition(position) == selectedJourney ? R.color.selected_overlay : 0);
			
			return v;
		}

		@Override
		protected void setupLoadingView(LoadingView loadingView, boolean end) {
			loadingView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.line_height_large));
		}

		/**
		 * Skips the request if an earlier-journeys task is already running, so repeated triggers
		 * during one load send one search; it still returns true.
		 */
		@Override
		protected boolean onLoadMoreItemsStart() {
			if (!getTaskHandler().containsTask(TASK_FIND_JOURNEYS_PREV)) {
				gct.getAnalytics().sendEvent("FjOnMapResult", "OnLoad:MoreJourneys", "", 0L);	
				CmnFindJourneysAlg$FjFindJourneysOnMapParam fjParam = activityParam.getParam().cloneForPrevJourneys(gct.getFactory(), minJourneyArrTime, prevUsableJourneysStartTimeOffset);		
				getTaskHandler().executeTask(TASK_FIND_JOURNEYS_PREV, fjParam, null, true);
			}
			return true;
		}
		
		/**
		 * Same guard for later journeys, using the max departure time and next offset cursors.
		 */
		@Override
		protected boolean onLoadMoreItemsEnd() {
			if (!getTaskHandler().containsTask(TASK_FIND_JOURNEYS_NEXT)) {
				gct.getAnalytics().sendEvent("FjOnMapResult", "OnLoad:MoreJourneys", "", 1L);
				CmnFindJourneysAlg$FjFindJourneysOnMapParam fjParam = activityParam.getParam().cloneForNextJourneys(gct.getFactory(), maxJourneyDepTime, nextUsableJourneysStartTimeOffset);
				getTaskHandler().executeTask(TASK_FIND_JOURNEYS_NEXT, fjParam, null, true);
			}
			return true;
		}
		
		
	};
	
	/**
	 * Null until the first valid search result; it marks a finished search in onCreate and is
	 * required to build section-detail parameters.
	 */
	private CmnClasses$IGroupId resultGroupId;

	/**
	 * Turns the current view into re-runnable parameters: it scans from the first sufficiently
	 * visible position (minus headers) for the first row of view type 0, which is read as a
	 * journey. That journey's in-time becomes the new start time, not by arrival, together with
	 * the current camera and directStart true. Example: one header and position 3 start the scan
	 * at index 2; if index 2 is a loading row, index 3 is tried. With no adapter or no journey
	 * row, the original parameters are returned.
	 */
	private FjOnMapResultActivityParam createCurrState() {
		if (adapter != null && list.getFirstVisiblePosition() >= 0) {
			for (int i = Math.max(0, list.getFirstVisiblePositionShownEnough() - list.getHeaderViewsCount()); i < adapter.getCount(); ++i) {
				if (adapter.getItemViewType(i) == 0) {
					CmnFindJourneysAlg$FjJourneyOnMap fjJour = adapter.getItem(i);
					
					return new FjOnMapResultActivityParam(
						activityParam.getParam().cloneWithDiffTimeAndByArrival(gct.getFactory(), fjJour.getInDateTime(), 0, false),
						activityParam.getPlacesNames(), 
						LocationUtils.getDefLocWithZoom(this, mapFragment, activityParam.getDefLocWithZoom()),
						true
					);
				}
			}
		}
		return activityParam;
	}

	/**
	 * Replaces "^value^" in the error text with a quoted label for the failing path entry: index 0
	 * gives the start place, the last index gives the end place, and others give the interchange
	 * or via label plus the index. Example: a 4-entry path with error index 2 gives the via label
	 * followed by " (2)". A negative index returns the plain message.
	 */
	private String getErrorMsg(CmnFindJourneysAlg$FjFindJourneysOnMapResult result) {
		if (result.getPathErrorInd() >= 0) {
			String ind;
			if (result.getPathErrorInd() == 0)
				ind = "\"" + getString(R.string.start_place) + "\"";
			else if (result.getPathErrorInd() == result.getParam().getCommonParams().getPath().size() - 1)
				ind = "\"" + getString(R.string.end_place) + "\"";
			else 
				ind = "\"" + getString(result.getParam().getCommonParams().getPath().get(result.getPathErrorInd()).getIsPlaceOfinterchange() ? R.string.interchange_place : R.string.via_place) + "\" (" + result.getPathErrorInd() + ")";
			
			return result.getError().getMsg(gct).toString().replace("^value^", ind);
		}
		return result.getError().getMsg(gct).toString();
			
	}

	/**
	 * Task tags used for execution, cancelling and dispatch; onTaskCompleted and onTaskProgress
	 * throw for any other tag.
	 */
	private static final String TASK_FIND_JOURNEYS = "TASK_FIND_JOURNEYS";
	private static final String TASK_FIND_JOURNEYS_PREV = "TASK_FIND_JOURNEYS_PREV";
	private static final String TASK_FIND_JOURNEYS_NEXT = "TASK_FIND_JOURNEYS_NEXT";
	private static final String TASK_GET_JOURNEY_DETAIL = "TASK_GET_JOURNEY_DETAIL";
	@Override
	public void onTaskCompleted(String tag, TaskInterfaces$ITaskResult result, Bundle data) {
		if (tag.equals(TASK_FIND_JOURNEYS)) {
			CmnFindJourneysAlg$FjFindJourneysOnMapResult r = (CmnFindJourneysAlg$FjFindJourneysOnMapResult)result;
			if (r.isValidResult()) { 
				if (r.getJourneys().size() > 0)
					gct.getAnalytics().sendEvent("FjOnMapResult", "FoundJourneys", "Sections:" + r.getJourneys().get(0).getSections().size(), r.getJourneys().size());

				// The group id and both cursors are stored before the adapter is filled, because
				// setSelectedJourney below builds its details parameter from resultGroupId.
				resultGroupId = r.getFjAlgId().getGroupId();
				minJourneyArrTime = r.getMinJourneyArrTime();
				prevUsableJourneysStartTimeOffset = r.getPrevUsableJourneysStartTimeOffset();
				maxJourneyDepTime = r.getMaxJourneyDepTime();
				nextUsableJourneysStartTimeOffset = r.getNextUsableJourneysStartTimeOffset();
				
				gct.getPlacesDb().addHistPlacesFromLastFjParam(resultGroupId);
				// The adapter mode is 2 for an arrival-time search and 1 otherwise.
				adapter.setItems(r.getJourneys(), r.getParam().getCommonParams().getByArrival() ? 2 : 1);
				adapter.setSelectedJourney(0, false); // it loads also the fj details

				
				loadingViewWithButton.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
			} else {
				gct.getAnalytics().sendEvent("FjOnMapResult", "FoundJourneysErr", r.getError().getGoogleAnalyticsId(), 0L);
				// The error dialog is skipped only when the error is a CmnError with id -1021 and
				// the license handler returns true; in every other case the error message is
				// shown.
				if (!(CmnFuncBase$CmnError.isCmnError(r.getError()) && ((CmnFuncBase$CmnError)r.getError()).getId() == -1021 && gct.handleInvalidLicenseFjFjOnMap(this, PRODUCT_DIALOG_LICENSE_INVALID))) {
					getSimpleDialogs().showErrorMsg(gct, r, true);
				}
			}
		} else if (tag.equals(TASK_FIND_JOURNEYS_PREV)) {
			CmnFindJourneysAlg$FjFindJourneysOnMapResult r = (CmnFindJourneysAlg$FjFindJourneysOnMapResult)result;
			if (r.isValidResult()) {
				minJourneyArrTime = r.getMinJourneyArrTime();
				prevUsableJourneysStartTimeOffset = r.getPrevUsableJourneysStartTimeOffset();
				// Earlier journeys are put in front, so an existing selection shifts by the number
				// added to keep the same journey. Example: selection 0 plus 3 new journeys becomes
				// 3. Because the index changes, the details task runs again.
				adapter.addItemsStart(r.getJourneys());
				if (adapter.getSelectedJourney() >= 0) {
					adapter.setSelectedJourney(adapter.getSelectedJourney() + r.getJourneys().size(), false);
				}
			} else {
				Toast.makeText(this, getErrorMsg(r), Toast.LENGTH_LONG).show();
				// On failure the message is shown as a toast and the start of the list is marked
				// as having no more items.
				adapter.setNoMoreItemsStart(true);
			}
		} else if (tag.equals(TASK_FIND_JOURNEYS_NEXT)) {
			CmnFindJourneysAlg$FjFindJourneysOnMapResult r = (CmnFindJourneysAlg$FjFindJourneysOnMapResult)result;
			if (r.isValidResult()) {
				maxJourneyDepTime = r.getMaxJourneyDepTime();
				nextUsableJourneysStartTimeOffset = r.getNextUsableJourneysStartTimeOffset();
				// Appending leaves existing item indexes unchanged, so the selection needs no
				// shift here.
				adapter.addItemsEnd(r.getJourneys());
			} else {
				Toast.makeText(this, getErrorMsg(r), Toast.LENGTH_LONG).show();
				adapter.setNoMoreItemsEnd(true);
			}
		} else if (tag.equals(TASK_GET_JOURNEY_DETAIL)) {
			CmnGroupFunc$GetJourneySectionDetailsResult r = (CmnGroupFunc$GetJourneySectionDetailsResult)result;
			if (r.isValidResult()) {
				// Passes true so the map update waits for the bottom panel's layout when needed.
				refreshMapContent(r, true);
			} else {
				TaskErrors$TaskError.showToast(gct, r.getError());
			}
		} else {
			throw new RuntimeException("Not implemented");
		}
	}
	
	@Override
	public void onTaskProgress(String tag, TaskInterfaces$ITaskParam param, Bundle data, int percentage, String progressMsg) {
		if (tag.equals(TASK_FIND_JOURNEYS)) {
			// The distance-matrix message must hold a '|' after the prefix; the second field is
			// inserted into the text. Example: "<prefix>|5 km" puts "5 km" in place of "^d^".
			if (progressMsg != null && progressMsg.startsWith(CmnPlaces$CustomPlace.TASK_PROGRESS_START_DISTANCE_MATRIX_PREFIX)) {
				String distanceAndUnit = progressMsg.split("\\|")[1];
				loadingViewWithButton.getLoadingView().setText(getString(R.string.fj_result_getting_exact_distances).replace("^d^", distanceAndUnit));
				loadingViewWithButton.setButtonText(getString(R.string.skip).toUpperCase());
				loadingViewWithButton.setButtonVisible(true);
				loadingViewWithButton.setOnButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The Skip button adds one skip to the running search task, which decides
						// what to skip.
						getTaskHandler().addSkipCount(TASK_FIND_JOURNEYS, 1);
					}
				});
			} else if (CmnPlaces$CustomPlace.TASK_PROGRESS_END_DISTANCE_MATRIX.equals(progressMsg)) {
				// When the distance step ends, the plain loading text comes back and the Skip
				// button is removed.
				loadingViewWithButton.getLoadingView().setText(R.string.fj_result_loading);
				loadingViewWithButton.setButtonVisible(false);
				loadingViewWithButton.setOnButtonClickListener(null);
			} else if (progressMsg.startsWith("LOADING_TTS_PREFIX:")) {
				// 19 is the length of "LOADING_TTS_PREFIX:", so the rest of the message is the id
				// shown. Example: "LOADING_TTS_PREFIX:abc" gives "abc".
				String ttsId = progressMsg.substring(19);
				loadingViewWithButton.getLoadingView().setText(getString(R.string.fj_result_loading_in_tts).replace("^d^", ttsId));
				loadingViewWithButton.setButtonVisible(false);
				loadingViewWithButton.setOnButtonClickListener(null);
			} else {
				throw new RuntimeException("Not implemented");
			}
		} else if (tag.equals(TASK_FIND_JOURNEYS_PREV) || tag.equals(TASK_FIND_JOURNEYS_NEXT)) {
			// no progress is shown while loading more journeys
		} else {
			throw new RuntimeException("Not implemented");
		}		
	}
	
	/**
	 * Sizes the map paddings around the visible panel and optionally draws a journey. If the panel
	 * should be visible but has no size yet, the call is posted once with waitForHeightChange
	 * false, so there is at most one deferral and it then runs with whatever size exists.
	 */
	private void refreshMapContent(final CmnGroupFunc$GetJourneySectionDetailsResult journeyDet, boolean waitForHeightChange) {
		// wait until bottomPanel has been laid out
		if (waitForHeightChange && bottomPanelVisible && (bottomPanel.getWidth() <= 0 || bottomPanel.getHeight() <= 0)) {
			bottomPanel.post(new Runnable() {
				@Override
				public void run() {
					refreshMapContent(journeyDet, false);
				}
			});
			return;
		}
		
		Resources r = getResources();
		
		boolean isSinglePaneRightNow = !GlobalContext.get().getSharedPrefDb().getShowDualPanes();
		// In single-pane mode the panel covers the bottom, so its height counts; in dual-pane mode
		// it sits at the side, so its width counts; a hidden panel counts as 0.
		int computedBottomPanelHeight = isSinglePaneRightNow && bottomPanelVisible ? bottomPanel.getHeight() : 0;
		int computedBottomPanelWidth = !isSinglePaneRightNow && bottomPanelVisible ? bottomPanel.getWidth() : 0;

		mapFragment.setupBtnFullScreen(!isSinglePaneRightNow, isSinglePaneRightNow ? computedBottomPanelHeight : computedBottomPanelWidth);

		
		// The panel width is added to the first padding value and its height to the fourth.
		// Example: single pane with a 300 px panel gives dp28, dp48, dp28 and 300 + dp48.
		mapFragment.setMapPaddings(computedBottomPanelWidth + r.getDimensionPixelOffset(R.dimen.dp28), r.getDimensionPixelOffset(R.dimen.dp48),
				r.getDimensionPixelOffset(R.dimen.dp28), computedBottomPanelHeight + r.getDimensionPixelOffset(R.dimen.dp48));

		// A null result only updates paddings, as the full-screen handlers do.
		if (journeyDet != null) {
			mapFragment.setJourney(journeyDet, false, true);
		}
	}
	

	@Override
	public void onFullScreenChanged(final BaseMapFragment mapFragment, int oldFullScreenState, int newFullScreenState) {
		// newFullScreenState 2 hides the panel; any other value shows it.
		final int visibility = newFullScreenState != 2 ? View.VISIBLE : View.GONE;		
		boolean oldBottomPanelVisible = bottomPanelVisible;
		bottomPanelVisible = visibility == View.VISIBLE;
		
		// It animates only when both the full-screen state and the panel visibility change;
		// otherwise the paddings are refreshed.
		if (oldFullScreenState != newFullScreenState && oldBottomPanelVisible != bottomPanelVisible) {
			if (GlobalContext.get().getSharedPrefDb().getShowDualPanes()) {
				// In dual-pane mode a helper changes the side column and refreshes the paddings
				// when it finishes.
				ViewUtils.changeLeftColumnVisibility(mapFragment, bottomPanel, mapListShadowView, visibility, new Runnable() {
					@Override
					public void run() {
						refreshMapContent(null, true);
					}
				});
			} else {
				// single pane -> use slide-like animation
				
				Runnable switchFunc = new Runnable() {
					@Override
					public void run() {
						if (visibility == View.VISIBLE) {
							bottomPanel.setVisibility(visibility);
							mapListShadowView.setVisibility(visibility);
						}
						
						// Example with h = 400: hiding moves the panel from 0 to 400 and the
						// button from 0 to 400; showing moves the panel from 400 to 0 and the
						// button from 0 to -400, so the button follows the panel edge.
						int h = bottomPanel.getHeight();
						final int fromY = visibility == View.GONE ? 0 : h;
						final int toY = visibility == View.GONE ? h : 0;

						AnimatorSet animatorSet = new AnimatorSet();
						animatorSet.playTogether(
								ObjectAnimator.ofFloat(bottomPanel, "translationY", fromY, toY),
								ObjectAnimator.ofFloat(mapListShadowView, "translationY", fromY, toY),
								ObjectAnimator.ofFloat(mapFragment.getBtnFullScreen(), "translationY", 0, visibility != View.GONE ? -h : h)
						);
						animatorSet.setDuration(AnimationUtils.getShortAnimTime(bottomPanel.getContext()));
						animatorSet.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// The button offset is reset and the final visibility applied only
								// after the animation, then paddings are recomputed for the new
								// layout.
								mapFragment.getBtnFullScreen().setTranslationY(0);	
								bottomPanel.setVisibility(visibility);
								mapListShadowView.setVisibility(visibility);
								bottomPanel.clearAnimation();
								refreshMapContent(null, true);
							}
						});
						animatorSet.start();
					}
				};
			
				if (visibility == View.VISIBLE) {
					// lay out bottomPanel invisibly first, then animate once its size is known
					bottomPanel.setVisibility(View.INVISIBLE);
					mapListShadowView.setVisibility(View.INVISIBLE);
					bottomPanel.post(switchFunc);
				} else {
					// simply hide bottomPanel
					switchFunc.run();
				}
			}
			
			
		} else {
			// panel visibility unchanged - just update map paddings
			refreshMapContent(null, true);
		}

	}
	
	/**
	 * Snapshot-stack entry that wraps one parameter set; createIntent reopens this activity with
	 * it, and save and the CREATOR constructor write and read the same single object.
	 */
	private static class Snapshot extends SnapshotsDb.SnapshotBaseExt {
		public final FjOnMapResultActivityParam param;
		public static final ApiBase$ApiCreator<Snapshot> CREATOR = new ApiBase$ApiCreator<Snapshot>() {
			public Snapshot create(ApiDataIO$ApiDataInput d) {
				return new Snapshot(d);
			}
			public Snapshot[] newArray(int size) {
				return new Snapshot[size];
			}
		};

		public Snapshot(FjOnMapResultActivityParam param) {
			this.param = param;
		}

		public Snapshot(ApiDataIO$ApiDataInput d) {
			param = d.readObject(FjOnMapResultActivityParam.CREATOR);
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput d, int flags) {
			d.write(param, flags);
		}

		@Override
		public Intent createIntent(Context context, SnapshotsDb.SnapshotsStack prevSnapshotsStack) {
			return FjOnMapResultActivity.createIntent(context, prevSnapshotsStack, param);
		}

		/**
		 * One line per place group: the first name has a filled triangle colored from, via or to
		 * by its position, and later names have an empty triangle; a final line shows the start
		 * date and time. Example: three groups give from, via and to colors; a single group gets
		 * the from color.
		 */
		@Override
		public View createSnapshotView(Context context, ViewGroup root) {
			LayoutInflater inflater = LayoutInflater.from(context);
			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.fj_result_snapshot, root, false);

			ImmutableList<ImmutableList<String>> placesNames = param.getPlacesNames();
			for (int i = 0; i < placesNames.size(); ++i) {
				ImmutableList<String> names = placesNames.get(i);
				
				int color = i == 0 ? R.color.place_from : i + 1 == placesNames.size() ? R.color.place_to : R.color.place_via;
				addText(inflater, ll, names.get(0), R.drawable.ic_triangle, context.getResources().getColor(color));
				for (int j = 1; j < names.size(); j++)
					addText(inflater, ll, names.get(j), R.drawable.ic_triangle_empty, 0);
			}
			addText(inflater, ll, TimeAndDistanceUtils.getDateTimeToString(context, param.getParam().getCommonParams().getStartDateTime()), R.drawable.ic_triangle_empty, 0);

			return ll;
		}
		
		private void addText(LayoutInflater inflater, LinearLayout parent, CharSequence text, int drawable, int drawableColor) {
			TextView tv = (TextView) inflater.inflate(R.layout.fj_result_snapshot_line, parent, false);
			tv.setText(text);
			
			// A colored copy of the drawable is made only for a non-zero color; 0 keeps the plain
			// resource.
			tv.setCompoundDrawablesWithIntrinsicBounds(drawableColor != 0 ? BitmapUtils.getColoredDrawable(tv.getContext(), drawable, drawableColor) : tv.getResources().getDrawable(drawable), null, null, null);
			parent.addView(tv);
		}		
	}	

	/**
	 * Parcelable copy of the activity fields saved in onSaveInstanceState; the reading constructor
	 * and save must keep the same field order.
	 */
	public static class SavedState extends ApiBase$ApiParcelable {

		private final CmnClasses$IGroupId resultGroupId;
		private final DateTime minJourneyArrTime;
		private final int prevUsableJourneysStartTimeOffset;
		private final DateTime maxJourneyDepTime;
		private final int nextUsableJourneysStartTimeOffset;
		private final ImmutableList<CmnFindJourneysAlg$FjJourneyOnMap> journeys;
		private final int firstVisiblePosition;
		private final int selectedJourney;
		private final boolean bottomPanelVisible;
		
		public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>() {
			public SavedState create(ApiDataIO$ApiDataInput d) {
				return new SavedState(d);
			}
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		public CmnClasses$IGroupId getResultGroupId() { return resultGroupId; }
		public DateTime getMinJourneyArrTime() { return minJourneyArrTime; }
		public int getPrevUsableJourneysStartTimeOffset() { return prevUsableJourneysStartTimeOffset; }
		public DateTime getMaxJourneyDepTime() { return maxJourneyDepTime; }
		public int getNextUsableJourneysStartTimeOffset() { return nextUsableJourneysStartTimeOffset; }
		public ImmutableList<CmnFindJourneysAlg$FjJourneyOnMap> getJourneys() { return journeys; }
		public int getFirstVisiblePosition() { return firstVisiblePosition; }
		public int getSelectedJourney() { return selectedJourney; }
		public boolean getBottomPanelVisible() { return bottomPanelVisible; }
		
		public SavedState(CmnClasses$IGroupId resultGroupId, DateTime minJourneyArrTime, int prevUsableJourneysStartTimeOffset, DateTime maxJourneyDepTime, int nextUsableJourneysStartTimeOffset, ImmutableList<CmnFindJourneysAlg$FjJourneyOnMap> journeys, int firstVisiblePosition, int selectedJourney, boolean bottomPanelVisible) {
			this.resultGroupId = resultGroupId;
			this.minJourneyArrTime = minJourneyArrTime;
			this.prevUsableJourneysStartTimeOffset = prevUsableJourneysStartTimeOffset;
			this.maxJourneyDepTime = maxJourneyDepTime;
			this.nextUsableJourneysStartTimeOffset = nextUsableJourneysStartTimeOffset;
			this.journeys = journeys;
			this.firstVisiblePosition = firstVisiblePosition;
			this.selectedJourney = selectedJourney;
			this.bottomPanelVisible = bottomPanelVisible;
		}

		/**
		 * Reads in exactly the order save writes; both times are optional and may be null.
		 */
		public SavedState(ApiDataIO$ApiDataInput d) {
			resultGroupId = (CmnClasses$IGroupId) d.readParcelableWithName();
			minJourneyArrTime = d.readOptDateTime();
			prevUsableJourneysStartTimeOffset = d.readInt();
			maxJourneyDepTime = d.readOptDateTime();
			nextUsableJourneysStartTimeOffset = d.readInt();
			journeys = d.readImmutableList(CmnFindJourneysAlg$FjJourneyOnMap.CREATOR);
			firstVisiblePosition = d.readInt();
			selectedJourney = d.readInt();
			bottomPanelVisible = d.readBoolean();
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput d, int flags) {
			d.writeWithName(resultGroupId, flags);
			d.writeOpt(minJourneyArrTime);
			d.write(prevUsableJourneysStartTimeOffset);
			d.writeOpt(maxJourneyDepTime);
			d.write(nextUsableJourneysStartTimeOffset);
			d.write(journeys, flags);
			d.write(firstVisiblePosition);
			d.write(selectedJourney);
			d.write(bottomPanelVisible);
		}
	}
	
	/**
	 * Parcelable launch parameters: the search parameter, the place-name groups, the default
	 * camera, and directStart, which controls the Up action.
	 */
	public static class FjOnMapResultActivityParam extends ApiBase$ApiParcelable {

		private final CmnFindJourneysAlg$FjFindJourneysOnMapParam param;
		private final ImmutableList<ImmutableList<String>> placesNames;
		private final CommonClasses$LocWithZoom defLocWithZoom;
		private final boolean directStart;
		
		public static final ApiBase$ApiCreator<FjOnMapResultActivityParam> CREATOR = new ApiBase$ApiCreator<FjOnMapResultActivityParam>() {
			public FjOnMapResultActivityParam create(ApiDataIO$ApiDataInput d) {
				return new FjOnMapResultActivityParam(d);
			}
			public FjOnMapResultActivityParam[] newArray(int size) {
				return new FjOnMapResultActivityParam[size];
			}
		};

		public CmnFindJourneysAlg$FjFindJourneysOnMapParam getParam() { return param; }
		public ImmutableList<ImmutableList<String>> getPlacesNames() { return placesNames; }
		public CommonClasses$LocWithZoom getDefLocWithZoom() { return defLocWithZoom; }
		public boolean getDirectStart() { return directStart; }
		
		public FjOnMapResultActivityParam(CmnFindJourneysAlg$FjFindJourneysOnMapParam param, ImmutableList<ImmutableList<String>> placesNames, CommonClasses$LocWithZoom defLocWithZoom, boolean directStart) {
			this.param = param;
			this.placesNames = placesNames;
			this.defLocWithZoom = defLocWithZoom;
			this.directStart = directStart;
		}

		public FjOnMapResultActivityParam(ApiDataIO$ApiDataInput d) {
			param = (CmnFindJourneysAlg$FjFindJourneysOnMapParam) d.readParcelableWithName();
			// Place names are stored as a count followed by each group's strings, mirroring save;
			// a count of 0 gives an empty list.
			int placesCount = d.readInt();
			ImmutableList.Builder<ImmutableList<String>> placesBuilder = ImmutableList.builder();
			for (int i = 0; i < placesCount; ++i)
				placesBuilder.add(d.readStrings());
			placesNames = placesBuilder.build();
			defLocWithZoom = d.readObject(CommonClasses$LocWithZoom.CREATOR);
			directStart = d.readBoolean();
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput d, int flags) {
			d.writeWithName(param, flags);
			d.write(placesNames.size());
			for (ImmutableList<String> places : placesNames)
				d.writeStrings(places);

			d.write(defLocWithZoom, flags);
			d.write(directStart);
		}
		
		/**
		 * Copies only the search parameter with the new ignore-license flag; names, camera and
		 * directStart are reused unchanged.
		 */
		public FjOnMapResultActivityParam cloneWithIgnoreLicense(CmnFuncBase$IFuncClassesFactory factory, boolean ignoreLicense) {
			return new FjOnMapResultActivityParam(param.cloneWithIgnoreLicense(factory, ignoreLicense), placesNames, defLocWithZoom, directStart);
		}
	}
}
