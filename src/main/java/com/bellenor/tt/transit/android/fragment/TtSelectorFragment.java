/*
 * Puts a custom two-line view into the host activity's action bar: text1 holds a title supplied by
 * the owner, and text2 shows the state of the available tt infos or the selected group's title.
 * onStart registers two CommonDb change receivers, refreshes the label and starts
 * "TASK_GET_TT_INFOS" unless the handler already holds it. onStop unregisters the receivers. A
 * valid task result is stored with commonDb.setTtInfos; an invalid one is shown as an error toast.
 * Tapping the view opens TtSelectorDialog.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.task.TaskErrors$TaskError;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTtInfosParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTtInfosResult;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.TtClasses$AvailTtInfos;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.dialog.TtSelectorDialog;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ToastUtils;

public class TtSelectorFragment extends BaseFragment implements TaskInterfaces$ITaskResultListener {
	public static final String FRAGMENT_TAG = TtSelectorFragment.class.getName();
	
	public static TtSelectorFragment newInstance() {
		return new TtSelectorFragment();
	}
	
	private GlobalContext gct;
	private CommonDb commonDb;
	private TaskHandler taskHandler;
	private TextView text1, text2;
	private FrameLayout root;
	
	/**
	 * Both receivers refresh with the hint allowed, so a group or infos change that arrives while
	 * the fragment is started may show the first-select toast. onStart's own refresh does not
	 * allow it.
	 */
	private final CommonDb.OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new CommonDb.OnSelectedGroupChangedReceiver() {
		@Override
		public void onSelectedGroupChanged(CmnClasses$IGroupId selectedGroupId) {
			refreshLabel(true);
		}
	};
	
	private final CommonDb.OnAvailTtInfosChangedReceiver onAvailTtInfosChangedReceiver = new CommonDb.OnAvailTtInfosChangedReceiver() {
		@Override
		public void onAvailTtInfosChanged() {
			refreshLabel(true);
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		gct = GlobalContext.get(getActivity());
		
		commonDb = gct.getCommonDb();
		taskHandler = BaseViewModel.loadFor(this).getTaskHandler();
		
		ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
		// With a mask of DISPLAY_SHOW_TITLE and a value of 0, only the title bit is cleared, which
		// hides the default title so the custom view takes its place.
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		View v = LayoutInflater.from(actionBar.getThemedContext()).inflate(R.layout.tt_selector_actionbar_view, null);
		text1 = (TextView)v.findViewById(R.id.text1);
		text2 = (TextView)v.findViewById(R.id.text2);
		text2.setText("");
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TtClasses$AvailTtInfos availTtInfos = commonDb.getAvailTtInfos();
				// A null value means the infos are not loaded yet, and an empty list leaves
				// nothing to choose, so the dialog opens only when at least one entry exists.
				if(availTtInfos!=null && availTtInfos.getTtInfosList().size()>0) {
			        TtSelectorDialog.newInstance().show(getFragmentManager(), TtSelectorDialog.FRAGMENT_TAG);
				}
			}
		});
		
		// refreshLabel compares the action bar's current custom view to this wrapper by identity,
		// to confirm this fragment's view is still the one shown.
		root = new FrameLayout(getActivity());
		root.addView(v, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(root);
		actionBar.setDisplayShowCustomEnabled(true);
	}
	@Override
	public void onStart() {
		super.onStart();
		
		// Receivers are registered before the label is refreshed, and they are active only between
		// onStart and onStop.
		onSelectedGroupChangedReceiver.register(getActivity(), false);
		onAvailTtInfosChangedReceiver.register(getActivity(), false);
		
		refreshLabel(false);
		// The task is skipped if a task with this name is already in the handler, so repeated
		// starts do not queue duplicates.
		executeGetTtInfos();
	}
	@Override
	public void onStop() {
		super.onStop();
		
		onSelectedGroupChangedReceiver.unregister(getActivity());
		onAvailTtInfosChangedReceiver.unregister(getActivity());
	}
	
	@Override
	public void onTaskCompleted(String taskName, TaskInterfaces$ITaskResult result, Bundle taskParams) {
		// Results for any other task name are ignored.
		if(taskName.equals("TASK_GET_TT_INFOS")) {
			CmnGroupFunc$GetTtInfosResult res = (CmnGroupFunc$GetTtInfosResult)result;
			if(res.isValidResult()) {
				commonDb.setTtInfos(res.getTtInfos(), res.getCurrLocWithinTts(), true);
			} else {
				TaskErrors$TaskError.showToast(gct, result.getError());
			}				
		}
	}
	
	public void setTitle(final CharSequence title) {
		// text1 is still null until onActivityCreated has inflated the view. In that case the call
		// is handed to addPendingTask, which wraps a call to setTitle with the same title.
		if(text1==null) {
			addPendingTask(new Runnable() {
				@Override
				public void run() { setTitle(title); }
			});
		} else {
			text1.setText(title);
			refreshLabel(true);
		}
	}
	
	private void executeGetTtInfos() {
		if(!taskHandler.containsTask("TASK_GET_TT_INFOS")) {
			CmnGroupFunc$GetTtInfosParam param = gct.getFactory().createGetTtInfosParam(LocationUtils.getCurrLocPointOrInvalid(getActivity()), true);
			taskHandler.executeTask("TASK_GET_TT_INFOS", param, null, false);
		}
	}
	
	/**
	 * For example, a null value gives the loading text, an empty getTtInfos() gives the no-tts
	 * text, and otherwise the selected group's title is used.
	 */
	private void refreshLabel(boolean showFirstSelectHint) {
		CharSequence label;
		
		TtClasses$AvailTtInfos availTtInfos = commonDb.getAvailTtInfos();
		if(availTtInfos==null) {
			label = getString(R.string.loading);
		} else if(availTtInfos.getTtInfos().size()==0) {
			label = getString(R.string.tt_selector_no_tts);
		} else {
			CmnClasses$IGroupId selectedGroupId = gct.getCommonDb().getSelectedGroupId();
			label = selectedGroupId.getTitle(gct, availTtInfos.getTtInfos(), false);
			
			// The hint needs all three conditions: no group is selected, the caller allows the
			// hint, and the usage db records that the main menu was shown.
			if(selectedGroupId.isEmpty() && showFirstSelectHint && gct.getUsageDb().getAppDidShowMainMenu()) {
		        final BaseActivity activity = (BaseActivity)getActivity();
		        ActionBar actionBar = activity.getSupportActionBar();
		        // The toast is posted only while custom views are displayed and the custom view is
		        // this fragment's root.
		        if((actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0) {
		        	View view = actionBar.getCustomView();
		        	if(view==root) {
		        		// The activity reference is captured as final, and the toast is shown
		        		// after a 300 ms delay on root's message queue.
		        		root.postDelayed(new Runnable() {
			        		@Override
							public void run() {
			        			ToastUtils.showToastFirstSelectTts(activity);
			        		}
			        	}, 300);
		        	}
		        }
		    }
		}
		
		// text2 is updated on every path, including the loading and no-tts cases.
		this.text2.setText(label);
	}
}
