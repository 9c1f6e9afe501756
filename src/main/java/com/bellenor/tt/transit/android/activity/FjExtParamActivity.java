/*
 * Lets the user edit extended journey-search parameters and hands the edited set back to the
 * caller as the activity result. The incoming parameters arrive in the launching intent. The
 * activity then loads timetable categories and vehicle categories for the selected group in one
 * batch task, builds cards of spinners and checkboxes from them, and fills those views from the
 * incoming parameters. The views themselves hold the edited state: createFjExtParamsIfReady reads
 * them back and merges them onto the incoming parameters whenever a result, a saved default or an
 * instance state is needed. On leaving, a remembered usage setting decides whether changes are
 * also merged into the stored defaults, or the nested question dialog asks first and then calls
 * back into finishWithResult.
 */
package com.bellenor.tt.transit.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskCommon$BatchTaskParam;
import com.bellenor.liban.task.TaskCommon$BatchTaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.ActivityUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.liban.view.CheckableLinearLayout;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjAlgParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjCommonParamsTtCat;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTtCatsResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetVehicleCatsResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TtCat;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehicleCat;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehicleCatList;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripName;
import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnConstants;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivityWithDrawer;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjExtParams;
import com.bellenor.tt.transit.android.common.FjCommonClasses$VehCatIdWithState;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.google.common.collect.ImmutableList;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.Duration;

/**
 * Receives completion of the category batch through ITaskResultListener; getTaskHandler and
 * getSimpleDialogs come from the base class.
 */
public class FjExtParamActivity extends BaseActivityWithDrawer implements TaskInterfaces$ITaskResultListener {
	/**
	 * Serves as the key for both the intent extra carrying the incoming parameters and the
	 * SavedState in the instance bundle.
	 */
	public static final String BUNDLE_KEY = FjExtParamActivity.class.getName();
	/**
	 * Name under which the batch load is registered; onCreate checks it so that no second load
	 * starts, and onTaskCompleted dispatches on it.
	 */
	private static final String TASK_GET_TT_CATS_AND_VEH_CATS = "TASK_GET_TT_CATS_AND_VEH_CATS";

	/**
	 * Instance state for recreation: the two loaded category results, the parameters read from the
	 * views, and one expansion flag per times holder in timesHolders order. The first three are
	 * null when saved before loading finished, and onCreate then skips restoring.
	 */
	public static class SavedState extends ApiBase$ApiParcelable {
		private final CmnGroupFunc$GetTtCatsResult ttCatsResult;
		private final CmnGroupFunc$GetVehicleCatsResult vehCatsResult;
		private final FjCommonClasses$FjExtParams fjExtParam;
		private final ImmutableList<Boolean> timesHolderExpanded;

		public SavedState(CmnGroupFunc$GetTtCatsResult ttCatsResult, CmnGroupFunc$GetVehicleCatsResult vehCatsResult, FjCommonClasses$FjExtParams fjExtParam, ImmutableList<Boolean> timesHolderExpanded) {
			this.ttCatsResult = ttCatsResult;
			this.vehCatsResult = vehCatsResult;
			this.fjExtParam = fjExtParam;
			this.timesHolderExpanded = timesHolderExpanded;
		}
		/**
		 * Reads the fields in exactly the order save writes them, so changing one side without the
		 * other breaks restoration.
		 */
		public SavedState(ApiDataIO$ApiDataInput in) {
			ttCatsResult = in.readOptObject(CmnGroupFunc$GetTtCatsResult.CREATOR); vehCatsResult = in.readOptObject(CmnGroupFunc$GetVehicleCatsResult.CREATOR);
			fjExtParam = in.readOptObject(FjCommonClasses$FjExtParams.CREATOR); timesHolderExpanded = in.readBooleans();
		}
		/**
		 * Optional writes allow the null results and parameters that occur before loading
		 * completes.
		 */
		@Override public void save(ApiDataIO$ApiDataOutput out, int flags) {
			out.writeOpt(ttCatsResult, flags); out.writeOpt(vehCatsResult, flags);
			out.writeOpt(fjExtParam, flags); out.writeBooleans(timesHolderExpanded);
		}

		public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>() {
			@Override public SavedState create(ApiDataIO$ApiDataInput in) { return new SavedState(in); }
			@Override public SavedState[] newArray(int size) { return new SavedState[size]; }
		};

		public CmnGroupFunc$GetTtCatsResult getTtCatsResult() { return ttCatsResult; }
		public CmnGroupFunc$GetVehicleCatsResult getVehCatsResult() { return vehCatsResult; }
		public FjCommonClasses$FjExtParams getFjExtParam() { return fjExtParam; }
		public ImmutableList<Boolean> getTimesHolderExpanded() { return timesHolderExpanded; }
	}

