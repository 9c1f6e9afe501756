/*
 * Collects diagnostic data into an in-memory zip and uploads it, Base64-encoded, as a problem
 * report tagged with a reference id. createIntent puts the id in the intent. onHandleIntent runs
 * on the IntentService worker thread and writes these zip entries in order: existing database
 * files, task-cache history params, the preferences file, an app, device and timetable summary,
 * billing logs and LogUtils logs. It then closes the archive and sends it through a synchronous
 * report task. Any exception is logged and ends the run without sending.
 */
package com.bellenor.tt.transit.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutputStreamWrp;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon$TaskParam;
import com.bellenor.liban.task.TaskCommon$TaskSimple;
import com.bellenor.liban.utils.AppUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTtInfosResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TtInfo;
import com.bellenor.tt.transit.android.billing.BillingFragment;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.ws.cg.CgwsSendReport$CgwsSrParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsSendReport$CgwsSrResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ReportProblemService extends IntentService {
	private static final String TAG = ReportProblemService.class.getSimpleName();

	/**
	 * The id is stored under the "refId" key that onHandleIntent reads back; an intent without it
	 * gives a null refId to the report param.
	 */
	public static Intent createIntent(Context ctx, String refId) {
		return new Intent(ctx, ReportProblemService.class).putExtra("refId", refId);
	}
	
	public ReportProblemService() {
		super(TAG);
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context with the locale supplied by the shared-preference store before
		// the service uses any resources.
		Context newBase = GlobalContext.get().getSharedPrefDb().createContextWrpWithLocale(base);
		super.attachBaseContext(newBase);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			final String refId = intent.getStringExtra("refId");
			
			final GlobalContext glob = GlobalContext.get();
			final List<String> dbFiles = glob.getDbFilesList();
			
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The whole archive is held in memory, so the report size is bounded by available
			// heap.
			final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(bos));
			try {
				final byte[] buffer = new byte[8192];
				
				// Each putNextEntry ends the previous entry. A repeated name in dbFiles makes
				// ZipOutputStream throw, which aborts the whole report through the outer catch.
				for (int i = 0; i < dbFiles.size(); i++) {
					copyFileToStreamIfCan(getFileStreamPath(glob.writePortableDbFileIfNeeded(dbFiles.get(i))), dbFiles.get(i), buffer, zos);
				}
				
				{
					zos.putNextEntry(new ZipEntry("TaskCacheParams.obj"));
					final List<ApiBase$IApiParcelable> params = glob.getTaskCache().generateHistoryParams();
					// The params are serialized straight into the open entry; the DataOutputStream
					// is never closed, because closing it would close the zip too.
					new ApiDataIO$ApiDataOutputStreamWrp(new DataOutputStream(zos), 1).writeWithNames(params, 0);
				}
				
				final File appDataDir = getFilesDir();
				if (appDataDir != null && appDataDir.exists() && appDataDir.getParentFile() != null) {
					// Builds the path from the parent of the files directory, e.g. files dir
					// <app>/files gives <app>/shared_prefs/<package>_preferences.xml; a missing
					// file adds no entry.
					final File appDataNonRestoredPrefFile = new File(appDataDir.getParentFile().getAbsolutePath() + 
							File.separator + "shared_prefs" + File.separator + getPackageName() + "_preferences.xml");
					copyFileToStreamIfCan(appDataNonRestoredPrefFile, appDataNonRestoredPrefFile.getName(), buffer, zos);
				}
				
				{
					zos.putNextEntry(new ZipEntry("CommonInfo.txt"));
					final PrintStream out = new PrintStream(zos);
					out.println("App version name: " + AppUtils.getAppVersionName());
					out.println("App version code: " + AppUtils.getAppVersionCodeRaw());
					out.println("Device model name: " + AppUtils.getModelName());
					out.println("Device Android SDK_INT: " + Build.VERSION.SDK_INT);
					out.println();

					TaskCommon$TaskParam taskParam = glob.getFactory().createGetTtInfosParam(LocPoint.INVALID, false);
					// Runs the timetable-info task synchronously on this thread; timetables are
					// listed only when the result is valid, otherwise only the heading is written.
					final CmnGroupFunc$GetTtInfosResult ttInfosResult = (CmnGroupFunc$GetTtInfosResult)taskParam.createResult(glob, new TaskCommon$TaskSimple(taskParam, null));
					
					out.println("Downloaded timetables:");
					if (ttInfosResult.isValidResult()) {
						for (CmnGroupFunc$TtInfo ttItem : ttInfosResult.getTtInfos()) {
							out.println(ttItem.getIdent() + ", version: " + ttItem.getVersionDateTime().toString() + 
									", hash: " + ttItem.getHash().toString());
						}
					}
				}

				{
					zos.putNextEntry(new ZipEntry("BillingFragmentLogs.txt"));
					final String billingLogs = BillingFragment.loadSavedLogs(this);
					new PrintStream(zos).print(billingLogs);
				}
				
				{
					zos.putNextEntry(new ZipEntry("LogUtilsLogs.txt"));
					LogUtils.copyLogsToStream(zos);
				}
			} finally {
				// Closing finishes the last entry, writes the central directory and flushes the
				// buffered stream into bos; reading bos before this would give a truncated
				// archive.
				zos.close();
			}

			
			final byte[] data = bos.toByteArray();
			final String dataBase64 = Base64.encodeToString(data, 0);
			
			CgwsSendReport$CgwsSrParam param = new CgwsSendReport$CgwsSrParam(dataBase64, refId);
			
			LogUtils.d(TAG, "Sending report data (bytes length: " + data.length + ", base64 length: " + dataBase64.length() + ")...");
			
			// The upload also runs synchronously; failure is only logged and is never retried.
			CgwsSendReport$CgwsSrResult taskResult = (CgwsSendReport$CgwsSrResult)param.createResult(glob, new TaskCommon$TaskSimple(param, null));
			if (taskResult.isValidResult()) {
				LogUtils.d(TAG, "Report data sent successfully");
			} else {
				LogUtils.d(TAG, "Report data sending failes:\n" + taskResult.getError().getMsg(glob));
			}
		} catch (Exception ex) {
			// Catching here means a failed report ends quietly after logging.
			LogUtils.e(TAG, "onHandleIntent", ex);
		}
	}
	
	/**
	 * The input stream is opened before the entry is added, so an unreadable file throws without
	 * leaving an empty entry; the shared buffer sets both the read chunk and the input buffering
	 * size.
	 */
	private void copyFileToStreamIfCan(File file, String entryName, byte[] buffer, ZipOutputStream zos) throws IOException {
		if (file.exists()) {
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), buffer.length);
			try {
				zos.putNextEntry(new ZipEntry(entryName));
				int len = 0; 
	            while ((len = bis.read(buffer, 0, buffer.length)) != -1) {
	               zos.write(buffer, 0, len); 
	            }
			} finally {
				bis.close();
			}
		}
	}
}
