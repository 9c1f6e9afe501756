/*
 * Request parameter for fetching places inside a map viewport: an algorithm id, the south-west and
 * north-east corners of the visible box, and a zoom level. It round-trips through ApiDataIO as a
 * name-tagged algorithm id, two LocPoint objects and an int, read back in that same order.
 * createErrorResult ties it to PmGetPlacesOnMapResult, and equals and hashCode cover all four
 * fields.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.utils.EqualsUtils;

public abstract class CmnPlacesOnMapAlg$PmGetPlacesOnMapParam extends CmnFuncBase$Param {
	private final CmnPlacesOnMapAlg$PmAlgId pmAlgId;
	private final LocPoint southWestBound;
	private final LocPoint northEastBound;
	private final int zoomLevel;
	
	public CmnPlacesOnMapAlg$PmGetPlacesOnMapParam(final CmnPlacesOnMapAlg$PmAlgId pmAlgId, final LocPoint southWestBound, final LocPoint northEastBound, int zoomLevel) {
		this.pmAlgId = pmAlgId;
		this.southWestBound = southWestBound;
		this.northEastBound = northEastBound;
		this.zoomLevel = zoomLevel;
	}
	
	/**
	 * The order must match save. PmAlgId is abstract, so it goes through the named read, whereas
	 * the corners use LocPoint's own creator.
	 */
	public CmnPlacesOnMapAlg$PmGetPlacesOnMapParam(final ApiDataIO$ApiDataInput in) {
		pmAlgId = in.readParcelableWithName();
		southWestBound = in.readObject(LocPoint.CREATOR);
		northEastBound = in.readObject(LocPoint.CREATOR);
		zoomLevel = in.readInt();
	}

	@Override
	public void save(final ApiDataIO$ApiDataOutput out, final int flags) {
		out.writeWithName(pmAlgId, flags);
		out.write(southWestBound, flags);
		out.write(northEastBound, flags);
		out.write(zoomLevel);
	}
	
	public CmnPlacesOnMapAlg$PmAlgId getPmAlgId() { return pmAlgId; }
	public LocPoint getSouthWestBound() { return southWestBound; }
	public LocPoint getNorthEastBound() { return northEastBound; }
	public int getZoomLevel() { return zoomLevel; }

	/**
	 * Builds a failed result bound to this parameter, with null places instead of a list.
	 */
	@Override
	public CmnPlacesOnMapAlg$PmGetPlacesOnMapResult createErrorResult(TaskErrors$ITaskError taskError) {
		return new CmnPlacesOnMapAlg$PmGetPlacesOnMapResult(this, taskError, null);
	}


	/**
	 * Unlike PmAlgId, this hash is recomputed on every call. The zoom level is added raw in the
	 * last step, so two requests that differ only by zoom 3 versus 4 have hashes that differ by
	 * exactly 1.
	 */
	@Override
	public int hashCode() {
		int p = 17;
		p = p * 29 + EqualsUtils.hashCodeCheckNull(pmAlgId);
		p = p * 29 + EqualsUtils.hashCodeCheckNull(southWestBound);
		p = p * 29 + EqualsUtils.hashCodeCheckNull(northEastBound);
		p = p * 29 + zoomLevel;
		return p;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof CmnPlacesOnMapAlg$PmGetPlacesOnMapParam)) return false;
		
		final CmnPlacesOnMapAlg$PmGetPlacesOnMapParam d = (CmnPlacesOnMapAlg$PmGetPlacesOnMapParam) o;
		return d != null &&
			EqualsUtils.equalsCheckNull(pmAlgId, d.pmAlgId) &&
			EqualsUtils.equalsCheckNull(southWestBound, d.southWestBound) &&
			EqualsUtils.equalsCheckNull(northEastBound, d.northEastBound) &&
			zoomLevel == d.zoomLevel;
	}
}
