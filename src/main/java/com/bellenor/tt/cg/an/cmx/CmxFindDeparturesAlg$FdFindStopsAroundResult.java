/*
 * Result of the stops-around search: the base result plus a list of stops with transfers. The list
 * is written and read only when isValidResult holds, so an error result carries just the
 * superclass data and comes back with a null list.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Result;
import com.google.common.collect.ImmutableList;

public class CmxFindDeparturesAlg$FdFindStopsAroundResult extends CmnFuncBase$Result<CmxFindDeparturesAlg$FdFindStopsAroundParam> {
	private final ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> stopWithTransfers;

	public CmxFindDeparturesAlg$FdFindStopsAroundResult(CmxFindDeparturesAlg$FdFindStopsAroundParam param, TaskErrors$ITaskError error, ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> stopWithTransfers) {
		super(param, error);
		
		this.stopWithTransfers = stopWithTransfers;
	}
	
	public CmxFindDeparturesAlg$FdFindStopsAroundResult(ApiDataIO$ApiDataInput in) {
		super(in);
		
		// isValidResult depends on what super(in) has just read, so this branch matches the one
		// taken in save and the stream stays aligned.
		if (isValidResult()) {
			stopWithTransfers = in.readImmutableList(CmxFindDeparturesAlg$FdStopWithTransfer.CREATOR);
		} else {
			stopWithTransfers = null;
		}
	}

	@Override public void save(ApiDataIO$ApiDataOutput out, int flags) {
		super.save(out, flags);

		if (isValidResult()) {
			out.write(stopWithTransfers, flags);
		}
	}
	
	public ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> getStopWithTransfers() { return stopWithTransfers; }
	
	/**
	 * Lets stream readers rebuild this result through the stream constructor and create typed
	 * arrays of it.
	 */
	public static final ApiBase$ApiCreator<CmxFindDeparturesAlg$FdFindStopsAroundResult> CREATOR = new ApiBase$ApiCreator<CmxFindDeparturesAlg$FdFindStopsAroundResult>() {
		@Override public CmxFindDeparturesAlg$FdFindStopsAroundResult create(ApiDataIO$ApiDataInput in) {
			return new CmxFindDeparturesAlg$FdFindStopsAroundResult(in);
		}

		@Override public CmxFindDeparturesAlg$FdFindStopsAroundResult[] newArray(int size) {
			return new CmxFindDeparturesAlg$FdFindStopsAroundResult[size];
		}
		
	};
	
}
