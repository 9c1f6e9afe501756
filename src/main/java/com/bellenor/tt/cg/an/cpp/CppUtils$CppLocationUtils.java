/*
 * Copies native location points and lines into Java LocPoint values and builds native points from
 * Java ones. A zero pointer gives LocPoint.INVALID or an empty list. The canDispose flag decides
 * whether the native object is freed after its data has been copied.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpLocation;
import com.google.common.collect.ImmutableList;

public class CppUtils$CppLocationUtils
{
	public static LocPoint getLocPointFromCpp(long locPointPtr, boolean canDispose)
	{
		if (locPointPtr != 0)
		{
			LocPoint result = new LocPoint(WrpCommon$WrpLocation.WrpLocPoint.getLatE6(locPointPtr), WrpCommon$WrpLocation.WrpLocPoint.getLonE6(locPointPtr));
			// Disposal happens only after both coordinates have been read from the pointer.
			if (canDispose) WrpCommon$WrpLocation.dispose(locPointPtr);
			return result;
		}
		return LocPoint.INVALID;
	}
	
	public static ImmutableList<LocPoint> getLocLineFromCpp(long locLinePtr, boolean canDispose)
	{
		if (locLinePtr != 0)
		{
			ImmutableList.Builder<LocPoint> locLineBuilder = ImmutableList.builder();
			for (int i = 0, locPtsCount = WrpCommon$WrpLocation.WrpLocLine.getLocPointsCount(locLinePtr); i < locPtsCount; i++)
			{
				// Each point is read with canDispose false, so only the line pointer itself is
				// disposed, after all of its points are copied.
				locLineBuilder.add(getLocPointFromCpp(WrpCommon$WrpLocation.WrpLocLine.getLocPointAtCPtr(locLinePtr, i), false));
			}
			if (canDispose) WrpCommon$WrpLocation.dispose(locLinePtr);
			return locLineBuilder.build();
		}
		return ImmutableList.of();
	}
	
	public static CppNatObjects$CppNatObj createCppLocPoint(LocPoint p)
	{
		// The new native point is wrapped so that it must be disposed, with WrpLocation.dispose as
		// its release callback.
		return CppNatObjects$CppNatObjImpl.createMustDispose(WrpCommon$WrpLocation.WrpLocPoint.create(p.getLatitudeE6(), p.getLongitudeE6()),
			new CppNatObjects$ICppExplDisposable() {public void dispose(long ptr) {WrpCommon$WrpLocation.dispose(ptr);}});
	}
}
