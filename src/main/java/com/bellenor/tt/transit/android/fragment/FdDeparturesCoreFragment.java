/*
 * Shows a scrolling list of departures or arrivals for one place, grouped under day header rows,
 * and loads earlier and later pages on demand. onActivityCreated takes the list and loading view
 * from the owner, wires click and multi-choice handling, and starts the first search through the
 * task handler. Each search's result comes back in onTaskCompleted, keyed by task id.
 * generateAdapterItems turns a page of trips into trip rows and day headers, which setDepartures,
 * addItemsStart or addItemsEnd put into the adapter. While rows are drawn, trips that need fresh
 * delays are gathered in pendingDelays and fetched later in one batch. The selected trips can be
 * shared as text, and the search parameter, algorithm id and shown trips survive recreation.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellenor.liban.adapter.BaseAdapterInfiniteStartEnd;
import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers$OnMinuteChangeOrConnectedReceiver;
import com.bellenor.liban.base.CommonClasses$Couple;
import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.task.TaskErrors$TaskError;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.view.CustomListView;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdFindDeparturesResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdTrip;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$DelayInfoCache;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$GetDelayInfoParam;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$GetDelayInfoResult;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.ShareDialogActivity;
import com.bellenor.tt.transit.android.activity.TripDetailActivity;
import com.bellenor.tt.transit.android.common.CustomPlaces$CurrentLoc;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.TtClasses$AvailTtInfos;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.PhoneBitmapUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

/**
 * Receives the results of every task started on taskHandler. onTaskCompleted branches on the task
 * id constants below.
 */
public class FdDeparturesCoreFragment extends BaseFragment implements TaskInterfaces$ITaskResultListener {
    public static final String FRAGMENT_TAG = FdDeparturesCoreFragment.class.getName();

    /**
     * Ids under which the searches and the delay fetch run. onTaskCompleted handles only these
     * four and throws for any other id.
     */
    private static final String TASK_FIND_DEPARTURES = "TASK_FIND_DEPARTURES";
    private static final String TASK_FIND_DEPARTURES_NEXT = "TASK_FIND_DEPARTURES_NEXT";
    private static final String TASK_FIND_DEPARTURES_PREV = "TASK_FIND_DEPARTURES_PREV";
    private static final String TASK_GET_DELAY_INFOS = "TASK_GET_DELAY_INFOS";

    private GlobalContext gct;
    private CustomListView list;
    private Adapter adapter;
    private TaskHandler taskHandler;
    private Handler handler;

    private FdDeparturesCoreFragmentOwner owner;
    /**
     * The current search. It stays null until setParam runs or saved state is restored. getParam,
     * setDepartures and shareTrips read its fields.
     */
    private FdDeparturesCoreFragmentParam paramFragment;
    /**
     * Algorithm id from the last first-page result. It is null while a first search is pending or
     * after setParam. Both load-more handlers refuse to page while it is null, and it also feeds
     * the trip detail request and the cloned page parameters.
     */
    private CmnFindDeparturesAlg$FdAlgId resultAlgId;

    /**
     * Holds the ActionMode while the contextual action bar is open and null otherwise. clearCab
     * casts it back, and getViewItem reads it to pick the checked backgrounds.
     */
    private Object actionMode;

    /**
     * Delay specs gathered while trip rows are drawn and sent in one batch by onRefreshDelays.
     * Being a set, a spec drawn twice before the batch goes out is requested once.
     */
    private final HashSet<CmnOnlineInfo$IDelaySpec> pendingDelays = new HashSet<>();



    public static FdDeparturesCoreFragment newInstance() {
        return new FdDeparturesCoreFragment();
    }

