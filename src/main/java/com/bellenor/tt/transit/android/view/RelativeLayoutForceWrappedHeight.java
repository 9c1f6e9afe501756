/*
 * A relative layout that, when its own height is wrap_content, measures as if its height were
 * unconstrained, so its height follows its children instead of the parent's limit.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class RelativeLayoutForceWrappedHeight extends RelativeLayout {

	public RelativeLayoutForceWrappedHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
		
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {	
		// Layout params must be set before measuring. An UNSPECIFIED spec lets RelativeLayout size
		// to its content even when the parent passes AT_MOST or EXACTLY.
		final int heightSpec = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightSpec);
	}

}