	/**
	 * Application-wide context giving access to the common and usage databases, the task-param
	 * factory and analytics.
	 */
	private GlobalContext gct;
	/**
	 * Parameters received from the caller: the baseline for change detection in finishWithResult
	 * and the base onto which view values are merged.
	 */
	private FjCommonClasses$FjExtParams initFjExtParams;

	/**
	 * Holds the interchanges card followed by one card per vehicle category list; setTtAndVehCats
	 * clears and refills it.
	 */
	private LinearLayout cardsParent;
	/**
	 * When both results are non-null, the cards exist and createFjExtParamsIfReady can read them.
	 */
	private CmnGroupFunc$GetTtCatsResult ttCatsResult;
	private CmnGroupFunc$GetVehicleCatsResult vehCatsResult;
	/**
	 * Group-wide maximum-interchanges spinner; it stays null until the first card is built, and
	 * setFjExtParams uses it as its readiness check.
	 */
	private Spinner optSpinnerMaxInterchanges;
	/**
	 * One holder per timetable category, in the order of the loaded categories; SavedState's
	 * expansion flags are matched to it by index.
	 */
	private final ArrayList<TimesHolder> timesHolders = new ArrayList<TimesHolder>();
	/**
	 * Vehicle category rows; each row's tag is the vehicle category id as an Integer.
	 */
	private final ArrayList<CheckableLinearLayout> vehCatCheckBoxes = new ArrayList<CheckableLinearLayout>();

	/**
	 * Shared by all vehicle rows; the row's checked state is the only record of the user's choice.
	 */
	private final OnClickListener onVehCatClickListener = new OnClickListener() {
		@Override public void onClick(View v) {
			((Checkable)v).toggle();
		}
	};

	/**
	 * The caller receives the edited parameters through the RESULT_OK parcelable result set in
	 * finishWithResult.
	 */
	public static Intent createIntent(Context context, FjCommonClasses$FjExtParams fjExtParams) {
		Intent intent = new Intent(context, FjExtParamActivity.class);
		intent.putExtra(BUNDLE_KEY, fjExtParams);
		return intent;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fj_ext_param_activity);
		cardsParent = (LinearLayout)findViewById(R.id.cards_parent);

		this.initFjExtParams = getIntent().getParcelableExtra(FjCommonClasses$FjExtParams.class.getName());
		gct = GlobalContext.get(this);
		// Default result, so that Discard and any exit that does not pass through finishWithResult
		// report cancellation.
		setResult(RESULT_CANCELED);

		initFjExtParams = getIntent().<FjCommonClasses$FjExtParams>getParcelableExtra(BUNDLE_KEY);
		gct = GlobalContext.get();

		// Restores only when the categories and the parameters were all saved. force rebuilds the
		// cards unconditionally. The expansion flags are then applied by index, which relies on
		// the holders being rebuilt in the same order from the same category result.
		if (savedInstanceState != null) {
			SavedState savedState = savedInstanceState.getParcelable(BUNDLE_KEY);
			if (savedState.getTtCatsResult() != null && savedState.getVehCatsResult() != null && savedState.getFjExtParam() != null) {
				setTtAndVehCats(savedState.getTtCatsResult(), savedState.getVehCatsResult(), true);
				setFjExtParams(savedState.getFjExtParam());
				for (int i = 0; i < savedState.getTimesHolderExpanded().size(); i++) {
					setTimesHolderExpanded(timesHolders.get(i), savedState.getTimesHolderExpanded().get(i));
				}
			}
		}

