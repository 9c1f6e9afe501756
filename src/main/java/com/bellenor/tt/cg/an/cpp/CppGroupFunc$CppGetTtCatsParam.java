/*
 * Lists the timetable categories of a group, one entry per category id, ordered by order key.
 * createResult merges all timetables of the group into TtCatWrp entries, kept in a SparseArray
 * keyed by category id. It then sorts them with TtCatWrp.compareTo and builds the immutable TtCat
 * list. A category's name, order key and version come from its newest timetable. Each search
 * capability stays true only if every timetable in the category has the matching info flag bit.
 */
package com.bellenor.tt.cg.an.cpp;

import android.util.SparseArray;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTtCatsParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetTtCatsResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TtCat;
import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnConstants;
import com.bellenor.tt.cg.an.wrp.WrpTtDef;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;

public class CppGroupFunc$CppGetTtCatsParam extends CmnGroupFunc$GetTtCatsParam {
	public static final ApiBase$ApiCreator<CppGroupFunc$CppGetTtCatsParam> CREATOR = new ApiBase$ApiCreator<CppGroupFunc$CppGetTtCatsParam>() {
		public CppGroupFunc$CppGetTtCatsParam create(ApiDataIO$ApiDataInput input) { return new CppGroupFunc$CppGetTtCatsParam(input); }
		public CppGroupFunc$CppGetTtCatsParam[] newArray(int size) { return new CppGroupFunc$CppGetTtCatsParam[size]; }
	};
	
	public CppGroupFunc$CppGetTtCatsParam(CmnClasses$IGroupId groupId) {
		super(groupId);
	}
	
	public CppGroupFunc$CppGetTtCatsParam(ApiDataIO$ApiDataInput input) {
		super(input);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof CppGroupFunc$CppGetTtCatsParam) && super.equals(o);
	}

	@Override
	public CmnGroupFunc$GetTtCatsResult createResult(CmnClasses$IContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		return ((CppCommon$ICppContext)context).getEngine().processBlock(new CppCommon$CppContextWrp((CppCommon$ICppContext)context, this, task), getGroupId(), task,
				new CppFuncBase$ICppGroupBlock<CmnGroupFunc$GetTtCatsResult>() {
			@Override
			public CmnGroupFunc$GetTtCatsResult process(CppCommon$CppContextWrp contextWrp, CppGroups$CppGroup group, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
				// Keyed by category id, so each id gets exactly one wrapper no matter how many
				// timetables share it.
				SparseArray<TtCatWrp> sparseArr = new SparseArray<TtCatWrp>();
				for (CppTts$CppTt cppTt : group.getTts()) {
					// The definition pointer is read for every timetable, but it is only used when
					// that timetable is newer than the one already recorded.
					long ttDefPtr = cppTt.getTtDef().getPointer();
					int ttCatId = cppTt.getTtCatId();
					int ttInfoFlags = cppTt.getInfoFlags();
					
					TtCatWrp ttCatWrp = sparseArr.get(ttCatId);
					// A new wrapper starts at the minimum version date, so the first timetable
					// passes the isBefore test unless its own version is that minimum.
					if (ttCatWrp == null) sparseArr.put(ttCatId, (ttCatWrp = new TtCatWrp()));
					// Only a strictly newer version replaces version, order key, id and name. With
					// two timetables of equal version, the first one seen keeps them. For versions
					// seen in the order 3, 5, 4, the fields end up from version 5.
					if (ttCatWrp.version.isBefore(cppTt.getVersion())) {
						ttCatWrp.version = cppTt.getVersion();
						ttCatWrp.orderKey = WrpTtDef.getTtCatOrderKey(ttDefPtr);
						ttCatWrp.id = cppTt.getTtCatId();
						// The category name is read in the current language of the timetable that
						// supplied the newest version.
						ttCatWrp.name = CppUtils$CppMStringUtils.getFromCpp(WrpTtDef.getTtCatNameMs(ttDefPtr), cppTt.getCurrentLangIndex(contextWrp.context), true);
					}
					// a category supports a search only if all of its timetables do
					ttCatWrp.canSearchBarrierFreeTrips = ttCatWrp.canSearchBarrierFreeTrips && ((ttInfoFlags & 0x10) != 0);
					ttCatWrp.canSearchBarrierFreeStops = ttCatWrp.canSearchBarrierFreeStops && ((ttInfoFlags & 0x20) != 0);
					ttCatWrp.canSearchWheelchairTransport = ttCatWrp.canSearchWheelchairTransport && ((ttInfoFlags & 0x40) != 0);
					ttCatWrp.canSearchChildrenTransport = ttCatWrp.canSearchChildrenTransport && ((ttInfoFlags & 0x100) != 0);
					ttCatWrp.canSearchBikeTransport = ttCatWrp.canSearchBikeTransport && ((ttInfoFlags & 0x80) != 0);
				}

				ArrayList<TtCatWrp> list = new ArrayList<TtCatWrp>();
				// valueAt walks the SparseArray in key order. The sort below replaces that order,
				// and category id stays the order only among entries that compare equal.
				for (int i = 0; i < sparseArr.size(); i++)  list.add(sparseArr.valueAt(i));
				Collections.sort(list);
				
				ImmutableList.Builder<CmnGroupFunc$TtCat> builder = ImmutableList.builder();
				for (TtCatWrp ttCatWrp : list) builder.add(ttCatWrp.build());
				
				return new CmnGroupFunc$GetTtCatsResult(CppGroupFunc$CppGetTtCatsParam.this, TaskErrors$BaseError.createOk(CppGroupFunc$CppGetTtCatsParam.this, task), builder.build());
			}
		});
	}
	
	@Override
	public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext context) {
		return CmnFuncBase$Param.EXECUTION_SETTINGS_CG_CPP;
	}

	@Override
	public boolean dependsOnLocalCgFiles() {
		return true;
	}
	
	/**
	 * A mutable accumulator for one category while the timetables are merged. build turns it into
	 * the immutable TtCat.
	 */
	private static class TtCatWrp implements Comparable<TtCatWrp> {
		int id;
		/**
		 * Starts at the minimum date so that a real timetable version counts as newer.
		 */
		DateTime version = CmnUtils$CmnConstants.MIN_VALUE_DATE_TIME_UTC;
		int orderKey;
		String name = "";
		/**
		 * Each capability starts true and is only ever narrowed by AND with a timetable's flag
		 * bit.
		 */
		boolean canSearchBarrierFreeTrips = true;
		boolean canSearchBarrierFreeStops = true;
		boolean canSearchWheelchairTransport = true;
		boolean canSearchChildrenTransport = true;
		boolean canSearchBikeTransport = true;
		
		@Override
		public int compareTo(TtCatWrp o) {
			// Sorts by lower order key first, and on a tie by newer version. Equal key and version
			// compare as 0, and the stable Collections.sort then keeps their category-id order.
			if (orderKey != o.orderKey) return orderKey < o.orderKey ? -1 : 1;
			if (!version.isEqual(o.version)) return version.isAfter(o.version) ? -1 : 1;
			return 0;
		}
		
		public CmnGroupFunc$TtCat build() {
			return new CmnGroupFunc$TtCat(id, name, canSearchBarrierFreeTrips, canSearchBarrierFreeStops, canSearchWheelchairTransport,
					canSearchChildrenTransport, canSearchBikeTransport); 
		}
	}
}
