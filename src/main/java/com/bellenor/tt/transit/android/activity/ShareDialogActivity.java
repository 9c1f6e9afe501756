/*
 * Shows a grid of apps that can share a piece of text, optionally led by calendar apps that can
 * add an event, and launches the one the user picks. onCreate starts a task whose GetItemsParam
 * queries the package manager, builds one ready-to-launch intent per app in a fixed order of
 * groups, and returns them in a GetItemsResult. onTaskCompleted then swaps the loading view for
 * the grid or for a message. The Adapter reads the activity's items field, which is replaced only
 * when a non-empty result arrives. Callers pass a ShareDialogActivityParam through createIntent,
 * which stores it under the key onCreate reads back.
 */
package com.bellenor.tt.transit.android.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.Exceptions$NotImplementedException;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskCommon$TaskParam;
import com.bellenor.liban.task.TaskCommon$TaskResult;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskErrors$TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.liban.task.TaskInterfaces$ITaskParam;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.StringUtils;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.IntentUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;

public class ShareDialogActivity extends BaseActivity implements TaskInterfaces$ITaskResultListener {
	
	

	private GlobalContext gct;

	private LoadingView loadingView;
	private GridView gridView;
	
	private ShareDialogActivityParam activityParam;
	private Adapter adapter;
	/**
	 * Starts empty so the adapter reports zero rows until the task delivers; holds Items whose
	 * intents are already pinned to one component.
	 */
	private ImmutableList<Item> items = ImmutableList.of();
	
	
	
	
	/**
	 * The extra key is the class's simple name, the same key onCreate uses to read the param back,
	 * so both must stay in step.
	 */
	public static Intent createIntent(Context context, ShareDialogActivityParam param) {
		final Intent i = new Intent(context, ShareDialogActivity.class);
		i.putExtra(ShareDialogActivity.class.getSimpleName(), param);
		return i;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_dialog_activity);
		
		loadingView = findViewById(R.id.loading_view);
		gridView = findViewById(R.id.grid_view);
		gct = GlobalContext.get();
		
		activityParam = getIntent().getParcelableExtra(ShareDialogActivity.class.getSimpleName());
		
		adapter = new Adapter();
		gridView.setAdapter(adapter);

		// A tap marks the result OK, logs the chosen intent, launches it and closes the dialog;
		// the row is found by position, so item ids are never used.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				setResult(Activity.RESULT_OK);
				Item item = adapter.getItem(position);
				
				gct.getAnalytics().sendEvent("Share", "OnTap:ListItem", item.getIntent().toString(), 0);
				
