/*
 * Shows one saved parameter set as a row of place names, with a drag handle, a favorite star and a
 * fill button. The constructor inflates the layout and wires both buttons to forward to an
 * optional callbacks object. setSavedFjParam grows or trims the place TextViews to the path's
 * total place count and fills them group by group. The star's listener is detached while its state
 * is set from code, so only user taps reach onFavoriteChange.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.view.CheckableImageButton;
import com.bellenor.liban.view.Common$OnCheckedChangeListener;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjPathInfo;
import com.bellenor.tt.transit.android.common.FjCommonClasses$PlaceGroup;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.FjParamsDb;
import com.bellenor.tt.transit.android.utils.PhoneBitmapUtils;

public class FjParamRow extends LinearLayout {
	
	private final View handle;
	private final LinearLayout placesParent;
	private final CheckableImageButton btnStar;
	private final View btnFill;
	
	private final LayoutInflater inflater;
	private final GlobalContext gct;
	/**
	 * The last parameter bound; setSavedFjParam compares against it to skip redundant rebinds.
	 */
	private FjParamsDb.SavedFjParam param;
	private IFjParamRowCallbacks fjParamRowCallbacks;
			
	public FjParamRow(Context context) {
		this(context, null);
	}

	public FjParamRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		gct = GlobalContext.get(context);
		inflater = LayoutInflater.from(context);
		
		// Attaching to this puts the layout's views directly inside this LinearLayout, so
		// findViewById below finds them.
		inflater.inflate(R.layout.fj_param_row, this);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.line_height_xlarge));
		
		handle = findViewById(R.id.handle);
		placesParent = (LinearLayout)findViewById(R.id.places_parent);
		btnStar = (CheckableImageButton)findViewById(R.id.btn_star);
		btnFill = findViewById(R.id.btn_fill); 
		
		// Clears any text in the place views the layout starts with, so nothing shows before the
		// first bind.
		for (int i = 0; i < placesParent.getChildCount(); i++)
			((TextView)placesParent.getChildAt(i)).setText("");
				
		btnStar.setImageDrawable(PhoneBitmapUtils.getStarSmallDrawable(context));
		btnStar.setOnCheckedChangeListener(onStarCheckedChangeListener);
		btnFill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBtnFillClick(FjParamRow.this);
			}
		});
		
		// Keeps the buttons from taking focus away from the row itself.
		btnStar.setFocusable(false);
		btnFill.setFocusable(false);
	}
	
	public FjParamsDb.SavedFjParam getSavedFjParam() {
		return param;
	}
	
	public View getHandle() {
		return handle;
	}
	
	public void setSavedFjParam(FjParamsDb.SavedFjParam param, boolean isFav) {
		// Rebinds only when the parameter differs (null-aware comparison) or the star state
		// differs, so repeated calls with the same values do no layout work.
		if (!EqualsUtils.equalsCheckNull(this.param, param) || btnStar.isChecked() != isFav) {
			this.param = param;
			FjCommonClasses$FjPathInfo pathInfo = param.getParam().getPathInfo();
			int totalPlacesCount = pathInfo.getPlacesTotalCount();
			
			// Inflates one place view per missing slot: with 2 children and 4 places, two more are
			// added.
			for (int i = placesParent.getChildCount(); i < totalPlacesCount; i++)
				inflater.inflate(R.layout.fj_param_row_place, placesParent);
			
			// Removes from the end until the child count equals the place count, so leftover views
			// from a longer path disappear.
			while (placesParent.getChildCount() > totalPlacesCount)
				placesParent.removeViewAt(placesParent.getChildCount() - 1);
			
			int dividersNeededTo = getResources().getDimensionPixelOffset(R.dimen.dp16);
			
			int curInd = 0;
			// curInd runs across all groups, so this relies on the group sizes summing to
			// getPlacesTotalCount.
			for (int pgInd = 0; pgInd < pathInfo.getPlaceGroupCount(); pgInd++) {
				FjCommonClasses$PlaceGroup pg = pathInfo.getPlaceGroupAt(pgInd);
				for (int i = 0; i < pg.getPlaces().size(); i++) {
					CmnPlaces$IPlaceDesc pd = pg.getPlaces().get(i);
					
					TextView v = (TextView)placesParent.getChildAt(curInd);
					v.setText(pd.getName(gct));
					
					// The first place of each group gets no left padding and the others get dp16:
					// for groups [A,B],[C], A is 0, B is 16dp and C is 0.
					v.setPadding(i == 0 ? 0 : dividersNeededTo, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
					
					curInd++;
				}
			}
			
			// Detaching the listener keeps this programmatic setChecked from firing
			// onFavoriteChange.
			btnStar.setOnCheckedChangeListener(null);
			btnStar.setChecked(isFav);
			btnStar.setOnCheckedChangeListener(onStarCheckedChangeListener);
		}
	}
	
	public void setHandleVisible(boolean isVisible) {
		// Changes visibility only when it differs; hidden means GONE, so the handle takes no
		// space.
		if ((handle.getVisibility() == View.VISIBLE) != isVisible)
			handle.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Both hooks forward to the callbacks only if one was set, and subclasses can override them.
	 */
	protected void onFavoriteChange(FjParamRow par, boolean isFav) {
		if (fjParamRowCallbacks != null)
			fjParamRowCallbacks.onFavoriteChange(par, isFav);
	}
	
	protected void onBtnFillClick(FjParamRow par) {
		if (fjParamRowCallbacks != null)
			fjParamRowCallbacks.onBtnFillClick(par);
	}
	
	public void setIFjParamRowCallbacks(IFjParamRowCallbacks fjParamRowCallbacks) {
		this.fjParamRowCallbacks = fjParamRowCallbacks;
	}
	
	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor registers it.
	 */
	private final Common$OnCheckedChangeListener onStarCheckedChangeListener = new Common$OnCheckedChangeListener() {
		@Override public void onCheckedChanged(View v, boolean isChecked) {
			onFavoriteChange(FjParamRow.this, isChecked);
		}
	};
	
	
	public interface IFjParamRowCallbacks {
		void onFavoriteChange(FjParamRow par, boolean isFav);
		void onBtnFillClick(FjParamRow par);
	}
}
