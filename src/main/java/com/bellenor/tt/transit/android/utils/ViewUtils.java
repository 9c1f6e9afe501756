/*
 * Slides the left column of a dual-pane map screen in or out by animating translationX, moving the
 * map's full-screen button along with it. Showing sets the views visible before the slide, while
 * hiding sets them gone only when the animation ends, so the column stays visible while it moves.
 * The slide distance is the column width, taken from one of two dimension resources depending on
 * whether a shadow bar is passed. When the animation finishes, the button's offset is cleared and
 * the caller's callback runs; that callback is called without a null check, so it must be
 * non-null.
 */
package com.bellenor.tt.transit.android.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.fragment.BaseMapFragment;

public class ViewUtils extends com.bellenor.liban.utils.ViewUtils {

    public static void changeLeftColumnVisibility(final BaseMapFragment mapFragment, final View cFragmentLeft, final int visibility, final Runnable onAnimationEnd) {
        changeLeftColumnVisibility(mapFragment, cFragmentLeft, null, visibility, onAnimationEnd);
    }
    
    
    @Deprecated
    public static void changeLeftColumnVisibility(final BaseMapFragment mapFragment, final View cFragmentLeft, final View optLightActionbarMapShadowBar, final int visibility, final Runnable onAnimationEnd) {
        if (visibility == View.VISIBLE) {
            cFragmentLeft.setVisibility(visibility);
            if (optLightActionbarMapShadowBar != null)
                optLightActionbarMapShadowBar.setVisibility(visibility);
        }

        int width;
        if (optLightActionbarMapShadowBar != null)
            width = cFragmentLeft.getResources().getDimensionPixelSize(R.dimen.dual_pane_left_width);
        else
            width = cFragmentLeft.getResources().getDimensionPixelSize(R.dimen.dual_pane_left_width_wt_shadow);
        // Hiding moves from 0 to minus the width and showing from minus the width to 0; any
        // visibility other than GONE is animated as a show.
        int start = visibility == View.GONE ? 0 : -width;
        int end = visibility == View.GONE ? -width : 0;
        
        final AnimatorSet animatorSet = new AnimatorSet();
        AnimatorSet.Builder builder = animatorSet.play(ObjectAnimator.ofFloat(cFragmentLeft, "translationX", start, end));
        if (optLightActionbarMapShadowBar != null)
            builder.with(ObjectAnimator.ofFloat(optLightActionbarMapShadowBar, "translationX", start, end));
        // The button always starts from 0 and shifts by the width, left when hiding and right when
        // showing, then is reset to 0 in the end listener.
        builder.with(ObjectAnimator.ofFloat(mapFragment.getBtnFullScreen(), "translationX", 0, visibility == View.GONE ? -width : width));
        animatorSet.setDuration(AnimationUtils.getShortAnimTime(cFragmentLeft.getContext()));
        
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mapFragment.getBtnFullScreen().setTranslationX(0);
                // The final visibility is applied only after the slide, so views being hidden
                // remain drawn during the animation.
                cFragmentLeft.setVisibility(visibility);
                if (optLightActionbarMapShadowBar != null)
                    optLightActionbarMapShadowBar.setVisibility(visibility);
                cFragmentLeft.clearAnimation();
                onAnimationEnd.run();
            }
        });
        animatorSet.start();
    }
}
