/*
 * Shows an about screen. It fills the description and privacy-policy texts, wires a report-problem
 * button and runs two animations: a looping vehicle animation and an auto-scroll that moves the
 * scroll view down and back forever at a fixed physical speed. onStart starts both, retrying the
 * scroll once after layout if sizes are still zero. onStop cancels both, and any touch on the
 * scroll view stops the auto-scroll until the next start. The animScrollStarted flag is shared by
 * the update listener, the touch listener and the lifecycle methods.
 */
package com.bellenor.tt.transit.android.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellenor.liban.utils.AppUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivityWithDrawer;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.utils.IntentUtils;
import com.bellenor.tt.transit.android.view.MovingVehiclesView;

public class AboutActivity extends BaseActivityWithDrawer
{
	public static Intent createIntent(Context context) {
		return new Intent(context, AboutActivity.class);
	}
	
	private ValueAnimator animScroll;
	private ObjectAnimator animVehs;
	private ScrollView scrollView;
	
	/**
	 * Gates the scroll update listener: set true just before animScroll.start and false on touch
	 * or stop, so the listener ignores any update that arrives while auto-scroll is meant to be
	 * off.
	 */
	private boolean animScrollStarted;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				
		((TextView)findViewById(R.id.about_desc)).setText(getString(R.string.about_desc)
				.replace("^d^", AppUtils.getAppVersionName())
				.replace("^d1^", getString(R.string.app_www) + "\n" +getString(R.string.email_support)));
		
		TextView txtPrivacyPolitStat = (TextView)findViewById(R.id.about_privacy_policy);
		// The anchor is only drawn as a link; without the movement method set next, taps on it
		// would do nothing.
		txtPrivacyPolitStat.setText(Html.fromHtml("<a href='" + getString(R.string.privacy_policy_url) + "'>" + getString(R.string.about_privacy_policy) + "</a>"));
		txtPrivacyPolitStat.setMovementMethod(LinkMovementMethod.getInstance());
		
