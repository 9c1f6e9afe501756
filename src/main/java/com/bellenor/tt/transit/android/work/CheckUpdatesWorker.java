/*
 * Background WorkManager job that checks whether the offline timetables stored on the device have
 * newer versions on the server and queues downloads for them. It runs up to three tasks in a
 * chain: read the local timetable infos, send their idents to the version-check service, and fetch
 * the catalogue only if needed. Each finished task comes back to onTaskCompletedExt keyed by its
 * tag, and bundles carry local versions and the download list from one step to the next. Along the
 * way it stores licence end dates, pending update idents and the catalogue in the global context.
 * finishWorkWith then either hands the list to the download manager on Wi-Fi or schedules a
 * one-time run that waits for an unmetered network.
 */
package com.bellenor.tt.transit.android.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.bellenor.liban.base.Exceptions$NotImplementedException;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskWorker;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTtInfosResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TtInfo;
import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnConstants;
import com.bellenor.tt.cg.an.cpp.CppUtils$CppDateTimeUtils;
import com.bellenor.tt.transit.android.common.DownloadCgManager;
import com.bellenor.tt.transit.android.common.GlobalContextBase;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase$CgwsCvTtInfo;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase$ICgwsCvParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase$ICgwsCvResult;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase$ICgwsTiResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class CheckUpdatesWorker extends TaskWorker {
    private static final String TAG = "CGUPDATES-Worker";
    
    /**
     * Tags that route each finished task back to its branch in onTaskCompletedExt; the steps run
     * in the order listed, and the catalogue step is skipped when not needed.
     */
    private static final String TASK_GET_OFFLINE_TT_VERSIONS = "TASK_GET_OFFLINE_TT_VERSIONS";
    private static final String TASK_CHECK_VERSIONS = "TASK_CHECK_VERSIONS";
    private static final String TASK_GET_TT_CATALOGUE = "TASK_GET_TT_CATALOGUE";
    
    /**
     * Bundle key carrying the local version ints from the first step to the check-versions step,
     * index-aligned with the idents sent to the server.
     */
    private static final String BUNDLE_LOCAL_TT_VERSIONS = "BUNDLE_LOCAL_TT_VERSIONS";
    /**
     * Marks the Wi-Fi one-time run so finishWorkWith can tell it apart from the periodic run and
     * not enqueue itself again.
     */
    private static final String WORK_TAG_UNMETERED = TAG + ".WORK_TAG_UNMETERED";
    
    private final GlobalContextBase gct;
    private final boolean canUpdateTtsWithoutLicense;

    public CheckUpdatesWorker(Context context, WorkerParameters workerParams) { 
        super(context, workerParams);
        this.gct = GlobalContextBase.get();
        // Read once here, so a later change to the setting only affects worker instances created
        // afterwards.
        this.canUpdateTtsWithoutLicense = gct.getCanUpdateTtsWithoutLicense();
    }

    public static void enqueuePeriodicWork() {
    	// Runs every 6 hours whenever any network is connected, and a retry backs off
    	// exponentially from 5 minutes; REPLACE under the fixed unique name swaps the existing
    	// schedule instead of adding a second one.
    	PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(CheckUpdatesWorker.class, 6, TimeUnit.HOURS);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        PeriodicWorkRequest work = builder.setConstraints(constraintsBuilder.build())
        		.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance().enqueueUniquePeriodicWork(
                CheckUpdatesWorker.class.getName() + ":Periodic",
                ExistingPeriodicWorkPolicy.REPLACE,
                work);
    }
    
    /**
     * Queues a single run that waits minutesToStart minutes and then for an unmetered network;
     * REPLACE under its own unique name keeps at most one such pending run, and the 30-minute
     * exponential backoff paces retries while Wi-Fi is absent.
     */
    public static void enqueueOneTimeWorkWaitingForWifi(long minutesToStart) {
    	OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(CheckUpdatesWorker.class);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.UNMETERED);
        OneTimeWorkRequest work = builder.setConstraints(constraintsBuilder.build())
        		.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
        		.setInitialDelay(minutesToStart, TimeUnit.MINUTES)
                .addTag(WORK_TAG_UNMETERED)
                .build();
        WorkManager.getInstance().beginUniqueWork(
                CheckUpdatesWorker.class.getName() + ":WaitingForWifi",
                ExistingWorkPolicy.REPLACE,
                work).enqueue();
    }
	
    
	@Override
	protected void onStartWorkExt() {
		LogUtils.d(TAG, "onStartWorkExt");
		// Starts the chain; nothing more happens until this task's result reaches
		// onTaskCompletedExt with this tag.
		executeTask(TASK_GET_OFFLINE_TT_VERSIONS, 
				gct.getFactory().createGetTtInfosParam(gct.getCurrLocPointOrDefault(), false), 
				null, false);
	}
	
	@Override
	protected void onTaskCompletedExt(String tag, TaskInterfaces$ITaskResult result, Bundle bundle) {
		LogUtils.d(TAG, "onTaskCompleted: " + tag + ", result: " + result.getError().getMsg(gct));
		
		if (tag.equals(TASK_GET_OFFLINE_TT_VERSIONS)) { // get offline TT versions
			CmnGroupFunc$GetTtInfosResult res = (CmnGroupFunc$GetTtInfosResult)result;
			if (res.isValidResult()) {
				if (res.getTtInfos().size() > 0) { // we will continue only if there is at least one offline TT
					ImmutableList.Builder<String> builder = ImmutableList.builder();
					// Versions are converted to the same int form the server returns, so the later
					// comparison with tvi.getVersion() compares like values; position i here
					// matches position i in the ident list.
					int[] versions = new int [res.getTtInfos().size()];
					for (int i = 0; i < versions.length; i++) {
						CmnGroupFunc$TtInfo tt = res.getTtInfos().get(i);
						builder.add(tt.getIdent());
						versions[i] = CppUtils$CppDateTimeUtils.getCppDateTime(tt.getVersionDateTime());
					}
					CgwsCheckVersionsBase$ICgwsCvParam newParam = gct.createCvParam(
							builder.build(), 
							gct.getCgwsLastNotificationId());
					Bundle newBundle = new Bundle();
					newBundle.putIntArray(BUNDLE_LOCAL_TT_VERSIONS, versions);
					executeTask(TASK_CHECK_VERSIONS, newParam, newBundle, false);
				} else {
					// With no offline timetables there is nothing to check, so the work succeeds
					// without calling the server.
					finishWork(ListenableWorker.Result.success());
				}
			} else {
				LogUtils.e(TAG, "onTaskCompleted: TASK_GET_TT_INFOS: invalid result, " +
						"errMessage: " + res.getError().getMsg(gct));
				// A failed local read ends the work as failed, not retry, unlike a failed version
				// check below.
				finishWork(ListenableWorker.Result.failure());
			}
		}
		else if (tag.equals(TASK_CHECK_VERSIONS)) { // check versions available for offline TTs
			CgwsCheckVersionsBase$ICgwsCvResult res = (CgwsCheckVersionsBase$ICgwsCvResult)result;
			if (res.isValidResult()) {
				
				gct.setCvResult(res); // store result in global context
				
				// update licenses
				HashMap<String, DateMidnight> licensesTo = new HashMap<>();
				// Server entries are matched to idents by position, so the result list is expected
				// in the same order as the idents sent in the request.
				for (int iTt = 0; iTt < res.getTvInfos().size(); iTt++) {
					int licTo = res.getTvInfos().get(iTt).getLicenseTo();
					// A licence end of zero or less is stored as the minimum-date constant instead
					// of being converted.
					licensesTo.put(res.getParam().getTtIdents().get(iTt), licTo > 0 ? CppUtils$CppDateTimeUtils.getDateFromCpp(licTo) : CmnUtils$CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC);
				}
				gct.setLicensesTo(licensesTo, false, res.getNotifications());
				
				// update required TTs
				int date = CppUtils$CppDateTimeUtils.getCppDate(new DateTime());
				ArrayList<DownloadCgManager.DownloadCgInfo> list = new ArrayList<>();
				HashMap<String, DateTime> pendingIdents = new HashMap<>();
				int[] localTtVersions = bundle.getIntArray(BUNDLE_LOCAL_TT_VERSIONS);
				for (int i = 0; i < localTtVersions.length; i++) {
					CgwsCheckVersionsBase$CgwsCvTtInfo tvi = res.getTvInfos().get(i);
					String ident = res.getParam().getTtIdents().get(i);
					// Queued only if licensed through today (or the licence rule is waived) and
					// the local version is older than both the server version and the download
					// threshold; e.g. local 100, server 120, threshold 110 queues it, while
					// threshold 90 does not.
					if ((tvi.getLicenseTo() >= date || canUpdateTtsWithoutLicense) &&
							localTtVersions[i] < tvi.getVersion() && localTtVersions[i] < tvi.getDwnIfOlderThan()) {
						list.add(new DownloadCgManager.DownloadCgInfo(new DownloadCgManager.DownloadCgKey(ident), tvi.getFileSize()));
						pendingIdents.put(ident, CppUtils$CppDateTimeUtils.getDateTimeFromCpp(tvi.getVersion()));
					}
				}
				// Replaces the pending set with only the timetables that qualified in this run, so
				// an empty map clears earlier entries.
				gct.getUpdateDb().setPendingUpdateIdents(ImmutableMap.copyOf(pendingIdents));
				
				// get TT catalogue only if needed
				if (res.getTtToLoadVersion() != gct.getCommonDb().getTtsToLoad().getVersion() ||
						res.getCombinationsVersion() != gct.getCommonDb().getCombinationsVersion()) {
					Bundle newBundle = new Bundle();
					newBundle.putParcelableArrayList("list", list);
					executeTask(TASK_GET_TT_CATALOGUE, gct.createTiParam(), newBundle, false);
				} else {
					finishWorkWith(list);
				}
				
			} else {
				LogUtils.e(TAG, "onTaskCompleted: TASK_CHECK_VERSIONS: invalid result: " +
						"errMessage: " + res.getError().getMsg(gct));
				// A failed version check asks WorkManager to retry using the request's backoff.
				finishWork(ListenableWorker.Result.retry());
			}
		}
		else if (tag.equals(TASK_GET_TT_CATALOGUE)) {
			CgwsTtBase$ICgwsTiResult tiRes = (CgwsTtBase$ICgwsTiResult)result;
			ArrayList<DownloadCgManager.DownloadCgInfo> list = bundle.getParcelableArrayList("list");
			if (tiRes.isValidResult()) {
				// A failed catalogue fetch is only logged; the downloads found by the version
				// check are still processed.
				gct.getCommonDb().setTiResult(tiRes);
			} else {
				LogUtils.e(TAG, "onTaskCompleted: TASK_GET_TT_CATALOGUE: invalid result: " +
						"errCode: " + tiRes.getError().getMsg(gct));
			}
			finishWorkWith(list);
		}
		else 
			throw new Exceptions$NotImplementedException();
	}
	
	private void finishWorkWith(ArrayList<DownloadCgManager.DownloadCgInfo> list) {
		LogUtils.d(TAG, "finishWorkWith: list(" + list.size() + ")");
		
		ListenableWorker.Result result;
		
		// list now contains the TTs to update; queue them into the download manager
		DownloadCgManager dcgManager = DownloadCgManager.getInstance();
		DownloadCgManager.DownloadCgProgress p = dcgManager.getDownloadCgProgressLiveData().getValue();
		// Downloads are queued only when there is something to update, the progress live data
		// holds no value, and the auto-updates mode equals 2; otherwise the work simply succeeds.
		if (list.size() > 0 && p == null && gct.getAutoUpdatesMode() == 2) {
			
			ConnectivityManager cm =
					(ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// Checks the Wi-Fi network specifically, so a connected mobile network counts as not
			// connected here.
			NetworkInfo activeNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
			
			if (isConnected) {
				// Hands the whole list to the download manager as its new state, with an empty
				// second list.
				dcgManager.setState(new DownloadCgManager.DownloadCgState(
						ImmutableList.copyOf(list), 
						ImmutableList.of(), 
						true));
				result = ListenableWorker.Result.success();
			}
			else {
				// Without Wi-Fi, a run lacking the tag schedules the unmetered one-time run at
				// once and succeeds; the tagged one-time run returns retry instead, so it is rerun
				// with its backoff rather than enqueuing another copy.
				if (!getTags().contains(WORK_TAG_UNMETERED)) {
					enqueueOneTimeWorkWaitingForWifi(0);
					result = ListenableWorker.Result.success();
				} else {
					result = ListenableWorker.Result.retry();
				}
				
			}
		} else {
			result = ListenableWorker.Result.success();
		}
		
		finishWork(result);
	}
}