				startActivity(item.getIntent());
				finish();
			}
		});
		
		// Only a first launch logs the show event; a re-created instance gets back the bundle
		// written in onSaveInstanceState and skips it.
		if (savedInstanceState == null) {
			gct.getAnalytics().sendEvent("Share", "OnShow", "", 0);
		}
		// When the task handler already holds this task, for example after re-creation, no second
		// query is started and the result still arrives through onTaskCompleted.
		if (!getTaskHandler().containsTask(TASK_GET_ITEMS)) {
			loadingView.setVisibility(View.VISIBLE);
			loadingView.setProgresBarVisible(true);
			loadingView.setText(R.string.loading);
			gridView.setVisibility(View.GONE);
			getTaskHandler().executeTask(TASK_GET_ITEMS, new GetItemsParam(activityParam), null, false);
		}
		
		// Cancelled is the default outcome; only the item click overrides it with OK before
		// finishing, so backing out reports cancel.
		setResult(Activity.RESULT_CANCELED);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes an entry so the saved state is not empty; onCreate only checks whether that
		// bundle is null.
		outState.putBoolean("tmp", true);
	}


	@Override
	public void onBackPressed() {
		gct.getAnalytics().sendEvent("Share", "OnBack", "", 0);
		super.onBackPressed();
	}
	
	
	
	@Override
	public void onTaskCompleted(String taskName, TaskInterfaces$ITaskResult _result, Bundle data) {
		if (taskName.equals(TASK_GET_ITEMS)) {
			GetItemsResult result = (GetItemsResult)_result;
			if (result.isValidResult()) {
				if (result.getItems().size() > 0) {
					loadingView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
					items = result.getItems();
					adapter.notifyDataSetChanged();
				}
				else {
					loadingView.setVisibility(View.VISIBLE);
					loadingView.setProgresBarVisible(false);
					loadingView.setText(getString(R.string.share_no_apps));
					gridView.setVisibility(View.GONE);
				}
			}
			else {
				loadingView.setVisibility(View.VISIBLE);
				loadingView.setProgresBarVisible(false);
				loadingView.setText(getString(R.string.share_failed));
				gridView.setVisibility(View.GONE);
			}
		}
		else throw new Exceptions$NotImplementedException();
	}
	
	@Override
	public String getOptTrackScreenName() { return null; }
	
	
	
	
	
	
	
	/**
	 * Serves rows straight from the activity's items field, so it must be notified after that
	 * field is replaced, as onTaskCompleted does.
	 */
	private class Adapter extends BaseAdapter {
		private Adapter() {
			getPackageManager();
		}
		
		@Override
		public int getCount() { return items.size(); }

		@Override
		public Item getItem(int i) { return items.get(i); }

		@Override
		public long getItemId(int i) { return 0; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			
			if (convertView == null) { 
				convertView = getLayoutInflater().inflate(R.layout.share_dialog_item, parent, false);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}
			else viewHolder = (ViewHolder)convertView.getTag();
			
			Item intentInfo = getItem(position);
			
			viewHolder.text.setText(intentInfo.getName());
			viewHolder.icon.setImageDrawable(intentInfo.getIcon());
			
			return convertView;
		}
		
		private class ViewHolder {
			public final TextView text;
			public final ImageView icon;
			
			public ViewHolder(View v) {
				text = (TextView)v.findViewById(R.id.text);
				icon = (ImageView)v.findViewById(R.id.icon);
			}
		}
	}
	
	
	
	/**
	 * Label and icon are loaded from the package manager once, at construction inside the task, so
	 * the adapter only reads fields.
	 */
	private static class Item implements Comparable<Item> {
		private final Intent intent;
		private final CharSequence name;
		private final Drawable icon;
		
		public Item(PackageManager pm, ResolveInfo ri, Intent intent) {
			this.intent = intent;
			this.name = ri.loadLabel(pm);
			this.icon = ri.loadIcon(pm);
		}
		
		public Intent getIntent() { return intent; }
		public CharSequence getName() { return name; }
		public Drawable getIcon() { return icon; }
		
		@Override
		public int compareTo(Item another) {
			return name.toString().compareTo(another.name.toString());
		}
	}
	
	
	/**
	 * Event details that feed the add-to-calendar intent; carried inside ShareDialogActivityParam.
	 */
	public static class CalendarData extends ApiBase$ApiParcelable {
		public final static ApiBase$ApiCreator<CalendarData> CREATOR = new ApiBase$ApiCreator<CalendarData>() {
			@Override
			public CalendarData create(ApiDataIO$ApiDataInput input) { return new CalendarData(input); }

			@Override
			public CalendarData[] newArray(int size) { return new CalendarData[size]; }
		};
		
		public final String title, description, eventLocation;
		public final DateTime beginTime, endTime;
		
		public CalendarData(String title, String description, DateTime beginTime, DateTime endTime, String eventLocation) {
			this.title = title;
			this.description = description;
			this.beginTime = beginTime;
			this.endTime = endTime;
			this.eventLocation = eventLocation;
		}
		
		/**
		 * Reads fields in the same order save writes them (title, description, begin, end,
		 * location); changing one side without the other would misread the data.
		 */
		public CalendarData(ApiDataIO$ApiDataInput input) {
			title = input.readString();
			description = input.readString();
			beginTime = input.readDateTime();
			endTime = input.readDateTime();
			eventLocation = input.readString();
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.write(title);
			output.write(description);
			output.write(beginTime);
			output.write(endTime);
			output.write(eventLocation);
		}
	}
	
	/**
	 * Input of the dialog: the mail subject, the text to share and optional calendar data; a null
	 * calendar value means no calendar apps are offered.
	 */
	public static class ShareDialogActivityParam extends ApiBase$ApiParcelable {
		public final static ApiBase$ApiCreator<ShareDialogActivityParam> CREATOR = new ApiBase$ApiCreator<ShareDialogActivityParam>() {
			@Override
			public ShareDialogActivityParam create(ApiDataIO$ApiDataInput input) { return new ShareDialogActivityParam(input); }

			@Override
			public ShareDialogActivityParam[] newArray(int size) { return new ShareDialogActivityParam[size]; }
		};
		
		public final String mailSubject, defaultText;
		public final CalendarData optCaledarData;
		
		public ShareDialogActivityParam(String mailSubject, String defaultText, CalendarData optCaledarData) {
			this.mailSubject = mailSubject;
			this.defaultText = defaultText;
			this.optCaledarData = optCaledarData;
		}
		
		/**
		 * readOptObject pairs with writeOpt in save, which is what lets the calendar field be
		 * null.
		 */
		public ShareDialogActivityParam(ApiDataIO$ApiDataInput input) {
			mailSubject = input.readString();
			defaultText = input.readString();
			optCaledarData = input.readOptObject(CalendarData.CREATOR);
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput output, int flags) {
			output.write(mailSubject);
			output.write(defaultText);
			output.writeOpt(optCaledarData, flags);
		}
	}

	
	
	// Task ===============================================================================================================
	private static final String TASK_GET_ITEMS = "TASK_GET_ITEMS";
	
	/**
	 * Carries the caller's param into the task, where createResultUncached builds the item list.
	 */
	private static class GetItemsParam extends TaskCommon$TaskParam {
		private final ShareDialogActivityParam activityParam;

		public GetItemsParam(ShareDialogActivityParam activityParam) {
			this.activityParam = activityParam;
		}
		
		@Override
		public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext ctx) { return TaskInterfaces$ITaskParam.DEFAULT_EXECUTION_SETTINGS; }
		
		@Override
		public GetItemsResult createResultUncached(TaskInterfaces$ITaskContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
			try {
				Context ctx = context.getAndroidContext();
				String text = activityParam.defaultText;
				String txtNoAccents = StringUtils.removeAccents(text);
				text += "\n\n" + ctx.getString(R.string.share_def_text_footer).replace("^app_name^", ctx.getString(R.string.app_name)).replace("^app_url^", ctx.getString(R.string.app_www));
				String mailSubject = activityParam.mailSubject;
				
				ArrayList<Item> items = new ArrayList<>();
				HashSet<String> foundItems = new HashSet<>();
				HashSet<String> foundPackages = new HashSet<>();
				
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				List<ResolveInfo> resInfo = ctx.getPackageManager().queryIntentActivities(sendIntent, 0);
				
				// Group order sets both display order and dedupe: calendar, SMS and mail items
				// come first and record their packages, then generic share entries are added only
				// for packages not already listed.
				if (activityParam.optCaledarData != null) 
					addItems(loadItemsCalendar(ctx, activityParam.optCaledarData), items, foundItems, foundPackages, true);
				addItems(loadItemsSms(ctx, txtNoAccents, resInfo), items, foundItems, foundPackages, true);
				addItems(loadItemsMail(ctx, mailSubject, text, resInfo), items, foundItems, foundPackages, true);
				// poslední
				addItems(loadItemsShare(ctx, sendIntent, resInfo), items, foundItems, foundPackages, false);
				
				return new GetItemsResult(this, TaskErrors$BaseError.createOk(this, task), ImmutableList.copyOf(items));
			} catch (Exception ex) {
				return new GetItemsResult(this, TaskErrors$BaseError.createUnknown(TaskErrors$TaskErrorDebugInfo.createErr(this, task, ex, "")), null);
			}
		}
		
		@Override
		public GetItemsResult createErrorResult(TaskInterfaces$ITaskContext context, TaskInterfaces$ITask task, TaskErrors$ITaskError err) { return new GetItemsResult(this, err, null); }
		
		
		/**
		 * With requireUniquePackages true, an item is added whenever its component was not added
		 * before, and its package is recorded. With false, it also needs a package not recorded
		 * earlier, and nothing is recorded. Example: if P/.Send came in through the SMS group, a
		 * later generic P/.Other is dropped because package P is recorded. Items without a
		 * component are skipped.
		 */
		private static void addItems(List<Item> src, List<Item> dst, HashSet<String> addedItems, HashSet<String> addedPackages, boolean requireUniquePackages) {
			for (Item li : src) {
				if (li.getIntent().getComponent() == null)
					continue;
					
				// The short flattened "package/class" form is the dedupe key for components.
				String flat = li.getIntent().getComponent().flattenToShortString();
				if (!addedItems.contains(flat) && (requireUniquePackages || !addedPackages.contains(li.getIntent().getComponent().getPackageName()))) {
					dst.add(li);
					addedItems.add(flat);
					if (requireUniquePackages)
						addedPackages.add(li.getIntent().getComponent().getPackageName());
				}
			}
		}
		
		/**
		 * Each calendar app resolving the add-to-calendar intent gets its own copy of that intent,
		 * pinned to its package and activity class, sorted by label.
		 */
		private static List<Item> loadItemsCalendar(Context ctx, CalendarData calendarData) {
			Intent prototype = IntentUtils.createIntentAddToCalendar(ctx.getResources(), calendarData.title, calendarData.description, calendarData.beginTime, calendarData.endTime, calendarData.eventLocation);
			
			PackageManager pm = ctx.getPackageManager();
			List<ResolveInfo> resInfo = pm.queryIntentActivities(prototype, 0);
			
			ArrayList<Item> ret = new ArrayList<>();
			for (ResolveInfo ri : resInfo) {
				if (ri.activityInfo != null && ri.activityInfo.packageName != null) {
					final Intent intentCalendar = new Intent(prototype);
					intentCalendar.setPackage(ri.activityInfo.packageName);
					intentCalendar.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
					
					ret.add(new Item(pm, ri, intentCalendar));
				}
			}
			Collections.sort(ret);
			return ret;
		}
		
		private static List<Item> loadItemsMail(Context ctx, String mailSubject, String text, List<ResolveInfo> allPossibleItems) {
			// This probe intent only finds which packages handle mailto links; the items
			// themselves use ACTION_SEND.
			Intent actualMailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "example@example.com", null));
			List<ResolveInfo> mailItems = ctx.getPackageManager().queryIntentActivities(actualMailIntent, 0);
			
			HashSet<String> mailPackages = new HashSet<>();
			for (ResolveInfo ri : mailItems) {
				String pkg = ri.activityInfo == null ? null : ri.activityInfo.packageName;
				if (pkg != null && ri.activityInfo.name != null)
					mailPackages.add(pkg);
			}
			
			PackageManager pm  = ctx.getPackageManager();
			ArrayList<Item> ret = new ArrayList<>();
			final Intent mailIntent = new Intent(Intent.ACTION_SEND);
			mailIntent.setType("text/plain");
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
			mailIntent.putExtra(Intent.EXTRA_TEXT, CustomHtml.fromHtmlWithCustomSpans(ctx, text));
			// Keeps only those ACTION_SEND handlers whose package also handles mailto, so a mail
			// app contributes its send activity; each copy carries the subject and the text
			// rendered through CustomHtml.
			for (ResolveInfo li : allPossibleItems) {
				String pkg = li.activityInfo == null ? null : li.activityInfo.packageName;
				if (pkg != null && li.activityInfo.name != null && mailPackages.contains(pkg)) {
					ComponentName actName = new ComponentName(li.activityInfo.packageName, li.activityInfo.name);
					Intent mailIt = new Intent(mailIntent);
					mailIt.setComponent(actName);
					ret.add(new Item(pm, li, mailIt));
				}
			}
			Collections.sort(ret);
			return ret;
		}
		
		private static List<Item> loadItemsSms(Context ctx, String text, List<ResolveInfo> allPossibleItems) {
			// Finds packages that can view an sms: URI; as in the mail group, the items are
			// ACTION_SEND handlers from those packages, carrying the accent-free text.
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setData(Uri.parse("sms:"));
			smsIntent.putExtra("sms_body", text);
			
			List<ResolveInfo> smsItems = ctx.getPackageManager().queryIntentActivities(smsIntent, 0);
			
			HashSet<String> smsPackages = new HashSet<>();
			ArrayList<Item> ret = new ArrayList<>();
			PackageManager pm = ctx.getPackageManager();
			for (ResolveInfo li : smsItems) {
				if (li.activityInfo == null || li.activityInfo.packageName == null || li.activityInfo.name == null)
					continue;
				ComponentName smsComponent = new ComponentName(li.activityInfo.packageName, li.activityInfo.name);
				smsPackages.add(smsComponent.getPackageName());
			}
			

			final Intent smsSendIntent = new Intent(Intent.ACTION_SEND);
			smsSendIntent.setType("text/plain");
			smsSendIntent.putExtra(Intent.EXTRA_TEXT, text);
			for (ResolveInfo li : allPossibleItems) {
				String pkg = li.activityInfo == null ? null : li.activityInfo.packageName;
				if (pkg != null && li.activityInfo.name != null && smsPackages.contains(pkg)) {
					ComponentName actName = new ComponentName(li.activityInfo.packageName, li.activityInfo.name);
					Intent smsIt = new Intent(smsSendIntent);
					smsIt.setComponent(actName);
					ret.add(new Item(pm, li, smsIt));
				}
			}
			Collections.sort(ret);
			return ret;
		}
		
		/**
		 * Every ACTION_SEND handler with a package name becomes an item pinned to its activity;
		 * addItems later drops those from packages already listed.
		 */
		private static List<Item> loadItemsShare(Context ctx, Intent prototype, List<ResolveInfo> allPossibleItems) {
			PackageManager pm  = ctx.getPackageManager();
			ArrayList<Item> ret = new ArrayList<>();
			for (ResolveInfo ri : allPossibleItems) {
				if (ri.activityInfo != null && ri.activityInfo.packageName != null) {
					final Intent shareIntent = new Intent(prototype);
					shareIntent.setPackage(ri.activityInfo.packageName);
					shareIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
					ret.add(new Item(pm, ri, shareIntent));
				}
			}
			Collections.sort(ret);
			return ret;
		}
	}
	
	/**
	 * Items are null whenever the error is not OK, both from the catch in createResultUncached and
	 * from createErrorResult.
	 */
	private static class GetItemsResult extends TaskCommon$TaskResult<GetItemsParam> {
		private final ImmutableList<Item> items;
		
		public GetItemsResult(GetItemsParam param, TaskErrors$ITaskError error, ImmutableList<Item> items) {
			super(param, error);
			this.items = items;
		}
		
		public ImmutableList<Item> getItems() { return items; }
	}
}