		findViewById(R.id.btn_report_problem).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GlobalContext.get().getAnalytics().sendEvent("About", "OnTap:ReportProblem", "", 0L);
				// Any exception from building or starting the intent, such as no app to handle it,
				// shows a generic long toast instead of crashing the screen.
				try
				{
					startActivity(IntentUtils.createIntentSendProblemAndSendReportData(v.getContext(), getString(R.string.notif_send_mail_text)));
				}
				catch (Exception exc)
				{
					Toast.makeText(v.getContext(), getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		scrollView = (ScrollView)findViewById(R.id.scroll_view);
		
		View gradientView = findViewById(R.id.gradient);
		int bgClr = getResources().getColor(R.color.window_bg_light); 
		// fades from the background colour to the same colour with zero alpha
		ViewUtils.setBackgroundDrawableKeepPadding(gradientView, new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { bgClr, bgClr & 0xffffff }));
		
		// ObjectAnimator finds the offset property through a setOffset(float) method on the view;
		// the value runs 0 to 1 over 13 s, repeating forever at even speed after a 300 ms delay.
		animVehs = ObjectAnimator.ofFloat((MovingVehiclesView)findViewById(R.id.logo_vehs), "offset", 0f, 1f);
		animVehs.setRepeatCount(ValueAnimator.INFINITE);
		animVehs.setDuration(13000);
		animVehs.setInterpolator(new LinearInterpolator());
		animVehs.setStartDelay(300);
		
		// Produces a 0-to-1 fraction; its duration is set later in startAnimScrollIfCan, once the
		// heights are known.
		animScroll = ValueAnimator.ofFloat(0f, 1f);
		animScroll.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				if (!animScrollStarted) return;
				Object valObj = animation.getAnimatedValue();
				if (valObj instanceof Float)
				{
					float val = (Float)valObj;
					int scrollVisibleHeight = scrollView.getHeight();
					// Height of the first child, the scrolled content, or 0 if none has been added
					// yet.
					int contentHeight = scrollView.getChildCount() > 0 ? scrollView.getChildAt(0).getHeight() : 0;
					// Scrolls only when content overflows, which keeps the range positive.
					// Example: content 2000 px, visible 800 px, value 0.5 gives scrollTo(0, 600).
					if (scrollVisibleHeight > 0 && contentHeight > 0 && contentHeight > scrollVisibleHeight)
					{
						scrollView.scrollTo(0, (int)(val * (contentHeight - scrollVisibleHeight)));
					}
				}
			}
		});
		animScroll.setRepeatCount(ValueAnimator.INFINITE);
		// With infinite repeats, REVERSE makes the value run 0 to 1 and back, so the view scrolls
		// to the end and then back to the top.
		animScroll.setRepeatMode(ValueAnimator.REVERSE);
		animScroll.setInterpolator(new LinearInterpolator());
		animScroll.setStartDelay(2000);
		
		
		// Any touch turns auto-scroll off; returning false leaves the event to the ScrollView, so
		// manual scrolling still works.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				animScrollStarted = false;
				animScroll.cancel();				
				return false;
			}
		});
	}
	
	/**
	 * Called again on each return to the foreground; the scroll resumes only if the view is still
	 * at the top.
	 */
	protected void onStart()
	{
		super.onStart();
		animVehs.start();
		startAnimScrollIfCan(true);
	}

	/**
	 * Cancels both animations and clears the flag, so onStart begins from a stopped state.
	 */
	protected void onStop()
	{
		super.onStop();
		animVehs.cancel();
		animScroll.cancel();
		animScrollStarted = false;
	}
	
	/**
	 * Starts the auto-scroll once layout has given both heights; if either is still 0, it
	 * registers a one-time layout listener that retries with false, so each call queues at most
	 * one retry.
	 */
	private void startAnimScrollIfCan(boolean continueLaterIfLayoutIsNotFinished) {
		int scrollVisibleHeight = scrollView.getHeight();
		int contentHeight = scrollView.getChildCount() > 0 ? scrollView.getChildAt(0).getHeight() : 0;

		if (scrollVisibleHeight > 0 && contentHeight > 0)
		{
			float pxPerInch = getResources().getDisplayMetrics().ydpi;
			// A nonzero scrollY, from the user or an earlier run, blocks restarting; a density at
			// or below 0.2 is treated as unusable.
			if (contentHeight > scrollVisibleHeight &&
				scrollView.getScrollY() == 0 &&
				pxPerInch > 0.2f)
			{
				// 0.03937008 is inches per millimetre, that is 1/25.4.
				float pxPerMm =  pxPerInch * 0.03937008f; /* pixels per millimetre */
				float mmPerSecond = 3.7f; /* scroll speed in millimetres per second */
				// Clamped to at least 1 px/s so the division below stays bounded on a tiny
				// density.
				float pxPerSecond = Math.max(1, pxPerMm * mmPerSecond);
				float scrollDiff = contentHeight - scrollVisibleHeight;
				// One pass lasts as long as the overflow takes at that speed, but at least 600 ms.
				// Example: ydpi 400 gives about 58.27 px/s, so a 1200 px overflow gives 20594 ms.
				animScroll.setDuration(Math.max(600, (long)(scrollDiff / pxPerSecond * 1000)));
				animScrollStarted = true;
				animScroll.start();
			}			
		}
		else if (continueLaterIfLayoutIsNotFinished)
		{
			ViewUtils.addOnGlobalLayoutCalledOnce(scrollView, new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					startAnimScrollIfCan(false);
				}
			});				
		}
	}
	
	@Override
	protected boolean canShowAd() {
		return false;
	}

	@Override
	protected boolean canShowNotificationPopup() {
		return false;
	}

	/**
	 * Same "About" string as the event category sent for the report-problem tap.
	 */
	@Override
	public String getOptTrackScreenName() {
		return "About";
	}	
}
