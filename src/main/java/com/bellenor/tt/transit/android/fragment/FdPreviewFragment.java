/*
 * Runs the departure search screen: a form with a place, an optional direction, a date and time
 * and a group-by-stops toggle sits as a header of one shared list, and a child core fragment (stop
 * previews or departures) fills the rest of that list. Form callbacks go through onFdParamChange
 * to preFindStopPreviews. That method searches at once, or first waits for a location fix when the
 * current location is used, and then findStopPreviews or findDepartures creates, swaps or updates
 * the core fragment. Background tasks fill an empty place field (TASK_GET_PLACE, TASK_AC_PLACE,
 * TASK_BATCH) and report back through onTaskCompleted. fdParamChangeState holds off searches while
 * the autocomplete fragment animates out. gaFdSearchParam holds the last search until it can be
 * sent to analytics. In dual-pane layouts a map child fragment follows the chosen place.
 */
package com.bellenor.tt.transit.android.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.location.LocPointEx;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.liban.location.LocationHandler$ILocationTask;
import com.bellenor.liban.location.LocationHandler$LocationHandlerListener;
import com.bellenor.tt.transit.android.activity.base.BaseActivity$OnRequestPermissionsResultReceiver;
import com.bellenor.liban.task.TaskCommon$BatchTaskParam;
import com.bellenor.liban.task.TaskCommon$BatchTaskResult;
import com.bellenor.liban.task.TaskErrors$TaskError;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.ActivityUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.liban.view.CheckableLinearLayout;
import com.bellenor.liban.view.Common$OnPaddingChangedListener;
import com.bellenor.liban.view.CustomListView;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.liban.view.PaddedListView;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcGetSuggestionsParam;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcGetSuggestionsResult;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdGetStopPreviewsParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$CheckPoisExistParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$CheckPoisExistResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetPlaceDescParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetPlaceDescResult;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IGroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnConstants;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.SelectPlaceOnMapActivity;
import com.bellenor.tt.transit.android.activity.base.BaseActivityCommon$IBaseActivityWithActionBar;
import com.bellenor.tt.transit.android.common.CustomPlaces$CurrentLoc;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.TtClasses$AvailTtInfos;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.dialog.DateTimePickerDialog;
import com.bellenor.tt.transit.android.utils.AnimationUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ToastUtils;
import com.bellenor.tt.transit.android.view.ColoredImageButton;
import com.bellenor.tt.transit.android.view.FdPreviewDir;
import com.bellenor.tt.transit.android.view.ParamDateTime;
import com.bellenor.tt.transit.android.view.ParamPlaceBase;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Also acts as owner for both core fragment types, giving them the list, the loading view and the
 * optional map, and as target for the autocomplete fragment and the date-time dialog.
 */
