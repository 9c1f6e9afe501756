/*
 * Panel of expanded journey-search options: a no-interchanges checkable row, an add-via button, a
 * settings icon and an advanced-settings area. Tapping the checkable row logs an analytics event
 * and then flips the state through setNoInterchanges, which notifies the listener only when the
 * checked state actually changes. The caller wires the other controls through their listener
 * setters.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.liban.view.CheckableLinearLayout;
import com.bellenor.liban.view.PaddedLinearLayout;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.GlobalContext;

public class FjParamExpanded extends PaddedLinearLayout {

	public interface OnChbNoInterchangesCheckChangedListener {
		void onChbNoInterchangesCheckChanged(boolean isChecked);
	}
	
	private final CheckableLinearLayout chbNoInterchanges;
	private final View btnAddVia;
	private final ColoredImageView iconSettings;
	private final View rootAdvSettings;
	
	private OnChbNoInterchangesCheckChangedListener onChbNoInterchangesCheckChangedListener;
	
	public FjParamExpanded(Context context, AttributeSet attrs) {
		super(context, attrs);		

		LayoutInflater.from(context).inflate(R.layout.fj_param_expanded, this);
		
		setOrientation(VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.window_bg_xlight));
		setPaddedWidth(getResources().getDimensionPixelSize(R.dimen.card_max_width));
		// Only the top padding is replaced, by 5 dp; the left, right and bottom padding are kept.
		setPadding(getPaddingLeft(), ViewUtils.getPixelsFromDp(context, 5.0f), getPaddingRight(), getPaddingBottom());
			    
		chbNoInterchanges = (CheckableLinearLayout) findViewById(R.id.chb_no_interchanges);
		btnAddVia = findViewById(R.id.btn_add_via);
		iconSettings = (ColoredImageView) findViewById(R.id.icon_settings);
		rootAdvSettings = findViewById(R.id.root_adv_settings);
		
		
		chbNoInterchanges.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				GlobalContext global = GlobalContext.get();	
				// The event value is read before toggling: 0 when the row was checked and is being
				// turned off, 1 when it is being turned on.
				global.getAnalytics().sendEvent("FjParam", "OnTap:NoChangesToggle", "", chbNoInterchanges.isChecked() ? 0L : 1L);	
				setNoInterchanges(!isNoInterchanges());				
			}
		});
	}
	
	public ColoredImageView getIconSettings() { 
		return iconSettings;
	}

	public boolean isNoInterchanges() {
		return chbNoInterchanges.isChecked();
	}

	/**
	 * Setting the current value again does nothing and fires no callback.
	 */
	public void setNoInterchanges(boolean noInterchanges) {
		if (chbNoInterchanges.isChecked() != noInterchanges) {
			chbNoInterchanges.setChecked(noInterchanges);			
			if (onChbNoInterchangesCheckChangedListener != null) {
				onChbNoInterchangesCheckChangedListener.onChbNoInterchangesCheckChanged(noInterchanges);
			}
		}
	}
	
	/**
	 * Resets the option to unchecked, and notifies the listener only if it was checked.
	 */
	public void clearState() {
		setNoInterchanges(false);
	}

	public void setOnChbNoInterchangesCheckChangedListener(OnChbNoInterchangesCheckChangedListener onChbNoInterchangesCheckChangedListener) {
		this.onChbNoInterchangesCheckChangedListener = onChbNoInterchangesCheckChangedListener;
	}
	
	public void setOnBtnAddViaClickListener(View.OnClickListener listener) {
		btnAddVia.setOnClickListener(listener);
	}
	
	public void setOnBtnAdvSettingsClickListener(View.OnClickListener listener) {
		rootAdvSettings.setOnClickListener(listener);		
	}
}
