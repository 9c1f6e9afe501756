/*
 * Android screen that lists every stop of one trip, highlights the passenger's boarding and
 * alighting stops, and shows trip notes, live delay text, an optional map and a menu for sharing,
 * calendar export, the symbol legend and SMS ticket purchase. The launch Intent carries a
 * TripDetailActivityParam. onCreate either restores the last result and delay from SavedState or
 * starts TASK_GET_TRIP_DETAIL; that task's completion in onTaskCompleted feeds setValidResult,
 * which rebuilds the header, stop rows, notes and delay row. While the screen is resumed, a
 * minute-change receiver calls refreshDelay, which reads the shared delay cache and starts
 * TASK_GET_DELAY_INFO when the cache reports that a new value is due. Snapshot and SnapshotInfo
 * let the snapshot stack reopen this screen later and draw a small summary card for it.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTripDetailParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTripDetailResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$Note;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TripDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TripStop;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$DelayInfoCache;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$GetDelayInfoParam;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$GetDelayInfoResult;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelaySpec;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.activity.base.BaseDetailActivityScrollView;
import com.bellenor.tt.transit.android.common.CommonClasses$LocWithZoom;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog;
import com.bellenor.tt.transit.android.dialog.SymbolsDialog;
import com.bellenor.tt.transit.android.fragment.BaseDetailMapFragment;
import com.bellenor.tt.transit.android.fragment.TripDetailMapFragment;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.IntentUtils;
import com.bellenor.tt.transit.android.utils.ShareUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.view.PathSegment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * The fields result, delayInfo and the view containers are shared by all setup methods. Task
 * results arrive through onTaskCompleted, prompt answers through onPromptDialogDone, and snapshot
 * requests through createSnapshot and createSnapshotExtIfCan.
 */
public class TripDetailActivity extends BaseDetailActivityScrollView implements SnapshotsDb.ISnapshotsExtActivity, TaskInterfaces$ITaskResultListener, PromptDialog$OnPromptDialogDone {
	
	
	/**
	 * One key serves both for the launch param in the Intent extras and for SavedState in the
	 * instance Bundle. They never meet because they live in different containers.
	 */
	public static final String BUNDLE_KEY = TripDetailActivity.class.getName();
	
	
	/**
	 * Launch argument holding the trip detail request and the camera position the map starts from
	 * before the trip is drawn. save and the reading constructor must keep the same order: param
	 * first, then defLocWithZoom.
	 */
	public static class TripDetailActivityParam extends ApiBase$ApiParcelable {
		public static final ApiBase$ApiCreator<TripDetailActivityParam> CREATOR = new ApiBase$ApiCreator<TripDetailActivityParam>() {
			@Override
			public TripDetailActivityParam create(ApiDataIO$ApiDataInput in) {
				return new TripDetailActivityParam(in);
			}
			@Override
			public TripDetailActivityParam[] newArray(int size) {
				return new TripDetailActivityParam[size];
			}
		};
		
		
		
