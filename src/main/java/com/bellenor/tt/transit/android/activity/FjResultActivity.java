/*
 * Shows the journeys found for one journey search, starting the search as the named task
 * TASK_FIND_JOURNEYS and growing the list with TASK_FIND_JOURNEYS_PREV and TASK_FIND_JOURNEYS_NEXT
 * as the user pulls to refresh or reaches the end. Every task result returns through
 * onTaskCompleted, which branches on the task name, feeds the adapter and stores the time bounds
 * and offsets that the next earlier or later query is built from. In the dual-pane layout a map
 * fragment shows the selected journey, whose section details are fetched again each time the
 * selection changes. Trip sections can be swiped to sibling trips, which loads more siblings near
 * either end and queues delay specs in pendingDelays, sent as one batched delay-info task after a
 * short wait. The list and its bounds survive recreation through SavedState, and the screen can be
 * reopened from the snapshot stack through Snapshot and FjResulActivityParam.
 */
package com.bellenor.tt.transit.android.activity;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bellenor.liban.adapter.BaseAdapterInfiniteStartEnd;
import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers$OnMinuteChangeOrConnectedReceiver;
import com.bellenor.liban.task.TaskErrors$TaskError;
import com.bellenor.liban.task.TaskInterfaces$ITaskParam;
import com.bellenor.liban.task.TaskInterfaces$ITaskProgressListener;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.view.CustomListView;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindJourneysParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindJourneysResult;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindSiblingTripsParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindSiblingTripsResult;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjJourney;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$IFjJourneySection;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$IFjTripSection;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$IFuncClassesFactory;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetJourneySectionDetailsParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetJourneySectionDetailsResult;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$DelayInfoCache;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$GetDelayInfoParam;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$GetDelayInfoResult;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$CustomPlace;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.view.SwipeRefreshLayout;
import com.bellenor.tt.transit.android.view.SwipeRefreshLayout$OnRefreshListener;
import com.bellenor.tt.transit.android.activity.base.BaseActivityWithDrawer;
import com.bellenor.tt.transit.android.common.CommonClasses$IProductsDialogListener;
import com.bellenor.tt.transit.android.common.CommonClasses$LocWithZoom;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjParam;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.fragment.BaseMapFragment;
import com.bellenor.tt.transit.android.fragment.FjDetailMapFragment;
import com.bellenor.tt.transit.android.fragment.FjParamBaseFragment;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.PhoneBitmapUtils;
import com.bellenor.tt.transit.android.utils.ShareUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.FjResultJourney;
import com.bellenor.tt.transit.android.view.FjResultJourney.FjJourneySectionBase;
import com.bellenor.tt.transit.android.view.FjResultJourney.FjJourneySectionTrip;
import com.bellenor.tt.transit.android.view.FjResultJourney.FjJourneySectionTripWrp;
import com.bellenor.tt.transit.android.view.FjResultJourney.FjResultJourneyData;
import com.bellenor.tt.transit.android.view.FjResultJourney.FjResultJourneyViewCache;
import com.bellenor.tt.transit.android.view.FjResultJourney.OnBtnDetailClickListener;
import com.bellenor.tt.transit.android.view.FjResultJourney.ViewHolderTrip;
import com.bellenor.tt.transit.android.view.FjResultTripSwipeListener;
import com.bellenor.tt.transit.android.view.LoadingViewWithButton;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Handles product-dialog, snapshot, task result, task progress and map full-screen callbacks for
 * the journey list. Tasks are started by name through getTaskHandler(), and their results come
 * back to onTaskCompleted and onTaskProgress under those same names, so a task name added in one
 * place must be handled in both.
 */