    /**
     * Order matters here: the owner, list and adapter must exist before the listeners that use
     * them. Saved state must also be restored before the check that decides whether to start the
     * first search.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentUtils.getNestedTagNotNull(this);

        owner = getFdOwner();
        gct = GlobalContext.get(getActivity());
        // The task handler is taken from the view model loaded for this fragment and is not
        // created here.
        taskHandler = BaseViewModel.loadFor(this).getTaskHandler();

        list = owner.getListView();
        adapter = new Adapter(list);
        handler = new Handler();


        owner.setupListViewForDepartures();
        owner.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // ListView positions count the list's header views and adapter positions do not,
                // so they are subtracted before any adapter lookup.
                position -= list.getHeaderViewsCount();
                // Tapping the start row loads the earlier page instead of opening a trip.
                if (adapter.isStartItem(position)) {
                    adapter.loadMoreItemsStart();
                } else if (gct.checkCanUseAppFeature(getActivity(), 2L)) {
                    final CmnFindDeparturesAlg$FdTrip t = ((AdapterItemTrip)adapter.getItem(position)).getTrip();

                    final FdDeparturesCoreFragmentOwner o = getFdOwner();
                    // The trip detail intent gets this activity's parent stack cloned with a
                    // snapshot of the activity. It also gets a detail parameter built from the
                    // result's group id, the trip id and the search's current location point, plus
                    // the map's default location and zoom.
                    startActivity(gct.createIntentTripDetailActivity(
                            ((SnapshotsDb.ISnapshotsActivity)getActivity()).getParentStack().cloneWith(((SnapshotsDb.ISnapshotsActivity)getActivity()).createSnapshot()),
                            new TripDetailActivity.TripDetailActivityParam(
                                    gct.getFactory().createGetTripDetailParam(
                                            resultAlgId.getGroupId(), t.getTripId(), paramFragment.param.getCurrentLocPoint(), false),
                                    LocationUtils.getDefLocWithZoom(getActivity(), o.getOptMapFragment())
                            ))
                    );
                }
            }
        });

        // The loading view stays up until setDepartures hides it or replaces its text with the
        // no-results message.
        owner.setLoadingViewVisible(true, getString(R.string.loading));

        // In multiple modal mode, checking a row opens the action mode given below, and each row
        // carries its own checked state.
        list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // A checked start row is unchecked at once and loads earlier trips instead, so
                // that row never stays selected.
                if (checked && adapter.isStartItem(position - list.getHeaderViewsCount())) {
                    list.setItemChecked(position, false);
                    adapter.loadMoreItemsStart();
                } else {
                    // Redrawing refreshes the checked backgrounds in getViewItem. The title shows
                    // the checked count through the trip plurals.
                    adapter.notifyDataSetChanged();
                    int count = list.getCheckedItemCount();
                    mode.setTitle(getResources().getQuantityString(R.plurals.trip, count, count));
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Each checked trip is added together with its delay info, at the same index in
                // both lists, because shareTrips pairs them by index.
                if (item.getItemId() == R.id.share) {
                    final ArrayList<CmnFindDeparturesAlg$FdTrip> trips = new ArrayList<>();
                    final ArrayList<CmnOnlineInfo$IDelayInfo> delays = new ArrayList<>();
                    // Checked keys are ListView positions, so the header view count is taken off
                    // before each adapter lookup.
                    final SparseBooleanArray checked = list.getCheckedItemPositions();
                    final int headerCount = list.getHeaderViewsCount();
                    for (int i = 0; i < checked.size(); i++) {
                        if (checked.valueAt(i)) {
                            AdapterItemTrip tripItem = (AdapterItemTrip) adapter.getItem(checked.keyAt(i) - headerCount);
                            trips.add(tripItem.getTrip());
                            delays.add(tripItem.getDelayInfo());
                        }
                    }

                    shareTrips(trips, delays);

                    // Action picked, so close the CAB
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The mode is stored so that clearCab can finish it and getViewItem can tell that
                // selection is active.
                mode.getMenuInflater().inflate(R.menu.fd_departures_core_fragment_cab_menu, menu);
                PhoneBitmapUtils.changeMenuIconColors(menu, list.getResources().getColor(R.color.action_bar_action_icon), 0);
                actionMode = mode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;

                // Update ListView to change background of selected items
                adapter.notifyDataSetChanged();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework that the menu was not changed.
                return false;
            }
        });



        // Trips are restored only if the first search had finished before saving. They are rebuilt
        // with null dates, so a leading day header comes back, and their delay infos are looked up
        // again in the global cache.
        if (savedInstanceState != null) {
            final SavedState state = savedInstanceState.getParcelable(FRAGMENT_TAG);
            paramFragment = state.paramFragment;

            if (state.resultAlgId != null) {
                CommonClasses$Couple<ArrayList<AdapterItem>, Boolean> x = generateAdapterItems(
                        gct, paramFragment.param.getArrivals(), state.trips, null, null);
                setDepartures(state.resultAlgId, x.getFirst(), x.getSecond());
            }
        }
        // The first search starts only when there is a parameter, no result yet and no such task
        // already held by the task handler, so a search still running is not started a second
        // time.
        if (paramFragment != null && resultAlgId == null && !taskHandler.containsTask(TASK_FIND_DEPARTURES)) {
            taskHandler.executeTask(TASK_FIND_DEPARTURES, paramFragment.param, null, true);
        }


        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while the fragment is resumed, so minute ticks and
        // reconnects redraw the rows only then.
        onMinuteChangeOrConnectedReceiver.register(getActivity(), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        onMinuteChangeOrConnectedReceiver.unregister(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only trip rows are saved, because day headers can be rebuilt from trip dates. Delay
        // infos are not saved.
        ImmutableList.Builder<CmnFindDeparturesAlg$FdTrip> tripsBuilder = ImmutableList.builder();
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            AdapterItem item = adapter.getItemAt(i);
            if (item.getType() == AdapterItem.TYPE_TRIP) {
                tripsBuilder.add(((AdapterItemTrip)item).getTrip());
            }
        }

        outState.putParcelable(FRAGMENT_TAG, new SavedState(
                paramFragment, resultAlgId, tripsBuilder.build()));
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fd_departures_core_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            // The share item does not share directly. It checks up to five trips from the first
            // well-visible one, and checking rows in multiple modal mode opens the action bar,
            // whose share action then sends them.
            int firstVisible = adapter.getFirstEnoughVisibleJourneyIndexIfAny();

            if (firstVisible >= 0) {
                int sharedCount = 0;
                // The loop walks item indices, not positions. getItemPositionByInd is used as an
                // adapter position, and adding the header view count gives the ListView position;
                // for example, 2 headers and an adapter position of 5 check list row 7.
                for (int i = firstVisible; i < adapter.getItemsCount() && sharedCount < 5; i++) {
                    AdapterItem adapterItem = adapter.getItemAt(i);
                    if (adapterItem.getType() == AdapterItem.TYPE_TRIP) {
                        list.setItemChecked(list.getHeaderViewsCount() + adapter.getItemPositionByInd(i), true);
                        sharedCount++;
                    }
                }
            }
            // The item counts as handled even when no trip is visible and nothing gets checked.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTaskCompleted(String taskId, TaskInterfaces$ITaskResult taskResult, Bundle taskState) {
        // First page of a new search. It replaces the whole list through setDepartures.
        if (taskId.equals(TASK_FIND_DEPARTURES)) {
            CmnFindDeparturesAlg$FdFindDeparturesResult result = (CmnFindDeparturesAlg$FdFindDeparturesResult)taskResult;
            CmnFindDeparturesAlg$FdFindDeparturesParam param = result.getParam();
            if (result.isValidResult()) {
                gct.getAnalytics().sendEvent("FdDepartures", "FoundDepartures", "", result.getTrips().size());

                // The searched place goes into place history only if one was given, timetable
                // infos are available, and it is not the current-location singleton.
                if (paramFragment != null && paramFragment.optPlaceToAddToHist != null) {
                    final CmnPlaces$IPlaceDesc place = paramFragment.optPlaceToAddToHist;
                    final TtClasses$AvailTtInfos availTtInfos = gct.getCommonDb().getAvailTtInfos();
                    if (availTtInfos != null) {
                        if (!EqualsUtils.equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), place)) {
                            gct.getPlacesDb().addHistPlace(place, place.getTtIdents(availTtInfos.getSortedTtIdents()));
                        }
                    }
                }

                // Null dates before and after make the page begin with a header for its first
                // trip's day.
                CommonClasses$Couple<ArrayList<AdapterItem>, Boolean> x = generateAdapterItems(
                        gct, param.getArrivals(), result.getTrips(), null, null);
                setDepartures(result.getFdAlgId(), x.getFirst(), x.getSecond());
            } else {
                gct.getAnalytics().sendEvent("FdDepartures", "FoundDeparturesErr", result.getError().getGoogleAnalyticsId(), 0);

                // The toast is skipped only for a CmnError whose id is -1013 or -1003. Every other
                // error shows one.
                if (!CmnFuncBase$CmnError.isCmnError(result.getError()) ||
                        (((CmnFuncBase$CmnError)result.getError()).getId() != -1013 &&
                        ((CmnFuncBase$CmnError)result.getError()).getId() != -1003)) {
                    TaskErrors$TaskError.showToast(gct, taskResult.getError());
                }
                // An empty list makes setDepartures show the no-arrivals or no-departures text in
                // place of the loading text.
                setDepartures(result.getFdAlgId(), ImmutableList.<AdapterItem>of(), false);
            }
        } else if (taskId.equals(TASK_FIND_DEPARTURES_NEXT)) {
            CmnFindDeparturesAlg$FdFindDeparturesResult result = (CmnFindDeparturesAlg$FdFindDeparturesResult)taskResult;
            CmnFindDeparturesAlg$FdFindDeparturesParam param = result.getParam();
            // An invalid or empty next page marks the end as exhausted. The date of the current
            // last row is passed as dateBefore, so a page that continues the same day adds no
            // header; for example, if the last row is Monday and the page starts Tuesday, a
            // Tuesday header leads the new rows.
            if (result.isValidResult() && result.getTrips().size() > 0) {
                CommonClasses$Couple<ArrayList<AdapterItem>, Boolean> x = generateAdapterItems(
                        gct, param.getArrivals(), result.getTrips(), adapter.getItemsCount() > 0 ? adapter.getItemAt(adapter.getItemsCount() - 1).getDate() : null, null);
                adapter.addItemsEnd(x.getFirst());
                // The delay flag is only ever raised here, never lowered by a page without delays.
                if (x.getSecond()) {
                    adapter.setAnyDelays(x.getSecond());
                }
            } else {
                adapter.setNoMoreItemsEnd(true);
                TaskErrors$TaskError.showToast(gct, taskResult.getError());
            }
        } else if (taskId.equals(TASK_FIND_DEPARTURES_PREV)) {
            CmnFindDeparturesAlg$FdFindDeparturesResult result = (CmnFindDeparturesAlg$FdFindDeparturesResult)taskResult;
            CmnFindDeparturesAlg$FdFindDeparturesParam param = result.getParam();
            // A failed or empty page marks the start as having no more items.
            if (result.isValidResult() && result.getTrips().size() > 0) {
                // The date of the current first row is passed as dateAfter. If the new page ends
                // on an earlier day, a header for that day is appended after its trips.
                CommonClasses$Couple<ArrayList<AdapterItem>, Boolean> x = generateAdapterItems(
                        gct, param.getArrivals(), result.getTrips(), null, adapter.getItemsCount() > 0 ? adapter.getItemAt(0).getDate() : null);

                // getCheckedItemPositions returns the list's own array, and clearChoices empties
                // it, so it is cloned first. Each checked position is then moved down by the
                // number of rows inserted, trips and day headers, less the old first day header
                // that they replace, because the new rows are inserted in front of the old ones.
                final SparseBooleanArray checked = list.getCheckedItemPositions().clone();
                list.clearChoices();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        list.setItemChecked(checked.keyAt(i) + x.getFirst().size() - 1, true);
                    }
                }

                // Checked positions are moved before the rows are inserted, using the row count of
                // the page just built.
                adapter.addItemsStart(x.getFirst(), true);
                if (x.getSecond()) {
                    adapter.setAnyDelays(x.getSecond());
                }
            } else {
                adapter.setNoMoreItemsStart(true);
                TaskErrors$TaskError.showToast(gct, taskResult.getError());
            }
        } else if (taskId.equals(TASK_GET_DELAY_INFOS)) {
            // Delay infos are mapped by spec, and every trip row whose spec is in the map gets its
            // info. The adapter is notified once after the loop, not once per row.
            CmnOnlineInfo$GetDelayInfoResult result = (CmnOnlineInfo$GetDelayInfoResult)taskResult;
            if (result.isValidResult()) {
                HashMap<CmnOnlineInfo$IDelaySpec, CmnOnlineInfo$IDelayInfo> delayInfos = CmnOnlineInfo$DelayInfoCache.createMap(result.getDelayInfos());

                // Both flags are set together in the loop, so a changed row always also turns on
                // the delay column.
                boolean changed = false, anyDelays = false;
                for (int i = 0; i < adapter.getItemsCount(); i++) {
                    AdapterItem item = adapter.getItemAt(i);
                    if (item instanceof AdapterItemTrip) {
                        AdapterItemTrip trip = (AdapterItemTrip)item;
                        if (trip.getTrip().getDelaySpec() != null) {
                            CmnOnlineInfo$IDelayInfo delayInfo = delayInfos.get(trip.getTrip().getDelaySpec());
                            if (delayInfo != null) {
                                trip.setDelayInfo(delayInfo);
                                changed = true;
                                anyDelays = true;
                            }
                        }
                    }
                }

                if (changed) {
                    adapter.notifyDataSetChanged();
                    if (anyDelays) adapter.setAnyDelays(anyDelays);
                }
            } else {
                TaskErrors$TaskError.showToast(gct, taskResult.getError());
            }
        } else {
            throw new RuntimeException("Not implemented");
        }
    }

    /**
     * Returns null before any parameter has been set or restored.
     */
    public CmnFindDeparturesAlg$FdFindDeparturesParam getParam() {
        return paramFragment != null ? paramFragment.param : null;
    }

