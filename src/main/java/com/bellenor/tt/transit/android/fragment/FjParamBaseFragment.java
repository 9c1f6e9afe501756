/*
 * Holds the shared logic for fragments where the user picks journey places, time and extra search
 * parameters, then starts a journey search; subclasses own the place groups, the date and time,
 * and the screen. Lifecycle callbacks restore or reset a small saved state (priority timetable
 * idents, extra params, a session timestamp), and they register receivers and location tasks
 * between onStart and onStop. A search goes from onPreFindJourneys through checkFjParam. If the
 * path uses the current location, it waits for a location fix in onGetLocationEvent first.
 * findJourneys then records history, priorities and analytics before handing off to
 * onFindJourneys.
 */
package com.bellenor.tt.transit.android.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers$OnMinuteChangeReceiver;
import com.bellenor.liban.base.Exceptions$NotImplementedException;
import com.bellenor.liban.dialog.ProgressDialog$OnProgressDialogCancel;
import com.bellenor.liban.dialog.PromptDialog$OnPromptDialogDone;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.liban.location.LocationHandler$ILocationTask;
import com.bellenor.liban.location.LocationHandler$LocationHandlerListener;
import com.bellenor.tt.transit.android.activity.base.BaseActivity$OnRequestPermissionsResultReceiver;
import com.bellenor.liban.dialog.SimpleDialogs;
import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.location.LocPointEx;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.ActivityUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjCommonParamsTtCat;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$CheckPoisExistParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$CheckPoisExistResult;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IGroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnConstants;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.FjExtParamActivity;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjExtParams;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjParam;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjPathInfo;
import com.bellenor.tt.transit.android.common.FjCommonClasses$PlaceGroup;
import com.bellenor.tt.transit.android.common.FjCommonClasses$VehCatIdWithState;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.dialog.DateTimePickerDialog;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import com.bellenor.liban.dialog.ProgressDialog;
import com.bellenor.liban.dialog.PromptDialog;

/** Base class for choose place and find connections fragments. */
public abstract class FjParamBaseFragment extends BaseFragment implements TaskInterfaces$ITaskResultListener, DateTimePickerDialog.OnDateTimePickerDialogDoneListener, LocationHandler$LocationHandlerListener, PromptDialog$OnPromptDialogDone, ProgressDialog$OnProgressDialogCancel {
	
	/**
	 * Used as the Bundle key under which onSaveInstanceState stores SavedState and
	 * onActivityCreated reads it back.
	 */
	private static final String FRAGMENT_TAG = FjParamBaseFragment.class.getName();


	/**
	 * Fragment argument that carries a single flag; when it is true, onViewStateRestored fills the
	 * fragment from the last stored search parameters.
	 */
	public static class FjParamBaseFragmentParam extends ApiBase$ApiParcelable {
		private final boolean loadLastParam;
		
		public FjParamBaseFragmentParam(boolean loadLastParam) {
			this.loadLastParam = loadLastParam;
		}
		
		public boolean getLoadLastParam() {
			return loadLastParam;
		}
		
		/**
		 * Reads the fields in the same order that save writes them, so both must change together.
		 */
		public FjParamBaseFragmentParam(ApiDataIO$ApiDataInput input) {
			this.loadLastParam = input.readBoolean();
		}

