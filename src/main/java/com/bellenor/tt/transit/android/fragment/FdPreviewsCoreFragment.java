/*
 * Shows a paged list of stop departure or arrival previews inside a list view supplied by an
 * owner, which is the parent fragment or the activity. A request comes from setParam or from saved
 * state and runs as TASK_GET_STOP_PREVIEWS on a TaskHandler. onTaskCompleted feeds each result to
 * setPreviews, and the Adapter asks for further pages through onLoadMoreItems using the algorithm
 * id from the first page. While rows are bound, delay specs collect in pendingDelays and
 * onRefreshDelays is posted on the handler, which batches them into one TASK_GET_DELAY_INFOS
 * request whose answer rewrites the items. The request, the items and the paging position are kept
 * across recreation in SavedState.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellenor.liban.adapter.BaseAdapterWithPaging;
import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers$OnMinuteChangeOrConnectedReceiver;
import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.task.TaskErrors$TaskError;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.view.CustomListView;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdGetStopPreviewsParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdGetStopPreviewsResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdStopPreview;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$GetDelayInfoParam;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$GetDelayInfoResult;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.FdDetailStopActivity;
import com.bellenor.tt.transit.android.common.CustomPlaces$CurrentLoc;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.TtClasses$AvailTtInfos;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.view.FdPreviewStop;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;

public class FdPreviewsCoreFragment extends BaseFragment implements TaskInterfaces$ITaskResultListener {
    /**
     * Key under which SavedState is stored in the outState bundle and read back in
     * onActivityCreated.
     */
    public static final String FRAGMENT_TAG = FdPreviewsCoreFragment.class.getName();

    /**
     * Current request description; it stays null until setParam or a restore supplies one, and no
     * first-page fetch starts while it is null.
     */
    private FdPreviewsCoreFragmentParam paramFragment;
    private GlobalContext gct;
    private TaskHandler taskHandler;
    private FdPreviewsCoreFragmentOwner owner;
    private Adapter adapter;
    private Handler handler;
    private TextView previewsHeader;
    /**
     * Algorithm id from the latest first-page result; null means no first page has been applied
     * yet, which both blocks paging in onLoadMoreItems and lets onActivityCreated start a fetch.
     */
    private CmnFindDeparturesAlg$FdAlgId resultAlgId;
    /**
     * Delay specs gathered while rows are bound; a set, so a spec met again on a redraw is
     * requested at most once per batch.
     */
    private HashSet<CmnOnlineInfo$IDelaySpec> pendingDelays = new HashSet<CmnOnlineInfo$IDelaySpec>();
    private final BaseBroadcastReceivers$OnMinuteChangeOrConnectedReceiver onMinuteChangeOrConnectedReceiver = new BaseBroadcastReceivers$OnMinuteChangeOrConnectedReceiver() {
        @Override
        public void onMinuteChangeOrConnected(boolean minuteChanged) {
            // Redraws every visible row so time-dependent text refreshes each minute or on
            // reconnect; the redraw also runs checkDelays again through getViewItem.
            adapter.notifyDataSetChanged();
        }
    };
    private final Runnable onRefreshDelays = new Runnable() {
        @Override
        public void run() {
            // Removes any other posted copies of this runnable, so several posts made during one
            // burst of binding collapse into a single request.
            handler.removeCallbacks(this);
            if(pendingDelays.size() > 0) {
                // The pending set is copied before it is cleared, so the task gets a fixed batch
                // and specs added later wait for the next run.
                CmnOnlineInfo$GetDelayInfoParam param = new CmnOnlineInfo$GetDelayInfoParam(ImmutableList.copyOf(pendingDelays));
                pendingDelays.clear();
                taskHandler.executeTask("TASK_GET_DELAY_INFOS", param, null, true);
            }
        }
    };

    public static FdPreviewsCoreFragment newInstance(boolean showHeader) {
        Bundle args = new Bundle();
        // Read back in onActivityCreated to decide whether the header view is added to the list.
        args.putBoolean("BUNDLE_SHOW_HEADER", showHeader);

        FdPreviewsCoreFragment fragment = new FdPreviewsCoreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentUtils.getNestedTagNotNull(this);
        // The owner is the parent fragment when nested, otherwise the activity; whichever it is
        // must implement FdPreviewsCoreFragmentOwner or this cast throws ClassCastException.
        owner = (FdPreviewsCoreFragmentOwner)(getParentFragment() != null ? getParentFragment() : getActivity());
        gct = GlobalContext.get(getActivity());
        taskHandler = BaseViewModel.loadFor(this).getTaskHandler();

        adapter = new Adapter(getActivity());
        handler = new Handler();

        // setup preview listview
        owner.setupListViewForPreviews();
        // The list belongs to the owner; setupListViewForPreviews is called first so getListView
        // returns a list prepared for previews.
        final CustomListView list = owner.getListView();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The detail screen opens only when gct.checkCanUseAppFeature allows it for this
                // activity; otherwise the tap does nothing here.
                if(gct.checkCanUseAppFeature(getActivity(), 4L)) {
                    // List positions count header views, so the header count is subtracted to get
                    // the adapter index; with the header shown, tapping the first stop gives
                    // position 1 and index 0.
                    CmnFindDeparturesAlg$FdStopPreview preview = adapter.getItem(position - list.getHeaderViewsCount()).getPreview();
                    // The detail request reuses the current algorithm, direction, location, start
                    // time and arrivals flag but swaps in the tapped stop's place id; the activity
                    // must implement SnapshotsDb.ISnapshotsActivity so its back stack can be
                    // extended with a snapshot of itself.
                    startActivity(FdDetailStopActivity.createIntent(getActivity(),
                            ((SnapshotsDb.ISnapshotsActivity)getActivity()).getParentStack().cloneWith(((SnapshotsDb.ISnapshotsActivity)getActivity()).createSnapshot()),
                            new FdDetailStopActivity.FdDetailStopActivityParam(
                                    gct.getFactory().createFdFindDeparturesParam(
                                            paramFragment.param.getFdAlgId(), preview.getPlaceId(), paramFragment.param.getDirId(),
                                            paramFragment.param.getCurrentLocPoint(), paramFragment.param.getStartDateTime(),
                                            paramFragment.param.getArrivals(), true, null, false),
                                    preview.getName(),
                                    paramFragment.dirNameIfAny,
                                    LocationUtils.getDefLocWithZoom(getActivity(), owner.getOptMapFragment()),
                                    null
                            ))
                    );
                }
            }
        });

        // The header is inflated even when it is not added, because setPreviews always writes its
        // text.
        previewsHeader = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.fd_detail_place_header, list, false);
        if(getArguments().getBoolean("BUNDLE_SHOW_HEADER")) {
            list.addHeaderView(previewsHeader, null, false);
        }
        owner.setAdapter(adapter);
        // The loading view stays until setPreviews hides it or replaces it with a no-results
        // message.
        owner.setLoadingViewVisible(true, getString(R.string.loading));

        // restore saved instance
        if(savedInstanceState != null) {
            // The request is always restored; results are applied again only if a first page had
            // arrived, otherwise the check below issues the request again.
            SavedState savedState = savedInstanceState.getParcelable(FRAGMENT_TAG);
            paramFragment = savedState.getParamFragment();
            if(savedState.getResultAlgId() != null) {
                setPreviews(savedState.getResultAlgId(), savedState.getItems(), savedState.getLastPageInd(), savedState.getMorePages());
            }
        }

        // A fetch starts only when a request exists and nothing has been applied; the containsTask
        // check keeps a first-page request that is still running from being started twice.
        if(paramFragment != null && resultAlgId == null) {
            if(!taskHandler.containsTask("TASK_GET_STOP_PREVIEWS")) {
                taskHandler.executeTask("TASK_GET_STOP_PREVIEWS", paramFragment.param, null, true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered only between onResume and onPause, so minute refreshes reach
        // the adapter only while the fragment is resumed.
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
        // Items are saved together with the last page index and the more-pages flag, so a restore
        // continues paging from the same page.
        outState.putParcelable(FRAGMENT_TAG, new SavedState(paramFragment, resultAlgId, adapter.generateItems(), adapter.getLastPageInd(), adapter.getHasMorePages()));
    }

    @Override
    public void onTaskCompleted(String taskName, TaskInterfaces$ITaskResult taskResult, Bundle extras) {
        if(taskName.equals("TASK_GET_STOP_PREVIEWS")) {
            CmnFindDeparturesAlg$FdGetStopPreviewsResult result = (CmnFindDeparturesAlg$FdGetStopPreviewsResult)taskResult;
            if(result.isValidResult()) {
                // The last argument is the number of stops found, sent as the event value.
                gct.getAnalytics().sendEvent("FdPreview", "FoundDeparturePreviews", "", result.getStops().size());

                // After a successful first page the optional place is added to history, except
                // when it equals the current-location singleton or when no timetable infos are
                // available to supply its identifiers.
                if(paramFragment != null && paramFragment.optPlaceToAddToHist != null) {
                    TtClasses$AvailTtInfos availTtInfos = gct.getCommonDb().getAvailTtInfos();
                    if (availTtInfos != null && !EqualsUtils.equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), paramFragment.optPlaceToAddToHist)) {
                        gct.getPlacesDb().addHistPlace(paramFragment.optPlaceToAddToHist, paramFragment.optPlaceToAddToHist.getTtIdents(availTtInfos.getSortedTtIdents()));
                    }
                }

                // A new first page resets paging to index 0 and marks more pages as possible;
                // later next-page results carry the real flag.
                setPreviews(result.getFdAlgId(), FdPreviewStop.generateItems(gct, result.getStops()), 0, true);
            } else {
                gct.getAnalytics().sendEvent("FdPreview", "FoundDeparturePreviewsErr", result.getError().getGoogleAnalyticsId(), 0);
                // A toast is shown for every error except a common error whose id is -1013 or
                // -1003; errors that are not common errors always show it.
                if(!CmnFuncBase$CmnError.isCmnError(result.getError()) || (((CmnFuncBase$CmnError)result.getError()).getId() != -1013 && ((CmnFuncBase$CmnError)result.getError()).getId() != -1003)) {
                    TaskErrors$TaskError.showToast(gct, taskResult.getError());
                }
                // An empty list with no more pages makes setPreviews show the no-departures or
                // no-arrivals message, while resultAlgId is still taken from the result.
                setPreviews(result.getFdAlgId(), ImmutableList.<FdPreviewStop.FdStopPreviewWithDelays>of(), 0, false);
            }
        } else if(taskName.equals("TASK_GET_STOP_PREVIEWS_NEXT")) {
            CmnFindDeparturesAlg$FdGetStopPreviewsResult result = (CmnFindDeparturesAlg$FdGetStopPreviewsResult)taskResult;
            if (result.isValidResult()) {
                // The new stops are appended under the page index the request was made for,
                // together with the result's more-results flag.
                adapter.addItems(FdPreviewStop.generateItems(gct, result.getStops()), result.getParam().getPageInd(), result.getMoreResults());
            } else {
                // On failure an empty page is recorded for that index with more pages set to
                // false, which stops further paging for this result.
                adapter.addItems(ImmutableList.<FdPreviewStop.FdStopPreviewWithDelays>of(), result.getParam().getPageInd(), false);
                TaskErrors$TaskError.showToast(gct, taskResult.getError());
            }
        } else if(taskName.equals("TASK_GET_DELAY_INFOS")) {
            CmnOnlineInfo$GetDelayInfoResult result = (CmnOnlineInfo$GetDelayInfoResult)taskResult;
            if (result.isValidResult()) {
                // Received delays are merged into a copy of the current items; a null return means
                // nothing changed and the list is left as it is.
                List<? extends FdPreviewStop.FdStopPreviewWithDelays> replacedList = FdPreviewStop.replaceDelaysIfNeeded(gct, adapter.generateItems(), result.getDelayInfos());
                if(replacedList != null) {
                    // Items are swapped without notifying and then one notifyDataSetChanged
                    // redraws the list.
                    adapter.replaceItemsDontNotify(replacedList);
                    adapter.notifyDataSetChanged();
                }
            } else {
                TaskErrors$TaskError.showToast(gct, taskResult.getError());
            }
        } else {
            // Only the three task names started by this class are handled; any other name fails at
            // once.
            throw new RuntimeException("Not implemented");
        }
    }

    public CmnFindDeparturesAlg$FdGetStopPreviewsParam getParam() {
        // Returns null until a request has been set or restored.
        return paramFragment != null ? paramFragment.param : null;
    }

    public void setParam(final FdPreviewsCoreFragmentParam param, final boolean force) {
        // Until isReadyToCommitFragments reports true, the call is queued through addPendingTask
        // and replayed later with the same arguments.
        if(!isReadyToCommitFragments()) {
            addPendingTask(new Runnable() {
                @Override
                public void run() {
                    setParam(param, force);
                }
            });
        } else if(!EqualsUtils.equalsCheckNull(paramFragment, param) || force) {
            // Both first-page and next-page requests for the old parameters are cancelled before
            // the parameters are replaced.
            taskHandler.cancelTask("TASK_GET_STOP_PREVIEWS");
            taskHandler.cancelTask("TASK_GET_STOP_PREVIEWS_NEXT");
            paramFragment = param;
            // Clearing the algorithm id blocks onLoadMoreItems until the new first page arrives.
            resultAlgId = null;
            adapter.clear();

            owner.setLoadingViewVisible(true, getString(R.string.loading));
            taskHandler.executeTask("TASK_GET_STOP_PREVIEWS", paramFragment.param, null, true);
        }
    }

    public void clearAdapter() {
        // Same deferral as setParam: before commits are allowed, the clear is queued and replayed
        // later.
        if(!isReadyToCommitFragments()) {
            addPendingTask(new Runnable() {
                @Override
                public void run() {
                    clearAdapter();
                }
            });
        } else {
            // Only the items are cleared; the request, resultAlgId and the loading view are left
            // unchanged.
            adapter.clear();
        }
    }

    /* Private internal methods */
    private void setPreviews(CmnFindDeparturesAlg$FdAlgId resultAlgId, List<? extends FdPreviewStop.FdStopPreviewWithDelays> items, int lastPageInd, boolean morePages) {
        // Reads paramFragment.param for the header and the empty message, so it must run only
        // after a request has been set or restored.
        this.resultAlgId = resultAlgId;
        previewsHeader.setText(FdPreviewsCoreFragment.getPreviewsHeaderText(gct, paramFragment.param.getArrivals(), paramFragment.param.getStartDateTime()));
        // With items, the loading view is hidden; with none, the list is cleared and the loading
        // view shows a no-arrivals or no-departures message chosen by the arrivals flag, with
        // loading set to false.
        if(items.size() > 0) {
            adapter.setItems(items, lastPageInd, morePages);
            owner.setLoadingViewGone();
        } else {
            adapter.clear();
            owner.setLoadingViewVisible(false, getString(paramFragment.param.getArrivals() ? R.string.fd_detail_no_arrs : R.string.fd_detail_no_deps));
        }
    }

    /* Static methods */
    private static Spanned getPreviewsHeaderText(GlobalContext gct, boolean arrivals, DateTime startTime) {
        // Builds the word for departures or arrivals followed by the start time wrapped in a bold
        // tag, for example the departures label, a space and the bold formatted time.
        String headerText = gct.getAndroidContext().getString(arrivals ? R.string.arrivals : R.string.departures) + " " +
                CustomHtml.getBoldTag(TimeAndDistanceUtils.getDateTimeToString(gct.getAndroidContext(), startTime));

        // The whole string, markup included, is upper-cased before being turned into styled text.
        return CustomHtml.fromHtmlWithCustomSpans(gct.getAndroidContext(), headerText.toUpperCase());
    }

    /* Owner interfaces */
    public static interface FdPreviewsCoreFragmentOwner {
        /**
         * Called once in onActivityCreated before getListView, so the owner can prepare the list
         * for previews.
         */
        public void setupListViewForPreviews();
        public BaseMapFragment getOptMapFragment();
        /**
         * The loading flag and message let one view show either progress or a message such as the
         * no-results text.
         */
        public void setLoadingViewVisible(boolean loading, CharSequence msg);
        public void setLoadingViewGone();

        public void setAdapter(BaseAdapter adapter);
        public CustomListView getListView();
    }

    /* Static classes */
    public static class FdPreviewsCoreFragmentParam extends ApiBase$ApiParcelable {
        public static final ApiBase$ApiCreator<FdPreviewsCoreFragmentParam> CREATOR = new ApiBase$ApiCreator<FdPreviewsCoreFragmentParam>() {
            @Override
            public FdPreviewsCoreFragmentParam create(ApiDataIO$ApiDataInput in) { return new FdPreviewsCoreFragmentParam(in); }
            @Override
            public FdPreviewsCoreFragmentParam[] newArray(int size) { return new FdPreviewsCoreFragmentParam[size]; }
        };

        /**
         * Fields are written in save in this order and read back in the same order by the input
         * constructor.
         */
        public final CmnFindDeparturesAlg$FdGetStopPreviewsParam param;
        public final String placeName;
        public final String dirNameIfAny;
        /**
         * Optional place added to history after a successful first page; it may be null, hence the
         * optional read and write.
         */
        public final CmnPlaces$IPlaceDesc optPlaceToAddToHist;

        public FdPreviewsCoreFragmentParam(CmnFindDeparturesAlg$FdGetStopPreviewsParam param, String placeName, String dirNameIfAny, CmnPlaces$IPlaceDesc optPlaceToAddToHist) {
            this.param = param;
            this.placeName = placeName;
            this.dirNameIfAny = dirNameIfAny;
            this.optPlaceToAddToHist = optPlaceToAddToHist;
        }

        /**
         * Reads must follow the order used in save; changing one side without the other breaks
         * restores.
         */
        public FdPreviewsCoreFragmentParam(ApiDataIO$ApiDataInput in) {
            param = in.readParcelableWithName();
            placeName = in.readString();
            dirNameIfAny = in.readString();
            optPlaceToAddToHist = in.readOptParcelableWithName();
        }

        @Override
        public void save(ApiDataIO$ApiDataOutput out, int flags) {
            out.writeWithName(param, flags);
            out.write(placeName);
            out.write(dirNameIfAny);
            out.writeOptWithName(optPlaceToAddToHist, flags);
        }

        @Override
        public int hashCode() {
            // Combines the four fields with the seeds 17 and 29; null fields are handled by
            // hashCodeCheckNull, so equal objects by equals get equal hashes.
            int result = 17;
            result = 29 * result + EqualsUtils.hashCodeCheckNull(param);
            result = 29 * result + EqualsUtils.hashCodeCheckNull(placeName);
            result = 29 * result + EqualsUtils.hashCodeCheckNull(dirNameIfAny);
            result = 29 * result + EqualsUtils.hashCodeCheckNull(optPlaceToAddToHist);
            return result;
        }

        @Override
        public boolean equals(Object o) {
            // All four fields take part, so setParam treats a change to any of them, including
            // display names, as a new request.
            if (this == o) return true;
            if (!(o instanceof FdPreviewsCoreFragmentParam)) return false;
            FdPreviewsCoreFragmentParam t = (FdPreviewsCoreFragmentParam)o;
            return t != null &&
                    EqualsUtils.equalsCheckNull(param, t.param) &&
                    EqualsUtils.equalsCheckNull(placeName, t.placeName) &&
                    EqualsUtils.equalsCheckNull(dirNameIfAny, t.dirNameIfAny) &&
                    EqualsUtils.equalsCheckNull(optPlaceToAddToHist, t.optPlaceToAddToHist);
        }
    }

    /**
     * Snapshot of the request, the first-page algorithm id and the loaded items with paging
     * position, written in onSaveInstanceState and read in onActivityCreated.
     */
    public static class SavedState extends ApiBase$ApiParcelable {
        public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>() {
            @Override
            public SavedState create(ApiDataIO$ApiDataInput in) { return new SavedState(in); }
            @Override
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };

        private final FdPreviewsCoreFragmentParam paramFragment;
        private final CmnFindDeparturesAlg$FdAlgId resultAlgId;
        private final ImmutableList<FdPreviewStop.FdStopPreviewWithDelays> items;
        private final int lastPageInd;
        private final boolean morePages;

        public SavedState(FdPreviewsCoreFragmentParam paramFragment, CmnFindDeparturesAlg$FdAlgId resultAlgId, ImmutableList<FdPreviewStop.FdStopPreviewWithDelays> items, int lastPageInd, boolean morePages) {
            this.paramFragment = paramFragment;
            this.resultAlgId = resultAlgId;
            this.items = items;
            this.lastPageInd = lastPageInd;
            this.morePages = morePages;
        }

        public SavedState(ApiDataIO$ApiDataInput in) {
            // The request and the algorithm id are optional, since state can be saved before any
            // request is set or any result has arrived.
            paramFragment = in.readOptObject(FdPreviewsCoreFragmentParam.CREATOR);
            resultAlgId = in.readOptParcelableWithName();
            items = in.readImmutableList(FdPreviewStop.FdStopPreviewWithDelays.CREATOR);
            lastPageInd = in.readInt();
            morePages = in.readBoolean();
        }

        @Override
        public void save(ApiDataIO$ApiDataOutput out, int flags) {
            // Write order must match the input constructor: request, algorithm id, items, page
            // index, more-pages flag.
            out.writeOpt(paramFragment, flags);
            out.writeOptWithName(resultAlgId, flags);
            out.write(items, flags);
            out.write(lastPageInd);
            out.write(morePages);
        }

        public FdPreviewsCoreFragmentParam getParamFragment() {
            return paramFragment;
        }

        public CmnFindDeparturesAlg$FdAlgId getResultAlgId() {
            return resultAlgId;
        }

        public ImmutableList<FdPreviewStop.FdStopPreviewWithDelays> getItems() {
            return items;
        }

        public int getLastPageInd() {
            return lastPageInd;
        }

        public boolean getMorePages() {
            return morePages;
        }
    }

    /**
     * Paged adapter over preview items; it reads the fragment's fields, so it lives as an inner
     * class.
     */
    private class Adapter extends BaseAdapterWithPaging<FdPreviewStop.FdStopPreviewWithDelays> {
        /**
         * Shared by every row view this adapter creates.
         */
        private final FdPreviewStop.FdPreviewStopCache cache;

        public Adapter(Context context) {
            super(context);

            cache = new FdPreviewStop.FdPreviewStopCache(context);
        }

        @Override
        protected View getViewItem(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                // Recycled rows are reused; a new row view is made only when none is passed in.
                convertView = new FdPreviewStop(getContext(), cache);
            }

            FdPreviewStop.FdStopPreviewWithDelays preview = getItem(position);
            // checkDelays can add specs to pendingDelays and post onRefreshDelays on the handler;
            // a non-null builder means the item's delays changed and must be stored.
            ImmutableList.Builder<FdPreviewStop.DelayInfoWrp> updatedDelays = FdPreviewStop.checkDelays(gct, preview, pendingDelays, handler, onRefreshDelays);
            if(updatedDelays != null) {
                preview = preview.clone(updatedDelays.build());
                // Replaced without notifying because this runs while a row is being drawn, and the
                // row gets the updated preview just below.
                replaceItemDontNotify(position, preview);
            }

            FdPreviewStop stopPreview = (FdPreviewStop)convertView;
            stopPreview.setPreview(preview);

            return convertView;
        }

        @Override
        protected boolean onLoadMoreItems(int pageInd) {
            // Next pages are requested only after a first page has been applied and while no
            // next-page request is running; returning false reports that no request was started.
            if(resultAlgId != null && !taskHandler.containsTask("TASK_GET_STOP_PREVIEWS_NEXT")) {
                gct.getAnalytics().sendEvent("FdPreview", "OnLoad:MoreDeparturePreviews", "", 1);
                // The next-page request is the current request cloned with the first page's
                // algorithm id and the page index asked for.
                CmnFindDeparturesAlg$FdGetStopPreviewsParam param = paramFragment.param.cloneWithAlgIdAndPageInd(gct, resultAlgId, pageInd);
                taskHandler.executeTask("TASK_GET_STOP_PREVIEWS_NEXT", param, null, true);
                return true;
            }

            return false;
        }
    }
}
