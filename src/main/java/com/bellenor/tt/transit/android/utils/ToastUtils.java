/*
 * Shows a custom top-of-screen toast with a hint about the first selection, tinted with the
 * neutral card colour and placed just below the action bar. Calls closer than 2.5 seconds apart on
 * the elapsed-realtime clock are dropped, so repeated taps do not stack toasts.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bellenor.tt.ezride.pittsburgh.R;

public class ToastUtils {
    private static long lastTimeToastFirstSelectTtsShown = 0;
    
    /**
     * Resolves the theme's action bar size attribute to pixels, or 0 when the theme does not
     * define it, so the toast then sits at the very top.
     */
    private static int getActionBarHeight(FragmentActivity act) {
        final TypedValue tv = new TypedValue();
        if (act.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, act.getResources().getDisplayMetrics());
        } else {
            return 0;
        }
    }
    
    public static void showToastFirstSelectTts(FragmentActivity act) {
        long now = SystemClock.elapsedRealtime();
        // The absolute difference keeps the throttle symmetric, and the timestamp is updated only
        // when a toast is actually shown.
        if (Math.abs(now - lastTimeToastFirstSelectTtsShown) < 2500) {
            return;
        }
        lastTimeToastFirstSelectTtsShown = now;
        
        Resources res = act.getResources();
        
        int actionBarSize = getActionBarHeight(act);
        
        View toastView = act.getLayoutInflater().inflate(R.layout.toast_top, null);
        TextView tvText = (TextView) toastView.findViewById(R.id.text);
        tvText.setText(R.string.tt_selector_first_select_tts);
        Drawable toastViewBg = res.getDrawable(R.drawable.info_window_top);
        // Multiplying tints the background drawable with the card colour while keeping its shape
        // and shading.
        toastViewBg.setColorFilter(res.getColor(R.color.bg_card_neutral), PorterDuff.Mode.MULTIPLY);
        ViewUtils.setBackgroundDrawableKeepPadding(toastView, toastViewBg);
        tvText.setTextColor(res.getColor(R.color.text_primary));
        
        Toast toast = new Toast(act.getApplicationContext());
        // The left offset comes from the dp24 dimension and the vertical offset is the action bar
        // height.
        toast.setGravity(Gravity.TOP | Gravity.LEFT, res.getDimensionPixelOffset(R.dimen.dp24), actionBarSize);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastView);
        toast.show();
    }
}