		private final CmnGroupFunc$GetTripDetailParam param;
		private final CommonClasses$LocWithZoom defLocWithZoom;
		
		
		public TripDetailActivityParam(CmnGroupFunc$GetTripDetailParam param, CommonClasses$LocWithZoom defLocWithZoom) {
			this.param = param;
			this.defLocWithZoom = defLocWithZoom;
		}
		public TripDetailActivityParam(ApiDataIO$ApiDataInput in) {
			// The param is written with its class name, so it is read back as its concrete type
			// and then cast.
			this.param = (CmnGroupFunc$GetTripDetailParam)in.readParcelableWithName();
			this.defLocWithZoom = in.readObject(CommonClasses$LocWithZoom.CREATOR);
		}
		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags) {
			out.writeWithName(param, flags);
			out.write(defLocWithZoom, flags);
		}

		
		public CmnGroupFunc$GetTripDetailParam getParam() { return param; }
		public CommonClasses$LocWithZoom getDefLocWithZoom() { return defLocWithZoom; }
	}
	
	/**
	 * Instance state kept across recreation. Both fields may be null, for example when the state
	 * is saved before the detail task finishes, so both are written as optional values. onCreate
	 * then finds no result and requests the detail again.
	 */
	public static class SavedState extends ApiBase$ApiParcelable {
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
		
		
		private final CmnGroupFunc$GetTripDetailResult result;
		private final CmnOnlineInfo$IDelayInfo delayInfo;
		
		public SavedState(CmnGroupFunc$GetTripDetailResult result, CmnOnlineInfo$IDelayInfo delayInfo) {
			this.result = result;
			this.delayInfo = delayInfo;
		}
		public SavedState(ApiDataIO$ApiDataInput in) {
			this.result = in.readOptObject(CmnGroupFunc$GetTripDetailResult.CREATOR);
			// IDelayInfo is an interface, so the stored class name picks the concrete type on
			// read.
			this.delayInfo = (CmnOnlineInfo$IDelayInfo)in.readOptParcelableWithName();
		}
		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags) {
			out.writeOpt(result, flags);
			out.writeOptWithName(delayInfo, flags);
		}
		
		
		public CmnGroupFunc$GetTripDetailResult getResult() { return result; }
		public CmnOnlineInfo$IDelayInfo getDelayInfo() { return delayInfo; }
	}
	
	/**
	 * Plain text and times for the snapshot card, copied out of the loaded detail so the card can
	 * be drawn without the full result.
	 */
	public static class SnapshotInfo extends ApiBase$ApiParcelable {
		public static final ApiBase$ApiCreator<SnapshotInfo> CREATOR = new ApiBase$ApiCreator<SnapshotInfo>() {
			@Override
			public SnapshotInfo create(ApiDataIO$ApiDataInput in) {
				return new SnapshotInfo(in);
			}
			@Override
			public SnapshotInfo[] newArray(int size) {
				return new SnapshotInfo[size];
			}
		};
		
		
		public final String tripName;
		public final String depStop;
		public final String arrStop;
		public final DateTime depTime;
		public final DateTime arrTime;
		
		public SnapshotInfo(String tripName, String depStop, String arrStop, DateTime depTime, DateTime arrTime) {
			this.tripName = tripName;
			this.depStop = depStop;
			this.arrStop = arrStop;
			this.depTime = depTime;
			this.arrTime = arrTime;
		}
		public SnapshotInfo(ApiDataIO$ApiDataInput in) {
			// The read order must match save exactly: tripName, depStop, arrStop, depTime,
			// arrTime. Reordering either side makes stored snapshots read wrong fields.
			this.tripName = in.readString();
			this.depStop = in.readString();
			this.arrStop = in.readString();
			this.depTime = in.readDateTime();
			this.arrTime = in.readDateTime();
		}
		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags) {
			out.write(tripName);
			out.write(depStop);
			out.write(arrStop);
			out.write(depTime);
			out.write(arrTime);
		}
	}
	
	/**
	 * Snapshot stack entry. It keeps the launch param so createIntent can reopen this screen, plus
	 * optional card info. createSnapshot builds it without info; createSnapshotExtIfCan adds info
	 * once a result exists.
	 */
	private static class Snapshot extends SnapshotsDb.SnapshotBaseExt {
		public static final ApiBase$ApiCreator<Snapshot> CREATOR = new ApiBase$ApiCreator<Snapshot>() {
			@Override
			public Snapshot create(ApiDataIO$ApiDataInput in) {
				return new Snapshot(in);
			}
			@Override
			public Snapshot[] newArray(int size) {
				return new Snapshot[size];
			}
		};
		
		
		public final TripDetailActivityParam param;
		public final SnapshotInfo optInfo;
		
		public Snapshot(TripDetailActivityParam param, SnapshotInfo optInfo) {
			this.param = param;
			this.optInfo = optInfo;
		}
		public Snapshot(ApiDataIO$ApiDataInput in) {
			this.param = in.readObject(TripDetailActivityParam.CREATOR);
			this.optInfo = in.readOptObject(SnapshotInfo.CREATOR);
		}
		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags) {
			out.write(param, flags);
			out.writeOpt(optInfo, flags);
		}
		
		
		@Override
		public Intent createIntent(Context context, SnapshotsDb.SnapshotsStack snapshotStack) {
			// The stack is passed along so the reopened screen gets its parent stack set, as
			// setupIntent does.
			return GlobalContext.get().createIntentTripDetailActivity(snapshotStack, param);
		}
		@Override
		public View createSnapshotView(Context context, ViewGroup parent) {
		    View view = LayoutInflater.from(context).inflate(R.layout.trip_detail_snapshot, parent, false);
		    
		    TextView tripName = (TextView) view.findViewById(R.id.txt_trip_name);
		    TextView depStop = (TextView) view.findViewById(R.id.txt_dep_stop);
		    TextView arrStop = (TextView) view.findViewById(R.id.txt_arr_stop);
		    TextView depTime = (TextView) view.findViewById(R.id.txt_dep_time);
		    TextView arrTime = (TextView) view.findViewById(R.id.txt_arr_time);
		    
		    // A snapshot taken before the detail loaded carries no info. The card then shows
		    // placeholder text and logs, rather than failing on null fields.
		    if (optInfo == null) {
		        LogUtils.e("TripDetailActivity", "createSnapshotView - optInfo == null!");
		        tripName.setText("Unknown");
		        depStop.setText("Unknown");
                arrStop.setText("Unknown");
                depTime.setText("Unknown");
                arrTime.setText("Unknown");
		    } else {
    			tripName.setText(optInfo.tripName);
    			depStop.setText(optInfo.depStop);
    			arrStop.setText(optInfo.arrStop);
    			depTime.setText(TimeAndDistanceUtils.getTimeToString(context, optInfo.depTime));
    			arrTime.setText(TimeAndDistanceUtils.getTimeToString(context, optInfo.arrTime));
		    }
		    
		    return view;
		}
	}
	
	
	/**
	 * App-wide context assigned in onCreate. It supplies analytics, preferences, the delay cache
	 * and feature checks.
	 */
	private GlobalContext gct;
	
	/**
	 * activityParam comes from the launch Intent. result stays null until the first valid detail
	 * arrives, and menu and share code check it before use.
	 */
	protected TripDetailActivityParam activityParam;
	protected CmnGroupFunc$GetTripDetailResult result;
	
	/**
	 * Containers for stop rows and note rows. setupStops and setupNotes empty them before every
	 * rebuild, so repeated results never duplicate rows.
	 */
	private LinearLayout stopsParent, infoParent;
	/**
	 * Holds one notes view per stop row, in row order. It is cleared and refilled together with
	 * the rows so it always matches them.
	 */
	private final ArrayList<TextView> tripStopNotes = new ArrayList<TextView>();
	/**
	 * Delay row created by setupNotes. Until the first notes build it is null, and setupDelay does
	 * nothing.
	 */
	private View delayParent;
	/**
	 * Delay currently shown. It can be the cache's loading placeholder set by refreshDelay while a
	 * fetch runs.
	 */
	private CmnOnlineInfo$IDelayInfo delayInfo;
	
	
	
	
	/**
	 * Forwards to the protected method so subclasses can extend minute or connectivity handling.
	 */
	private final BaseBroadcastReceivers$OnMinuteChangeOrConnectedReceiver onMinuteChangeOrConnectedReceiver = new BaseBroadcastReceivers$OnMinuteChangeOrConnectedReceiver() {
		@Override
		public void onMinuteChangeOrConnected(boolean minuteChanged) {
			TripDetailActivity.this.onMinuteChangeOrConnected(minuteChanged);
		}
	};
	
	
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP makes Android close the activities above an already running instance
	 * in the task, instead of stacking a second copy.
	 */
	public static Intent setupIntent(Intent intent, SnapshotsDb.SnapshotsStack parentStack, TripDetailActivityParam param) {
		BaseActivity.setParentStack(intent, parentStack);
		intent.putExtra(BUNDLE_KEY, param);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Drops the window background, so only the layout's own backgrounds are drawn.
		getWindow().setBackgroundDrawable(null);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getLayoutInflater().inflate(R.layout.trip_detail_content, getContentFrame());
		stopsParent = (LinearLayout)findViewById(R.id.stops_parent);
		infoParent = (LinearLayout)findViewById(R.id.info_parent);
		getScrollContentFrame().setMinimumWidth(-1);
		getScrollContentFrame().setMaximumWidth(-1);
		
		activityParam = getIntent().getParcelableExtra(BUNDLE_KEY);
		gct = GlobalContext.get();
		
		
		// force=true makes setValidResult rebuild every view from the restored data even if it
		// compares equal, and it is also passed to showContent.
		if (savedInstanceState != null) {
			SavedState savedState = savedInstanceState.getParcelable(BUNDLE_KEY);
			if (savedState.getResult() != null)
				setValidResult(savedState.getResult(), savedState.getDelayInfo(), true);
		}
		
		
		// nacitame novy detail
		if (result == null && !getTaskHandler().containsTask("TASK_GET_TRIP_DETAIL")) {
			// The request is skipped when a result was restored, or when the task handler still
			// holds a task of this name (for example one that outlived recreation), so the detail
			// is never fetched twice. The answer arrives in onTaskCompleted.
			getTaskHandler().executeTask("TASK_GET_TRIP_DETAIL", activityParam.getParam(), null, true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The receiver only runs while the screen is in front. onPause unregisters it, so the
		// register and unregister calls must stay paired.
		onMinuteChangeOrConnectedReceiver.register(this, true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		onMinuteChangeOrConnectedReceiver.unregister(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores whatever is current, nulls included; the SavedState reader accepts missing
		// values.
		outState.putParcelable(BUNDLE_KEY, new SavedState(result, delayInfo));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.trip_detail_activity_menu, menu);
		
		// The symbols item is visible only when the detail yields at least one symbol note.
		// setValidResult calls supportInvalidateOptionsMenu so this is re-evaluated after every
		// new result.
		boolean hasSymbols = false;
		if (result != null) {
			ArrayList<CmnGroupFunc$Note> symbols = new ArrayList<CmnGroupFunc$Note>();
			result.getDetail().addSymbolNotes(symbols);
			if (symbols.size() > 0)
				hasSymbols = true;
		}
		MenuItem symbols = menu.findItem(R.id.symbols);
		symbols.setVisible(hasSymbols);
		symbols.setEnabled(hasSymbols);
		
        // The SMS ticket item needs a non-empty ticket area string in the detail. Without a result
        // it stays hidden.
        boolean isSmsTicketAvailable = result != null && !TextUtils.isEmpty(result.getDetail().getInmiteSmsTicketArea());
        MenuItem smsTicket = menu.findItem(R.id.sms_ticket);
        smsTicket.setVisible(isSmsTicketAvailable);
        smsTicket.setEnabled(isSmsTicketAvailable);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.share) {
			if (result != null) {
				// Sharing proceeds only when checkCanUseAppFeature allows feature 2048. Title,
				// text and calendar data all come from the same detail and the current delay.
				if (gct.checkCanUseAppFeature(this, 2048L)) {
					startActivity(ShareDialogActivity.createIntent(this,
							new ShareDialogActivity.ShareDialogActivityParam(
									ShareUtils.generateTripSectionTitle(result.getDetail().getNameLong()),
									ShareUtils.generateTripSectionText(result.getDetail(), delayInfo),
									ShareUtils.generateTripSectionCalendarData(result.getDetail()))
								));
				}
			}
			return true;
		}
		else if (id == R.id.add_to_calendar) {
			if (result != null) {
				gct.getAnalytics().sendEvent("TripDetail", "OnTap:AddToCalendar", "", 0L);
				
				// Any exception while building or starting the calendar intent is shown as a
				// generic error toast instead of crashing the menu handler.
				if (gct.checkCanUseAppFeature(this, 4096L)) {
					try {
						startActivity(
								IntentUtils.createIntentAddToCalendar(
										getResources(),
										ShareUtils.generateTripSectionTitle(result.getDetail().getNameLong()),
										ShareUtils.generateTripSectionText(result.getDetail(), delayInfo),
										result.getDetail().getInDateTime(),
										result.getDetail().getOutDateTime(),
										result.getDetail().getInPlace().getName(gct))
									);
					} catch (Exception e) {
						Toast.makeText(this, R.string.err_unknown_error, Toast.LENGTH_LONG).show();
					}
				}
		}
			return true;
		}
		else if (id == R.id.symbols) {
			if (result != null) {
				ArrayList<CmnGroupFunc$Note> symbols = new ArrayList<CmnGroupFunc$Note>();
				result.getDetail().addSymbolNotes(symbols);
				if (symbols.size() > 0)
					SymbolsDialog.newInstance(SymbolsDialog.SymbolsDialogParam.create(symbols)).show(getSupportFragmentManager(), SymbolsDialog.FRAGMENT_TAG);
			}
			
			return true;
		}
		else if (id == R.id.sms_ticket) {
            if (result != null) {
                gct.getAnalytics().sendEvent("TripDetail", "OnTap:BuySmsTicket", "", 0L);
                
                final String zoneId = result.getDetail().getInmiteSmsTicketArea();
                // The ticket duration spans the trip's in time to its out time; for example, 10:05
                // to 10:47 gives 42 minutes.
                final Duration totalTime = new Duration(result.getDetail().getInDateTime(), result.getDetail().getOutDateTime());
                
                try {
                    // The newer ticket intent is tried first, then the older one. If neither has a
                    // handler, the DIALOG_MISSING_SMS_TICKET_APP prompt is shown, and its answer
                    // comes back in onPromptDialogDone.
                    startActivity(IntentUtils.createIntentInmiteSmsTicket(this, zoneId, totalTime));
                } catch (android.content.ActivityNotFoundException e) {
                    try {
                        startActivity(IntentUtils.createIntentInmiteSmsTicketOld(this, zoneId, totalTime));
                    } catch (android.content.ActivityNotFoundException e2) {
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
	public SnapshotsDb.SnapshotBase createSnapshot() {
		// Plain snapshots carry no card info, so their card shows the placeholder text.
		return new Snapshot(activityParam, null);
	}
	
	@Override
	public SnapshotsDb.SnapshotBaseExt createSnapshotExtIfCan() {
	    if (result != null) {
	        CmnGroupFunc$TripDetail detail = result.getDetail();
        
    		// Boarding and alighting stop indices. They are used directly as list indices here, so
    		// they must point into the stop list whenever a result is set.
    		int indFrom = detail.getInTripStopIndValid();
    		int indTo = detail.getOutTripStopIndValid();
    		
    		return new Snapshot(activityParam,
    				new SnapshotInfo(
    						detail.getNameDetail().getName(),
    						detail.getStops().get(indFrom).getName(),
    						detail.getStops().get(indTo).getName(),
    						detail.getStops().get(indFrom).getOutDateTime(),
    						detail.getStops().get(indTo).getInDateTime()
    						));
	    } else {
	        return null;
	    }
	}
	
	@Override
	public void onTaskCompleted(String taskName, TaskInterfaces$ITaskResult taskResult, Bundle myState) {
		// Tasks are dispatched by name. Any name this screen does not start throws.
		if (taskName.equals("TASK_GET_TRIP_DETAIL")) {
			CmnGroupFunc$GetTripDetailResult result = (CmnGroupFunc$GetTripDetailResult)taskResult;
			if (result.isValidResult()) {
				// Starts from whatever delay is already cached for this trip's spec. refreshDelay
				// then decides whether a fresh fetch is needed.
				CmnOnlineInfo$IDelayInfo delayInfo = gct.getDelayInfoCache().get(result.getDetail().getDelaySpec());
				setValidResult(result, delayInfo, false);
				refreshDelay();
			} else {
				getSimpleDialogs().showErrorMsg(gct, result, true);
			}
		} else if (taskName.equals("TASK_GET_DELAY_INFO")) {
			CmnOnlineInfo$GetDelayInfoResult result = (CmnOnlineInfo$GetDelayInfoResult)taskResult;
			if (result.isValidResult()) {
				// refreshDelay always requests exactly one spec, so the first entry is the answer
				// for it.
				delayInfo = result.getDelayInfos().get(0);
				setupDelay();
			} else {
				// A failed delay fetch only shows a toast; the previously shown delay stays.
				TaskErrors$TaskError.showToast(gct, taskResult.getError());
			}
		} else {
			throw new RuntimeException("Not implemented");
		}
	}
	
	@Override
	public BaseDetailMapFragment onCreateEmptyMapFragment(int fullScreenState) {
		// The map starts at the launch param's default camera, because the trip may not be loaded
		// when the fragment is created.
		return TripDetailMapFragment.newInstance(isSinglePaneMode(), isPreviewMode(), activityParam.getDefLocWithZoom().getCameraPosition(), fullScreenState);
	}
	
	@Override
	public void onPromptDialogDone(String dialogName, boolean cancelled, Bundle myState) {
        if (dialogName.equals("DIALOG_MISSING_SMS_TICKET_APP")) {
            // Cancelling simply closes the prompt. Confirming opens the store listing of the
            // ticket app, and a failure there is only logged.
            if (cancelled) {
                // ok
            } else {
                try {
                    startActivity(IntentUtils.createIntentInmiteSmsTicketAppOnGooglePlay(this));
                } catch (Exception e) {
                    LogUtils.e(TripDetailActivity.class.getSimpleName(), "Exception while starting Google Play...", e);
                }
            }
        } else {
            throw new RuntimeException("Not implemented");
        }
	}
	
	@Override
	public void onMapDelayedCreated() {
		// When the map becomes available later, the header is rebuilt in its large-map layout and
		// the current trip is drawn on the map.
		super.onMapDelayedCreated();
		setupHeader(result, true, true);
		((TripDetailMapFragment)getMapFragment()).setTrip(result, false, false);
	}
	
	protected void onMinuteChangeOrConnected(boolean minuteChanged) {
		// A minute tick or a regained connection may make a new delay value due, so the delay
		// check runs again.
		refreshDelay();
	}
	
	private void setValidResult(CmnGroupFunc$GetTripDetailResult result, CmnOnlineInfo$IDelayInfo delayInfo, boolean force) {
		// Rebuilds only when the result or delay differs (null-safe comparison) or force is set;
		// an identical repeated task answer redraws nothing. Order matters: setupNotes creates
		// delayParent, which setupDelay then fills, so swapping those calls leaves the delay row
		// unset on first load.
		if (!EqualsUtils.equalsCheckNull(this.result, result) || !EqualsUtils.equalsCheckNull(this.delayInfo, delayInfo) || force) {
			this.result = result;
			this.delayInfo = delayInfo;
			
			boolean canShowDetailOnMap = canShowDetailOnMap(result);
			// The header uses the expanded map layout only in single-pane mode, when the trip can
			// be mapped, and when either the preference asks for a map in the header or a map
			// fragment already exists.
			setupHeader(result, isSinglePaneMode() && canShowDetailOnMap && (gct.getSharedPrefDb().getMapInHeader() || getMapFragment() != null), canShowDetailOnMap);
			setupStops(result);
			setupNotes(result.getDetail());
			setupDelay();
			showContent(force, canShowDetailOnMap);
			if (canShowDetailOnMap && getMapFragment() != null)
				((TripDetailMapFragment)getMapFragment()).setTrip(result, false, false);
			
			// Re-runs onCreateOptionsMenu so the symbols and SMS ticket items follow the new
			// result.
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Replaces the whole header. The large layout puts the name parts and symbols on separate
	 * lines; the small layout joins them with hard spaces and has a show-map button.
	 */
	private void setupHeader(CmnGroupFunc$GetTripDetailResult result, boolean isExpandedMap, boolean canShowDetailOnMap) {
		LayoutInflater inflater = LayoutInflater.from(this);
		CmnGroupFunc$TripDetail detail = result.getDetail();
		
		getHeaderFrame().removeAllViews();
		View header = inflater.inflate(
				isExpandedMap ? R.layout.trip_detail_header : R.layout.trip_detail_header_small,
						getHeaderFrame());	
		TextView tripName = (TextView)header.findViewById(R.id.trip_name);
		TextView durationDistance = (TextView)header.findViewById(R.id.duration_distance);
		
		StringBuilder str = new StringBuilder();
		// The abbreviation goes into the primary tag only when the style asks for it; otherwise
		// the primary tag gets empty text.
		str.append(CustomHtml.getPrimTripNameStyleTag(detail.getStyleDetail().isShowSecWithPrimText() ? detail.getNameDetail().getAbbrev() : "", 0, false, ""));
		if (detail.getNameDetail().getName().length() > 0) {
			str.append(isExpandedMap ? "\n" : CustomHtml.getHardSpaces2(2));
			str.append(CustomHtml.getSecTripNameStyleTag(detail.getNameDetail().getName(), 0, false));
		}
		final String symbols = CustomHtml.getNotesSymbols(detail.getNotes());
		if (symbols.length() > 0) {
			str.append(isExpandedMap ? "\n" : CustomHtml.getHardSpaces2(3));
			str.append(CustomHtml.getSecTripNameStyleTag(symbols, 0, true));
		}
		
		tripName.setText(CustomHtml.fromHtmlWithCustomSpans(this, str.toString(), null, detail.getStyleDetail()));
		durationDistance.setText(TimeAndDistanceUtils.getDurationDistanceString(this, detail.getTimeSpan(), detail.getDistance(), true));
		
		if (!isExpandedMap) {
			final Button btnShowMap = (Button)header.findViewById(R.id.btn_show_map);
			// The button exists only in the small header. It is hidden when the trip cannot be
			// mapped or in two-pane mode. On click it becomes INVISIBLE, which keeps its layout
			// space, before the map is shown.
			if (!canShowDetailOnMap || !isSinglePaneMode()) {
				btnShowMap.setVisibility(View.GONE);
			} else {
				btnShowMap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnShowMap.setVisibility(View.INVISIBLE);
						onBtnShowMapClick();
					}
				});
			}
		}
	}
	
	/**
	 * Builds one row per stop of the whole trip, not only the ridden section. Each row gets a path
	 * segment, name, note symbols, times and a click handler that opens stop detail.
	 */
	private void setupStops(final CmnGroupFunc$GetTripDetailResult result) {
		LayoutInflater inflater = LayoutInflater.from(this);
		CmnGroupFunc$TripDetail detail = result.getDetail();
		int indFrom = result.getDetail().getInTripStopIndValid();
		int indTo = result.getDetail().getOutTripStopIndValid();
		
		stopsParent.removeAllViews();
		tripStopNotes.clear();
		
		// Three path states: the first row's state has an empty second list, the last row's an
		// empty third list, and middle rows have both, so the line is not drawn past the ends.
		final PathSegment.PathSegmentState psStateFirst = new PathSegment.PathSegmentState(
				1,
				ImmutableList.<Integer>of(),
				ImmutableList.of(0),
				ImmutableList.<Integer>of());
		final PathSegment.PathSegmentState psStateBetwen = new PathSegment.PathSegmentState(
				1,
				ImmutableList.of(0),
				ImmutableList.of(0),
				ImmutableList.<Integer>of());
		final PathSegment.PathSegmentState psStateLast = new PathSegment.PathSegmentState(
				1,
				ImmutableList.of(0),
				ImmutableList.<Integer>of(),
				ImmutableList.<Integer>of());
		
		int verInColor = this.getResources().getColor(R.color.secondary_normal_light);
		
		for (int i = 0; i < detail.getStops().size(); i++) {
			final CmnGroupFunc$TripStop stop = detail.getStops().get(i);
			TextView stopTimeOne = null, stopTimeArr = null, stopTimeDep = null;
			
			View stopRow;
			// A stop whose arrival equals its departure gets a one-time row; otherwise it gets a
			// row with separate arrival and departure times.
			if (stop.getInDateTime().equals(stop.getOutDateTime())) {
				stopRow = inflater.inflate(R.layout.trip_detail_row_one_time, stopsParent, false);
				stopTimeOne = (TextView)stopRow.findViewById(R.id.stop_time);
			} else {
				stopRow = inflater.inflate(R.layout.trip_detail_row_two_times, stopsParent, false);
				stopTimeArr = (TextView)stopRow.findViewById(R.id.stop_time_arr);
				stopTimeDep = (TextView)stopRow.findViewById(R.id.stop_time_dep);
			}
			
			PathSegment pathSegment = (PathSegment)stopRow.findViewById(R.id.path_segment);
			TextView stopName = (TextView)stopRow.findViewById(R.id.stop_name);
			TextView stopNotes = (TextView)stopRow.findViewById(R.id.stop_notes);
			
			
			if (i == 0) {
				pathSegment.setState(psStateFirst);
			} else if (i + 1 == detail.getStops().size()) {
				pathSegment.setState(psStateLast);
			} else {
				pathSegment.setState(psStateBetwen);
			}
			
			// Example: 8 stops, boarding at index 2, alighting at 5. Rows 3 and 4 use only the
			// line fill color. Row 2 passes the secondary color first and row 5 passes it last,
			// together with the line color. Rows 0, 1, 6 and 7 use only the secondary color.
			if (i >= indFrom && i <= indTo) {
				if (i > indFrom && i < indTo) {
					pathSegment.setColor(detail.getStyleDetail().getLineFillColor());
				} else {
					if (i == indFrom) {
						pathSegment.setColor(verInColor, detail.getStyleDetail().getLineFillColor(), detail.getStyleDetail().getLineFillColor());
					} else {
						pathSegment.setColor(detail.getStyleDetail().getLineFillColor(), detail.getStyleDetail().getLineFillColor(), verInColor);
					}
				}
			} else {
				pathSegment.setColor(verInColor);
			}
			
			
			// Only the boarding and alighting stops are shown in bold, both name and times.
			final boolean bold = i == indFrom || i == indTo;
			
			final String symbols = CustomHtml.getNotesSymbols(stop.getPoiNotes());
			stopName.setText(CustomHtml.fromHtmlWithCustomSpans(this, (bold ? CustomHtml.getBoldTag(stop.getName()) : stop.getName()) + (symbols.length() > 0 ? CustomHtml.getHardSpaces2(2) + symbols : "")));
			
			// Dots in the stop name become spaces in the spoken description; for example, "Main
			// St." is read as "Main St ".
			stopName.setContentDescription(stop.getName().replace('.', ' '));
			stopNotes.setTag(stop);
			tripStopNotes.add(stopNotes);
			setupTripStopNotes(stop, stopNotes);
			
			String stopTxt;
			
			stopTxt = TimeAndDistanceUtils.getTimeToString(this, stop.getInDateTime());
			if (stopTimeOne != null) {
				if (!bold) {
					stopTimeOne.setText(stopTxt);
				} else {
					stopTimeOne.setText(CustomHtml.fromHtmlWithCustomSpans(this, CustomHtml.getBoldTag(stopTxt)));
				}
				
				// In a one-time row stopTimeArr is null, so the label reads departure for every
				// stop except the last, which reads arrival.
				stopTimeOne.setContentDescription(getString(stopTimeArr == null && i + 1 < detail.getStops().size() ? R.string.departure : R.string.arrival) + ": " + stopTxt);
			}
			if (stopTimeArr != null) {
				// The arrival time is bold only at the alighting stop. The departure time below is
				// bold only at the boarding stop.
				if (i != indTo) {
					stopTimeArr.setText(stopTxt);
				} else {
					stopTimeArr.setText(CustomHtml.fromHtmlWithCustomSpans(this, CustomHtml.getBoldTag(stopTxt)));
				}
				
				stopTimeArr.setContentDescription(getString(R.string.arrival) + ": " + stopTxt);
			}
			
			
			if (stopTimeDep != null) {
				stopTxt = TimeAndDistanceUtils.getTimeToString(this, stop.getOutDateTime());
				if (i == indFrom) {
					stopTimeDep.setText(CustomHtml.fromHtmlWithCustomSpans(this, CustomHtml.getBoldTag(stopTxt)));
				} else {
					stopTimeDep.setText(stopTxt);
				}
				
				stopTimeDep.setContentDescription(getString(R.string.departure) + ": " + stopTxt);
			}
			
			
			stopRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is only shown when fragment transactions can be committed, and
					// only if feature 16 passes checkCanUseAppFeature.
					if (isReadyToCommitFragments()) {
						if (gct.checkCanUseAppFeature(TripDetailActivity.this, 16L)) {
							StopDetailDialog.StopDetailDialogParam param = new StopDetailDialog.StopDetailDialogParam(
									result.getParam().getGroupId(),
									stop.getStationGroupPoiId(),
									stop.getName(),
									result.getParam().getCurrentLocPoint(),
									stop.getInDateTime(),
									true
									);
							StopDetailDialog.newInstance(param).show(getSupportFragmentManager(), StopDetailDialog.FRAGMENT_TAG);
						}
					}
				}
			});
			
			stopsParent.addView(stopRow);
		}
	}
	
	/**
	 * Merges the hook's extra notes into the stop's own notes, skipping any whose createKey is
	 * already present; for example, own notes A and B plus hook notes B and C give A, B, C. The
	 * stop's list is copied before adding, so it is left unchanged. tmpNotes is a shared scratch
	 * list, cleared on every call.
	 */
	private void setupTripStopNotes(CmnGroupFunc$TripStop tripStop, final TextView view) {
		List<CmnGroupFunc$Note> tripStopNotes = tripStop.getTripStopNotes();
		tmpNotes.clear();
		injectTripStopNotes(tripStop, tmpNotes);
		if (tmpNotes.size() > 0) {
			tripStopNotes = new ArrayList<CmnGroupFunc$Note>(tripStopNotes);
			HashSet<Object> keys = new HashSet<Object>();
			for (CmnGroupFunc$Note n : tripStopNotes)
				keys.add(n.createKey());
			for (CmnGroupFunc$Note n : tmpNotes)
				if (!keys.contains(n.createKey()))
					tripStopNotes.add(n);
		}
		final String symbols = CustomHtml.getNotesSymbols(tripStopNotes);
		if (symbols.length() > 0) {
			view.setText(CustomHtml.fromHtmlWithCustomSpans(view.getContext(), symbols));
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The delay row is created first and hidden, so it sits above all note rows. Only notes with
	 * flag bit 2 get a row. Colors go by priority: 0x100 first, then 0x200, then 0x400, else
	 * normal; for example, flags 0x302 give a shown row in the important color.
	 */
	private void setupNotes(CmnGroupFunc$TripDetail detail) {
		LayoutInflater inflater = LayoutInflater.from(this);
		infoParent.removeAllViews();
		
		beforeInfoNotesAdded(infoParent);
		
		boolean first = true;
		int minMarginPixels = ViewUtils.getPixelsFromDp(this, 8);
		
		
		View delayParent = inflater.inflate(R.layout.trip_detail_info_row, infoParent, false);
		delayParent.setVisibility(View.GONE);
		infoParent.addView(delayParent);
		this.delayParent = delayParent;
		
		
		
		for (int i = 0; i < detail.getNotes().size(); i++) {
			final CmnGroupFunc$Note note = detail.getNotes().get(i);

			if ((note.getFlags() & 2) != 0) {
				View row = inflater.inflate(R.layout.trip_detail_info_row, infoParent, false);
				ImageView icon = (ImageView)row.findViewById(R.id.icon);
				TextView text = (TextView)row.findViewById(R.id.text);
				int color;
				if ((note.getFlags() & 0x100) != 0) {
					color = R.color.trip_note_important;
				} else if ((note.getFlags() & 0x200) != 0) {
					color = R.color.trip_note_owner;
				} else if ((note.getFlags() & 0x400) != 0) {
					color = R.color.trip_note_line;
				} else {
					color = R.color.trip_note_normal;
				}
				
				
				String noteStr = note.getText();
				
				{
					// Text between { and } is rendered with the TT font
					int prevIndex = -1;
					// An opening brace without a closing brace after it is left as it is, and the
					// search continues past it.
					while ((prevIndex = noteStr.indexOf('{', prevIndex + 1)) >= 0) {
						int endIndex = noteStr.indexOf('}', prevIndex + 1);
						if (endIndex > prevIndex) {
							noteStr = noteStr.substring(0, prevIndex) + CustomHtml.getTtFontHtmlTagFromText(noteStr.substring(prevIndex + 1, endIndex)) + noteStr.substring(endIndex + 1);
							prevIndex = endIndex + 1;
						}
					}
				}
				
				{
					// Text between \u00AB and \u00BB is rendered bold
					int prevIndex = -1;
					// Example: "Line «12» only" becomes "Line " + bold tag of "12" + " only".
					while ((prevIndex = noteStr.indexOf('\u00AB', prevIndex + 1)) >= 0) {
						int endIndex = noteStr.indexOf('\u00BB', prevIndex + 1);
						if (endIndex > prevIndex) {
							noteStr = noteStr.substring(0, prevIndex) + CustomHtml.getBoldTag(noteStr.substring(prevIndex + 1, endIndex)) + noteStr.substring(endIndex + 1);
							prevIndex = endIndex + 1;
						}
					}
				}
				
				
				icon.setImageDrawable(BitmapUtils.getColoredDrawable(this, R.drawable.ic_info_white, getResources().getColor(color)));
				text.setText(CustomHtml.fromHtmlWithCustomSpans(this, noteStr));
				
				LinearLayout.LayoutParams llps = (LinearLayout.LayoutParams)row.getLayoutParams();
				// The first shown note row gets no top margin, and each later one gets 8 dp.
				llps.topMargin = first ? 0 : minMarginPixels;
				
				first = false;
				infoParent.addView(row);
			}
			
			// Once any note row was added, the delay row gets an 8 dp bottom margin so it stands
			// apart from the notes.
			if (!first) {
				((LinearLayout.LayoutParams)delayParent.getLayoutParams()).bottomMargin = detail.getNotes().size() > 0 ? minMarginPixels : 0;
			}
		}
	}
	
	protected void setupDelay() {
		if (delayParent != null) {
			// The row is hidden when no delay is known or when the spec says a delay cannot be
			// shown yet for this trip's in time.
			if (delayInfo == null || !delayInfo.getDelaySpec().canShowDelayNow(gct, result.getDetail().getInDateTime())) {
				delayParent.setVisibility(View.GONE);
			} else {
				delayParent.setVisibility(View.VISIBLE);
				ImageView delayIcon = (ImageView)delayParent.findViewById(R.id.icon);
				TextView delayText = (TextView)delayParent.findViewById(R.id.text);
				
				
					
				delayText.setTextColor(getResources().getColor(R.color.text_secondary));
				delayIcon.setImageDrawable(BitmapUtils.getColoredDrawable(this, R.drawable.ic_delay_big_white, delayInfo.getTripDetailIconColor(gct)));
				
				final String delayTxt = delayInfo.getTextHtml(gct, 2, activityParam.getParam().getTripSectionId(), null);
				
				// Only a delay with a value has its "(CRWS)" marker replaced by the subclass
				// suffix; otherwise the HTML is shown as returned.
				if (delayInfo.hasValue()) {
					delayText.setText(CustomHtml.fromHtmlWithCustomSpans(this, delayTxt.replace("(CRWS)", injectDelaySuffixHtml(result.getDetail(), delayInfo))));
				} else {
					delayText.setText(CustomHtml.fromHtmlWithCustomSpans(this, delayTxt));
				}
			}
		}
	}
	
	private boolean canShowDetailOnMap(CmnGroupFunc$GetTripDetailResult result) {
		// Mapping needs real locations at the first and last stops and at the boarding and
		// alighting stops (a negative index skips that check), plus available Google Play
		// services.
		if (result == null)
			return false;
		
		CmnGroupFunc$TripDetail detail = result.getDetail();
		LocPoint invalid = LocPoint.INVALID;
		
		return    !invalid.equals(detail.getStops().get(0).getLocPoint())
				&& !invalid.equals(detail.getStops().get(detail.getStops().size() - 1).getLocPoint())
				&& (detail.getInTripStopIndValid() < 0 || !invalid.equals(detail.getStops().get(detail.getInTripStopIndValid()).getLocPoint()))
				&& (detail.getOutTripStopIndValid() < 0 || !invalid.equals(detail.getStops().get(detail.getOutTripStopIndValid()).getLocPoint()))
				&& GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}
	
	/**
	 * Reads the cached delay for the trip's spec. If the cache says a new value is due, any
	 * running delay task for a different spec is cancelled, a fresh task is started if none
	 * remains, and the loading placeholder is shown meanwhile. The view is redrawn only when the
	 * chosen value differs from the one already shown.
	 */
	private void refreshDelay() {
		if (result != null) {
			CmnOnlineInfo$IDelaySpec spec = result.getDetail().getDelaySpec();
			CmnOnlineInfo$IDelayInfo cachedDelayInfo = gct.getDelayInfoCache().get(spec);
			
			if (CmnOnlineInfo$DelayInfoCache.shouldRetrieveNewDelayInfo(gct, spec, cachedDelayInfo, result.getDetail().getInDateTime())) {
				TaskInterfaces$ITask task = getTaskHandler().getTask("TASK_GET_DELAY_INFO");
				
				if (task != null && !EqualsUtils.equalsCheckNull(((CmnOnlineInfo$GetDelayInfoParam)task.getParam()).getDelaySpecs().get(0), spec)) {
					getTaskHandler().cancelTask("TASK_GET_DELAY_INFO");
				}
				
				if (!getTaskHandler().containsTask("TASK_GET_DELAY_INFO")) {
					CmnOnlineInfo$GetDelayInfoParam param = new CmnOnlineInfo$GetDelayInfoParam(ImmutableList.of(spec));
					getTaskHandler().executeTask("TASK_GET_DELAY_INFO", param, null, true);
					cachedDelayInfo = CmnOnlineInfo$DelayInfoCache.getDelayInfoLoading(spec, cachedDelayInfo);
				}
			}
			
			if (!EqualsUtils.equalsCheckNull(this.delayInfo, cachedDelayInfo)) {
				this.delayInfo = cachedDelayInfo;
				setupDelay();
			}
		}
	}
	
	
	// Hook for subclasses:
	private final ArrayList<CmnGroupFunc$Note> tmpNotes = new ArrayList<CmnGroupFunc$Note>();
	
	/**
	 * Hook for subclasses. By default it adds nothing, so only the stop's own notes are shown.
	 */
	protected void injectTripStopNotes(CmnGroupFunc$TripStop tripStop, List<CmnGroupFunc$Note> notes) {
		
	}
	
	// Hook for subclasses:
	protected String injectDelaySuffixHtml(CmnGroupFunc$TripDetail detail, CmnOnlineInfo$IDelayInfo delayInfo) {
		// The default empty suffix removes the "(CRWS)" marker from the delay text.
		return "";
	}
	
	// Hook for subclasses:
	protected void beforeInfoNotesAdded(final ViewGroup infoParent) {
		
	}
	@Override
	public String getOptTrackScreenName() {
		// Name under which this screen is tracked.
		return "TripDetail";
	}
}
