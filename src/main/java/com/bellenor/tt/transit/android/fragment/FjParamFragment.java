/*
 * Builds and drives the journey-search form: a path of place groups (start, optional vias,
 * destination), a date/time row, a collapsible panel of extra options, and a three-tab pager below
 * it. In the dual-pane layout it also hosts a map fragment. Tapping a place opens either the
 * autocomplete fragment or the map-selection activity. Each carries an AcFragmentData snapshot of
 * the path shape, and the returned place is applied only if that shape is unchanged. Place changes
 * start named autocomplete tasks on the shared task handler. onTaskCompleted stores the resulting
 * suggestions and pushes path info to the map. The base class reads and writes the form through
 * the overridden accessors and calls onFindJourneys to open the result screen.
 */
package com.bellenor.tt.transit.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataInputStreamWrp;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.Exceptions$NotImplementedException;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon$BatchTaskParam;
import com.bellenor.liban.task.TaskCommon$BatchTaskResult;
import com.bellenor.liban.task.TaskErrors$TaskError;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.ActivityUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.liban.view.Common$OnPaddingChangedListener;
import com.bellenor.liban.view.PaddedLinearLayout;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcGetSuggestionsParam;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcGetSuggestionsResult;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcSuggestion;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjFindJourneysParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$CheckPoisExistParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$CheckPoisExistResult;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.FjResultActivity;
import com.bellenor.tt.transit.android.activity.SelectPlaceOnMapActivity;
import com.bellenor.tt.transit.android.activity.base.BaseActivityCommon$IBaseActivityWithActionBar;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjExtParams;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjParam;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjPathInfo;
import com.bellenor.tt.transit.android.common.FjCommonClasses$PlaceGroup;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.TtClasses$AvailTtInfos;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.dialog.DatePickerDialog;
import com.bellenor.tt.transit.android.utils.AnimationUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ToastUtils;
import com.bellenor.tt.transit.android.view.ColoredImageButton;
import com.bellenor.tt.transit.android.view.FjParamExpanded;
import com.bellenor.tt.transit.android.view.FjParamPath;
import com.bellenor.tt.transit.android.view.ParamDateTime;
import com.bellenor.tt.transit.android.view.ParamPlaceBase;
import com.bellenor.tt.transit.android.view.ParamPlaceGroup;
import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import com.bellenor.liban.dialog.PromptDialog;

/**
 * Concrete form for the base fragment. The listener interfaces let the map, the autocomplete
 * fragment, the task handler and the date dialog call back into it, and all of them assume the
 * views bound in onCreateView are present.
 */
public class FjParamFragment extends FjParamBaseFragment implements TaskInterfaces$ITaskResultListener, BaseMapFragment.OnFullScreenChangedListener, Ac2Fragment.AcFragmentTarget, DatePickerDialog.OnDatePickerDialogDoneListener
{
	/**
	 * Used as this fragment's tag, as the Bundle key for SavedState, and as the log tag.
	 */
	public static final String FRAGMENT_TAG = FjParamFragment.class.getName();
	
	/**
	 * onActivityResult matches this code to route map-selection results; any other code goes to
	 * the superclass.
	 */
	private static final int REQUEST_CODE_SELECT_PLACE_ON_MAP = 1000;
	
	private View leftColumn;
	private ScrollView scrollView;
	private ViewGroup scrollViewChild;
	/**
	 * Scratch rectangle shared by refreshPagerHeight and onAcFragmentAnimationStart, so its
	 * contents are only meaningful right after one of them fills it.
	 */
	private final Rect tmpRect = new Rect();
	private PaddedLinearLayout paramBase;
	private FjParamPath paramPath;
	private ParamDateTime paramDateTime;
	private FjParamExpanded paramExpanded;
	private View fjParamBgCenter;
	private ColoredImageButton btnMoreOptions;
	/**
	 * At most one expand/collapse animator exists at a time; it is null when idle, and
	 * onParamExpandedChange and onStop both cancel it before dropping it.
	 */
	private ValueAnimator paramExpandAnim = null;
	private ImageButton btnFindJourneys;
	private View rootPager;
	/**
	 * Content heights reported by the pager pages, indexed by page position 0..2, matching the
	 * Adapter's three pages; refreshPagerHeight reads the entry for the current page.
	 */
	private final int[] pagerChildHeights = new int[3];
	private PagerSlidingTabStrip indicator;
	private ViewPager pager;
	private Adapter pagerAdapter;
	/**
	 * Non-null only while a scroll-up-then-shrink animation is running; its target height lets
	 * refreshPagerHeight skip restarting an animation that already heads to the same height.
	 */
	private AnimatorWrp pagerVertScrollAnim = null;
		
	private GlobalContext gct;
	private TaskHandler taskHandler;
	
	/**
	 * Kept as an empty list rather than null so onSaveInstanceState can always write it; replaced
	 * only through setSuggestionsFrom.
	 */
	private ImmutableList<CmnPlaces$IPlaceDesc> suggestionsFrom = ImmutableList.of();
	private ImmutableList<CmnPlaces$IPlaceDesc> suggestionsTo = ImmutableList.of();
	
	/**
	 * The autocomplete overlay. It is looked up by tag in onActivityCreated so that an instance
	 * surviving recreation is still known, and it is removed once the closing animation finishes.
	 */
	private Ac2Fragment ac2Fragment;