    /**
     * Scans from the first well-visible ListView position, shifted to adapter positions and
     * clamped at 0, up to the first trip row. It returns that trip's time, or null before
     * onActivityCreated or when no trip lies at or after that position.
     */
    public DateTime tryGetFirstVisibleTripDateTime() {
        if (adapter != null && list != null) {
            for (int i = Math.max(0, list.getFirstVisiblePositionShownEnough() - list.getHeaderViewsCount()); i < adapter.getCount(); i++) {
                if (adapter.getItemViewType(i) == AdapterItem.TYPE_TRIP && adapter.getItem(i).getType() == AdapterItem.TYPE_TRIP) {
                    return ((AdapterItemTrip)adapter.getItem(i)).getTrip().getDateTime();
                }
            }
        }
        return null;
    }

    /**
     * Does nothing if the view setup has not run or no action bar is open. Finishing the mode runs
     * onDestroyActionMode, which clears actionMode.
     */
    public void clearCab() {
        if (list != null && actionMode != null) {
            ((ActionMode) actionMode).finish();
        }
    }

    /**
     * If fragments cannot be committed yet, the call is queued with the same arguments and
     * replayed later. Otherwise a new search starts only when the parameter differs, or when force
     * is set. Running searches are cancelled, the old result id is dropped so paging stops, the
     * list is emptied and the loading view shows.
     */
    public void setParam(final FdDeparturesCoreFragmentParam paramFragment, final boolean force) {
        if (!isReadyToCommitFragments()) {
            addPendingTask(new Runnable() {
                @Override
                public void run() {
                    setParam(paramFragment, force);
                } });
        } else if (!EqualsUtils.equalsCheckNull(this.paramFragment, paramFragment) || force) {
            if (taskHandler.containsTask(TASK_FIND_DEPARTURES)) {
                taskHandler.cancelTask(TASK_FIND_DEPARTURES);
            }
            taskHandler.cancelTask(TASK_FIND_DEPARTURES_NEXT);
            taskHandler.cancelTask(TASK_FIND_DEPARTURES_PREV);
            this.paramFragment = paramFragment;
            this.resultAlgId = null;
            adapter.clear();
            owner.setLoadingViewVisible(true, getString(R.string.loading));
            taskHandler.executeTask(TASK_FIND_DEPARTURES, paramFragment.param, null, true);
        }
    }

