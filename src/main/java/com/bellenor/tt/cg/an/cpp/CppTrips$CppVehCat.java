/*
 * Wraps one vehicle category of a timetable, identified by its index in the native timetable base.
 * It reads the category's ID, names and trip name style through WrpTtBase.WrpVehicleCats, fetching
 * the language index and base pointer on every call.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripName;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;

public class CppTrips$CppVehCat {
	private final CppTts$CppTt tt;
	private final int vehCatInd;
	
	public CppTrips$CppVehCat(CppTts$CppTt tt, int vehCatInd) {
		this.tt = tt;
		this.vehCatInd = vehCatInd;
	}

	public int getId(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return WrpTtBase.WrpVehicleCats.getId(tt.getTtBase(contextWrp).getPointer(), vehCatInd);
	}

	public String getName(CppCommon$CppContextWrp contextWrp, int caseInd) throws TaskErrors$TaskException {
		return CppUtils$CppStringUtils.getFromCpp(WrpTtBase.WrpVehicleCats.generateNameS(tt.getTtBase(contextWrp).getPointer(), vehCatInd, tt.getCurrentLangIndex(contextWrp.context), caseInd), true);
	}

	/**
	 * With includeAbbrev false the abbreviation is empty and only the name key is looked up.
	 */
	public CmnTrips$TripName getName(CppCommon$CppContextWrp contextWrp, CppTrips$CppTripNameDoubleTag doubleTag, boolean includeAbbrev) throws TaskErrors$TaskException {
		return new CmnTrips$TripName(includeAbbrev ? getName(contextWrp, doubleTag.getAbbrev()) : "", getName(contextWrp, doubleTag.getName()));
	}

	/**
	 * Maps the case index to a tag, then the tag to the category's style index; a negative index
	 * gives INVALID_TNS. Unlike CppTrips$CppTrip.getTns, both boolean options are always false
	 * here and the icon is the category's own.
	 */
	public CmnTrips$TripNameStyle getTns(CppCommon$CppContextWrp contextWrp, int tripNameStyleTagsByCase) throws TaskErrors$TaskException {
		int tag = WrpTtBase.WrpTripNameStyles.getTagByCaseInd(tt.getTtBase(contextWrp).getPointer(), tripNameStyleTagsByCase);
		int tnsInd = WrpTtBase.WrpVehicleCats.getTripNameStyleInd(tt.getTtBase(contextWrp).getPointer(), vehCatInd, tag);

		return tnsInd < 0 ? CmnTrips$TripNameStyle.INVALID_TNS : tt.getTripNameStyle(contextWrp, tnsInd, false,
				WrpTtBase.WrpVehicleCats.getStyledIconInd(tt.getTtBase(contextWrp).getPointer(), vehCatInd), false);
	}
}
