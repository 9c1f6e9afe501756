/*
 * Shows a two-button dialog asking the user to rate the app or report a problem, logging each
 * choice, a back press and the first showing as analytics events under one category. Each button
 * logs, finishes the dialog and then starts the matching external intent, turning any exception
 * from starting it into an error toast instead of a crash.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.utils.IntentUtils;

public class RateMailDialogActivity extends BaseActivity {
	public static String GA_CATEGORY = "RateOrMail";
	private GlobalContext gct; 
	
	public static Intent createIntent(Context context) {
		return new Intent(context, RateMailDialogActivity.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_mail_dialog_activity);
		
		gct = GlobalContext.get();
		
		findViewById(R.id.btn_rate_app).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Positive", "", 0);
				finish();
				// finish runs before startActivity, so the dialog is gone even when the store
				// intent fails and only the toast remains.
				try { startActivity(IntentUtils.createIntentAppOnGooglePlay(v.getContext())); } catch (Exception ex) { Toast.makeText(v.getContext(), getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show(); }
			}			
		});
		findViewById(R.id.btn_report_problem).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Negative", "", 0);
				finish();
				// The problem report intent gets the mail text from R.string.notif_send_mail_text.
				try { startActivity(IntentUtils.createIntentSendProblemAndSendReportData(v.getContext(), getString(R.string.notif_send_mail_text))); } catch (Exception ex) { Toast.makeText(v.getContext(), getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show(); }
			}
		});
			
		// send on show only once
		if (savedInstanceState == null)
			gct.getAnalytics().sendEvent(GA_CATEGORY, "OnShow", "", 0);	
	}
	
	@Override
	public String getOptTrackScreenName() { return null; }
	
	
	// puts a placeholder value into the saved state
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("tmp", true);
	}
	
	@Override
	public void onBackPressed() {
		gct.getAnalytics().sendEvent(GA_CATEGORY, "OnBack", "", 0);
		super.onBackPressed();
	}
}
