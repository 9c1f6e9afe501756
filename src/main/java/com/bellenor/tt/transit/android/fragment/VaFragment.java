/*
 * Implements a search screen that turns typed or spoken text into a suggestions request for
 * vehicles and trips, and lists the answers with paging. Each text change goes through
 * executeGetSuggestions, which starts the "TASK_VA_GET_SUGGESTIONS" task on the task handler;
 * onTaskCompleted then fills the adapter and records the answered request in resultParam. The
 * adapter's onLoadMoreItems reuses resultParam to fetch later pages, and executeGetSuggestions
 * compares against it to skip repeated queries. Only one such task runs at a time, so
 * onTaskCompleted re-issues the request when the text changed meanwhile. In dual-pane layouts a
 * child map fragment is hosted, and its full-screen changes show or hide the left column.
 */
package com.bellenor.tt.transit.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bellenor.liban.adapter.BaseAdapterWithPaging;
import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.fragment.BaseListFragment;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$TaskError;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.view.Common$OnPaddingChangedListener;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.liban.view.PaddedListView;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionIdSingle;
import com.bellenor.tt.cg.an.cmn.CmnTrips$IVehicleId;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete$VaAlgId;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete$VaGetSuggestionsParam;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete$VaGetSuggestionsResult;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete$VaSuggestion;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete$VaSuggestionVeh;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.TripDetailActivity;
import com.bellenor.tt.transit.android.activity.VehDetailActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.SnapshotsDb;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.PhoneBitmapUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class VaFragment extends BaseListFragment implements TaskInterfaces$ITaskResultListener, BaseMapFragment.OnFullScreenChangedListener
{
	/**
	 * Also serves as the key under which SavedState is stored in the instance-state bundle.
	 */
	public static final String FRAGMENT_TAG = VaFragment.class.getName();

	public static VaFragment newInstance() {
		return new VaFragment();
	}

	private GlobalContext gct;
	private TaskHandler taskHandler;

	private LoadingView loadingView;
	private Adapter adapter;
	private Toolbar toolbar;
	private ViewGroup rootToolbar;
	private EditText editText;
	/**
	 * Parameter of the last completed suggestions response, whether it succeeded or failed, and
	 * null before the first response or after a group change; it is used to skip identical
	 * requests, to chain page requests and to detect a stale group on resume.
	 */
	private CmnVehAutocomplete$VaGetSuggestionsParam resultParam;

	private View paramBgCenter;
	private View leftColumn;
	private View mapShadowBar;

	/**
	 * Stays null in single-pane layouts, where LocationUtils.getDefLocWithZoom receives null.
	 */
	private PmFragment mapFragment;

	/**
	 * Clearing the list and resultParam makes executeGetSuggestions treat the query as new, so the
	 * same text is requested again for the new group, with the loading view shown because both
	 * reset conditions hold.
	 */
	private CommonDb.OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new CommonDb.OnSelectedGroupChangedReceiver() {
		@Override
		public void onSelectedGroupChanged(CmnClasses$IGroupId newSelectedGroupId) {
			adapter.clear();
			resultParam = null;
			executeGetSuggestions(editText.getText().toString());
		}
	};

	private MenuItem menuItemMicOrClear;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The chosen layout decides the pane mode: isSinglePane only checks whether it contains
		// map_shadow_bar.
		int layout = GlobalContext.get().getSharedPrefDb().getLayoutWithOptMapRid(R.layout.va_fragment_1, R.layout.va_fragment_2);
		View v = inflater.inflate(layout, container, false);

		leftColumn = v.findViewById(R.id.left_column);
		mapShadowBar = v.findViewById(R.id.map_shadow_bar);

		PaddedListView listView = v.findViewById(android.R.id.list);

		View header = inflater.inflate(R.layout.va_header, null);
		rootToolbar = header.findViewById(R.id.root_toolbar);
		toolbar = header.findViewById(R.id.toolbar);
		editText = header.findViewById(R.id.edit_text);
		paramBgCenter = header.findViewById(R.id.param_bg_center);
		loadingView = header.findViewById(R.id.loading_view);

		// The header is added as not selectable, so it takes no clicks, but it still occupies list
		// position 0, which onListItemClick subtracts.
		listView.addHeaderView(header, null, false);
		// Negative margins equal to the list padding let the toolbar and the parameter background
		// span the whole width; for example, a left padding of 16 px gives a left margin of -16.
		listView.setOnPaddingChangedListener(new Common$OnPaddingChangedListener() {

			@Override
			public void onPaddingChanged(int left, int top, int right, int bottom) {
				setupMargins(rootToolbar, left, right);
				setupMargins(paramBgCenter, left, right);
			}

			private void setupMargins(View view, int left, int right) {
				ViewGroup.MarginLayoutParams viewLp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
				// A layout is requested only when a margin actually differs, so repeated callbacks
				// with the same padding cost nothing.
				if (-left != viewLp.leftMargin || -right != viewLp.rightMargin) {
					viewLp.leftMargin = -left;
					viewLp.rightMargin = -right;
					view.requestLayout();
				}
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		gct = GlobalContext.get(getActivity());

		taskHandler = BaseViewModel.loadFor(this).getTaskHandler();

		setListAdapter(adapter = new Adapter(getActivity()));

		FragmentManager fm = getChildFragmentManager();
		mapFragment = (PmFragment)fm.findFragmentByTag(PmFragment.FRAGMENT_TAG);

		// In single pane, a map fragment restored by the child fragment manager is removed, so no
		// map runs without a container. In dual pane, one is created only when none was restored,
		// and its insertion is queued through addPendingTask.
		if (isSinglePane()) {
			if (mapFragment != null) {
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.remove(mapFragment);
				transaction.commit();
				mapFragment = null;
			}
		}
		else {
			if (mapFragment == null) {
				mapFragment = FdPreviewMapFragment.newInstance(getActivity(), 1, false);
				addPendingTask(new Runnable() {
					@Override
					public void run() {
						FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
						transaction.replace(R.id.map_outer_frame, mapFragment, PmFragment.FRAGMENT_TAG);
						transaction.commit();
					}
				});
			}
			// Set for both new and restored map fragments, so full-screen changes always reach
			// onFullScreenChanged.
			mapFragment.setOnFullScreenChangedListener(this);
		}

		Resources resources = getResources();
		final int normalIconColor = resources.getColor(R.color.ic_color_light);

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.mic_or_clear:
						// The single menu item acts as mic while the field is empty and as clear
						// otherwise, matching the icon and title that afterTextChanged sets.
						if (TextUtils.isEmpty(editText.getText())) {
							gct.getAnalytics().sendEvent("VaParam", "OnTap:Mic", "", 0);

							PackageManager pm = getActivity().getPackageManager();
							List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
							    0);
							// Without an activity that handles speech recognition,
							// startActivityForResult would throw ActivityNotFoundException, so the
							// user gets a toast instead.
							if (activities.size() == 0) {
								Toast.makeText(getActivity(), R.string.voice_recognition_not_available, Toast.LENGTH_LONG).show();
								return true;
							}

							Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
							intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
							intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.talk));
							// Request code 100 is the one onActivityResult checks for.
							startActivityForResult(intent, 100);
						}
						else {
							gct.getAnalytics().sendEvent("VaParam", "OnTap:Clear", "", 0);
							editText.setText("");
						}
						return true;
				}
				return false;
			}
		});
		toolbar.inflateMenu(R.menu.va_fragment_toolbar_menu);
		PhoneBitmapUtils.changeMenuIconColors(toolbar.getMenu(), normalIconColor, 0);

		menuItemMicOrClear = toolbar.getMenu().findItem(R.id.mic_or_clear);

		// Both icons are tinted once here and reused by the text watcher on every change.
		final Drawable icMic = BitmapUtils.getColoredDrawable(resources.getDrawable(R.drawable.ic_mic_white), normalIconColor, 0);
		final Drawable icClear = BitmapUtils.getColoredDrawable(resources.getDrawable(R.drawable.ic_clear_white), normalIconColor, 0);

		editText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void afterTextChanged(Editable s) {
				// findItem returns null when the inflated menu lacks the item; the request below
				// is still made.
				if (menuItemMicOrClear != null) {
					menuItemMicOrClear.setIcon(TextUtils.isEmpty(s) ? icMic : icClear);
					menuItemMicOrClear.setTitle(TextUtils.isEmpty(s) ? R.string.mic : R.string.clear);
				}
				// A change that arrives while a request runs is dropped by executeGetSuggestions
				// and picked up later in onTaskCompleted.
				executeGetSuggestions(s.toString());
			}
		});

		// Restoring the text fires the watcher, which refetches the suggestions, since only the
		// text is saved. The usage counter is raised only on a fresh start, not on recreation.
		if (savedInstanceState != null) {
			SavedState parcelable = savedInstanceState.getParcelable(FRAGMENT_TAG);
			editText.setText(parcelable.getText());
		}
		else {
			gct.getUsageDb().incVaUseCount();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				// The first match is the recognizer's top candidate; setting it fires the watcher,
				// which starts a search.
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (matches != null && matches.size() > 0 && editText != null) {
					editText.setText(matches.get(0));
				}
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		gct.getAnalytics().sendScreenNameIfAny("VaParam");

		// The second argument is true when the list is empty, or when the last response belongs to
		// a group other than the one now selected; for example, switching groups on another screen
		// while this one was paused.
		onSelectedGroupChangedReceiver.register(getActivity(),
				adapter.getItemsCount() == 0 ||
						(resultParam != null &&
						!EqualsUtils.equalsCheckNull(resultParam.getVaAlgId().getGroupId(), gct.getCommonDb().getSelectedGroupId())));
	}

	@Override
	public void onPause() {
		super.onPause();

		onSelectedGroupChangedReceiver.unregister(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the query text is saved; the list contents are fetched again after restore.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(editText.getText().toString()));
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// List positions include the header views; with one header, position 1 maps to adapter
		// item 0.
		CmnVehAutocomplete$VaSuggestion item = adapter.getItem(position - getListView().getHeaderViewsCount());
		gct.getAnalytics().sendEvent("VaParam", "FoundVehsOrTrips", "", editText.getText().length());
		if (item instanceof CmnVehAutocomplete$VaSuggestionVeh) {
			// Opening a vehicle depends on checkCanUseAppFeature; when it returns false, nothing
			// is started here.
			if (gct.checkCanUseAppFeature(getActivity(), 8L)) {
				// The host activity must implement SnapshotsDb.ISnapshotsActivity; the detail
				// screen receives the parent stack extended with a snapshot of the current
				// activity.
				Intent intent = VehDetailActivity.createIntent(getActivity(),
						((SnapshotsDb.ISnapshotsActivity)getActivity()).getParentStack()
								.cloneWith(((SnapshotsDb.ISnapshotsActivity)getActivity()).createSnapshot()),
						new VehDetailActivity.VehDetailActivityParam(gct.getFactory().createGetVehPathParam(gct.getCommonDb().getSelectedGroupId(),
								(CmnTrips$IVehicleId)item.getId()), true));
				startActivity(intent);
			}
		}
		else {
			// Every suggestion that is not a vehicle is treated as a trip, and its id is cast to a
			// single trip-section id.
			if (gct.checkCanUseAppFeature(getActivity(), 2L)) {
				Intent intent = gct.createIntentTripDetailActivity(((SnapshotsDb.ISnapshotsActivity)getActivity()).getParentStack().cloneWith(((SnapshotsDb.ISnapshotsActivity)getActivity()).createSnapshot()),
						new TripDetailActivity.TripDetailActivityParam(gct.getFactory().createGetTripDetailParam(gct.getCommonDb().getSelectedGroupId(),
								(CmnTrips$ITripSectionIdSingle)item.getId(), LocPoint.INVALID, true),
								LocationUtils.getDefLocWithZoom(getActivity(), mapFragment)));
				startActivity(intent);
			}
		}
	}

	@Override
	public void onFullScreenChanged(final BaseMapFragment map, int oldFullScreen, final int newFullScreen) {
		Resources resources = getResources();

		// Only full-screen state 2 hides the left column; any other value keeps it visible, with
		// its dimension width.
		final boolean isVisible = newFullScreen != 2;
		final int wantedVisibility = isVisible ? View.VISIBLE : View.GONE;
		final int leftColumnWidth = isVisible ? resources.getDimensionPixelSize(R.dimen.dual_pane_left_width) : 0;

		// The map's left padding leaves room for the visible column plus dp28, and the column
		// width becomes 0 when the map covers it.
		final int mapLeftPadding = leftColumnWidth + resources.getDimensionPixelOffset(R.dimen.dp28);
		final int mapRightPadding = resources.getDimensionPixelOffset(R.dimen.dp28);
		final int tBottomPadding = resources.getDimensionPixelOffset(R.dimen.dp48);
		map.setMapPaddings(mapLeftPadding, tBottomPadding, mapRightPadding, tBottomPadding);

		// The column change goes through ViewUtils.changeLeftColumnVisibility only on a real state
		// change; on a repeat call with the same state, visibility and the button are set
		// directly.
		if (oldFullScreen != newFullScreen) {
			ViewUtils.changeLeftColumnVisibility(map, leftColumn, mapShadowBar, wantedVisibility, new Runnable() {
				@Override
				public void run() {
					map.setupBtnFullScreen(true, leftColumnWidth);
				}
			});
		}
		else {
			leftColumn.setVisibility(wantedVisibility);
			mapShadowBar.setVisibility(wantedVisibility);
			map.setupBtnFullScreen(true, leftColumnWidth);
		}
	}

	@Override
	public void onTaskCompleted(String tag, TaskInterfaces$ITaskResult result, Bundle extras) {
		if (tag.equals("TASK_VA_GET_SUGGESTIONS")) {
			CmnVehAutocomplete$VaGetSuggestionsResult response = (CmnVehAutocomplete$VaGetSuggestionsResult)result;
			// Stored even for a failed response, so executeGetSuggestions will not retry the same
			// text until the text, group or location changes.
			resultParam = response.getParam();
			if (response.isValidResult()) {
				// Page 0 replaces the list and later pages append; getMoreResults tells the
				// adapter whether to offer further paging.
				if (response.getParam().getPageInd() == 0)
					adapter.setItems(response.getSuggestions(), response.getParam().getPageInd(), response.getMoreResults());
				else
					adapter.addItems(response.getSuggestions(), response.getParam().getPageInd(), response.getMoreResults());

				// A valid but empty answer shows a message without the progress bar.
				if (adapter.getItemsCount() == 0) {
					loadingView.setVisibility(View.VISIBLE);
					loadingView.setProgresBarVisible(false);
					loadingView.setText(R.string.va_fragment_no_vehs);
				}
				else
					loadingView.setVisibility(View.GONE);
			}
			else {
				// An error replaces the list area only when nothing is shown yet; otherwise the
				// existing items stay and a toast reports it.
				if (adapter.getItemsCount() == 0) {
					loadingView.setVisibility(View.VISIBLE);
					loadingView.setProgresBarVisible(false);
					loadingView.setText(response.getError().getMsg(gct));
				}
				else {
					TaskErrors$TaskError.showToast(gct, result.getError());
				}
			}

			// the text may have changed while the task was running
			String currText = editText.getText().toString();
			// This catches keystrokes that executeGetSuggestions ignored while the task was
			// running; resultParam was updated above, so the new text counts as a new query.
			if (!currText.equals(response.getParam().getText()))
				executeGetSuggestions(currText);
		}
		else {
			// "TASK_VA_GET_SUGGESTIONS" is the only tag handled; any other tag throws.
			throw new RuntimeException("Not implemented");
		}
	}


	private boolean isSinglePane() {
		return mapShadowBar == null;
	}

	/**
	 * Parcelable holder for the query text; save writes exactly one string and the reading
	 * constructor reads exactly one, so the two must stay in the same order.
	 */
	public static class SavedState extends ApiBase$ApiParcelable
	{
		public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>() {
			@Override
			public SavedState create(ApiDataIO$ApiDataInput data) {
				return new SavedState(data);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		private final String text;

		public SavedState(String text) {
			this.text = text;
		}

		public SavedState(ApiDataIO$ApiDataInput in) {
			text = in.readString();
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags) {
			out.write(text);
		}

		public String getText() {
			return text;
		}
	}


	private class Adapter extends BaseAdapterWithPaging<CmnVehAutocomplete$VaSuggestion>
	{
		/**
		 * Integer.MIN_VALUE marks that the row layout's own padding has not been captured yet.
		 */
		private int paddingTop = Integer.MIN_VALUE;
		private int paddingBottom;
		private int paddingLeft;
		private int paddingRight;

		private final boolean showLocName;

		public Adapter(Context context) {
			super(context);

			showLocName = context.getResources().getBoolean(R.bool.va_show_loc_name);
		}

		@Override
		protected View getViewItem(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getInflater().inflate(R.layout.va_item, parent, false);

				holder = new ViewHolder(convertView.<TextView>findViewById(R.id.text1), convertView.<TextView>findViewById(R.id.text2), convertView.<TextView>findViewById(R.id.text3));
				convertView.setTag(holder);

				// The base padding is captured once, from the first freshly inflated row, before
				// any background change alters it.
				if (paddingTop == Integer.MIN_VALUE) {
					paddingTop = convertView.getPaddingTop();
					paddingBottom = convertView.getPaddingBottom();
					paddingLeft = convertView.getPaddingLeft();
					paddingRight = convertView.getPaddingRight();
				}
			}
			else
				holder = (ViewHolder)convertView.getTag();

			CmnVehAutocomplete$VaSuggestion item = getItem(position);
			String txt = CustomHtml.getTripLongNameHtml(item.getName(), 0, item.getStyle().isShowSecWithPrimText());
			holder.getText1().setText(CustomHtml.fromHtmlWithCustomSpans(getContext(), txt, null, item.getStyle()));
			// The text size is overridden only for a positive size, in pixels.
			if (item.getStyle().getSecTextSize() > 0)
				holder.getText1().setTextSize(TypedValue.COMPLEX_UNIT_PX, item.getStyle().getSecTextSize());
			// The "^d^" marker in descriptions is shown as an arrow between spaces.
			holder.getText2().setText(item.getDesc().replace("^d^", " \u2192 "));

			// The third line appears only when the resource flag allows it and the suggestion has
			// a location name.
			if (showLocName && !TextUtils.isEmpty(item.getLocName())) {
				holder.getText3().setText(item.getLocName());
				holder.getText3().setVisibility(View.VISIBLE);
			}
			else
				holder.getText3().setVisibility(View.GONE);

			int bgId;
			// Rows are drawn as parts of one card: a single row is a full card; with three rows,
			// position 0 is the top, 1 the center and 2 the bottom piece.
			if (getCount() == 1) {
				bgId = R.drawable.btn_card_normal;
			}
			else if (position == 0) {
				bgId = R.drawable.btn_card_top_normal;
			}
			else if (position + 1 == getCount()) {
				bgId = R.drawable.btn_card_bottom_wt_divider_normal;
			}
			else {
				bgId = R.drawable.btn_card_center_wt_divider_normal;
			}
			convertView.setBackgroundDrawable(getContext().getResources().getDrawable(bgId));

			// The captured base padding is added on top of whatever padding the view has after the
			// background change; horizontal padding is reset to the base values.
			int newPaddingTop = convertView.getPaddingTop() + paddingTop;
			int newPaddingBottom = convertView.getPaddingBottom() + paddingBottom;
			convertView.setPadding(paddingLeft, newPaddingTop, paddingRight, newPaddingBottom);

			com.bellenor.liban.utils.ViewUtils.setBackgroundResourceKeepPadding(convertView, bgId);

			return convertView;
		}

		@Override
		protected void setupLoadingView(LoadingView view) {
			view.setBackgroundResource(R.drawable.btn_card_bottom_normal);
		}

		@Override
		protected boolean onLoadMoreItems(int nextPage) {
			// A page is requested only as the direct successor of the last answered page, and only
			// while no request runs; for example, resultParam at page 0 and nextPage 1 fetches
			// page 1 with the same algorithm id and text. It returns true only when a request was
			// started.
			if (resultParam != null && resultParam.getPageInd() + 1 == nextPage && !taskHandler.containsTask("TASK_VA_GET_SUGGESTIONS")) {
				gct.getAnalytics().sendEvent("VaParam", "OnLoad:MoreVehsOrTrips", "", editText.getText().length());
				CmnVehAutocomplete$VaGetSuggestionsParam param = gct.getFactory().createVaGetSuggestionsParam(resultParam.getVaAlgId(), resultParam.getText(), nextPage);
				taskHandler.executeTask("TASK_VA_GET_SUGGESTIONS", param, null, true);
				return true;
			}
			return false;
		}

		private class ViewHolder
		{
			private final TextView text1;
			private final TextView text2;
			private final TextView text3;

			public ViewHolder(TextView text1, TextView text2, TextView text3) {
				this.text1 = text1;
				this.text2 = text2;
				this.text3 = text3;
			}

			public TextView getText1() {
				return text1;
			}

			public TextView getText2() {
				return text2;
			}

			public TextView getText3() {
				return text3;
			}
		}
	}

	private CmnVehAutocomplete$VaAlgId createVaAlgId() {
		// The algorithm id combines the selected group with the current location, or LocPoint's
		// invalid value, so a location change alone also makes a query new.
		return gct.getFactory().createVaAlgId(gct.getCommonDb().getSelectedGroupId(), LocationUtils.getCurrLocPointOrInvalid(getActivity()));
	}

	private void executeGetSuggestions(String text) {
		// A request needs a non-empty selected group or non-empty text, and is skipped entirely
		// while another suggestions task runs.
		if ((!gct.getCommonDb().getSelectedGroupId().isEmpty() || text.length() > 0) &&
				!taskHandler.containsTask("TASK_VA_GET_SUGGESTIONS")) {
			CmnVehAutocomplete$VaAlgId vaAlgId = createVaAlgId();
			if (vaAlgId != null) {
				// The request is skipped when the last response was for the same algorithm id and
				// text; retyping "12" after "12" was answered sends nothing.
				if (resultParam == null || !resultParam.getVaAlgId().equals(vaAlgId) || !resultParam.getText().equals(text)) {
					// The full loading message appears only before any response with an empty
					// list; later queries keep the old results visible while loading.
					if (resultParam == null && adapter.getItemsCount() == 0) {
						loadingView.setVisibility(View.VISIBLE);
						loadingView.setProgresBarVisible(true);
						loadingView.setText(R.string.va_fragment_loading_vehs);
					}
					CmnVehAutocomplete$VaGetSuggestionsParam param = gct.getFactory().createVaGetSuggestionsParam(vaAlgId, text, 0);
					taskHandler.executeTask("TASK_VA_GET_SUGGESTIONS", param, null, true);
				}
			}
		}
	}
}