		// Loads the categories when nothing was restored; the containsTask check keeps a recreated
		// activity from starting a second load while the first is still running. The param list
		// order (timetable categories first, vehicle categories second) is the order
		// onTaskCompleted reads the results back.
		if (vehCatsResult == null && !getTaskHandler().containsTask(TASK_GET_TT_CATS_AND_VEH_CATS)) {
			CmnClasses$IGroupId groupId = gct.getCommonDb().getSelectedGroupId();
			TaskCommon$BatchTaskParam taskParam = new TaskCommon$BatchTaskParam(ImmutableList.of(gct.getFactory().createGetTtCatsParam(groupId), gct.getFactory().createGetVehicleCatsParam(groupId)));
			getTaskHandler().executeTask(TASK_GET_TT_CATS_AND_VEH_CATS, taskParam, null, true);
		}
	}

	/**
	 * Saves what the views show; before loading finishes, createFjExtParamsIfReady returns null
	 * and both category results are null too.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		final ImmutableList.Builder<Boolean> timesHolderExpandedBuilder = ImmutableList.builder();
		for (TimesHolder holder : timesHolders) { timesHolderExpandedBuilder.add(isTimesHolderExpanded(holder)); }
		outState.putParcelable(BUNDLE_KEY, new SavedState(ttCatsResult, vehCatsResult, createFjExtParamsIfReady(), timesHolderExpandedBuilder.build()));
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.fj_ext_param_activity_menu, menu);
		return true;
	}

	/**
	 * Home and back share finishWithResult. Discard finishes with the RESULT_CANCELED set in
	 * onCreate. Save only merges the current values into the stored defaults and keeps the screen
	 * open. Restore resets the stored defaults and refills the views.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (item.getItemId() == android.R.id.home) {
			finishWithResult(true, false);
			return true;
		} else if (item.getItemId() == R.id.discard) {
			gct.getAnalytics().sendEvent("FjExtParam", "OnTap:Discard", "", 0);
			finish();
			return true;
		} else if (itemId == R.id.save) {
			gct.getAnalytics().sendEvent("FjExtParam", "OnTap:Save", "", 0);
			FjCommonClasses$FjExtParams fjExtParams = createFjExtParamsIfReady();
			// Nothing is saved before the categories have loaded, since createFjExtParamsIfReady
			// returns null until then.
			if (fjExtParams != null && ttCatsResult != null) {
				gct.getCommonDb().mergeDefaultFjExtParams(fjExtParams);
			}
			return true;
		} else if (itemId == R.id.restore) {
			gct.getAnalytics().sendEvent("FjExtParam", "OnTap:Restore", "", 0);
			gct.getCommonDb().restoreDefaultfFjExtParams();
			// Only the views are refilled from DEFAULT; initFjExtParams keeps the caller's values.
			setFjExtParams(FjCommonClasses$FjExtParams.DEFAULT);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Back does not always finish: finishWithResult keeps the activity open while categories are
	 * still loading and while it shows the question dialog.
	 */
	@Override public void onBackPressed() {
		finishWithResult(true, false);
	}

	/**
	 * Indexes 0 and 1 match the order of the params built in onCreate. An error in the batch or in
	 * either part is shown through the simple dialogs. On success, the cards are built and then
	 * filled from the incoming parameters.
	 */
	@Override public void onTaskCompleted(String taskName, TaskInterfaces$ITaskResult taskResult, Bundle taskCustomData) {
		if (taskName.equals(TASK_GET_TT_CATS_AND_VEH_CATS)) {
			TaskCommon$BatchTaskResult batchTaskResult = (TaskCommon$BatchTaskResult)taskResult;
			if (batchTaskResult.isValidResult()) {
				CmnGroupFunc$GetTtCatsResult ttCatsResult = (CmnGroupFunc$GetTtCatsResult)batchTaskResult.getResults().get(0);
				CmnGroupFunc$GetVehicleCatsResult vehCatsResult = (CmnGroupFunc$GetVehicleCatsResult)batchTaskResult.getResults().get(1);
				if (!ttCatsResult.isValidResult()) {
					getSimpleDialogs().showErrorMsg(gct, ttCatsResult, true);
				} else if (!vehCatsResult.isValidResult()) {
					getSimpleDialogs().showErrorMsg(gct, vehCatsResult, true);
				} else {
					setTtAndVehCats(ttCatsResult, vehCatsResult, false);
					setFjExtParams(initFjExtParams);
				}
			} else {
				getSimpleDialogs().showErrorMsg(gct, batchTaskResult, true);
			}
		} else {
			// Only the single task this activity starts is expected here.
			throw new RuntimeException("Not implemented");
		}
	}

	/**
	 * Returns true only when the activity finished. It returns false without finishing while the
	 * categories are unloaded, or after showing the question dialog. With allowQuestionDlg false,
	 * as the dialog passes it, changed is false, so the stored action is ignored and only
	 * allowSaveToDefaults decides the merge into defaults.
	 */
	private boolean finishWithResult(boolean allowQuestionDlg, boolean allowSaveToDefaults) {
		FjCommonClasses$FjExtParams fjExtParams = createFjExtParamsIfReady();
		if (fjExtParams != null) {
			boolean changed = allowQuestionDlg && !initFjExtParams.isEqualTo(fjExtParams);
			// action 0: no remembered choice yet, so ask the user what to do with changed parameters
			if (changed && gct.getUsageDb().getFjExtParamAction() == 0) {
				new FjExtParamQuestionDialog().show(getSupportFragmentManager(), FjExtParamQuestionDialog.FRAGMENT_TAG);
				return false;
			} else {
				// Example: with changed params and stored action 1, the params are merged into the
				// defaults and returned; with action 2 they are only returned.
				if (allowSaveToDefaults || (changed && gct.getUsageDb().getFjExtParamAction() == 1)) {
					gct.getCommonDb().mergeDefaultFjExtParams(fjExtParams);
				}
				ActivityUtils.setResultParcelable(this, RESULT_OK, fjExtParams);
				finish();
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Reads all views back into parameters and returns null until both category results exist. A
	 * hidden feature checkbox contributes the flag held in its CheckBoxWrp, which setFjExtParams
	 * filled from the incoming parameters.
	 */
	private FjCommonClasses$FjExtParams createFjExtParamsIfReady() {
		if (ttCatsResult == null || vehCatsResult == null) { return null; }

		final ArrayList<CmnFindJourneysAlg$FjCommonParamsTtCat> fjExtParamsTtCats = new ArrayList<CmnFindJourneysAlg$FjCommonParamsTtCat>();
		for (TimesHolder timesHolder : timesHolders) {
			// Spinner positions become durations through the values arrays, which run parallel to
			// the entries arrays given to setupSpinner; a value below zero becomes
			// MIN_VALUE_DURATION.
			fjExtParamsTtCats.add(new CmnFindJourneysAlg$FjCommonParamsTtCat(timesHolder.ttCatId, CmnFindJourneysAlg$FjAlgParams.createForTt(
					getSpinnerTimeValue(FjExtParamActivity.this, timesHolder.spinnerMinInterchangeTime.getSelectedItemPosition(), R.array.fj_ext_param_min_interchange_time_values),
					getSpinnerTimeValue(FjExtParamActivity.this, timesHolder.spinnerMaxTransferTime.getSelectedItemPosition(), R.array.fj_ext_param_max_transfer_time_values),
					getSpinnerTimeValue(FjExtParamActivity.this, timesHolder.spinnerMaxTransferTimeBeginEnd.getSelectedItemPosition(), R.array.fj_ext_param_max_transfer_time_values),
					timesHolder.chbOnlyBarrierFreeTrips.isChecked(), timesHolder.chbOnlyBarrierFreeStops.isChecked(),
					timesHolder.chbOnlyWheelchairTransport.isChecked(), timesHolder.chbOnlyBikeTransport.isChecked(), timesHolder.chbOnlyChildrenTransport.isChecked()
				)));
		}

		final ArrayList<FjCommonClasses$VehCatIdWithState> fjExtParamsVehCatIdWithStates = new ArrayList<FjCommonClasses$VehCatIdWithState>();
		// The row tag set in addVehCats holds the vehicle category id.
		for (CheckableLinearLayout checkbox : vehCatCheckBoxes) {
			fjExtParamsVehCatIdWithStates.add(new FjCommonClasses$VehCatIdWithState((Integer)checkbox.getTag(), checkbox.isChecked()));
		}

		// Sorting puts both lists in their natural order, independent of the order in which the
		// cards were built.
		Collections.sort(fjExtParamsTtCats);
		Collections.sort(fjExtParamsVehCatIdWithStates);

		FjCommonClasses$FjExtParams fromUser = new FjCommonClasses$FjExtParams(
			ImmutableList.copyOf(fjExtParamsVehCatIdWithStates),
			ImmutableList.copyOf(fjExtParamsTtCats),
			CmnFindJourneysAlg$FjAlgParams.createForGroup(getSpinnerValue(FjExtParamActivity.this, optSpinnerMaxInterchanges.getSelectedItemPosition(), R.array.fj_ext_param_max_interchanges_values))
		);
		// The view values are merged onto the incoming parameters rather than returned alone;
		// FjExtParams.merge does the combining.
		return initFjExtParams.merge(fromUser);
	}

	/**
	 * Rebuilds all cards when either result differs from the current one or force is set;
	 * otherwise it keeps the existing views and the user's edits. The interchanges card is added
	 * before the vehicle cards, which fixes their on-screen order.
	 */
	private void setTtAndVehCats(CmnGroupFunc$GetTtCatsResult ttCatsResult, CmnGroupFunc$GetVehicleCatsResult vehCatsResult, boolean force) {
		if (!EqualsUtils.equalsCheckNull(this.ttCatsResult, ttCatsResult) || !EqualsUtils.equalsCheckNull(this.vehCatsResult, vehCatsResult) || force) {
			this.ttCatsResult = ttCatsResult;
			this.vehCatsResult = vehCatsResult;
			cardsParent.removeAllViews();
			addTtCatsTimes(ttCatsResult);
			addVehCats(vehCatsResult);
		}
	}

	/**
	 * Builds the single interchanges card: the group-wide max-interchanges spinner plus one times
	 * section per timetable category. With more than one category, each section gets a separator
	 * and a collapsible title; with only one, the title is hidden and the section is always shown.
	 */
	private void addTtCatsTimes(CmnGroupFunc$GetTtCatsResult ttCatsResult) {
		timesHolders.clear();

		final LayoutInflater inflater = LayoutInflater.from(this);
		final int color = getResources().getColor(R.color.secondary_normal);
		final int margin = ViewUtils.getPixelsFromDp(this, 8);
		final View card = inflater.inflate(R.layout.fj_ext_param_card_interchanges, cardsParent, false);
		final LinearLayout lt = (LinearLayout)card.findViewById(R.id.content_frame);

		optSpinnerMaxInterchanges = (Spinner)lt.findViewById(R.id.spinner_max_interchanges);
		setupSpinner(optSpinnerMaxInterchanges, R.array.fj_ext_param_max_interchanges_entries);
		// With a single category no title row follows, so the interchanges block is compacted to
		// zero minimum height and a 6dp top padding.
		if (ttCatsResult.getTtCats().size() <= 1) {
			final View maxInterchangesParent = lt.findViewById(R.id.max_interchanges_parent);
			maxInterchangesParent.setMinimumHeight(0);
			final int top = ViewUtils.getPixelsFromDp(this, 6);
			maxInterchangesParent.setPadding(maxInterchangesParent.getPaddingLeft(), top, maxInterchangesParent.getPaddingRight(), maxInterchangesParent.getPaddingBottom());
		}

		for (final CmnGroupFunc$TtCat ttCat : ttCatsResult.getTtCats()) {
			// A separator precedes every section, the first included, as a 1px line with 8dp side
			// margins.
			if (ttCatsResult.getTtCats().size() > 1) {
				final View sep = new View(this);
				sep.setBackgroundColor(color);
				final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
				lp.leftMargin = margin; lp.rightMargin = margin;
				sep.setLayoutParams(lp);
				lt.addView(sep);
			}

			final View content = inflater.inflate(R.layout.fj_ext_param_content_times, lt, false);
			final View title = content.findViewById(R.id.btn_expand);
			// The holder inserts its feature checkboxes into lt, the card frame, not into content,
			// so they sit outside the collapsible part.
			final TimesHolder t = new TimesHolder(ttCat, content, lt, inflater);

			setupSpinner(t.spinnerMinInterchangeTime, R.array.fj_ext_param_min_interchange_time_entries);
			setupSpinner(t.spinnerMaxTransferTime, R.array.fj_ext_param_max_transfer_time_entries);
			setupSpinner(t.spinnerMaxTransferTimeBeginEnd, R.array.fj_ext_param_max_transfer_time_entries);

			// The title shows the category name in upper case, and a click flips the subcontent
			// visibility, which is where the expansion state lives.
			if (ttCatsResult.getTtCats().size() > 1) {
				((TextView)title.findViewById(R.id.subtitle)).setText(getString(R.string.fj_ext_param_other_settings) +" - "+ ttCat.getName().toUpperCase());
				title.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) { setTimesHolderExpanded(t, !isTimesHolderExpanded(t)); }
				});
			} else {
				// With a single category the section stays expanded, with no way to collapse it.
				title.setVisibility(View.GONE);
				t.subcontent.setVisibility(View.VISIBLE);
			}

			timesHolders.add(t);
			lt.addView(content);
		}
		cardsParent.addView(card);
	}


	/**
	 * Adds one card per vehicle category list, titled with its category only when there are
	 * several lists. Each vehicle category gets one checkable row, with separator lines between
	 * rows but not before the first.
	 */
	private void addVehCats(CmnGroupFunc$GetVehicleCatsResult vehCatsResult) {
		vehCatCheckBoxes.clear();

		final LayoutInflater inflater = LayoutInflater.from(this);
		final int color = getResources().getColor(R.color.secondary_normal);
		final int margin = ViewUtils.getPixelsFromDp(this, 8);

		for (final CmnGroupFunc$VehicleCatList vehList : vehCatsResult.getLists()) {
			final View card = inflater.inflate(R.layout.fj_ext_param_vehcat_category, cardsParent, false);
			final LinearLayout lt = (LinearLayout)card.findViewById(R.id.content_frame);

			if (vehCatsResult.getLists().size() > 1) {
				((TextView)card.findViewById(R.id.title)).setText(getString(R.string.fj_ext_param_veh_cats) +" - "+ vehList.getCategory());
			}

			boolean first = true;
			for (final CmnGroupFunc$VehicleCat vehCat : vehList.getVehicleCats()) {
				if (!first) {
					final View sep = new View(this);
					sep.setBackgroundColor(color);
					final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
					lp.leftMargin = margin; lp.rightMargin = margin;
					sep.setLayoutParams(lp);
					lt.addView(sep);
				} else { first = false; }

				final CheckableLinearLayout chb = (CheckableLinearLayout)inflater.inflate(R.layout.fj_ext_param_vehcat, lt, false);
				final TextView txt = (TextView)chb.findViewById(R.id.text);

				// The label is the abbreviation rendered as an HTML trip name with an empty
				// secondary part, then a space and the full name, styled by the category's style.
				txt.setText(
						CustomHtml.fromHtmlWithCustomSpans(FjExtParamActivity.this, CustomHtml.getTripLongNameHtml(new CmnTrips$TripName(vehCat.getName().getAbbrev(), ""), 0, vehCat.getStyle().isShowSecWithPrimText()) +" "+ vehCat.getName().getName(), null, vehCat.getStyle())
				);
				// A positive secondary text size from the style is applied in pixels; zero or less
				// keeps the layout's size.
				if (vehCat.getStyle().getSecTextSize() > 0) { txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, vehCat.getStyle().getSecTextSize()); }

				// Rows start checked; setFjExtParams later unchecks those whose stored state is
				// disabled.
				chb.setChecked(true);
				chb.setOnClickListener(onVehCatClickListener);
				chb.setTag(vehCat.getId());
				vehCatCheckBoxes.add(chb);
				lt.addView(chb);
			}

			cardsParent.addView(card);
		}
	}

	/**
	 * Pushes parameters into the views, with no effect before the interchanges card exists, that
	 * is, until the categories load. Timetable categories missing from the params get
	 * FjAlgParams.DEFAULT, and vehicle categories missing from them are checked.
	 */
	@SuppressLint("UseSparseArrays")
	private void setFjExtParams(FjCommonClasses$FjExtParams fjExtParams) {
		if (optSpinnerMaxInterchanges != null) {
			CmnFindJourneysAlg$FjAlgParams groupParams = fjExtParams.getGroupAlgParams();
			optSpinnerMaxInterchanges.setSelection(getSpinnerSelection(this, groupParams.getMaxInterchanges(), R.array.fj_ext_param_max_interchanges_values));

			final Map<Integer, CmnFindJourneysAlg$FjCommonParamsTtCat> ttCatIdWithParams = new HashMap<Integer, CmnFindJourneysAlg$FjCommonParamsTtCat>();
			for (CmnFindJourneysAlg$FjCommonParamsTtCat p : fjExtParams.getParamsTtCats()) {
				ttCatIdWithParams.put(p.getTtCatId(), p);
			}

			for (TimesHolder holder : timesHolders) {
				// Looked up by timetable category id; an id without params falls back to DEFAULT.
				CmnFindJourneysAlg$FjAlgParams p = ttCatIdWithParams.get(holder.ttCatId) != null ? ttCatIdWithParams.get(holder.ttCatId).getTtAlgParams() : CmnFindJourneysAlg$FjAlgParams.DEFAULT;

				// Setting a hidden feature's wrapper stores the flag, so it reaches
				// createFjExtParamsIfReady unchanged.
				holder.chbOnlyBarrierFreeTrips.setChecked(p.isOnlyBarrierFreeTrips());
				holder.chbOnlyBarrierFreeStops.setChecked(p.isOnlyBarrierFreeStops());
				holder.chbOnlyWheelchairTransport.setChecked(p.isOnlyTrainWheelchairTransport());
				holder.chbOnlyChildrenTransport.setChecked(p.isOnlyTrainChildrenTransport());
				holder.chbOnlyBikeTransport.setChecked(p.isOnlyTrainBikeTransport());

				holder.spinnerMinInterchangeTime.setSelection(getSpinnerTimeSelection(FjExtParamActivity.this, p.createMinInterchangeTime(), R.array.fj_ext_param_min_interchange_time_values));
				holder.spinnerMaxTransferTime.setSelection(getSpinnerTimeSelection(FjExtParamActivity.this, p.createMaxTransferTime(), R.array.fj_ext_param_max_transfer_time_values));
				holder.spinnerMaxTransferTimeBeginEnd.setSelection(getSpinnerTimeSelection(FjExtParamActivity.this, p.createMaxTransferTimeBeginEnd(), R.array.fj_ext_param_max_transfer_time_values));
			}

			final Map<Integer, FjCommonClasses$VehCatIdWithState> vehCatsWithState = new HashMap<Integer, FjCommonClasses$VehCatIdWithState>();
			for (FjCommonClasses$VehCatIdWithState s : fjExtParams.getVehCatIdWithStates()) {
				vehCatsWithState.put(s.getVehCatId(), s);
			}

			for (CheckableLinearLayout checkBox : vehCatCheckBoxes) {
				FjCommonClasses$VehCatIdWithState s = vehCatsWithState.get((Integer)checkBox.getTag());
				// A missing state counts as enabled; only an explicit disabled state unchecks a
				// row.
				checkBox.setChecked(s == null || s.getEnabled());
			}
		}
	}

	/**
	 * Expansion is read from subcontent visibility; onSaveInstanceState reads it for every holder.
	 */
	private static boolean isTimesHolderExpanded(TimesHolder h) {
		return h.subcontent.getVisibility() == View.VISIBLE;
	}
	private void setTimesHolderExpanded(TimesHolder h, boolean expanded) {
		if (expanded) {
			h.subcontent.setVisibility(View.VISIBLE);
			h.iconExpand.setImageResource(R.drawable.ic_collapse_white);
		} else {
			h.subcontent.setVisibility(View.GONE);
			h.iconExpand.setImageResource(R.drawable.ic_expand_white);
		}
	}

	/**
	 * Returns the position whose entry in the values array parses to value, falling back to
	 * position 0 when none matches. Example: for a values array of -1, 5, 10, the value 10 yields
	 * 2 and the value 7 yields 0.
	 */
	private static int getSpinnerSelection(Context context, int value, int valuesArrayId) {
		final String[] intervals = context.getResources().getStringArray(valuesArrayId);
		for (int i = 0; i < intervals.length; i++) {
			if (Integer.valueOf(intervals[i]) == value) { return i; }
		}
		return 0;
	}
	/**
	 * MIN_VALUE_DURATION maps to -1 and any other duration to its whole minutes, which are then
	 * looked up in the values array; getSpinnerTimeValue is the inverse.
	 */
	private static int getSpinnerTimeSelection(Context context, Duration time, int valuesArrayId) {
		return getSpinnerSelection(context, time.equals(CmnUtils$CmnConstants.MIN_VALUE_DURATION) ? -1 : (int)time.getStandardMinutes(), valuesArrayId);
	}
	/**
	 * Parses the integer stored at position in the values array; position must lie within the
	 * array.
	 */
	private static int getSpinnerValue(Context context, int position, int valuesArrayId) {
		final String[] intervals = context.getResources().getStringArray(valuesArrayId);
		return Integer.valueOf(intervals[position]);
	}
	/**
	 * Negative values become MIN_VALUE_DURATION and others become minutes; for example, 15 gives a
	 * 15-minute duration and -1 gives MIN_VALUE_DURATION.
	 */
	private static Duration getSpinnerTimeValue(Context context, int position, int valuesArrayId) {
		final int ret = getSpinnerValue(context, position, valuesArrayId);
		return ret < 0 ? CmnUtils$CmnConstants.MIN_VALUE_DURATION : Duration.standardMinutes(ret);
	}

	/**
	 * For each spinner, the entries array shown here must match in length and order the values
	 * array the selection helpers use.
	 */
	private static void setupSpinner(Spinner spinner, int textsArrayId) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(spinner.getContext(), R.layout.fj_ext_param_spinner_item, spinner.getResources().getStringArray(textsArrayId));
		adapter.setDropDownViewResource(R.layout.fj_ext_param_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * Views of one timetable category's times section plus wrappers for its five feature
	 * checkboxes; ttCatId links the holder to that category's params.
	 */
	private static class TimesHolder {
		public final int ttCatId;
		public final View subcontent;
		public final ImageView iconExpand;
		public final Spinner spinnerMinInterchangeTime;
		public final Spinner spinnerMaxTransferTime;
		public final Spinner spinnerMaxTransferTimeBeginEnd;
		public final CheckBoxWrp chbOnlyBarrierFreeTrips;
		public final CheckBoxWrp chbOnlyBarrierFreeStops;
		public final CheckBoxWrp chbOnlyWheelchairTransport;
		public final CheckBoxWrp chbOnlyChildrenTransport;
		public final CheckBoxWrp chbOnlyBikeTransport;

		public TimesHolder(CmnGroupFunc$TtCat ttCat, View content, ViewGroup parent, LayoutInflater inflater) {
			this.ttCatId = ttCat.getId();
			this.subcontent = content.findViewById(R.id.subcontent);
			this.iconExpand = (ImageView)content.findViewById(R.id.icon_expand);
			this.spinnerMinInterchangeTime = (Spinner)content.findViewById(R.id.spinner_min_interchange_time);
			this.spinnerMaxTransferTime = (Spinner)content.findViewById(R.id.spinner_max_transfer_time);
			this.spinnerMaxTransferTimeBeginEnd = (Spinner)content.findViewById(R.id.spinner_max_transfer_time_begin_end);
			this.chbOnlyBarrierFreeTrips = setupCheckbox(ttCat.getCanSearchBarrierFreeTrips(), ttCat, R.string.fj_ext_param_only_barrier_free_trips, parent, inflater);
			this.chbOnlyBarrierFreeStops = setupCheckbox(ttCat.getCanSearchBarrierFreeStops(), ttCat, R.string.fj_ext_param_only_barrier_free_stops, parent, inflater);
			this.chbOnlyWheelchairTransport = setupCheckbox(ttCat.getCanSearchWheelchairTransport(), ttCat, R.string.fj_ext_param_only_wheelchair_transport, parent, inflater);
			this.chbOnlyChildrenTransport = setupCheckbox(ttCat.getCanSearchChildrenTransport(), ttCat, R.string.fj_ext_param_only_children_transport, parent, inflater);
			this.chbOnlyBikeTransport = setupCheckbox(ttCat.getCanSearchBikeTransport(), ttCat, R.string.fj_ext_param_only_bike_transport, parent, inflater);
		}

		/**
		 * Creates a checkbox only when the category supports the feature, labels it with the
		 * feature text and the category name, and inserts it into parent just before the
		 * max-interchanges block. Each insertion moves that block one place down, so several
		 * checkboxes keep their creation order, and only one placed at index 0 gets the 6dp top
		 * margin. An unsupported feature gets a wrapper without a view.
		 */
		private CheckBoxWrp setupCheckbox(boolean visible, CmnGroupFunc$TtCat ttCat, int stringId, ViewGroup parent, LayoutInflater inflater) {
			if (visible) {
				final CheckBox chb = (CheckBox)inflater.inflate(R.layout.fj_ext_param_checkbox, parent, false);
				chb.setText(parent.getContext().getString(stringId) + " (" + ttCat.getName() + ")");
				final View intervalsParent = parent.findViewById(R.id.max_interchanges_parent);
				final int idx = parent.indexOfChild(intervalsParent);
				if (idx == 0) {
					((ViewGroup.MarginLayoutParams)chb.getLayoutParams()).topMargin = chb.getResources().getDimensionPixelOffset(R.dimen.dp6);
				}
				parent.addView(chb, idx);
				return new CheckBoxWrp(chb);
			} else {
				return new CheckBoxWrp(null);
			}
		}
	}

	/**
	 * Gives shown and absent checkboxes the same interface: with a view it forwards to that view,
	 * and without one it keeps the value in checked so it is still read back.
	 */
	private static class CheckBoxWrp {
		private final CheckBox optCheckbox;
		private boolean checked;

		public CheckBoxWrp(CheckBox optCheckbox) {
			this.optCheckbox = optCheckbox;
		}

		public boolean isChecked() {
			if (optCheckbox != null) { return optCheckbox.isChecked(); }
			else { return checked; }
		}
		public void setChecked(boolean checked) {
			if (optCheckbox != null) { optCheckbox.setChecked(checked); }
			else { this.checked = checked; }
		}
	}

	/**
	 * Asks whether changed parameters should also become the defaults, with a checkbox to remember
	 * the answer. The buttons store the usage action (1 to save, 2 for the current search only, 0
	 * when the answer is not remembered) and then finish the host activity through
	 * finishWithResult.
	 */
	public static class FjExtParamQuestionDialog extends BaseDialogFragment {
		public static final String FRAGMENT_TAG = FjExtParamQuestionDialog.class.getSimpleName();

		private static final String BUNDLE_CHECKED = "BUNDLE_CHECKED";

		private GlobalContext gct;
		private CheckBox checkBox;
		
		@Override protected Builder build(Builder builder, Bundle savedInstanceState) {
			gct = GlobalContext.get(getActivity());

			View content = getActivity().getLayoutInflater().inflate(R.layout.fj_ext_param_question_dialog, null);
			checkBox = (CheckBox)content.findViewById(R.id.checkbox);

			// On recreation the checkbox state is restored and the show event is not sent again.
			if (savedInstanceState != null) {
				checkBox.setChecked(savedInstanceState.getBoolean(BUNDLE_CHECKED));
			} else {
				gct.getAnalytics().sendEvent("FjExtParamQuestion", "OnShow", "", 0);
			}

			builder.setView(content);
			builder.setPositiveButton(R.string.fj_ext_param_save_short, new OnClickListener() {
				@Override public void onClick(View v) {
					// With allowQuestionDlg false the dialog cannot reopen, and
					// allowSaveToDefaults true merges into the defaults whatever the stored action
					// is.
					gct.getUsageDb().setFjExtParamAction(checkBox.isChecked() ? 1 : 0);
					((FjExtParamActivity)getActivity()).finishWithResult(false, true);
					gct.getAnalytics().sendEvent("FjExtParamQuestion", "OnTap:Positive", "", checkBox.isChecked() ? 1 : 0);
					dismiss();
				}
			});
			builder.setNegativeButton(R.string.fj_ext_param_only_current_search, new OnClickListener() {
				@Override public void onClick(View v) {
					// Returns the params for this search only; nothing is merged into the
					// defaults.
					gct.getUsageDb().setFjExtParamAction(checkBox.isChecked() ? 2 : 0);
					((FjExtParamActivity)getActivity()).finishWithResult(false, false);
					gct.getAnalytics().sendEvent("FjExtParamQuestion", "OnTap:Negative", "", checkBox.isChecked() ? 1 : 0);
					dismiss();
				}
			});
			return builder;
		}

		@Override public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putBoolean(BUNDLE_CHECKED, checkBox.isChecked());
		}
		
		/**
		 * Dismissing with back only records the event; the activity stays open with its edits.
		 */
		@Override public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			gct.getAnalytics().sendEvent("FjExtParamQuestion", "OnBack", "", 0);
		}
	}

	/**
	 * Screen name reported to the base class for tracking, the same category string this
	 * activity's analytics events use.
	 */
	@Override public String getOptTrackScreenName() { return "FjExtParam"; }

}
