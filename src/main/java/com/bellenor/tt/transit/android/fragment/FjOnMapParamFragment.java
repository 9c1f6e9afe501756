/*
 * Lets the user build a journey search on top of a map: a start place, optional via places, an end
 * place, departure or arrival, and a start time. These are shown as a stack of place rows with a
 * date-time row, above a bottom panel with a search button. Every path edit ends in the private
 * setPathInfo, which replaces the immutable pathInfo, rebuilds the rows, passes the start and end
 * identifiers to the base class and calls onPathChanged to update the child FjParamMapFragment.
 * The map's full-screen state decides whether the bottom panel shows; switching it is animated and
 * the map paddings are recomputed afterwards. SavedState carries pathInfo, direction, time, popup
 * and panel flags across recreation.
 */
package com.bellenor.tt.transit.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentTransaction;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$CheckPoisExistParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$CheckPoisExistResult;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.FjOnMapResultActivity;
import com.bellenor.tt.transit.android.activity.FjOnMapResultActivity.FjOnMapResultActivityParam;
import com.bellenor.tt.transit.android.activity.base.BaseActivityCommon$IBaseActivityWithActionBar;
import com.bellenor.tt.transit.android.common.CustomPlaces$CurrentLoc;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjExtParams;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjParam;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjPathInfo;
import com.bellenor.tt.transit.android.common.FjCommonClasses$PlaceGroup;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.dialog.DateTimePickerDialog;
import com.bellenor.tt.transit.android.dialog.ViaDialog;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.AnimationUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.view.ColoredImageView;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import org.joda.time.DateTime;

import static com.bellenor.liban.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.tt.cg.an.cmn.CmnUtils$CmnConstants.MIN_VALUE_DATE_TIME_UTC;
import com.bellenor.tt.transit.android.style.Html;

public class FjOnMapParamFragment extends FjParamBaseFragment implements TaskInterfaces$ITaskResultListener, BaseMapFragment.OnFullScreenChangedListener, ViaDialog.OnViaDialogResultListener, Ac2Fragment.AcFragmentTarget
{
	/**
	 * Also used as the Bundle key under which SavedState is stored in onSaveInstanceState and read
	 * back in onActivityCreated.
	 */
	public static final String FRAGMENT_TAG = FjOnMapParamFragment.class.getName();
	
	/**
	 * Start group holds only the current-location place without interchange, the end group is
	 * PlaceGroup.DEFAULT, and there are no via groups; onPathChanged compares against this to
	 * decide whether to change the map state, and clearParams and onClearState reset to it.
	 */
	private static final FjCommonClasses$FjPathInfo DEFAULT_PATH_INFO = new FjCommonClasses$FjPathInfo(new FjCommonClasses$PlaceGroup(ImmutableList.<CmnPlaces$IPlaceDesc>of(CustomPlaces$CurrentLoc.singleton()), false), FjCommonClasses$PlaceGroup.DEFAULT, ImmutableList.<FjCommonClasses$PlaceGroup>of());
	
	private GlobalContext gct;
	private TaskHandler taskHandler;

	private View bottomPanel, mapShadowBar;
	private ViewGroup pathParent;
	private View dateTimeParent;
	private TextView dateTimeText;
	private View btnMore;
	private ImageButton btnFindJourneys;
	
	/**
	 * One holder per displayed row, in display order, matching the child views of pathParent that
	 * sit before dateTimeParent; setPathInfo grows or shrinks it to the needed row count.
	 */
	private final ArrayList<PlaceHolder> places = new ArrayList<PlaceHolder>();
	
	/**
	 * Starts equal to DEFAULT_PATH_INFO, which is why the first setPathInfo call in
	 * onActivityCreated must force the GUI refresh.
	 */
	private FjCommonClasses$FjPathInfo pathInfo = DEFAULT_PATH_INFO;
	private boolean departure = true;
	/**
	 * MIN_VALUE_DATE_TIME_UTC is treated as "now": refreshDateTimeText then shows the now label
	 * with the current clock time, and the time_now popup item is hidden.
	 */
	private DateTime startDateTime = MIN_VALUE_DATE_TIME_UTC;
	
	/**
	 * Non-null while an autocomplete fragment is active, which stops the search item from starting
	 * a second one; cleared when onAcFragmentAnimationFinish gets true back from PmFragment.
	 */
	private Ac2Fragment ac2Fragment;
	
	/**
	 * Set to true right after the popup is shown and back to false on dismiss, so SavedState can
	 * reopen it after recreation.
	 */
	private boolean popupShown = false;
	
	/**
	 * Whether the bottom panel should be showing; onFullScreenChanged updates it at once, before
	 * any animation ends, and refreshMapPaddings reads it to pick the bottom padding.
	 */
	private boolean bottomPanelVisible = false;
	