public class FjResultActivity extends BaseActivityWithDrawer implements CommonClasses$IProductsDialogListener,
        SnapshotsDb.ISnapshotsExtActivity, TaskInterfaces$ITaskResultListener, TaskInterfaces$ITaskProgressListener, BaseMapFragment.OnFullScreenChangedListener {
    /**
     * Uses the class name as a prefix so the dialog tag is distinct from other screens' tags. It
     * is passed to handleInvalidLicenseFjFjOnMap and matched again in onProductsDialogDismiss.
     */
    private static final String PRODUCT_DIALOG_LICENSE_INVALID = FjResultActivity.class.getName() + ":PRODUCT_DIALOG_LICENSE_INVALID";

    /**
     * Stores the parent snapshot stack and the param in the intent, using the class name as the
     * extra key that onCreate reads back. FLAG_ACTIVITY_CLEAR_TOP clears any existing instance in
     * the task, and everything above it, before the new one starts, so relaunching this screen
     * (switch direction, license retry) does not stack copies.
     */
    public static Intent createIntent(Context context, SnapshotsDb.SnapshotsStack parStack, FjResulActivityParam param) {
        Intent intent = new Intent(context, FjResultActivity.class);
        BaseActivity.setParentStack(intent, parStack);
        intent.putExtra(FjResulActivityParam.class.getName(), param);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private SwipeRefreshLayout swipeRefreshLayout;
    private CustomListView listView;
    private LoadingViewWithButton loadingViewWithButton;
    private View mapOuterFrame, leftColumn, mapShadowBar;
    private FjDetailMapFragment mapFragment;
    /**
     * Shared row-building cache, passed to the list rows, the swipe listener and the tutorial rows
     * so they all draw journeys the same way.
     */
    private FjResultJourneyViewCache cache;
    private Adapter adapter;
    private GlobalContext globalContext;
    /**
     * Runs onRefreshDelays after the batching delay set in addPendingDelayIfNeeded.
     */
    private Handler handler;

    /**
     * Stays null until the first valid TASK_FIND_JOURNEYS result, or until it is restored from
     * SavedState. Sibling-trip loading is skipped while it is null, and it is the group id used in
     * every journey-detail param.
     */
    private CmnClasses$IGroupId resultGroupId;
    /**
     * Bounds of the current list taken from the search results. The min value is updated only by
     * the initial and earlier-journey results, and the max value only by the initial and
     * later-journey results. They feed cloneForPrevJourneys and cloneForNextJourneys respectively.
     */
    private DateTime minJourneyArrTime, maxJourneyDepTime;
    /**
     * Offsets that come with the bounds above and are passed back unchanged with them when the
     * next earlier or later search is built.
     */
    private int prevUsableJourneysStartTimeOffset, nextUsableJourneysStartTimeOffset;

    private FjResultTripSwipeListener tripSwipeListener;
    /**
     * Holds at most one tutorial popup at a time. While it is non-null, neither tutorial can be
     * shown again, and the sibling animation keeps looping until it is cleared.
     */
    private PopupWindow tutorialPopup;
    /**
     * Worked out once in onCreate from a resource flag and the usage database. The usage database
     * is checked again each time before showing, because the flag is not updated when the tutorial
     * is dismissed.
     */
    private boolean canShowTutorialRtDepartures;
    /**
     * Delay specs waiting to be requested. Because it is a set, a spec queued twice in one batch
     * is sent once. It is emptied by onRefreshDelays when the batch is sent.
     */
    private final HashSet<CmnOnlineInfo$IDelaySpec> pendingDelays = new HashSet<CmnOnlineInfo$IDelaySpec>();

    private FjResulActivityParam param;

    /**
     * True while the multi-select action mode is open. While it is true, getViewItem highlights
     * checked rows instead of the selected journey.
     */
    private boolean cabOpened = false;
    /**
     * Counts sibling-trip changes between onStart and onStop. It is reported to analytics in
     * onStop only when it is above zero.
     */
    private int siblingsViewCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The chosen layout decides whether map_outer_frame exists, and that alone decides
        // isSinglePane() for the rest of the activity's life.
        setContentView(GlobalContext.get().getSharedPrefDb().getLayoutWithOptMapRid(
                R.layout.fj_result_activity_1, R.layout.fj_result_activity_2));

        getWindow().setBackgroundDrawable(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        listView = (CustomListView)findViewById(R.id.list_view);
        loadingViewWithButton = (LoadingViewWithButton)findViewById(R.id.loading_view_with_button);
        loadingViewWithButton.getLoadingView().setText(R.string.fj_result_loading);
        mapOuterFrame = findViewById(R.id.map_outer_frame);
        leftColumn = findViewById(R.id.left_column);
        mapShadowBar = findViewById(R.id.map_shadow_bar);
        globalContext = GlobalContext.get();
        // Reads the param with the same class-name key that createIntent used.
        param = (FjResulActivityParam)getIntent().getParcelableExtra(
                FjResulActivityParam.class.getName());
        cache = new FjResultJourneyViewCache(globalContext, this);
        // The adapter is created before tripSwipeListener is set further down. This is why the
        // adapter's notify overrides check that listener for null.
        adapter = new Adapter(listView);
        handler = new Handler();
        tutorialPopup = null;
        canShowTutorialRtDepartures = getResources().getBoolean(R.bool.show_tutorial_popup_rt_departures)
                && !globalContext.getUsageDb().getDidShowTutorialRtDepartures();

        // When the adapter does not start loading earlier journeys, the spinner is stopped at
        // once. Otherwise it keeps spinning until the TASK_FIND_JOURNEYS_PREV result calls
        // setRefreshing(false).
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout$OnRefreshListener() {
            public void onRefresh() {
                if (!adapter.loadMoreItemsStart())
                    swipeRefreshLayout.setRefreshing(false);
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_1, R.color.swipe_refresh_2,
                R.color.swipe_refresh_1, R.color.swipe_refresh_2);
        tripSwipeListener = new FjResultTripSwipeListener(listView, swipeRefreshLayout, cache, new FjResultTripSwipeListener.TripSwipeCallbacks() {
            // A swipe that starts on a trip queues that trip's delay request with the longer
            // scroll delay (700 ms instead of 300 ms).
            public void onScrollStart(FjJourneySectionTrip currTrip) {
                addPendingDelayIfNeeded(currTrip, true);
            }

            // Preloads siblings when the shown trip is within two places of either end of the
            // wrapper's list. With 5 trip sections and current index 3, 3 + 2 >= 5, so a forward
            // search starts from the last section's id. With current index 1, 1 - 2 < 0, so a
            // backward search starts from the first section's id. With 3 sections and index 1,
            // both searches start.
            public void onTripChanged(final FjJourneySectionTripWrp tripWrp) {
                siblingsViewCount++;

                addPendingDelayIfNeeded(tripWrp.getCurrTripSection(), false);

                if (resultGroupId != null) {
                    if (tripWrp.getCurrTripSectionInd() + 2 >= tripWrp.getTripSections().size()) {
                        CmnFindDeparturesAlg$FdAlgId algId = globalContext.getFactory().createFdAlgId(resultGroupId);

                        // The local variable param shadows the activity's field, so the forbidden
                        // vehicle categories are read through FjResultActivity.this.param. The
                        // true argument asks for a forward search, matching the getForwards()
                        // check in onTaskCompleted.
                        CmnFindJourneysAlg$FjFindSiblingTripsParam param = globalContext.getFactory().createFjFindSiblingTripsParam(algId,
                                tripWrp.getTripSections().get(tripWrp.getTripSections().size() - 1).getTrip().getTripSectionId(),
                                true, 10,
                                FjResultActivity.this.param.getParam().getCommonParams().getForbiddenVehCatIds());

                        // Both directions use the same task name. The completion handler works out
                        // which wrapper the siblings belong to from the param's trip section id
                        // and direction.
                        getTaskHandler().executeTask("TASK_FIND_SIBLING_TRIPS", param, null, true);
                    }
                    if (tripWrp.getCurrTripSectionInd() - 2 < 0) {
                        CmnFindDeparturesAlg$FdAlgId algId = globalContext.getFactory().createFdAlgId(resultGroupId);

                        CmnFindJourneysAlg$FjFindSiblingTripsParam param = globalContext.getFactory().createFjFindSiblingTripsParam(algId,
                                tripWrp.getTripSections().get(0).getTrip().getTripSectionId(),
                                false, 10,
                                FjResultActivity.this.param.getParam().getCommonParams().getForbiddenVehCatIds());

                        getTaskHandler().executeTask("TASK_FIND_SIBLING_TRIPS", param, null, true);
                    }
                }
            }
        });
        // The same swipe listener takes both touch and scroll events, so it can tell a horizontal
        // trip swipe from list scrolling.
        listView.setOnTouchListener(tripSwipeListener);
        listView.setOnScrollListener(tripSwipeListener.makeScrollListener());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions include the header views. Subtracting their count gives adapter
                // positions, which start at 0.
                position -= listView.getHeaderViewsCount();
                // Tapping the start row, as well as pulling down, loads earlier journeys.
                if (adapter.isStartItem(position)) {
                    adapter.loadMoreItemsStart();
                }
                else if (isSinglePane()) {
                    // Without a map pane the journey opens in the detail screen. With a map pane,
                    // selecting it fills the map instead. In both cases the adapter position is
                    // first mapped to an item index, because positions also count the adapter's
                    // loading rows.
                    showFjJourneyDetail(adapter.getItem(position).createJourney());
                }
                else {
                    adapter.setSelectedJourney(adapter.getItemIndByPosition(position), true);
                }
            }
        });
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            // Rebinding the rows lets getViewItem redraw each row's checked highlight. The title
            // shows how many journeys are checked, using the plural resource.
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                adapter.notifyDataSetChanged();

                int checkedCount = listView.getCheckedItemCount();
                mode.setTitle(getResources().getQuantityString(
                        R.plurals.journey, checkedCount, checkedCount));
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.fj_result_activity_cab_menu, menu);
                PhoneBitmapUtils.changeMenuIconColors(menu, listView.getResources().getColor(
                        R.color.action_bar_action_icon), 0);

                // Checked on every rebind. Rows show their checked state instead of the journey
                // selection while the action mode is open.
                cabOpened = true;

                return true;
            }

            public void onDestroyActionMode(ActionMode mode) {
                cabOpened = false;
                adapter.notifyDataSetChanged();
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch(item.getItemId()) {
                case R.id.share:
                    ArrayList<FjResultJourneyData> items = new ArrayList<FjResultJourneyData>();
                    // Checked positions are list positions that include headers, so the header
                    // count is subtracted. Entries whose value is false are unchecked rows kept in
                    // the array, and they are skipped.
                    SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
                    int headerViewsCount = listView.getHeaderViewsCount();
                    for (int i = 0; i < checkedItemPositions.size(); i++)
                        if (checkedItemPositions.valueAt(i))
                            items.add(adapter.getItem(checkedItemPositions.keyAt(i) - headerViewsCount));

                    shareJourneys(items);
                    // Closing the action mode clears the choices and, through onDestroyActionMode,
                    // restores the normal selection highlight.
                    mode.finish();

                    return true;
                }

                return false;
            }
        });

        // The fragment manager may restore a map fragment under this tag from an earlier layout.
        // It is removed in single pane, and reused or created in dual pane, so mapFragment is
        // non-null exactly when a map pane exists.
        FragmentManager fm = getSupportFragmentManager();
        mapFragment = (FjDetailMapFragment) fm.findFragmentByTag(
                FjDetailMapFragment.FRAGMENT_TAG);

        if (isSinglePane()) {
            if (mapFragment != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(mapFragment);
                ft.commit();
                mapFragment = null;
            }
        }
        else {
            if (mapFragment == null) {
                // A new map fragment starts at the param's default camera position.
                mapFragment = FjDetailMapFragment.newInstance(false, false, param.getDefLocWithZoom().getCameraPosition(),
                        1);

                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.map_outer_frame, mapFragment,
                        FjDetailMapFragment.FRAGMENT_TAG);
                ft.commit();
            }
            // The listener is set again on every creation, because a restored fragment does not
            // carry the activity reference.
            mapFragment.setOnFullScreenChangedListener(this);
        }

        // Restores the list, its bounds and the scroll position after recreation, so no new search
        // is needed when any journeys were saved.
        if (savedInstanceState != null) {
            SavedState savedState = savedInstanceState.getParcelable(FjResultActivity.class.getName());
            resultGroupId = savedState.getResultGroupId();
            minJourneyArrTime = savedState.getMinJourneyArrTime();
            prevUsableJourneysStartTimeOffset = savedState.getPrevUsableJourneysStartTimeOffset();
            maxJourneyDepTime = savedState.getMaxJourneyDepTime();
            nextUsableJourneysStartTimeOffset = savedState.getNextUsableJourneysStartTimeOffset();

            adapter.setItems(FjResultJourneyData.createItems(globalContext, this, savedState.getJourneys()), 0);
            // A saved -1 matches the adapter's initial value, so nothing happens. Any other index
            // restarts TASK_GET_JOURNEY_DETAIL, so the map is filled again.
            adapter.setSelectedJourney(savedState.getSelectedJourney(), false);
            final int firstVisiblePosition = savedState.getFirstVisiblePosition();
            final int firstVisiblePositionOffset = savedState.getFirstVisiblePositionOffset();
            // The scroll position is applied after the list has laid out its rows. Setting it
            // earlier would have no rows to position against.
            listView.post(() -> {
                listView.setSelectionFromTop(firstVisiblePosition, firstVisiblePositionOffset);
            });
        }

        // Starts the search only when the list is empty and the search is not already running. If
        // the search is already running, its result will still arrive through onTaskCompleted. A
        // restored but empty result list therefore searches again.
        if (adapter.getItemsCount() == 0 && !getTaskHandler().containsTask("TASK_FIND_JOURNEYS")) {
            swipeRefreshLayout.setVisibility(View.GONE);
            loadingViewWithButton.setVisibility(View.VISIBLE);

            // The usage counter grows only when a search actually starts, not on recreation.
            globalContext.getUsageDb().incFjUseCount();

            getTaskHandler().executeTask("TASK_FIND_JOURNEYS", param.getParam(),
                    null, true);
        }
        else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            loadingViewWithButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Resets the count for each visible period, so onStop reports only the sibling changes
        // made during that period.
        siblingsViewCount = 0;

        // While the activity is started, each minute change or reconnect rebinds the list rows.
        onMinuteChangeOrConnectedReceiver.register(this, true);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (siblingsViewCount > 0)
            globalContext.getAnalytics().sendEvent("FjResult", "SiblingsViewed", "", siblingsViewCount);

        onMinuteChangeOrConnectedReceiver.unregister(this);

        // Clearing the field as well as dismissing the popup lets a later result show a tutorial
        // again, since both show methods return early while it is set.
        if (tutorialPopup != null) {
            tutorialPopup.dismiss();
            tutorialPopup = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Converts every adapter item back into a journey, including items loaded at the start or
        // end, so the restored list matches what was shown.
        ImmutableList.Builder<CmnFindJourneysAlg$FjJourney> journeys = ImmutableList.builder();
        for (int i = 0; i < adapter.getItemsCount(); i++)
            journeys.add(adapter.getItemAt(i).createJourney());
        outState.putParcelable(FjResultActivity.class.getName(), new SavedState(
                resultGroupId, minJourneyArrTime, prevUsableJourneysStartTimeOffset,
                maxJourneyDepTime, nextUsableJourneysStartTimeOffset, journeys.build(),
                listView.getFirstVisiblePosition(), listView.getFirstVisiblePositionOffset(),
                adapter.getSelectedJourney()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.fj_result_activity_menu, menu);

        // The show-on-map item is hidden and disabled when the map feature is turned off in
        // resources.
        if (!getResources().getBoolean(R.bool.main_menu_map_enabled)) {
            MenuItem showOnMapMi = menu.findItem(R.id.show_on_map);
            showOnMapMi.setEnabled(false);
            showOnMapMi.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Screens opened with directStart, such as those rebuilt from snapshots by
                // createCurrState, just finish on Up. Otherwise Up opens the main screen on the
                // journeys page.
                if (param.getDirectStart())
                    finish();
                else
                    startActivity(MainActivity.createIntent(this, R.id.journeys, new FjParamBaseFragment.FjParamBaseFragmentParam(true)));
                return true;

            case R.id.show_on_map:
                globalContext.getAnalytics().sendEvent("FjResult", "OnTap:ShowOnMap", "", 0L);

                // Builds a one-entry parent stack from an artificial main-screen snapshot for this
                // search's group. It then passes the on-map variant of the search param together
                // with the current map position.
                Intent onMapIntent = FjOnMapResultActivity.createIntent(this,
                        new SnapshotsDb.SnapshotsStack(ImmutableList.of(MainActivity.createArtificialSnapshot(
                                param.getParam().getFjAlgId().getGroupId(), 1))),
                        new FjOnMapResultActivity.FjOnMapResultActivityParam(param.getParam().createFindJourneysOnMapParam(
                                globalContext.getFactory()), param.getPlacesNames(),
                                createDefLocWithZoom(), false));
                startActivity(onMapIntent);

                return true;

            case R.id.switch_dir:
                globalContext.getAnalytics().sendEvent("FjResult", "OnTap:SwitchDir", "", 0L);
                // The switch runs only if the app feature check with this flag passes. A failed
                // check leaves the screen unchanged.
                if (globalContext.checkCanUseAppFeature(this, 1048576L)) {
                    FjCommonClasses$FjParam fjParam = globalContext.getFjParamsDb().getLastParam();
                    CmnFindJourneysAlg$FjCommonParams fjCommonParams = param.getParam().getCommonParams();
                    // The remembered last search param is replaced with its opposite-direction
                    // clone only if it describes this exact search. To test that, it is rebuilt
                    // into common params using this search's current location, license and
                    // siblings flags and compared with this search's params, so an unrelated
                    // remembered search is left alone.
                    if (fjParam != null && fjParam.createCommonParams(
                            fjCommonParams.getCurrentLocPoint(), fjCommonParams.getIgnoreLicense(),
                            fjCommonParams.getLoadSiblings()).equals(param.getParam().getCommonParams())) {
                        FjCommonClasses$FjParam newFjParam = fjParam.clone(fjParam.getPathInfo().cloneOppositeDir());
                        globalContext.getFjParamsDb().setLastParam(newFjParam);
                    }

                    // Reverses the per-place name lists to match the switched direction. For
                    // example, [A, B, C] becomes [C, B, A].
                    ArrayList<ImmutableList<String>> switchedPlaces = new ArrayList<ImmutableList<String>>(param.getPlacesNames()); // ==> switch
                    Collections.reverse(switchedPlaces);

                    // Starts a new result screen for the reversed search under the same parent
                    // stack. CLEAR_TOP in createIntent replaces this instance rather than stacking
                    // on top of it.
                    startActivity(FjResultActivity.createIntent(this, getParentStack(), new FjResulActivityParam(
                            param.getParam().cloneWithSwitchedDir(globalContext.getFactory()),
                            ImmutableList.copyOf(switchedPlaces), param.getDefLocWithZoom(), false)));
                    // Passing 0 for both animations makes the swap look like an in-place refresh,
                    // with the toast explaining what changed.
                    overridePendingTransition(0, 0);
                    Toast.makeText(this, R.string.switched_dir, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.share:
                // Share does not send anything directly. It checks one journey, which opens the
                // multi-select action mode where the user confirms with its share item. In dual
                // pane the selected journey is chosen if it is visible, otherwise the first
                // sufficiently visible journey. Nothing is checked when neither exists.
                int firstVisibleItemInd = -1;
                if (!isSinglePane() && adapter.isSelectedJourneyVisible())
                    firstVisibleItemInd = adapter.getSelectedJourney();
                else
                    firstVisibleItemInd = adapter.getFirstEnoughVisibleJourneyIndexIfAny();
                if (firstVisibleItemInd >= 0)
                    listView.setItemChecked(listView.getHeaderViewsCount() + adapter.getItemPositionByInd(firstVisibleItemInd), true);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only the license-invalid dialog is handled here. This screen always finishes. A which value
     * of 1 relaunches the same search, 2 relaunches it with the license ignored, and 0 just
     * closes.
     */
    public void onProductsDialogDismiss(String dialogTag, int which) {
        if (EqualsUtils.equalsCheckNull(dialogTag, PRODUCT_DIALOG_LICENSE_INVALID)) {
            finish();
            switch (which) {
                case 0:
                    break;
                case 1:
                    startActivity(createIntent(this, getParentStack(),
                            param));
                    break;
                case 2:
                    startActivity(createIntent(this, getParentStack(),
                            param.cloneWithIgnoreLicense(GlobalContext.get(this).getFactory(), true)));
                    break;
            }
        }
    }

    /**
     * Both snapshot variants wrap the same state from createCurrState, so the back stack reopens
     * the search at the first sufficiently visible journey.
     */
    public SnapshotsDb.SnapshotBase createSnapshot() {
        return new Snapshot(createCurrState());
    }

    public SnapshotsDb.SnapshotBaseExt createSnapshotExtIfCan() {
        return new Snapshot(createCurrState());
    }

    /**
     * A fullscreen value of 2 hides the left column and shadow bar. Any other value shows them.
     * When the value changed, the column visibility change goes through ViewUtils, which runs the
     * map refresh when done. Otherwise the views are set directly and the map is refreshed at
     * once. In both cases the refresh recalculates the map paddings for the new column width.
     */
    public void onFullScreenChanged(BaseMapFragment fragment, int oldFullscreen, int fullscreen) {
        final int visibility = fullscreen != 2 ? View.VISIBLE : View.GONE;

        if (oldFullscreen != fullscreen)
            ViewUtils.changeLeftColumnVisibility(fragment, leftColumn, mapShadowBar, visibility, new Runnable() {
                @Override
                public void run() {
                    refreshMapContent(null);
                }
            });
        else {
            leftColumn.setVisibility(visibility);
            mapShadowBar.setVisibility(visibility);
            refreshMapContent(null);
        }
    }

    /**
     * Branches on the task name. Each branch casts the result to the type its task returns, and an
     * unknown name throws.
     */
    public void onTaskCompleted(String taskName, TaskInterfaces$ITaskResult result, Bundle bundle) {
        if (taskName.equals("TASK_FIND_JOURNEYS")) {
            CmnFindJourneysAlg$FjFindJourneysResult fjResult = (CmnFindJourneysAlg$FjFindJourneysResult)result;

            if (fjResult.isValidResult()) {
                // The current group is taken from the result rather than from the param, and it is
                // stored for sibling loading and detail requests.
                globalContext.getPlacesDb().addHistPlacesFromLastFjParam(fjResult.getFjAlgId().getGroupId());
                resultGroupId = fjResult.getFjAlgId().getGroupId();
                minJourneyArrTime = fjResult.getMinJourneyArrTime();
                prevUsableJourneysStartTimeOffset = fjResult.getPrevUsableJourneysStartTimeOffset();
                maxJourneyDepTime = fjResult.getMaxJourneyDepTime();
                nextUsableJourneysStartTimeOffset = fjResult.getNextUsableJourneysStartTimeOffset();

                // The second argument to setItems is 2 for arrival-based searches and 0 otherwise.
                adapter.setItems(FjResultJourneyData.createItems(globalContext, this, fjResult.getJourneys()),
                        fjResult.getParam().getCommonParams().getByArrival() ? 2 : 0);

                // Selecting the first journey starts TASK_GET_JOURNEY_DETAIL, so the map pane
                // shows a journey as soon as results appear. With no journeys, nothing is selected
                // and no event is sent.
                if (fjResult.getJourneys().size() > 0) {
                    globalContext.getAnalytics().sendEvent("FjResult", "FoundJourneys", "Sections:" +
                            fjResult.getJourneys().get(0).getSections().size(), fjResult.getJourneys().size());
                    adapter.setSelectedJourney(0, false);
                }

                swipeRefreshLayout.setVisibility(View.VISIBLE);
                loadingViewWithButton.setVisibility(View.GONE);

                // The delay tutorial is tried first. If it opens, tutorialPopup is set and the
                // siblings tutorial call that follows returns immediately.
                showTutorialRtDeparturesIfCan();
                showTutorialSiblingsIfCan();
            }
            else {
                // On failure the loading view stays visible, and the user sees either a product
                // dialog or an error message.
                globalContext.getAnalytics().sendEvent("FjResult", "FoundJourneysErr", fjResult.getError().getGoogleAnalyticsId(), 0L);

                // The product dialog is used only for a common error with id -1021 and only if
                // handleInvalidLicenseFjFjOnMap returns true. Its dismissal comes back to
                // onProductsDialogDismiss under PRODUCT_DIALOG_LICENSE_INVALID.
                if (CmnFuncBase$CmnError.isCmnError(fjResult.getError()) && ((CmnFuncBase$CmnError)fjResult.getError()).getId() == -1021 &&
                        globalContext.handleInvalidLicenseFjFjOnMap(this, PRODUCT_DIALOG_LICENSE_INVALID)) {

                    /* zobrazi se product alert dialog */
                }
                else {
                    getSimpleDialogs().showErrorMsg(globalContext, fjResult, true);
                }
            }
        }
        else if (taskName.equals("TASK_FIND_JOURNEYS_PREV")) {
            CmnFindJourneysAlg$FjFindJourneysResult fjResult = (CmnFindJourneysAlg$FjFindJourneysResult)result;

            if (fjResult.isValidResult()) {
                minJourneyArrTime = fjResult.getMinJourneyArrTime();
                prevUsableJourneysStartTimeOffset = fjResult.getPrevUsableJourneysStartTimeOffset();

                // The checked positions are cloned before clearChoices, which would otherwise
                // empty the array being read. Each checked position is shifted by the number of
                // prepended journeys. For example, a checked position 3 becomes 7 after 4 journeys
                // are added at the start.
                SparseBooleanArray itemsChecked = listView.getCheckedItemPositions().clone();
                listView.clearChoices();

                for (int i = 0; i < itemsChecked.size(); i++) {
                    if (itemsChecked.valueAt(i))
                        listView.setItemChecked(itemsChecked.keyAt(i) + fjResult.getJourneys().size(), true);
                }

                adapter.addItemsStart(FjResultJourneyData.createItems(globalContext, this, fjResult.getJourneys()));
                // The selection index moves by the same count, so the same journey stays selected.
                // Because the index changes, setSelectedJourney also restarts the detail task for
                // that journey.
                if (adapter.getSelectedJourney() >= 0) {
                    adapter.setSelectedJourney(adapter.getSelectedJourney() + fjResult.getJourneys().size(), false);
                }
            }
            else {
                Toast.makeText(this, getErrorMsg(fjResult), Toast.LENGTH_LONG).show();
                // After a failed earlier-journey search, the adapter is told no more items exist
                // at the start, so it stops offering to load them.
                adapter.setNoMoreItemsStart(true);
            }

            // The pull-to-refresh spinner stops whether the earlier search succeeded or failed.
            swipeRefreshLayout.setRefreshing(false);
        }
        else if (taskName.equals("TASK_FIND_JOURNEYS_NEXT")) {
            CmnFindJourneysAlg$FjFindJourneysResult fjResult = (CmnFindJourneysAlg$FjFindJourneysResult)result;

            if (fjResult.isValidResult()) {
                // Only the later-journey bounds change here. Earlier bounds and the selection
                // index stay valid because items are appended.
                maxJourneyDepTime = fjResult.getMaxJourneyDepTime();
                nextUsableJourneysStartTimeOffset = fjResult.getNextUsableJourneysStartTimeOffset();

                adapter.addItemsEnd(FjResultJourneyData.createItems(globalContext, this, fjResult.getJourneys()));
            }
            else {
                Toast.makeText(this, getErrorMsg(fjResult), Toast.LENGTH_LONG).show();
                adapter.setNoMoreItemsEnd(true);
            }
        }
        else if (taskName.equals("TASK_GET_JOURNEY_DETAIL")) {
            CmnGroupFunc$GetJourneySectionDetailsResult gjsdResult = (CmnGroupFunc$GetJourneySectionDetailsResult)result;

            if (gjsdResult.isValidResult()) {
                // The map is refreshed only with details from a valid result. setSelectedJourney
                // cancels older detail tasks, so this is the latest selection.
                refreshMapContent(gjsdResult);
            }
            else {
                TaskErrors$TaskError.showToast(globalContext, result.getError());
            }
        }
        else if (taskName.equals("TASK_GET_DELAY_INFO")) {
            CmnOnlineInfo$GetDelayInfoResult delayDiResult = (CmnOnlineInfo$GetDelayInfoResult)result;

            if (delayDiResult.isValidResult()) {
                // Matches every trip section of every journey, including all loaded siblings,
                // against the returned infos by delay spec. setDelayInfo reports whether the
                // section changed, and the list is redrawn only when at least one did. The delay
                // tutorial is retried at that point, because it needs concrete delay info.
                HashMap<CmnOnlineInfo$IDelaySpec, CmnOnlineInfo$IDelayInfo> delayInfosMap = CmnOnlineInfo$DelayInfoCache.createMap(delayDiResult.getDelayInfos());

                boolean wasInvalid = false;
                for (int journeyInd = 0; journeyInd < adapter.getItemsCount(); journeyInd++) {
                    List<FjJourneySectionBase> sections = adapter.getItemAt(journeyInd).getSections();

                    for (FjJourneySectionBase section : sections) {
                        if (section instanceof FjJourneySectionTripWrp) {
                            List<FjResultJourney.FjJourneySectionTrip> tripSections = ((FjResultJourney.FjJourneySectionTripWrp)section).getTripSections();

                            for (FjResultJourney.FjJourneySectionTrip tripSection : tripSections) {
                                CmnOnlineInfo$IDelayInfo delayInfo;
                                CmnOnlineInfo$IDelaySpec delaySpec = tripSection.getDelaySpec();

                                if (delaySpec != null && (delayInfo = delayInfosMap.get(delaySpec)) != null)
                                    wasInvalid |= tripSection.setDelayInfo(delayInfo);
                            }
                        }
                    }
                }

                if (wasInvalid) {
                    adapter.notifyDataSetChanged();
                    showTutorialRtDeparturesIfCan();
                }
            }
            else {
                TaskErrors$TaskError.showToast(globalContext, result.getError());
            }
        }
        else if (taskName.equals("TASK_FIND_SIBLING_TRIPS")) {
            CmnFindJourneysAlg$FjFindSiblingTripsResult fsResult = (CmnFindJourneysAlg$FjFindSiblingTripsResult)result;

            if (fsResult.isValidResult()) {
                // Adds the returned siblings to every trip wrapper whose edge trip matches the
                // request: the last trip for a forward search, the first for a backward one. The
                // same trip shown in several journeys therefore gets the siblings in each. An
                // invalid result is ignored without a message.
                for (int journeyInd = 0, itemsCount = adapter.getItemsCount(); journeyInd < itemsCount; journeyInd++) {
                    List<FjJourneySectionBase> sections = adapter.getItemAt(journeyInd).getSections();

                    for (FjJourneySectionBase section : sections) {
                        if (section instanceof FjJourneySectionTripWrp) {
                            FjResultJourney.FjJourneySectionTripWrp tripWrp = (FjResultJourney.FjJourneySectionTripWrp)section;

                            if ((fsResult.getParam().getForwards() && EqualsUtils.equalsCheckNull(tripWrp.getTripSections().get(
                                    tripWrp.getTripSections().size() - 1).getTrip().getTripSectionId(), fsResult.getParam().getTripSectionId())))
                                tripWrp.addTripSectionsAfterEnd(globalContext, this, fsResult.getTrips());
                            else if ((!fsResult.getParam().getForwards() && EqualsUtils.equalsCheckNull(tripWrp.getTripSections().get(
                                    0).getTrip().getTripSectionId(), fsResult.getParam().getTripSectionId())))
                                tripWrp.addTripSectionsBeforeStart(globalContext, this, fsResult.getTrips());
                        }
                    }
                }
            }
        }
        else {
            // Any task name not handled above throws.
            throw new RuntimeException("Not implemented");
        }
    }

    /**
     * Progress messages change only the loading view of the initial search. The first branch
     * checks message for null, but the later branches call methods on it directly.
     */
    public void onTaskProgress(String taskName, TaskInterfaces$ITaskParam param, Bundle bundle,
            int progress, String message) {
        if (taskName.equals("TASK_FIND_JOURNEYS")) {
            if (message != null && message.startsWith(CmnPlaces$CustomPlace.TASK_PROGRESS_START_DISTANCE_MATRIX_PREFIX)) {
                // The text inserted in place of ^d^ is the second '|'-separated field of the
                // message.
                String appInfo = message.split("\\|")[1];
                loadingViewWithButton.getLoadingView().setText(getString(R.string.fj_result_getting_exact_distances).replace("^d^", appInfo));

                loadingViewWithButton.setButtonText(getString(R.string.skip).toUpperCase());
                loadingViewWithButton.setButtonVisible(true);
                loadingViewWithButton.setOnButtonClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The Skip button adds to the task's skip count instead of cancelling the
                        // task, so the search goes on without waiting for the exact distances.
                        getTaskHandler().addSkipCount("TASK_FIND_JOURNEYS", 1);
                    }
                });
            }
            else if (CmnPlaces$CustomPlace.TASK_PROGRESS_END_DISTANCE_MATRIX.equals(message)) {
                // When the distance step ends, the default loading text returns and the Skip
                // button is removed with its listener.
                loadingViewWithButton.getLoadingView().setText(R.string.fj_result_loading);
                loadingViewWithButton.setButtonVisible(false);
                loadingViewWithButton.setOnButtonClickListener(null);
            }
            else if (message.startsWith("LOADING_TTS_PREFIX:")) {
                // Everything after the prefix is put in place of ^d^ in the loading text.
                String appInfo = message.substring("LOADING_TTS_PREFIX:".length());
                loadingViewWithButton.getLoadingView().setText(getString(R.string.fj_result_loading_in_tts).replace("^d^", appInfo));
                loadingViewWithButton.setButtonVisible(false);
                loadingViewWithButton.setOnButtonClickListener(null);
            }
            else {
                throw new RuntimeException("Not implemented");
            }

        }
        else if (taskName.equals("TASK_FIND_JOURNEYS_PREV") || taskName.equals("TASK_FIND_JOURNEYS_NEXT")) {
            // nic
        }
        else {
            throw new RuntimeException("Not implemented");
        }
    }

    @Override
    public String getOptTrackScreenName() {
        return "FjResult";
    }

    /**
     * Registered in onStart and unregistered in onStop. On each minute change or reconnect it
     * rebinds the visible rows, which also queues delay requests again through getViewItem.
     */
    private final BaseBroadcastReceivers$OnMinuteChangeOrConnectedReceiver onMinuteChangeOrConnectedReceiver =
            new BaseBroadcastReceivers$OnMinuteChangeOrConnectedReceiver() {
                @Override
                public void onMinuteChangeOrConnected(boolean minuteChanged) {
                    adapter.notifyDataSetChanged();
                }
            };

    /**
     * Sends every queued delay spec as one TASK_GET_DELAY_INFO request and empties the set, so the
     * next queued spec schedules a fresh run. Removing its own pending callbacks first prevents a
     * second run from sending an empty or partial batch.
     */
    private final Runnable onRefreshDelays = new Runnable() {
        public void run() {
            handler.removeCallbacks(this);

            if (pendingDelays.size() > 0) {
                CmnOnlineInfo$GetDelayInfoParam param = new CmnOnlineInfo$GetDelayInfoParam(ImmutableList.copyOf(pendingDelays));
                pendingDelays.clear();
                getTaskHandler().executeTask("TASK_GET_DELAY_INFO",
                        param, null, true);
            }
        }
    };

    /**
     * Back-stack entry for this screen that holds only the activity param. save and the input
     * constructor must read and write the same fields in the same order.
     */
    private static class Snapshot extends SnapshotsDb.SnapshotBaseExt {
        public static final ApiBase$ApiCreator<Snapshot> CREATOR = new ApiBase$ApiCreator<Snapshot>() {
            public Snapshot create(ApiDataIO$ApiDataInput in) {
                return new Snapshot(in);
            }

            public Snapshot[] newArray(int size) {
                return new Snapshot[size];
            }
        };

        public final FjResulActivityParam param;

        public Snapshot(FjResulActivityParam param) {
            this.param = param;
        }

        public Snapshot(ApiDataIO$ApiDataInput in) {
            param = in.readObject(FjResulActivityParam.CREATOR);
        }

        public void save(ApiDataIO$ApiDataOutput out, int flags) {
            out.write(param, flags);
        }

        public Intent createIntent(Context context, SnapshotsDb.SnapshotsStack parStack) {
            return FjResultActivity.createIntent(context, parStack, param);
        }

        /**
         * Draws one line per place name. The first name of each place gets a filled triangle
         * coloured for from, via or to, and any further names get an empty, uncoloured one. The
         * last line is the search start time. With three places the colours are from, via and to.
         * With two places they are from and to.
         */
        public View createSnapshotView(Context context, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);

            LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.fj_result_snapshot, parent, false);
            ImmutableList<ImmutableList<String>> placesNames = param.getPlacesNames();
            for (int i = 0; i < placesNames.size(); i++) {
                ImmutableList<String> names = placesNames.get(i);

                int colorRid = i == 0 ? R.color.place_from : i + 1 == placesNames.size() ? R.color.place_to : R.color.place_via;
                addText(inflater, ll, names.get(0), R.drawable.ic_triangle,
                        context.getResources().getColor(colorRid));

                for (int j = 1; j < names.size(); j++)
                    addText(inflater, ll, names.get(j), R.drawable.ic_triangle_empty, 0);
            }
            addText(inflater, ll, TimeAndDistanceUtils.getDateTimeToString(context, param.getParam().getCommonParams().getStartDateTime()),
                    R.drawable.ic_triangle_empty, 0);

            return ll;
        }

        /**
         * A color of 0 means the icon is used as it is. Any other value tints it through
         * BitmapUtils.
         */
        private void addText(LayoutInflater inflater, LinearLayout ll, CharSequence text, int icon, int color) {
            TextView tv = (TextView)inflater.inflate(R.layout.fj_result_snapshot_line, ll, false);
            tv.setText(text);
            tv.setCompoundDrawablesWithIntrinsicBounds(color != 0 ? BitmapUtils.getColoredDrawable(tv.getContext(),
                    icon, color) : tv.getResources().getDrawable(icon), null, null, null);
            ll.addView(tv);
        }
    }

    /**
     * Holds the list contents and bounds across recreation. The field order in save must match the
     * input constructor exactly.
     */
    private static class SavedState extends ApiBase$ApiParcelable {
        public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>() {
            public SavedState create(ApiDataIO$ApiDataInput in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private final CmnClasses$IGroupId resultGroupId;
        private final DateTime minJourneyArrTime, maxJourneyDepTime;
        private final int prevUsableJourneysStartTimeOffset, nextUsableJourneysStartTimeOffset;
        private final ImmutableList<CmnFindJourneysAlg$FjJourney> journeys;
        private final int firstVisiblePosition;
        private final int firstVisiblePositionOffset;
        private final int selectedJourney;

        public SavedState(CmnClasses$IGroupId resultGroupId, DateTime minJourneyArrTime, int prevUsableJourneysStartTimeOffset,
                DateTime maxJourneyDepTime, int nextUsableJourneysStartTimeOffset, ImmutableList<CmnFindJourneysAlg$FjJourney> journeys,
                int firstVisiblePosition, int firstVisiblePositionOffset, int selectedJourney) {
            this.resultGroupId = resultGroupId;
            this.minJourneyArrTime = minJourneyArrTime;
            this.prevUsableJourneysStartTimeOffset = prevUsableJourneysStartTimeOffset;
            this.maxJourneyDepTime = maxJourneyDepTime;
            this.nextUsableJourneysStartTimeOffset = nextUsableJourneysStartTimeOffset;
            this.journeys = journeys;
            this.firstVisiblePosition = firstVisiblePosition;
            this.firstVisiblePositionOffset = firstVisiblePositionOffset;
            this.selectedJourney = selectedJourney;
        }

        public SavedState(ApiDataIO$ApiDataInput in) {
            // The group id and both times are written and read as optional values, because they
            // are null until the first valid search result.
            resultGroupId = (CmnClasses$IGroupId)in.readOptParcelableWithName();
            minJourneyArrTime = in.readOptDateTime();
            prevUsableJourneysStartTimeOffset = in.readInt();
            maxJourneyDepTime = in.readOptDateTime();
            nextUsableJourneysStartTimeOffset = in.readInt();
            journeys = in.readImmutableList(CmnFindJourneysAlg$FjJourney.CREATOR);
            firstVisiblePosition = in.readInt();
            firstVisiblePositionOffset = in.readInt();
            selectedJourney = in.readInt();
        }

        public void save(ApiDataIO$ApiDataOutput out, int flags) {
            out.writeOptWithName(resultGroupId, flags);
            out.writeOpt(minJourneyArrTime);
            out.write(prevUsableJourneysStartTimeOffset);
            out.writeOpt(maxJourneyDepTime);
            out.write(nextUsableJourneysStartTimeOffset);
            out.write(journeys, flags);
            out.write(firstVisiblePosition);
            out.write(firstVisiblePositionOffset);
            out.write(selectedJourney);
        }

        public CmnClasses$IGroupId getResultGroupId() {
            return resultGroupId;
        }

        public DateTime getMinJourneyArrTime() {
            return minJourneyArrTime;
        }

        public int getPrevUsableJourneysStartTimeOffset() {
            return prevUsableJourneysStartTimeOffset;
        }

        public DateTime getMaxJourneyDepTime() {
            return maxJourneyDepTime;
        }

        public int getNextUsableJourneysStartTimeOffset() {
            return nextUsableJourneysStartTimeOffset;
        }

        public ImmutableList<CmnFindJourneysAlg$FjJourney> getJourneys() {
            return journeys;
        }

        public int getFirstVisiblePosition() {
            return firstVisiblePosition;
        }

        public int getFirstVisiblePositionOffset() {
            return firstVisiblePositionOffset;
        }

        public int getSelectedJourney() {
            return selectedJourney;
        }
    }

    /**
     * Puts the place that caused the error in place of ^value^. Index 0 names the start place, and
     * the last path index names the end place. Any index in between names an interchange or via
     * place followed by its index. For a four-point path, index 2 gives the via or interchange
     * name with "(2)", and index 3 gives the end place.
     */
    private CharSequence getErrorMsg(CmnFindJourneysAlg$FjFindJourneysResult fjResult) {
        if (fjResult.getPathErrorInd() >= 0) {
            String placeInError;
            if (fjResult.getPathErrorInd() == 0)
                placeInError = "\"" + getString(R.string.start_place) + "\"";
            else if (fjResult.getPathErrorInd() == fjResult.getParam().getCommonParams().getPath().size() - 1)
                placeInError = "\"" + getString(R.string.end_place) + "\"";
            else
                placeInError = "\"" + getString(fjResult.getParam().getCommonParams().getPath().get(fjResult.getPathErrorInd()).getIsPlaceOfinterchange() ?
                        R.string.interchange_place : R.string.via_place) + "\" (" + fjResult.getPathErrorInd() + ")";
            return fjResult.getError().getMsg(globalContext).toString().replace("^value^", placeInError);
        }
        else {
            return fjResult.getError().getMsg(globalContext).toString();
        }
    }

    /**
     * Launch parameters: the search param, the names of each path place (the first name of each is
     * the main one), the default map position, and whether Up should just finish.
     */
    public static class FjResulActivityParam extends ApiBase$ApiParcelable {
        public static final ApiBase$ApiCreator<FjResulActivityParam> CREATOR = new ApiBase$ApiCreator<FjResulActivityParam>() {
            public FjResulActivityParam create(ApiDataIO$ApiDataInput in) {
                return new FjResulActivityParam(in);
            }

            public FjResulActivityParam[] newArray(int size) {
                return new FjResulActivityParam[size];
            }
        };

        private final CmnFindJourneysAlg$FjFindJourneysParam param;
        private final ImmutableList<ImmutableList<String>> placesNames;
        private final CommonClasses$LocWithZoom defLocWithZoom;
        private final boolean directStart;

        public FjResulActivityParam(CmnFindJourneysAlg$FjFindJourneysParam param, ImmutableList<ImmutableList<String>> placesNames, CommonClasses$LocWithZoom defLocWithZoom,
                boolean directStart) {
            this.param = param;
            this.placesNames = placesNames;
            this.defLocWithZoom = defLocWithZoom;
            this.directStart = directStart;
        }

        public FjResulActivityParam(ApiDataIO$ApiDataInput in) {
            param = (CmnFindJourneysAlg$FjFindJourneysParam)in.readParcelableWithName();

            // placesNames is stored as a count followed by each name list, matching the loop in
            // save.
            int size = in.readInt();
            ImmutableList.Builder<ImmutableList<String>> placesNames = ImmutableList.builder();
            for (int i = 0; i < size; i++)
                placesNames.add(in.readStrings());
            this.placesNames = placesNames.build();

            defLocWithZoom = in.readObject(CommonClasses$LocWithZoom.CREATOR);
            directStart = in.readBoolean();
        }

        public void save(ApiDataIO$ApiDataOutput out, int flags) {
            out.writeWithName(param, flags);
            out.write(placesNames.size());
            for (ImmutableList<String> placeNames : placesNames)
                out.writeStrings(placeNames);

            out.write(defLocWithZoom, flags);
            out.write(directStart);
        }

        public CmnFindJourneysAlg$FjFindJourneysParam getParam() {
            return param;
        }

        public ImmutableList<ImmutableList<String>> getPlacesNames() {
            return placesNames;
        }

        public CommonClasses$LocWithZoom getDefLocWithZoom() {
            return defLocWithZoom;
        }

        public boolean getDirectStart() {
            return directStart;
        }

        /**
         * Copies the param with the license flag changed and keeps the other three fields.
         */
        public FjResulActivityParam cloneWithIgnoreLicense(CmnFuncBase$IFuncClassesFactory factory, boolean ignoreLicense) {
            return new FjResulActivityParam(param.cloneWithIgnoreLicense(factory, ignoreLicense), placesNames, defLocWithZoom, directStart);
        }
    }

    // snapshot state starts at the first sufficiently visible journey, if any
    private FjResulActivityParam createCurrState() {
        if (adapter != null) {
            int firstVisibleItemInd = adapter.getFirstEnoughVisibleJourneyIndexIfAny();
            if (firstVisibleItemInd >= 0) {
                FjResultJourneyData item = adapter.getItemAt(firstVisibleItemInd);
                // Rebuilds the search to depart at that journey's departure time, with offset 0
                // and not by arrival. It uses the current map position and sets directStart, so
                // the reopened screen finishes on Up. When the adapter is missing or nothing is
                // shown enough, the original param is returned unchanged.
                return new FjResulActivityParam(param.getParam().cloneWithDiffTimeAndByArrival(globalContext.getFactory(),
                        item.getDepDateTime(), 0, false), param.getPlacesNames(),
                        LocationUtils.getDefLocWithZoom(this, mapFragment, param.getDefLocWithZoom()), true);
            }
        }
        return param;
    }

    private CommonClasses$LocWithZoom createDefLocWithZoom() {
        // Takes the live map position when a map pane exists, otherwise the param's default
        // position.
        if (mapFragment != null)
            return LocationUtils.getDefLocWithZoom(this, mapFragment);
        return param.getDefLocWithZoom();
    }

    private boolean isSinglePane() {
        // True when the inflated layout has no map frame. This is fixed once onCreate has set the
        // content view.
        return mapOuterFrame == null;
    }

    /**
     * List adapter that adds load rows at the start and the end. Its list positions and item
     * indices differ, so code converts between them with getItemIndByPosition and
     * getItemPositionByInd.
     */
    private class Adapter extends BaseAdapterInfiniteStartEnd<FjResultJourneyData> {
        /**
         * Item index of the journey shown on the map, or -1 before any selection.
         */
        private int selectedJourney = -1;
        private final OnBtnDetailClickListener onBtnDetailClickListener = new OnBtnDetailClickListener() {
            // Finds the item through the index stored as the row's tag in getViewItem. This still
            // works after the row view is recycled for another item.
            public void onBtnDetailClick(FjResultJourney fjResultJourney) {
                showFjJourneyDetail(getItemAt((Integer)fjResultJourney.getTag()).createJourney());
            }
        };

        public Adapter(CustomListView listView) {
            super(listView, getString(R.string.fj_result_loading_end),
                    getString(R.string.fj_result_no_more_start), getString(R.string.fj_result_no_more_end));
        }

        /**
         * Converts the visible range to adapter positions, clamping at 0 so header rows count as
         * the first position. For example, with one header and first visible position 0, the start
         * is max(0, -1) = 0.
         */
        public boolean isSelectedJourneyVisible() {
            int firstVisiblePos = listView.getFirstVisiblePosition();
            int lastVisiblePos = listView.getLastVisiblePosition();

            firstVisiblePos = Math.max(0, firstVisiblePos - listView.getHeaderViewsCount());
            lastVisiblePos = Math.max(0, lastVisiblePos - listView.getHeaderViewsCount());

            for (int i = firstVisiblePos; i <= lastVisiblePos; i++)
                if (selectedJourney == getItemIndByPosition(i))
                    return true;
            return false;
        }

        /**
         * Starts from the first row shown enough on screen and returns the item index of the first
         * row at or after it whose view type is 0. It returns -1 when no such row exists.
         */
        public int getFirstEnoughVisibleJourneyIndexIfAny() {
            int firstVisiblePos = listView.getFirstVisiblePositionShownEnough();

            firstVisiblePos = Math.max(0, firstVisiblePos - listView.getHeaderViewsCount());

            for (int i = firstVisiblePos; i < getCount(); i++)
                if (getItemViewType(i) == 0)
                    return getItemIndByPosition(i);

            return -1;
        }

        public int getSelectedJourney() {
            return selectedJourney;
        }

        /**
         * Setting the same index does nothing. Any other index must be a valid item index. It
         * cancels a running detail request and starts a new one, so only the latest selection
         * reaches the map.
         */
        public void setSelectedJourney(int ind, boolean notifyDataSetChanged) {
            if (selectedJourney != ind) {
                selectedJourney = ind;
                getTaskHandler().cancelTask("TASK_GET_JOURNEY_DETAIL");
                getTaskHandler().executeTask("TASK_GET_JOURNEY_DETAIL",
                        createGetJourneySectionDetailsParam(getItemAt(ind)), null, true);
                if (notifyDataSetChanged)
                    notifyDataSetChanged();
            }
        }

        /**
         * Any in-progress trip swipe is cancelled before rows are rebound. The null check covers
         * calls made before onCreate creates the listener.
         */
        public void notifyDataSetChanged() {
            if (tripSwipeListener != null)
                tripSwipeListener.cancelSwipeNowIfAny();
            super.notifyDataSetChanged();
        }

        public void notifyDataSetInvalidated() {
            if (tripSwipeListener != null)
                tripSwipeListener.cancelSwipeNowIfAny();
            super.notifyDataSetInvalidated();
        }

        /**
         * Creates each row view only once and binds it to the item again on every call. Binding
         * also queues a delay request for the current trip of each wrapper, so delay info is
         * requested for rows as they scroll into view.
         */
        protected View getViewItem(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                FjResultJourney view = new FjResultJourney(getContext());
                convertView = view;
                view.init(cache);

                view.setOnBtnDetailClickListener(onBtnDetailClickListener);
            }

            int ind = getItemIndByPosition(position);
            FjResultJourneyData item = getItemAt(ind);
            for (int i = 0; i < item.getSections().size(); i++) {
                FjJourneySectionBase sectionBase = item.getSections().get(i);

                if (sectionBase instanceof FjJourneySectionTripWrp) {
                    addPendingDelayIfNeeded(((FjJourneySectionTripWrp)sectionBase).getCurrTripSection(), false);
                }
            }

            FjResultJourney fjResultJourney = (FjResultJourney)convertView;
            // With the action mode open, a row is highlighted if it is checked, which needs its
            // list position and so adds the header count. Otherwise a row is highlighted only in
            // dual pane, when it is the selected journey.
            boolean selected = cabOpened ? listView.isItemChecked(position + listView.getHeaderViewsCount()) :
                !isSinglePane() && ind == selectedJourney;
            fjResultJourney.setJourney(item, selected);
            // The tag holds the item index that onBtnDetailClickListener reads back.
            fjResultJourney.setTag(ind);

            return convertView;
        }

        protected void setupLoadingView(LoadingView loadingView, boolean cardLayout) {
            // Load rows get the normal line height as their minimum, and a card background only in
            // card layouts.
            loadingView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.line_height_normal));
            if (cardLayout)
                loadingView.setBackgroundResource(R.drawable.btn_card_normal);
            else
                loadingView.setBackgroundResource(0);
        }

        /**
         * A duplicate request is ignored while the earlier search runs. Returning true either way
         * keeps the pull spinner going until that search reports back. The analytics value is 0
         * for earlier journeys and 1 for later ones.
         */
        protected boolean onLoadMoreItemsStart() {
            if (!getTaskHandler().containsTask("TASK_FIND_JOURNEYS_PREV")) {
                globalContext.getAnalytics().sendEvent("FjResult", "OnLoad:MoreJourneys", "", 0L);

                CmnFindJourneysAlg$FjFindJourneysParam newParam = param.getParam().cloneForPrevJourneys(globalContext.getFactory(),
                        minJourneyArrTime, prevUsableJourneysStartTimeOffset);
                getTaskHandler().executeTask("TASK_FIND_JOURNEYS_PREV", newParam, null, true);
            }
            return true;
        }

        protected boolean onLoadMoreItemsEnd() {
            if (!getTaskHandler().containsTask("TASK_FIND_JOURNEYS_NEXT")) {
                globalContext.getAnalytics().sendEvent("FjResult", "OnLoad:MoreJourneys", "", 1L);

                CmnFindJourneysAlg$FjFindJourneysParam newParam = param.getParam().cloneForNextJourneys(globalContext.getFactory(),
                        maxJourneyDepTime, nextUsableJourneysStartTimeOffset);
                getTaskHandler().executeTask("TASK_FIND_JOURNEYS_NEXT", newParam, null, true);
            }
            return true;
        }

        /**
         * Collects the id of each section, unwrapped from its trip wrapper, in journey order,
         * together with the search's current location and result group.
         */
        private CmnGroupFunc$GetJourneySectionDetailsParam createGetJourneySectionDetailsParam(FjResultJourneyData item) {
            ImmutableList.Builder sectionIds = ImmutableList.builder();
            for (FjJourneySectionBase sectionBase : item.getSections())
                sectionIds.add(sectionBase.getSectionUnwrapped().getSectionIdMult());
            return globalContext.getFactory().createGetJourneySectionDetailsParam(
                    resultGroupId, sectionIds.build(), param.getParam().getCommonParams().getCurrentLocPoint());
        }
    }

    /**
     * Opens the detail screen only if the feature check passes. The parent stack gets a snapshot
     * of this screen, so going back reopens these results. Trip names are collected only from trip
     * sections, and section ids from all sections.
     */
    private void showFjJourneyDetail(CmnFindJourneysAlg$FjJourney journey) {
        if (globalContext.checkCanUseAppFeature(this, 1L)) {
            ImmutableList.Builder sectionIds = ImmutableList.builder();
            ImmutableList.Builder<String> tripNames = ImmutableList.builder();
            for (CmnFindJourneysAlg$IFjJourneySection section : journey.getSections()) {
                sectionIds.add(section.getSectionIdMult());
                if (section.isTripSection())
                    tripNames.add(((CmnFindJourneysAlg$IFjTripSection)section).getName());
            }

            Intent intent = globalContext.createIntentFjDetailActivity(getParentStack().cloneWith(createSnapshot()),
                    new FjDetailActivity.FjDetailActivityParam(journey.getInPlace(), journey.getOutPlace(), journey.getInDateTime(), journey.getOutDateTime(),
                            journey.getTimeSpan(), journey.getDistance(),
                            globalContext.getFactory().createGetJourneySectionDetailsParam(
                                    resultGroupId, sectionIds.build(), param.getParam().getCommonParams().getCurrentLocPoint()),
                            createDefLocWithZoom(), tripNames.build()));
            startActivity(intent);
        }
    }

    /**
     * Does nothing without a map pane. The left padding and full-screen button account for the
     * left column width only while the column is shown. A null result only updates this layout and
     * keeps the journey already on the map.
     */
    private void refreshMapContent(CmnGroupFunc$GetJourneySectionDetailsResult gjsdResult) {
        if (mapFragment != null) {
            final Resources res = getResources();

            int leftColumnWidth = leftColumn.getVisibility() != View.GONE ? res.getDimensionPixelSize(R.dimen.dual_pane_left_width) : 0;
            mapFragment.setupBtnFullScreen(true, leftColumnWidth);
            mapFragment.setMapPaddings(
                leftColumnWidth + res.getDimensionPixelOffset(R.dimen.dp28),
                res.getDimensionPixelOffset(R.dimen.dp48),
                res.getDimensionPixelOffset(R.dimen.dp28),
                res.getDimensionPixelOffset(R.dimen.dp48));

            if (gjsdResult != null) {
                mapFragment.setJourney(gjsdResult, false, true);
            }
        }
    }

    /**
     * Does nothing when no journey is given or the feature check fails. Journeys are joined with a
     * separator line, and each section's delay info sits in a list parallel to its sections.
     * Calendar data is made only when exactly one journey is shared. The title uses the first name
     * of the first and last places.
     */
    private void shareJourneys(List<? extends FjResultJourneyData> items) {
        if (items.size() > 0 && globalContext.checkCanUseAppFeature(this, 2048L)) {
            StringBuilder shareText = new StringBuilder();
            ShareDialogActivity.CalendarData shareCalendarData = null;

            for (FjResultJourneyData item : items) {
                ArrayList<CmnFindJourneysAlg$IFjJourneySection> sections = new ArrayList<CmnFindJourneysAlg$IFjJourneySection>();
                ArrayList<CmnOnlineInfo$IDelayInfo> delayInfos = new ArrayList<CmnOnlineInfo$IDelayInfo>();
                for (FjJourneySectionBase sb : item.getSections()) {
                    sections.add(sb.getSectionUnwrapped());
                    delayInfos.add(sb.getDelayInfoIfCan());
                }

                if (shareText.length() > 0)
                    shareText.append("\n____\n\n");
                shareText.append(ShareUtils.generateJourneyText(sections, delayInfos));

                if (items.size() == 1)
                    shareCalendarData = ShareUtils.generateJourneyCalendarData(sections);
            }

            startActivity(ShareDialogActivity.createIntent(this, new ShareDialogActivity.ShareDialogActivityParam(
                    ShareUtils.generateJourneyTitle(param.getPlacesNames().get(0).get(0),
                            param.getPlacesNames().get(param.getPlacesNames().size() - 1).get(0)),
                    shareText.toString(), shareCalendarData)));
        }
    }

    /**
     * Picks the journey with concrete delay info whose trip-section count is closest to 2. Because
     * the comparison is strict, the earlier journey wins a tie. For example, journeys with 1 and 3
     * trips both differ by 1, so the first is kept. The starting value of 1000 lets any qualifying
     * journey replace it.
     */
    private void showTutorialRtDeparturesIfCan() {
        if (!canShowTutorialRtDepartures || globalContext.getUsageDb().getDidShowTutorialRtDepartures() ||
                tutorialPopup != null || getActivityContentFrame() == null)
            return;

        FjResultJourneyData bestJourney = null;
        int bestNSections = 1000;
        for (int i = 0, journeysCnt = adapter.getItemsCount(); i < journeysCnt; i++) {
            FjResultJourneyData journey = adapter.getItemAt(i);
            boolean hasDelayInfo = false;
            int nSections = 0;
            for (FjJourneySectionBase section : journey.getSections()) {
                if (section.getSectionUnwrapped().isTripSection()) {
                    // The cast assumes every trip section in a result journey is wrapped in a
                    // FjJourneySectionTripWrp.
                    hasDelayInfo |= ((FjJourneySectionTripWrp) section).getDelayInfoIfCan() != null &&
                            ((FjJourneySectionTripWrp) section).getDelayInfoIfCan().hasConcreteDelayInfo();
                    nSections++;
                }
            }
            if (hasDelayInfo && Math.abs(nSections - 2) < Math.abs(bestNSections - 2)) {
                bestJourney = journey;
                bestNSections = nSections;
            }
        }
        if (bestJourney == null)
            return;

        final FjResultJourney fjResultJourney = new FjResultJourney(this);
        fjResultJourney.init(cache);
        fjResultJourney.setJourney(bestJourney, false);

        // Reuses the siblings tutorial layout with the delay tutorial's own title and text, and
        // puts a copy of the chosen journey at the top.
        View popupContentRoot = getLayoutInflater().inflate(R.layout.fj_result_tutorial_siblings, null);
        ((TextView)popupContentRoot.findViewById(R.id.title)).setText(R.string.fj_result_tutorial_rt_departures_title);
        ((TextView)popupContentRoot.findViewById(R.id.text)).setText(R.string.fj_result_tutorial_rt_departures_text);
        ViewGroup contentRoot = (ViewGroup)popupContentRoot.findViewById(R.id.content_root);
        contentRoot.addView(fjResultJourney, 0, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        tutorialPopup = new PopupWindow(popupContentRoot, MATCH_PARENT, MATCH_PARENT, true);
        popupContentRoot.findViewById(R.id.btn_understand).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tutorialPopup.dismiss();
                tutorialPopup = null;
                // Only the button marks the tutorial as shown. A popup dismissed in onStop can
                // appear again after the next result.
                globalContext.getUsageDb().setDidShowTutorialRtDepartures(true);
            }
        });
        tutorialPopup.setAnimationStyle(android.R.style.Animation_Toast);

        if (listView != null) {
            // Showing is posted to the list so it runs after the current layout pass, and only
            // while the list is still attached to a window.
            listView.post(new Runnable() {
                public void run() {
                    if (listView.getWindowToken() != null) {
                        tutorialPopup.showAtLocation(getActivityContentFrame(), Gravity.LEFT | Gravity.TOP, 0, 0);
                        fjResultJourney.setDelayFlashingForTutorial(true);
                    }
                }
            });
        }
    }

    /**
     * The first time results appear, this only records that plain results were seen, so the
     * siblings tutorial can appear only from a later result on. While the delay tutorial may still
     * appear, any journey with a delay spec makes this return, leaving room for the delay
     * tutorial.
     */
    private void showTutorialSiblingsIfCan() {
        if (globalContext.getUsageDb().getDidShowTutorialFjSiblings() || tutorialPopup != null || getActivityContentFrame() == null)
            return;

        if (!globalContext.getUsageDb().getDidShowPlainFjResults()) {
            globalContext.getUsageDb().setDidShowPlainFjResults(true);
            return;
        }

        int journeysCnt = adapter.getItemsCount();
        if (canShowTutorialRtDepartures && !globalContext.getUsageDb().getDidShowTutorialRtDepartures()) {
            // zkusit jestli neco s real-time delays
            for (int i = 0; i < journeysCnt; i++) {
                List<FjResultJourney.FjJourneySectionBase> sections = adapter.getItemAt(i).getSections();
                for (FjJourneySectionBase section : sections) {
                    if (section.getSectionUnwrapped().isTripSection()) {
                        FjJourneySectionTripWrp wrp = (FjJourneySectionTripWrp) section;
                        if (wrp .getCurrTripSection().getDelaySpec() != null)
                            return;
                    }
                }
            }
        }

        // Takes the first journey with exactly two trip sections whose first trip has a later
        // sibling, so the swipe in the tutorial has something to show.
        FjResultJourneyData bestJourney = null;
        for (int i = 0; i < journeysCnt; i++) {
            FjResultJourneyData journey = adapter.getItemAt(i);
            int nSections = 0;
            boolean hasNextTripCurrTrip = false;

            for (FjJourneySectionBase section : journey.getSections()) {
                if (section.getSectionUnwrapped().isTripSection()) {
                    if (nSections == 0) {
                        FjJourneySectionTripWrp wrp = (FjJourneySectionTripWrp) section;
                        hasNextTripCurrTrip = wrp.getCurrTripSectionInd() + 1 < wrp.getTripSections().size();
                    }
                    nSections++;
                }
            }
            if (nSections == 2 && hasNextTripCurrTrip) {
                bestJourney = journey;
                break;
            }
        }
        if (bestJourney == null)
            return;

        final FjResultJourney fjResultJourney = new FjResultJourney(this);
        fjResultJourney.init(cache);
        fjResultJourney.setJourney(bestJourney, false);

        // Finds the first child view tagged with a trip view holder. The swipe animation needs
        // that holder, and without one no popup is made.
        int n = fjResultJourney.getChildCount();
        ViewHolderTrip holderTrip = null;
        for (int i = 0; i < n; i++) {
            View v = fjResultJourney.getChildAt(i);
            if (v.getTag() instanceof ViewHolderTrip) {
                holderTrip = (ViewHolderTrip)v.getTag();
                break;
            }
        }
        if (holderTrip == null)
            return;

        final View popupContentRoot = getLayoutInflater().inflate(R.layout.fj_result_tutorial_siblings, null);
        ViewGroup contentRoot = (ViewGroup)popupContentRoot.findViewById(R.id.content_root);
        contentRoot.addView(fjResultJourney, 0, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        tutorialPopup = new PopupWindow(popupContentRoot, MATCH_PARENT, MATCH_PARENT, true);

        final LinearLayout tutorialSiblingsSwipeRoot = new LinearLayout(this);
        tutorialSiblingsSwipeRoot.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        popupContentRoot.findViewById(R.id.btn_understand).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tutorialPopup.dismiss();
                tutorialPopup = null;
                globalContext.getUsageDb().setDidShowTutorialFjSiblings(true);
            }
        });

        final ViewHolderTrip holderTripFinal = holderTrip;

        // Runs once, after the popup row is first laid out and has its width. It removes itself
        // using the method name that fits the API level, sets up a swipe with callbacks that do
        // nothing, and starts the animation.
        fjResultJourney.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (popupContentRoot.getViewTreeObserver().isAlive()) {
                    if (Build.VERSION.SDK_INT >= 16)
                        popupContentRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        popupContentRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                FjResultTripSwipeListener.initSwipe(globalContext, holderTripFinal, true, tutorialSiblingsSwipeRoot, new FjResultTripSwipeListener.TripSwipeCallbacks() {
                    public void onScrollStart(FjJourneySectionTrip currTrip) {
                    }

                    public void onTripChanged(FjJourneySectionTripWrp tripWrp) {
                    }
                }, cache);

                animateTutorialSiblingTripIfCan(tutorialSiblingsSwipeRoot, true);
            }
        });

        tutorialPopup.setAnimationStyle(android.R.style.Animation_Toast);

        if (listView != null) {
            listView.post(new Runnable() {
                public void run() {
                    if (listView.getWindowToken() != null) {
                        tutorialPopup.showAtLocation(getActivityContentFrame(), Gravity.LEFT | Gravity.TOP, 0, 0);
                    }
                }
            });
        }
    }

    /**
     * Moves scrollX between 0 and the row width over 600 ms. Every move after the first waits 800
     * ms, and the loop stops once tutorialPopup is cleared. For example, 0 goes to the width, then
     * after 800 ms back to 0, and so on.
     */
    private void animateTutorialSiblingTripIfCan(final LinearLayout siblingRoot, final boolean rightToLeft) {
        if (tutorialPopup != null) {
            ObjectAnimator anim = ObjectAnimator.ofInt(siblingRoot, "scrollX", siblingRoot.getScrollX(),
                    siblingRoot.getScrollX() == 0 ? siblingRoot.getWidth() : 0).setDuration(600);
            if (!rightToLeft)
                anim.setStartDelay(800);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (tutorialPopup != null)
                        animateTutorialSiblingTripIfCan(siblingRoot, false);
                }
            });
            anim.start();
        }
    }

    /**
     * Does nothing unless the delay cache says new info is needed for this trip. The first spec
     * added to an empty batch schedules onRefreshDelays, after 700 ms from a scroll or 300 ms
     * otherwise. Later specs join the same batch. The section is set to a loading state at once,
     * so the row can show that a request is pending.
     */
    private void addPendingDelayIfNeeded(FjJourneySectionTrip sectionTrip, boolean fromScroll) {
        if (CmnOnlineInfo$DelayInfoCache.shouldRetrieveNewDelayInfo(globalContext, sectionTrip.getDelaySpec(),
                sectionTrip.getDelayInfo(), sectionTrip.getTrip().getInDateTime())) {
            if (pendingDelays.size() == 0) {
                handler.postDelayed(onRefreshDelays, fromScroll ? 700 : 300);
                LogUtils.d(FjResultActivity.class.getSimpleName(), "" + (sectionTrip.getDelayInfo() != null ?
                        sectionTrip.getDelayInfo().getTimeStamp() : "null"));
            }

            pendingDelays.add(sectionTrip.getDelaySpec());
            sectionTrip.setDelayInfo(CmnOnlineInfo$DelayInfoCache.getDelayInfoLoading(sectionTrip.getDelaySpec(),
                    sectionTrip.getDelayInfo()));
        }
    }
}
