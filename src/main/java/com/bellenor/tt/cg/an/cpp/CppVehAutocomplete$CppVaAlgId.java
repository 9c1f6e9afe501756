/*
 * Identifies the vehicle-autocomplete algorithm for a group and builds its native instance.
 * createAlg marks each timetable of the group by whether it contains the current position, and
 * lets the context sort and filter those idents. It then collects one native pointer per remaining
 * timetable and creates the native autocomplete over them. The resulting CppVaGroupAlg keeps the
 * selected timetables in the same order as the pointers, so a suggestion's timetable index can
 * later be mapped back to its timetable.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.CommonClasses$Couple;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete$VaAlgId;
import com.bellenor.tt.cg.an.wrp.WrpVehAutoComplete$WrpVaAutoComplete;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

public class CppVehAutocomplete$CppVaAlgId extends CmnVehAutocomplete$VaAlgId implements CppFuncBase$ICppGroupAlgId
{
	public CppVehAutocomplete$CppVaAlgId(CmnClasses$IGroupId groupId, LocPoint currentPos)
	{
		super(groupId, currentPos);
	}	
	
	public boolean needsComp() { return true; }
	
	@Override public int getAlgClass() { return 0; }

    @Override
	public boolean equals(Object obj) {
		// Besides the base fields, equality needs the other object to be this class or a subclass,
		// so a plain VaAlgId with the same fields does not match.
		return (obj instanceof CppVehAutocomplete$CppVaAlgId && super.equals(obj));
	}
	
	public CppVehAutocomplete$CppVaGroupAlg createAlg(CppCommon$CppContextWrp ctx, CppGroups$CppGroup group) throws TaskErrors$TaskException
	{
		ArrayList<CommonClasses$Couple<String, Boolean>> ttsIdentsWithContain = new ArrayList<CommonClasses$Couple<String, Boolean>>();
		for (CppTts$CppTt tt : group.getTts())
		{
			// With an invalid current position every timetable is marked as not containing it, so
			// all of them enter the sort alike.
			boolean contains = (getCurrentLocPoint().isValid() ? tt.containsLocPoint(getCurrentLocPoint()) : false);
			ttsIdentsWithContain.add(new CommonClasses$Couple<String, Boolean>(tt.getIdent(), contains));
		}
		// The list is sorted and pruned in place; the second argument is true when the group id
		// cannot load the group's comp.
		ctx.context.sortAndRemoveTtIdentsForVa(ttsIdentsWithContain, !getGroupId().canLoadGroupComp());
		
		// An empty selection ends the task with the cannot-select-timetables error, and no native
		// algorithm is created.
		if (ttsIdentsWithContain.size() == 0)
			throw new TaskErrors$TaskException(CmnFuncBase$CmnError.createAutoTtsCantSelectTts(ctx.createDebugInfoErr()));
		
		ImmutableList.Builder<CppTts$CppTt> selectedTtsBuilder = ImmutableList.builder();
		long[] ttsPtrs = new long[ttsIdentsWithContain.size()];
		for (int i = 0; i < ttsPtrs.length; i++)
		{
			// Timetables are looked up again by ident in the sorted order, so pointer i and
			// element i of the builder are the same timetable.
			CppTts$CppTt tt = group.getTtByIdent(ttsIdentsWithContain.get(i).getFirst());
			// info flag 2: the timetable has a base part
			ttsPtrs[i] = ((tt.getInfoFlags() & 2) != 0 ? 
				tt.getTtBase(ctx) : tt.getTtComp(ctx)).getPointer();
			selectedTtsBuilder.add(tt);
		}
		
		// The native algorithm is handed to CppVaGroupAlg together with its dispose callback, so
		// that wrapper owns its release.
		long algPtr = WrpVehAutoComplete$WrpVaAutoComplete.create(ttsPtrs, ttsPtrs.length);
		return new CppVehAutocomplete$CppVaGroupAlg(algPtr, group, this, new CppNatObjects$ICppExplDisposable() {
			public void dispose(long ptr) { WrpVehAutoComplete$WrpVaAutoComplete.dispose(ptr); }
		}, selectedTtsBuilder.build());
	}
	
	/**
	 * Deserialization constructor, used by CREATOR.
	 */
	public CppVehAutocomplete$CppVaAlgId(ApiDataIO$ApiDataInput in)
	{
		super(in);
	}
	
	public static final ApiBase$ApiCreator<CppVehAutocomplete$CppVaAlgId> CREATOR = new ApiBase$ApiCreator<CppVehAutocomplete$CppVaAlgId>() {
		public CppVehAutocomplete$CppVaAlgId create(final ApiDataIO$ApiDataInput in) { return new CppVehAutocomplete$CppVaAlgId(in); }
		public CppVehAutocomplete$CppVaAlgId[] newArray(final int size) { return new CppVehAutocomplete$CppVaAlgId[size]; }
	};
}