	public static FjOnMapParamFragment newInstance(FjParamBaseFragmentParam param)
	{
		FjOnMapParamFragment f = new FjOnMapParamFragment();
		// The param is stored in the arguments through the base class's createArguments, so it is
		// available again when the system recreates the fragment.
		FragmentUtils.setArguments(f, createArguments(param));
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View v = inflater.inflate(R.layout.fj_on_map_param_fragment, container, false);
		
		bottomPanel = v.findViewById(R.id.bottom_panel);
		mapShadowBar = v.findViewById(R.id.map_shadow_bar);
		pathParent = (ViewGroup)v.findViewById(R.id.path_parent);
		dateTimeParent = v.findViewById(R.id.date_time_parent);
		dateTimeText = (TextView)v.findViewById(R.id.date_time_text);
		btnMore = v.findViewById(R.id.btn_more);
		btnFindJourneys = (ImageButton)v.findViewById(R.id.btn_find_journeys);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		FragmentUtils.getTagNotNull(this);
		gct = GlobalContext.get(getActivity());
		// The task handler comes from the view model loaded for this fragment; tasks started with
		// the tag TASK_CHECK_POIS_EXIST are the ones onTaskCompleted handles.
		taskHandler = BaseViewModel.loadFor(this).getTaskHandler();
		
		// After recreation an autocomplete fragment may already be in the activity's fragment
		// manager; picking it up here keeps the search item from starting a duplicate.
		ac2Fragment = (Ac2Fragment)getFragmentManager().findFragmentByTag(Ac2Fragment.FRAGMENT_TAG);
		
		// A map fragment restored by the child fragment manager is reused and only rewired; a new
		// one is created only when none is found.
		if (getMapFragment() == null)
		{
			FjParamMapFragment mapFragment = (FjParamMapFragment)getChildFragmentManager().findFragmentByTag(FjParamMapFragment.FRAGMENT_TAG);
			if (mapFragment == null)
			{
				mapFragment = FjParamMapFragment.newInstance(getActivity(), 2, true);
								
				// Registered before the add transaction runs, so getMapFragment returns it even
				// while the deferred commit is still pending.
				setMapFragment(mapFragment);
				
				final FjParamMapFragment mapFragmentFinal = mapFragment;
				// The add transaction is not committed here but queued through addPendingTask,
				// which runs it later.
				addPendingTask(new Runnable() {
					@Override
					public void run() 
					{
						FragmentTransaction ft = getChildFragmentManager().beginTransaction();
						ft.add(R.id.map_outer_frame, mapFragmentFinal, FjParamMapFragment.FRAGMENT_TAG);
						ft.commit();
					}
				});
			}
			
			setMapFragment(mapFragment);
			// Runs for both the restored and the new map fragment, so the full-screen listener is
			// attached again after every recreation.
			mapFragment.setOnFullScreenChangedListener(this);
		}	
		
		btnMore.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				gct.getAnalytics().sendEvent("FjOnMapParam", "OnTap:Overflow", "", 0);
				showBtnMorePopupMenu();			
			}});
		btnFindJourneys.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				gct.getAnalytics().sendEvent("FjOnMapParam", "OnTap:Search", "", 0);
				onPreFindJourneys();
			}});
		
		
		// Reset first so a fresh start begins with the panel treated as hidden.
		bottomPanelVisible = false;
		if (savedInstanceState != null)
		{
			SavedState state = savedInstanceState.getParcelable(FRAGMENT_TAG);
			// afterSetByProgram is true, so onPathChanged neither changes the map state nor pushes
			// the path to the map; the two setters below redraw the date-time text only if the
			// restored value differs from the current one.
			setPathInfo(state.getPathInfo(), true);
			setDeparture(state.getDeparture());
			setStartDateTime(state.getStartDateTime());
			
			if (state.getPopupShown()) 
			{
				// Posted so the popup opens after the view is attached; the window-token check
				// skips it when btnMore is still not in a window.
				btnMore.post(new Runnable() {
					@Override
					public void run() 
					{					
						if (btnMore.getWindowToken() != null)
							showBtnMorePopupMenu();
					}});
			}
			
			bottomPanelVisible = state.getBottomPanelVisible();
			// The restored panel visibility is applied directly, with no animation.
			bottomPanel.setVisibility(bottomPanelVisible ? View.VISIBLE : View.GONE);
			mapShadowBar.setVisibility(bottomPanelVisible ? View.VISIBLE : View.GONE);
			btnFindJourneys.setVisibility(bottomPanelVisible ? View.VISIBLE : View.GONE);
		}
		else
		{			
			// forceRefreshGui is needed because pathInfo already equals DEFAULT_PATH_INFO from its
			// initializer; without it setPathInfo would return early and no place rows would ever
			// be built.
			setPathInfo(DEFAULT_PATH_INFO, false, true);
		}
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		gct.getAnalytics().sendScreenNameIfAny("FjOnMapParam");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The five values are passed in the order the SavedState constructor expects them.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(pathInfo, departure, startDateTime, popupShown, bottomPanelVisible));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);		
		inflater.inflate(R.menu.pm_fragment_menu, menu);
		// Both menu resources are inflated into the same Menu, so items from both appear together.
		inflater.inflate(R.menu.fj_on_map_param_fragment_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		if (item.getItemId() == R.id.form)
		{
			gct.getAnalytics().sendEvent("FjOnMapParam", "OnTap:ShowInForm", "", 0);
			onStartFjParamBaseFragment(false);
			return true;
		}
		else if (item.getItemId() == R.id.search)
		{
			gct.getAnalytics().sendEvent("FjOnMapParam", "OnTap:OpenAutocomplete", "", 0);
			
			// A new autocomplete fragment starts only when a map exists and none is active; the
			// item is consumed either way.
			if (getMapFragment() != null && ac2Fragment == null)
				ac2Fragment = PmFragment.startAcFragment((BaseActivityCommon$IBaseActivityWithActionBar)getActivity(), this);
			
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onFullScreenChanged(final BaseMapFragment mapFragment, int oldState, int newState)
	{
		// Any state other than 2 counts as normal, meaning the bottom panel is shown.
		final boolean newIsNormal = newState != 2;
		
		final int visibility = newIsNormal ? View.VISIBLE : View.GONE;
		// The old value comes from bottomPanelVisible rather than oldState, so the comparison
		// reflects what the panel is currently doing.
		final boolean oldIsNormal = bottomPanelVisible;
		
		bottomPanelVisible = newIsNormal;
		
		// Animation runs only when the map state changed and the panel visibility flips. Example:
		// old state 2 and new state 1, with the panel hidden, makes newIsNormal true and
		// oldIsNormal false, so the panel slides in.
		if (oldState != newState && oldIsNormal != newIsNormal)
		{
			final Runnable runnable = new Runnable() {
				@SuppressLint({ "NewApi" })
				public void run()
				{
					if (visibility == View.VISIBLE)
					{
						// While sliding in, the views must be visible for the animators to draw
						// them.
						bottomPanel.setVisibility(View.VISIBLE);
						mapShadowBar.setVisibility(View.VISIBLE);
						btnFindJourneys.setVisibility(View.VISIBLE);
					}			

					// Example with a panel height of 200 px: when hiding, the panel and shadow bar
					// move from 0 to 200 and the full-screen button from 0 to 200; when showing,
					// the panel moves from 200 to 0 and the button from 0 to -200.
					final int bottomPanelH = bottomPanel.getHeight();
					final int bottomPanelTranslationFrom = visibility == View.GONE ? 0 : bottomPanelH;
					final int bottomPanelTranslationTo = visibility == View.GONE ? bottomPanelH : 0;
					
					final int mapTranslationFrom = 0;
					final int mapTranslationTo = visibility == View.GONE ? bottomPanelH : -bottomPanelH;
					
					// the button is anchored to the parent bottom during the animation
					final RelativeLayout.LayoutParams btnLParams = (RelativeLayout.LayoutParams)btnFindJourneys.getLayoutParams();
					// A value of 0 removes the ALIGN_TOP rule. A bottom margin of panel height
					// minus half the button height keeps the button's centre on the panel's top
					// edge; with a 200 px panel and a 56 px button the margin is 172.
					btnLParams.addRule(RelativeLayout.ALIGN_TOP, 0);
					btnLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					btnLParams.bottomMargin = bottomPanelH - (btnFindJourneys.getHeight() / 2);
					btnFindJourneys.requestLayout();
					
					// The button slides sideways by its width plus its right margin, which takes
					// it fully past its resting place; with a width of 56 and a margin of 16 it
					// moves 72 px.
					final int btnTranslationFrom = visibility == View.GONE ? 0 : (btnFindJourneys.getWidth() + btnLParams.rightMargin);
					final int btnTranslationTo = visibility == View.GONE ? (btnFindJourneys.getWidth() + btnLParams.rightMargin) : 0;
					
					AnimatorSet set = new AnimatorSet();
					set.playTogether(
							ObjectAnimator.ofFloat(bottomPanel, View.TRANSLATION_Y, bottomPanelTranslationFrom, bottomPanelTranslationTo),
							ObjectAnimator.ofFloat(mapShadowBar, View.TRANSLATION_Y, bottomPanelTranslationFrom, bottomPanelTranslationTo),
							ObjectAnimator.ofFloat(mapFragment.getBtnFullScreen(), View.TRANSLATION_Y, mapTranslationFrom, mapTranslationTo),
							ObjectAnimator.ofFloat(btnFindJourneys, View.TRANSLATION_X, btnTranslationFrom, btnTranslationTo));
					set.setDuration(AnimationUtils.getShortAnimTime(bottomPanel.getContext()));
					set.addListener(new AnimatorListenerAdapter()
					{
						@Override
						@SuppressLint("NewApi")
						public void onAnimationEnd(Animator animation)
						{
							// The button's translation is reset because refreshMapPaddings places
							// it again through setupBtnFullScreen. The final visibility is
							// applied, and the button's layout rules go back to aligning its top
							// with bottom_panel.
							mapFragment.getBtnFullScreen().setTranslationY(0);
							bottomPanel.setVisibility(visibility);
							mapShadowBar.setVisibility(visibility);
							btnFindJourneys.setVisibility(visibility);
							
							bottomPanel.clearAnimation();
							btnLParams.addRule(RelativeLayout.ALIGN_TOP, R.id.bottom_panel);
							btnLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
							btnLParams.bottomMargin = 0;
							btnFindJourneys.requestLayout();
							
							refreshMapPaddings();
						}
					});
					set.start();
				}
			};
			
			// Hiding can start at once because the panel already has a measured height. Showing
			// first makes the views INVISIBLE so they take part in layout, then posts the runnable
			// so getHeight returns a real value.
			if (visibility == View.GONE)
			{
				runnable.run();
			}
			else
			{
				bottomPanel.setVisibility(View.INVISIBLE);
				mapShadowBar.setVisibility(View.INVISIBLE);
				btnFindJourneys.setVisibility(View.INVISIBLE);
				bottomPanel.post(runnable);
			}
		}
		else if (!oldIsNormal)
		{
			// No flip and the panel stays hidden, so the paddings use a zero bottom padding and
			// need no measured height.
			refreshMapPaddings();
		}
		else
		{
			// The panel stays visible; posting waits for layout, and refreshMapPaddings runs only
			// when isReadyToCommitFragments reports true at that point.
			bottomPanel.post(new Runnable() {
				@Override
				public void run() 
				{
					if (isReadyToCommitFragments())
						refreshMapPaddings();
				}});
		}
	}

	protected void onPathChanged(boolean afterSetByProgram) 
	{
		// Programmatic sets, such as a restore or a state clear, skip all map updates.
		if (!afterSetByProgram)
		{
			onCurrentLocSelectedChange(pathInfo.containsCurrentLoc());
			
			// Captured before the map state call, so the posted padding refresh only runs when the
			// panel was already showing; a newly shown panel refreshes the paddings at the end of
			// its animation instead.
			boolean bottomPanelWasVisible = bottomPanelVisible;			
			// Switching the map to state 1 is what makes onFullScreenChanged show the bottom
			// panel, but only for a path that is non-empty and differs from the default.
			if (!pathInfo.isEmpty() && !pathInfo.equals(DEFAULT_PATH_INFO))
			{
				getMapFragment().setFullScreenState(1, true);
			}
			
			getMapFragment().setPathInfo(pathInfo, false);
	
			if (bottomPanelWasVisible)
			{
				bottomPanel.post(new Runnable() {
					@Override
					public void run() 
					{
						refreshMapPaddings();
					}});
			}
		}
	}
	
	@Override
	public void onViaDialogResult(CmnPlaces$IPlaceDesc resultPlace, boolean replaceLast, boolean asWalk)
	{
		// The end group is always last, so the last via group sits at count minus 2. Example: with
		// 4 groups (start, via, via, end) index 2 is replaced. With only 2 groups there is no via
		// group, so the place is added as a new via.
		if (replaceLast && pathInfo.getPlaceGroupCount() > 2)
			setPlaceGroup(new FjCommonClasses$PlaceGroup(ImmutableList.<CmnPlaces$IPlaceDesc>of(resultPlace), asWalk), pathInfo.getPlaceGroupCount() - 2, true, false);
		else
			addVia(resultPlace, asWalk, true);
	}
	
	@Override
	public void onAcFragmentAnimationStart(boolean enter, 
			ArrayList<Animator> animatorListToFillOrNull, ApiBase$IApiParcelable ad, CmnPlaces$IPlaceDesc selectedPlace)
	{
		if (getMapFragment() != null)
			PmFragment.onAcFragmentAnimationStart((BaseActivityCommon$IBaseActivityWithActionBar)getActivity(), getMapFragment(), enter, animatorListToFillOrNull, ad, selectedPlace);
	}
	
	@Override
	public void onAcFragmentAnimationFinish(boolean enter, boolean selectOnMap, ApiBase$IApiParcelable ad)
	{
		if (PmFragment.onAcFragmentAnimationFinish((BaseActivityCommon$IBaseActivityWithActionBar)getActivity(), ac2Fragment, enter, selectOnMap, ad))
			ac2Fragment = null;		
	}

	@Override
	public void onTaskCompleted(String taskTag, TaskInterfaces$ITaskResult result, Bundle bundle) 
	{
		// TASK_CHECK_POIS_EXIST is the only tag handled; any other tag throws.
		if (taskTag.equals("TASK_CHECK_POIS_EXIST"))
			setCheckPoisExistResult((CmnGroupFunc$CheckPoisExistResult)result);
		else
			throw new RuntimeException("Not implemented");
	}
	
	
	
	@Override
	protected FjCommonClasses$FjPathInfo createPathInfo()
	{
		// Returns the current immutable path itself; the base class builds the search from it.
		return pathInfo;
	}

	@Override
	protected int getPlaceGroupCount()
	{
		return pathInfo.getPlaceGroupCount();
	}

	@Override
	protected int getPlaceCountAt(int groupIdx)
	{
		return pathInfo.getPlaceGroupAt(groupIdx).getPlaces().size();
	}

	@Override
	protected CmnPlaces$IPlaceDesc getPlaceAt(int groupIdx, int placeIdx)
	{
		return pathInfo.getPlaceGroupAt(groupIdx).getPlaces().get(placeIdx);
	}

	@Override
	protected boolean isPlaceOfInterchangeAt(int groupIndex)
	{
		return pathInfo.isPlaceOfInterchangeAt(groupIndex);
	}

	@Override
	protected boolean isCurrentLocSelected()
	{
		return pathInfo.containsCurrentLoc();
	}

	@Override
	protected boolean isDeparture()
	{
		return departure;
	}

	@Override
	protected DateTime getStartDateTime()
	{
		return startDateTime;
	}

	@Override
	protected void setPathInfo(FjCommonClasses$FjPathInfo pathInfo, boolean afterSetByProgram)
	{
		setPathInfo(pathInfo, afterSetByProgram, false);
	}
	
	@Override
	protected void setPlace(CmnPlaces$IPlaceDesc placeDesc, int groupIndex, int placeIndex, boolean isInterchange, boolean animate, boolean mapOnlyRefreshPars)
	{
		// Only the one place in the group is replaced, through cloneWithDiffPlaceAt, and the
		// result is then handled like a whole new group.
		setPlaceGroup(pathInfo.getPlaceGroupAt(groupIndex).cloneWithDiffPlaceAt(placeIndex, placeDesc, isInterchange), groupIndex, animate, mapOnlyRefreshPars);
	}

	@Override
	protected void setPlaceGroup(FjCommonClasses$PlaceGroup newGroup, int groupIndex, boolean animate, boolean mapOnlyRefreshPars) 
	{		
		// when setting the start or the end place, swap with the opposite end if equal, or fill an empty opposite end with the current location
		if (newGroup.getPlaces().size() > 0 && (groupIndex == 0 || groupIndex + 1 == pathInfo.getPlaceGroupCount()))
		{
			final CmnPlaces$IPlaceDesc newGroupPlace0 = newGroup.getPlaces().get(0); 
			final int oppositeGroupIndex = groupIndex == 0 ? pathInfo.getPlaceGroupCount() - 1 : 0;
			final CmnPlaces$IPlaceDesc oppositePlace0 = pathInfo.getPlaceGroupAt(oppositeGroupIndex).getPlaces().size() > 0 ? pathInfo.getPlaceAt(oppositeGroupIndex, 0) : null;
			// Example: start A and end B, and the user sets the end to A. The new place equals the
			// opposite place and the old end is non-empty, so the start becomes B, swapping the
			// two. If the opposite end is empty and the new place is not the current location, the
			// opposite end is filled with the current location.
			if (equalsCheckNull(newGroupPlace0, oppositePlace0) && pathInfo.getPlaceGroupAt(groupIndex).getPlaces().size() > 0)	
				pathInfo = pathInfo.cloneWithPlace(oppositeGroupIndex, 0, pathInfo.getPlaceAt(groupIndex, 0), false);			
			else if (oppositePlace0 == null && !equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), newGroupPlace0))
				pathInfo = pathInfo.cloneWithPlace(oppositeGroupIndex, 0, CustomPlaces$CurrentLoc.singleton(), false);
		}
		
		// The opposite-end change and the new group are applied in a single setPathInfo call, so
		// the rows and the map refresh once.
		setPathInfo(pathInfo.cloneWithPlaceGroup(groupIndex, newGroup), false);
	}
	
	@Override
	protected void addVia(CmnPlaces$IPlaceDesc placeDesc, boolean interchange, boolean animate)
	{
		setPathInfo(pathInfo.cloneWithPlaceVia(placeDesc, false, interchange), false);
	}

	@Override
	protected void removeVia(CmnPlaces$IPlaceDesc placeDesc)
	{
		setPathInfo(pathInfo.cloneWithoutVia(placeDesc), false);
	}
	
	@Override
	protected void setDeparture(boolean departure)
	{
		// The text is redrawn only on a real change, so repeated calls with the same value cost
		// nothing.
		if (this.departure != departure)
		{
			this.departure = departure;
			refreshDateTimeText();
		}
	}

	@Override
	protected void setStartDateTime(DateTime startDateTime)
	{
		// Compared with DateTime.equals; setting the time already stored does not redraw the text.
		if (!this.startDateTime.equals(startDateTime))
		{
			this.startDateTime = startDateTime;
			refreshDateTimeText();
		}
	}

	@Override
	protected void onClearState()
	{
		// A programmatic reset: onPathChanged skips the map, the panel is hidden at once without
		// animation, and the map is put into state 2 with the flag false.
		setPathInfo(DEFAULT_PATH_INFO, true);
		setDeparture(true);
		setStartDateTime(MIN_VALUE_DATE_TIME_UTC);
		bottomPanelVisible = false;
		bottomPanel.setVisibility(View.GONE);
		mapShadowBar.setVisibility(View.GONE);
		btnFindJourneys.setVisibility(View.GONE);
		
		if (getMapFragment() != null)
			getMapFragment().setFullScreenState(2, false);
	}
	
	@Override
	protected void onCheckAndRefreshPath(boolean checkPois)
	{
		// Any running check is cancelled before the new one starts, so only the latest result
		// reaches onTaskCompleted; a null param means nothing needs checking.
		if (checkPois)
		{
			final CmnGroupFunc$CheckPoisExistParam param = createCheckPoisExistParamIfNeeded();
			if (param != null)
			{
				taskHandler.cancelTask("TASK_CHECK_POIS_EXIST");
				taskHandler.executeTask("TASK_CHECK_POIS_EXIST", param, null, true);
			}
		}
	}
	
	@Override
	protected void onUserPlaceChanged()
	{
		final FjCommonClasses$FjPathInfo fixedPathInfo = pathInfo.cloneWithFixedUserPlacesIfNeeded(gct.getPlacesDb());
		// A null result means no user place needed fixing, so the path stays as it is.
		if (fixedPathInfo != null) {
			setPathInfo(fixedPathInfo, false);
		}
	}
	
	@Override
	protected void onRefreshCurrDateTime()
	{
		// Only the "now" text shows the clock time, so a refresh is needed only in that mode.
		if (MIN_VALUE_DATE_TIME_UTC.equals(startDateTime)) {
			refreshDateTimeText();
		}
	}

	@Override
	protected void onFindJourneys(FjCommonClasses$FjParam param, CmnClasses$IGroupId selectedGroupId, LocPoint selectedLocPoint)
	{
		// The activity must implement SnapshotsDb.ISnapshotsActivity, otherwise this cast throws
		// ClassCastException.
		startActivity(FjOnMapResultActivity.createIntent(getActivity(), ((SnapshotsDb.ISnapshotsActivity)getActivity()).getParentStack(), new FjOnMapResultActivityParam(
				param.createFjFindJourneysOnMapParam(gct, selectedGroupId, selectedLocPoint, gct.canIgnoreLicenseNow(), true),
				param.getPathInfo().generatePlaceNames(gct), LocationUtils.getDefLocWithZoom(getActivity(), getMapFragment()), true)));
	}
	
	private void refreshMapPaddings()
	{
		final Resources res = getResources();
		
		// Example: with the panel visible and 200 px high, the full-screen button is set up with
		// 200 and the map's bottom padding is 200 plus the dp48 dimension; with the panel hidden,
		// only dp48 is used.
		final int bottomPadding = bottomPanelVisible ? bottomPanel.getHeight() : 0;
		getMapFragment().setupBtnFullScreen(false, bottomPadding);
		getMapFragment().setMapPaddings(res.getDimensionPixelOffset(R.dimen.dp28), res.getDimensionPixelOffset(R.dimen.dp48),
				res.getDimensionPixelOffset(R.dimen.dp28), bottomPadding + res.getDimensionPixelOffset(R.dimen.dp48));
	}
	
	private void setPathInfo(FjCommonClasses$FjPathInfo pathInfo, boolean afterSetByProgram, boolean forceRefreshGui)
	{
		// Returns early when the path is unchanged, unless forceRefreshGui is set.
		if (!equalsCheckNull(this.pathInfo, pathInfo) || forceRefreshGui)
		{
			this.pathInfo = pathInfo;
			
			final Resources res = getResources();
			final LayoutInflater inflater = LayoutInflater.from(getActivity()); 
			
			// One row per place, plus one hint row for each empty end. Example: an empty start, a
			// via group with 2 places and an end with 1 place gives 3 + 1 = 4 rows.
			int placeCount = pathInfo.getPlacesTotalCount();
			if (pathInfo.getPlaceGroupFrom().getPlaces().size() == 0)
				placeCount++;
			if (pathInfo.getPlaceGroupTo().getPlaces().size() == 0)
				placeCount++;
			
			while (places.size() < placeCount)
			{
				View v = inflater.inflate(R.layout.fj_on_map_param_place, pathParent, false);
				places.add(new PlaceHolder(v, (ColoredImageView)v.findViewById(R.id.icon), (TextView)v.findViewById(R.id.text)));
				// New rows go in just before dateTimeParent, so the date-time row stays below all
				// place rows.
				pathParent.addView(v, pathParent.indexOfChild(dateTimeParent));
			}
			// Surplus rows are dropped from the end, both from the list and from pathParent.
			while (places.size() > placeCount)
			{				
				PlaceHolder plcHolder = places.get(places.size() - 1);
				places.remove(places.size() - 1);
				pathParent.removeView(plcHolder.getParent());
			}
			
			// The row index advances in the same order the rows were counted above; the two must
			// stay in step or places.get goes out of range.
			int plcIt = 0;
			for (int g = 0; g < pathInfo.getPlaceGroupCount(); g++)
			{
				final FjCommonClasses$PlaceGroup group = pathInfo.getPlaceGroupAt(g);
				
				final boolean isFrom = g == 0;
				final boolean isTo = g == pathInfo.getPlaceGroupCount() - 1;
				
				for (int i = 0; i < group.getPlaces().size(); i++, plcIt++)
				{
					final CmnPlaces$IPlace place = group.getPlaces().get(i);
					
					PlaceHolder plcHolder = places.get(plcIt);
					// Only the first place of a group shows its coloured icon; later places in the
					// same group keep the icon space as INVISIBLE so their text lines up.
					if (i == 0)
					{
						plcHolder.getIcon().setImageColor(res.getColor(isFrom ? R.color.place_from : isTo ? R.color.place_to : R.color.place_via));
						plcHolder.getIcon().setVisibility(View.VISIBLE);
					}
					else
					{
						plcHolder.getIcon().setVisibility(View.INVISIBLE);
					}
					// The current-location place is drawn in the accent colour and every other
					// place in the primary text colour.
					plcHolder.getText().setTextColor(res.getColor(equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), place) ? R.color.accent2_normal: R.color.text_primary));
					plcHolder.getText().setText(place.getName(gct));
				}
				
				// An empty start or end gets a hint row; an empty via group gets none, which
				// matches the count made above.
				if (group.getPlaces().size() == 0)
				{
					if (isFrom)
					{
						PlaceHolder plcHolder = places.get(plcIt++);
						plcHolder.getIcon().setImageColor(res.getColor(R.color.place_from));
						plcHolder.getIcon().setVisibility(View.VISIBLE);
						plcHolder.getText().setHint(R.string.start_place);
						// Clearing the text lets the hint show on a reused row that held a place
						// name before.
						plcHolder.getText().setText("");
					}
					else if (isTo)
					{
						PlaceHolder plcHolder = places.get(plcIt++);
						plcHolder.getIcon().setImageColor(res.getColor(R.color.place_to));
						plcHolder.getIcon().setVisibility(View.VISIBLE);
						plcHolder.getText().setHint(R.string.end_place);
						plcHolder.getText().setText("");
					}
				}
			}
			
			// The identifiers of the start and end groups are passed to the base class, true
			// marking the start and false the end.
			setTtIdentsWithPriority(true, pathInfo.getPlaceGroupFrom().generateTtIdents(gct));
			setTtIdentsWithPriority(false, pathInfo.getPlaceGroupTo().generateTtIdents(gct));
			
			onPathChanged(afterSetByProgram);
		}
	}
	
	private void showBtnMorePopupMenu()
	{
		final PopupMenu popup = new PopupMenu(getActivity(), btnMore);
		popup.inflate(R.menu.fj_on_map_param_btn_more_popup);
		
		// Items that would have no effect in the current state are hidden rather than left
		// visible.
		if (pathInfo.getPlaceGroupFrom().containtCurrentLoc())
			disableMenuItem(popup.getMenu().findItem(R.id.from_my_loc));
		// "Via my location" is hidden when the last via group already contains the current
		// location.
		if (pathInfo.getPlaceGroupsVia().size() > 0 && pathInfo.getPlaceGroupsVia().get(pathInfo.getPlaceGroupsVia().size() - 1).containtCurrentLoc())
			disableMenuItem(popup.getMenu().findItem(R.id.via_my_loc));
		if (pathInfo.getPlaceGroupTo().containtCurrentLoc())
			disableMenuItem(popup.getMenu().findItem(R.id.to_my_loc));
		if (pathInfo.getPlaceGroupsVia().size() == 0)
			disableMenuItem(popup.getMenu().findItem(R.id.remove_via));
		if (startDateTime.equals(MIN_VALUE_DATE_TIME_UTC))
			disableMenuItem(popup.getMenu().findItem(R.id.time_now));
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// The three my-location items keep this default action and differ only by label.
				String eventAction = "OnTap:CurrLoc";
				String eventLabel = "";
				
				if (item.getItemId() == R.id.switch_dir)
				{
					setPathInfo(pathInfo.cloneOppositeDir(), false);
					eventAction = "OnTap:SwitchDir";
				}
				else if (item.getItemId() == R.id.from_my_loc)
				{
					setPlaceGroup(new FjCommonClasses$PlaceGroup(ImmutableList.<CmnPlaces$IPlaceDesc>of(CustomPlaces$CurrentLoc.singleton()), false), 0, true, false);
					eventLabel = "From";
				}
				else if (item.getItemId() == R.id.via_my_loc)
				{
					addViaCurrLoc();
					eventLabel = "Via";
				}
				else if (item.getItemId() == R.id.to_my_loc)
				{
					setPlaceGroup(new FjCommonClasses$PlaceGroup(ImmutableList.<CmnPlaces$IPlaceDesc>of(CustomPlaces$CurrentLoc.singleton()), false), pathInfo.getPlaceGroupCount() - 1, true, false);
					eventLabel = "To";
				}
				else if (item.getItemId() == R.id.remove_via)
				{
					removeLastVia();
					eventAction = "OnTap:RemoveVia";
				}
				else if (item.getItemId() == R.id.time_now)
				{
					setStartDateTime(MIN_VALUE_DATE_TIME_UTC);
					eventAction = "OnTap:DateTimeNow";
				}
				else if (item.getItemId() == R.id.change_time)
				{
					showDateTimeDialog();
					eventAction = "OnTap:OpenDtPicker";
				}
				else if (item.getItemId() == R.id.adv_settings)
				{
					onShowExtParamActivity();
					eventAction = "OnTap:OpenExtParams";
				}
				else if (item.getItemId() == R.id.clear_params)
				{
					clearParams();
					eventAction = "OnTap:Clear";
				}
				else
				{
					// An item this listener does not know throws instead of being ignored.
					throw new RuntimeException("Not implemented");
				}
				
				gct.getAnalytics().sendEvent("FjOnMapParam", eventAction, eventLabel, 0);					
				return true;
			}});
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() 
		{
			@Override
			public void onDismiss(PopupMenu menu)
			{
				popupShown = false;				
			}
		});
		
		popup.show();
		
		// Set after show(); the dismiss listener resets it.
		popupShown = true;
	}

	private void disableMenuItem(MenuItem menuItem)
	{
		// The item is both disabled and hidden, so it does not take up a row in the popup.
		menuItem.setEnabled(false);
		menuItem.setVisible(false);
	}
	
	private void addViaCurrLoc()
	{
		// The second argument is true when there are at most two groups, that is no via yet. This
		// fragment is set as target and implements ViaDialog.OnViaDialogResultListener.
		final ViaDialog dialog = ViaDialog.newInstance(CustomPlaces$CurrentLoc.singleton(), pathInfo == null || pathInfo.getPlaceGroupCount() <= 2);
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), ViaDialog.FRAGMENT_TAG);
	}
	
	private void removeLastVia()
	{
		// Removes the last via group; does nothing when there is none, and the popup hides the
		// item in that case.
		if (pathInfo.getPlaceGroupsVia().size() > 0)
			setPathInfo(pathInfo.cloneWithoutViaAt(pathInfo.getPlaceGroupsVia().size() - 1), false);
	}
	
	private void refreshDateTimeText()
	{
		String tag = (getString(departure ? R.string.departure_abbrev : R.string.arrival_abbrev) + ": ");
		// Example in departure mode with "now": a bold "<departure label>: <now label>", two hard
		// spaces, then the current time in brackets. Otherwise it is a bold label followed by the
		// formatted start date-time.
		final String dateTimeStr = MIN_VALUE_DATE_TIME_UTC.equals(startDateTime) ? CustomHtml.getBoldTag(tag + getString(R.string.now)) + CustomHtml.getHardSpaces2(2) +
				"(" + TimeAndDistanceUtils.getTimeToString(getActivity(), new DateTime()) +")" :
				CustomHtml.getBoldTag(tag + TimeAndDistanceUtils.getDateTimeToString(getActivity(), startDateTime));

		dateTimeText.setText(Html.fromHtml(dateTimeStr));
	}
	
	private void showDateTimeDialog()
	{
		// The picker opens with the current start time and direction preselected; this fragment is
		// set as its target.
		final DateTimePickerDialog dialog = DateTimePickerDialog.newInstance(getString(R.string.prompt_date_time), startDateTime, departure, false, false);
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), DateTimePickerDialog.FRAGMENT_TAG);
	}
	
	private void clearParams()
	{
		// A user-level reset, unlike onClearState: the path goes to the map, the extra parameters
		// go back to default, and the map goes into state 2, which onFullScreenChanged treats as
		// the panel-hidden state.
		setPathInfo(DEFAULT_PATH_INFO, false);
		setStartDateTime(MIN_VALUE_DATE_TIME_UTC);		
		setFjExtParams(FjCommonClasses$FjExtParams.DEFAULT);
		getMapFragment().setFullScreenState(2, true);
	}
	
	
	/**
	 * Keeps the row view together with its icon and text, so setPathInfo can reuse rows without
	 * looking up views again.
	 */
	private static class PlaceHolder
	{
		private final View parent;
		private final ColoredImageView icon;
		private final TextView text;
		
		public PlaceHolder(View parent, ColoredImageView icon, TextView text)
		{
			super();
			this.parent = parent;
			this.icon = icon;
			this.text = text;
		}

		public View getParent()
		{
			return parent;
		}

		public ColoredImageView getIcon()
		{
			return icon;
		}

		public TextView getText()
		{
			return text;
		}		
	}
	
	/**
	 * Holds the fragment state that must survive recreation; save and the input constructor must
	 * write and read the five fields in the same order.
	 */
	public static class SavedState extends ApiBase$ApiParcelable
	{
		/**
		 * Rebuilds a SavedState from its serialized input through the input constructor.
		 */
		public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>()
		{
			@Override
			public SavedState create(ApiDataIO$ApiDataInput input)
			{
				return new SavedState(input);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};

		private final FjCommonClasses$FjPathInfo pathInfo;
		private final boolean departure;
		private final DateTime startDateTime;
		private final boolean popupShown;
		private final boolean bottomPanelVisible;
		
		public SavedState(FjCommonClasses$FjPathInfo pathInfo, boolean departure, DateTime startDateTime, boolean popupShown, boolean bottomPanelVisible)
		{
			this.pathInfo = pathInfo;
			this.departure = departure;
			this.startDateTime = startDateTime;
			this.popupShown = popupShown;
			this.bottomPanelVisible = bottomPanelVisible;
		}
		
		public SavedState(ApiDataIO$ApiDataInput input)
		{
			// Read in exactly the order save writes them: path, departure, start time, popup flag,
			// panel flag.
			this.pathInfo = input.readObject(FjCommonClasses$FjPathInfo.CREATOR);
			this.departure = input.readBoolean();
			this.startDateTime = input.readDateTime();
			this.popupShown = input.readBoolean();
			this.bottomPanelVisible = input.readBoolean();		
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags)
		{
			output.write(pathInfo, flags);
			output.write(departure);
			output.write(startDateTime);
			output.write(popupShown);
			output.write(bottomPanelVisible);			
		}

		public FjCommonClasses$FjPathInfo getPathInfo()
		{
			return pathInfo;
		}

		public boolean getDeparture()
		{
			return departure;
		}

		public DateTime getStartDateTime()
		{
			return startDateTime;
		}

		public boolean getPopupShown()
		{
			return popupShown;
		}
		
		public boolean getBottomPanelVisible()
		{
			return bottomPanelVisible;
		}
	}
}
