/*
 * Describes one stop entry with twelve fields: three string identifiers, a region flag, a
 * priority, a location, a time span, a distance, a place index, two maximum time spans and an
 * accuracy flag. It implements CmnPlaces$IStopWithTransfer, exposing location, time span and
 * distance through that interface. All twelve fields are saved and read in one fixed order, and
 * all take part in equals and hashCode. The two clone methods return new objects that replace some
 * fields and copy the rest, leaving the original unchanged.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IStopWithTransfer;

import org.joda.time.Duration;

public class CmxFindJourneysAlg$FjStopWithTransfer extends ApiBase$ApiParcelable implements CmnPlaces$IStopWithTransfer
{
	public static final ApiBase$ApiCreator<CmxFindJourneysAlg$FjStopWithTransfer> CREATOR = new ApiBase$ApiCreator<CmxFindJourneysAlg$FjStopWithTransfer>()
	{
		@Override public CmxFindJourneysAlg$FjStopWithTransfer create(ApiDataIO$ApiDataInput in)
		{
			return new CmxFindJourneysAlg$FjStopWithTransfer(in);
		}
		@Override public CmxFindJourneysAlg$FjStopWithTransfer[] newArray(int size)
		{
			return new CmxFindJourneysAlg$FjStopWithTransfer[size];
		}
	};
	
	
	private final String stopWithTransferId;
	private final String ttIdent;
	private final String ttIdentGroup;
	private final boolean outsidePrimRegion;
	private final int stopPriority;
	private final LocPoint locPoint;
	private final Duration timeSpan;
	private final int distance;
	/**
	 * Carried unchanged by clone(Duration, int, boolean) and replaced only by clone(int).
	 */
	private final int placeInd;
	/**
	 * Both maximum spans are copied unchanged by either clone.
	 */
	private final Duration maxTimeSpanInaccurate;
	private final Duration maxTimeSpanAccurate;
	private final boolean isAccurate;


	public CmxFindJourneysAlg$FjStopWithTransfer(String stopWithTransferId, String ttIdent, String ttIdentGroup, boolean outsidePrimRegion,
		int stopPriority, LocPoint locPoint, Duration timeSpan, int distance, int placeInd, Duration maxTimeSpanInaccurate, Duration maxTimeSpanAccurate,
		boolean isAccurate)
	{
		this.stopWithTransferId = stopWithTransferId;
		this.ttIdent = ttIdent;
		this.ttIdentGroup = ttIdentGroup;
		this.outsidePrimRegion = outsidePrimRegion;
		this.stopPriority = stopPriority;
		this.locPoint = locPoint;
		this.timeSpan = timeSpan;
		this.distance = distance;
		this.placeInd = placeInd;
		this.maxTimeSpanInaccurate = maxTimeSpanInaccurate;
		this.maxTimeSpanAccurate = maxTimeSpanAccurate;
		this.isAccurate = isAccurate;
	}	
	public CmxFindJourneysAlg$FjStopWithTransfer(ApiDataIO$ApiDataInput in)
	{
		// Read order mirrors save(): three strings, a boolean, an int, the location, a duration,
		// two ints, two durations and a boolean. Changing one side without the other shifts every
		// following field.
		this.stopWithTransferId = in.readString();
		this.ttIdent = in.readString();
		this.ttIdentGroup = in.readString();
		this.outsidePrimRegion = in.readBoolean();
		this.stopPriority = in.readInt();
		this.locPoint = in.readObject(LocPoint.CREATOR);
		this.timeSpan = in.readDuration();
		this.distance = in.readInt();
		this.placeInd = in.readInt();
		this.maxTimeSpanInaccurate = in.readDuration();
		this.maxTimeSpanAccurate = in.readDuration();
		this.isAccurate = in.readBoolean();
	}
	@Override public void save(ApiDataIO$ApiDataOutput out, int flags)
	{
		out.write(stopWithTransferId);
		out.write(ttIdent);
		out.write(ttIdentGroup);
		out.write(outsidePrimRegion);
		out.write(stopPriority);
		out.write(locPoint, flags);
		out.write(timeSpan);
		out.write(distance);
		out.write(placeInd);
		out.write(maxTimeSpanInaccurate);
		out.write(maxTimeSpanAccurate);
		out.write(isAccurate);		
	}

	public String getStopWithTransferId()
	{
		return stopWithTransferId;
	}	
	public String getTtIdent()
	{
		return ttIdent;
	}
	public boolean getOutsidePrimRegion()
	{
		return outsidePrimRegion;
	}
	@Override public LocPoint getLocPoint()
	{
		return locPoint;
	}
	@Override public Duration getTimeSpan()
	{
		return timeSpan;
	}
	@Override public int getDistance()
	{
		return distance;
	}
	public int getPlaceInd()
	{
		return placeInd;
	}	
	public Duration getMaxTimeSpanInaccurate()
	{
		return maxTimeSpanInaccurate;
	}
	public Duration getMaxTimeSpanAccurate()
	{
		return maxTimeSpanAccurate;
	}
	public boolean getIsAccurate()
	{
		return isAccurate;
	}
	
	@Override public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (!(obj instanceof CmxFindJourneysAlg$FjStopWithTransfer))
			return false;
		CmxFindJourneysAlg$FjStopWithTransfer o = (CmxFindJourneysAlg$FjStopWithTransfer)obj;
		
		// Object fields are compared with EqualsUtils.equalsCheckNull and primitives with ==.
		// Every field that save() writes takes part, so two stops differing only in placeInd are
		// not equal.
		return EqualsUtils.equalsCheckNull(stopWithTransferId, o.stopWithTransferId) && EqualsUtils.equalsCheckNull(ttIdent, o.ttIdent) &&
			EqualsUtils.equalsCheckNull(ttIdentGroup, o.ttIdentGroup) && outsidePrimRegion == o.outsidePrimRegion && stopPriority == o.stopPriority &&
			EqualsUtils.equalsCheckNull(locPoint, o.locPoint) && EqualsUtils.equalsCheckNull(timeSpan, o.timeSpan) &&
			distance == o.distance && placeInd == o.placeInd &&
			EqualsUtils.equalsCheckNull(maxTimeSpanInaccurate, o.maxTimeSpanInaccurate) &&
			EqualsUtils.equalsCheckNull(maxTimeSpanAccurate, o.maxTimeSpanAccurate)&& isAccurate == o.isAccurate;
	}
	@Override public int hashCode()
	{
		// Recomputed on each call over all twelve fields. Booleans contribute 1 or 0, so two stops
		// that differ only in isAccurate get hashes exactly one apart.
		int hashCode = 17;
		hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(stopWithTransferId);
		hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(ttIdent);
		hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(ttIdentGroup);
		hashCode = hashCode * 29 + (outsidePrimRegion ? 1 : 0);
		hashCode = hashCode * 29 + stopPriority;
		hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(locPoint);
		hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(timeSpan);
		hashCode = hashCode * 29 + distance;
		hashCode = hashCode * 29 + placeInd;
		hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(maxTimeSpanInaccurate);
		hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(maxTimeSpanAccurate);
		hashCode = hashCode * 29 + (isAccurate ? 1 : 0);
		return hashCode;
	}


	/**
	 * Overrides the interface copy method. The parameters shadow the fields of the same names, so
	 * the passed timeSpan, distance and isAccurate go into the new stop, and every other field is
	 * copied from this one.
	 */
	@Override public CmxFindJourneysAlg$FjStopWithTransfer clone(Duration timeSpan, int distance, boolean isAccurate)
	{
		return new CmxFindJourneysAlg$FjStopWithTransfer(stopWithTransferId, ttIdent, ttIdentGroup, outsidePrimRegion, stopPriority,
			locPoint, timeSpan, distance, placeInd, maxTimeSpanInaccurate, maxTimeSpanAccurate, isAccurate);
	}
	/**
	 * Returns a copy that differs only in placeInd. The parameter shadows the field, so the new
	 * index is used while this object is left as it was.
	 */
	public CmxFindJourneysAlg$FjStopWithTransfer clone(int placeInd)
	{
		return new CmxFindJourneysAlg$FjStopWithTransfer(stopWithTransferId, ttIdent, ttIdentGroup, outsidePrimRegion, stopPriority,
			locPoint, timeSpan, distance, placeInd, maxTimeSpanInaccurate, maxTimeSpanAccurate, isAccurate);
	}
}
