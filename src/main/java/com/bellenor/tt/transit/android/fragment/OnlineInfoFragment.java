/*
 * Shows a web page in a WebView, loading the link stored in the common database, with a progress
 * bar, error toasts, a refresh menu item and back navigation through page history. Views are
 * looked up in onCreateView, and onActivityCreated, which runs after it, configures the WebView
 * and starts the load, so the fields are set before the later callbacks use them.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.GlobalContext;

public class OnlineInfoFragment extends BaseFragment {
    
    private GlobalContext gct;
    private TaskHandler taskHandler;
    
    private WebView webview;
    private ProgressBar progressBar;

    public static OnlineInfoFragment newInstance()
    {
		return new OnlineInfoFragment();
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.online_info_fragment, container, false);
		
		progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
		webview = (WebView) v.findViewById(R.id.web_view);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// gct and taskHandler are assigned only here, and onResume and the WebView error callback
		// read gct, so they rely on this having run first.
		gct = GlobalContext.get(getActivity());
		taskHandler = BaseViewModel.loadFor(this).getTaskHandler();
        
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load failures are reported as a short toast with the description the WebView
                // supplies, using the Android context from gct rather than the activity.
                Toast.makeText(gct.getAndroidContext(), description, Toast.LENGTH_SHORT).show();
            }
        }); 
        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The bar shows only while loading: progress 40 makes it visible at 40, and
                // progress 100 hides it until a later load reports less than 100.
                if (progress == 100) progressBar.setVisibility(View.GONE);
                else
                {
                	progressBar.setVisibility(View.VISIBLE);
                	progressBar.setProgress(progress);
                }
            }
        });
        webview.loadUrl(gct.getCommonDb().getOnlineInfoLink());

		final Toast toast = Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT);
		// When the task handler is pausing new tasks, the loading toast is posted to the WebView
		// with a 400 ms delay instead of being shown at once.
		if (!taskHandler.isPauseNewTasks()) toast.show(); else webview.postDelayed(new Runnable() { public void run() { toast.show(); } }, 400);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		gct.getAnalytics().sendScreenNameIfAny("OnlineInfo");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.online_info_fragment_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			// Refresh reloads the current page, and the item counts as handled even when the
			// WebView is null.
			if (webview != null) { webview.reload(); }
			return true;
		}
		else return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onBackPressed() {
		// Back moves through the WebView history first and is consumed; only when no history is
		// left does the base fragment decide.
		if (webview != null && webview.canGoBack()) {
			webview.goBack();
			return true;
        }
		else return super.onBackPressed();
	}
}
