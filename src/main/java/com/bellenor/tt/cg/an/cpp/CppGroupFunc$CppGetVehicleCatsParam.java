/*
 * Lists the vehicle categories of a group, grouped under localized category headings. createResult
 * collects one VehicleCatWrp for each vehicle category of each timetable and sorts them. It then
 * walks the sorted list once, starting a new VehicleCatList whenever the category id changes.
 * Within each heading it keeps only the first entry for each vehicle-category id. VehicleCatWrp is
 * an immutable holder of the sort keys and the VehicleCat already built.
 */
package com.bellenor.tt.cg.an.cpp;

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
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetVehicleCatsParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$GetVehicleCatsResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehicleCat;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$VehicleCatList;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.joda.time.DateTime;

public class CppGroupFunc$CppGetVehicleCatsParam extends CmnGroupFunc$GetVehicleCatsParam {
	public static final ApiBase$ApiCreator<CppGroupFunc$CppGetVehicleCatsParam> CREATOR = new ApiBase$ApiCreator<CppGroupFunc$CppGetVehicleCatsParam>() {
		public CppGroupFunc$CppGetVehicleCatsParam create(ApiDataIO$ApiDataInput input) { return new CppGroupFunc$CppGetVehicleCatsParam(input); }
		public CppGroupFunc$CppGetVehicleCatsParam[] newArray(int size) { return new CppGroupFunc$CppGetVehicleCatsParam[size]; }
	};
	
	public CppGroupFunc$CppGetVehicleCatsParam(CmnClasses$IGroupId groupId) {
		super(groupId);
	}
	