		public static final ApiBase$ApiCreator<FjParamBaseFragmentParam> CREATOR = new ApiBase$ApiCreator<FjParamBaseFragmentParam>() {
			@Override
			public FjParamBaseFragmentParam create(ApiDataIO$ApiDataInput input) {
				return new FjParamBaseFragmentParam(input);
			}

			@Override
			public FjParamBaseFragmentParam[] newArray(int size) {
				return new FjParamBaseFragmentParam[size];
			}
		};

		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.write(loadLastParam);
		}
	}
	
	/**
	 * The key "optFragmentParam" must match the one read in onActivityCreated.
	 */
	public static Bundle createArguments(FjParamBaseFragmentParam param) {
		Bundle args = new Bundle();
		args.putParcelable("optFragmentParam", param);
		return args;
	}
	
	
	/**
	 * Application-wide context that gives access to the databases, the factory and analytics used
	 * throughout.
	 */
	private GlobalContext gct;
	/**
	 * May be null when the arguments hold no parameter; onViewStateRestored checks for this.
	 */
	private FjParamBaseFragmentParam optFragmentParam;
	
	private SimpleDialogs simpleDialogs;
	private LocationHandler locationHandler;
	
	/**
	 * Priority timetable idents for the start and end sides; reset to two empty lists by
	 * clearState and after each search.
	 */
	private CurrTtIdentsWithPriority ttIdentsWithPriority;
	private FjCommonClasses$FjExtParams fjExtParams;
	/**
	 * An elapsedRealtime mark of the last activity; onStart compares it with the current time to
	 * decide whether to reset state.
	 */
	private long sessionTimeStamp;
	
	/**
	 * Non-null only while the "getting location" progress dialog is shown; it is found again by
	 * tag after recreation.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Set by subclasses through setMapFragment; onStart registers for map selections only when it
	 * is set.
	 */
	private FjParamMapFragment mapFragment;
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Throws if the fragment was created without arguments, so createArguments (or an
		// equivalent Bundle) is required.
		optFragmentParam = getArguments().getParcelable("optFragmentParam");
		
		this.gct = GlobalContext.get(getActivity());
		
		BaseViewModel baseVm = BaseViewModel.loadFor(this);
		this.simpleDialogs = baseVm.getSimpleDialogs();
		this.locationHandler = baseVm.getLocationHandler();
		
		// Picks up a progress dialog that survived recreation, so onStart can restart the location
		// task with progress shown.
		this.progressDialog = (ProgressDialog) getFragmentManager().findFragmentByTag(ProgressDialog.DEFAULT_FRAGMENT_TAG);
		
		if (savedInstanceState != null) {
			SavedState state = savedInstanceState.getParcelable(FRAGMENT_TAG);
			this.ttIdentsWithPriority = state.getTtIdentsWithPriority();
			// Clearing the field first makes setFjExtParams compare against null rather than a
			// previous value, so the restored value goes through onFjExtParamsChanges.
			this.fjExtParams = null;
			setFjExtParams(state.getFjExtParams());
			this.sessionTimeStamp = state.getSessionTimeStamp();
		} else {
			this.ttIdentsWithPriority = new CurrTtIdentsWithPriority(ImmutableList.<String>of(), ImmutableList.<String>of());
			this.fjExtParams = null;
			setFjExtParams(gct.getCommonDb().getDefaultFjExtParams());
			// A fresh session starts now, so the inactivity check in onStart does not reset it at
			// once.
			this.sessionTimeStamp = SystemClock.elapsedRealtime();
		}
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
		// Only on a fresh creation with arguments: after recreation the saved state already holds
		// the user's values. If loadLastParam is set but no last param is stored, the defaults
		// stay.
		if (savedInstanceState == null && optFragmentParam != null) {
			FjCommonClasses$FjParam lastParam = gct.getFjParamsDb().getLastParam();
			
			if (optFragmentParam.getLoadLastParam()) {
				if (lastParam != null) {
					// Path, direction, time and extra params are applied in this order, with false
					// marking the path as not new.
					setPathInfo(lastParam.getPathInfo(), false);
					setDeparture(lastParam.getDeparture());
					setStartDateTime(lastParam.getStartDateTime());
					setFjExtParams(lastParam.getExtParams());
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// 1001 is the request code used by onShowExtParamActivity. The session is refreshed even
		// when the result is empty, and a null result keeps the current params.
		case 1001:
			sessionTimeStamp = SystemClock.elapsedRealtime();
			
			FjCommonClasses$FjExtParams extParams = ActivityUtils.getResultParcelable(data);
			if (extParams != null) {
				setFjExtParams(extParams);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		
		// The continuous task is started only if it is not already running; onStop cancels it.
		if (!locationHandler.containsLocationTask(LOC_TASK_NETWORK_CONTINUOUS))
			locationHandler.runGetLocation(getActivity(), LOC_TASK_NETWORK_CONTINUOUS, null, 1, 0, 1000000000, 1000000, 30, 0, false, false);
		
		// Example: if the fragment was stopped 10 minutes ago, inactiveTime is 600000 ms. State is
		// then reset only if the place history was synced after now minus 10 minutes.
		long inactiveTime = Math.abs(SystemClock.elapsedRealtime() - sessionTimeStamp);
		if (inactiveTime > 30*60*1000 || System.currentTimeMillis() - inactiveTime < gct.getPlacesDb().getLastTimeFirstHistPlaceSynced()) {
			// Reset if:
			// a) the last time active is older than 30 minutes
			// b) or the place history was synced after the last time active
			clearState();
		}
		
		// Receivers are registered here and unregistered in onStop, so refresh callbacks arrive
		// only while the fragment is started.
		onAvailTtInfosChangedReceiver.register(getActivity(), true);
		onSelectedGroupChangedReceiver.register(getActivity(), false);
		onPlacesDbChangedReceiver.register(getActivity(), true);
		onMinuteChangeReceiver.register(getActivity(), true);
		
		// Restarts the current-location lookup on return, showing progress only if a progress
		// dialog was already on screen.
		if (isCurrentLocSelected())
			startGetCurrLocTask(progressDialog != null);
		
		if (mapFragment != null)
			onPlaceOnMapSelectedReceiver.register(getActivity());
		
		onRequestPermissionsResultReceiver.register(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Stamping here makes the next onStart measure inactivity from the moment the fragment
		// stopped.
		sessionTimeStamp = SystemClock.elapsedRealtime();
		
		onAvailTtInfosChangedReceiver.unregister(getActivity());
		onSelectedGroupChangedReceiver.unregister(getActivity());
		onPlacesDbChangedReceiver.unregister(getActivity());
		onMinuteChangeReceiver.unregister(getActivity());
		onPlaceOnMapSelectedReceiver.unregister(getActivity());
		
		// Both location tasks are cancelled, so a pending current-location search does not go on
		// in the background.
		locationHandler.cancelLocationTask(LOC_TASK_NETWORK_CONTINUOUS);
		locationHandler.cancelLocationTask(LOC_TASK_GET_CURR_LOCATION);
		
		onRequestPermissionsResultReceiver.unregister(getActivity());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The stored timestamp is refreshed so a restored fragment measures inactivity from the
		// save.
		sessionTimeStamp = SystemClock.elapsedRealtime();
		
		outState.putParcelable(FRAGMENT_TAG, new SavedState(ttIdentsWithPriority, fjExtParams, sessionTimeStamp));
	}
	
	
	protected FjParamMapFragment getMapFragment() {
		return mapFragment;
	}

	/**
	 * Setting null, or the same instance again, is allowed; only replacing one non-null map
	 * fragment with a different one throws.
	 */
	protected void setMapFragment(FjParamMapFragment mapFragment) {
		if (this.mapFragment != null && mapFragment != null && this.mapFragment != mapFragment)
			throw new RuntimeException("Map fragment already set!");
		this.mapFragment = mapFragment;
	}
	
	
	/**
	 * The start place sits in group 0, and the end place in the last group (count minus 1);
	 * neither is marked as an interchange.
	 */
	public void setPlaceFrom(CmnPlaces$IPlaceDesc place, int placeIndex, boolean fromDb, boolean fromUser) {
		setPlace(place, 0, placeIndex, false, fromDb, fromUser);
	}
	
	public void setPlaceTo(CmnPlaces$IPlaceDesc place, int placeIndex, boolean fromDb, boolean fromUser) {
		setPlace(place, getPlaceGroupCount()-1, placeIndex, false, fromDb, fromUser);
	}
	
	abstract protected int getPlaceGroupCount();
	abstract protected int getPlaceCountAt(int groupPosition);
	abstract protected void setPlace(CmnPlaces$IPlaceDesc place, int groupPosition, int positionInGroup, boolean interchange, boolean fromDb, boolean fromUser);
	abstract protected CmnPlaces$IPlaceDesc getPlaceAt(int groupPosition, int positionInGroup);
	abstract protected boolean isPlaceOfInterchangeAt(int groupPosition);
	
	abstract protected void addVia(CmnPlaces$IPlaceDesc place, boolean interchange, boolean fromDb);
	abstract protected void removeVia(CmnPlaces$IPlaceDesc vehVia);
	abstract protected void setPlaceGroup(FjCommonClasses$PlaceGroup placeGroup, int newIndex, boolean suppressAnim, boolean fromDb);

	abstract protected void setPathInfo(FjCommonClasses$FjPathInfo newPathInfo, boolean isNew);
	
	abstract protected void onCheckAndRefreshPath(boolean checkPois);
	abstract protected void onRefreshCurrDateTime();
	
	/**
	 * A change of the selected group triggers a path refresh that also checks POIs, because places
	 * may not exist in the new group.
	 */
	private final CommonDb.OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new CommonDb.OnSelectedGroupChangedReceiver(){
		@Override
		public void onSelectedGroupChanged(CmnClasses$IGroupId newGroupId) {
			onCheckAndRefreshPath(true);
		}
	};
	
	private final CommonDb.OnAvailTtInfosChangedReceiver onAvailTtInfosChangedReceiver = new CommonDb.OnAvailTtInfosChangedReceiver(){
		@Override
		public void onAvailTtInfosChanged() {
			onCheckAndRefreshPath(true);
		}
	};
	
	
	/**
	 * A user-place change only notifies the subclass. A first sync of history places clears all
	 * state and refreshes the path without the POI check.
	 */
	private final PlacesDb.OnPlacesDbChangedReceiver onPlacesDbChangedReceiver = new PlacesDb.OnPlacesDbChangedReceiver(){
		@Override
		public void onPlacesDbChangedReceiver(boolean histPlacesChanged, boolean userPlacesChanged, boolean firstHistPlaceSynced) {
			if (userPlacesChanged)
				onUserPlaceChanged();
			if (firstHistPlaceSynced) {
				clearState();
				onCheckAndRefreshPath(false);
			}
		}
	};
	
	abstract protected void onUserPlaceChanged();
	
	
	/**
	 * Each minute the subclass refreshes any date and time shown as current.
	 */
	private final BaseBroadcastReceivers$OnMinuteChangeReceiver onMinuteChangeReceiver = new BaseBroadcastReceivers$OnMinuteChangeReceiver(){
		@Override
		public void onMinuteChange() {
			onRefreshCurrDateTime();
		}
	};
	
	
	private final FjParamMapFragment.OnPlaceOnMapSelectedReceiver onPlaceOnMapSelectedReceiver = new FjParamMapFragment.OnPlaceOnMapSelectedReceiver() {
		@Override
		public void onPlaceOnMapSelected(CmnPlaces$IPlaceDesc place, int placeType, int placeAction, boolean isPlaceOfInterchange) {
            // Place type 0 replaces the first group and 1 replaces the last. For type 2,
            // action 2 removes the via, and action 1 (or a path with only two groups) adds
            // a via. Otherwise the group before the last is replaced. Any other place type
            // throws.
            switch (placeType) {
                case 0:
                    setPlaceGroup(new FjCommonClasses$PlaceGroup(ImmutableList.of(place), isPlaceOfInterchange), 0, true, true);
                    break;
                case 1:
                    setPlaceGroup(new FjCommonClasses$PlaceGroup(ImmutableList.of(place), isPlaceOfInterchange), getPlaceGroupCount() - 1, true, true);
                    break;
                case 2:
                    if (placeAction == 2) {
                        removeVia(place);
                    }
                    else if (getPlaceGroupCount() == 2 || placeAction == 1) {
                        addVia(place, isPlaceOfInterchange, true);
                    }
                    else {
                        setPlaceGroup(new FjCommonClasses$PlaceGroup(ImmutableList.of(place), isPlaceOfInterchange), getPlaceGroupCount() - 2, true, true);
                    }
                    break;
                default:
                    throw new RuntimeException("Not implemented");
            }
        }
	};
	
	
	// start: fj ext params
	protected FjCommonClasses$FjExtParams getFjExtParams() {
		return fjExtParams;
	}
	
	protected FjCommonClasses$FjExtParams getFjExtParamsComplete() {
		return fjExtParams;
	}
	
	
	/**
	 * Opens the extra-params screen with the current params; the result comes back in
	 * onActivityResult under request code 1001.
	 */
	protected void onShowExtParamActivity() {
		startActivityForResult(FjExtParamActivity.createIntent(getActivity(), getFjExtParams()), 1001);
	}
	
	/**
	 * Returns true and notifies onFjExtParamsChanges only when the new value differs from the
	 * stored one; an equal value does nothing.
	 */
	protected boolean setFjExtParams(FjCommonClasses$FjExtParams fjExtParams) {
		if (!EqualsUtils.equalsCheckNull(this.fjExtParams, fjExtParams)) {
			this.fjExtParams = fjExtParams;
			
			onFjExtParamsChanges(fjExtParams);
			
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Hook for subclasses; it does nothing by default.
	 */
	protected void onFjExtParamsChanges(FjCommonClasses$FjExtParams fjExtParams) {
		
	}
	// end: fj ext params
	
	// start: set date time
	abstract protected DateTime getStartDateTime();
	abstract protected boolean isDeparture();
	abstract protected void setStartDateTime(DateTime startDateTime);
	abstract protected void setDeparture(boolean departure);
	
	/**
	 * The dialog targets this fragment so that onDateTimePickerDialogDone receives the chosen
	 * values.
	 */
	protected void onShowDateTimeDialog(DateTime startDateTime, boolean departure) {
		DateTimePickerDialog dialog = DateTimePickerDialog.newInstance(getString(R.string.prompt_date_time), startDateTime, departure, false, false);
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), DateTimePickerDialog.FRAGMENT_TAG);
	}
	
	@Override
	public void onDateTimePickerDialogDone(DateTime dateTime, boolean departure, boolean cancelled) {
		// A cancelled dialog leaves both the time and the direction unchanged.
		if (!cancelled) {
			setStartDateTime(dateTime);
			setDeparture(departure);
		}
	}
	// end: set date time
	
	abstract protected boolean isCurrentLocSelected();
	abstract protected void onClearState();
	abstract protected FjCommonClasses$FjPathInfo createPathInfo();
	abstract protected void onFindJourneys(FjCommonClasses$FjParam param, CmnClasses$IGroupId selectedGroupId, LocPoint currentLoc /* may be invalid */);
	
	
	// CHECK POIs
	protected CmnGroupFunc$CheckPoisExistParam createCheckPoisExistParamIfNeeded() {
		ImmutableList.Builder<CmnPlaces$IGroupPoiId> groupPoiIds = ImmutableList.builder();
		for (int i = 0; i < getPlaceGroupCount(); i++) {
			for (int j = 0; j < getPlaceCountAt(i); j++) {
				CmnPlaces$IPlace place = getPlaceAt(i, j);
				if (place != null && place.getPlaceId() instanceof  CmnPlaces$IGroupPoiId) {
					groupPoiIds.add((CmnPlaces$IGroupPoiId) place.getPlaceId());
				}
			}
		}
		
		if (groupPoiIds.build().size() > 0) {
			return gct.getFactory().createCheckPoisExistParam(gct.getCommonDb().getSelectedGroupId(), groupPoiIds.build());
		}
		
		return null;
	}
	
	protected void setCheckPoisExistResult(CmnGroupFunc$CheckPoisExistResult result) {
		Set<CmnPlaces$IGroupPoiId> poisNotExist = new HashSet<CmnPlaces$IGroupPoiId>();
		
		// For a valid result, the flags in getPoisExist line up by index with the param's POI ids.
		// An invalid result marks every requested POI as missing.
		if (result.isValidResult()) {
			for (int i = 0; i < result.getParam().getGroupPoiIds().size(); i++) {
				if (!result.getPoisExist().get(i)) {
					poisNotExist.add(result.getParam().getGroupPoiIds().get(i));
				}
			}
		}
		else {
			poisNotExist.addAll(result.getParam().getGroupPoiIds());
		}
		
		
		// Every place whose POI id is missing is cleared by setting null in its slot, and the
		// group keeps its interchange flag.
		for (int i = 0; i < getPlaceGroupCount(); i++) {
			for (int j = 0; j < getPlaceCountAt(i); j++) {
				CmnPlaces$IPlace place = getPlaceAt(i, j);
				if (place != null && place.getPlaceId() instanceof  CmnPlaces$IGroupPoiId) {
					if (poisNotExist.contains((CmnPlaces$IGroupPoiId) place.getPlaceId())) {
						setPlace(null, i, j, isPlaceOfInterchangeAt(i), false, false);
					}
				}
			}
		}
	}
	
	
	
	
	// start: general actions
	/** Returns if there is at least one common tt were added to list of priority tt. */
	protected boolean setTtIdentsWithPriority(boolean isFrom, ImmutableList<String> ttIdentsWithPriority) {
		// oldFrom is the side being replaced (start if isFrom, otherwise end), and oldTo is the
		// other side, which is kept.
		ImmutableList<String> oldFrom = isFrom ?
				this.ttIdentsWithPriority.getFromTtIdent() : this.ttIdentsWithPriority.getToTtIdent();
		ImmutableList<String> oldTo = isFrom ?
				this.ttIdentsWithPriority.getToTtIdent() : this.ttIdentsWithPriority.getFromTtIdent();
		
		
		if (!EqualsUtils.itemsEqual(oldFrom, ttIdentsWithPriority)) {
			// Example: with isFrom true, old start [A], old end [B] and new list [A, C], the state
			// becomes start [A, C], end [B], and ttsToPersist is [A, C, B].
			this.ttIdentsWithPriority = new CurrTtIdentsWithPriority(isFrom ? ttIdentsWithPriority : oldTo, isFrom ? oldTo : ttIdentsWithPriority);
			

			Set<String> added = new HashSet<String>();
			ArrayList<String> ttsToPersist = new ArrayList<String>();
			// New idents come first, then the kept side, with duplicates dropped while order is
			// kept.
			for (String ttIdent : ttIdentsWithPriority) {
				if (!added.contains(ttIdent)) {
					added.add(ttIdent);
					ttsToPersist.add(ttIdent);
				}
			}
			
			for (String ttIdent : oldTo) {
				if (!added.contains(ttIdent)) {
					added.add(ttIdent);
					ttsToPersist.add(ttIdent);
				}
			}

			if (ttsToPersist.size() > 0) {
				// Check if there is at least one new tt id
				for (String ttIdent : ttsToPersist) {
					if (!gct.getCommonDb().getTtIdentsWithPriority().contains(ttIdent)) {
						gct.getCommonDb().setTtIdentsWithPriority(ImmutableList.copyOf(ttsToPersist));
						
						return true;
					}
				}
			}
		}			
		
		return false;
	}

	
	// end: general actions
	
	
	// start: find connections
	protected void onStartFjParamBaseFragment(boolean openFjOnMap) {
		// Does nothing unless the host activity implements the listener. The current params are
		// stored as the last param first, so the new fragment, created with loadLastParam true,
		// restores them.
		if (getActivity() instanceof OnStartFjParamBaseFragmentListener) {
			FjCommonClasses$FjParam lastParam = createFjParam();
			gct.getFjParamsDb().setLastParam(lastParam);
			
			((OnStartFjParamBaseFragmentListener) getActivity()).onStartFjParamBaseFragment(new FjParamBaseFragmentParam(true), openFjOnMap);
		}
	}
	
	public interface OnStartFjParamBaseFragmentListener {
		void onStartFjParamBaseFragment(FjParamBaseFragmentParam param, boolean openFjOnMap);
	}
	// end: find connections
	
	// start: get location & date time clock or if current location is used
	private void clearState(){
		// Resets the session, priorities and extra params to the defaults in the database, then
		// lets the subclass clear its own fields.
		this.sessionTimeStamp = SystemClock.elapsedRealtime();
		this.ttIdentsWithPriority = new CurrTtIdentsWithPriority(ImmutableList.<String>of(), ImmutableList.<String>of());
		this.fjExtParams = null;
		setFjExtParams(gct.getCommonDb().getDefaultFjExtParams());
		
		onClearState();
	}

	protected void onCurrentLocSelectedChange(boolean selected) {
		// Deselecting cancels a pending location lookup; selecting starts one without progress.
		if (selected)
			startGetCurrLocTask(false);
		else
			locationHandler.cancelLocationTask(LOC_TASK_GET_CURR_LOCATION);
	}

	private void startGetCurrLocTask(boolean showProgress) {
		// Without fine-location permission nothing happens here; checkFjParam is where permission
		// is requested.
		if (ContextCompat.checkSelfPermission(gct.getAndroidContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (showProgress) {
				progressDialog = ProgressDialog.show(getFragmentManager(), progressDialog, null, DIALOG_GET_CURR_LOC_PROGRESS, getString(R.string.getting_loc_progress), true, true, null);
				progressDialog.setTargetFragment(this, 0);
			}

			if (!locationHandler.containsLocationTask(LOC_TASK_GET_CURR_LOCATION)) {
				// If the task already exists, it is not restarted; only its callbacks are switched
				// to match showProgress.
				locationHandler.runGetLocation(gct.getAndroidContext(), LOC_TASK_GET_CURR_LOCATION, null, 3, 30000, 5000, 100, 30, 0, false, showProgress);
			} else {
				locationHandler.setLocationTaskCallbacksEnabled(LOC_TASK_GET_CURR_LOCATION, showProgress);
			}
		}
	}
	
	private static final String DIALOG_GET_CURR_LOC_PROGRESS = "DIALOG_GET_CURR_LOC_PROGRESS";
	private static final String DIALOG_LOC_PROVIDER_DISABLED = "DIALOG_LOC_PROVIDER_DISABLED";
	private static final String LOC_TASK_GET_CURR_LOCATION = "LOC_TASK_GET_CURR_LOCATION";
	private static final String LOC_TASK_NETWORK_CONTINUOUS = "LOC_TASK_NETWORK_CONTINUOUS";
		
	@Override
	public int onGetLocationEvent(LocationHandler$ILocationTask task, int event) {
		int locationProviderState;
		// Only the current-location task reports here; any other task id throws.
		if (!task.getId().equals(LOC_TASK_GET_CURR_LOCATION)) {
			throw new Exceptions$NotImplementedException();
		}
		else if (event == 1 && ((locationProviderState = task.getProviderState()) == 1 || locationProviderState == 2)) {
			// Provider state 1 offers a prompt to open the location settings (shown once, found by
			// tag); state 2 shows a warning. Both end the wait with 1.
			if (locationProviderState == 1) {
				dismissProgressDialog();

				PromptDialog promptDialog = (PromptDialog) getFragmentManager().findFragmentByTag(DIALOG_LOC_PROVIDER_DISABLED);
				if (promptDialog == null) {
					promptDialog = PromptDialog.show(getFragmentManager(), promptDialog, DIALOG_LOC_PROVIDER_DISABLED, DIALOG_LOC_PROVIDER_DISABLED, "", getString(R.string.getting_loc_provider_disabled_open_settings), true, true, true, null);
					promptDialog.setTargetFragment(this, 0);
				}

			}
			else {
				dismissProgressDialog();
				simpleDialogs.showWarningMsg(getString(R.string.getting_loc_provider_out_of_service));
			}
			
			return 1;
		}
		else {
			LocPointEx locPoint = task.getCurrentBestLocPointEx();
			// On event 2, an invalid best fix is replaced by the last known location.
			if (event == 2 && !locPoint.isValid())
				locPoint = LocationHandler.getLastKnownLocPointEx(gct.getAndroidContext());
			
			// A fix is used when it is valid and either event 2 arrived or it passes the
			// acceptability check. The search is then run, if the params still pass checkFjParam.
			if (locPoint.isValid() && (event == 2 || LocationHandler.isAcceptableLocPointEx(locPoint, 5000, 100))) {
				dismissProgressDialog();

				FjCommonClasses$FjParam param = createFjParam();
				if (checkFjParam(param))
					findJourneys(param, locPoint.getLocPoint());
				
				return 1;
			}
			else if (event == 2) {
				dismissProgressDialog();
				
				simpleDialogs.showWarningMsg(getString(R.string.getting_loc_timeout));
				
				return 1;
			}
			
			// Reached when the fix is not yet good enough and the event is not 2, so the task is
			// told to continue.
			return 2;
		}
	}
	
	@Override
	public void onPromptDialogDone(String fragmentTag, boolean cancelled, Bundle extraData) {
		// Confirming the prompt opens the system location settings; any other dialog tag throws.
		if (fragmentTag.equals(DIALOG_LOC_PROVIDER_DISABLED)) {
			if (!cancelled) {
				this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		}
		else {
    		throw new RuntimeException("Not implemented");
    	}
	}
	
	@Override
	public void onProgressDialogCancel(String fragmentTag, Bundle extraData) {
		// Cancelling the progress only disables the task's callbacks; the task keeps running, and
		// startGetCurrLocTask can enable them again.
		if (fragmentTag.equals(DIALOG_GET_CURR_LOC_PROGRESS)) {
			if (progressDialog != null) {
				progressDialog = null;
			}
			
			locationHandler.setLocationTaskCallbacksEnabled(LOC_TASK_GET_CURR_LOCATION, false);
		}
		else {
    		throw new RuntimeException("Not implemented");
    	}
	}
	
	/**
	 * Entry point for a search. With the current location in the path, the search waits for
	 * onGetLocationEvent; otherwise it runs at once with an invalid location.
	 */
	protected void onPreFindJourneys() {
		FjCommonClasses$FjParam fjParam = createFjParam();
		if (checkFjParam(fjParam)) {
			if (fjParam.getPathInfo().containsCurrentLoc()) {
				startGetCurrLocTask(true);
			}
			else {
				findJourneys(fjParam, LocPoint.INVALID);
			}
		}
	}
	
	private FjCommonClasses$FjParam createFjParam() {
		// Snapshots the subclass's path, direction and start time with the current extra params.
		return new FjCommonClasses$FjParam(createPathInfo(), isDeparture(), getStartDateTime(), getFjExtParamsComplete());
	}
	
	private boolean checkFjParam(FjCommonClasses$FjParam fjParam) {
		// Common checks
		FjCommonClasses$FjPathInfo pathInfo = fjParam.getPathInfo();
		
		int errorStringId = 0;
		// An empty start group is reported before an empty end group; only one warning is shown.
		if (pathInfo.getPlaceGroupFrom().getPlaces().size() == 0) {
			errorStringId = R.string.fj_params_start_place_empty;
		}
		else if (pathInfo.getPlaceGroupTo().getPlaces().size() == 0) {
			errorStringId = R.string.fj_params_end_place_empty;
		}

		if (errorStringId != 0) {
			simpleDialogs.showWarningMsg(getString(errorStringId));
			return false;
		}
		
		// If the path uses the current location and permission is missing, permission is requested
		// with code 100 and the lookup task is cancelled. The receiver below retries the search
		// once permission is granted.
		if (pathInfo.containsCurrentLoc() && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (getActivity() != null)
				ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 100);
			
			locationHandler.cancelLocationTask(LOC_TASK_GET_CURR_LOCATION);
			return false;
		}
		
		return true;
	}

	private final BaseActivity$OnRequestPermissionsResultReceiver onRequestPermissionsResultReceiver = new BaseActivity$OnRequestPermissionsResultReceiver() {
		@Override
		public void onRequestPermissionsResultReceived(Context context, int requestCode, String[] permissions, int[] grantResults) {
			switch (requestCode) {
				case 100:
					if (BaseActivity$OnRequestPermissionsResultReceiver.isPermissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)) {
						// If fragments cannot be committed yet (the retry may show a progress
						// dialog), the retry is queued as a pending task instead.
						if (isReadyToCommitFragments()) {
							onPreFindJourneys();
						}
						else {
							addPendingTask(new Runnable() {
								@Override
								public void run() {
									onPreFindJourneys();
								}
							});
						}
					}
					break;
			}
		}
	};

	
	private void findJourneys(FjCommonClasses$FjParam param, LocPoint locPoint) {
		FjCommonClasses$FjPathInfo pathInfo = param.getPathInfo();
		
		// The idents are generated before anything is stored, and then replace the persisted
		// priority list.
		ImmutableList<String> ttIdents = pathInfo.generateTtIdents(gct);

		CmnClasses$IGroupId selectedGroupId = gct.getCommonDb().getSelectedGroupId();
		// Add to hist
		gct.getFjParamsDb().addHistItem(param, selectedGroupId);				// add to history list
		
		// Save to prioritized TTs
		gct.getCommonDb().setTtIdentsWithPriority(ttIdents);

		// Reset priority tts
		ttIdentsWithPriority = new CurrTtIdentsWithPriority(ImmutableList.<String>of(), ImmutableList.<String>of());
		
		
		// The value is the number of minutes from now to the start time, e.g. 45 for a start 45
		// minutes ahead. It is 0 when the start time equals the minimum-date constant.
		gct.getAnalytics().sendEvent("FjSearch", "SearchExecuted", "IsDep:" + (param.getDeparture() ? 1 : 0), param.getStartDateTime().equals(CmnUtils$CmnConstants.MIN_VALUE_DATE_TIME_UTC) ? 0 : new Duration(new DateTime(), param.getStartDateTime()).getStandardMinutes());
		
		HashMap<String, Integer> usedPlaces = new HashMap<String, Integer>();
		int altPlacesCount = 0;
		for (int i = 0; i < pathInfo.getPlaceGroupCount(); i++) {
			FjCommonClasses$PlaceGroup placeGroup = pathInfo.getPlaceGroupAt(i);
			for (CmnPlaces$IPlaceDesc place : placeGroup.getPlaces()) {
				String s = place.getPlaceId().getGoogleAnalyticsId();
				Integer val = usedPlaces.get(s);
				if (val == null)
					usedPlaces.put(s, 1);
				else
					usedPlaces.put(s, val + 1);
			}
			
			// Each group adds its alternative places beyond the first; groups holding 2, 1 and 3
			// places give 1 + 0 + 2 = 3.
			altPlacesCount += placeGroup.getPlaces().size() - 1;
		}
		
		// Groups beyond start and end are vias, so a path with 4 groups reports 2.
		if (pathInfo.getPlaceGroupCount() > 2)
			gct.getAnalytics().sendEvent("FjSearch", "ViaGroupsCount", "Value:" + (pathInfo.getPlaceGroupCount() - 2), pathInfo.getPlaceGroupCount() - 2);
		if (altPlacesCount > 0)
			gct.getAnalytics().sendEvent("FjSearch", "AltPlacesCount", "Value:" + altPlacesCount, altPlacesCount);
			
		// One event per distinct place id, with the number of times it appeared across all groups.
		for (Map.Entry<String, Integer> entry : usedPlaces.entrySet()) {
			gct.getAnalytics().sendEvent("FjSearch", "PlaceTypeUsed", entry.getKey(), entry.getValue());
		}
		
		FjCommonClasses$FjExtParams ext = param.getExtParams();
		// Negative settings are skipped by the helper, so only set values are reported.
		sendGaEventFjextIfNonnegative("MaxChanges", "", ext.getGroupAlgParams().getMaxInterchanges());
		for (CmnFindJourneysAlg$FjCommonParamsTtCat item : ext.getParamsTtCats()) {
			List<Integer> values = item.getTtAlgParams().getValues();
			final String TT_CAT_ID_PREFIX = "TtCatId:" + item.getTtCatId();
			// Each event reports the value at a fixed index of the category's parameter list under
			// its action name, labelled with the category id.
			sendGaEventFjextIfNonnegative("MinChangeTime", TT_CAT_ID_PREFIX, values.get(4));
			sendGaEventFjextIfNonnegative("MaxTransferTime", TT_CAT_ID_PREFIX, values.get(8));
			sendGaEventFjextIfNonnegative("MaxTransferTimeBeginEnd", TT_CAT_ID_PREFIX, values.get(10));
			sendGaEventFjextIfNonnegative("OnlyBarrierFreeTrips", TT_CAT_ID_PREFIX, values.get(80));
			sendGaEventFjextIfNonnegative("OnlyBarrierFreeStops", TT_CAT_ID_PREFIX, values.get(75));
			sendGaEventFjextIfNonnegative("WheelchairTransport", TT_CAT_ID_PREFIX, values.get(76));
			sendGaEventFjextIfNonnegative("ChildrenTransport", TT_CAT_ID_PREFIX, values.get(78));
			sendGaEventFjextIfNonnegative("BikeTransport", TT_CAT_ID_PREFIX, values.get(77));
		}
		for (FjCommonClasses$VehCatIdWithState item : ext.getVehCatIdWithStates()) {
			// Only disabled vehicle categories are reported, each with value 0.
			if (!item.getEnabled()) {
				gct.getAnalytics().sendEvent("FjSearch", "ForbiddenVehCat", "VehCatId:" + item.getVehCatId(), 0);
			}
		}
		
		onFindJourneys(param, selectedGroupId, locPoint);
	}
	
	/**
	 * The label is "Value:n", or "prefix|Value:n" when a prefix is given; e.g. "TtCatId:3" and 5
	 * give "TtCatId:3|Value:5".
	 */
	private void sendGaEventFjextIfNonnegative(String action, String prefix, int value) {
		if (value >= 0)
			gct.getAnalytics().sendEvent("FjSearch", action, (prefix.length() == 0 ? "" : prefix + "|") + "Value:" + value, value);
	}
	
	/**
	 * Clearing the field also tells onStart that no progress dialog needs to be restored.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	// end: get location & date time clock or if current location is used
	
	private static class SavedState extends ApiBase$ApiParcelable {
		private final CurrTtIdentsWithPriority ttIdentsWithPriority;
		private final FjCommonClasses$FjExtParams fjExtParams;
		private final long sessionTimeStamp;
		
		public SavedState(CurrTtIdentsWithPriority ttIdentsWithPriority, FjCommonClasses$FjExtParams fjExtParams, long sessionTimeStamp) {
			this.ttIdentsWithPriority = ttIdentsWithPriority;
			this.fjExtParams = fjExtParams;
			this.sessionTimeStamp = sessionTimeStamp;
		}
		public CurrTtIdentsWithPriority getTtIdentsWithPriority() {
			return ttIdentsWithPriority;
		}
		public FjCommonClasses$FjExtParams getFjExtParams() {
			return fjExtParams;
		}
		public long getSessionTimeStamp() {
			return sessionTimeStamp;
		}
		
		/**
		 * Fields are read in the order save writes them; changing one side requires changing the
		 * other.
		 */
		public SavedState(ApiDataIO$ApiDataInput input) {
			this.ttIdentsWithPriority = input.readObject(CurrTtIdentsWithPriority.CREATOR);
			this.fjExtParams = input.readObject(FjCommonClasses$FjExtParams.CREATOR);
			this.sessionTimeStamp = input.readLong();
		}

		public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>() {
			@Override
			public SavedState create(ApiDataIO$ApiDataInput input) {
				return new SavedState(input);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.write(ttIdentsWithPriority, flags);
			output.write(fjExtParams, flags);
			output.write(sessionTimeStamp);
		}
	}
	
	/**
	 * Parcelable pair of priority timetable ident lists, one for the start side and one for the
	 * end side.
	 */
	private static class CurrTtIdentsWithPriority extends ApiBase$ApiParcelable {
		private final ImmutableList<String> fromTtIdent;
		private final ImmutableList<String> toTtIdent;
		
		public CurrTtIdentsWithPriority(ImmutableList<String> fromTtIdent, ImmutableList<String> toTtIdent) {
			this.fromTtIdent = fromTtIdent;
			this.toTtIdent = toTtIdent;
		}
		public ImmutableList<String> getFromTtIdent() {
			return fromTtIdent;
		}
		public ImmutableList<String> getToTtIdent() {
			return toTtIdent;
		}
		
		/**
		 * The start list is read before the end list, matching the order in save.
		 */
		public CurrTtIdentsWithPriority(ApiDataIO$ApiDataInput input) {
			this.fromTtIdent = input.readStrings();
			this.toTtIdent = input.readStrings();
		}

		public static final ApiBase$ApiCreator<CurrTtIdentsWithPriority> CREATOR = new ApiBase$ApiCreator<CurrTtIdentsWithPriority>() {
			@Override
			public CurrTtIdentsWithPriority create(ApiDataIO$ApiDataInput input) {
				return new CurrTtIdentsWithPriority(input);
			}

			@Override
			public CurrTtIdentsWithPriority[] newArray(int size) {
				return new CurrTtIdentsWithPriority[size];
			}
		};

		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.writeStrings(fromTtIdent);
			output.writeStrings(toTtIdent);
		}
	}
}