    /**
     * Same deferral as setParam: queued until fragments can be committed, then empties the
     * adapter.
     */
    public void clearAdapter() {
        if (!isReadyToCommitFragments()) {
            addPendingTask(new Runnable() {
                @Override
                public void run() {
                    clearAdapter();
                } });
        } else {
            adapter.clear();
        }
    }

    /**
     * The owner must implement FdDeparturesCoreFragmentOwner, or this cast throws.
     */
    public FdDeparturesCoreFragmentOwner getFdOwner() {
        return (FdDeparturesCoreFragmentOwner)super.getOwner();
    }

    /**
     * Stores the result id even for an empty result. With rows, the adapter gets them and the
     * loading view is removed. With none, the loading view's text becomes the no-arrivals or
     * no-departures message.
     */
    private void setDepartures(CmnFindDeparturesAlg$FdAlgId resultAlgId, List<AdapterItem> items, boolean anyDelays) {
        this.resultAlgId = resultAlgId;
        if (items.size() > 0) {
            adapter.setItems(items, 0);
            adapter.setAnyDelays(anyDelays);
            owner.setLoadingViewGone();
        } else {
            owner.setLoadingViewVisible(false, getString(
                    paramFragment.param.getArrivals() ? R.string.fd_detail_no_arrs : R.string.fd_detail_no_deps));
        }
    }

    /**
     * Builds the header label from the arrivals or departures word, a space and the formatted day.
     */
    private static String getTripsHeaderText(GlobalContext gct, boolean arrivals, DateMidnight date) {
        return gct.getAndroidContext().getString(arrivals ? R.string.arrivals : R.string.departures) +
                " " + TimeAndDistanceUtils.getDateToString(gct.getAndroidContext(), date);
    }

