/*
 * Stands for the user's current position as a custom place: it has no stored data, resolves its
 * location from whatever point the caller supplies, and all deserialization returns one shared
 * instance. Its name comes from a string resource and its description is empty. Its icon and color
 * style is built once and then reused from a static field.
 */
package com.bellenor.tt.transit.android.common;

import android.content.Context;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.tt.cg.an.app.cmn.R$color;
import com.bellenor.tt.cg.an.app.cmn.R$drawable;
import com.bellenor.tt.cg.an.app.cmn.R$string;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnBitmapUtils;

public class CustomPlaces$CurrentLoc extends CustomPlaces$CustomPlaceBase
{
	/**
	 * The one shared instance. CREATOR hands this back, so every deserialized current-location
	 * place is the same object.
	 */
	private static final CustomPlaces$CurrentLoc singleton = new CustomPlaces$CurrentLoc();

	public static final ApiBase$ApiCreator<CustomPlaces$CurrentLoc> CREATOR = new ApiBase$ApiCreator<CustomPlaces$CurrentLoc>()
	{
		@Override
		public CustomPlaces$CurrentLoc create(final ApiDataIO$ApiDataInput input)
		{
			// Reads nothing from the input because save writes nothing, so the surrounding stream
			// stays aligned.
			return CustomPlaces$CurrentLoc.singleton();
		}
		
		@Override
		public CustomPlaces$CurrentLoc[] newArray(final int size)
		{
			return new CustomPlaces$CurrentLoc[size];
		}
	};

	public static CustomPlaces$CurrentLoc singleton()
	{
		return singleton;
	}

	@Override
	public String getName(final CmnClasses$IContext context)
	{
		return context.getAndroidContext().getString(R$string.my_location);
	}

	@Override
	public String getDesc(final CmnClasses$IContext context)
	{
		return "";
	}

	@Override
	public LocPoint getLocPoint(final LocPoint currLocPoint)
	{
		// Has no point of its own and returns the caller's point unchanged. A null argument
		// therefore gives a null result.
		return currLocPoint;
	}

	/**
	 * Built lazily by the first getTns call. The resources of that first Context decide the icon
	 * and color for all later calls.
	 */
	private static CmnTrips$TripNameStyle tns;
	
	@Override
	public CmnTrips$TripNameStyle getTns(final CmnClasses$IContext context)
	{
		return getTns(context.getAndroidContext());
	}
	
	public static CmnTrips$TripNameStyle getTns(final Context context)
	{
		// Checks null only on first use, so the style is created once per process and then reused.
		if (tns == null)
			tns = new CmnTrips$TripNameStyle(-1, CmnUtils$CmnBitmapUtils.getIconFromResource(context, R$drawable.ic_obj_curr_location), getPrimaryColor(context));
		return tns;
	}
	
	@Override
	public int getPrimaryColor(final CmnClasses$IContext context)
	{
		return getPrimaryColor(context.getAndroidContext());
	}
	
	public static int getPrimaryColor(final Context context)
	{
		return context.getResources().getColor(R$color.ic_color_light);
	}

	@Override
	public int getSecondaryColor(final CmnClasses$IContext context)
	{
		return context.getAndroidContext().getResources().getColor(android.R.color.white);
	}

	@Override
	public String getGoogleAnalyticsId()
	{
		return "CurrentLoc";
	}

	/**
	 * Writes nothing. This must stay in step with CREATOR, which reads nothing.
	 */
	@Override
	public void save(final ApiDataIO$ApiDataOutput output, final int objectFlag)
	{
	}

	@Override
	public String getStringId()
	{
		// One fixed id fits the single shared instance.
		return "CurrentLoc";
	}
}
