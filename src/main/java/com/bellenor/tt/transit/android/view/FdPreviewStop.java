/*
 * Shows one stop as a card: a header with the stop name and a table with one row per upcoming
 * trip, each row holding the trip, direction, time and an optional delay line. Row views come from
 * a shared FdPreviewStopCache, which keeps detached trip rows and empty-state rows on stacks so
 * they can be reused instead of inflated again. setPreview compares the new
 * FdStopPreviewWithDelays with the current one, rebuilds the rows only when the stop preview
 * differs, and redraws delays when the rows or the delays changed. The static helpers build these
 * objects with delay info from the global delay cache, flag trips whose delay info should be
 * fetched and schedule a batched update, and swap in received delay data, returning null when
 * nothing changed.
 */
package com.bellenor.tt.transit.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdStopPreview;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdStopPreviewTrip;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$DelayInfoCache;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelaySpec;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

/**
 * The lint suppression is needed because the only constructor takes a cache instead of (Context,
 * AttributeSet), so this view is built in code and cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class FdPreviewStop extends LinearLayout {
	/**
	 * Can be shared with other cards; rows removed from this table go into it and rows added here
	 * come from it.
	 */
	private final FdPreviewStopCache cache;
	private final TextView headerTextLeft;
	private final TextView headerTextRight;
	private final TableLayout table;

	/**
	 * Last preview shown; it is null until the first setPreview and is compared with the next one
	 * to skip unneeded work.
	 */
	private FdStopPreviewWithDelays preview;

	public static class FdPreviewStopCache {
		/**
		 * Stacks of detached views ready for reuse; when a stack is empty, each load inflates a
		 * new view instead.
		 */
		private final Stack<ViewHolder> normalRows = new Stack<ViewHolder>();
		private final Stack<View> emptyRows = new Stack<View>();
		private final LayoutInflater inflater;

		public FdPreviewStopCache(Context context) {
			super();
			this.inflater = LayoutInflater.from(context);
		}

		public void saveNormalRow(ViewHolder viewHolder) {
			normalRows.add(viewHolder);
		}

		/**
		 * Pops a recycled row when there is one, otherwise inflates a new row and ties its
		 * ViewHolder to it.
		 */
		public ViewHolder loadNormalRow() {
			if (normalRows.size() > 0)
				return normalRows.pop();

			final View view = inflater.inflate(R.layout.fd_preview_stop_row, null);
			final ViewHolder res = new ViewHolder(view, 
					(TextView)view.findViewById(R.id.trip_name), 
					(TextView)view.findViewById(R.id.stop_name), 
					(TextView)view.findViewById(R.id.stop_time), 
					(TextView)view.findViewById(R.id.delay));
			// setupRows and setupDelays get the holder back from a table child through this tag,
			// and a non-null tag marks a trip row apart from the empty-state row.
			view.setTag(res);
			return res;
		}

		public void saveEmptyRow(View emptyRow) {
			emptyRows.add(emptyRow);
		}

		public View loadEmptyRow() {
			if (emptyRows.size() > 0) {
				final View res = emptyRows.pop();
				// The reused view is asked to lay out again before it is attached to another
				// table.
				res.requestLayout();
				return res;
			}

			// Inflated without a tag, so setupRows can tell it apart from trip rows.
			return inflater.inflate(R.layout.fd_preview_stop_no_trips, null);
		}
	}

	public static class ViewHolder {
		private final View view;
		private final TextView tripName;
		private final TextView stopName;
		private final TextView stopTime;
		private final TextView delay;

		public ViewHolder(View view, TextView tripName, TextView stopName, TextView stopTime, TextView delay) {
			super();
			this.view = view;
			this.tripName = tripName;
			this.stopName = stopName;
			this.stopTime = stopTime;
			this.delay = delay;
		}

		public View getView() { return view; }

		public TextView getTripName() {
			return tripName;
		}

		public TextView getStopName() {
			return stopName;
		}

		public TextView getStopTime() {
			return stopTime;
		}

		public TextView getDelay() {
			return delay;
		}
	}


	/**
	 * Pairs a stop preview with one DelayInfoWrp per trip, in trip order; setupDelays and
	 * checkDelays read both lists at the same position, so the two must stay aligned.
	 */
	public static class FdStopPreviewWithDelays extends ApiBase$ApiParcelable {
		private final CmnFindDeparturesAlg$FdStopPreview preview;
		private final ImmutableList<DelayInfoWrp> delays;

		public FdStopPreviewWithDelays(CmnFindDeparturesAlg$FdStopPreview preview, ImmutableList<DelayInfoWrp> delays) {
			super();
			this.preview = preview;
			this.delays = delays;
		}


		/**
		 * Reads the fields in the order save writes them: the preview first, then the delay list.
		 */
		public FdStopPreviewWithDelays(ApiDataIO$ApiDataInput in) {
			this.preview = in.readObject(CmnFindDeparturesAlg$FdStopPreview.CREATOR);
			this.delays = in.readImmutableList(DelayInfoWrp.CREATOR);
		}
		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags) {
			out.write(preview, flags);
			out.write(delays, flags);  
		}

		public CmnFindDeparturesAlg$FdStopPreview getPreview() {
			return preview;
		}
		public ImmutableList<DelayInfoWrp> getDelays() {
			return delays;
		}

		public static final ApiBase$ApiCreator<FdStopPreviewWithDelays> CREATOR = new ApiBase$ApiCreator<FdStopPreviewWithDelays>() {
			public FdStopPreviewWithDelays create(ApiDataIO$ApiDataInput in) { return new FdStopPreviewWithDelays(in); }
			public FdStopPreviewWithDelays[] newArray(int size) { return new FdStopPreviewWithDelays[size]; }
		};

		/**
		 * Keeps the same preview object, so setPreview on the result normally skips the row
		 * rebuild and only refreshes delays.
		 */
		public FdStopPreviewWithDelays clone(ImmutableList<DelayInfoWrp> delays) {
			return new FdStopPreviewWithDelays(preview, delays);
		}
	}


	public FdPreviewStop(Context context, FdPreviewStopCache cache) {
		super(context, null);		
		this.cache = cache;
		// Inflating with this as the root attaches the layout's children directly to the card.
		LayoutInflater.from(context).inflate(R.layout.fd_preview_stop, this);

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.btn_card_wip_normal);
		// Only the top padding is replaced; the other sides keep their current values.
		setPadding(getPaddingLeft(), getResources().getDimensionPixelOffset(R.dimen.card_top_border_padding), getPaddingRight(), getPaddingBottom());

		headerTextLeft = (TextView)findViewById(R.id.header_text_left);
		headerTextRight = (TextView)findViewById(R.id.header_text_right);
		table = (TableLayout)findViewById(R.id.table);

		headerTextLeft.setText("");
		headerTextRight.setText("");
		// Starting with no children sets up the rule setupRows relies on: the table holds either
		// just the empty-state row or only tagged trip rows.
		table.removeAllViews();
	}

	public void setPreview(final FdStopPreviewWithDelays preview) {
		if (!EqualsUtils.equalsCheckNull(this.preview, preview)) {
			final FdStopPreviewWithDelays oldPreview = this.preview;
			boolean rowsChanged = false;
			this.preview = preview;

			// Header and rows are rebuilt for the first preview or when the stop preview differs;
			// a change in delays alone leaves the rows as they are.
			if (oldPreview == null
					|| !EqualsUtils.equalsCheckNull(oldPreview.getPreview(), this.preview.getPreview()))
			{
				headerTextLeft.setText(this.preview.getPreview().getName());
				headerTextLeft.setContentDescription(this.preview.getPreview().getName().replace('.', ' '));
				setupRows(this.preview.getPreview());
				rowsChanged = true;
			}

			// When rowsChanged is false, oldPreview is non-null, so its delays are only read when
			// a previous value exists. Rebuilt rows always get their delays redrawn, because
			// recycled rows may still show old delay text.
			if (rowsChanged || !EqualsUtils.itemsEqual(oldPreview.getDelays(), this.preview.getDelays())) {
				setupDelays(this.preview);
			}
		}
	}

	/**
	 * Resizes the table to the trip count by moving rows to and from the cache, then writes every
	 * row. For example, 5 rows and 3 trips sends rows 3 and 4 to the cache and removes them; a
	 * single empty-state row and 2 trips returns that row and loads two trip rows.
	 */
	private void setupRows(final CmnFindDeparturesAlg$FdStopPreview preview) {
		if (preview.getTrips().size() == 0) {
			// Nothing needs to change if the table already shows only the empty-state row;
			// otherwise every child is a trip row, and its holder goes back to the cache.
			if (table.getChildCount() != 1 || table.getChildAt(0).getTag() != null) {
				for (int i = 0; i < table.getChildCount(); i++) {
					ViewHolder vh = (ViewHolder)table.getChildAt(i).getTag();
					cache.saveNormalRow(vh);
				}
				table.removeAllViews();
				table.addView(cache.loadEmptyRow());
			}
			return;
		}

		if (table.getChildCount() == 1 && table.getChildAt(0).getTag() == null) {
			cache.saveEmptyRow(table.getChildAt(0));
			table.removeViewAt(0);
		}
		// Equal counts take this branch and add nothing.
		if (table.getChildCount() <= preview.getTrips().size()) {
			for (int i = table.getChildCount(); i < preview.getTrips().size(); i++) {
				ViewHolder vh = cache.loadNormalRow();
				table.addView(vh.getView());
			}
		} else {
			for (int i = preview.getTrips().size(); i < table.getChildCount(); i++) {
				ViewHolder vh = (ViewHolder)table.getChildAt(i).getTag();
				cache.saveNormalRow(vh);
			}
			table.removeViews(preview.getTrips().size(), table.getChildCount() - preview.getTrips().size());
		}


		final Context context = getContext();
		// Every row is rewritten, because a recycled holder still carries the previous trip's
		// text.
		for (int i = 0; i < preview.getTrips().size(); i++) {
			final CmnFindDeparturesAlg$FdStopPreviewTrip trip = preview.getTrips().get(i);
			final ViewHolder vh = (ViewHolder)table.getChildAt(i).getTag();
			final String stopTime = TimeAndDistanceUtils.getTimeToString(context, trip.getDateTime());

			vh.getTripName().setText(CustomHtml.fromSimpleTns(
					context, trip.getTripName(), false, trip.getStyle(), trip.getSymbolNotes(), true));
			vh.getStopName().setText(trip.getDirection());
			// Arrivals are announced with the from-direction string and departures with the
			// direction string; periods in the name become spaces in the spoken text.
			vh.getStopName().setContentDescription((trip.getArrival() ? context.getString(R.string.from_direction) : context.getString(R.string.direction)) + " " + trip.getDirection().replace('.', ' '));
			vh.getStopTime().setText(stopTime);
			vh.getStopTime().setContentDescription((trip.getArrival() ? context.getString(R.string.arrival) : context.getString(R.string.departure)) + " " + stopTime);

			vh.getTripName().requestLayout();
			vh.getStopName().requestLayout();
			vh.getStopTime().requestLayout();
		}
	}

	/**
	 * Walks the delay list by position, so table row i, trip i and delay i must line up; with no
	 * trips an aligned delay list is empty, and the untagged empty-state row is never touched.
	 */
	private void setupDelays(FdStopPreviewWithDelays preview) {
		final GlobalContext gc = GlobalContext.get(getContext());
		for (int i = 0; i < preview.getDelays().size(); i++) {
			final CmnOnlineInfo$IDelayInfo di = preview.getDelays().get(i).getDelayInfo();
			final CmnFindDeparturesAlg$FdStopPreviewTrip trip = preview.getPreview().getTrips().get(i);
			final ViewHolder vh = (ViewHolder)table.getChildAt(i).getTag();

			// Visibility is set on every row because recycled rows keep whatever state they last
			// had.
			if (di == null) {
				vh.getDelay().setVisibility(GONE);
			} else {
				vh.getDelay().setVisibility(VISIBLE);
				vh.getDelay().setText(CustomHtml.fromHtmlWithCustomSpans(getContext(),
						di.getTextHtml(gc, 3, trip.getTripId(), null)));
				vh.getDelay().setContentDescription(
						di.getTextHtml(gc, 5, trip.getTripId(), null));
			}
		}
	}

	/**
	 * Wraps a delay info that may be null so it can still sit in a Guava ImmutableList, which
	 * rejects null elements.
	 */
	public static class DelayInfoWrp extends ApiBase$ApiParcelable {
		private final CmnOnlineInfo$IDelayInfo delayInfo;
		public DelayInfoWrp(CmnOnlineInfo$IDelayInfo delayInfo) {
			super();
			this.delayInfo = delayInfo;
		}
		public DelayInfoWrp(ApiDataIO$ApiDataInput in) {
			// Must stay paired with writeOptWithName in save so the value reads back the way it
			// was written.
			this.delayInfo = (CmnOnlineInfo$IDelayInfo)in.readOptParcelableWithName();
		}
		public void save(ApiDataIO$ApiDataOutput out, int flags) {
			out.writeOptWithName(delayInfo, flags);
		}
		public CmnOnlineInfo$IDelayInfo getDelayInfo() {
			return delayInfo;
		}

		public static final ApiBase$ApiCreator<DelayInfoWrp> CREATOR = new ApiBase$ApiCreator<DelayInfoWrp>() {
			public DelayInfoWrp create(ApiDataIO$ApiDataInput in) { return new DelayInfoWrp(in); }
			public DelayInfoWrp[] newArray(int size) { return new DelayInfoWrp[size]; }
		};
	}

	
	

	// HELPER static methods
	public static ArrayList<FdPreviewStop.FdStopPreviewWithDelays> generateItems(
			GlobalContext gc, List<? extends CmnFindDeparturesAlg$FdStopPreview> itemsIn)
	{
		// Each trip gets one wrapper, looked up by its delay spec and kept in trip order, which is
		// the alignment setupDelays relies on.
		final CmnOnlineInfo$DelayInfoCache delayInfoCache = gc.getDelayInfoCache();
		final ArrayList<FdPreviewStop.FdStopPreviewWithDelays> items = new ArrayList<FdPreviewStop.FdStopPreviewWithDelays>(itemsIn.size());
		for (CmnFindDeparturesAlg$FdStopPreview item : itemsIn) {
			final ImmutableList.Builder<DelayInfoWrp> builder = ImmutableList.builder();
			for (CmnFindDeparturesAlg$FdStopPreviewTrip trip : item.getTrips()) {
				builder.add(new DelayInfoWrp(delayInfoCache.get(trip.getDelaySpec())));
			}
			items.add(new FdPreviewStop.FdStopPreviewWithDelays(item, builder.build()));
		}
		return items;
	}

	// returns builder with updated items, or null if no update is needed
	public static ImmutableList.Builder<FdPreviewStop.DelayInfoWrp> checkDelays(
			GlobalContext gc, FdStopPreviewWithDelays item,
			HashSet<CmnOnlineInfo$IDelaySpec> delaysRequestedIds,
			Handler handler, Runnable updateDelaysRunnable)
	{
		// Stays null until the first trip whose delay info differs, so an unchanged item builds no
		// new list.
		ImmutableList.Builder<FdPreviewStop.DelayInfoWrp> newDelaysBulder = null;

		for (int i = 0; i < item.getDelays().size(); i++) {
			final CmnFindDeparturesAlg$FdStopPreviewTrip trip = item.getPreview().getTrips().get(i);
			final FdPreviewStop.DelayInfoWrp delayInfo = item.getDelays().get(i);

			if (CmnOnlineInfo$DelayInfoCache.shouldRetrieveNewDelayInfo(
					gc, trip.getDelaySpec(), delayInfo.getDelayInfo(), trip.getDateTime()))
			{
				// Only the first spec added to an empty set posts the runnable, 300 ms later;
				// later specs just join the set, so a batch of requests schedules a single update.
				if (delaysRequestedIds.size() == 0) {
					handler.postDelayed(updateDelaysRunnable, 300);
				}

				delaysRequestedIds.add(trip.getDelaySpec());

				final CmnOnlineInfo$IDelayInfo newDelayInfo = CmnOnlineInfo$DelayInfoCache.getDelayInfoLoading(trip.getDelaySpec(), delayInfo.getDelayInfo());
	
				// Whether the info returned for this trip differs from the current one decides if
				// the trip needs a new wrapper.
				if (!EqualsUtils.equalsCheckNull(delayInfo.getDelayInfo(), newDelayInfo)) {
					if (newDelaysBulder == null) {
						newDelaysBulder = ImmutableList.builder();
						// Entries before i were unchanged, so they are copied as they are. For
						// example, delays [a, b, c] where only b changes give a, the new b, and
						// then c through the else branches.
						for (int j = 0; j < i; j++) {
							newDelaysBulder.add(item.getDelays().get(j));
						}
					}
					newDelaysBulder.add(new FdPreviewStop.DelayInfoWrp(newDelayInfo));
				} else if (newDelaysBulder != null) {
					newDelaysBulder.add(delayInfo);
				}
			}
			else if (newDelaysBulder != null) {
				newDelaysBulder.add(delayInfo);
			}
		}

		return newDelaysBulder;
	}

	// return null if items don't need to be replaced
	public static List<? extends FdStopPreviewWithDelays> replaceDelaysIfNeeded(
			GlobalContext gc,
			List<? extends FdStopPreviewWithDelays> items,
			List<? extends CmnOnlineInfo$IDelayInfo> delaysData)
	{
		// Received delay data keyed by spec, so each trip can look up its own info.
		HashMap<CmnOnlineInfo$IDelaySpec, CmnOnlineInfo$IDelayInfo> delaysDataMap = CmnOnlineInfo$DelayInfoCache.createMap(delaysData);

		ArrayList<FdStopPreviewWithDelays> newItems = new ArrayList<FdStopPreviewWithDelays>(items.size());
		boolean replacedAny = false;

		for (int i = 0; i < items.size(); i++) {
			final FdStopPreviewWithDelays item = items.get(i);
			boolean replaceItem = false;

			for (CmnFindDeparturesAlg$FdStopPreviewTrip trip : item.getPreview().getTrips()) {
				// Trips without a spec cannot match and are skipped; one matching trip is enough
				// to rebuild the whole item.
				if (trip.getDelaySpec() != null && delaysDataMap.containsKey(trip.getDelaySpec())) {
					replaceItem = true;
					break;
				}
			}

			if (replaceItem) {
				replacedAny = true;
				final ImmutableList.Builder<DelayInfoWrp> builder = ImmutableList.builder();
				for (int delayIndex = 0; delayIndex < item.getDelays().size(); delayIndex++) {
					final CmnOnlineInfo$IDelaySpec delaySpec = item.getPreview().getTrips().get(delayIndex).getDelaySpec();
					final CmnOnlineInfo$IDelayInfo delayInfo = delaySpec == null ? null : delaysDataMap.get(delaySpec);

					// New info is used only if it can be shown now for this trip's time; otherwise
					// the old wrapper is kept.
					if (delayInfo != null && delayInfo.getDelaySpec().canShowDelayNow(gc, item.getPreview().getTrips().get(delayIndex).getDateTime())) {
						builder.add(new DelayInfoWrp(delayInfo));
					} else {
						builder.add(item.getDelays().get(delayIndex));
					}
				}
				newItems.add(item.clone(builder.build()));
			} else {
				// Items without a match are passed through as the same objects.
				newItems.add(item);
			}
		}

		// Null tells the caller that nothing changed; otherwise the list has one entry for each
		// input item.
		return replacedAny ? newItems : null;
	}
}
