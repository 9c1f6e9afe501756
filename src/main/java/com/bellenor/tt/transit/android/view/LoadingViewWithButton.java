/*
 * Shows a loading view with a button that starts hidden, exposing the loading view and setters for
 * the button's visibility, text and click listener.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.ezride.pittsburgh.R;

public class LoadingViewWithButton extends FrameLayout {

	private final LoadingView loadingView;
	private final Button button;
	
	public LoadingViewWithButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingViewWithButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.loading_view_with_button, this);
		
		loadingView = (LoadingView)findViewById(R.id.loading_view);
		button = (Button)findViewById(R.id.button);
		// Starts GONE so only the loading view shows until a caller makes the button visible.
		button.setVisibility(View.GONE);
	}
	
	public LoadingView getLoadingView() {
		return loadingView;
	}
	
	public void setButtonVisible(boolean visible) {
		// Hidden means GONE, so the hidden button takes no space in the frame.
		button.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void setButtonText(int resid) {
		button.setText(resid);
	}
	
	public void setButtonText(CharSequence text) {
		button.setText(text);
	}
	
	public void setOnButtonClickListener(View.OnClickListener listener) {
		button.setOnClickListener(listener);
	}
}
