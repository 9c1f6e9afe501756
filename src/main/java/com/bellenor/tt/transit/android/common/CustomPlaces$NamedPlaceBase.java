/*
 * Maps the context-taking name, description and location getters onto plain abstract getters so
 * subclasses supply fixed values. The caller's current point is ignored and the secondary color is
 * white.
 */
package com.bellenor.tt.transit.android.common;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;

public abstract class CustomPlaces$NamedPlaceBase extends CustomPlaces$CustomCacheablePlace
{
	public abstract String getName();
	public abstract String getDesc();
	public abstract LocPoint getLocPoint();

	@Override
	public String getName(final CmnClasses$IContext iContext)
	{
		return getName();
	}
	
	@Override
	public String getDesc(final CmnClasses$IContext iContext)
	{
		return getDesc();
	}
	
	@Override
	public LocPoint getLocPoint(final LocPoint currLocPoint)
	{
		return getLocPoint();
	}

	@Override
	public int getSecondaryColor(final CmnClasses$IContext context)
	{
		return context.getAndroidContext().getResources().getColor(android.R.color.white);
	}
}