	/**
	 * Arguments are built by the base class, so FjParamBaseFragment can read the same param back
	 * after recreation.
	 */
	public static FjParamFragment newInstance(FjParamBaseFragmentParam param)
	{
		FjParamFragment fragment = new FjParamFragment();
		FragmentUtils.setArguments(fragment, FjParamBaseFragment.createArguments(param));
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The shared-preferences db chooses between two layouts. Whether the inflated tree
		// contains left_column later decides isSinglePane, and through it whether a map fragment
		// is created.
		View v = inflater.inflate(GlobalContext.get().getSharedPrefDb().getLayoutWithOptMapRid(R.layout.fj_param_fragment_1, R.layout.fj_param_fragment_2), null);
		
		leftColumn = v.findViewById(R.id.left_column);
		scrollView = (ScrollView)v.findViewById(R.id.scroll_view);
		scrollViewChild = (ViewGroup)v.findViewById(R.id.scroll_view_child);
		paramBase = (PaddedLinearLayout)v.findViewById(R.id.param_base);
		paramPath = (FjParamPath)v.findViewById(R.id.param_path);
		paramDateTime = (ParamDateTime)v.findViewById(R.id.param_date_time);
		paramExpanded = (FjParamExpanded)v.findViewById(R.id.param_expanded);
		fjParamBgCenter = v.findViewById(R.id.fj_param_bg_center);
		btnMoreOptions = (ColoredImageButton)v.findViewById(R.id.btn_more_options);
		btnFindJourneys = (ImageButton)v.findViewById(R.id.btn_find_journeys);
		this.rootPager = v.findViewById(R.id.root_pager);
		this.indicator = (PagerSlidingTabStrip)v.findViewById(R.id.indicator);
		this.pager = (ViewPager)v.findViewById(R.id.pager);
		
		// Keeps the expanded panel's top margin at paramBase's height minus 5dp so the panel tucks
		// 5dp under the base. For example, a 200px base at density 2 gives 190px. The margin is
		// written only when it differs, because requesting layout on every pass would retrigger
		// this listener endlessly.
		paramBase.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
            public void onGlobalLayout()
            {
            	if (paramBase != null && paramBase.getHeight() > 0)
            	{
	            	ViewGroup.MarginLayoutParams exMargin = (ViewGroup.MarginLayoutParams)paramExpanded.getLayoutParams();
	            	
	            	int newTopMargin = paramBase.getHeight() - ViewUtils.getPixelsFromDp(paramBase.getContext(), 5);
	            	
	            	if (exMargin.topMargin != newTopMargin)
	            	{
	            		exMargin.setMargins(exMargin.leftMargin, newTopMargin, exMargin.rightMargin, exMargin.bottomMargin);
	            		paramExpanded.requestLayout();
	            	}
            	}
            }
        });
		
		// Every layout of the scroll view recomputes the pager height without animation, so size
		// changes from rotation or the keyboard apply at once.
		Runnable r = new Runnable() { @Override public void run() { refreshPagerHeight(false); } };
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            public void onGlobalLayout()
            {
                r.run();
            }
        });
        
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		gct = GlobalContext.get(getActivity());
		
		// Tasks run on the view model's handler. refreshPlaceFrom and refreshPlaceTo query it by
		// task name so they never start a second task under a name that is still running.
		BaseViewModel vm = BaseViewModel.loadFor(this);
		this.taskHandler = vm.getTaskHandler();
		
		this.pagerAdapter = new Adapter();
		this.ac2Fragment = (Ac2Fragment)getFragmentManager().findFragmentByTag(Ac2Fragment.FRAGMENT_TAG);
		
		pager.setAdapter(pagerAdapter);
		indicator.setViewPager(pager);
		
		// The tab saved in onStop is always 0, 1 or 2; any other stored value throws rather than
		// being silently mapped.
		int tab = gct.getUsageDb().getFjParamTab();
		switch(tab)
		{
			case 0: pager.setCurrentItem(0); break;
			case 1: pager.setCurrentItem(1); break;
			case 2: pager.setCurrentItem(2); break;
			default: throw new Exceptions$NotImplementedException();
		}
		
		// Registered on the tab strip, which receives the pager's page changes after setViewPager.
		// Selecting a page resizes the pager, with animation, to that page's reported height.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override public void onPageSelected(int position)
			{
				refreshPagerHeight(true);
			}
			
			// empty
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override public void onPageScrollStateChanged(int state) { }
		});
		
		// In single pane, any map fragment left from a dual-pane configuration is removed. In dual
		// pane, one is created if missing and this fragment subscribes to its full-screen changes.
		if (getMapFragment() == null)
		{
			final FjParamMapFragment mapFragmentFinal;
			FragmentManager fragmentManager = getChildFragmentManager();
			FjParamMapFragment mapFragment = (FjParamMapFragment)fragmentManager.findFragmentByTag(FjParamMapFragment.FRAGMENT_TAG);
			if (isSinglePane())
			{
				if (mapFragment != null)
				{
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.remove(mapFragment);
					fragmentTransaction.commit();
					setMapFragment(null);
				}
				
				mapFragmentFinal = null;
			}
			else
			{
				if (mapFragment == null)
				{
					mapFragment = FjParamMapFragment.newInstance(getActivity(), 1, false);
					mapFragmentFinal = mapFragment;
					// The replace transaction is queued through addPendingTask rather than
					// committed here. setMapFragment stores the instance immediately, so
					// getMapFragment is non-null for the listener registration below.
					addPendingTask(new Runnable(){
						@Override public void run()
						{
							FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
							fragmentTransaction.replace(R.id.map_outer_frame, mapFragmentFinal, FjParamMapFragment.FRAGMENT_TAG);
				    		fragmentTransaction.commit();
						}});
		    		setMapFragment(mapFragmentFinal);
				}
				setMapFragment(mapFragment);
				
				getMapFragment().setOnFullScreenChangedListener(this);
			}
		}
		
		// When paramBase's padding changes, both buttons are shifted by the new padding plus a
		// fixed dimension, so they stay aligned with the padded content.
		paramBase.setOnPaddingChangedListener(new Common$OnPaddingChangedListener()
		{
			@Override
			public void onPaddingChanged(int newPaddingLeft, int newPaddingTop, int newPaddingRight, int newPaddingBottom)
			{
				ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)btnFindJourneys.getLayoutParams();
				marginLayoutParams.rightMargin = newPaddingRight + btnFindJourneys.getResources().getDimensionPixelOffset(R.dimen.dp39);
				btnFindJourneys.requestLayout();
				
				marginLayoutParams = (ViewGroup.MarginLayoutParams)btnMoreOptions.getLayoutParams();
				marginLayoutParams.leftMargin = newPaddingLeft + btnMoreOptions.getResources().getDimensionPixelOffset(R.dimen.btn_expand_hor_padding_negative);
				btnMoreOptions.requestLayout();
			}
		});
		
		paramPath.setFjParamPathCallbacks(new FjParamPath.FjParamPathCallbacks()
		{
			@Override
			public void onPlaceClick(ParamPlaceBase v, FjParamPath pathView, int placeGroupInd, int placeInGroupInd, int clickActionType, boolean isPlaceOfInterchange)
			{
				// Without a selected group there is nothing to search, so both click types only
				// show a toast.
				if (gct.getCommonDb().getSelectedGroupId().isEmpty())
				{
					ToastUtils.showToastFirstSelectTts(getActivity());
				}
				else
				{
					// 0 - click on text starts autocomplete, 1 - click on icon selects place on map
					switch (clickActionType)
					{
						case 0:
							startAcFragment(v, placeGroupInd, placeInGroupInd, isPlaceOfInterchange);
							break;
							
						case 1:
							// The shape snapshot travels to the map activity and back, where
							// onActivityResult checks it before applying the chosen place.
							startSelectOnMapActivity(createAcFragmentData(placeGroupInd, placeInGroupInd, isPlaceOfInterchange));
							break;
					}
				}
			}

			@Override
			public void onPathPlaceChanged(FjParamPath pathView, int placeGroupInd, int placeInGroupInd, CmnPlaces$IPlaceDesc newPlaceDesc, CmnPlaces$IPlaceDesc oldPlaceDesc)
		    {
				// Group 0 is the start and the last group is the destination. For a new start, the
				// old start's timetable idents are pushed to priority, and the destination is
				// cleared when that call reports true. A destination equal to the old start's id
				// is replaced with the new start. Destination suggestions are then refreshed.
				if (placeGroupInd == 0)
				{
					if (setTtIdentsWithPriority(true, (oldPlaceDesc != null) ? oldPlaceDesc.getTtIdents(gct) : ImmutableList.of()))
						setPlaceTo(null, 0, false, false);
					
					CmnPlaces$IPlace placeTo = paramPath.getPlaceTo(0);
					if (oldPlaceDesc != null && placeTo != null && EqualsUtils.equalsCheckNull(placeTo.getPlaceId(), oldPlaceDesc.getPlaceId()))
						paramPath.setPlaceTo(newPlaceDesc, 0, false, false);
					
					refreshPlaceTo();
				}
				else if (placeGroupInd == pathView.getPlaceGroupCount() - 1)
				{
					// The mirror case for a new destination. The priority idents are updated but
					// the start is never cleared, and start suggestions are refreshed without a
					// POI check or a destination refresh.
					setTtIdentsWithPriority(false, (oldPlaceDesc != null) ? oldPlaceDesc.getTtIdents(gct) : ImmutableList.of());
					
					CmnPlaces$IPlace placeFrom = paramPath.getPlaceFrom(0);
					if (oldPlaceDesc != null && placeFrom != null && EqualsUtils.equalsCheckNull(placeFrom.getPlaceId(), oldPlaceDesc.getPlaceId()))
						paramPath.setPlaceFrom(newPlaceDesc, 0, false, false);
					
					refreshPlaceFrom(false, false);
				}
				
				// Runs for via changes too, so the map always shows the current path.
				onPathChanged(false);
			}

			@Override
			public void onFjParamPathCurrentLocSelectedChange(FjParamPath pathView, boolean isSelected)
			{
				FjParamFragment.this.onCurrentLocSelectedChange(isSelected);
			}

			@Override
			public void onPlaceViaRemoved(FjParamPath pathView, ParamPlaceGroup viaView)
			{
				onPathChanged(false);
			}
		});
		
		paramDateTime.setOnBtnDateTimeClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog opens with the form's current date/time and departure-or-arrival
				// choice.
				onShowDateTimeDialog(paramDateTime.getStartDateTime(), paramDateTime.getDeparture());
			}
		});
		
		paramExpanded.setOnChbNoInterchangesCheckChangedListener(new FjParamExpanded.OnChbNoInterchangesCheckChangedListener()
		{
			@Override
			public void onChbNoInterchangesCheckChanged(boolean isChecked)
			{
				// Checking forces max interchanges to 0. Unchecking resets to -1 only when the
				// current limit is at most 0, so a positive limit from advanced settings survives.
				// For example, a limit of 3 stays 3 on uncheck, while 0 becomes -1.
				FjCommonClasses$FjExtParams extParams = getFjExtParams();
				if (isChecked || extParams.getGroupAlgParams().getMaxInterchanges() <= 0)
				{
					FjCommonClasses$FjExtParams newParams = extParams.clone(extParams.getGroupAlgParams().cloneWtMaxInterchanges(isChecked ? 0 : -1));
					setFjExtParams(newParams);
				}
			}
		});
		
		paramExpanded.setOnBtnAddViaClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gct.getAnalytics().sendEvent("FjParam", "OnTap:AddVia", "", 0);
				
				paramPath.addVia();
			}
		});
		
		paramExpanded.setOnBtnAdvSettingsClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gct.getAnalytics().sendEvent("FjParam", "OnTap:OpenExtParams", "", 0);
				
				onShowExtParamActivity();
			}
		});
		
		btnMoreOptions.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The analytics value is 1 when the tap expands the panel and 0 when it collapses
				// it.
				gct.getAnalytics().sendEvent("FjParam", "OnTap:ExpToggle", "", (paramExpanded.getVisibility() == View.VISIBLE) ? 0 : 1);
				
				onParamExpandedChange(paramExpanded.getVisibility() != View.VISIBLE);
			}
		});
		
		btnFindJourneys.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
  		    {
				gct.getAnalytics().sendEvent("FjParam", "OnTap:Search", "", 0);
				
				onPreFindJourneys();
  		    }
  	    });
		
		// Restores what onSaveInstanceState wrote under FRAGMENT_TAG. The suggestion setters may
		// still ignore the lists if their usage conditions are not met.
		if (savedInstanceState != null)
		{
			SavedState savedState = savedInstanceState.getParcelable(FRAGMENT_TAG);
			
			setSuggestionsFrom(savedState.suggestionsFrom);
			setSuggestionsTo(savedState.suggestionsTo);
			paramExpanded.setNoInterchanges(savedState.isNoInterchanges);
		}
		
		this.refreshBtnMoreOptionsColor();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			// Only a non-null result is applied. The place goes back to its original indexes only
			// if the group count and the place count of that group still match the snapshot,
			// because a via added or removed meanwhile would shift the indexes. The result code is
			// not inspected.
			case REQUEST_CODE_SELECT_PLACE_ON_MAP:
				SelectPlaceOnMapFragment.SelectPlaceOnMapFragmentResult result = (SelectPlaceOnMapFragment.SelectPlaceOnMapFragmentResult)ActivityUtils.getResultParcelable(intent);
				if (result != null)
				{
					AcFragmentData acFragmentData = (AcFragmentData)result.getParam().getData();
					if (paramPath.getPlaceGroupCount() == acFragmentData.getPlaceCount() && paramPath.getPlaceCountAt(acFragmentData.getPlaceGroupInd()) == acFragmentData.getPlacesInGroupCount())
						paramPath.setPlace(result.getPlace(), acFragmentData.getPlaceGroupInd(), acFragmentData.getPlaceInGroupInd(), acFragmentData.getPlaceOfInterchange(), true, false);
				}
				break;
				
			default:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Alternative places are offered only once there is at least one history place and at
		// least one completed search.
		paramPath.setCanShowAlts(gct.getPlacesDb().getHistPlacesCount() > 0 && gct.getUsageDb().getFjUseCount() > 0);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		gct.getAnalytics().sendScreenNameIfAny("FjParam");
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		int currItem = pager.getCurrentItem();
		// Stores the tab as 0, 1 or 2; any page index other than 0 or 1 is stored as 2.
		gct.getUsageDb().setFjParamTab(currItem == 0 ? 0 : (currItem == 1 ? 1 : 2));
		
		// On Android, cancel() still fires onAnimationEnd. A running collapse therefore still sets
		// the panel GONE, and a pending pager shrink still applies its height, before the
		// references are dropped.
		if (paramExpandAnim != null)
		{
			paramExpandAnim.cancel();
			paramExpandAnim = null;
		}
		
		if (pagerVertScrollAnim != null)
		{
			pagerVertScrollAnim.animator.cancel();
			pagerVertScrollAnim = null;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The no-interchanges flag is saved from the checkbox, not from the ext params, and is
		// restored into the checkbox.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(suggestionsFrom, suggestionsTo, paramExpanded.isNoInterchanges()));
	}	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fj_param_fragment_menu, menu);
		
		// The map menu item is hidden and disabled when the resource flag turns it off for this
		// build.
		if (!getResources().getBoolean(R.bool.main_menu_map_enabled))
		{
			MenuItem showOnMap = menu.findItem(R.id.show_on_map);
			showOnMap.setEnabled(false);
			showOnMap.setVisible(false);
		}
		
		// Outside production mode, the debug item is shown only if the cache file exists in the
		// app's private files. A failure of that check is logged and leaves the item hidden.
		if (!gct.getAppIsInProductionMode())
		{
			MenuItem loadTaskCache = menu.findItem(R.id.load_task_cache);
			if (loadTaskCache != null)
			{
				boolean exists = false;
				try { exists = getActivity().getFileStreamPath("TaskCacheParams.obj").exists(); }
				catch (Exception e) { LogUtils.e(FRAGMENT_TAG, "Exception while checking if file TaskCacheParams.obj exists", e); }
				
				loadTaskCache.setVisible(exists);
				loadTaskCache.setEnabled(exists);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.show_on_map:
				gct.getAnalytics().sendEvent("FjParam", "OnTap:ShowOnMap", "", 0);
			
				// The base class decides what opening the map view means.
				onStartFjParamBaseFragment(true);
				return true;
				
			case R.id.clear_history:
				gct.getAnalytics().sendEvent("FjParam", "OnTap:ClearHist", "", 0);
			
				// The confirmation comes back through onPromptDialogDone, which matches this same
				// tag string; the target fragment routes the answer here.
				final String DIALOG_CLEAR_HISTORY = "DIALOG_CLEAR_HISTORY";
				PromptDialog pd = PromptDialog.show(getFragmentManager(), null, null, DIALOG_CLEAR_HISTORY,
						"", getString(R.string.fj_params_clear_history_prompt), true, true, true, null);
				pd.setTargetFragment(FjParamFragment.this, 0);
				return true;
				
			case R.id.load_task_cache:
				{
					try
					{
						// Reads a named list of parcelables from the cache file. Each
						// find-journeys param gets a label and a result-activity intent, and other
						// entries are skipped. Any exception, including a missing file or a
						// malformed list, is logged and the menu tap still counts as handled.
						ApiDataIO$ApiDataInputStreamWrp stream = new ApiDataIO$ApiDataInputStreamWrp(new DataInputStream(new BufferedInputStream(getActivity().openFileInput("TaskCacheParams.obj"))));
						try
						{
							ImmutableList<ApiBase$IApiParcelable> list = stream.readImmutableListWithNames();
							LogUtils.d(FRAGMENT_TAG, "read " + list.size() + " params");
							
							final ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
							final ArrayList<Intent> intents = new ArrayList<Intent>();
							for (ApiBase$IApiParcelable p : list)
							{
								if (p instanceof CmnFindJourneysAlg$FjFindJourneysParam)
								{
									CmnFindJourneysAlg$FjFindJourneysParam cp = (CmnFindJourneysAlg$FjFindJourneysParam)p;
									CmnFindJourneysAlg$FjCommonParams cpCommonParams = cp.getCommonParams();
									
									// The label is the first place of the first group, an arrow,
									// the first place of the last group, then the formatted start
									// date/time appended directly.
									labels.add("Fj: " + cpCommonParams.getPath().get(0).getPlaces().get(0).toString() + " -> " + cpCommonParams.getPath().get(cpCommonParams.getPath().size() - 1).getPlaces().get(0).toString() + TimeAndDistanceUtils.getDateTimeToString(getActivity(), cpCommonParams.getStartDateTime()));
									// Mirrors the path as lists of place-id strings, one inner
									// list per place group, to give the result screen display
									// names.
									ImmutableList.Builder<ImmutableList<String>> pathWtNames = ImmutableList.builder();
									for (CmnFindJourneysAlg$FjPlaceList x : cpCommonParams.getPath())
									{
										ImmutableList.Builder<String> placeNames = ImmutableList.builder();
										for (CmnPlaces$IPlaceId y : x.getPlaces())
											placeNames.add(y.toString());
										pathWtNames.add(placeNames.build());
									}
									
									// Cached searches open with an empty snapshot stack and a
									// default location computed without a map fragment.
									intents.add(FjResultActivity.createIntent(getActivity(), SnapshotsDb.SnapshotsStack.EMPTY, new FjResultActivity.FjResulActivityParam(cp, pathWtNames.build(), LocationUtils.getDefLocWithZoom(getActivity(), null), true)));
								}
							}
							
							new AlertDialog.Builder(getActivity())
							.setItems(labels.toArray(new CharSequence[labels.size()]), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// labels and intents are filled in the same loop, so a dialog
									// index selects the matching intent.
									startActivity(intents.get(which));
								}
							})
							.create().show();
						}
						finally
						{
							stream.close();
						}
					}
					catch (Exception e)
					{
						LogUtils.e(FRAGMENT_TAG, "Exception while loading TaskCacheParams.obj", e);
					}
					
					return true;
				}
			
			case R.id.set_license_to:
			{
				// Debug-only date picker; its answer arrives in onDatePickerDialogDone because
				// this fragment is set as the target.
				DatePickerDialog dialog = DatePickerDialog.newInstance("Set license to", new DateMidnight());
				dialog.show(getFragmentManager(), "DIALOG_SET_LICENSE_TO");
				dialog.setTargetFragment(this, 0);
				
				return true;
			}
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public ScrollView getScrollView()
	{
		return this.scrollView;
	}
	
	@Override
	public void onFullScreenChanged(BaseMapFragment mapFragment, int oldState, int newState)
	{
		final Resources res = getResources();
		
		// Any state other than 2 shows the left column and adds its width to the map's left
		// padding. State 2 hides the column and adds no extra padding. The other three paddings
		// are fixed dimensions.
		boolean expand = newState != 2;
		int leftColumnVisibility = expand ? View.VISIBLE : View.GONE;
		int leftPadding = expand ? res.getDimensionPixelSize(R.dimen.dual_pane_left_width) : 0;

		mapFragment.setMapPaddings(leftPadding + res.getDimensionPixelOffset(R.dimen.dp28), res.getDimensionPixelOffset(R.dimen.dp48), res.getDimensionPixelOffset(R.dimen.dp28), res.getDimensionPixelOffset(R.dimen.dp48));
		
		// The column visibility is animated only on a real state change; a repeated state applies
		// it directly and sets up the full-screen button at once.
		if (oldState != newState)
			com.bellenor.tt.transit.android.utils.ViewUtils.changeLeftColumnVisibility(mapFragment, leftColumn, leftColumnVisibility, new Runnable() { @Override public void run() { mapFragment.setupBtnFullScreen(true, leftPadding); }});
		else
		{
			leftColumn.setVisibility(leftColumnVisibility);
			mapFragment.setupBtnFullScreen(true, leftPadding);
		}
	}
	
	protected void onPathChanged(boolean resetPlaceTo)
	{
		// Passing true skips the map update entirely. Otherwise the map is put into state 1 and
		// redrawn with the current path.
		if (!resetPlaceTo && getMapFragment() != null)
		{
			getMapFragment().setFullScreenState(1, true);
			getMapFragment().setPathInfo(paramPath.createPathInfo(), false);
		}
	}

	@Override
	public void onTaskCompleted(String taskName, TaskInterfaces$ITaskResult result, Bundle taskData)
	{
		// The batch holds results in the order refreshPlaceFrom built it: index 0 is the POI check
		// and index 1 is the autocomplete. The autocomplete result re-enters this method as a
		// plain start-place result with the same taskData, so the refresh-destination flag is
		// kept.
		if (taskName.equals("TASK_BATCH"))
		{
			TaskCommon$BatchTaskResult batchTaskResult = (TaskCommon$BatchTaskResult)result;
			setCheckPoisExistResult((CmnGroupFunc$CheckPoisExistResult)batchTaskResult.getResults().get(0));
			onTaskCompleted("TASK_AC_PLACE_FROM", batchTaskResult.getResults().get(1), taskData);
		}
		else if (taskName.equals("TASK_AC_PLACE_FROM"))
		{
			CmnAutocomplete$AcGetSuggestionsResult taskResult = (CmnAutocomplete$AcGetSuggestionsResult)result;
			if (taskResult.isValidResult())
			{
				ImmutableList.Builder<CmnPlaces$IPlaceDesc> sl = ImmutableList.builder();
				for (CmnAutocomplete$AcSuggestion s : taskResult.getSuggestions())
					sl.add(s.getPlaceDesc());					
				
				setSuggestionsFrom(sl.build());
				
				// When the flag is set, destination suggestions are fetched next and that task's
				// completion updates the map. Otherwise the map is updated now. Task names not
				// handled here throw.
				if (taskData.getBoolean("BUNDLE_REFRESH_PLACE_TO_TOO"))
					refreshPlaceTo();
				else
					onPathChanged(false);
			}
			else
				TaskErrors$TaskError.showToast(gct, result.getError());
		}
		else if (taskName.equals("TASK_AC_PLACE_TO"))
		{
			CmnAutocomplete$AcGetSuggestionsResult taskResult = (CmnAutocomplete$AcGetSuggestionsResult)result;
			if (taskResult.isValidResult())
			{
				ImmutableList.Builder<CmnPlaces$IPlaceDesc> sl = ImmutableList.builder();
				for (CmnAutocomplete$AcSuggestion s : taskResult.getSuggestions())
					sl.add(s.getPlaceDesc());					
				
				setSuggestionsTo(sl.build());
				onPathChanged(false);
			}
			else
				TaskErrors$TaskError.showToast(gct, result.getError());
		}
		else
			throw new RuntimeException("Not implemented");
	}
	
	@Override
	protected FjCommonClasses$FjExtParams getFjExtParamsComplete()
	{
		FjCommonClasses$FjExtParams fjExtParams = super.getFjExtParamsComplete();
		
		// Reconciles the stored limit with the checkbox. A limit of 2 with the box checked becomes
		// 0, and 0 with the box unchecked becomes -1. A limit of 2 with the box unchecked already
		// agrees and is returned unchanged.
		if ((fjExtParams.getGroupAlgParams().getMaxInterchanges() == 0) != paramExpanded.isNoInterchanges())
		{
			fjExtParams = fjExtParams.clone(fjExtParams.getGroupAlgParams().cloneWtMaxInterchanges(paramExpanded.isNoInterchanges() ? 0 : -1));	
		}
		
		return fjExtParams;
	}
	
	/**
	 * This override and the following accessors are the base class's only view of the form; each
	 * forwards directly to paramPath or paramDateTime.
	 */
	@Override
	protected FjCommonClasses$FjPathInfo createPathInfo()
	{
		return paramPath.createPathInfo();
	}
	
	@Override
	protected int getPlaceGroupCount()
	{
		return paramPath.getPlaceGroupCount();
	}
	
	@Override
	protected int getPlaceCountAt(int placeGroupInd)
	{
		return paramPath.getPlaceCountAt(placeGroupInd);
	}
	
	@Override
	protected CmnPlaces$IPlaceDesc getPlaceAt(int placeGroupInd, int placeInGroupInd)
	{
		return paramPath.getPlaceAt(placeGroupInd, placeInGroupInd);
	}
	
	@Override
	protected boolean isPlaceOfInterchangeAt(int placeGroupInd)
	{
		return paramPath.isPlaceOfInterchangeAt(placeGroupInd);
	}
	
	@Override
	protected boolean isCurrentLocSelected()
	{
		return paramPath.containsCurrentLoc();
	}
	
	@Override
	protected boolean isDeparture()
	{
		return paramDateTime.getDeparture();
	}
	
	@Override
	protected DateTime getStartDateTime()
	{
		return paramDateTime.getStartDateTime();
	}

	@Override
	protected void setPathInfo(FjCommonClasses$FjPathInfo pathInfo, boolean resetPlaceTo)
	{
		paramPath.setPathInfo(pathInfo, resetPlaceTo);
	}
	
	@Override
	protected void setDeparture(boolean departure)
	{
		paramDateTime.setDeparture(departure);
	}

	@Override
	protected void setPlace(CmnPlaces$IPlaceDesc placeDesc, int placeGroupInd, int placeInGroupInd, boolean isPlaceOfInterchange, boolean refreshPlaceToIfFrom, boolean refreshPlaceFromIfTo)
	{
		paramPath.setPlace(placeDesc, placeGroupInd, placeInGroupInd, isPlaceOfInterchange, refreshPlaceToIfFrom, refreshPlaceFromIfTo);
	}
	
	@Override
	protected void setPlaceGroup(FjCommonClasses$PlaceGroup placeGroup, int placeGroupInd, boolean isPlaceOfInterchange, boolean refreshComplete)
	{
		paramPath.setPlaceGroup(placeGroup, placeGroupInd, isPlaceOfInterchange, refreshComplete);
	}
	
	@Override
	protected void addVia(CmnPlaces$IPlaceDesc placeDesc, boolean isPlaceOfInterchange, boolean refreshComplete)
	{
		// The new via lands in the group just before the destination, at index count minus 2. With
		// a start, one via and a destination, that is index 1.
		paramPath.addVia();
		paramPath.setPlace(placeDesc, paramPath.getPlaceGroupCount() - 2, 0, isPlaceOfInterchange, refreshComplete, false);
	}
	
	@Override
	protected void removeVia(CmnPlaces$IPlaceDesc placeDesc)
	{
		// Vias are removed by place id, not by position.
		paramPath.removeVia(placeDesc.getPlaceId());
	}

	@Override
	protected void setStartDateTime(DateTime startDateTime)
	{
		paramDateTime.setStartDateTime(startDateTime);
	}

	@Override
	protected void onClearState()
	{
		paramPath.clearState();
		paramDateTime.clearState();
		paramExpanded.clearState();		
		// Clearing also collapses the extra-options panel, with animation.
		this.onParamExpandedChange(false);
	}
	
	@Override
	protected void onCheckAndRefreshPath(boolean checkPois)
	{
		// A path check refreshes start suggestions and, through the task's data flag, destination
		// suggestions as well.
		refreshPlaceFrom(checkPois, true);
	}
	
	@Override
	protected void onUserPlaceChanged()
	{
		paramPath.fixUserPlaces(gct.getPlacesDb());
	}
	
	@Override
	protected void onRefreshCurrDateTime()
	{
		paramDateTime.refreshCurrentDateTime();
	}

	@Override
	protected void onFindJourneys(FjCommonClasses$FjParam fjParam, CmnClasses$IGroupId selectedGroupId, LocPoint currLoc)
	{
		// The hosting activity must implement ISnapshotsActivity. The result screen gets the
		// parent stack extended with a snapshot of the current screen.
		SnapshotsDb.ISnapshotsActivity snapshotsActivity = (SnapshotsDb.ISnapshotsActivity)getActivity();
		
		// The default location uses the map fragment when there is one, which is only in dual
		// pane.
		Intent intent = FjResultActivity.createIntent(getActivity(), snapshotsActivity.getParentStack().cloneWith(snapshotsActivity.createSnapshot()),
				new FjResultActivity.FjResulActivityParam(fjParam.createFjFindJourneysParam(gct, selectedGroupId, currLoc, gct.canIgnoreLicenseNow(), true),
						fjParam.getPathInfo().generatePlaceNames(gct), LocationUtils.getDefLocWithZoom(getActivity(), getMapFragment()),
						true));
		startActivity(intent);
	}
	
	@Override
	public void onPromptDialogDone(String dialogTag, boolean isCancelled, Bundle extras)
	{
		if (dialogTag.equals("DIALOG_CLEAR_HISTORY"))
		{
			// A confirmed clear wipes both search history and history places, then reloads
			// suggestions without a POI check, including destination suggestions.
			if (!isCancelled)
			{
				gct.getFjParamsDb().clearHistory();
				gct.getPlacesDb().clearHistPlaces();
				
				refreshPlaceFrom(false, true);
			}
		}
		else
			super.onPromptDialogDone(dialogTag, isCancelled, extras);
	}
	
	@Override
	protected void onFjExtParamsChanges(FjCommonClasses$FjExtParams fjParams)
	{
		super.onFjExtParamsChanges(fjParams);
		
		// The checks cover calls that can arrive before onCreateView has bound the views.
		if (btnMoreOptions != null)
			refreshBtnMoreOptionsColor();
		
		if (paramExpanded != null)
			paramExpanded.setNoInterchanges(fjParams.getGroupAlgParams().getMaxInterchanges() == 0);
	}
	
	private void startAcFragment(ParamPlaceBase v, int placeGroupInd, int placeInGroupInd, boolean placeOfInterchange)
	{
		BaseActivityCommon$IBaseActivityWithActionBar a = (BaseActivityCommon$IBaseActivityWithActionBar)getActivity();
		if (a != null)
		{
			// A second tap while the autocomplete fragment is already attached does nothing, so
			// overlays never stack.
			if (getFragmentManager().findFragmentByTag(Ac2Fragment.FRAGMENT_TAG) == null)
			{
				// The start place's id is passed only when the destination is being edited and a
				// start is set; otherwise the id is null.
				CmnPlaces$IPlaceId placeFromId =
					placeGroupInd == paramPath.getPlaceGroupCount() - 1 && paramPath.getPlaceFrom(0) != null ? paramPath.getPlaceFrom(0).getPlaceId() :
					null;
				
				// The hint follows the group's role: first group start, last group end, and any
				// middle group interchange or via depending on the flag.
				int hintRid =
					placeGroupInd == 0 ? R.string.start_place :
					placeGroupInd == paramPath.getPlaceGroupCount() - 1 ? R.string.end_place :
					placeOfInterchange ? R.string.interchange_place :
					R.string.via_place;
				
				Ac2Fragment.AcFragmentParam param = new Ac2Fragment.AcFragmentParam(
		        		placeFromId, getString(hintRid), placeGroupInd == 0, false, false,
		            	createAcFragmentData(placeGroupInd, placeInGroupInd, placeOfInterchange));
				
				ac2Fragment = Ac2Fragment.newInstance(param);
				ac2Fragment.setTargetFragment(this, 0);
				
			    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			    // The autocomplete fragment replaces the activity's root view group, covering the
			    // whole form rather than a region of it.
			    fragmentTransaction.replace(a.getActivityRootViewGroupId(), ac2Fragment, Ac2Fragment.FRAGMENT_TAG);
			    fragmentTransaction.commit();
			}
		}
	}
	
	private void startSelectOnMapActivity(AcFragmentData acFragmentData)
	{
		// The shape snapshot rides inside the map activity's param and returns with its result.
		Intent intent = SelectPlaceOnMapActivity.createIntent(getActivity(), new SelectPlaceOnMapFragment.SelectPlaceOnMapFragmentParam(acFragmentData));
		startActivityForResult(intent, REQUEST_CODE_SELECT_PLACE_ON_MAP);
	}
	
	@Override
	public void onAcFragmentAnimationStart(boolean isReturning, ArrayList<Animator> animations, ApiBase$IApiParcelable acFragmentData, CmnPlaces$IPlaceDesc newSelectedPlaceDesc)
	{
		BaseActivityCommon$IBaseActivityWithActionBar activity = (BaseActivityCommon$IBaseActivityWithActionBar)getActivity();
		if (activity == null)
			return;
		
		activity.setActionBarAndContentFrameVisibility(true);
		
		final AcFragmentData acFragmentDataFinal = (AcFragmentData)acFragmentData;
		// A selected place is applied only when isReturning is false, and only if the path shape
		// still matches the snapshot taken when the autocomplete opened.
		if (!isReturning && newSelectedPlaceDesc != null)
		{
			if (paramPath.getPlaceGroupCount() == acFragmentDataFinal.getPlaceCount() && paramPath.getPlaceCountAt(acFragmentDataFinal.getPlaceGroupInd()) == acFragmentDataFinal.getPlacesInGroupCount())
				paramPath.setPlace(newSelectedPlaceDesc, acFragmentDataFinal.getPlaceGroupInd(), acFragmentDataFinal.getPlaceInGroupInd(), acFragmentDataFinal.getPlaceOfInterchange(), true, false);
		}
		
		// In dual pane, or without a scroll view, the place is applied but no transition animators
		// are added.
		if (scrollView == null || !isSinglePane())
			return;
		
		Toolbar actionToolBar = activity.getActionToolBar();
		final int scrollViewHeight = scrollView.getHeight();
		// A zero height means the form has not been laid out yet, so no geometry can be measured
		// and no animators are added.
		if (scrollViewHeight != 0)
		{
			activity.setActionBarShadowVisibility(false);
			
			// Clipping is disabled so the translated toolbar and scroll view can draw outside
			// their parents during the transition; onAcFragmentAnimationFinish turns it back on.
			activity.getActivityRootViewGroup().setClipChildren(false);
			activity.getActivityContentFrame().setClipChildren(false);
			
			LinearLayout placeView = paramPath.getPlaceViewAt(acFragmentDataFinal.getPlaceGroupInd(), acFragmentDataFinal.getPlaceInGroupInd());
			placeView.getDrawingRect(tmpRect);
			activity.getActivityRootViewGroup().offsetDescendantRectToMyCoords(placeView, tmpRect);
			// The tapped row's top in root coordinates becomes the slide distance. For a row at
			// 300px in a 1000px scroll view, the scroll view grows to 1300px so no gap shows at
			// its bottom, and the toolbar and scroll view slide by -300px.
			int tmpTopDiff = tmpRect.top;
			fjParamBgCenter.getDrawingRect(tmpRect); 
			activity.getActivityRootViewGroup().offsetDescendantRectToMyCoords(fjParamBgCenter, tmpRect);
			
			scrollView.getLayoutParams().height = scrollViewHeight + tmpTopDiff;
			scrollView.requestLayout();
			// The centre background is stretched, and the pager pulled up by a negative margin of
			// the same size, so both stay aligned while everything is offset.
			fjParamBgCenter.getLayoutParams().height = tmpRect.bottom + tmpTopDiff + fjParamBgCenter.getHeight();
			fjParamBgCenter.requestLayout();
			
			ViewGroup.MarginLayoutParams marginLayoutParams = ((ViewGroup.MarginLayoutParams)rootPager.getLayoutParams());
			marginLayoutParams.topMargin = -(tmpRect.bottom + tmpTopDiff);
			rootPager.requestLayout();
			
			// With isReturning true, the views move from rest to the offset and the pager drops
			// half the scroll view height while fading out. With false, every animator runs back
			// from those values to rest.
			if (isReturning)
			{
				{ ObjectAnimator anim = ObjectAnimator.ofFloat(actionToolBar, View.TRANSLATION_Y, new float[] { -tmpTopDiff }); AnimationUtils.withAddedLayerEnablingListener(anim, actionToolBar); animations.add(anim); }
				{ ObjectAnimator anim = ObjectAnimator.ofFloat(scrollView, View.TRANSLATION_Y, new float[] { -tmpTopDiff }); AnimationUtils.withAddedLayerEnablingListener(anim, scrollView); animations.add(anim); }
				{ ObjectAnimator anim = ObjectAnimator.ofFloat(rootPager, View.TRANSLATION_Y, new float[] { scrollViewHeight / 2 }); AnimationUtils.withAddedLayerEnablingListener(anim, rootPager); animations.add(anim); }
				animations.add(ObjectAnimator.ofFloat(rootPager, View.ALPHA, new float[] { 0 }));
			}
			else
			{
				{ ObjectAnimator anim = ObjectAnimator.ofFloat(actionToolBar, View.TRANSLATION_Y, new float[] { -tmpTopDiff, 0 }); AnimationUtils.withAddedLayerEnablingListener(anim, actionToolBar); animations.add(anim); }
				{ ObjectAnimator anim = ObjectAnimator.ofFloat(scrollView, View.TRANSLATION_Y, new float[] { -tmpTopDiff, 0 }); AnimationUtils.withAddedLayerEnablingListener(anim, scrollView); animations.add(anim); }
				{ ObjectAnimator anim = ObjectAnimator.ofFloat(rootPager, View.TRANSLATION_Y, new float[] { scrollViewHeight / 2, 0 }); AnimationUtils.withAddedLayerEnablingListener(anim, rootPager); animations.add(anim); }
				animations.add(ObjectAnimator.ofFloat(rootPager, View.ALPHA, new float[] { 0, 1 }));
			}
		}
	}

	@Override
	public void onAcFragmentAnimationFinish(boolean isReturning, boolean startSelectPlaceOnMapActivity, ApiBase$IApiParcelable acFragmentData)
	{
		BaseActivityCommon$IBaseActivityWithActionBar activity = (BaseActivityCommon$IBaseActivityWithActionBar)getActivity();
		if (activity == null || scrollView == null)
			return;
		
		// Every temporary change from the animation start is undone here: clipping, toolbar
		// offset, scroll view and background heights, pager margin, translation and alpha. When
		// isReturning is true, the action bar and content frame are also hidden.
		activity.setActionBarAndContentFrameVisibility(!isReturning);
		activity.setActionBarShadowVisibility(true);
		
		activity.getActivityRootViewGroup().setClipChildren(true);
		activity.getActivityContentFrame().setClipChildren(true);
		
		activity.getActionToolBar().setTranslationY(0);
		
		scrollView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		scrollView.requestLayout();
		fjParamBgCenter.getLayoutParams().height = fjParamBgCenter.getResources().getDimensionPixelSize(R.dimen.line_height_large);
		fjParamBgCenter.requestLayout();
		
		ViewGroup.MarginLayoutParams marginLayoutParams = ((ViewGroup.MarginLayoutParams)rootPager.getLayoutParams());

		marginLayoutParams.topMargin = 0;
		rootPager.requestLayout();
		
		scrollView.setTranslationY(0);
		rootPager.setTranslationY(0);
		rootPager.setAlpha(1);
		
		// Only the closing transition removes the autocomplete fragment.
		if (!isReturning)
		{
			if (ac2Fragment != null)
			{
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
	            transaction.remove(ac2Fragment);
	            transaction.commit();
			}
		}
		
		// Opening the map selection waits until the autocomplete transition has finished, so the
		// two screens do not overlap.
		if (startSelectPlaceOnMapActivity)
			startSelectOnMapActivity((AcFragmentData)acFragmentData);
	}
	
	@Override
	public void onDatePickerDialogDone(DateMidnight dm, boolean canceled)
	{
		// Only a confirmed date is applied; a cancelled dialog changes nothing.
		if (!canceled)
			gct.setLicenseToEzrideTest(dm);
	}
	
	private boolean isSinglePane()
	{
		// The single-pane layout lacks left_column, so its absence is the pane test.
		return leftColumn == null;
	}
	
	private AcFragmentData createAcFragmentData(int placeGroupInd, int placeInGroupInd, boolean placeOfInterchange)
	{
		// Records the group count, the group index, the place count in that group and the place
		// index. For example, editing the only place of group 1 in a three-group path gives (3, 1,
		// 1, 0, flag); if a via is removed meanwhile, the count 2 no longer matches and the
		// returned place is dropped.
		return new AcFragmentData(paramPath.getPlaceGroupCount(), placeGroupInd, paramPath.getPlaceCountAt(placeGroupInd), placeInGroupInd, placeOfInterchange);
	}
	
	private void setSuggestionsFrom(ImmutableList<CmnPlaces$IPlaceDesc> suggestions)
	{
		// Suggestions are ignored until the user has tapped a place button and has run at least
		// one search; until then the stored list stays as it was.
		if (!gct.getUsageDb().getUserDidClickOnBtnPlace() || gct.getUsageDb().getFjUseCount() <= 0)
			return;
		
		this.suggestionsFrom = (suggestions == null) ? ImmutableList.<CmnPlaces$IPlaceDesc>of() : suggestions;
		paramPath.setSuggestionsPlaceFrom(suggestions);
	}
	
	private void setSuggestionsTo(ImmutableList<CmnPlaces$IPlaceDesc> suggestions)
	{
		if (!gct.getUsageDb().getUserDidClickOnBtnPlace() || gct.getUsageDb().getFjUseCount() <= 0)
			return;
		
		this.suggestionsTo = (suggestions == null) ? ImmutableList.<CmnPlaces$IPlaceDesc>of() : suggestions;
		paramPath.setSuggestionsPlaceTo(suggestions);
	}
	
	private void refreshPlaceFrom(boolean checkPoisExistIfNeeded, boolean refreshPlaceToToo)
	{
		TtClasses$AvailTtInfos availTtInfos = gct.getCommonDb().getAvailTtInfos();
		CmnClasses$IGroupId selectedGroupId = gct.getCommonDb().getSelectedGroupId();
		// Without available timetable info or a selected group there is nothing to query.
		if (availTtInfos == null || selectedGroupId.isEmpty())
			return;
		
		String taskName = null;
    	CmnGroupFunc$CheckPoisExistParam checkPoisExistParam = null;
    	// When a POI check is needed, it is batched with the autocomplete under TASK_BATCH. A
    	// running batch for different POI ids is cancelled, while one for the same ids is left
    	// running and the containsTask check below returns early.
    	if (checkPoisExistIfNeeded)
    	{
    		checkPoisExistParam = createCheckPoisExistParamIfNeeded();
    		if (checkPoisExistParam != null)
    		{
	    		taskName = "TASK_BATCH";
	        	if (taskHandler.containsTask(taskName))
	        	{
	        		TaskCommon$BatchTaskParam taskParam = (TaskCommon$BatchTaskParam)taskHandler.getTask(taskName).getParam();
	        		if (!EqualsUtils.itemsEqual(((CmnGroupFunc$CheckPoisExistParam)taskParam.getParams().get(0)).getGroupPoiIds(), checkPoisExistParam.getGroupPoiIds()))
	        			taskHandler.cancelTask(taskName);
	        	}
    		}
    	}
    	// With no check needed, a plain start-place autocomplete runs instead.
    	if (checkPoisExistParam == null)
    		taskName = "TASK_AC_PLACE_FROM";
    	
    	if (taskHandler.containsTask(taskName))
    		return;
    	
    	// These timetable idents only feed the freshness test: the fourth argument is true only
    	// when the first matching history place is not fresh for them.
    	HashSet ttIdents = new HashSet<>(selectedGroupId.generateTtIdents(availTtInfos.getSortedTtIdents()));
    	
		CmnPlaces$IPlaceId placeToId = null;
		// The start-place suggestion algorithm id depends on the current destination, so it is
		// included when set.
		if (paramPath.getPlaceTo(0) != null)
			placeToId = paramPath.getPlaceTo(0).getPlaceId();
		
    	CmnAutocomplete$AcGetSuggestionsParam acParam = gct.getFactory().createAcGetSuggestionsParam(
        		gct.getPlacesDb().createAcAlgId(selectedGroupId, placeToId),
        		"",
        		LocationUtils.getCurrLocPointOrInvalid(gct.getAndroidContext()),
        		!gct.getPlacesDb().isFirstMatchingHistPlaceFresh(ttIdents),
        		true, gct.getCommonDb().getTtIdentsWithPriority(), 2, 0);
    	
    	Bundle taskData = new Bundle();
    	// The flag rides in the task data to onTaskCompleted, which then chains the destination
    	// refresh.
    	taskData.putBoolean("BUNDLE_REFRESH_PLACE_TO_TOO", refreshPlaceToToo);
    	
    	if (checkPoisExistParam != null)
        	taskHandler.executeTask(taskName, new TaskCommon$BatchTaskParam(ImmutableList.of(checkPoisExistParam, acParam)), taskData, true);
        else
    		taskHandler.executeTask(taskName, acParam, taskData, true);
	}
	
	private void refreshPlaceTo()
	{
		CmnClasses$IGroupId selectedGroupId = gct.getCommonDb().getSelectedGroupId();
		// A running destination task blocks a new one, so rapid changes coalesce into the request
		// already in flight.
		if (selectedGroupId.isEmpty() || taskHandler.containsTask("TASK_AC_PLACE_TO"))
			return;
		
		// Destination suggestions are keyed on the current start place, or on none when the start
		// is empty.
		CmnPlaces$IPlaceId placeFromId =
				(paramPath.getPlaceFrom(0) != null) ?
				paramPath.getPlaceFrom(0).getPlaceId() :
				null;

    	CmnAutocomplete$AcGetSuggestionsParam acParam = gct.getFactory().createAcGetSuggestionsParam(
        		gct.getPlacesDb().createAcAlgId(selectedGroupId, placeFromId),
        		"", LocationUtils.getCurrLocPointOrInvalid(gct.getAndroidContext()),
        		false, true, gct.getCommonDb().getTtIdentsWithPriority(), 2, 0);
    	
    	// No task data is needed, because the destination branch of onTaskCompleted reads none.
    	taskHandler.executeTask("TASK_AC_PLACE_TO", acParam, null, true);
	}
	
	public void fillForm(FjCommonClasses$FjParam fjParam, boolean updatePath)
	{
		// Restores path, date/time and the no-interchanges checkbox from a stored param; the
		// checkbox is checked only for a limit of exactly 0.
		paramPath.setPathInfo(fjParam.getPathInfo(), updatePath);
		paramDateTime.setDepartureStartDateTime(fjParam.getDeparture(), fjParam.getStartDateTime());
		paramExpanded.setNoInterchanges(fjParam.getExtParams().getGroupAlgParams().getMaxInterchanges() == 0);
	}
	
	private void onParamExpandedChange(boolean isExpanded)
	{
		paramPath.setExpanded(isExpanded);
		
		btnMoreOptions.setImageResource(isExpanded ? R.drawable.ic_collapse_large_white : R.drawable.ic_expand_large_white);
		btnMoreOptions.setContentDescription(getString(isExpanded ? R.string.fj_params_collapse_more_params : R.string.fj_params_expand_more_params));
		
		// The collapsed offset is minus two large line heights minus 5dp. At density 2 with a 48dp
		// line height, that is -96*2 - 10 = -202px, so expanding animates -202 to 0 and collapsing
		// animates 0 to -202.
		final int collapsedHeight = -2 * getResources().getDimensionPixelSize(R.dimen.line_height_large) - ViewUtils.getPixelsFromDp(paramPath.getContext(), 5);
		
		// Cancelling runs the old animator's end listeners first. A half-finished collapse
		// therefore completes its GONE step before an expansion below makes the panel visible
		// again.
		if (paramExpandAnim != null)
		{
			paramExpandAnim.cancel();
			paramExpandAnim = null;
		}
		
        paramExpandAnim = ValueAnimator.ofObject(new IntEvaluator()
        {
        	@Override @SuppressLint("NewApi")
        	public Integer evaluate(float fraction, Integer startValue, Integer endValue)
            {
        		int retVal = super.evaluate(fraction, startValue, endValue);
        		
        		ViewGroup.MarginLayoutParams exMargin = (ViewGroup.MarginLayoutParams)paramExpanded.getLayoutParams();
        		// Each animation frame recomputes the panel's top margin from paramBase's current
        		// height, using the same 5dp overlap as the layout listener, plus the animated
        		// offset.
        		exMargin.topMargin = paramBase.getHeight() - ViewUtils.getPixelsFromDp(paramBase.getContext(), 5) + retVal;
        		paramExpanded.setLayoutParams(exMargin);
        		
            	return retVal;
            }
        }, isExpanded ? collapsedHeight : 0, isExpanded ? 0 : collapsedHeight);
        paramExpandAnim.setDuration(AnimationUtils.getShortAnimTime(paramPath.getContext()));
        
        // Expanding shows the panel and anchors the background below it immediately. Collapsing
        // hides the panel and re-anchors the background under paramBase only when the animation
        // ends, so the panel stays visible while it slides away.
        if (isExpanded)
        {
        	paramExpanded.setVisibility(View.VISIBLE);
        	refreshBtnMoreOptionsColor();
        	
        	RelativeLayout.LayoutParams flp = (RelativeLayout.LayoutParams)fjParamBgCenter.getLayoutParams();
        	flp.addRule(RelativeLayout.BELOW, R.id.param_expanded);
        	fjParamBgCenter.requestLayout();
        }
        else
        {
        	paramExpandAnim.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                	super.onAnimationEnd(animation);
                	paramExpanded.setVisibility(View.GONE);
                	refreshBtnMoreOptionsColor();
                	
                	RelativeLayout.LayoutParams flp = (RelativeLayout.LayoutParams)fjParamBgCenter.getLayoutParams();
                	flp.addRule(RelativeLayout.BELOW, R.id.param_base);
                	fjParamBgCenter.requestLayout();
                }
            });
        }
        
        // Clears the field once the animator ends, so a later call or onStop does not cancel a
        // finished animator.
        paramExpandAnim.addListener(new AnimatorListenerAdapter()
        {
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
		FjCommonClasses$FjExtParams fjExtParams = getFjExtParams();
		if (fjExtParams == null || paramExpanded == null || gct == null || getContext() == null)
			return;
		
		// A limit of 0 is treated as the default -1 here, because the checkbox already shows it;
		// the settings comparison then covers only the other params.
		if (fjExtParams.getGroupAlgParams().getMaxInterchanges() == 0)
			fjExtParams = fjExtParams.clone(fjExtParams.getGroupAlgParams().cloneWtMaxInterchanges(-1));
		
		// While collapsed, the more-options button turns orange if the checkbox is set or any
		// other param differs from the defaults. While expanded, the checkbox is visible, so only
		// the settings icon marks non-default params.
		if (paramExpanded.getVisibility() != View.VISIBLE)
		{
			boolean isChanged = paramExpanded.isNoInterchanges() || !fjExtParams.isEqualTo(gct.getCommonDb().getDefaultFjExtParams());
			btnMoreOptions.setImageColor(getResources().getColor(isChanged ? R.color.orange: R.color.ic_color_light));
			paramExpanded.getIconSettings().setImageColor(getResources().getColor(R.color.ic_color_light));
		}
		else
		{
			boolean isDefault = fjExtParams.isEqualTo(gct.getCommonDb().getDefaultFjExtParams());
			btnMoreOptions.setImageColor(getResources().getColor(R.color.ic_color_light));
			paramExpanded.getIconSettings().setImageColor(getResources().getColor(isDefault ? R.color.ic_color_light : R.color.orange));
		}
	}
	
	/**
	 * Three pages, whose positions index pagerChildHeights and the tab stored in the usage db.
	 * Each page receives its position, the same index onPagerChildHeightChanged takes.
	 */
	private class Adapter extends FragmentPagerAdapter
	{
		public Adapter()
		{
			super(getChildFragmentManager());
	    }

		@Override
	    public Fragment getItem(int position)
	    {
		    switch (position)
		    {
		    	case 0: return FjParamFromToFragment.newInstance(position);
		    	case 1: return FjParamFavHistFragment.newInstance(false, position);
		    	case 2: return FjParamFavHistFragment.newInstance(true, position);
		    	default: throw new Exceptions$NotImplementedException();
		    }
	    }
		
		@Override
		public CharSequence getPageTitle(int position)
		{
	       switch (position)
	       {
		       case 0: return getString(R.string.fj_params_from_to);
		       case 1: return getString(R.string.fj_params_history);
		       case 2: return getString(R.string.fj_params_favorite);
		       default: throw new Exceptions$NotImplementedException();
	       }
	    }
	    
	    @Override
	    public int getCount()
	    {
	        return 3;
	    }
    }
	
	/**
	 * The position must be 0..2. A height report from a page that is not current still triggers a
	 * refresh, which then measures the current page.
	 */
	public void onPagerChildHeightChanged(int position, int newHeight)
	{
		this.pagerChildHeights[position] = newHeight;
		refreshPagerHeight(true);
	}
	
	public void scrollToStart()
	{
		scrollView.fullScroll(ScrollView.FOCUS_UP);
	}
	
	@SuppressLint("NewApi")
	private void refreshPagerHeight(boolean animate)
	{
		int currPage = pager.getCurrentItem();
		int scrollViewHeight = scrollView.getHeight();
		pager.getDrawingRect(tmpRect);
		scrollViewChild.offsetDescendantRectToMyCoords(pager, tmpRect);
		
		int pagerTop = tmpRect.top;

		// A page index of -1, an unmeasured scroll view, or a pager not yet positioned inside the
		// scroll content means there is nothing to size yet.
		if (currPage < 0 || scrollViewHeight <= 0 || pagerTop <= 0)
			return;
		
		int newPagerHeight = Math.max(pager.getResources().getDimensionPixelSize(R.dimen.line_height_large), Math.max(pagerChildHeights[currPage], scrollViewHeight - pagerTop));
		
		if (pager.getHeight() == newPagerHeight)
			return;
		if (pagerVertScrollAnim != null && pagerVertScrollAnim.finalPagerHight == newPagerHeight)
			return;
		
		if (pagerVertScrollAnim != null)
		{
			pagerVertScrollAnim.animator.cancel();
			pagerVertScrollAnim = null;
		}
		
		final int newPagerHeightFinal = newPagerHeight;

		// The scroll position at which the pager's new bottom meets the viewport's bottom. For a
		// 600px pager at 400 in a 1000px viewport, it is 0.
		int newScrollY = pagerTop + newPagerHeight - scrollViewHeight;
		int oldScrollY = scrollView.getScrollY();
		
		// when the pager shrinks below the current scroll position, scroll up first and shrink afterwards
		if (newPagerHeight < pager.getHeight() && newScrollY < oldScrollY)
		{
			// The scroll animates up first, over 300ms, and the height is set only at its end, so
			// the content does not jump when the pager shrinks under the current scroll position.
			ObjectAnimator animator = ObjectAnimator.ofInt(scrollView, "scrollY", new int[] { oldScrollY, newScrollY });
			animator.setDuration(300);
			animator.addListener(new AnimatorListenerAdapter()
			{
				@Override
	            public void onAnimationEnd(Animator animation)
	            {
	                super.onAnimationEnd(animation);
	                pager.getLayoutParams().height = newPagerHeightFinal;
	                pager.requestLayout();
	                pagerVertScrollAnim = null;
	            }
			});
			
			pagerVertScrollAnim = new AnimatorWrp(animator, newPagerHeightFinal);
			animator.start();
		}
		else
		{
			// Growing, or shrinking without crossing the scroll position, applies the height
			// directly.
			pager.getLayoutParams().height = newPagerHeight;
			pager.requestLayout();
		}
	}
	
	/**
	 * Parcel form of the state that is not held by the views or the base class. The constructor
	 * that reads from input must read fields in the same order save writes them: start list,
	 * destination list, flag.
	 */
	public static class SavedState extends ApiBase$ApiParcelable
	{
        public final ImmutableList<CmnPlaces$IPlaceDesc> suggestionsFrom;
        public final ImmutableList<CmnPlaces$IPlaceDesc> suggestionsTo;
        public final boolean isNoInterchanges;
        
        public SavedState(ImmutableList<CmnPlaces$IPlaceDesc> suggestionsFrom, ImmutableList<CmnPlaces$IPlaceDesc> suggestionsTo, boolean isNoInterchanges)
        {
        	this.suggestionsFrom = suggestionsFrom;
        	this.suggestionsTo = suggestionsTo;
        	this.isNoInterchanges = isNoInterchanges;
        }
        
        public SavedState(ApiDataIO$ApiDataInput in)
        {
        	this.suggestionsFrom = in.readImmutableListWithNames();
        	this.suggestionsTo = in.readImmutableListWithNames();
        	this.isNoInterchanges = in.readBoolean();
        }

        public void save(ApiDataIO$ApiDataOutput out, int flags)
        {
        	out.writeWithNames(this.suggestionsFrom, flags);
        	out.writeWithNames(this.suggestionsTo, flags);
        	out.write(this.isNoInterchanges);
        }

        public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>()
        {
        	public SavedState create(ApiDataIO$ApiDataInput source)
            {
                return new SavedState(source);
            }

            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
	}
	
	/**
	 * Snapshot of the path shape at the moment a place edit starts. placeCount actually holds the
	 * number of place groups, as filled by createAcFragmentData. Read and write order must stay
	 * aligned field by field.
	 */
	public static class AcFragmentData extends ApiBase$ApiParcelable
	{
		private final int placeCount, placeGroupInd, placesInGroupCount, placeInGroupInd;
		private final boolean placeOfInterchange;
		
        public AcFragmentData(int placeCount, int placeGroupInd, int placesInGroupCount, int placeInGroupInd, boolean placeOfInterchange)
        {
        	this.placeCount = placeCount;
        	this.placeGroupInd = placeGroupInd;
        	this.placesInGroupCount = placesInGroupCount;
        	this.placeInGroupInd = placeInGroupInd;
        	this.placeOfInterchange = placeOfInterchange;
        }
        
        public AcFragmentData(ApiDataIO$ApiDataInput in)
        {
        	this.placeCount = in.readInt();
        	this.placeGroupInd = in.readInt();
        	this.placesInGroupCount = in.readInt();
        	this.placeInGroupInd = in.readInt();
        	this.placeOfInterchange = in.readBoolean();
        }

        public void save(ApiDataIO$ApiDataOutput out, int flags)
        {
        	out.write(this.placeCount);
        	out.write(this.placeGroupInd);
        	out.write(this.placesInGroupCount);
        	out.write(this.placeInGroupInd);
        	out.write(this.placeOfInterchange);
        }

        public static final ApiBase$ApiCreator<AcFragmentData> CREATOR = new ApiBase$ApiCreator<AcFragmentData>()
        {
        	public AcFragmentData create(ApiDataIO$ApiDataInput source)
            {
                return new AcFragmentData(source);
            }

            public AcFragmentData[] newArray(int size)
            {
                return new AcFragmentData[size];
            }
        };
        
        public int getPlaceCount() { return placeCount; }
        public int getPlaceGroupInd() { return placeGroupInd; }
        public int getPlacesInGroupCount() { return placesInGroupCount; }
        public int getPlaceInGroupInd() { return placeInGroupInd; }
        public boolean getPlaceOfInterchange() { return placeOfInterchange; }
	}
	
	/**
	 * Pairs the pager scroll animator with the height it will apply when it ends, for the
	 * duplicate check in refreshPagerHeight.
	 */
	private static class AnimatorWrp
	{
		public final Animator animator;
		public final int finalPagerHight;
		
		public AnimatorWrp(Animator animator, int finalPagerHight)
		{
			this.animator = animator;
			this.finalPagerHight = finalPagerHight;
		}
		
	}
}
