/*
 * Wraps one vehicle of a timetable, identified by its index in the native timetable base, and
 * reads its ID, names and trip name style through WrpTtBase.WrpVehicles. createId and
 * createFromIdOrThrow convert between that index and a CppTrips$CppVehicleId, which holds the
 * timetable ident and the vehicle ID.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnTrips$IVehicleId;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripName;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;

public class CppTrips$CppVehicle {
	private final CppTts$CppTt tt;
	private final int vehInd;

	public CppTrips$CppVehicle(CppTts$CppTt tt, int vehInd) {
		this.tt = tt;
		this.vehInd = vehInd;
	}
	
	public CppTts$CppTt getTt() {
		return tt;
	}
	public int getVehInd() {
		return vehInd;
	}

	/**
	 * The native ID is a 32-bit int, and masking with 0xffffffffL reads it as unsigned, so -1
	 * becomes 4294967295. createFromIdOrThrow casts it back to int, which restores the same bits.
	 */
	public long getVehIdLong(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return WrpTtBase.WrpVehicles.getId(tt.getTtBase(contextWrp).getPointer(), vehInd) & 0xffffffffL;
	}

	/**
	 * Passes -1 in the third position and generateUnique as 1 or 0.
	 */
	public String getName(CppCommon$CppContextWrp contextWrp, int caseInd, boolean generateUnique) throws TaskErrors$TaskException {
		return CppUtils$CppStringUtils.getFromCpp(WrpTtBase.WrpVehicles.generateNameS(tt.getTtBase(contextWrp).getPointer(), vehInd, -1, tt.getCurrentLangIndex(contextWrp.context), caseInd, generateUnique ? 1 : 0), true);
	}

	public CmnTrips$TripName getName(CppCommon$CppContextWrp contextWrp, CppTrips$CppTripNameDoubleTag doubleTag, boolean includeAbbrev, boolean generateUnique) throws TaskErrors$TaskException {
		return new CmnTrips$TripName(includeAbbrev ? getName(contextWrp, doubleTag.getAbbrev(), generateUnique) : "", getName(contextWrp, doubleTag.getName(), generateUnique));
	}

	/**
	 * Follows the same steps as the category style lookup, but uses the vehicle's own style index
	 * and icon.
	 */
	public CmnTrips$TripNameStyle getTns(CppCommon$CppContextWrp contextWrp, int tripNameStyleTagsByCase) throws TaskErrors$TaskException {
		int tag = WrpTtBase.WrpTripNameStyles.getTagByCaseInd(tt.getTtBase(contextWrp).getPointer(), tripNameStyleTagsByCase);
		int tnsInd = WrpTtBase.WrpVehicles.getTripNameStyleInd(tt.getTtBase(contextWrp).getPointer(), vehInd, tag);

		return tnsInd < 0 ? CmnTrips$TripNameStyle.INVALID_TNS : tt.getTripNameStyle(contextWrp, tnsInd, false, 
				WrpTtBase.WrpVehicles.getStyledIconInd(tt.getTtBase(contextWrp).getPointer(), vehInd), false);
	}

	public CppTrips$CppVehicleId createId(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return new CppTrips$CppVehicleId(tt.getIdent(), getVehIdLong(contextWrp));
	}
	/**
	 * Throws vehicle-not-found when the group has no timetable with the id's ident, or when the
	 * native search returns a negative index.
	 */
	public static CppTrips$CppVehicle createFromIdOrThrow(CppCommon$CppContextWrp contextWrp, CppGroups$CppGroup cppGroup, CmnTrips$IVehicleId id) throws TaskErrors$TaskException {
		if (!cppGroup.containsTtByIdent(id.getTtIdent()))
			throw new TaskErrors$TaskException(CmnFuncBase$CmnError.createVehicleNotFound(contextWrp.createDebugInfoErr()));

		CppTts$CppTt tt = cppGroup.getTtByIdent(id.getTtIdent());
		int vehInd = WrpTtBase.WrpVehicles.findVehicle(tt.getTtBase(contextWrp).getPointer(), (int) id.getVehId());
		if (vehInd < 0)
			throw new TaskErrors$TaskException(CmnFuncBase$CmnError.createVehicleNotFound(contextWrp.createDebugInfoErr()));

		return new CppTrips$CppVehicle(tt, vehInd);
	}
}
