/*
 * Platform absolute-size text span, tagged as IHtmlTagSpan, passing size straight through.
 */
package com.bellenor.tt.transit.android.style;

public class AbsoluteSizeSpan extends android.text.style.AbsoluteSizeSpan implements IHtmlTagSpan {

	public AbsoluteSizeSpan(int size) {
		super(size);
	}
}