	public CppGroupFunc$CppGetVehicleCatsParam(ApiDataIO$ApiDataInput input) {
		super(input);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof CppGroupFunc$CppGetVehicleCatsParam) && super.equals(o);
	}

	@Override
	public CmnGroupFunc$GetVehicleCatsResult createResult(CmnClasses$IContext context, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
		return ((CppCommon$ICppContext)context).getEngine().processBlock(new CppCommon$CppContextWrp((CppCommon$ICppContext)context, this, task), getGroupId(), task,
				new CppFuncBase$ICppGroupBlock<CmnGroupFunc$GetVehicleCatsResult>() {
					@Override
					public CmnGroupFunc$GetVehicleCatsResult process(CppCommon$CppContextWrp contextWrp, CppGroups$CppGroup group, TaskInterfaces$ITask task) throws TaskErrors$TaskException {
						ArrayList<VehicleCatWrp> list = new ArrayList<VehicleCatWrp>();
						for (CppTts$CppTt tt : group.getTts()) {
							long ttPtr = tt.getTtBase(contextWrp).getPointer();
							int vehCatsLen = WrpTtBase.WrpVehicleCats.getLength(ttPtr);
							for (int i = 0; i < vehCatsLen; i++) {
								// A CppVehCat is addressed by its timetable and an index from 0 to
								// length minus 1 into that timetable's vehicle categories.
								CppTrips$CppVehCat cppVehCat = new CppTrips$CppVehCat(tt, i);
								CmnTrips$TripNameStyle tripStyle = cppVehCat.getTns(contextWrp, 4);
								CmnGroupFunc$VehicleCat vc = new CmnGroupFunc$VehicleCat(cppVehCat.getId(contextWrp), 
										cppVehCat.getName(contextWrp, CppTrips$CppTripNameTags.VEH_CAT, tripStyle.isShowSecWithPrimText()),
										tripStyle);
								
								int ttCatId = WrpTtBase.WrpVehicleCats.getCategoryId(ttPtr, i);
								int catNameRes;
								// The heading text follows the category id: 0, 100 and 200 each
								// map to their own string resource, and any other id maps to the
								// other heading. Grouping below uses the id, not the text, so two
								// unknown ids get separate headings with the same text.
								switch (ttCatId) {
									case 0: catNameRes = R$string.vehcat_category_trains; break;
									case 100: catNameRes = R$string.vehcat_category_buses; break;
									case 200: catNameRes = R$string.vehcat_category_city_transport; break;
									default: catNameRes = R$string.vehcat_category_other; break;
								}
								
								// The heading string is resolved through the Android context at
								// this point, so every entry carries its own copy of the text.
								list.add(new VehicleCatWrp(tt.getVersion(), ttCatId, context.getAndroidContext().getString(catNameRes), WrpTtBase.WrpVehicleCats.getOrderKey(ttPtr, i), vc));
							}
						}
						// Entries are sorted by category id, order key, vehicle category id, then
						// newest version. The first entry per vehicle category id is the one kept
						// below: lowest order key, then newest version.
						Collections.sort(list, new Comparator<VehicleCatWrp>() {
							@Override
							public int compare(VehicleCatWrp o1, VehicleCatWrp o2) {
								if (o1.getCatId() != o2.getCatId()) return o1.getCatId() < o2.getCatId() ? -1 : 1;
								if (o1.getOrderKey() != o2.getOrderKey()) return o1.getOrderKey() < o2.getOrderKey() ? -1 : 1;								
								if (o1.getVehicleCat().getId() != o2.getVehicleCat().getId()) return o1.getVehicleCat().getId() < o2.getVehicleCat().getId() ? -1 : 1;
								if (!o1.getVersion().equals(o2.getVersion())) return o1.getVersion().isAfter(o2.getVersion()) ? -1 : 1;
								return 0;
							}
						});
						
						ImmutableList<CmnGroupFunc$VehicleCatList> rV;
						// An empty list gives an empty heading list, still with an OK error.
						if (list.size() > 0) {
							int prevCatId = list.get(0).getCatId();
							String prevCatName = list.get(0).getCatName();
							ImmutableList.Builder<CmnGroupFunc$VehicleCat> subBuilder = ImmutableList.builder();
							// prevCatIds holds the vehicle-category ids already added under the
							// current heading and is cleared at each heading change, so the same
							// id can appear under two headings.
							HashSet<Integer> prevCatIds = new HashSet<Integer>();
							int itemCount = 0;
							ImmutableList.Builder<CmnGroupFunc$VehicleCatList> builder = ImmutableList.builder();
							for (VehicleCatWrp catWrp : list) {
								// Example: sorted entries (0, v1 newer), (0, v1 older), (100, v2)
								// give heading 0 holding v1 once and heading 100 holding v2. The
								// older v1 is dropped because the newer one sorted first.
								if (prevCatId != catWrp.getCatId()) {
									builder.add(new CmnGroupFunc$VehicleCatList(prevCatName, subBuilder.build()));
									prevCatIds.clear();
									itemCount = 0;
									prevCatId = catWrp.getCatId();
									prevCatName = catWrp.getCatName();
									subBuilder = ImmutableList.builder();
								}
								
								if (!prevCatIds.contains(catWrp.getVehicleCat().getId())) {
									prevCatIds.add(catWrp.getVehicleCat().getId());
									subBuilder.add(catWrp.getVehicleCat());
									itemCount++;
								}
							}
							// Adds the last heading, which the loop only adds when the id changes.
							// itemCount is at least 1 here, because the first entry under any
							// heading is always added.
							if (itemCount > 0) builder.add(new CmnGroupFunc$VehicleCatList(prevCatName, subBuilder.build()));
							rV = builder.build();
						} else {
							rV = ImmutableList.of();
						}
												
						return new CmnGroupFunc$GetVehicleCatsResult(CppGroupFunc$CppGetVehicleCatsParam.this, TaskErrors$BaseError.createOk(CppGroupFunc$CppGetVehicleCatsParam.this, task), rV);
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
	 * An immutable row holding the sort keys (category id, order key, version) together with the
	 * heading text and the VehicleCat already built.
	 */
	private static class VehicleCatWrp {
		private final DateTime version;
		private final int catId;
		private final String catName;
		private final int orderKey;
		private final CmnGroupFunc$VehicleCat vehicleCat;
		
		public VehicleCatWrp(DateTime version, int catId, String catName, int orderKey, CmnGroupFunc$VehicleCat vehicleCat) {
			this.version = version;
			this.catId = catId;
			this.catName = catName;
			this.orderKey = orderKey;
			this.vehicleCat = vehicleCat;
		}

		public DateTime getVersion() {
			return version;
		}

		public int getCatId() {
			return catId;
		}

		public String getCatName() {
			return catName;
		}

		public int getOrderKey() {
			return orderKey;
		}
		
		public CmnGroupFunc$VehicleCat getVehicleCat() {
			return vehicleCat;
		}
	}
}
