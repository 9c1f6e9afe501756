/*
 * Holds a place known only by its coordinates. Both its display name and its description are built
 * from the location's text. The place is persisted as the location alone, and equality and hashing
 * use only that field. Its style reuses the named-place icon and the same primary and secondary
 * color resources, with a static style cache of its own.
 */
package com.bellenor.tt.transit.android.common;

import android.content.Context;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.app.cmn.R$color;
import com.bellenor.tt.cg.an.app.cmn.R$drawable;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnBitmapUtils;

public class CustomPlaces$UnnamedPlace extends CustomPlaces$CustomCacheablePlace implements CustomPlaces$IUserPlaceCandidate
{
	public static final ApiBase$ApiCreator<CustomPlaces$UnnamedPlace> CREATOR = new ApiBase$ApiCreator<CustomPlaces$UnnamedPlace>()
	{
		@Override
		public CustomPlaces$UnnamedPlace create(final ApiDataIO$ApiDataInput input)
		{
			return new CustomPlaces$UnnamedPlace(input);
		}
		
		@Override
		public CustomPlaces$UnnamedPlace[] newArray(final int size)
		{
			return new CustomPlaces$UnnamedPlace[size];
		}
	};

	private final LocPoint locPoint;

	public CustomPlaces$UnnamedPlace(final LocPoint locPoint)
	{
		this.locPoint = locPoint;
	}

	public CustomPlaces$UnnamedPlace(final ApiDataIO$ApiDataInput input)
	{		
		// Reads the one field save writes.
		this.locPoint = input.readObject(LocPoint.CREATOR);
	}

	@Override
	public void save(final ApiDataIO$ApiDataOutput output, final int objectFlag)
	{
		output.write(locPoint, objectFlag);
	}

	@Override
	public LocPoint getLocPoint()
	{
		return locPoint;
	}

	@Override
	public int hashCode()
	{
		int result = 17;
		// The hash comes from the location alone, matching equals.
		result = 29 * result + EqualsUtils.hashCodeCheckNull(locPoint);
		return result;
	}
	
	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof CustomPlaces$UnnamedPlace))
			return false;
		final CustomPlaces$UnnamedPlace other = (CustomPlaces$UnnamedPlace)o;
		if (other == null)
			return false;
		if (!EqualsUtils.equalsCheckNull(locPoint, other.locPoint))
			return false;
		return true;
	}
	
	@Override
	public String getName(final CmnClasses$IContext context)
	{
		// The name is the location's text with a "GPS: " prefix. The description is the same text
		// without it.
		return "GPS: " + locPoint.toString();
	}
	
	@Override
	public String getDesc(final CmnClasses$IContext context)
	{
		return locPoint.toString();
	}
	
	/**
	 * A cache separate from NamedPlace's, though built from the same drawable.
	 */
	private static CmnTrips$TripNameStyle tns;
	
	@Override
	public CmnTrips$TripNameStyle getTns(final CmnClasses$IContext context)
	{
		return getTns(context.getAndroidContext());
	}
	
	public static CmnTrips$TripNameStyle getTns(final Context context)
	{
		if (tns == null)
			tns = new CmnTrips$TripNameStyle(-1, CmnUtils$CmnBitmapUtils.getIconFromResource(context, R$drawable.ic_obj_named_place), getPrimaryColor(context));
		return tns;
	}
	
	@Override
	public LocPoint getLocPoint(final LocPoint currLocPoint)
	{
		// Ignores the caller's point and always returns the stored location.
		return locPoint;
	}

	@Override
	public int getPrimaryColor(final CmnClasses$IContext context)
	{
		return getPrimaryColor(context.getAndroidContext());
	}
	
	public static int getPrimaryColor(final Context context)
	{
		return context.getResources().getColor(R$color.primary_normal);
	}

	@Override
	public int getSecondaryColor(final CmnClasses$IContext context)
	{
		return context.getAndroidContext().getResources().getColor(android.R.color.white);
	}
	
	@Override
	public String getGoogleAnalyticsId()
	{
		return "UnnamedPlace";
	}

	@Override
	public String getStringId()
	{
		// The "UnnamedPlace:" prefix keeps these ids apart from those of other place kinds. A null
		// location makes toString throw here and in getName and getDesc.
		return "UnnamedPlace:" + locPoint.toString();
	}
}
