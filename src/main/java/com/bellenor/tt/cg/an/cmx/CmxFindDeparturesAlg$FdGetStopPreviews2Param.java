/*
 * Stop-preview parameter that adds two immutable lists of stops with transfers, plain and
 * dir-prefixed, to the base preview fields, which include a grouping flag and a page index. Stream
 * reading and save process the superclass data first and then both lists in one fixed order. The
 * hash is cached after the first call, and equals compares the base fields and then the lists item
 * by item.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdGetStopPreviewsParam;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public abstract class CmxFindDeparturesAlg$FdGetStopPreviews2Param extends CmnFindDeparturesAlg$FdGetStopPreviewsParam {
	private final ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> stopWithTransfers;
	private final ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> dirStopWithTransfers;
	
	/**
	 * Hands the eight base values to the superclass and stores both lists as given, without
	 * checking them.
	 */
	public CmxFindDeparturesAlg$FdGetStopPreviews2Param(CmnFindDeparturesAlg$FdAlgId algId, CmnPlaces$IPlaceId placeId, CmnPlaces$IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime, boolean arrivals, boolean groupByStops, int pageInd,
			ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> stopWithTransfers, ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> dirStopWithTransfers) {
		super(algId, placeId, dirId, currentLocPoint, startDateTime, arrivals, groupByStops, pageInd);
		this.stopWithTransfers = stopWithTransfers;
		this.dirStopWithTransfers = dirStopWithTransfers;
	}
	
	public CmxFindDeparturesAlg$FdGetStopPreviews2Param(ApiDataIO$ApiDataInput in) {
		super(in);
		
		// The read order here has to match the write order in save: plain list first, then the dir
		// list.
		stopWithTransfers = in.readImmutableList(CmxFindDeparturesAlg$FdStopWithTransfer.CREATOR);
		dirStopWithTransfers = in.readImmutableList(CmxFindDeparturesAlg$FdStopWithTransfer.CREATOR);
	}

	@Override public void save(ApiDataIO$ApiDataOutput out, int flags) {
		super.save(out, flags);
		
		out.write(stopWithTransfers, flags);
		out.write(dirStopWithTransfers, flags);
	}
	
	public ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> getStopWithTransfers() { return stopWithTransfers; }
	public ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> getDirStopWithTransfers() { return dirStopWithTransfers; }
	
	/**
	 * The cache counts as empty while it equals HASHCODE_INVALID, and it stays correct only if no
	 * field feeding the hash changes later.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;
	@Override public int hashCode() {
		if (_hash == EqualsUtils.HASHCODE_INVALID) {
			int hashCode = super.hashCode();
			hashCode = hashCode * 29 + EqualsUtils.itemsHashCode(stopWithTransfers);
			hashCode = hashCode * 29 + EqualsUtils.itemsHashCode(dirStopWithTransfers);			
			// If the computed value collides with the sentinel, the replacement is stored instead;
			// without that, such an object would recompute its hash on every call.
			_hash = hashCode == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hashCode;
		}
		return _hash;
	}
	
	@Override public boolean equals(Object obj) {
		if (this == obj) return true;
		// Null and unrelated types fail here, while subclasses of this type pass.
		if (obj instanceof CmxFindDeparturesAlg$FdGetStopPreviews2Param == false) return false;
		CmxFindDeparturesAlg$FdGetStopPreviews2Param p = (CmxFindDeparturesAlg$FdGetStopPreviews2Param)obj;
		
		return
			super.equals(p) &&
			EqualsUtils.itemsEqual(stopWithTransfers, p.stopWithTransfers) &&
			EqualsUtils.itemsEqual(dirStopWithTransfers, p.dirStopWithTransfers);
	}
}
