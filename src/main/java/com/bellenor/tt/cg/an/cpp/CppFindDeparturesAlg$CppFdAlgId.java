/*
 * Identifies the find-departures algorithm that runs on the native engine, and provides the static
 * helpers that prepare its inputs and read its outputs. createAlg builds the native algorithm from
 * the group's loaded comp and hands ownership to a CppGroupAlg, which frees it through
 * WrpFindDeparturesAlg.dispose. tryGetFdParams2FromStopWithTransfers can swap the id for a new
 * group made from the timetables of in-region stops. tryCreateCppStopWithTransfers turns stop
 * lists into native pointers owned by a caller-supplied disposer, and getErrorFromCpp maps the
 * native result code to a task error.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.CommonClasses$LargeHash;
import com.bellenor.liban.base.CommonClasses$Tripple;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnClasses$GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg$FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg$FdStopWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpStop;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpStopWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;

public class CppFindDeparturesAlg$CppFdAlgId extends CmnFindDeparturesAlg$FdAlgId implements CppFuncBase$ICppGroupAlgId {
	public CppFindDeparturesAlg$CppFdAlgId(CmnClasses$IGroupId groupId) {
		super(groupId);
	}

	public CppFindDeparturesAlg$CppFdAlgId(ApiDataIO$ApiDataInput d) {
		super(d);
	}

	/**
	 * Always true, because createAlg cannot work without the group's comp, which it reads through
	 * getGroupComp.
	 */
	@Override
	public boolean needsComp() {
		return true;
	}
	
	/**
	 * The native object is created from the comp pointer and wrapped at once with a dispose
	 * callback, so the returned CppGroupAlg owns it and frees it through
	 * WrpFindDeparturesAlg.dispose.
	 */
	public CppFuncBase$ICppGroupAlg createAlg(final CppCommon$CppContextWrp contextWrp, final CppGroups$CppGroup group) throws TaskErrors$TaskException {
		long ptr = WrpFindDeparturesAlg.create(group.getGroupComp(contextWrp).getPointer());
		return new CppFuncBase$CppGroupAlg(ptr, group, this, new CppNatObjects$ICppExplDisposable() {
			public void dispose(long pointer) {
				WrpFindDeparturesAlg.dispose(pointer);
			}
		});	
	}
	
	/**
	 * The instanceof check stops an FdAlgId of another kind from matching, and the base class
	 * compares the remaining state.
	 */
	public boolean equals(Object o) {
		return (o instanceof CppFindDeparturesAlg$CppFdAlgId) && super.equals(o);
	}
	
	// Returns null if a stop refers to a timetable whose hash differs from the loaded one
	public static long[] tryCreateCppStopWithTransfers(CppCommon$CppContextWrp contextWrp, final CppGroups$CppGroup group,
					final CppNatObjects$CppDisposer disposer, final ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> stopWithTransfers) throws TaskErrors$TaskException {
		// Element i of the result is the native pointer for element i of the input, so order and
		// length match the list.
		long[] ret = new long[stopWithTransfers.size()];
		for (int i = 0; i < ret.length; i++) {
			CmxFindDeparturesAlg$FdStopWithTransfer stw = stopWithTransfers.get(i);
			// The decoded triple holds the timetable ident, the timetable hash the id was made
			// against, and the stop index passed to WrpStop.create.
			CommonClasses$Tripple<String, CommonClasses$LargeHash, Integer> decodedStopId = CppPlaces$CppGroupPoi.decodeStopId(stw.getStopWithTransferId());
			CppTts$CppTt tt = group.getTtByIdent(decodedStopId.getFirst());
			// A stop whose hash differs from the loaded timetable makes the whole call return
			// null. Objects built for earlier stops stay registered with the disposer.
			if (!tt.getHash().equals(decodedStopId.getSecond()))
				return null;
			
			// The stop is registered with the disposer instead of being freed here, because the
			// stop-with-transfer object built next takes its pointer.
			final long stopPtr = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(WrpCommon$WrpStop.create(tt.getTtBase(contextWrp).getPointer(), decodedStopId.getThird()), new CppNatObjects$ICppExplDisposable() {
				public void dispose(long pointer) {
					WrpCommon$WrpStop.dispose(pointer);
				}
			}));
			// The time span is converted to the native 32-bit form, and the distance is passed
			// unchanged.
			ret[i] = disposer.addP(CppNatObjects$CppNatObjImpl.createMustDispose(WrpCommon$WrpStopWithTransfer.create(stopPtr, 
    				CppUtils$CppDateTimeUtils.getCppTimeSpan32(stw.getTimeSpan()), stw.getDistance()), new CppNatObjects$ICppExplDisposable() {
    			public void dispose(long pointer) {
    				WrpCommon$WrpStopWithTransfer.dispose(pointer);
    			}
    		}));
		}
		return ret;
	}

	/**
	 * Returns the triple (alg id, stops, direction stops). When the group comp can be loaded, the
	 * inputs come back unchanged. Otherwise a new group id and filtered lists are returned, or
	 * null if there is nothing to build the group from.
	 */
	public static CommonClasses$Tripple<CppFindDeparturesAlg$CppFdAlgId, ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer>, ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer>>
			tryGetFdParams2FromStopWithTransfers(CppCommon$CppContextWrp contextWrp, CppFindDeparturesAlg$CppFdAlgId originFdAlgId, 
					final ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> stopWithTransfers, final ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> dirStopWithTransfers) {		
		CppFindDeparturesAlg$CppFdAlgId fdAlgId = originFdAlgId;  
		ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> listStops = stopWithTransfers;
		ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer> dirListStops = dirStopWithTransfers;
        
		// Group comp can't be loaded: build a new group from the timetables of stops inside the primary region
		if (!originFdAlgId.getGroupId().canLoadGroupComp()) {
        	// Distinct timetable idents are collected in first-seen order from stops inside the
        	// primary region, across both lists.
        	ArrayList<String> ttIdents = new ArrayList<String>();
        	 for (CmxFindDeparturesAlg$FdStopWithTransfer stw : stopWithTransfers) {
        		 if (!stw.getOutsidePrimRegion() && !ttIdents.contains(stw.getTtIdent()))
        			 ttIdents.add(stw.getTtIdent());
        	 }
        	 for (CmxFindDeparturesAlg$FdStopWithTransfer stw : dirStopWithTransfers) {
        		 if (!stw.getOutsidePrimRegion() && !ttIdents.contains(stw.getTtIdent()))
        			 ttIdents.add(stw.getTtIdent());
        	 }
        	 // Null when both lists are empty or when every stop lies outside the primary region.
        	 if (ttIdents.size() == 0)
        		 return null;

        	 // Sorting makes the ident list depend only on which timetables occur. Stops on "B"
        	 // then "A" and stops on "A" then "B" both give ["A","B"].
        	 Collections.sort(ttIdents);
        	 fdAlgId = new CppFindDeparturesAlg$CppFdAlgId(new CmnClasses$GroupIdNormal(ImmutableList.copyOf(ttIdents)));    
        	 
        	 // A stop is kept when its timetable is in the set, even if that stop is outside the
        	 // region. An outside stop on "A" stays if "A" also has an inside stop, while an
        	 // outside stop on "C" alone is dropped.
        	 ImmutableList.Builder<CmxFindDeparturesAlg$FdStopWithTransfer> listStopsB = ImmutableList.builder();
        	 for (CmxFindDeparturesAlg$FdStopWithTransfer stw : stopWithTransfers) {
        		 if (ttIdents.contains(stw.getTtIdent()))
        			 listStopsB.add(stw);
        	 }
        	 listStops = listStopsB.build();
        	 
        	 ImmutableList.Builder<CmxFindDeparturesAlg$FdStopWithTransfer> dirListStopsB = ImmutableList.builder();
        	 for (CmxFindDeparturesAlg$FdStopWithTransfer stw : dirStopWithTransfers) {
        		 if (ttIdents.contains(stw.getTtIdent()))
        			 dirListStopsB.add(stw);
        	 }
        	 dirListStops = dirListStopsB.build();
        }
		
		return new CommonClasses$Tripple<CppFindDeparturesAlg$CppFdAlgId, 
				ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer>, ImmutableList<CmxFindDeparturesAlg$FdStopWithTransfer>>(fdAlgId, listStops, dirListStops);
	}

	// Maps the native find-departures error code to a task error
	public static TaskErrors$ITaskError getErrorFromCpp(CppCommon$CppContextWrp context, int errorCode) {
		// Codes 0 to 4 map to ok, no trips, start date out of range, wrong path and no stop for
		// the location. Any other code throws a RuntimeException.
		switch (errorCode) {
		case 0:	return TaskErrors$BaseError.createOk(context.createDebugInfoOk());
		case 1:	return CmnFuncBase$CmnError.createNoTripsFound(context.createDebugInfoErr());
		case 2:	return CmnFuncBase$CmnError.createStartDateOutOfRange(context.createDebugInfoErr());
		case 3: return CmnFuncBase$CmnError.createWrongPath(context.createDebugInfoErr());
		case 4: return CmnFuncBase$CmnError.createNoStopForGivenLocFound(context.createDebugInfoErr());
		default:
			throw new RuntimeException("Not implemented");
		}
	}
	
	@Override
	public int getAlgClass() {
		return 0;
	}

	/**
	 * Rebuilds instances from serialized ApiDataInput through the deserializing constructor, and
	 * newArray supplies typed arrays.
	 */
	public final static ApiBase$ApiCreator<CppFindDeparturesAlg$CppFdAlgId> CREATOR = new ApiBase$ApiCreator<CppFindDeparturesAlg$CppFdAlgId>() {
		public CppFindDeparturesAlg$CppFdAlgId create(ApiDataIO$ApiDataInput in) {
			return new CppFindDeparturesAlg$CppFdAlgId(in);
		}
		
		public CppFindDeparturesAlg$CppFdAlgId[] newArray(int size) {
			return new CppFindDeparturesAlg$CppFdAlgId[size];
		}
	};
}
