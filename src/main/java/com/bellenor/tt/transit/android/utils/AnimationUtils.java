package com.bellenor.tt.transit.android.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;

public class AnimationUtils {
	private static int shortAnimTime = -1;
	
	public static int getShortAnimTime(Context ctx) {
		// Read once from the first Context and reused; -1 marks not yet loaded.
		if(shortAnimTime < 0) {
			shortAnimTime = ctx.getResources().getInteger(android.R.integer.config_shortAnimTime);
		}
		return shortAnimTime;
	}
	
	public static <TAnimator extends Animator> TAnimator withAddedLayerEnablingListener(TAnimator anim, View targetView) {
		anim.addListener(new LayerEnablingAnimatorListener(targetView));
		return anim;
	}

	/**
	 * Listener that temporarily enables hardware layer at the beginning of the animation and disables it at the end
	 * You might use this to speed up the animation
	 */
	public static class LayerEnablingAnimatorListener extends AnimatorListenerAdapter {
		private final View mTargetView;
		private int mLayerType;

		public LayerEnablingAnimatorListener(View targetView) {
			mTargetView = targetView;
		}

		@Override public void onAnimationStart(Animator animation) {
			super.onAnimationStart(animation);
			// Saves the view's own layer type so the end callback restores it rather than forcing
			// none.
			mLayerType = mTargetView.getLayerType();
			mTargetView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		@Override public void onAnimationEnd(Animator animation) {
			super.onAnimationEnd(animation);
			// Also runs after cancel, so the layer is reset either way.
			mTargetView.setLayerType(mLayerType, null);
		}
	}
}
