/*
 * The platform's relative-size span, also tagged as an IHtmlTagSpan, with no added behaviour.
 */
package com.bellenor.tt.transit.android.style;

public class RelativeSizeSpan extends android.text.style.RelativeSizeSpan implements IHtmlTagSpan
{

	public RelativeSizeSpan(float proportion)
	{
		super(proportion);
	}

}
