/*
 * Hosts the app's main screen: a drawer of radio buttons picks which content fragment (journeys,
 * map, stations, routes, online info) fills the content frame, and onDrawerButtonClick is the one
 * path that swaps fragments, checks the drawer button, sets the title and stores the last choice.
 * onCreate decides the first screen from saved state, the launching intent or the last stored
 * choice, in that order, then calls onDrawerButtonClick. Depending on a resource flag, the title
 * goes either to a separately added timetable selector fragment or to the toolbar subtitle; in the
 * subtitle mode the activity also fetches timetable infos through a background task and handles
 * the result in onTaskCompleted. Snapshot and the static createIntent overloads let other code
 * rebuild this screen later from a group id and menu choice.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.Exceptions$NotImplementedException;
import com.bellenor.liban.task.TaskErrors$TaskError;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTtInfosParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTtInfosResult;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivityWithDrawerBase;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.TtClasses$AvailTtInfos;
import com.bellenor.tt.transit.android.db.CommonDb.OnSelectedGroupChangedReceiver;
import com.bellenor.tt.transit.android.db.SnapshotsDb.ISnapshotsActivity;
import com.bellenor.tt.transit.android.db.SnapshotsDb.SnapshotBase;
import com.bellenor.tt.transit.android.db.SnapshotsDb.SnapshotsStack;
import com.bellenor.tt.transit.android.db.UsageDb;
import com.bellenor.tt.transit.android.fragment.FdPreviewFragment;
import com.bellenor.tt.transit.android.fragment.FdPreviewFragment.FdPreviewFragmentParam;
import com.bellenor.tt.transit.android.fragment.FjOnMapParamFragment;
import com.bellenor.tt.transit.android.fragment.FjParamBaseFragment.FjParamBaseFragmentParam;
import com.bellenor.tt.transit.android.fragment.FjParamBaseFragment.OnStartFjParamBaseFragmentListener;
import com.bellenor.tt.transit.android.fragment.FjParamFragment;
import com.bellenor.tt.transit.android.fragment.OnlineInfoFragment;
import com.bellenor.tt.transit.android.fragment.TtSelectorFragment;
import com.bellenor.tt.transit.android.fragment.VaFragment;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;

public class MainActivity extends BaseActivityWithDrawerBase implements OnStartFjParamBaseFragmentListener, TaskInterfaces$ITaskResultListener, ISnapshotsActivity {
	
	/**
	 * Saved screen state used by the snapshots stack; save writes the group id, menu stable id and
	 * optional parameter in exactly the order the ApiDataInput constructor reads them back, so the
	 * two must be changed together or restoring reads the wrong fields.
	 */
	private static class Snapshot extends SnapshotBase {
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
		
		public final CmnClasses$IGroupId selectedGroupId;
		public final int menuStableId;
		/**
		 * Optional parameter of the shown fragment; it is written and read here but createIntent
		 * below does not pass it on, and createSnapshot always stores null.
		 */
		public final ApiBase$IApiParcelable optCurrFragmentParam;
			
		public Snapshot(CmnClasses$IGroupId selectedGroupId, int menuStableId, ApiBase$IApiParcelable optCurrFragmentParam) {
			this.selectedGroupId = selectedGroupId;
			this.menuStableId = menuStableId;
			this.optCurrFragmentParam = optCurrFragmentParam;
		}
		
        public Snapshot(ApiDataIO$ApiDataInput dataIn) {
        	selectedGroupId = (CmnClasses$IGroupId)dataIn.readParcelableWithName();
			menuStableId = dataIn.readInt();
			optCurrFragmentParam = dataIn.readOptParcelableWithName();
		}
        
        @Override
        public void save(ApiDataIO$ApiDataOutput out, int flags) {
            out.writeWithName(selectedGroupId, flags);
            out.write(menuStableId);
            out.writeOptWithName(optCurrFragmentParam, flags);
        }
		
		/**
		 * Converts the stored stable menu id back into a button id with
		 * UsageDb.getMainMenuButtonId, the reverse of the mapping used in createSnapshot, and
		 * rebuilds the intent with the saved group id and no fragment parameter; the stack
		 * argument is not used.
		 */
		@Override
		public Intent createIntent(Context context, SnapshotsStack stack) {
			return MainActivity.createIntent(context, UsageDb.getMainMenuButtonId(menuStableId), null, selectedGroupId);
		}
	}
	
	
	private GlobalContext gct;
	
	private DrawerLayout drawerLayout;
	private ViewGroup drawerContent;
	private RadioGroup rgDrawerFuncs;
	private RadioButton btnJourneys;
	private RadioButton btnMap;
	private RadioButton btnStations;
	private RadioButton btnRoutes;	
	private RadioButton btnOnlineInfo;

	/**
	 * Both flags come from boolean resources in onCreate and pick between the selector-fragment
	 * title mode and the toolbar-subtitle mode.
	 */
	private boolean showTtSelector;
	private boolean showCombinedTtManAndSelector;
	
	/**
	 * Content fragment now in the frame; onCreate restores it by CURRENT_FRAGMENT_TAG after
	 * recreation so onDrawerButtonClick can see it is already the right type and keep it instead
	 * of replacing it.
	 */
	private Fragment currFragment;
	private CharSequence contentTitle; // Toolbar Title
	/**
	 * Time of the last back press from SystemClock.elapsedRealtime; starts at 0, so the first
	 * press normally only shows the exit toast.
	 */
	private long backTimeStamp;
	private TtSelectorFragment ttSelectorFragment;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
		
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        
        showTtSelector = getResources().getBoolean(R.bool.show_tt_selector);
		showCombinedTtManAndSelector = getResources().getBoolean(R.bool.show_combined_tt_manager_and_selector);
    	
    	gct = GlobalContext.get(this);
    	new Handler();
        
		gct.getLicenseDb();
		gct.getUsageDb();
		gct.getUpdateDb();

		// The first-run check comes before setContentView and finishes this activity, so no drawer
		// or fragment is built while the welcome screen is shown.
		if (!gct.getLocalDb().getFirstRunFinished()) {
			startActivity(gct.createIntentWelcomeActivity());
			this.finish();
			return;
		}
		// A restart intent finishes this instance and starts a fresh one with the same menu id
		// (journeys if missing) and parameter; that new intent is built with restartActivity
		// false, so it does not restart again, and it carries no selected group id.
		if (getIntent().getBooleanExtra(BUNDLE_RESTART_ACTIVITY, false)) {
			finish();
			startActivity(createIntent(this, getIntent().getIntExtra(BUNDLE_CHECKED_MENU_ID, R.id.journeys), getIntent().getParcelableExtra(BUNDLE_OPT_PARAM)));
			return;
		}
        
		// Everything below needs the views this call sets up; onDrawerButtonClick uses
		// rgDrawerFuncs and ttSelectorFragment, so it can only run after both are assigned further
		// down.
		setContentView(null);
		
        drawerLayout = getDrawerLayout();
        
        drawerContent = getDrawerContent();
        btnJourneys = (RadioButton)drawerContent.findViewById(R.id.journeys);
        btnMap = (RadioButton)drawerContent.findViewById(R.id.map);
        btnStations = (RadioButton)drawerContent.findViewById(R.id.stations);
        btnRoutes = (RadioButton)drawerContent.findViewById(R.id.routes);
        btnOnlineInfo = (RadioButton)drawerContent.findViewById(R.id.online_info);
        
        Toolbar actionToolBar = getActionToolBar();
        
        actionToolBar.setNavigationIcon(BitmapUtils.getColoredDrawable(this, R.drawable.ic_navigation_drawer_white, getResources().getColor(R.color.action_bar_primary)));
        actionToolBar.setNavigationContentDescription(R.string.main_activity_show_nav_drawer);
        actionToolBar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gct.getAnalytics().sendEvent("NavDrawer", "OnTap:Up", "", 0);
				drawerLayout.openDrawer(Gravity.LEFT);
			}
        });
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        
    	FragmentManager fm = getSupportFragmentManager();
        currFragment = fm.findFragmentByTag(CURRENT_FRAGMENT_TAG);
	        
		rgDrawerFuncs = (RadioGroup)drawerContent.findViewById(R.id.rg_drawer_funcs);
		
		if (showTtSelector) {
			// The selector fragment has no container and is added only when none exists under its
			// tag, so a recreated activity reuses the restored one rather than adding a second.
			ttSelectorFragment = (TtSelectorFragment)fm.findFragmentByTag(TtSelectorFragment.FRAGMENT_TAG);
			if (ttSelectorFragment == null) {
				ttSelectorFragment = TtSelectorFragment.newInstance();
				
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(ttSelectorFragment, TtSelectorFragment.FRAGMENT_TAG);
				ft.commit();
			}
		}
		else {
			getActionToolBar().setTitleTextAppearance(this, R.style.TextAppearance_Primary_Large);
			getActionToolBar().setTitleTextColor(getResources().getColor(R.color.action_bar_primary));
			getActionToolBar().setSubtitleTextAppearance(this, R.style.TextAppearance_Caption);
			getActionToolBar().setSubtitleTextColor(getResources().getColor(R.color.action_bar_secondary));
			
	        // The containsTask check stops a second fetch when a task with this name is still
	        // known to the handler, for example after a configuration change; the result arrives
	        // in onTaskCompleted.
	        if (!getTaskHandler().containsTask(TASK_GET_TT_INFOS)) {
				CmnGroupFunc$GetTtInfosParam tmpParam = gct.getFactory().createGetTtInfosParam(LocationUtils.getCurrLocPointOrInvalid(this), true);
				getTaskHandler().executeTask(TASK_GET_TT_INFOS, tmpParam, null, true);
			}
		}
		
		int newMenuId = 0;
		Parcelable optMenuParam = null;
		
		// After recreation the menu id saved in onSaveInstanceState wins; otherwise an intent
		// extra of 0 means none was given, and the last item stored in the usage db is used, e.g.
		// no extra and a stored map id opens the map.
		if (savedInstanceState != null) {
			newMenuId = savedInstanceState.getInt(BUNDLE_CHECKED_MENU_ID);
		}
		else {
			if (getIntent().getIntExtra(BUNDLE_CHECKED_MENU_ID, 0) != 0)
				newMenuId = getIntent().getIntExtra(BUNDLE_CHECKED_MENU_ID, 0);
			else
				newMenuId = gct.getUsageDb().getLastMainMenuItemId();
			
			final CmnClasses$IGroupId optSelectedGroupId = (CmnClasses$IGroupId)getIntent().getParcelableExtra(BUNDLE_OPT_SELECTED_GROUP_ID);
			// The group id from the intent is only applied in selector mode and only on a fresh
			// start, not after recreation.
			if (showTtSelector && optSelectedGroupId != null)
				gct.getCommonDb().setSelectedGroupId(optSelectedGroupId);

			optMenuParam = getIntent().getParcelableExtra(BUNDLE_OPT_PARAM);
		}
		
		// Intent parameter is only read on a fresh start, so after recreation optMenuParam stays
		// null.
		onDrawerButtonClick(newMenuId, optMenuParam);

        // One listener serves all five drawer buttons; the clicked view id is the menu id, and
        // drawer clicks never carry a fragment parameter.
        OnClickListener onClickDrawer = new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendGaEventOnNavDrawerItemClick(v.getId());
				onDrawerButtonClick(v.getId(), null);					
			}
		};
		
		btnJourneys.setOnClickListener(onClickDrawer);
		btnMap.setOnClickListener(onClickDrawer);
		btnStations.setOnClickListener(onClickDrawer);
		btnRoutes.setOnClickListener(onClickDrawer);
		btnOnlineInfo.setOnClickListener(onClickDrawer);
		
		getWindow().setBackgroundDrawable(null);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Registered in onResume and unregistered in onPause so title updates only arrive while
    	// the activity is in the foreground; the receiver field is initialised at construction,
    	// before either call.
    	onSelectedGroupChangedReceiver.register(this, true);
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	onSelectedGroupChangedReceiver.unregister(this);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// Stores the checked drawer button id, which onCreate reads back as the menu to reopen.
    	outState.putInt(BUNDLE_CHECKED_MENU_ID, rgDrawerFuncs.getCheckedRadioButtonId());
    }
    
    @Override
    public boolean onBackPressedAfterListeners() {
		// Example: a press at 10000 ms shows the toast and stores 10000; a press at 11500 ms
		// differs by 1500, under 2000, so the engine memory is released and the activity finishes;
		// a press at 12500 ms instead would show the toast again and restart the window. Both
		// branches return true.
		long currTime = SystemClock.elapsedRealtime();
		// a second back press within 2 seconds exits
		if (Math.abs(currTime - backTimeStamp) < 2000) {
			gct.getEngine().releaseMemoryAsync();
			finish();
		}
		else {
			backTimeStamp = currTime;
			Toast.makeText(this, R.string.main_activity_toast_exit, Toast.LENGTH_SHORT).show();
		}

		return true;
    }
	
	
	private final OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new OnSelectedGroupChangedReceiver() {
		@Override
		public void onSelectedGroupChanged(CmnClasses$IGroupId selectedGroupId) {
			updateTitleIfCombinedTtManAndSelector();
		}
	};
	
	@Override
	public void onTaskCompleted(String taskName, TaskInterfaces$ITaskResult result, Bundle taskMetaData) {		
		// Only TASK_GET_TT_INFOS is handled; any other task name throws. A valid result is stored
		// in the common db and refreshes the title; an invalid one shows the task error as a
		// toast.
		if (taskName.equals(TASK_GET_TT_INFOS)) {
			CmnGroupFunc$GetTtInfosResult myRes = (CmnGroupFunc$GetTtInfosResult)result;

			if (myRes.isValidResult()) {
				gct.getCommonDb().setTtInfos(myRes.getTtInfos(), myRes.getCurrLocWithinTts(), false);
				updateTitleIfCombinedTtManAndSelector();
			}
			else
				TaskErrors$TaskError.showToast(gct, result.getError());
		}
		else
			throw new RuntimeException("Not implemented exception");
	}
	
	
	@Override
	public String getOptTrackScreenName() {
		return null;
	}
	
	/**
	 * Journey parameters from a fragment are routed through the same drawer path, to the map
	 * screen when openFjOnMap is true and to the journeys screen otherwise.
	 */
	@Override
	public void onStartFjParamBaseFragment(FjParamBaseFragmentParam param, boolean openFjOnMap) {
		onDrawerButtonClick(openFjOnMap ? R.id.map : R.id.journeys, param);
	}
	
	@Override
	public SnapshotBase createSnapshot() {
		int checkedMenuId = rgDrawerFuncs.getCheckedRadioButtonId();
		// The checked button id is turned into a stable id with UsageDb.getMainMenuStableId before
		// being stored, and no fragment parameter is kept.
		return new Snapshot(gct.getCommonDb().getSelectedGroupId(), UsageDb.getMainMenuStableId(checkedMenuId), null);
	}

	
	/**
	 * Each known button id sets the title and builds a new fragment only when the current one is
	 * of a different type; choosing the screen already shown keeps that fragment and does not pass
	 * optMenuParam to it. Any other id throws NotImplementedException. The param is cast to the
	 * type each screen expects, so callers must match param type to menu id.
	 */
	private void onDrawerButtonClick(int newMenuId, Object optMenuParam) {
        final FragmentManager fm = getSupportFragmentManager();

        Fragment newFragment = null;
        
		if (newMenuId == R.id.journeys) {
			contentTitle = getText(R.string.journeys);
			if (!(currFragment instanceof FjParamFragment))
				newFragment = FjParamFragment.newInstance((FjParamBaseFragmentParam)optMenuParam);
		}
		else if (newMenuId == R.id.map) {
			contentTitle = getText(R.string.map);
			if (!(currFragment instanceof FjOnMapParamFragment))
				newFragment = FjOnMapParamFragment.newInstance((FjParamBaseFragmentParam)optMenuParam);
		}
		else if (newMenuId == R.id.stations) {
			contentTitle = getText(R.string.stations);
			if (!(currFragment instanceof FdPreviewFragment))
				newFragment = FdPreviewFragment.newInstance((FdPreviewFragmentParam)optMenuParam);
		}
		else if (newMenuId == R.id.routes) {
			contentTitle = getText(R.string.routes);
			if (!(currFragment instanceof VaFragment))
				newFragment = VaFragment.newInstance();
		}
        else if (newMenuId == R.id.online_info) {
			contentTitle = getText(R.string.online_info);
			if (!(currFragment instanceof OnlineInfoFragment))
		        newFragment = OnlineInfoFragment.newInstance();
		}
        else
            throw new Exceptions$NotImplementedException();

		// Running tasks are cancelled only when an existing content fragment is replaced.
		if (newFragment != null) {
			if (currFragment != null)
				getTaskHandler().cancelAllTasks();
	        
			currFragment = newFragment;
			
			final FragmentTransaction ft = fm.beginTransaction();
			ft.replace(getActivityContentFrame().getId(), currFragment, CURRENT_FRAGMENT_TAG);
			ft.commit();
		}

		// Checking the button here keeps the drawer in step when the call comes from onCreate or
		// onStartFjParamBaseFragment rather than a tap.
		rgDrawerFuncs.check(newMenuId);
		
		if (showTtSelector) {
			if (ttSelectorFragment != null)
				ttSelectorFragment.setTitle(contentTitle);
		}
		else
			getSupportActionBar().setSubtitle(contentTitle);
		
        // Saved on every call, including the one from onCreate, so the next fresh start without an
        // explicit menu id reopens this screen.
        gct.getUsageDb().setLastMainMenuItemId(newMenuId);
        
		// The drawer is closed 250 ms later rather than at once; the runnable checks again because
		// the drawer may have been closed in the meantime.
		Runnable runnable = new Runnable() {
			public void run() { if (drawerLayout.isDrawerOpen(drawerContent)) drawerLayout.closeDrawer(drawerContent); }
		};
		final long delay = 250L;
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) drawerLayout.postDelayed(runnable, delay);
    }
	
	
	/**
	 * Only in combined mode: the title becomes the app name, a space and the selected group's
	 * title from the available timetable infos, and just the app name while those infos are still
	 * null.
	 */
	private void updateTitleIfCombinedTtManAndSelector() {
		if (showCombinedTtManAndSelector) {
			final TtClasses$AvailTtInfos availTtInfos = gct.getCommonDb().getAvailTtInfos();
			if (availTtInfos != null)
				getActionToolBar().setTitle(getString(R.string.app_name) + " " + gct.getCommonDb().getSelectedGroupId().getTitle(gct, availTtInfos.getTtInfos(), true));
			else
				getActionToolBar().setTitle(R.string.app_name);
		}
	}
	
	
	private static final String BUNDLE_CHECKED_MENU_ID = "BUNDLE_CHECKED_MENU_ID"; 
	private static final String BUNDLE_OPT_PARAM = "BUNDLE_OPT_PARAM";
	private static final String BUNDLE_OPT_SELECTED_GROUP_ID = "BUNDLE_OPT_SELECTED_GROUP_ID";
	private static final String BUNDLE_RESTART_ACTIVITY = "BUNDLE_RESTART_ACTIVITY";
	private static final String CURRENT_FRAGMENT_TAG = "CURRENT_FRAGMENT_TAG";
	private static final String TASK_GET_TT_INFOS = "TASK_GET_TT_INFOS";

	/**
	 * All overloads end in the five-argument version, which defaults group id to null and
	 * restartActivity to false; FLAG_ACTIVITY_CLEAR_TOP brings an existing instance to the top
	 * instead of stacking another.
	 */
	public static Intent createIntent(Context context, int checkedMenuId, Parcelable optParam) {
		return createIntent(context, checkedMenuId, optParam, null);
	}
	public static Intent createIntent(Context context, int checkedMenuId, Parcelable optParam, CmnClasses$IGroupId optSelectedGroupId) {
		return createIntent(context, checkedMenuId, optParam, optSelectedGroupId, false);
	}
	public static Intent createIntent(Context context, int checkedMenuId, Parcelable optParam, CmnClasses$IGroupId optSelectedGroupId, boolean restartActivity) {
		final Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra(BUNDLE_CHECKED_MENU_ID, checkedMenuId);
		intent.putExtra(BUNDLE_OPT_PARAM, optParam);
		intent.putExtra(BUNDLE_OPT_SELECTED_GROUP_ID, optSelectedGroupId);
		intent.putExtra(BUNDLE_RESTART_ACTIVITY, restartActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	/**
	 * Below API 21 this does nothing; otherwise NEW_DOCUMENT with MULTIPLE_TASK opens a separate
	 * task, and with no extras that instance falls back to the last stored menu item.
	 */
	public static void openNewTab(Context context) {
		if (Build.VERSION.SDK_INT >= 21) {
			final Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			context.startActivity(intent);
		}
	}
	
	/**
	 * menuStableId is stored unchanged, so callers must pass a stable id, not a
	 * resource id.
	 */
	public static SnapshotBase createArtificialSnapshot(CmnClasses$IGroupId selectedGroupId, int menuStableId) {
		return new Snapshot(selectedGroupId, menuStableId, null);
	}
}
