/*
 * Shows the details of one found journey: a parcelable parameter from the launch intent drives a
 * background task named TASK_GET_TRIP_SECTION_DETAILS, and its result is drawn as a header plus
 * one card per trip section, with transfer rows between them. Delay information is kept in a list
 * parallel to the result's details. It is seeded from a shared cache and refreshed through a
 * second task on each minute-change-or-connected broadcast between onStart and onStop. The result,
 * the delay list and each card's expanded flag go into the instance state and are restored in
 * onCreate without a new request. Menu items share the journey, add it to a calendar, list symbol
 * notes or start an SMS ticket app, and a snapshot of the parameter lets the screen be reopened
 * from a snapshot stack.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers$OnMinuteChangeOrConnectedReceiver;
import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.liban.dialog.PromptDialog$OnPromptDialogDone;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$TaskError;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTransfer;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetJourneySectionDetailsParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetJourneySectionDetailsResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$IJourneySectionDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$Note;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TripSectionDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TripStop;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$DelayInfoCache;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$GetDelayInfoParam;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$GetDelayInfoResult;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlace;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.ShareDialogActivity.ShareDialogActivityParam;
import com.bellenor.tt.transit.android.activity.TripDetailActivity.TripDetailActivityParam;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.activity.base.BaseDetailActivityScrollView;
import com.bellenor.tt.transit.android.common.CommonClasses$LocWithZoom;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.SnapshotsDb.ISnapshotsExtActivity;
import com.bellenor.tt.transit.android.db.SnapshotsDb.SnapshotBase;
import com.bellenor.tt.transit.android.db.SnapshotsDb.SnapshotBaseExt;
import com.bellenor.tt.transit.android.db.SnapshotsDb.SnapshotsStack;
import com.bellenor.tt.transit.android.dialog.SymbolsDialog;
import com.bellenor.tt.transit.android.dialog.SymbolsDialog.SymbolsDialogParam;
import com.bellenor.tt.transit.android.fragment.BaseDetailMapFragment;
import com.bellenor.tt.transit.android.fragment.FjDetailMapFragment;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.IntentUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ShareUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.view.FjDetailTrip;
import com.bellenor.tt.transit.android.view.FjDetailTrip.IFjDetailTripInjector;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class FjDetailActivity extends BaseDetailActivityScrollView implements ISnapshotsExtActivity, TaskInterfaces$ITaskResultListener, PromptDialog$OnPromptDialogDone, IFjDetailTripInjector
{
	/**
	 * Key for the launch parameter in the intent extras and for the SavedState in the
	 * instance-state bundle; these are different bundles, so one key serves both.
	 */
	public static final String BUNDLE_KEY = FjDetailActivity.class.getName();

	/**
	 * Immutable launch parameter: the places, times, duration and distance shown in the header,
	 * the request handed to the details task, the default map camera and the trip labels used by
	 * the snapshot row.
	 */
	public static class FjDetailActivityParam extends ApiBase$ApiParcelable
	{
		public static final ApiBase$ApiCreator<FjDetailActivityParam> CREATOR = new ApiBase$ApiCreator<FjDetailActivityParam>()
		{
			public FjDetailActivityParam create(ApiDataIO$ApiDataInput src) { return new FjDetailActivityParam(src); }
			public FjDetailActivityParam[] newArray(int size) { return new FjDetailActivityParam[size]; }
		};

		private final CmnPlaces$IPlace placeFrom;
		private final CmnPlaces$IPlace placeTo;
		private final DateTime depDateTime;
		private final DateTime arrDateTime;
		private final Duration timeSpan;
		/**
		 * Passed with timeSpan to getDurationDistanceString for the header's duration/distance
		 * label.
		 */
		private final int distance;
		private final CmnGroupFunc$GetJourneySectionDetailsParam param;
		private final CommonClasses$LocWithZoom defLocWithZoom;
		/**
		 * Labels joined with ", " for the snapshot row; an empty list gives an empty line.
		 */
		private final ImmutableList<String> tripAbbrevs;

		public FjDetailActivityParam(CmnPlaces$IPlace placeFrom, CmnPlaces$IPlace placeTo, DateTime depDateTime, DateTime arrDateTime, Duration timeSpan, int distance, CmnGroupFunc$GetJourneySectionDetailsParam param, CommonClasses$LocWithZoom defLocWithZoom, ImmutableList<String> tripAbbrevs)
		{
			this.placeFrom = placeFrom;
			this.placeTo = placeTo;
			this.depDateTime = depDateTime;
			this.arrDateTime = arrDateTime;
			this.timeSpan = timeSpan;
			this.distance = distance;
			this.param = param;
			this.defLocWithZoom = defLocWithZoom;
			this.tripAbbrevs = tripAbbrevs;
		}

		/**
		 * Reads the fields in exactly the order save writes them, so adding or reordering a field
		 * means changing both methods. The places use the named read because their declared type
		 * is an interface, so the concrete type must travel with the data.
		 */
		public FjDetailActivityParam(ApiDataIO$ApiDataInput in)
		{
			placeFrom = in.<CmnPlaces$IPlace>readParcelableWithName();
			placeTo = in.<CmnPlaces$IPlace>readParcelableWithName();
			depDateTime = in.readDateTime();
			arrDateTime = in.readDateTime();
			timeSpan = in.readDuration();
			distance = in.readInt();
			param = in.readParcelableWithName();
			defLocWithZoom = in.readObject(CommonClasses$LocWithZoom.CREATOR);
			tripAbbrevs = in.readStrings();
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags)
		{
			out.writeWithName(placeFrom, flags);
			out.writeWithName(placeTo, flags);
			out.write(depDateTime);
			out.write(arrDateTime);
			out.write(timeSpan);
			out.write(distance);
			out.writeWithName(param, flags);
			out.write(defLocWithZoom, flags);
			out.writeStrings(tripAbbrevs);
		}

		public CmnPlaces$IPlace getPlaceFrom()
		{
			return placeFrom;
		}

		public CmnPlaces$IPlace getPlaceTo()
		{
			return placeTo;
		}

		public DateTime getDepDateTime()
		{
			return depDateTime;
		}

		public DateTime getArrDateTime()
		{
			return arrDateTime;
		}

		public Duration getTimeSpan()
		{
			return timeSpan;
		}

		public int getDistance()
		{
			return distance;
		}

		public CmnGroupFunc$GetJourneySectionDetailsParam getParam()
		{
			return param;
		}

		public CommonClasses$LocWithZoom getDefLocWithZoom()
		{
			return defLocWithZoom;
		}

		public ImmutableList<String> getTripAbbrevs()
		{
			return tripAbbrevs;
		}
	}

	/**
	 * Instance state built in onSaveInstanceState. The result and the delay list are null when the
	 * details task had not finished, and tripsExpanded holds one flag per FjDetailTrip card in
	 * content-frame order.
	 */
	public static class SavedState extends ApiBase$ApiParcelable
	{
		public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>()
		{
			public SavedState create(ApiDataIO$ApiDataInput src) { return new SavedState(src); }
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};

		private final CmnGroupFunc$GetJourneySectionDetailsResult result;
		private final ImmutableList<DelayInfoWrp> delayInfos;
		private final ImmutableList<Boolean> tripsExpanded;

		public SavedState(CmnGroupFunc$GetJourneySectionDetailsResult result, ImmutableList<DelayInfoWrp> delayInfos, ImmutableList<Boolean> tripsExpanded)
		{
			this.result = result;
			this.delayInfos = delayInfos;
			this.tripsExpanded = tripsExpanded;
		}

		public SavedState(ApiDataIO$ApiDataInput in)
		{
			// readOptObject restores a null result, in which case onCreate starts the details task
			// again.
			result = in.readOptObject(CmnGroupFunc$GetJourneySectionDetailsResult.CREATOR);
			delayInfos = in.readOptImmutableList(DelayInfoWrp.CREATOR);
			tripsExpanded = in.readBooleans();
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags)
		{
			out.writeOpt(result, flags);
			out.writeOpt(delayInfos, flags);
			out.writeBooleans(tripsExpanded);
		}

		public CmnGroupFunc$GetJourneySectionDetailsResult getResult()
		{
			return result;
		}

		public ImmutableList<DelayInfoWrp> getDelayInfos()
		{
			return delayInfos;
		}

		public ImmutableList<Boolean> getTripsExpanded()
		{
			return tripsExpanded;
		}
	}

	/**
	 * Snapshot-stack entry that holds only the launch parameter, so it carries no loaded result or
	 * delays.
	 */
	private static class Snapshot extends SnapshotBaseExt
	{
		public static final ApiBase$ApiCreator<Snapshot> CREATOR = new ApiBase$ApiCreator<Snapshot>()
		{
			public Snapshot create(ApiDataIO$ApiDataInput src) { return new Snapshot(src); }
			public Snapshot[] newArray(int size) { return new Snapshot[size]; }
		};

		public final FjDetailActivityParam param;

		public Snapshot(FjDetailActivityParam param)
		{
			this.param = param;
		}

		public Snapshot(ApiDataIO$ApiDataInput in)
		{
			param = in.readObject(FjDetailActivityParam.CREATOR);
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags)
		{
			out.write(param, flags);
		}

		@Override
		public Intent createIntent(Context context, SnapshotsStack sstack)
		{
			return GlobalContext.get().createIntentFjDetailActivity(sstack, param);
		}

		/**
		 * Builds the compact snapshot row from the parameter alone. For example, labels ["12",
		 * "P1"] give "12, P1", followed by the departure date, both stop names and the departure
		 * and arrival times.
		 */
		@Override
		public View createSnapshotView(Context context, ViewGroup viewGroup)
		{
			View view = LayoutInflater.from(context).inflate(R.layout.fj_detail_snapshot, viewGroup, false);
			TextView txtTripNames = (TextView)view.findViewById(R.id.txt_trip_names);
			TextView txtDate = (TextView)view.findViewById(R.id.txt_date);
			TextView txtDepStop = (TextView)view.findViewById(R.id.txt_dep_stop);
			TextView txtArrStop = (TextView)view.findViewById(R.id.txt_arr_stop);
			TextView txtDepTime = (TextView)view.findViewById(R.id.txt_dep_time);
			TextView txtArrTime = (TextView)view.findViewById(R.id.txt_arr_time);

			StringBuilder vehCodes = new StringBuilder();
			for (int i = 0; i < param.getTripAbbrevs().size(); i++)
			{
				if (i > 0)
					vehCodes.append(", ");
				vehCodes.append(param.getTripAbbrevs().get(i));
			}
			txtTripNames.setText(vehCodes.toString());
			txtDate.setText(TimeAndDistanceUtils.getDateToString(context, param.getDepDateTime()));
			txtDepStop.setText(param.getPlaceFrom().getName(GlobalContext.get()));
			txtArrStop.setText(param.getPlaceTo().getName(GlobalContext.get()));
			txtDepTime.setText(TimeAndDistanceUtils.getTimeToString(context, param.getDepDateTime()));
			txtArrTime.setText(TimeAndDistanceUtils.getTimeToString(context, param.getArrDateTime()));

			return view;
		}
	}

	/**
	 * Read from the intent in onCreate; the code below dereferences it without null checks.
	 */
	private FjDetailActivityParam activityParam;
	/**
	 * Points at views in the current header; both are replaced each time setupHeader reinflates it
	 * and are null until the first header exists, which refreshTimeTo checks.
	 */
	private TextView timeTo;
	private TextView durationDistance;
	/**
	 * Trip cards in the order they were added; cleared and refilled by setupContent.
	 */
	private final ArrayList<FjDetailTrip> tripViews = new ArrayList<>();

	private GlobalContext gct;
	/**
	 * Set once the tutorial popup has been shown by this activity, so later layout passes do not
	 * show it again.
	 */
	private boolean tutorialSnapshotsShown = false;

	/**
	 * Null until the details task succeeds or a saved result is restored; menu and action handlers
	 * check it before use.
	 */
	protected CmnGroupFunc$GetJourneySectionDetailsResult result;
	/**
	 * Parallel to result.getDetails(): index i wraps the delay for detail i, with a null info for
	 * transfers and for trips that have nothing cached. The list is always replaced as a whole,
	 * never changed in place.
	 */
	private ImmutableList<DelayInfoWrp> delayInfos;

	/**
	 * Registered in onStart and unregistered in onStop, so time and delay refreshes run only while
	 * the activity is started.
	 */
	private final BaseBroadcastReceivers$OnMinuteChangeOrConnectedReceiver onMinuteChangeOrConnectedReceiver = new BaseBroadcastReceivers$OnMinuteChangeOrConnectedReceiver()
	{
		@Override
		public void onMinuteChangeOrConnected(boolean minuteChanged)
		{
			FjDetailActivity.this.onMinuteChangeOrConnected(minuteChanged);
		}
	};

	/**
	 * Stores the parent snapshot stack and the parameter in a caller-supplied intent and returns
	 * that same intent for chaining.
	 */
	public static Intent setupIntent(Intent intent, SnapshotsStack parentStack, FjDetailActivityParam fjDetailActivityParam)
	{
		BaseActivity.setParentStack(intent, parentStack);
		intent.putExtra(BUNDLE_KEY, fjDetailActivityParam);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final int horPadding = getResources().getDimensionPixelSize(R.dimen.card_out_hor_padding);
		final int vertPadding = getResources().getDimensionPixelSize(R.dimen.dp2);
		getContentFrame().setPadding(horPadding, vertPadding, horPadding, vertPadding);

		activityParam = getIntent().getParcelableExtra(BUNDLE_KEY);

		gct = GlobalContext.get();

		// Does nothing unless a header has already been set up, because timeTo is still null
		// otherwise.
		refreshTimeTo();

		if (savedInstanceState != null)
		{
			SavedState ss = savedInstanceState.getParcelable(BUNDLE_KEY);
			// Clearing result first makes setValidResult's equality check see a change, so the
			// header and cards are always rebuilt from the saved data.
			if (ss.getResult() != null)
			{
				result = null;
				setValidResult(ss.getResult(), ss.getDelayInfos(), true);
				// Expanded flags are applied by counting only FjDetailTrip children, in the same
				// order onSaveInstanceState collected them, so transfer rows are skipped on both
				// sides.
				int triApply = 0;
				for (int i = 0; i < getContentFrame().getChildCount(); i++)
				{
					View v = getContentFrame().getChildAt(i);
					if (v instanceof FjDetailTrip)
						((FjDetailTrip)v).setExpanded(ss.getTripsExpanded().get(triApply++));
				}
			}
		}

		// Starts the request only when nothing was restored and no task with this id is already
		// held by the task handler, which avoids a duplicate request.
		if (result == null && !getTaskHandler().containsTask("TASK_GET_TRIP_SECTION_DETAILS"))
		{
			getTaskHandler().executeTask("TASK_GET_TRIP_SECTION_DETAILS", activityParam.getParam(), null, true);
		}

		// Seeds the in-memory flag from the usage database before the tutorial check runs.
		tutorialSnapshotsShown = gct.getUsageDb().getDidShowTutorialSnapshots();

		showTutorialSnapshotsIfNeeded();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		onMinuteChangeOrConnectedReceiver.register(this, true);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		onMinuteChangeOrConnectedReceiver.unregister(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Collects one expanded flag per trip card in child order, matching the counting loop in
		// onCreate.
		ImmutableList.Builder<Boolean> tesb = ImmutableList.builder();
		for (int i = 0; i < getContentFrame().getChildCount(); i++)
		{
			View v = getContentFrame().getChildAt(i);
			if (v instanceof FjDetailTrip)
				tesb.add(((FjDetailTrip)v).isExpanded());
		}

		outState.putParcelable(BUNDLE_KEY, new SavedState(result, delayInfos, tesb.build()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.fj_detail_activity_menu, menu);

		// The symbols item is shown only when the result yields at least one symbol note, and the
		// ticket item only when some trip section has a non-empty ticket area. setValidResult
		// calls supportInvalidateOptionsMenu, so the menu is rebuilt once a result arrives.
		boolean showSymbolsMenu = false;
		if (result != null)
		{
			ArrayList<CmnGroupFunc$Note> symbolNotes = new ArrayList<>();
			result.addSymbolNotes(symbolNotes);
			showSymbolsMenu = symbolNotes.size() > 0;
		}
		MenuItem rowSymbols = menu.findItem(R.id.symbols);
		rowSymbols.setVisible(showSymbolsMenu);
		rowSymbols.setEnabled(showSymbolsMenu);

		boolean contianInmiteSmsTckInfo = false;
		if (result != null)
		{
			for (CmnGroupFunc$IJourneySectionDetail jsd : result.getDetails())
			{
				if (jsd instanceof CmnGroupFunc$TripSectionDetail && !TextUtils.isEmpty(((CmnGroupFunc$TripSectionDetail)jsd).getInmiteSmsTicketArea()))
				{
					contianInmiteSmsTckInfo = true;
					break;
				}
			}
		}
		MenuItem rowSmsTicket = menu.findItem(R.id.sms_ticket);
		rowSmsTicket.setVisible(contianInmiteSmsTckInfo);
		rowSmsTicket.setEnabled(contianInmiteSmsTckInfo);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Share needs a result and a passing feature check for 2048L. If either fails, no later
		// branch matches this id, so the tap falls through to the superclass.
		if (id == R.id.share && result != null && gct.checkCanUseAppFeature(this, 2048L))
		{
			// Unwraps the delays into a list aligned with the details; a null wrapper becomes a
			// null entry.
			ArrayList<CmnOnlineInfo$IDelayInfo> delayInfos = null;
			if (this.delayInfos != null)
			{
				delayInfos = new ArrayList<>(this.delayInfos.size());
				for (DelayInfoWrp wrp : this.delayInfos)
					delayInfos.add(wrp != null ? wrp.getInfo() : null);
			}

			final Intent intent = ShareDialogActivity.createIntent(this, new ShareDialogActivityParam(ShareUtils.generateJourneyTitle(activityParam.getPlaceFrom().getName(gct), activityParam.getPlaceTo().getName(gct)),
					ShareUtils.generateJourneyText(result.getDetails(), delayInfos), ShareUtils.generateJourneyCalendarData(result.getDetails())));
			startActivity(intent);
			return true;
		}
		else if (id == R.id.add_to_calendar)
		{
			if (result != null)
			{
				// The analytics event is sent even when the feature check that follows fails.
				gct.getAnalytics().sendEvent("FjDetail", "OnTap:AddToCalendar", "", 0L);
				if (gct.checkCanUseAppFeature(this, 4096L))
				{
					// Any exception while building or starting the calendar intent shows a generic
					// error toast instead of crashing the activity.
					try
					{
						final String depPlaceName = activityParam.getPlaceFrom().getName(gct);
						final Intent intent = IntentUtils.createIntentAddToCalendar(getResources(),
								ShareUtils.generateJourneyTitle(depPlaceName, activityParam.getPlaceTo().getName(gct)),
								ShareUtils.generateJourneyText(result.getDetails(), null),
								result.getDepTime(), result.getArrTime(), depPlaceName);
						startActivity(intent);
					}
					catch (Exception ex)
					{
						Toast.makeText(this, R.string.err_unknown_error, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		}
		else if (id == R.id.symbols)
		{
			if (result != null)
			{
				ArrayList<CmnGroupFunc$Note> symbolNotes = new ArrayList<>();
				result.addSymbolNotes(symbolNotes);
				if (symbolNotes.size() > 0)
					SymbolsDialog.newInstance(SymbolsDialogParam.create(symbolNotes)).show(getSupportFragmentManager(), SymbolsDialog.FRAGMENT_TAG);
			}
			return true;
		}
		else if (id == R.id.sms_ticket)
		{
			if (result != null)
			{
				gct.getAnalytics().sendEvent("FjDetail", "OnTap:BuySmsTicket", "", 0L);
				// The first trip with a non-empty ticket area fixes the area and the start time,
				// later trips with the same area push the end time forward, and the first trip
				// with a different area ends the scan. For example, areas A, empty, A, B, A give a
				// span from trip 1's in-time to trip 3's out-time.
				String resultInmiteSmsTickArea = null;
				DateTime depDateOfFirstTrip = null;
				DateTime arrDateOfLastTrip = null;
				for (CmnGroupFunc$IJourneySectionDetail jsd : result.getDetails())
				{
					if (jsd instanceof CmnGroupFunc$TripSectionDetail)
					{
						CmnGroupFunc$TripSectionDetail tsd = (CmnGroupFunc$TripSectionDetail)jsd;
						if (!TextUtils.isEmpty(tsd.getInmiteSmsTicketArea()))
						{
							if (resultInmiteSmsTickArea == null)
							{
								resultInmiteSmsTickArea = tsd.getInmiteSmsTicketArea();
								depDateOfFirstTrip = tsd.getInDateTime();
								arrDateOfLastTrip = tsd.getOutDateTime();
							}
							else if (resultInmiteSmsTickArea.equals(tsd.getInmiteSmsTicketArea()))
							{
								arrDateOfLastTrip = tsd.getOutDateTime();
							}
							else //more than 1 valid area
								break;

						}
					}
				}
				// If no trip had an area, both the area and the span stay null and are passed on
				// as they are.
				Duration timeSpan = null;
				if (resultInmiteSmsTickArea != null)
					timeSpan = new Duration(depDateOfFirstTrip, arrDateOfLastTrip);
				// Tries the current ticket intent first, then the older variant. If neither app is
				// present, it shows a prompt whose confirmation is handled in onPromptDialogDone.
				try {
					startActivity(IntentUtils.createIntentInmiteSmsTicket(this, resultInmiteSmsTickArea, timeSpan));
				} catch (ActivityNotFoundException ex1) {
					try {
						startActivity(IntentUtils.createIntentInmiteSmsTicketOld(this, resultInmiteSmsTickArea, timeSpan));
					} catch (ActivityNotFoundException ex2) {
						PromptDialog.show(getSupportFragmentManager(), null, null, "DIALOG_MISSING_SMS_TICKET_APP", "", getString(R.string.must_install_inmite_sms_ticket_app), true, true, true, null);
					}
				}
			}
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public SnapshotBase createSnapshot()
	{
		// Both snapshot methods wrap only the launch parameter. This one is also pushed onto a
		// copy of the parent stack when a trip card opens the trip detail.
		return new Snapshot(activityParam);
	}

	@Override
	public SnapshotBaseExt createSnapshotExtIfCan()
	{
		return new Snapshot(activityParam);
	}

	@Override
	public String getOptTrackScreenName()
	{
		return "FjDetail";
	}

	@Override
	public void onTaskCompleted(String taskId, TaskInterfaces$ITaskResult resultParam, Bundle taskExtra)
	{
		// Dispatches on the task id; any id other than the two requested here throws a
		// RuntimeException.
		if (taskId.equals("TASK_GET_TRIP_SECTION_DETAILS"))
		{
			CmnGroupFunc$GetJourneySectionDetailsResult result = (CmnGroupFunc$GetJourneySectionDetailsResult)resultParam;
			if (result.isValidResult())
			{
				// Builds one wrapper per detail from the shared delay cache, keyed by each trip's
				// delay spec. refreshDelays then decides which specs still need fetching.
				ImmutableList.Builder<DelayInfoWrp> delayInfosBuilder = ImmutableList.builder();
				for (CmnGroupFunc$IJourneySectionDetail jsd : result.getDetails())
				{
					CmnOnlineInfo$IDelayInfo delayInfo = jsd instanceof CmnGroupFunc$TripSectionDetail ? gct.getDelayInfoCache().get(((CmnGroupFunc$TripSectionDetail)jsd).getDelaySpec()) : null;
					delayInfosBuilder.add(new DelayInfoWrp(delayInfo));
				}

				setValidResult(result, delayInfosBuilder.build(), false);
				refreshDelays();
			}
			else
			{
				getSimpleDialogs().showErrorMsg(gct, result, true);
			}
		}
		else if (taskId.equals("TASK_GET_DELAY_INFOS"))
		{
			CmnOnlineInfo$GetDelayInfoResult result = (CmnOnlineInfo$GetDelayInfoResult)resultParam;
			if (result.isValidResult())
			{
				// Replaces every entry whose current info's spec came back in the reply and keeps
				// the rest, including null-info transfer entries. Only the cards' delay display is
				// updated; the content is not rebuilt.
				HashMap<CmnOnlineInfo$IDelaySpec, CmnOnlineInfo$IDelayInfo> retrieved = CmnOnlineInfo$DelayInfoCache.createMap(result.getDelayInfos());
				ImmutableList.Builder<DelayInfoWrp> newDelayInfos = ImmutableList.builder();
				for (int i = 0; i < delayInfos.size(); i++)
				{
					DelayInfoWrp cur = delayInfos.get(i);
					if (cur.getInfo() != null && retrieved.containsKey(cur.getInfo().getDelaySpec()))
						newDelayInfos.add(new DelayInfoWrp(retrieved.get(cur.getInfo().getDelaySpec())));
					else
						newDelayInfos.add(cur);
				}
				this.delayInfos = newDelayInfos.build();
				setupDelays();
			}
			else
			{
				// On failure only a toast is shown, and the existing delay list stays in place.
				TaskErrors$TaskError.showToast(gct, resultParam.getError());
			}
		}
		else
		{
			throw new RuntimeException("Not implemented");
		}
	}

	@Override
	public BaseDetailMapFragment onCreateEmptyMapFragment(int fullScreenState)
	{
		// The map fragment opens at the default camera carried by the launch parameter.
		return FjDetailMapFragment.newInstance(isSinglePaneMode(), isPreviewMode(), activityParam.getDefLocWithZoom().getCameraPosition(), fullScreenState);
	}

	@Override
	public void onPromptDialogDone(String dialogTag, boolean isCancelled, Bundle extraData)
	{
		// Only the missing-ticket-app prompt is expected here. Confirming opens the app's store
		// page, and a failure to start it is only logged.
		if (dialogTag.equals("DIALOG_MISSING_SMS_TICKET_APP"))
		{
			if (!isCancelled)
			{
				try {
					startActivity(IntentUtils.createIntentInmiteSmsTicketAppOnGooglePlay(this));
				} catch (Exception ex) {
					LogUtils.e(FjDetailActivity.class.getSimpleName(), "Exception while starting Google Play...", ex);
				}
			}
		}
		else
			throw new RuntimeException("Not implemented");
	}

	@Override
	public void onMapDelayedCreated()
	{
		// Once the delayed map exists, the large header is installed and the journey is drawn on
		// the map without animation.
		super.onMapDelayedCreated();
		setupHeader(true, true);
		((FjDetailMapFragment)getMapFragment()).setJourney(result, false, false);
	}

	protected void onMinuteChangeOrConnected(boolean minuteChanged)
	{
		// Each minute tick or reconnect updates the departure countdown and checks whether any
		// delay is stale.
		refreshTimeTo();
		refreshDelays();
	}

	/**
	 * Rebuilds the header, cards and map only when the result or the delay list differs from the
	 * current one; identical data leaves the views and their expanded states untouched.
	 */
	private void setValidResult(CmnGroupFunc$GetJourneySectionDetailsResult result, ImmutableList<DelayInfoWrp> delayInfos, boolean doAnim)
	{
		if (!EqualsUtils.equalsCheckNull(this.result, result) || !EqualsUtils.itemsEqual(this.delayInfos, delayInfos))
		{
			this.result = result;
			this.delayInfos = delayInfos;

			// The large header with the map is used only in single-pane mode, when the journey can
			// be mapped and either the map-in-header preference is set or a map fragment already
			// exists. Otherwise the small header is used.
			boolean canShowOnMap = canShowDetailOnMap(result), realShowOnMap = isSinglePaneMode() && canShowOnMap && (gct.getSharedPrefDb().getMapInHeader() || getMapFragment() != null);
			setupHeader(realShowOnMap, canShowOnMap);
			setupContent();
			showContent(doAnim, canShowOnMap);
			if (canShowOnMap && getMapFragment() != null)
				((FjDetailMapFragment)getMapFragment()).setJourney(result, doAnim, true);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Reinflates the header into its frame. In the small layout, the show-map button is wired only
	 * when delayInitMap is true and single-pane mode is on; otherwise it is set to GONE.
	 */
	private void setupHeader(boolean large, boolean delayInitMap)
	{
		getHeaderFrame().removeAllViews();
		final View v = getLayoutInflater().inflate(large ? R.layout.fj_detail_header : R.layout.fj_detail_header_small, getHeaderFrame());

		// get association to elements
		TextView placeFrom = (TextView)v.findViewById(R.id.place_from);
		TextView placeTo = (TextView)v.findViewById(R.id.place_to);
		timeTo = (TextView)v.findViewById(R.id.time_to);
		durationDistance = (TextView)v.findViewById(R.id.duration_distance);

		// set informations
		placeFrom.setText(activityParam.getPlaceFrom().getName(gct));
		placeTo.setText(activityParam.getPlaceTo().getName(gct));
		durationDistance.setText(TimeAndDistanceUtils.getDurationDistanceString(this, activityParam.getTimeSpan(), activityParam.getDistance(), true));
		if (!large)
		{
			final Button btnShowMap = (Button)v.findViewById(R.id.btn_show_map);
			if (delayInitMap && isSinglePaneMode())
			{
				btnShowMap.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Hides the button and the duration label before handing over to
						// onBtnShowMapClick.
						btnShowMap.setVisibility(View.INVISIBLE);
						durationDistance.setVisibility(View.INVISIBLE);
						onBtnShowMapClick();
					}
				});
			}
			else
				btnShowMap.setVisibility(View.GONE);
		}

		// Runs after timeTo has been pointed at the new header view, so the countdown appears
		// immediately.
		refreshTimeTo();
	}

	/**
	 * Needs result and delayInfos to be the same length. Trip details become FjDetailTrip cards,
	 * and transfers become a text row only when they take time or distance.
	 */
	protected void setupContent()
	{
		final LinearLayout contentFrame = getContentFrame();
		contentFrame.removeAllViews();

		tripViews.clear();

		LayoutInflater li = LayoutInflater.from(this);
		LinearLayout.LayoutParams lp;
		int marginTopVert = getResources().getDimensionPixelSize(R.dimen.card_out_vert_padding_top);
		int marginTopVertTr = getResources().getDimensionPixelSize(R.dimen.card_out_vert_padding_center);
		// Margin rule: the first card gets the top padding, a card that follows another card gets
		// the center padding, and a card right after a transfer row gets none.
		int marginTopCur = marginTopVert;
		// Time handed to each card: Long.MIN_VALUE for the first trip, otherwise the previous
		// trip's out-time plus the spans of the transfers since. For example, a trip ending at
		// 10:00 followed by a 5-minute transfer gives the next card 10:05 in milliseconds.
		long curTime = Long.MIN_VALUE;

		for (int i = 0; i < result.getDetails().size(); i++)
		{
			CmnGroupFunc$IJourneySectionDetail detail = result.getDetails().get(i);
			DelayInfoWrp delayInfo = delayInfos.get(i);

			if (detail instanceof CmnGroupFunc$TripSectionDetail)
			{
				final CmnGroupFunc$TripSectionDetail tsd = (CmnGroupFunc$TripSectionDetail)detail;

				// A trip that continues on the previous vehicle gets a "continues as" row, with
				// its compound drawables cleared.
				if (tsd.getIsSameVehAsPrevTrip())
				{
					TextView tvTransfer = (TextView)li.inflate(R.layout.fj_detail_transfer, contentFrame, false);
					tvTransfer.setText(CustomHtml.fromHtmlWithCustomSpans(this, getString(R.string.fj_detail_veh_continues_as).toUpperCase()));
					tvTransfer.setCompoundDrawables(null, null, null, null);
					contentFrame.addView(tvTransfer);
					marginTopCur = 0; //no top margin for the card following a transfer row
				}

				FjDetailTrip fjDetailTrip = new FjDetailTrip(this);
				fjDetailTrip.setInjector(this);
				fjDetailTrip.setTrip(tsd, delayInfo.getInfo(), curTime);
				final Context context = this;
				fjDetailTrip.setOnTripClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Tapping a card opens the trip detail for that section when feature 2L is
						// allowed, passing a copy of the parent stack with this screen's snapshot
						// added.
						if (gct.checkCanUseAppFeature(FjDetailActivity.this, 2L))
						{
							TripDetailActivityParam param = new TripDetailActivityParam(
									gct.getFactory().createGetTripDetailParam(result.getParam().getGroupId(), tsd.getTripSectionId(), result.getParam().getCurrentLocPoint(), false),
									LocationUtils.getDefLocWithZoom(context, getMapFragment())
							);
							startActivity(gct.createIntentTripDetailActivity(getParentStack().cloneWith(createSnapshot()), param));
						}
					}
				});
				lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.topMargin = marginTopCur;
				contentFrame.addView(fjDetailTrip, lp);
				tripViews.add(fjDetailTrip);

				marginTopCur = marginTopVertTr;
				curTime = tsd.getOutDateTime().getMillis();
			}
			else
			{
				CmnFindJourneysAlg$FjTransfer ft = (CmnFindJourneysAlg$FjTransfer)detail;
				// A transfer with no time and no distance adds no row, but its span is still added
				// to curTime.
				if (ft.getTimeSpan().isLongerThan(Duration.ZERO) || ft.getDistance() > 0)
				{
					TextView tvTransfer = (TextView)li.inflate(R.layout.fj_detail_transfer, contentFrame, false);
					tvTransfer.setText(CustomHtml.fromHtmlWithCustomSpans(this, TimeAndDistanceUtils.getTransferStringHtml(this, ft, i == 0, i == result.getDetails().size()-1).toUpperCase()));
					contentFrame.addView(tvTransfer);
					marginTopCur = 0; //no top margin for the card following a transfer row
				}
				curTime += ft.getTimeSpan().getMillis();
			}
		}
		// marginTopCur equals the center padding only right after a card, so this gives the bottom
		// padding to a last child that is a trip card rather than a transfer row.
		if (marginTopCur == marginTopVertTr)
		{
			LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)contentFrame.getChildAt(contentFrame.getChildCount() - 1).getLayoutParams();
			lp2.bottomMargin = marginTopVert;
		}
	}

	/**
	 * Maps delay spec to info from the current list, then gives each card the info for its own
	 * trip's spec, or null if none. When two entries share a spec, the later one wins.
	 */
	private void setupDelays()
	{
		final LinearLayout contentFrame = getContentFrame();
		HashMap<CmnOnlineInfo$IDelaySpec, CmnOnlineInfo$IDelayInfo> infoBySpec = new HashMap<>();
		for (DelayInfoWrp di : delayInfos)
			if (di.getInfo() != null)
				infoBySpec.put(di.getInfo().getDelaySpec(), di.getInfo());

		for (int i = 0; i < contentFrame.getChildCount(); i++)
		{
			if (contentFrame.getChildAt(i) instanceof FjDetailTrip)
			{
				FjDetailTrip fjDetailTrip = (FjDetailTrip)contentFrame.getChildAt(i);
				fjDetailTrip.setDelayInfo(infoBySpec.get(fjDetailTrip.getTrip().getDelaySpec()));
			}
		}
	}

	private void refreshTimeTo()
	{
		if (timeTo != null)
			timeTo.setText(TimeAndDistanceUtils.getTimeToDepartureString(gct.getAndroidContext(), activityParam.getDepDateTime()));
	}

	/**
	 * Skips while there is no result or a delay fetch is already running. For each trip, asks the
	 * cache helper whether its delay should be fetched again and collects those specs into one
	 * request.
	 */
	private void refreshDelays()
	{
		if (result != null && !getTaskHandler().containsTask("TASK_GET_DELAY_INFOS"))
		{
			ImmutableList.Builder<CmnOnlineInfo$IDelaySpec> getDelayInfosDelaySpec = ImmutableList.builder();
			ImmutableList.Builder<DelayInfoWrp> newDelayInfos = ImmutableList.builder();

			boolean needSetupDelays = false;
			boolean needReloadDelays = false;
			for (int i = 0; i < result.getDetails().size(); i++)
			{
				// Non-trip entries are copied unchanged so the new list stays aligned with the
				// details.
				if (!(result.getDetails().get(i) instanceof CmnGroupFunc$TripSectionDetail))
				{
					newDelayInfos.add(delayInfos.get(i));
					continue;
				}

				CmnGroupFunc$TripSectionDetail tsd = (CmnGroupFunc$TripSectionDetail)result.getDetails().get(i);
				CmnOnlineInfo$IDelayInfo delayInfo = delayInfos.get(i).getInfo();
				if (CmnOnlineInfo$DelayInfoCache.shouldRetrieveNewDelayInfo(gct, tsd.getDelaySpec(), delayInfo, tsd.getInDateTime()))
				{
					getDelayInfosDelaySpec.add(tsd.getDelaySpec());

					// A trip with no info at all gets a loading placeholder, and the cards are
					// updated at once. A trip with stale info keeps showing it until the reply
					// arrives.
					if (delayInfo == null)
					{
						newDelayInfos.add(new DelayInfoWrp(CmnOnlineInfo$DelayInfoCache.getDelayInfoLoading(tsd.getDelaySpec(), delayInfo)));
						needSetupDelays = true;
					}
					else
						newDelayInfos.add(delayInfos.get(i));

					needReloadDelays = true;
				}
				else
					newDelayInfos.add(delayInfos.get(i));
			}

			if (needSetupDelays)
			{
				delayInfos = newDelayInfos.build();
				setupDelays();
			}
			if (needReloadDelays)
			{
				getTaskHandler().executeTask("TASK_GET_DELAY_INFOS", new CmnOnlineInfo$GetDelayInfoParam(getDelayInfosDelaySpec.build()), null, true);
			}
		}
	}



	/**
	 * Returns false for a null result, when any section's in or out place resolves to
	 * LocPoint.INVALID relative to the request's current location, or when Google Play services
	 * reports anything other than SUCCESS.
	 */
	private boolean canShowDetailOnMap(CmnGroupFunc$GetJourneySectionDetailsResult result)
	{
		if (result == null)
			return false;
		for (CmnGroupFunc$IJourneySectionDetail jsd : result.getDetails())
		{
			if (LocPoint.INVALID.equals(jsd.getInPlace().getLocPoint(activityParam.getParam().getCurrentLocPoint())) ||
					LocPoint.INVALID.equals(jsd.getOutPlace().getLocPoint(activityParam.getParam().getCurrentLocPoint())))
			{
				return false;
			}
		}
		return !(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS);
	}

	/**
	 * Returns early when the tutorial was already shown or the toolbar or root view is missing.
	 * Otherwise it waits for a global layout pass, because the snapshot button has no position or
	 * width before layout.
	 */
	private void showTutorialSnapshotsIfNeeded()
	{
		if (tutorialSnapshotsShown || GlobalContext.get().getUsageDb().getDidShowTutorialSnapshots()
				|| getActionToolBar() == null || getActivityRootViewGroup() == null)
			return;
		else
		{
			final ViewTreeObserver viewTreeObserver = getActivityRootViewGroup().getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// The listener removes itself on its first call, using the older method name
					// before Jelly Bean. If the button still has zero width at that point, nothing
					// is shown and no retry happens for this activity.
					if (viewTreeObserver.isAlive())
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							viewTreeObserver.removeOnGlobalLayoutListener(this);
						else
							viewTreeObserver.removeGlobalOnLayoutListener(this);
					}
					if (!tutorialSnapshotsShown && !gct.getUsageDb().getDidShowTutorialSnapshots() && getActionToolBar() != null)
					{
						final ViewGroup actionToolBar = getActionToolBar();
						View snapshot = actionToolBar.findViewById(R.id.snapshot);
						if (snapshot != null && snapshot.getWidth() > 0)
						{
							final int[] snapshotLocation = new int[2];
							snapshot.getLocationInWindow(snapshotLocation);

							final View tutorialSnapshots = getLayoutInflater().inflate(R.layout.fj_detail_tutorial_snapshots, null);
							final PopupWindow tutorialSnapshotsPopup = new PopupWindow(tutorialSnapshots, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

							final View tutorialCircle = tutorialSnapshots.findViewById(R.id.tutorial_circle);
							final int tutorialCircleSize = tutorialCircle.getLayoutParams().width;
							final int snapshotLocationLeft = snapshotLocation[0];
							final int snapshotWidth = snapshot.getWidth();
							ViewGroup.MarginLayoutParams circleParams = (ViewGroup.MarginLayoutParams)tutorialCircle.getLayoutParams();
							// Centers the circle on the button. For example, a button at x=600
							// with width 96 and a circle of size 120 give 600 + 48 - 60 = 588;
							// topMargin centers the circle vertically in the toolbar.
							circleParams.leftMargin = snapshotLocationLeft + snapshotWidth / 2 - tutorialCircleSize / 2;
							circleParams.topMargin = (actionToolBar.getHeight()-tutorialCircleSize)/2;

							// Tapping either the button or the circle dismisses the popup and
							// stores the shown flag in the usage database; closing it any other
							// way leaves that flag unset.
							View.OnClickListener hideTutorial = new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									tutorialSnapshotsPopup.dismiss();
									gct.getUsageDb().setDidShowTutorialSnapshots(true);
								}
							};
							tutorialSnapshots.findViewById(R.id.btn_understand).setOnClickListener(hideTutorial);
							tutorialCircle.setOnClickListener(hideTutorial);

							// Marked before the popup is shown so later layout callbacks cannot
							// open a second popup.
							tutorialSnapshotsShown = true;
							tutorialSnapshotsPopup.setAnimationStyle(android.R.style.Animation_Toast);
							tutorialSnapshotsPopup.showAtLocation(getActivityContentFrame(), Gravity.TOP|Gravity.LEFT, 0, 0);
						}
					}
				}
			});
		}
	}

	/**
	 * Hook that adds no extra notes to any stop.
	 */
	@Override
	public void injectTripStopNotes(CmnGroupFunc$TripSectionDetail tsd, CmnGroupFunc$TripStop s, List<CmnGroupFunc$Note> stopNotes)
	{
	}

	/**
	 * Hook that adds no delay suffix; the empty string is returned for every trip.
	 */
	@Override
	public String injectDelaySuffixHtml(CmnGroupFunc$TripSectionDetail tsd, CmnOnlineInfo$IDelayInfo delayInfo)
	{
		return "";
	}



	/**
	 * Wraps a possibly null delay info so it can sit in an ImmutableList, which rejects null
	 * elements, and be saved with its type name through the optional named write.
	 */
	private static class DelayInfoWrp extends ApiBase$ApiParcelable
	{
		public static final ApiBase$ApiCreator<DelayInfoWrp> CREATOR = new ApiBase$ApiCreator<DelayInfoWrp>()
		{
			public DelayInfoWrp create(ApiDataIO$ApiDataInput src) { return new DelayInfoWrp(src); }
			public DelayInfoWrp[] newArray(int size) { return new DelayInfoWrp[size]; }

		};

		private final CmnOnlineInfo$IDelayInfo info;

		public DelayInfoWrp(CmnOnlineInfo$IDelayInfo info)
		{
			this.info = info;
		}

		public DelayInfoWrp(ApiDataIO$ApiDataInput in)
		{
			info = in.readOptParcelableWithName();
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags)
		{
			out.writeOptWithName(info, flags);
		}

		public CmnOnlineInfo$IDelayInfo getInfo()
		{
			return info;
		}
	}
}
