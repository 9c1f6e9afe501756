/*
 * Departure-search parameter that adds two immutable lists of stops with transfers, one plain and
 * one dir-prefixed, to the base search fields. The stream constructor and save both handle the
 * superclass data first and then the two lists in the same order. hashCode is computed once and
 * cached, and equals checks the base fields and then each list item by item.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdVehStopDirId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public abstract class CmxFindDeparturesAlg$FdFindDepartures2Param extends CmnFindDeparturesAlg$FdFindDeparturesParam {
	private final ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> stopWithTransfers;
	private final ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> dirStopWithTransfers;
	
	public CmxFindDeparturesAlg$FdFindDepartures2Param(CmnFindDeparturesAlg$FdAlgId algId, CmnPlaces$IPlaceId placeId, CmnPlaces$IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime,
			boolean arrivals, boolean forwards, CmnFindDeparturesAlg$FdVehStopDirId vehStopDirId, boolean tnsVertical,
			ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> stopWithTransfers, ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> dirStopWithTransfers) {
		super(algId, placeId, dirId, currentLocPoint, startDateTime, arrivals, forwards, vehStopDirId, tnsVertical);
		this.stopWithTransfers = stopWithTransfers;
		this.dirStopWithTransfers = dirStopWithTransfers;
	}
	
	public CmxFindDeparturesAlg$FdFindDepartures2Param(ApiDataIO$ApiDataInput in) {
		super(in);
		
		// Must mirror the write order in save; swapping these two reads would load each list with
		// the other's data.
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
	 * HASHCODE_INVALID marks the cache as empty; the cached value stays correct only while the
	 * hashed fields never change.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;
	@Override public int hashCode() {
		if (_hash == EqualsUtils.HASHCODE_INVALID) {
			int hashCode = super.hashCode();
			// Multiplying by 29 before each add makes order matter: a base of 1 with list hashes 2
			// and 3 gives 1*29+2 = 31, then 31*29+3 = 902, and int overflow simply wraps.
			hashCode = hashCode * 29 + EqualsUtils.itemsHashCode(stopWithTransfers);
			hashCode = hashCode * 29 + EqualsUtils.itemsHashCode(dirStopWithTransfers);			
			// A hash equal to the sentinel is replaced, so the cache does not look empty and get
			// recomputed on every call.
			_hash = hashCode == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hashCode;
		}
		return _hash;
	}
	
	@Override public boolean equals(Object obj) {
		if (this == obj) return true;
		// Also rejects null, since instanceof is false for it.
		if (obj instanceof CmxFindDeparturesAlg$FdFindDepartures2Param == false) return false;
		CmxFindDeparturesAlg$FdFindDepartures2Param p = (CmxFindDeparturesAlg$FdFindDepartures2Param)obj;
		
		return
			super.equals(p) &&
			EqualsUtils.itemsEqual(stopWithTransfers, p.stopWithTransfers) &&
			EqualsUtils.itemsEqual(dirStopWithTransfers, p.dirStopWithTransfers);
	}
}
