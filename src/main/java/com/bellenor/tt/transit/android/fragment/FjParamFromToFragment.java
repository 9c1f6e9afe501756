/*
 * Shows the selected group's place suggestions as a vertical list of rows, each with a "from"
 * button labelled with the place name and a "to" button. A tapped place goes to the parent
 * FjParamFragment as the origin or the destination. The list is fetched through the view model's
 * TaskHandler whenever the selected group or the places database announces a change. Those
 * receivers are registered only between onStart and onStop, and onTaskCompleted rebuilds the rows
 * from the result. The root view reports its measured height to the parent so the pager can size
 * this tab's page.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bellenor.liban.base.Exceptions$NotImplementedException;
import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$TaskError;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.view.PaddedLinearLayout;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcAlgId;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcGetSuggestionsParam;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcGetSuggestionsResult;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete$AcSuggestion;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.PlacesDb;

public class FjParamFromToFragment extends BaseFragment implements TaskInterfaces$ITaskResultListener {
	private GlobalContext gct;
	private TaskHandler taskHandler;
	
	private int tabPosition;
	private PaddedLinearLayout root;
	private int minBtnWidth;
	
	/**
	 * The tab position travels in the arguments and is read back in onActivityCreated. It names
	 * this page when the height is reported to the parent.
	 */
	public static FjParamFromToFragment newInstance(int tabPosition) {
		Bundle args = new Bundle();
		args.putInt("tabPosition", tabPosition);
		FjParamFromToFragment ret = new FjParamFromToFragment();
		ret.setArguments(args);
		return ret;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		(root = new PaddedLinearLayout(getActivity()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				FjParamFragment fragment = (FjParamFragment)getParentFragment();
				// Measuring the height as UNSPECIFIED lets the layout take the full height of its
				// rows whatever height the pager offers, so the parent learns the natural content
				// height.
				super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				
				// A zero height, as before any rows exist, is not reported, nor is anything
				// reported when there is no parent fragment.
				if (getMeasuredHeight() > 0 && fragment != null) {
					fragment.onPagerChildHeightChanged(tabPosition, getMeasuredHeight());
				}
			}
		}).setPaddedWidth(getResources().getDimensionPixelOffset(R.dimen.card_max_width));
		
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		gct = GlobalContext.get();
		taskHandler = BaseViewModel.loadFor(this).getTaskHandler();
		
		tabPosition = getArguments().getInt("tabPosition");
		
		// This width stays reserved beside the "from" button for the "to" button; the layout
		// listener below enforces it.
		minBtnWidth = getResources().getDimensionPixelSize(R.dimen.column_width_normal);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	
		onSelectedGroupChangedReceiver.register(getActivity(), true);
		onPlacesDbChangedReceiver.register(getActivity(), false);
	}
	@Override
	public void onStop() {
		super.onStop();
		
		onSelectedGroupChangedReceiver.unregister(getActivity());
		onPlacesDbChangedReceiver.unregister(getActivity());
	}
	
	@Override
	public void onTaskCompleted(String taskName, TaskInterfaces$ITaskResult result, Bundle taskExtraData) {
		// This task is the only one the fragment starts, so any other name throws.
		if (taskName.equals(TASK_GET_SUGGESTIONS)) {
			final CmnAutocomplete$AcGetSuggestionsResult tmpResult = (CmnAutocomplete$AcGetSuggestionsResult)result;
			
			if (tmpResult.isValidResult()) {
				// Old rows are removed first so that repeated refreshes don't stack duplicates; an
				// empty suggestion list leaves the view empty.
				root.removeAllViews();
				
				for (CmnAutocomplete$AcSuggestion suggestion : tmpResult.getSuggestions()) {
					final View v = getActivity().getLayoutInflater().inflate(R.layout.fj_param_from_to_place, root, false);
					
					final Button btnFrom = (Button)v.findViewById(R.id.btn_from);
					final View btnTo = v.findViewById(R.id.btn_to);
					final ViewGroup rootButtons = (ViewGroup)btnFrom.getParent();
					
					// The place description rides on the tag, and the click listeners read it back
					// from the tapped view.
					btnFrom.setTag(suggestion.getPlaceDesc());
					btnFrom.setText(suggestion.getFormattedName());
					btnFrom.setContentDescription(getString(R.string.fj_params_set_from) + ": " + suggestion.getFormattedName());
					btnFrom.setOnClickListener(onStopClickListener);
					// keeps the "from" button between half of the row and the row width minus the minimal button width
					btnFrom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// A row that was removed from the layout no longer needs adjusting.
							if (v.getParent() == null) {
								root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								return;
							}
							int width = rootButtons.getWidth();
							int w = btnFrom.getWidth();
							
							// With a row of 600 px and minBtnWidth 200, a 450 px button is cut to
							// 400 and a 250 px button is widened to 300. Widths from 300 to 400
							// are left alone, so the layout pass that follows changes nothing
							// more.
							if (w > 0 && width > 0) {
								if (w > width - minBtnWidth) {
									btnFrom.setWidth(width - minBtnWidth);
									btnFrom.requestLayout();
								} else if (w < width / 2) {
									btnFrom.setWidth(width / 2);
									btnFrom.requestLayout();
								}
							}
						}
					});
					
					btnTo.setTag(suggestion.getPlaceDesc());
					btnTo.setContentDescription(getString(R.string.fj_params_set_to) + ": " + suggestion.getFormattedName());
					btnTo.setOnClickListener(onToClickListener);
					
					root.addView(v);
				}
				
			} else {
				// On an invalid result the previous rows stay on screen and only a toast shows the
				// error.
				TaskErrors$TaskError.showToast(gct, result.getError());
			}
			
		} else {
			throw new Exceptions$NotImplementedException();
		}
	}
	
	/**
	 * Both receivers only trigger a refresh; the group id and the change flags they receive are
	 * ignored.
	 */
	private final CommonDb.OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new CommonDb.OnSelectedGroupChangedReceiver() {
		@Override
		public void onSelectedGroupChanged(CmnClasses$IGroupId groupId) {
			refreshDataIfCan();
		}
	};
	private final PlacesDb.OnPlacesDbChangedReceiver onPlacesDbChangedReceiver = new PlacesDb.OnPlacesDbChangedReceiver() {
		@Override
		public void onPlacesDbChangedReceiver(boolean histPlacesChanged, boolean userPlacesChanged, boolean firstHistPlaceSynced) {
			refreshDataIfCan();
		}
	};
	
	private final View.OnClickListener onStopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CmnPlaces$IPlaceDesc pd = (CmnPlaces$IPlaceDesc)v.getTag();
			FjParamFragment fragment = (FjParamFragment)getParentFragment();
			// The analytics event is sent before the parent check, so it is logged even when no
			// parent fragment is attached.
			gct.getAnalytics().sendEvent("SpeedDial", "OnTap:SpeedDialFrom", pd.getPlaceId().getGoogleAnalyticsId(), 0L);
			if (fragment != null) {
				fragment.setPlaceFrom(pd, 0, true, true);	
			}
		}
	};
	private final View.OnClickListener onToClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CmnPlaces$IPlaceDesc pd = (CmnPlaces$IPlaceDesc)v.getTag();
			FjParamFragment fragment = (FjParamFragment)getParentFragment();
			gct.getAnalytics().sendEvent("SpeedDial", "OnTap:SpeedDialTo", pd.getPlaceId().getGoogleAnalyticsId(), 0L);
			if (fragment != null) {
				fragment.setPlaceTo(pd, 0, true, true);	
			}	
		}
	};
	
	private void refreshDataIfCan() {
		CmnClasses$IGroupId selGroupId = gct.getCommonDb().getSelectedGroupId();
		// With no selected group, nothing is requested and the rows already shown stay as they
		// are.
		if (selGroupId.isEmpty() == false) {
			CmnAutocomplete$AcAlgId algId = gct.getPlacesDb().createAcAlgId(selGroupId, null);
			
			CmnAutocomplete$AcGetSuggestionsParam param = gct.getFactory().createAcGetSuggestionsParam(
					algId, "", LocPoint.INVALID, false, true, gct.getCommonDb().getTtIdentsWithPriority(), -1, 0);
			
			// Any earlier request under the same name is cancelled first, so a late result from an
			// outdated query doesn't rebuild the rows after the newer one.
			taskHandler.cancelTask(TASK_GET_SUGGESTIONS);
			taskHandler.executeTask(TASK_GET_SUGGESTIONS, param, null, true);
		}
	}
	
	private static final String TASK_GET_SUGGESTIONS = "TASK_GET_SUGGESTIONS";
}