    /**
     * Turns a page of trips into trip rows with a day header wherever the day changes. It also
     * returns whether any trip already has a cached delay info. For example, trips on Mon 23:50,
     * Tue 00:10 and Tue 00:30 with both dates null give Mon header, trip, Tue header, trip, trip.
     */
    private static CommonClasses$Couple<ArrayList<AdapterItem>, Boolean> generateAdapterItems(GlobalContext gct, boolean arrivals,
                                                          ImmutableList<CmnFindDeparturesAlg$FdTrip> trips, DateMidnight dateBefore, DateMidnight dateAfter) {
        boolean anyDelays = false;

        ArrayList<AdapterItem> res = new ArrayList<>();
        // && binds tighter than ||, so a leading header is added either when there are trips and
        // no dateBefore, or when dateBefore is a day earlier than the first trip's day.
        if (trips.size() > 0 && dateBefore == null || (dateBefore != null && dateBefore.isBefore(trips.get(0).getDateTime().toDateMidnight()))) {
            res.add(new AdapterItemHeader(arrivals, trips.get(0).getDateTime().toDateMidnight()));
        }
        for (int i = 0; i < trips.size(); i++) {
            final CmnFindDeparturesAlg$FdTrip trip = trips.get(i);
            // Delay info comes from the global cache and may be null. Only a non-null one sets
            // anyDelays.
            final CmnOnlineInfo$IDelayInfo delayInfo = gct.getDelayInfoCache().get(trip.getDelaySpec());
            res.add(new AdapterItemTrip(gct.getAndroidContext(), trip, delayInfo));
            anyDelays |= delayInfo != null;
            // A header goes between two consecutive trips only when the next trip falls on a later
            // day.
            if (i + 1 < trips.size()) {
                final CmnFindDeparturesAlg$FdTrip nextTrip = trips.get(i + 1);
                if (trip.getDateTime().toDateMidnight().isBefore(nextTrip.getDateTime().toDateMidnight())) {
                    res.add(new AdapterItemHeader(arrivals, nextTrip.getDateTime().toDateMidnight()));
                }
            }
        }
        // A trailing header for dateAfter is added when the last trip's day is earlier. It is used
        // when a page is put in front of rows that start on that day.
        if (trips.size() > 0 && dateAfter != null && trips.get(trips.size() - 1).getDateTime().toDateMidnight().isBefore(dateAfter)) {
            res.add(new AdapterItemHeader(arrivals, dateAfter));
        }

        return new CommonClasses$Couple<>(res, anyDelays);
    }

    /**
     * Sends nothing if there are no trips, the activity is gone or the feature check fails. The
     * subject is an optional vehicle name, the place name, the arrivals or departures word and the
     * first trip's date. The text repeats the subject, adds an optional direction line and a
     * colon, then lists the trips.
     */
    private void shareTrips(List<? extends CmnFindDeparturesAlg$FdTrip> trips, List<? extends CmnOnlineInfo$IDelayInfo> delayInfos) {
        if (trips.size() > 0 && getActivity() != null && gct.checkCanUseAppFeature(getActivity(), 2048L)) {
            StringBuilder subject = new StringBuilder();
            if (!TextUtils.isEmpty(paramFragment.vehNameIfAny)) {
                subject.append(paramFragment.vehNameIfAny + ": ");
            }
            subject.append(paramFragment.placeName + " - ");
            subject.append(getString(paramFragment.param.getArrivals() ? R.string.arrivals : R.string.departures));
            subject.append(" ").append(TimeAndDistanceUtils.getDateToString(gct.getAndroidContext(), trips.get(0).getDateTime(), false));

            StringBuilder text = new StringBuilder(subject);
            if (!TextUtils.isEmpty(paramFragment.dirNameIfAny)) {
                text.append("\n");
                text.append(getString(R.string.direction));
                text.append(" ");
                text.append(paramFragment.dirNameIfAny);
            }
            text.append(":\n");

            for (int i = 0; i < trips.size(); i++) {
                CmnFindDeparturesAlg$FdTrip trip = trips.get(i);
                StringBuilder line = new StringBuilder();
                line.append(TimeAndDistanceUtils.getTimeToString(getActivity(), trip.getDateTime()));
                line.append(", ").append(trip.getTripName());
                line.append(", ").append(trip.getDirection());

                // delayInfos must hold one entry per trip, in the same order. A delay is appended
                // only when it is present, not an error and not still loading.
                final CmnOnlineInfo$IDelayInfo delayInfo = delayInfos.get(i);
                if (delayInfo != null && !delayInfo.isError() && !delayInfo.isLoading()) {
                    line.append(", ");
                    line.append(delayInfo.getTextHtml(gct, 6, trip.getTripId(), null));
                }

                // The text is never empty here, so each trip line starts on a new line after the
                // colon.
                if (text.length() > 0) text.append("\n");
                text.append(line);
            }

            startActivity(ShareDialogActivity.createIntent(getActivity(),
                    new ShareDialogActivity.ShareDialogActivityParam(subject.toString(), text.toString(), null)
            ));
        }
    }