public class FdPreviewFragment extends BaseFragment implements TaskInterfaces$ITaskResultListener, LocationHandler$LocationHandlerListener, DateTimePickerDialog.OnDateTimePickerDialogDoneListener, 
	BaseMapFragment.OnFullScreenChangedListener, FdPreviewsCoreFragment.FdPreviewsCoreFragmentOwner,
	FdDeparturesCoreFragment.FdDeparturesCoreFragmentOwner, Ac2Fragment.AcFragmentTarget
{
	public static final String FRAGMENT_TAG = FdPreviewFragment.class.getName();
	/**
	 * Both core fragment types are added under this one tag, so onActivityCreated can find
	 * whichever one the child manager restored without knowing its type.
	 */
	private static final String CORE_FRAGMENT_TAG = FRAGMENT_TAG + ".CORE";
	
	
	/**
	 * The param is stored under the "optFragmentParam" key that onActivityCreated reads back; a
	 * null param means the form starts from saved usage settings instead.
	 */
	public static FdPreviewFragment newInstance(FdPreviewFragmentParam optFragmentParam)
	{
		Bundle args = new Bundle();
		args.putParcelable("optFragmentParam", optFragmentParam); // optional, can be null
		FdPreviewFragment fragment = new FdPreviewFragment();
		FragmentUtils.setArguments(fragment, args);
		return fragment;
	}
	
	
	
	private View leftColumn;
	private View mapShadowBar;
	private PaddedListView list;
	
	private View header;
	private ViewGroup paramRoot; // header.root
	private ViewGroup paramBase;
	private ParamPlaceBase paramPlace ;
	private ParamDateTime paramDateTime;
	private ColoredImageButton btnMoreOptions;
	private ViewGroup paramExpanded;
	private FdPreviewDir paramDir;
	private View paramBaseShadow;
	private CheckableLinearLayout chbGroupByStops;
	private View paramBgCenter;
	private LoadingView loadingView;
	
	private View fdDeparturesHeaderDivider;
	
	private Ac2Fragment ac2Fragment;
	
	private DateTimePickerDialog dateTimePickerDialog;
	
	
	// RUNTIME:
	private GlobalContext gct;
	private TaskHandler taskHandler;
	private LocationHandler locationHandler;
	/**
	 * elapsedRealtime at the last start of a session, stop or state save; onStart compares it to
	 * the clock and clears the form after a gap of more than 30 minutes.
	 */
	private long sessionTimeStamp;
	private FdPreviewMapFragment mapFragment;
	/**
	 * Null until the first search commits a core fragment; findStopPreviews and findDepartures
	 * replace it when the other type is needed.
	 */
	private Fragment coreFragment; // FdPreviewsCoreFragment or FdDeparturesCoreFragment
	
	/**
	 * Null when no expand or collapse animation is running; a new animation cancels the old one
	 * first, and onStop cancels it too.
	 */
	private ValueAnimator paramExpandAnim;
	
	/**
	 * Reused on each autocomplete animation start to measure the target field without allocating a
	 * Rect.
	 */
	private final Rect tmpRect = new Rect();
	
	/**
	 * Posts the delayed analytics report on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
	
	/*
	 * Ne-servat, este utilizat doar la start-up. 
	 */
	private FdPreviewFragmentParam optFragmentParam;
	
	// STATE CHANGES:
	// 0 = changes are handled immediately
	// 1 = changes are deferred until the ac fragment animation finishes
	// 2 = a deferred change is pending
	private int fdParamChangeState = 0;
	
	
	// STATE:
	private GaFdSearchParam gaFdSearchParam;
					
					
					
	/**
	 * A new group can change the stops and the places, so the search is forced again and the place
	 * is re-checked, group points of interest included.
	 */
	private final CommonDb.OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new CommonDb.OnSelectedGroupChangedReceiver() {
		@Override
		public void onSelectedGroupChanged(CmnClasses$IGroupId newSelectedGroupId) 
		{
			preFindStopPreviews(true);
			refreshPlace(true);
		}
	};
	
	private final CommonDb.OnAvailTtInfosChangedReceiver onAvailTtInfosChangedReceiver = new CommonDb.OnAvailTtInfosChangedReceiver() {
		@Override
		public void onAvailTtInfosChanged() 
		{
			refreshPlace(true);
		}
	};
	
	/**
	 * Fields that show user places are refreshed from the places database so that renamed or
	 * removed entries take effect.
	 */
	private final PlacesDb.OnPlacesDbChangedReceiver onPlacesDbChangedReceiver = new PlacesDb.OnPlacesDbChangedReceiver() {
		@Override
		public void onPlacesDbChangedReceiver(boolean histPlacesChanged, boolean userPlacesChanged, boolean firstHistPlaceSynced)
		{
			if (userPlacesChanged)
			{
				paramPlace.fixUserPlaces(gct.getPlacesDb());
				paramDir.fixUserPlaces(gct.getPlacesDb());
			}
			
			// After the first history place is synced, the stored place may no longer exist, so it
			// is cleared and filled again from suggestions.
			if (firstHistPlaceSynced)
			{
				paramPlace.setPlace(null, false);
				refreshPlace(false);
			}
		}
	};
	
	/**
	 * Request code 100 matches the one used in onCurrentLocSelectedChange. On a grant the search
	 * runs again and now gets a location. On a denial, each field holding the current location is
	 * cleared, so no search keeps waiting for a fix. Registered in onStart and unregistered in
	 * onStop.
	 */
	private final BaseActivity$OnRequestPermissionsResultReceiver onRequestPermissionsResultReceiver = new BaseActivity$OnRequestPermissionsResultReceiver() {
		@Override
		public void onRequestPermissionsResultReceived(Context context, int requestCode, String permissions[], int[] grantResults) 
		{
			switch (requestCode)
			{
				case 100:
					// A negative index means the fine location permission is not in this result,
					// so the result is ignored.
					int ind = BaseActivity$OnRequestPermissionsResultReceiver.tryFindPermissionInd(Manifest.permission.ACCESS_FINE_LOCATION, permissions);
					if (ind >= 0)
					{
						if (grantResults[ind] ==  PackageManager.PERMISSION_GRANTED)
							preFindStopPreviews(true); 
						else
						{
							if (EqualsUtils.equalsCheckNull(paramPlace.getPlace(), CustomPlaces$CurrentLoc.singleton()))
								paramPlace.setPlace(null, false, false);
							if (EqualsUtils.equalsCheckNull(paramDir.getPlace(), CustomPlaces$CurrentLoc.singleton()))
								paramDir.setPlace(null, false, false);
						}
					}
					break;
			}
		}
	};
	
	
	/**
	 * Posted 5 s after each search, and also run directly from onPause, onDateTimePickerDialogDone
	 * and onAcFragmentAnimationFinish. It reports only while neither the autocomplete fragment nor
	 * the date picker is open; otherwise it posts itself again for another 5 s. gaFdSearchParam is
	 * cleared before the events are sent, so each search is reported at most once.
	 */
	private final Runnable onProcessGaFdSearchIfPending = new Runnable() 
	{
		@Override
		public void run() 
		{
			// A direct run cancels any pending delayed run, so the same search cannot be handled
			// twice.
			handler.removeCallbacks(this);
								
			if (gaFdSearchParam != null)
			{
				if (ac2Fragment == null && dateTimePickerDialog == null)
				{
					final GaFdSearchParam p = gaFdSearchParam;
					gaFdSearchParam = null;
					
					// The value is the whole minutes from now to the search start, and 0 when the
					// start is MIN_VALUE_DATE_TIME_UTC, which the search treats as now. Example: a
					// start 45 minutes ahead sends 45, and a start in the past sends a negative
					// count.
					gct.getAnalytics().sendEvent("FdSearch", "SearchExecuted", "IsDep:"+(p.departures?1:0), p.startDateTime.equals(CmnUtils$CmnConstants.MIN_VALUE_DATE_TIME_UTC) ? 0 :
						new Duration(new DateTime(), p.startDateTime).getStandardMinutes());
					
					// Counts uses per analytics id of the place kind. If the place and the
					// direction share an id, one event goes out with value 2 instead of two events
					// with value 1.
					HashMap<String, Integer> placesIds = new HashMap<String, Integer>();
					placesIds.put(p.place.getPlaceId().getGoogleAnalyticsId(), 1);
					if (p.dir != null)
					{
						String sd = p.dir.getPlaceId().getGoogleAnalyticsId();
						Integer val = placesIds.get(sd);
						if (val == null)
							placesIds.put(sd, 1);
						else
							placesIds.put(sd, val + 1);
					}
					
					for (Map.Entry<String, Integer> e : placesIds.entrySet())
						gct.getAnalytics().sendEvent("FdSearch", "PlaceTypeUsed", e.getKey(), e.getValue());
					
					if (p.dir != null)
						gct.getAnalytics().sendEvent("FdSearch", "DirWasSet", "", 1);
					if (!p.groupByStops)
						gct.getAnalytics().sendEvent("FdSearch", "GroupByStopsDisabled", "", 1);
				}
				else
					handler.postDelayed(this, 5000);
			}
		}
	};

	
				
	/**
	 * Picks one of two layouts from a shared preference. The form is inflated as a separate header
	 * view and added to the list as a non-selectable header, so it scrolls together with the
	 * results.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(GlobalContext.get().getSharedPrefDb().getLayoutWithOptMapRid(R.layout.fd_preview_fragment_1, 
				R.layout.fd_preview_fragment_2), container, false);
		
		// mapShadowBar is only present in one layout; isSinglePane relies on it being null.
		leftColumn = rootView.findViewById(R.id.left_column);
		mapShadowBar = rootView.findViewById(R.id.map_shadow_bar);
		list = (PaddedListView) rootView.findViewById(android.R.id.list);
		
		// Inflated with a null parent because the list header gets its layout params from the
		// list.
		header = inflater.inflate(R.layout.fd_preview_param, null); 
		paramRoot = (ViewGroup) header.findViewById(R.id.param_root);
		paramBase = (ViewGroup) header.findViewById(R.id.param_base);
	   	 paramPlace = (ParamPlaceBase) header.findViewById(R.id.param_place);
	   	 paramDateTime = (ParamDateTime) header.findViewById(R.id.param_date_time);
	   	 btnMoreOptions = (ColoredImageButton) header.findViewById(R.id.btn_more_options);
	   	 paramExpanded = (ViewGroup) header.findViewById(R.id.param_expanded);
	   	 paramDir = (FdPreviewDir) header.findViewById(R.id.param_dir);
	   	 paramBaseShadow = header.findViewById(R.id.param_base_shadow);
	   	 chbGroupByStops = (CheckableLinearLayout) header.findViewById(R.id.chb_group_by_stops);
	   	 paramBgCenter = header.findViewById(R.id.param_bg_center);
	   	loadingView = (LoadingView) header.findViewById(R.id.loading_view);
		
		list.addHeaderView(header, null, false);
		
		// Spacer row with the height of the card top padding; setupListViewForDepartures adds it
		// as a header and setupListViewForPreviews removes it.
		fdDeparturesHeaderDivider = new View(getActivity());
		fdDeparturesHeaderDivider.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				getResources().getDimensionPixelOffset(R.dimen.card_out_vert_padding_top)));
		
		
		
		// Keeps the expanded panel's top margin at the base row height minus 5 dp, so the panel
		// tucks 5 dp under the base row. Example: a base height of 120 px at 2x density gives 120
		// - 10 = 110 px. The height check skips passes before the first layout, and the margin is
		// only set when it differs, so requestLayout does not retrigger this listener without end.
		paramBase.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
			@Override
	        public void onGlobalLayout() 
			{
				if (paramBase != null && paramBase.getHeight() > 0) // protiv null pointerov i protiv 0 height, kogda layout eshe ne otpraviil
				{
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) paramExpanded.getLayoutParams();
					final int toTopM =  paramBase.getHeight() - ViewUtils.getPixelsFromDp(paramBase.getContext(), 5);
					if (mlp.topMargin !=  toTopM) {
						mlp.setMargins(mlp.leftMargin, toTopM, mlp.rightMargin, mlp.bottomMargin);
						paramExpanded.requestLayout();
					}
				}
	        }
	    });
		
		
		// The form backgrounds get negative margins equal to the list padding, so they reach the
		// list edges while the list rows stay padded. Example: a left padding of 16 px gives
		// leftMargin -16.
		list.setOnPaddingChangedListener(new Common$OnPaddingChangedListener() {
			@Override
			public void onPaddingChanged(int left, int top, int right, int bottom) 
			{
				setupMargins(paramBase, left, right);
				setupMargins(paramExpanded, left, right);
				setupMargins(paramBgCenter, left, right);
				setupMargins(paramBaseShadow, left, right);
			}
			private void setupMargins(View v, int left, int right)
			{
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				// Layout is only requested on a real change, which avoids layout loops, since this
				// runs on every padding update.
				if (-left != mlp.leftMargin || -right != mlp.rightMargin)
				{
					mlp.leftMargin = -left;
					mlp.rightMargin = -right;
					v.requestLayout();
				}
			}
		});
				
		
		return rootView;
	}
	
		

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		optFragmentParam = getArguments().getParcelable("optFragmentParam");
		
		FragmentUtils.getTagNotNull(this);
		gct = GlobalContext.get(getActivity());	
		// The task and location handlers come from the view model; their results arrive through
		// onTaskCompleted and onGetLocationEvent.
		BaseViewModel viewModel = BaseViewModel.loadFor(this);
		taskHandler = viewModel.getTaskHandler();
		locationHandler = viewModel.getLocationHandler();
		
		// Any deferral left from a destroyed view is dropped, because onAcFragmentAnimationFinish
		// would no longer replay it.
		fdParamChangeState = 0;
		
		// Picks up an autocomplete fragment or date picker that is still shown after recreation,
		// so the null checks guarding their creation and the analytics wait stay correct.
		ac2Fragment = (Ac2Fragment) getFragmentManager().findFragmentByTag(Ac2Fragment.FRAGMENT_TAG);
		dateTimePickerDialog = (DateTimePickerDialog) getFragmentManager().findFragmentByTag(DateTimePickerDialog.FRAGMENT_TAG);
	
		FragmentManager fmChild = getChildFragmentManager();
		mapFragment = (FdPreviewMapFragment) fmChild.findFragmentByTag(FdPreviewMapFragment.FRAGMENT_TAG);
		// In single pane, a map fragment left over from a dual-pane layout is removed. In dual
		// pane, a missing map is created and committed as a pending task, and the full-screen
		// listener is set again on a restored map too.
		if (isSinglePane())
		{
			if (mapFragment != null) 
			{
				FragmentTransaction ft = fmChild.beginTransaction();
				ft.remove(mapFragment);
				ft.commit();
				mapFragment = null;
			}	
		}
		else
		{
			if (mapFragment == null)
			{
				mapFragment = FdPreviewMapFragment.newInstance(getActivity(), 1, false);
				addPendingTask(new Runnable() {
					@Override
					public void run() 
					{
						FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		            	ft.replace(R.id.map_outer_frame, mapFragment, FdPreviewMapFragment.FRAGMENT_TAG);    			
		            	ft.commit();						
					}
				});
			}
			mapFragment.setOnFullScreenChangedListener(this);
		}
		
		
		Resources res = getResources();
		
		paramPlace.setBtnPlaceTextPaddingRight(0);
		paramPlace.setPlaceHint(R.string.fd_preview_place_hint, res.getColor(R.color.place_from));
		paramPlace.setCommonParamPlaceBaseCallbacks(new ParamPlaceBase.CommonParamPlaceBaseCallbacks() {
			@Override
			public void onBtnPlaceClick(ParamPlaceBase v) 
			{
				// With no group selected there is nothing to autocomplete against, so a toast asks
				// for a selection instead.
				if (gct.getCommonDb().getSelectedGroupId().isEmpty())
					ToastUtils.showToastFirstSelectTts(getActivity());
				else
					startAcFragment(false);
			}
			
			@Override
			public void onSelectOnMapClick(ParamPlaceBase v) {
				startSelectOnMapActivity(false);
			}
			
			@Override
			public void onPlaceChanged(ParamPlaceBase v,  CmnPlaces$IPlaceDesc oldPlace, CmnPlaces$IPlaceDesc newPlace) 
			{
				// Every change triggers a search. Only a real change of value calls refreshPlace,
				// and its suggestion task fills the field only when it is empty, for example after
				// the user clears the place.
				onFdParamChange();
				if (!EqualsUtils.equalsCheckNull(oldPlace, newPlace))
					refreshPlace(false);
			}
			@Override
			public void onPlaceCurrentLocSelectedChange(ParamPlaceBase v, boolean selected)
			{
				onCurrentLocSelectedChange(true);
			}

			@Override
			public void sendGaEvent(ParamPlaceBase v, String eventAction) 
			{
				gct.getAnalytics().sendEvent("ParamPlace", eventAction, "Place", 0);
			}
		});
		
		paramDir.setPlaceHint(R.string.direction, res.getColor(R.color.place_to));
		paramDir.setCommonParamPlaceBaseCallbacks(new ParamPlaceBase.CommonParamPlaceBaseCallbacks() {
			@Override
			public void onBtnPlaceClick(ParamPlaceBase v) 
			{
				if (gct.getCommonDb().getSelectedGroupId().isEmpty())
					ToastUtils.showToastFirstSelectTts(getActivity());
				else
					startAcFragment(true);
			}
			
			@Override
			public void onSelectOnMapClick(ParamPlaceBase v) {
				startSelectOnMapActivity(true);
			}
			
			@Override
			public void onPlaceChanged(ParamPlaceBase v, CmnPlaces$IPlaceDesc oldPlace, CmnPlaces$IPlaceDesc newPlace) 
			{
				onFdParamChange();
			}
			@Override
			public void onPlaceCurrentLocSelectedChange(ParamPlaceBase v, boolean selected)
			{
				onCurrentLocSelectedChange(true);
			}
			
			@Override
			public void sendGaEvent(ParamPlaceBase v, String eventAction) 
			{
				gct.getAnalytics().sendEvent("ParamPlace", eventAction, "Dir", 0);	
			}
		});
		paramDir.setOnMenuSwitchDirClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Swaps place and direction only when at least one is set, then runs a single
				// search for the swapped pair.
				if (paramPlace.getPlace() != null || paramDir.getPlace() != null)
				{
					CmnPlaces$IPlaceDesc place = paramPlace.getPlace();
					
					paramPlace.setPlace(paramDir.getPlace(), false, true);
					paramDir.setPlace(place, false, true);
					
					onFdParamChange();
					gct.getAnalytics().sendEvent("ParamPlace", "OnTap:SwitchDir", "Dir", 0);
				}
			}
		});
		
		paramDateTime.setOnBtnDateTimeClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// The null check stops a second dialog on a fast double tap; the dialog reports
				// back through onDateTimePickerDialogDone because this fragment is its target.
				if (dateTimePickerDialog == null)
				{
					dateTimePickerDialog = DateTimePickerDialog.newInstance(getString(R.string.prompt_date_time), paramDateTime.getStartDateTime(), paramDateTime.getDeparture(),
							true, false);
					dateTimePickerDialog.setTargetFragment(FdPreviewFragment.this, 0);
					dateTimePickerDialog.show(getFragmentManager(), DateTimePickerDialog.FRAGMENT_TAG);
				}
			}
		});
		paramDateTime.setOnStartDateTimeChangedListener(new ParamDateTime.OnStartDateTimeChangedListener() {
			@Override
			public void onStartDateTimeChanged(boolean newDateTimeSet, boolean newDeparture, DateTime newStartDateTime, DateTime newEndDateTime) 
			{
				onFdParamChange();
			}
		});
		
		chbGroupByStops.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The event value is the state after the toggle: 1 when grouping is being turned
				// on, 0 when it is being turned off.
				gct.getAnalytics().sendEvent("FdPreview", "OnTap:GroupByStops", "", chbGroupByStops.isChecked() ? 0 : 1);
				chbGroupByStops.toggle();
				onFdParamChange();
			}
		});
		
		btnMoreOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				boolean expand = paramExpanded.getVisibility() != View.VISIBLE;
				gct.getAnalytics().sendEvent("FdPreview", "OnTap:ExpToggle", "", expand ? 1 : 0);
				onParamExpandedChange(expand);
			}
		});
		
		// On recreation, the form's view state, the group toggle and the session time are
		// restored. The scroll position is applied in a post, after the list has its items.
		if (savedInstanceState != null)
		{
			paramRoot.restoreHierarchyState(savedInstanceState.getSparseParcelableArray("BUNDLE_FD_PREVIEW_PARAM_VIEW"));
			
			final SavedState savedState =  savedInstanceState.getParcelable(FRAGMENT_TAG);
			chbGroupByStops.setChecked(savedState.groupByStops);
			sessionTimeStamp = savedState.getSessionTimeStamp();
			
			list.post(new Runnable() {
				@Override
				public void run() 
				{
					list.setSelection(savedState.getScrollPosition());
				}
			});
		}
		else
		{
			// takzhe yavliaetsia first run
			sessionTimeStamp = SystemClock.elapsedRealtime();
			chbGroupByStops.setChecked(gct.getUsageDb().getFdGroupByStops());
			if (optFragmentParam != null)
				paramDateTime.setStartDateTime(optFragmentParam.getStartDateTime());
		}
		
		// The place id in the param is resolved only once. It is skipped when the field was
		// already restored or when the task is still running from before recreation.
		if (optFragmentParam != null && paramPlace.getPlace() == null && !taskHandler.containsTask("TASK_GET_PLACE"))
		{
			CmnGroupFunc$GetPlaceDescParam gpdp = gct.getFactory().createGetPlaceDescParam(gct.getCommonDb().getSelectedGroupId(), optFragmentParam.getPlaceId(), optFragmentParam.getCurrentLocPoint());
			taskHandler.executeTask("TASK_GET_PLACE", gpdp, null, true);
		}
		
		
		// The child manager may have restored a core fragment. Without one, an empty adapter is
		// set, because a ListView shows its header views only once it has an adapter.
		coreFragment = fmChild.findFragmentByTag(CORE_FRAGMENT_TAG);
		
		if (coreFragment == null)
			list.setAdapter(new ArrayAdapter<Object>(getActivity(), 0));
		
		
		showToastFdTipMyLocationIfCan();
		
		refreshBtnMoreOptionsColor();
		
		setHasOptionsMenu(true);
	}

	
	
	/**
	 * Request code 1000 matches startSelectOnMapActivity. The AcFragmentData sent with the request
	 * comes back in the result and tells which field gets the picked place.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode)
		{
			case 1000:
				{
					SelectPlaceOnMapFragment.SelectPlaceOnMapFragmentResult result = ActivityUtils.getResultParcelable(data);
					if (result != null)
					{
						if (((AcFragmentData)result.getParam().getData()).getIsDir())
							paramDir.setPlace(result.getPlace(), true);
						else
							paramPlace.setPlace(result.getPlace(), true);
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}



	/**
	 * Threshold example: 30 * 60 * 1000 = 1,800,000 ms. The abs guards against a stored timestamp
	 * ahead of the clock.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// jestli proshlo bol'she 30 minut
		if (Math.abs(SystemClock.elapsedRealtime() - sessionTimeStamp) > 30 * 60 * 1000)
		{
			sessionTimeStamp = SystemClock.elapsedRealtime();
			clearState();
		}
		
		// Restores the current location into the place only on a plain start with an empty field,
		// when the user last left it set to the current location.
		if (optFragmentParam == null && paramPlace.getPlace() == null)
		{
			if (gct.getUsageDb().getFdCurrLocSelected())
				paramPlace.setPlace(CustomPlaces$CurrentLoc.singleton(), true);
		}
		// false means no permission prompt on start; the prompt only follows a user choice in a
		// place field.
		onCurrentLocSelectedChange(false);
		
		onRequestPermissionsResultReceiver.register(getActivity());
	}

	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		gct.getAnalytics().sendScreenNameIfAny("FdPreview");
		
		showToastFdTipMyLocationIfCan();
		
		preFindStopPreviews(true);
			
		onSelectedGroupChangedReceiver.register(getActivity(), false);
		onPlacesDbChangedReceiver.register(getActivity(), true);
		onAvailTtInfosChangedReceiver.register(getActivity(), true);
	}
	
	
	/**
	 * Flushes the analytics report right away when no dialogs are open; otherwise the runnable
	 * posts itself again.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		// zakryvaem zapros
		onProcessGaFdSearchIfPending.run();
		
		onSelectedGroupChangedReceiver.unregister(getActivity());
		onPlacesDbChangedReceiver.unregister(getActivity());
		onAvailTtInfosChangedReceiver.unregister(getActivity());
	}

	
	
	/**
	 * Stores the expanded state, the group toggle and whether the place is the current location;
	 * onActivityCreated and onStart read these back on a later first run.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		sessionTimeStamp = SystemClock.elapsedRealtime();
		locationHandler.cancelLocationTask("LOC_TASK_GET_CURR_LOCATION");
		
		gct.getUsageDb().setFdAdvSettings(paramExpanded.getVisibility() == View.VISIBLE, chbGroupByStops.isChecked(), 
				EqualsUtils.equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), paramPlace.getPlace()));
		
		onRequestPermissionsResultReceiver.unregister(getActivity());
		
		if (paramExpandAnim != null)
		{
			paramExpandAnim.cancel();
			paramExpandAnim = null;
		}
	}
	
	
	/**
	 * The timestamp is refreshed here so the 30 minute check in onStart counts from the moment the
	 * state was saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		sessionTimeStamp = SystemClock.elapsedRealtime();
		savedInstanceState.putParcelable(FRAGMENT_TAG, 
				new SavedState(chbGroupByStops.isChecked(), list.getFirstVisiblePosition(), sessionTimeStamp));
		SparseArray<Parcelable> sparsedParcelableArray = new SparseArray<Parcelable>();
		paramRoot.saveHierarchyState(sparsedParcelableArray);
		savedInstanceState.putSparseParcelableArray("BUNDLE_FD_PREVIEW_PARAM_VIEW", sparsedParcelableArray);
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.fd_preview_fragment_menu, menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
			case (R.id.refresh):
				gct.getAnalytics().sendEvent("FdPreview", "OnTap:Refresh", "",  0);
				preFindStopPreviews(true);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	} 
	
	
	/**
	 * newMode 2 hides the left column. The map's left padding is the column width plus dp28 while
	 * the column is shown, and dp28 alone when it is hidden.
	 */
	@Override
	public void onFullScreenChanged(final BaseMapFragment baseMapFragment, final int oldMode, final int newMode) 
	{
		final Resources res = getResources();
			
		final boolean isVisible = newMode != 2;
		baseMapFragment.setMapPaddings((isVisible ? res.getDimensionPixelSize(R.dimen.dual_pane_left_width) : 0) + res.getDimensionPixelOffset(R.dimen.dp28), 
				res.getDimensionPixelOffset(R.dimen.dp48), res.getDimensionPixelOffset(R.dimen.dp28), res.getDimensionPixelOffset(R.dimen.dp48));
		final int leftPadding = isVisible ? res.getDimensionPixelSize(R.dimen.dual_pane_left_width) : 0;
		
		// A real mode change animates the column, and the full-screen button is placed after the
		// animation; the same mode again, as on setup, applies the visibility at once.
		if (oldMode != newMode)
			com.bellenor.tt.transit.android.utils.ViewUtils.changeLeftColumnVisibility(baseMapFragment, leftColumn, mapShadowBar, isVisible ? View.VISIBLE : View.GONE, new Runnable() {
				@Override
				public void run() {
					baseMapFragment.setupBtnFullScreen(true, leftPadding);
				}
			});
		else
		{
			leftColumn.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			mapShadowBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			baseMapFragment.setupBtnFullScreen(true, isVisible ? res.getDimensionPixelSize(R.dimen.dual_pane_left_width) : 0); 
		}
	}
	
	
	/**
	 * Clearing the reference lets the next tap open a new dialog and ends the analytics runnable's
	 * wait for the dialog.
	 */
	@Override
	public void onDateTimePickerDialogDone(DateTime dateTime, boolean departure, boolean cancelled)
	{
		onProcessGaFdSearchIfPending.run(); // eshe s starym dateTime
		
		dateTimePickerDialog = null;
		if (!cancelled)
		{
			paramDateTime.setDepartureStartDateTime(departure, dateTime);
		}
	}
	
	
	// event 1 reports the provider state, event 2 ends the task; returns 1 = done, 2 = keep waiting
	@Override
	public int onGetLocationEvent(LocationHandler$ILocationTask locationTask, int event)
	{
		// The search runs only when a place is set, the current location is in either field, and
		// the fix is valid. The fix must also either end the task (event 2) or pass
		// isAcceptableLocPointEx with the limits 30,000 and 300. Returning 1 stops further events,
		// and 2 keeps the task running for a better fix.
		if (locationTask.getId().equals("LOC_TASK_GET_CURR_LOCATION"))
		{
			LocPointEx bestLocPointEx = locationTask.getCurrentBestLocPointEx();
			
			if (event == 1)
			{
				switch (locationTask.getProviderState())
				{
					case 2:
						Toast.makeText(getActivity(), getString(R.string.getting_loc_provider_out_of_service), Toast.LENGTH_LONG).show();
						break;
					case 1:
						Toast.makeText(getActivity(), getString(R.string.getting_loc_provider_disabled), Toast.LENGTH_LONG).show();
						break;
					// pri default: nichego ne soobschaem
				}
			}
			
			// hotja timout uzhe prishol, no nuzhen dostojnij bestLocPoint, k primeru takoj kak lastKnownLocation ili hotja bi cached location
			if (event == 2 && !bestLocPointEx.isValid())
				bestLocPointEx = LocationHandler.getLastKnownLocPointEx(gct.getAndroidContext());
			
			
			CmnPlaces$IPlaceDesc place = paramPlace.getPlace();
			CmnPlaces$IPlaceDesc dir = paramDir.getPlace();
			
			if (place != null && (EqualsUtils.equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), place) || EqualsUtils.equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), dir))
			&& bestLocPointEx.isValid() && 
			(event == 2 || LocationHandler.isAcceptableLocPointEx(bestLocPointEx, 30 * 1000, 300)))
			{
				findStopPreviews(place, dir, chbGroupByStops.isChecked(), paramDateTime.getDeparture(), paramDateTime.getStartDateTime(), 
						bestLocPointEx.getLocPoint(), true);
				return 1;
			}
			else
				return event == 2 ? 1 : 2;
			
		}	
		// Any other location task id is not handled by this fragment and throws.
		throw new RuntimeException("Not implemented");
	}
	
	
	
	/**
	 * Handles the three place tasks started by onActivityCreated and refreshPlace; any other id
	 * throws.
	 */
	@Override
	public void onTaskCompleted(String taskId, TaskInterfaces$ITaskResult taskResult, Bundle bundle)
	{		
		if (taskId.equals("TASK_GET_PLACE"))
		{
			CmnGroupFunc$GetPlaceDescResult result = (CmnGroupFunc$GetPlaceDescResult) taskResult;
			if (result.isValidResult())
				paramPlace.setPlace(result.getPlaceDesc(), true);
			else
				TaskErrors$TaskError.showToast(gct, taskResult.getError());
		}
		else if (taskId.equals("TASK_BATCH"))
		{
			// Index 0 holds the existence check and index 1 the suggestions, in the order
			// refreshPlace builds the batch.
			TaskCommon$BatchTaskResult r = (TaskCommon$BatchTaskResult) taskResult;
			
			CmnGroupFunc$CheckPoisExistResult res = (CmnGroupFunc$CheckPoisExistResult) r.getResults().get(0);
			
			Set<CmnPlaces$IGroupPoiId> toLoad = new HashSet<CmnPlaces$IGroupPoiId>();
			
			if (res.isValidResult())
			{
				// The ids and the existence flags are parallel lists, so index i of one matches
				// index i of the other.
				for (int i = 0; i < res.getParam().getGroupPoiIds().size(); i++)
					if (!res.getPoisExist().get(i))
						toLoad.add(res.getParam().getGroupPoiIds().get(i));
			} 
			else // on error all checked points count as missing
				toLoad.addAll(res.getParam().getGroupPoiIds());
								
			CmnPlaces$IPlace place = paramPlace.getPlace();
			// A stored group point of interest that no longer exists is cleared first, so the
			// suggestions step below sees an empty field and may refill it.
			if (place != null && place.getPlaceId() instanceof CmnPlaces$IGroupPoiId && toLoad.contains(place.getPlaceId()))
				paramPlace.setPlace(null, true);
			
			onTaskCompleted("TASK_AC_PLACE",  r.getResults().get(1),  bundle);
		}
		else if (taskId.equals("TASK_AC_PLACE"))
		{
			CmnAutocomplete$AcGetSuggestionsResult result = (CmnAutocomplete$AcGetSuggestionsResult) taskResult;
			if (result.isValidResult())
			{
				// Only an empty field is filled, with the first suggestion, so a place the user
				// picked is never replaced.
				if (paramPlace.getPlace() == null && result.getSuggestions().size() > 0)
					paramPlace.setPlace(result.getSuggestions().get(0).getPlaceDesc(), true); // null pointera byt' ne dolzhno, poskol'ku task sozdaet sya tol'ko kogda selectedGroupId ne empty
			}
			else
				TaskErrors$TaskError.showToast(gct, taskResult.getError());
		}
		else throw new RuntimeException("Not implemented");
	}
	
	
	/**
	 * State 0 runs the search at once, clearing the departures action mode first. Any other state
	 * only marks a pending change, which onAcFragmentAnimationFinish replays once. Example:
	 * picking a place in the autocomplete fragment sets state 1, the resulting onPlaceChanged
	 * moves it to 2, and the finish then runs one search.
	 */
	public void onFdParamChange()
	{
		if (fdParamChangeState == 0)
		{
			if (coreFragment instanceof FdDeparturesCoreFragment)
				((FdDeparturesCoreFragment)coreFragment).clearCab();
			preFindStopPreviews(false);
		}
		else 
			fdParamChangeState = 2;
	}
	
	
	
	
	@Override
	public CustomListView getListView() {
		return list;
	}


	@Override
	public BaseMapFragment getOptMapFragment() {
		return mapFragment;
	}


	/**
	 * Shows the loading view in the form header with an optional progress bar and the given text.
	 */
	@Override
	public void setLoadingViewVisible(boolean showProgressBar, CharSequence loadingText) 
	{
		loadingView.setVisibility(View.VISIBLE);
		loadingView.setProgresBarVisible(showProgressBar);
    	loadingView.setText(loadingText);
	}


	@Override
	public void setLoadingViewGone() {
		loadingView.setVisibility(View.GONE);
	}


	@Override
	public void setAdapter(BaseAdapter adapter) {
		list.setAdapter(adapter);
	}



	/**
	 * The adapter is cleared here and the core fragment sets its own later through setAdapter; the
	 * departures spacer header is removed and no item choice mode is used.
	 */
	@Override
	public void setupListViewForPreviews() 
	{
		list.setAdapter(null); // potom ustanovim
		
		list.removeHeaderView(fdDeparturesHeaderDivider);
		
		list.setDividerHeight(list.getResources().getDimensionPixelOffset(R.dimen.card_out_vert_padding_center));
		list.setSelector(R.drawable.list_selector_holo_light_border);
		list.setChoiceMode(ListView.CHOICE_MODE_NONE);
		list.setMultiChoiceModeListener(null);
	}


	/**
	 * Departures use the spacer header and no dividers between rows; as in previews mode, the core
	 * fragment sets the adapter afterwards.
	 */
	@Override
	public void setupListViewForDepartures() 
	{
		list.setAdapter(null); // potom ustanovim
		
		list.addHeaderView(fdDeparturesHeaderDivider, null, false);
		
		list.setDividerHeight(0);
		list.setSelector(R.drawable.list_selector_holo_light_border_hor);
	}


	
	/**
	 * Only the dual-pane layout has the map shadow bar, so its absence marks a single-pane layout.
	 */
	private boolean isSinglePane()
	{
		return mapShadowBar == null;
	}
	
	
	/**
	 * Runs only after at least one search has been counted, with a group selected and timetable
	 * infos loaded. For a group point of interest, when mayBeGroupPoi is set, a batch checks that
	 * the point still exists and fetches suggestions; a running batch for a different point is
	 * cancelled. Otherwise only suggestions are fetched. Nothing starts while a task with the same
	 * tag is running.
	 */
	private void refreshPlace(boolean mayBeGroupPoi)
	{
		CmnClasses$IGroupId selectedGid = gct.getCommonDb().getSelectedGroupId();
		TtClasses$AvailTtInfos aci = gct.getCommonDb().getAvailTtInfos();
		if (gct.getUsageDb().getFdUseCount() > 0 && !selectedGid.isEmpty() && aci != null)
		{			
			final CmnGroupFunc$CheckPoisExistParam checkTask;
			final String taskTag;
			CmnPlaces$IPlace place;
			if (mayBeGroupPoi && (place = paramPlace.getPlace()) != null && place.getPlaceId() instanceof CmnPlaces$IGroupPoiId)
			{
				checkTask = gct.getFactory().createCheckPoisExistParam(gct.getCommonDb().getSelectedGroupId(), ImmutableList.of(((CmnPlaces$IGroupPoiId)place.getPlaceId())));
				if (taskHandler.containsTask("TASK_BATCH"))
				{
					if (!EqualsUtils.itemsEqual(((CmnGroupFunc$CheckPoisExistParam)((TaskCommon$BatchTaskParam)taskHandler.getTask("TASK_BATCH").getParam()).getParams().get(0)).getGroupPoiIds(), checkTask.getGroupPoiIds()))
						taskHandler.cancelTask("TASK_BATCH");
				}
				taskTag = "TASK_BATCH";
			}
			else
			{
				checkTask = null;
				taskTag = "TASK_AC_PLACE";
			}
			
			if (!taskHandler.containsTask(taskTag))
			{
				// The group's timetable idents go into a set to test whether the first matching
				// history place is fresh.
				Set sortedUsedTtIdents = new HashSet(selectedGid.generateTtIdents(aci.getSortedTtIdents()));
				
				CmnAutocomplete$AcGetSuggestionsParam p = gct.getFactory().createAcGetSuggestionsParam(gct.getPlacesDb().createAcAlgId(selectedGid, null), "", LocationUtils.getCurrLocPointOrInvalid(gct.getAndroidContext()), 
					!gct.getPlacesDb().isFirstMatchingHistPlaceFresh(sortedUsedTtIdents), true, gct.getCommonDb().getTtIdentsWithPriority(),
					1, 0);
				
				if (checkTask != null)
					taskHandler.executeTask("TASK_BATCH", new TaskCommon$BatchTaskParam(ImmutableList.of(checkTask, p)), null, true);
				else
					taskHandler.executeTask("TASK_AC_PLACE", p, null, true);
			}
		}
	}
	
					
	/**
	 * Resets the place, the direction and the date-time to their cleared states and collapses the
	 * extra options with animation.
	 */
	private void clearState()
	{
		paramPlace.clearState();
		paramDir.clearState();
		paramDateTime.clearState();
		onParamExpandedChange(false);
	}
	


	/**
	 * Tells whether an autocomplete or pick-on-map request is for the direction (true) or the
	 * place (false). It round-trips through Ac2Fragment and SelectPlaceOnMapActivity and is
	 * serialized as one boolean.
	 */
	public static class AcFragmentData extends ApiBase$ApiParcelable
	{
		public static final ApiBase$ApiCreator<AcFragmentData> CREATOR = new ApiBase$ApiCreator<AcFragmentData>() {
			public AcFragmentData create(ApiDataIO$ApiDataInput in) { return new AcFragmentData(in); }
			public AcFragmentData[] newArray(int size) { return new AcFragmentData[size]; }
		};
		
		private final boolean isDir;
		
		public AcFragmentData(boolean isDir) {
			this.isDir = isDir;
		}
		
		public AcFragmentData(ApiDataIO$ApiDataInput in) {
			this.isDir = in.readBoolean();
		}
		
		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags) {
			out.write(isDir);
		}
		
		public boolean getIsDir() {
			return isDir;
		}
	}
	
	
	/**
	 * The ac2Fragment check keeps a second autocomplete fragment from stacking. It replaces the
	 * activity's root view group and reports back through the AcFragmentTarget callbacks.
	 */
	private void startAcFragment(final boolean isDir)
	{
		BaseActivityCommon$IBaseActivityWithActionBar activity = (BaseActivityCommon$IBaseActivityWithActionBar) getActivity();
		if (activity != null && ac2Fragment == null)
		{
			Ac2Fragment.AcFragmentParam param = new Ac2Fragment.AcFragmentParam(null, getString(isDir ? R.string.direction : R.string.place), !isDir, false, false, new AcFragmentData(isDir));
			
			ac2Fragment = Ac2Fragment.newInstance(param);
			ac2Fragment.setTargetFragment(this, 0);
		
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(activity.getActivityRootViewGroupId(), ac2Fragment, Ac2Fragment.FRAGMENT_TAG);    			
            ft.commit();
		}
	}
	
	
	
	/**
	 * The result comes back to onActivityResult under request code 1000.
	 */
	private void startSelectOnMapActivity(final boolean isDir)
	{		
		if (gct.getCommonDb().getSelectedGroupId().isEmpty())
			ToastUtils.showToastFirstSelectTts(getActivity());
		else
		{
			Intent intent = SelectPlaceOnMapActivity.createIntent(getActivity(), new SelectPlaceOnMapFragment.SelectPlaceOnMapFragmentParam(
					new AcFragmentData(isDir)));
			startActivityForResult(intent, 1000);
		}
	}
	
	
	/**
	 * Clears the results of whichever core fragment type is current; nothing happens when there is
	 * none.
	 */
	private void clearAdapter()
	{
		if (coreFragment instanceof FdPreviewsCoreFragment)
			((FdPreviewsCoreFragment)coreFragment).clearAdapter();
		else if (coreFragment instanceof FdDeparturesCoreFragment)
			((FdDeparturesCoreFragment)coreFragment).clearAdapter();
	}
	
	
	/**
	 * With no current location in either field, any location task is cancelled. Without the fine
	 * location permission, the permission is requested when asked for, and the task is cancelled
	 * until the result arrives. Otherwise a location task starts.
	 */
	private void onCurrentLocSelectedChange(boolean requestPermission)
	{
		if (!(paramPlace.getPlace() instanceof CustomPlaces$CurrentLoc) && !(paramDir.getPlace() instanceof CustomPlaces$CurrentLoc))
			locationHandler.cancelLocationTask("LOC_TASK_GET_CURR_LOCATION");
		else if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			if (getActivity() != null && requestPermission)
				ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
						100);
			locationHandler.cancelLocationTask("LOC_TASK_GET_CURR_LOCATION");
		}
		else
			startGetLocation(true);
	}
	
	
	private void startGetLocation(boolean notifyUser)
	{
		// A new location request replaces any running location task.
		locationHandler.runGetLocation(getActivity(), "LOC_TASK_GET_CURR_LOCATION", null, 3,
					5000, 120 * 1000, 1000, 30, 0, false, notifyUser);
	}
	
	
	
	/**
	 * Without the current location, the search runs at once with an invalid point. With the
	 * current location but no permission, only the location task is cancelled and the search waits
	 * for the permission receiver. Otherwise the loading view shows, the map centers on the last
	 * known point, and the search is left to onGetLocationEvent. isInception forces a reload of
	 * the previews even when the param is unchanged.
	 */
	private void preFindStopPreviews(boolean isInception)
	{
		final CmnPlaces$IPlaceDesc place = paramPlace.getPlace();
		final CmnPlaces$IPlaceDesc dir = paramDir.getPlace();
		boolean groupByStops = chbGroupByStops.isChecked();
		boolean departure = paramDateTime.getDeparture();
		DateTime startDateTime = paramDateTime.getStartDateTime();
		
		// Searching from the current location counts as having seen the my-location tip.
		if (EqualsUtils.equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), place))
			gct.getUsageDb().setDidShowToastFdTipMyLocation(true);
		
		if (!EqualsUtils.equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), place) && !EqualsUtils.equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), dir))
			findStopPreviews(place, dir, groupByStops, departure, startDateTime, LocPoint.INVALID, isInception);
		else if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			locationHandler.cancelLocationTask("LOC_TASK_GET_CURR_LOCATION");
		}
		else
		{
			if (mapFragment != null)
			{
				mapFragment.setPlace(null, false);
				LocPoint cl = LocationUtils.getCurrLocPointOrInvalid(getActivity());
				if (cl.isValid())
					mapFragment.changeCamera(LocationUtils.createLatLng(cl), LocationUtils.DEFAULT_CURR_LOC_ZOOM, true, true, null);
			}
			
			clearAdapter();
			loadingView.setProgresBarVisible(true);
			loadingView.setText(R.string.getting_loc_progress);
			loadingView.setVisibility(View.VISIBLE);
			
			// An existing location task just has its callbacks turned back on; only when that call
			// returns false is a new task started.
			if (!locationHandler.setLocationTaskCallbacksEnabled("LOC_TASK_GET_CURR_LOCATION", true))
				startGetLocation(true);
		}
	}
	
	
	/**
	 * Searches only when a place is set and each field holding the current location has a valid
	 * point. The chosen place's timetable idents are stored as the priority ones, and the map
	 * shows the place or centers on the current point. Then the search goes to the departures or
	 * the previews core fragment.
	 */
	private void findStopPreviews(CmnPlaces$IPlaceDesc place, CmnPlaces$IPlaceDesc dir, boolean groupByStops, boolean departure,
			DateTime startDateTime, LocPoint currLocPoint, boolean isInception)
	{
		
		if (place != null && 
				(!EqualsUtils.equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), place) || !currLocPoint.equals(LocPoint.INVALID)) &&
				(dir == null || !EqualsUtils.equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), dir) || !EqualsUtils.equalsCheckNull(currLocPoint, LocPoint.INVALID)))
		{
			gct.getCommonDb().setTtIdentsWithPriority(place.getTtIdents(gct));
			
			if (mapFragment != null)
			{
				if (!EqualsUtils.equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), place))
					mapFragment.setPlace(place, false);
				else
				{
					mapFragment.setPlace(null, false);
					if (currLocPoint.isValid())
						mapFragment.changeCamera(LocationUtils.createLatLng(currLocPoint), LocationUtils.DEFAULT_CURR_LOC_ZOOM, true, true, null);
				}
			}
			
			// Each search replaces the pending report and restarts the 5 s timer, so only a search
			// that stays unchanged for 5 s is reported.
			gaFdSearchParam = new GaFdSearchParam(place, dir, groupByStops, departure, startDateTime);
			handler.removeCallbacks(onProcessGaFdSearchIfPending);
			handler.postDelayed(onProcessGaFdSearchIfPending, 5000); // 5 sekund
			
			// without grouping by stops, places with flag 1 or 2 go straight to departures
			int flags = place.getPlaceId().getFlags();
			// Example: flags 2 gives 2 & 2 != 0, so with grouping off the search goes to
			// departures; with flags 4 neither bit is set and previews are used.
			if (!groupByStops && ((flags & 1) != 0 || (flags & 2) != 0))
				findDepartures(place, dir, departure, startDateTime, currLocPoint, isInception);
			else
			{	
				// MIN_VALUE_DATE_TIME_UTC stands for now, so the current time is sent in its
				// place; the negated departure flag is passed along with it.
				CmnFindDeparturesAlg$FdGetStopPreviewsParam param = gct.getFactory().createFdGetStopPreviewsParam(
					gct.getFactory().createFdAlgId(gct.getCommonDb().getSelectedGroupId()), place.getPlaceId(), dir == null ? null : dir.getPlaceId(),
					currLocPoint, startDateTime.equals(CmnUtils$CmnConstants.MIN_VALUE_DATE_TIME_UTC) ? new DateTime() : startDateTime, !departure,
					groupByStops, 0);
				
				// reload only when forced or when the param has changed
				if (isInception || !(coreFragment instanceof FdPreviewsCoreFragment) || 
						!EqualsUtils.equalsCheckNull(((FdPreviewsCoreFragment)coreFragment).getParam(), param))
				{
					final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
					// Switching from the departures fragment cancels all tasks of the shared task
					// handler before removing it, so its results cannot reach the new fragment.
					if (coreFragment != null && !(coreFragment instanceof FdPreviewsCoreFragment))
					{	
						taskHandler.cancelAllTasks();
						ft.remove(coreFragment);
						coreFragment = null;
					}
					if (coreFragment == null)
					{
						coreFragment = FdPreviewsCoreFragment.newInstance(false);
						ft.add(coreFragment, CORE_FRAGMENT_TAG);
					}
					
					final FdPreviewsCoreFragment.FdPreviewsCoreFragmentParam cfp = new FdPreviewsCoreFragment.FdPreviewsCoreFragmentParam(param, place.getName(gct), dir != null ? dir.getName(gct) : "",  place);
					// Raising the use count lets refreshPlace run from now on.
					gct.getUsageDb().incFdUseCount();
					((FdPreviewsCoreFragment)coreFragment).setParam(cfp, true);
					
					// The transaction is empty when the previews fragment already existed; a
					// needed commit waits as a pending task while fragments cannot be committed.
					if (!ft.isEmpty())
					{
						if (isReadyToCommitFragments())
							ft.commit();
						else
						{
							addPendingTask(new Runnable() {
								@Override
								public void run() {
									ft.commit();
								}
							});
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * The whole call is retried as a pending task when fragments cannot be committed. The guard
	 * matches findStopPreviews. The param is set, and the use count raised, only when the new
	 * param differs from the fragment's current one, so isInception does not force a reload here.
	 */
	private void findDepartures(final CmnPlaces$IPlaceDesc place, final CmnPlaces$IPlaceDesc dir, final boolean departure,
			final DateTime startDateTime, final LocPoint currLocPoint, final boolean isInception)
	{
		if (!isReadyToCommitFragments())
		{
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					findDepartures(place, dir, departure, startDateTime, currLocPoint, isInception);
				}
			});
		}
		else if (place != null && 
			(!EqualsUtils.equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), place) || !currLocPoint.equals(LocPoint.INVALID)) &&
			(dir == null || !EqualsUtils.equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), dir) || !currLocPoint.equals(LocPoint.INVALID)))
		{
			final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			if (coreFragment != null && !(coreFragment instanceof FdDeparturesCoreFragment))
			{	
				taskHandler.cancelAllTasks();
				ft.remove(coreFragment);
				coreFragment = null;
			}
			if (coreFragment == null)
			{
				coreFragment = FdDeparturesCoreFragment.newInstance();
				ft.add(coreFragment, CORE_FRAGMENT_TAG);
			}
			
			final FdDeparturesCoreFragment c = (FdDeparturesCoreFragment) coreFragment;
			CmnFindDeparturesAlg$FdFindDeparturesParam fdp = gct.getFactory().createFdFindDeparturesParam(
					gct.getFactory().createFdAlgId(gct.getCommonDb().getSelectedGroupId()), place.getPlaceId(), dir == null ? null : dir.getPlaceId(),
					currLocPoint, startDateTime.equals(CmnUtils$CmnConstants.MIN_VALUE_DATE_TIME_UTC) ? new DateTime() : startDateTime, !departure, true, null,
					false);		
			if (!EqualsUtils.equalsCheckNull(c.getParam(), fdp))
			{
				gct.getUsageDb().incFdUseCount();
				
				clearAdapter();
				final FdDeparturesCoreFragment.FdDeparturesCoreFragmentParam cfp = new FdDeparturesCoreFragment.FdDeparturesCoreFragmentParam(fdp, place.getName(gct), dir != null ? dir.getName(gct) : "",  "", place);
				c.setParam(cfp, isInception);
			}
			
			if (!ft.isEmpty())
			{
				if (isReadyToCommitFragments())
					ft.commit();
				else
				{
					addPendingTask(new Runnable() {
						@Override
						public void run() {
							ft.commit();
						}
					});
				}
			}
		}
	}
	
	
			
	/**
	 * The offset runs between 0 and diff = -2 * line_height_large - 5 dp. Example: a 48 px line at
	 * 2x density gives -96 - 10 = -106. Expanding shows the panel first and slides it from -106 to
	 * 0; collapsing slides it from 0 to -106 and hides it at the end. Each frame the evaluator
	 * sets the top margin to the base height minus 5 dp plus the current offset.
	 */
	private void onParamExpandedChange(final boolean isExpanded)
	{
		btnMoreOptions.setImageResource(isExpanded ? R.drawable.ic_collapse_large_white : R.drawable.ic_expand_large_white);
		btnMoreOptions.setContentDescription(getString(isExpanded ? R.string.fj_params_collapse_more_params : R.string.fj_params_expand_more_params));
		
		int diff = btnMoreOptions.getResources().getDimensionPixelSize(R.dimen.line_height_large) * -2 - ViewUtils.getPixelsFromDp(btnMoreOptions.getContext(), 5);
		
		if (paramExpandAnim != null)
		{
			paramExpandAnim.cancel();
			paramExpandAnim = null;
		}
		
		paramExpandAnim = ValueAnimator.ofObject(new IntEvaluator() {
			@SuppressLint("NewApi")
			@Override
			public Integer evaluate(float fraction, Integer startValue, Integer endValue) 
			{
				int anValue = super.evaluate(fraction, startValue, endValue);
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) paramExpanded.getLayoutParams();
				mlp.topMargin = paramBase.getHeight() - ViewUtils.getPixelsFromDp(paramBase.getContext(), 5) + anValue;
				paramExpanded.setLayoutParams(mlp);
				return anValue;
			}
		}, isExpanded ? diff : 0, isExpanded ? 0 : diff).setDuration(AnimationUtils.getShortAnimTime(btnMoreOptions.getContext()));
		
		// While expanded, the center background sits below the expanded panel so it covers both
		// rows.
		if (isExpanded)
		{
			paramExpanded.setVisibility(View.VISIBLE);
			refreshBtnMoreOptionsColor();
			
			((RelativeLayout.LayoutParams)paramBgCenter.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.param_expanded); 
			paramBgCenter.requestLayout();	
		}
		else
		{
			// Cancelling an animator also delivers onAnimationEnd, so a collapse that is cancelled
			// midway still hides the panel and resets the background rule.
			paramExpandAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) 
				{
					super.onAnimationEnd(animation);
					paramExpanded.setVisibility(View.GONE);
					refreshBtnMoreOptionsColor();
					
					((RelativeLayout.LayoutParams)paramBgCenter.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.param_base);
					paramBgCenter.requestLayout();	
				}
			});
		}
		
		// Clears the field once this animation ends or is cancelled, so later calls and onStop see
		// no running animation.
		paramExpandAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) 
			{
				super.onAnimationEnd(animation);
				paramExpandAnim = null;
			}
		});
		
		paramExpandAnim.start();
	}
	
	
	private void refreshBtnMoreOptionsColor()
	{
		// expanded: light color; collapsed: orange when a direction is set, light otherwise
		if (paramExpanded.getVisibility() == View.VISIBLE)
			btnMoreOptions.setImageColor(btnMoreOptions.getResources().getColor(R.color.ic_color_light));
		else 
		{
			// When collapsed, orange shows that a direction is set even though its field is
			// hidden.
			boolean dirIsNull = paramDir.getPlace() == null;
			btnMoreOptions.setImageColor(btnMoreOptions.getResources().getColor(dirIsNull ? R.color.ic_color_light : R.color.orange));
		}
	}
	
	
	
	private void showToastFdTipMyLocationIfCan()
	{
	}
	
	
	
	
	
	/**
	 * Start-up input for newInstance. save writes the fields in the same order the stream
	 * constructor reads them, and the place id is written with its name so its concrete type can
	 * be read back.
	 */
	public static class FdPreviewFragmentParam extends ApiBase$ApiParcelable 
	{
		public static final ApiBase$ApiCreator<FdPreviewFragmentParam> CREATOR = new ApiBase$ApiCreator<FdPreviewFragmentParam>() {
			public FdPreviewFragmentParam create(ApiDataIO$ApiDataInput in) { return new FdPreviewFragmentParam(in); }
			public FdPreviewFragmentParam[] newArray(int size) { return new FdPreviewFragmentParam[size]; }
		};
		
		private final CmnPlaces$IPlaceId placeId;
		private final LocPoint currentLocPoint;
		private final DateTime startDateTime;
		
		public FdPreviewFragmentParam(CmnPlaces$IPlaceId placeId, LocPoint currentLocPoint, DateTime startDateTime)
		{
			this.placeId = placeId;
			this.currentLocPoint = currentLocPoint;
			this.startDateTime = startDateTime;
		}
		
		public FdPreviewFragmentParam(ApiDataIO$ApiDataInput in)
		{
			placeId = in.readParcelableWithName();
			currentLocPoint = in.readObject(LocPoint.CREATOR);
			startDateTime = in.readDateTime();
		}
		
		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags) 
		{
			out.writeWithName(placeId, flags);
			out.write(currentLocPoint, flags);
			out.write(startDateTime);
		}
				
		public CmnPlaces$IPlaceId getPlaceId() {
			return placeId;
		}	
		public LocPoint getCurrentLocPoint() {
			return currentLocPoint;
		}
		public DateTime getStartDateTime() {
			return startDateTime;
		}
	}
									
									
	
	/**
	 * Fragment state kept across recreation; save and the stream constructor use the same field
	 * order: group toggle, scroll position, timestamp.
	 */
	public static class SavedState extends ApiBase$ApiParcelable 
	{
		public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>() {
			public SavedState create(ApiDataIO$ApiDataInput in) { return new SavedState(in); }
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};
		
		final boolean groupByStops;
		final int scrollPosition;
		final long sessionTimeStamp; // t.e. SystemClock.elapsedRealtime()
		
		public SavedState(boolean groupByStops, int scrollPosition, long sessionTimeStamp)
		{
			this.groupByStops = groupByStops;
			this.scrollPosition = scrollPosition;
			this.sessionTimeStamp = sessionTimeStamp;
		}
		
		public SavedState(ApiDataIO$ApiDataInput in)
		{
			groupByStops = in.readBoolean();
			scrollPosition = in.readInt();
			sessionTimeStamp = in.readLong();
		}
		
		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags) 
		{
			out.write(groupByStops);
			out.write(scrollPosition);
			out.write(sessionTimeStamp);
		}
				
		public int getScrollPosition() {
			return scrollPosition;
		}
		public long getSessionTimeStamp() {
			return sessionTimeStamp;
		}
	}
	
	
	/**
	 * Immutable snapshot of one search's form values, taken when the search starts and reported
	 * later by onProcessGaFdSearchIfPending.
	 */
	private static class GaFdSearchParam
	{
		public final CmnPlaces$IPlaceDesc place;
		public final CmnPlaces$IPlaceDesc dir;
		public final boolean groupByStops;
		public final boolean departures;
		public final DateTime startDateTime;
		
		public GaFdSearchParam(CmnPlaces$IPlaceDesc place, CmnPlaces$IPlaceDesc dir, boolean groupByStops, boolean departures, 
				DateTime startDateTime)
		{
			this.place = place;
			this.dir = dir;
			this.groupByStops = groupByStops;
			this.departures = departures;
			this.startDateTime = startDateTime;
		}
	}



	/**
	 * On exit with a picked place, the state moves to 1 before the field is set, so the resulting
	 * change waits until the animation finishes; a pending 2 is kept. In single pane, the toolbar
	 * and the list slide up by the target field's top so the field lines up with the autocomplete
	 * input. The list is made taller by the same amount so no gap shows at the bottom. Example: a
	 * field top of 200 px gives a list height +200 and a translation to -200.
	 */
	@Override
	public void onAcFragmentAnimationStart(boolean isEnter, ArrayList<Animator> animators, ApiBase$IApiParcelable data, CmnPlaces$IPlaceDesc place) 
	{
		BaseActivityCommon$IBaseActivityWithActionBar activity = (BaseActivityCommon$IBaseActivityWithActionBar) getActivity();
		if (activity != null)
		{
			activity.setActionBarAndContentFrameVisibility(true);
			final AcFragmentData acfData = (AcFragmentData) data;
			if (!isEnter && place != null)
			{
				if (fdParamChangeState != 2)
					fdParamChangeState = 1;
				if (!acfData.getIsDir())
					paramPlace.setPlace(place, true);
				else
					paramDir.setPlace(place, true);
			}
				
			if (list != null && isSinglePane())
			{
				Toolbar actionToolBar = activity.getActionToolBar();
				int contentHeight = list.getHeight();
				
				// A height of 0 means the list is not laid out yet, so the slide is skipped.
				if (contentHeight != 0)
				{
					activity.setActionBarShadowVisibility(false);
					activity.getActivityRootViewGroup().setClipChildren(false);
					activity.getActivityContentFrame().setClipChildren(false);
					
					View targetView = acfData.getIsDir() ? paramDir : paramPlace;
					targetView.getDrawingRect(tmpRect);
					activity.getActivityRootViewGroup().offsetDescendantRectToMyCoords(targetView, tmpRect); 
						
					int targetViewTop = tmpRect.top;
					
					list.getLayoutParams().height = contentHeight + targetViewTop;
					list.requestLayout();
					
					if (isEnter)
					{	
						{
							ObjectAnimator anim = ObjectAnimator.ofFloat(actionToolBar, View.TRANSLATION_Y, -targetViewTop);
							AnimationUtils.withAddedLayerEnablingListener(anim, actionToolBar);
							animators.add(anim);
						}
						{
							ObjectAnimator anim = ObjectAnimator.ofFloat(list, View.TRANSLATION_Y, -targetViewTop);
							AnimationUtils.withAddedLayerEnablingListener(anim, list);
							animators.add(anim);	 
						}
					}
					else
					{
						{
							ObjectAnimator anim = ObjectAnimator.ofFloat(actionToolBar, View.TRANSLATION_Y, -targetViewTop, 0);
							AnimationUtils.withAddedLayerEnablingListener(anim, actionToolBar);
							animators.add(anim);
						}
						{
							ObjectAnimator anim = ObjectAnimator.ofFloat(list, View.TRANSLATION_Y, -targetViewTop, 0);
							AnimationUtils.withAddedLayerEnablingListener(anim, list);
							animators.add(anim);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Undoes the slide from the animation start and restores clipping and the action bar; the
	 * action bar stays hidden while the autocomplete fragment is shown. On exit, the pending
	 * analytics are flushed and the autocomplete fragment is removed, then a deferred form change
	 * is replayed once. A request to pick on the map opens the map screen for the same field.
	 */
	@Override
	public void onAcFragmentAnimationFinish(boolean isEnter, boolean startSelectOnMap, ApiBase$IApiParcelable data)
	{
		BaseActivityCommon$IBaseActivityWithActionBar activity = (BaseActivityCommon$IBaseActivityWithActionBar) getActivity();
		if (activity != null && list != null)
		{
			activity.setActionBarAndContentFrameVisibility(!isEnter);
			activity.setActionBarShadowVisibility(true);
			activity.getActivityRootViewGroup().setClipChildren(true);
			activity.getActivityContentFrame().setClipChildren(true);
			
			activity.getActionToolBar().setTranslationY(0);
			
			list.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			list.requestLayout();
			list.setTranslationY(0);
			
			if (!isEnter && ac2Fragment != null)
			{
				onProcessGaFdSearchIfPending.run();
				
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(ac2Fragment);
				ft.commit();
				ac2Fragment = null;
			}
			
			boolean doOnFdParamChange = false;
			if (fdParamChangeState != 0)
			{
				// Only state 2 means a change arrived during the animation; state 1 alone needs no
				// search.
				doOnFdParamChange = fdParamChangeState == 2;
				fdParamChangeState = 0;
			}
			
			if (doOnFdParamChange)
				onFdParamChange();
			
			if (startSelectOnMap)
				startSelectOnMapActivity(((AcFragmentData)data).getIsDir());
		}
	}
	
}
