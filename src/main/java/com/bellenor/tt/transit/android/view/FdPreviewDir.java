/*
 * A ParamPlace variant for a direction place that adds a clear button next to the more button and
 * a switch-direction item to the popup menu. The clear button is visible only while a place is
 * set, checked at construction and on every place change. Tapping it logs an analytics event and
 * sets the place to null. The switch item is handed to an external listener, and every other menu
 * item goes to the superclass.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.GlobalContext;

public class FdPreviewDir extends ParamPlace
{
    private View btnClear;
    private OnClickListener onMenuSwitchDirClickListener;

    public FdPreviewDir(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        btnClear = LayoutInflater.from(context).inflate(R.layout.fd_preview_param_clear_dir, this, false);
        btnClear.setOnClickListener(new OnClickListener()
        {
            @Override public void onClick(View v)
            {
                GlobalContext.get().getAnalytics().sendEvent("ParamPlace", "OnTap:Clear", "Dir", 0L);
                setPlace(null, true);
            }
        });
        btnClear.setVisibility(getPlace() != null ? View.VISIBLE : View.GONE);
        addViewNextToBtnMore(btnClear);
        setBtnPlaceTextPaddingRight(0);
    }

    public void setOnMenuSwitchDirClickListener(OnClickListener onMenuSwitchDirClickListener)
    {
        this.onMenuSwitchDirClickListener = onMenuSwitchDirClickListener;
    }

    @Override
    protected void onPlaceChangedCalledEverytime(ParamPlaceBase newParam, CmnPlaces$IPlaceDesc oldPlace, CmnPlaces$IPlaceDesc newPlace)
    {
        super.onPlaceChangedCalledEverytime(newParam, oldPlace, newPlace);
        // Keeps the clear button hidden whenever no place is set.
        btnClear.setVisibility(newPlace != null ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void inflatePopupMenu(PopupMenu popupMenu)
    {
        super.inflatePopupMenu(popupMenu);
        // Inflates the switch-direction entry after the superclass has inflated its own items.
        popupMenu.inflate(R.menu.fd_preview_switch_dir_menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Returns true, consuming the click, even when no switch listener is set.
        if (item.getItemId() == R.id.switch_dir)
        {
            if (onMenuSwitchDirClickListener != null)
                onMenuSwitchDirClickListener.onClick(this);
            return true;
        }
        else return super.onMenuItemClick(item);
    }
}