    /**
     * Each minute tick or reconnect redraws every visible row. getViewItem then rechecks whether a
     * trip's delay should be fetched again.
     */
    private final BaseBroadcastReceivers$OnMinuteChangeOrConnectedReceiver onMinuteChangeOrConnectedReceiver = new BaseBroadcastReceivers$OnMinuteChangeOrConnectedReceiver() {
        @Override
        public void onMinuteChangeOrConnected(boolean minuteChanged) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Posted by getViewItem 300 ms after the first spec enters an empty set; later specs join the
     * same batch. It drops any other queued copy of itself, sends all pending specs as one task,
     * and empties the set so the next needed delay posts a new run.
     */
    private final Runnable onRefreshDelays = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            if (pendingDelays.size() > 0) {
                final CmnOnlineInfo$GetDelayInfoParam param = new CmnOnlineInfo$GetDelayInfoParam(ImmutableList.copyOf(pendingDelays));
                pendingDelays.clear();

                taskHandler.executeTask(TASK_GET_DELAY_INFOS, param, null, true);
            }
        }
    };



    /**
     * Implemented by the host, whose view setup this fragment needs before it builds its adapter
     * in onActivityCreated.
     */
    public static interface FdDeparturesCoreFragmentOwner {
        void setAdapter(BaseAdapter adapter);
        void setupListViewForDepartures();
        void setLoadingViewVisible(boolean visible, CharSequence text);
        void setLoadingViewGone();
        CustomListView getListView();
        BaseMapFragment getOptMapFragment();
    }



    /**
     * State kept across recreation. save writes the parameter, the named algorithm id and the trip
     * list, in the order the reading constructor expects them.
     */
    private static class SavedState extends ApiBase$ApiParcelable {
        public final FdDeparturesCoreFragmentParam paramFragment;
        public final CmnFindDeparturesAlg$FdAlgId resultAlgId;
        public final ImmutableList<CmnFindDeparturesAlg$FdTrip> trips;

        public SavedState(FdDeparturesCoreFragmentParam paramFragment, CmnFindDeparturesAlg$FdAlgId resultAlgId, ImmutableList<CmnFindDeparturesAlg$FdTrip> trips) {
            this.paramFragment = paramFragment;
            this.resultAlgId = resultAlgId;
            this.trips = trips;
        }

        public SavedState(ApiDataIO$ApiDataInput in) {
            this.paramFragment = in.readOptObject(FdDeparturesCoreFragmentParam.CREATOR);
            this.resultAlgId = in.readOptParcelableWithName();
            this.trips = in.readImmutableList(CmnFindDeparturesAlg$FdTrip.CREATOR);
        }

        @Override
        public void save(ApiDataIO$ApiDataOutput out, int flags) {
            out.writeOpt(paramFragment, flags);
            out.writeOptWithName(resultAlgId, flags);
            out.write(trips, flags);
        }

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

    /**
     * The search this fragment shows, with the names used in the share text and an optional place
     * for history. equals and hashCode let setParam skip a repeat of the same search.
     */
    public static class FdDeparturesCoreFragmentParam extends ApiBase$ApiParcelable {
        public final CmnFindDeparturesAlg$FdFindDeparturesParam param;
        public final String placeName;
        public final String dirNameIfAny;
        public final String vehNameIfAny;
        public final CmnPlaces$IPlaceDesc optPlaceToAddToHist;

        public FdDeparturesCoreFragmentParam(CmnFindDeparturesAlg$FdFindDeparturesParam param, String placeName, String dirNameIfAny, String vehNameIfAny, CmnPlaces$IPlaceDesc optPlaceToAddToHist) {
            this.param = param;
            this.placeName = placeName;
            this.dirNameIfAny = dirNameIfAny;
            this.vehNameIfAny = vehNameIfAny;
            this.optPlaceToAddToHist = optPlaceToAddToHist;
        }

        public FdDeparturesCoreFragmentParam(ApiDataIO$ApiDataInput in) {
            // The fields are read in the order that save writes them: the named search parameter,
            // three strings, then the optional named place.
            this.param = in.readParcelableWithName();
            this.placeName = in.readString();
            this.dirNameIfAny = in.readString();
            this.vehNameIfAny = in.readString();
            this.optPlaceToAddToHist = in.readOptParcelableWithName();
        }

        @Override
        public void save(ApiDataIO$ApiDataOutput out, int flags) {
            out.writeWithName(param, flags);
            out.write(placeName);
            out.write(dirNameIfAny);
            out.write(vehNameIfAny);
            out.writeOptWithName(optPlaceToAddToHist, flags);
        }

        public static final ApiBase$ApiCreator<FdDeparturesCoreFragmentParam> CREATOR = new ApiBase$ApiCreator<FdDeparturesCoreFragmentParam>() {
            @Override
            public FdDeparturesCoreFragmentParam create(ApiDataIO$ApiDataInput in) {
                return new FdDeparturesCoreFragmentParam(in);
            }

            @Override
            public FdDeparturesCoreFragmentParam[] newArray(int size) {
                return new FdDeparturesCoreFragmentParam[size];
            }
        };

        @Override
        public int hashCode() {
            // Folds the five fields in, null-safely, with multiplier 29 from seed 17, matching the
            // fields that equals compares.
            int code = 17;
            code = 29 * code + EqualsUtils.hashCodeCheckNull(param);
            code = 29 * code + EqualsUtils.hashCodeCheckNull(placeName);
            code = 29 * code + EqualsUtils.hashCodeCheckNull(dirNameIfAny);
            code = 29 * code + EqualsUtils.hashCodeCheckNull(vehNameIfAny);
            code = 29 * code + EqualsUtils.hashCodeCheckNull(optPlaceToAddToHist);
            return code;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof FdDeparturesCoreFragmentParam)) return false;

            FdDeparturesCoreFragmentParam o = (FdDeparturesCoreFragmentParam)other;
            return !(o == null) &&
                    EqualsUtils.equalsCheckNull(this.param, o.param) &&
                    EqualsUtils.equalsCheckNull(this.placeName, o.placeName) &&
                    EqualsUtils.equalsCheckNull(this.dirNameIfAny, o.dirNameIfAny) &&
                    EqualsUtils.equalsCheckNull(this.vehNameIfAny, o.vehNameIfAny) &&
                    EqualsUtils.equalsCheckNull(this.optPlaceToAddToHist, o.optPlaceToAddToHist);
        }
    }



    /**
     * Row models kept in the adapter. getItemViewType treats a base view type equal to TYPE_TRIP
     * as an item row and swaps in the item's own type, so header rows report 2. Both values must
     * stay below the 3 returned by getViewTypeCount.
     */
    private static abstract class AdapterItem {
        public final static int TYPE_TRIP = 0;
        public final static int TYPE_HEADER = 2;

        public abstract int getType();
        public abstract DateMidnight getDate();
    }

    /**
     * One trip row. The time text is formatted once in the constructor. The styled name and both
     * delay texts are built on first use and then cached.
     */
    private static class AdapterItemTrip extends AdapterItem {
        private final CmnFindDeparturesAlg$FdTrip trip;
        private final String tripTime;

        private CmnOnlineInfo$IDelayInfo delayInfo;
        private Spanned tripNameSpanned, delayText;
        private String delayTextContentDesc;

        public AdapterItemTrip(Context context, CmnFindDeparturesAlg$FdTrip trip, CmnOnlineInfo$IDelayInfo delayInfo) {
            this.trip = trip;
            this.tripTime = TimeAndDistanceUtils.getTimeToString(context, trip.getDateTime());
            this.delayInfo = delayInfo;
        }

        public CmnFindDeparturesAlg$FdTrip getTrip() {
            return trip;
        }

        public String getTripTime() {
            return tripTime;
        }

        public CmnOnlineInfo$IDelayInfo getDelayInfo() {
            return delayInfo;
        }

        /**
         * Only a different delay info clears the cached delay texts, so an equal one keeps them.
         */
        public void setDelayInfo(CmnOnlineInfo$IDelayInfo delayInfo) {
            if (!EqualsUtils.equalsCheckNull(this.delayInfo, delayInfo)) {
                this.delayInfo = delayInfo;
                this.delayText = null;
                this.delayTextContentDesc = null;
            }
        }

        public Spanned getTripNameSpanned(Context context) {
            if (tripNameSpanned == null) {
                tripNameSpanned = CustomHtml.fromSimpleTns(context, trip.getTripName(), true, trip.getStyle(), trip.getSymbolNotes(), true);
            }
            return tripNameSpanned;
        }

        /**
         * delayInfo must be non-null here. getViewItem calls this only after checking it.
         */
        public Spanned getDelayText(GlobalContext gct) {
            if (delayText == null) {
                delayText = CustomHtml.fromHtmlWithCustomSpans(gct.getAndroidContext(), delayInfo.getTextHtml(gct, 4, trip.getTripId(), null));
            }
            return delayText;
        }

        public String getDelayTextLong(GlobalContext gct) {
            if (delayTextContentDesc == null) {
                delayTextContentDesc = delayInfo.getTextHtml(gct, 5, trip.getTripId(), null);
            }
            return delayTextContentDesc;
        }

        @Override
        public int getType() {
            return TYPE_TRIP;
        }

        @Override
        public DateMidnight getDate() {
            return trip.getDateTime().toDateMidnight();
        }
    }

    /**
     * Day header row, holding the date it labels and whether the list shows arrivals.
     */
    private static class AdapterItemHeader extends AdapterItem {
        private final boolean arrivals;
        private final DateMidnight date;

        public AdapterItemHeader(boolean arrivals, DateMidnight date) {
            this.arrivals = arrivals;
            this.date = date;
        }

        public boolean getArrivals() {
            return arrivals;
        }

        @Override
        public int getType() {
            return TYPE_HEADER;
        }

        @Override
        public DateMidnight getDate() {
            return date;
        }
    }

    /**
     * An inner class, because it reads the fragment's list, handler, task handler, pending delays
     * and action mode. The base class gets the texts for its load, loading and no-more rows at
     * each end.
     */
    private class Adapter extends BaseAdapterInfiniteStartEnd<AdapterItem> {
        private boolean anyDelays = false;

        public Adapter(CustomListView list) {
            super(list,
                getString(R.string.fd_detail_stop_load_start),
                getString(R.string.fd_detail_stop_loading_start),
                getString(R.string.fd_detail_stop_loading_end),
                getString(R.string.fd_detail_stop_no_more_start),
                getString(R.string.fd_detail_stop_no_more_end));

        }

        /**
         * Returns the item index of the first trip row at or after the first well-visible
         * position, or -1 if there is none. onOptionsItemSelected starts sharing from it.
         */
        public int getFirstEnoughVisibleJourneyIndexIfAny() {
            for (int i = Math.max(0, list.getFirstVisiblePositionShownEnough() - list.getHeaderViewsCount()); i < getCount(); i++) {
                if (getItemViewType(i) == AdapterItem.TYPE_TRIP && getItem(i).getType() == AdapterItem.TYPE_TRIP) {
                    return getItemIndByPosition(i);
                }
            }

            return -1;
        }

        /**
         * While anyDelays is true, trip rows without a showable delay get a visible, empty delay
         * view instead of a gone one. Redrawing happens only when the value actually changes.
         */
        public void setAnyDelays(boolean anyDelays) {
            if (this.anyDelays != anyDelays) {
                this.anyDelays = anyDelays;
                this.notifyDataSetChanged();
            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int type = super.getItemViewType(position);
            if (type == AdapterItem.TYPE_TRIP) {
                return getItem(position).getType();
            }
            return type;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so they can be neither clicked nor checked.
            return getItemViewType(position) == AdapterItem.TYPE_HEADER ? false : super.isEnabled(position);
        }

        @Override
        protected View getViewItem(int position, View convertView, ViewGroup parent) {
            final Context context = getContext();

            if (getItemViewType(position) == AdapterItem.TYPE_TRIP) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView  = getInflater().inflate(R.layout.fd_detail_stop_trip, parent, false);

                    holder = new ViewHolder(
                            (TextView)convertView.findViewById(R.id.trip_name),
                            (TextView)convertView.findViewById(R.id.dir_name),
                            (TextView)convertView.findViewById(R.id.stop_time),
                            (TextView)convertView.findViewById(R.id.delay));

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }
                // The adapter position is turned into an item index before the row is fetched.
                AdapterItemTrip item = (AdapterItemTrip)getItemAt(getItemIndByPosition(position));
                CmnFindDeparturesAlg$FdTrip fdTrip = item.getTrip();

                // A trip whose delay needs refreshing puts its spec in the batch and gets a
                // loading delay info at once, which also turns on the delay column. Only the first
                // spec added to an empty set posts the delayed fetch.
                if (CmnOnlineInfo$DelayInfoCache.shouldRetrieveNewDelayInfo(gct, fdTrip.getDelaySpec(), item.getDelayInfo(), fdTrip.getDateTime())) {
                    if (pendingDelays.size() == 0) {
                        handler.postDelayed(onRefreshDelays, 300);
                    }
                    pendingDelays.add(fdTrip.getDelaySpec());

                    item.setDelayInfo(CmnOnlineInfo$DelayInfoCache.getDelayInfoLoading(fdTrip.getDelaySpec(), item.getDelayInfo()));

                    setAnyDelays(true);
                }

                holder.getTripName().setText(item.getTripNameSpanned(context), TextView.BufferType.NORMAL);
                holder.getDirName().setText(fdTrip.getDirection());
                // The content description puts "direction" or "from direction" in front of the
                // direction name, with its dots changed to spaces.
                holder.getDirName().setContentDescription(context.getString(
                        fdTrip.getArrival() ? R.string.from_direction : R.string.direction) + " " +
                        fdTrip.getDirection().replace('.', ' '));
                holder.getStopTime().setText(item.getTripTime());

                holder.getStopTime().setContentDescription(context.getString(
                        fdTrip.getArrival() ? R.string.arrival : R.string.departure) + " " + item.getTripTime());

                // A delay text is shown only when there is info and the spec allows showing it at
                // the trip's time. Otherwise anyDelays decides between an empty visible view and a
                // gone one.
                if (item.getDelayInfo() != null && fdTrip.getDelaySpec().canShowDelayNow(gct, fdTrip.getDateTime())) {
                    holder.getDelay().setVisibility(View.VISIBLE);
                    holder.getDelay().setText(item.getDelayText(gct));
                    holder.getDelay().setContentDescription(item.getDelayTextLong(gct));
                } else if (anyDelays) {
                    holder.getDelay().setVisibility(View.VISIBLE);
                    holder.getDelay().setText("");
                    holder.getDelay().setContentDescription("");
                } else {
                    holder.getDelay().setVisibility(View.GONE);
                }

                // Set the background
                boolean checked = actionMode != null &&
                        list.isItemChecked(list.getHeaderViewsCount() + position);

                // A trip row followed by a header uses the bottom-card background and any other
                // trip row uses the center one, each with a selected variant when checked.
                convertView.setBackgroundResource(
                        getItemViewType(position + 1) == AdapterItem.TYPE_HEADER ?
                        (checked ? R.drawable.btn_card_bottom_selected_normal : R.drawable.btn_card_bottom_normal) :
                        (checked ? R.drawable.btn_card_center_selected_normal : R.drawable.btn_card_center_normal));

                return convertView;
            } else { // TYPE_HEADER
                if (convertView == null) {
                    convertView  = getInflater().inflate(R.layout.fd_detail_stop_trips_header, parent, false);
                }
                // The header layout's root is used as the TextView and filled with the arrivals or
                // departures word and the day.
                AdapterItemHeader item = (AdapterItemHeader)getItem(position);
                ((TextView)convertView).setText(getTripsHeaderText(gct, item.getArrivals(), item.getDate()));
                return convertView;
            }
        }

        @Override
        protected void setupLoadingView(LoadingView loadingView, boolean isStart) {
            // The start loading row uses the plain card background and the end loading row uses
            // the bottom-card one.
            loadingView.setMinimumHeight(loadingView.getResources().getDimensionPixelSize(R.dimen.line_height_normal));
            loadingView.setBackgroundResource(isStart ? R.drawable.btn_card_normal : R.drawable.btn_card_bottom_normal);
        }

        @Override
        protected boolean onLoadMoreItemsStart() {
            if (resultAlgId != null && !taskHandler.containsTask(TASK_FIND_DEPARTURES_PREV)) {
                gct.getAnalytics().sendEvent("FdDepartures", "OnLoad:MoreDepartures", "", 0);

                AdapterItemTrip firstTrip = null;
                for (int i = 0; i < FdDeparturesCoreFragment.this.adapter.getItemsCount(); i++) {
                    final AdapterItem item = FdDeparturesCoreFragment.this.adapter.getItemAt(i);
                    if (item.getType() == AdapterItem.TYPE_TRIP) {
                        firstTrip = (AdapterItemTrip)item;
                        break;
                    }
                }

                final CmnFindDeparturesAlg$FdFindDeparturesParam newParam = paramFragment.param.clone(
                        gct.getFactory(), resultAlgId, firstTrip.getTrip().getDateTime().minusMinutes(1), false);
                taskHandler.executeTask(TASK_FIND_DEPARTURES_PREV, newParam, null, true);

                return true;
            } else {
                return false;
            }
        }

        @Override
        protected boolean onLoadMoreItemsEnd() {
            if (resultAlgId != null && !taskHandler.containsTask(TASK_FIND_DEPARTURES_NEXT)) {
                gct.getAnalytics().sendEvent("FdDepartures", "OnLoad:MoreDepartures", "", 1);

                final AdapterItemTrip lastTrip = (AdapterItemTrip)getItemAt(getItemsCount() - 1);
                final CmnFindDeparturesAlg$FdFindDeparturesParam newParam = paramFragment.param.clone(
                        gct.getFactory(), resultAlgId, lastTrip.getTrip().getDateTime().plusMinutes(1), true);
                taskHandler.executeTask(TASK_FIND_DEPARTURES_NEXT, newParam, null, true);

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Caches a trip row's four text views in the view's tag, so a recycled row skips the
     * findViewById lookups.
     */
    private static class ViewHolder {
        private final TextView tripName;
        private final TextView dirName;
        private final TextView stopTime;
        private final TextView delay;

        public ViewHolder(TextView tripName, TextView dirName, TextView stopTime, TextView delay) {
            this.tripName = tripName;
            this.dirName = dirName;
            this.stopTime = stopTime;
            this.delay = delay;
        }

        public TextView getTripName() {
            return tripName;
        }

        public TextView getDirName() {
            return dirName;
        }

        public TextView getStopTime() {
            return stopTime;
        }

        public TextView getDelay() {
            return delay;
        }
    }
}
