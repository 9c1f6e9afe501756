/*
 * Holds a place with a fixed location, name and description, the values that NamedPlaceBase's
 * context-taking getters return. The place is written by save and read back by the input
 * constructor in the order location, name, description. Equality and hashing cover all three
 * fields. Route lookups are cached through CustomCacheablePlace, and the icon and color style is
 * built once per process.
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

public class CustomPlaces$NamedPlace extends CustomPlaces$NamedPlaceBase implements CustomPlaces$IUserPlaceCandidate
{
	public static final ApiBase$ApiCreator<CustomPlaces$NamedPlace> CREATOR = new ApiBase$ApiCreator<CustomPlaces$NamedPlace>()
	{
		@Override
		public CustomPlaces$NamedPlace create(final ApiDataIO$ApiDataInput input)
		{
			return new CustomPlaces$NamedPlace(input);
		}
		
		@Override
		public CustomPlaces$NamedPlace[] newArray(final int size)
		{
			return new CustomPlaces$NamedPlace[size];
		}
	};

	private final LocPoint locPoint;
	private final String name;
	private final String desc;

	public CustomPlaces$NamedPlace(final LocPoint locPoint, final String name, final String desc)
	{
		this.locPoint = locPoint;
		this.name = name;
		this.desc = desc;
	}

	/**
	 * Must read the fields in the same order save writes them, or stored places are misread.
	 */
	public CustomPlaces$NamedPlace(final ApiDataIO$ApiDataInput input)
	{		
		this.locPoint = input.readObject(LocPoint.CREATOR);
		this.name = input.readString();
		this.desc = input.readString();
	}

	@Override
	public void save(final ApiDataIO$ApiDataOutput output, final int objectFlag)
	{
		output.write(locPoint, objectFlag);
		output.write(name);
		output.write(desc);
	}

	@Override
	public LocPoint getLocPoint()
	{
		return locPoint;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDesc()
	{
		return desc;
	}

	@Override
	public int hashCode()
	{
		// Combines all three fields compared by equals, so equal places get equal hashes.
		int result = 17;
		result = 29 * result + EqualsUtils.hashCodeCheckNull(locPoint);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(name);
		result = 29 * result + EqualsUtils.hashCodeCheckNull(desc);
		return result;
	}
	
	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof CustomPlaces$NamedPlace))
			return false;
		final CustomPlaces$NamedPlace other = (CustomPlaces$NamedPlace)o;
		if (other == null)
			return false;
		if (!EqualsUtils.equalsCheckNull(locPoint, other.locPoint))
			return false;
		if (!EqualsUtils.equalsCheckNull(name, other.name))
			return false;
		if (!EqualsUtils.equalsCheckNull(desc, other.desc))
			return false;
		
		return true;
	}
	
	/**
	 * One style shared by all named places, created by the first getTns call with that call's
	 * Context.
	 */
	private static CmnTrips$TripNameStyle tns;
	
	@Override
	public CmnTrips$TripNameStyle getTns(final CmnClasses$IContext context)
	{
		return getTns(context.getAndroidContext());
	}
	
	public static CmnTrips$TripNameStyle getTns(final Context context)
	{
		// Created on first use, then returned unchanged for later calls whatever Context they
		// pass.
		if (tns == null)
			tns = new CmnTrips$TripNameStyle(-1, CmnUtils$CmnBitmapUtils.getIconFromResource(context, R$drawable.ic_obj_named_place), getPrimaryColor(context));
		return tns;
	}
	
	@Override
	public int getPrimaryColor(final CmnClasses$IContext context)
	{
		return getPrimaryColor(context.getAndroidContext());
	}
	
	public static int getPrimaryColor(final Context context)
	{
		// Uses the same color resource as autocomplete places. The secondary color, white, comes
		// from NamedPlaceBase.
		return context.getResources().getColor(R$color.primary_normal);
	}

	@Override
	public String getGoogleAnalyticsId()
	{
		return "NamedPlace";
	}

	@Override
	public String getStringId()
	{
		// The id contains the name, the description and the location's text, and it calls toString
		// on the location, so the location must be non-null.
		return "NamedPlace:" + name + "|" + desc + "|" + locPoint.toString();
	}
}
