/*
 * Finds one point of interest (POI) in a timetable's native base data and reads its display
 * attributes through native wrapper calls. Each static factory turns a native handle (a group POI,
 * a stop, a trip stop or a station pointer) into a category index and a POI index within one
 * timetable's base. It then reads the POI's id there and builds an immutable instance. The
 * instance methods reuse that timetable and the two indices to fetch names, style, vehicles,
 * colours, zoom and flags, and they get the base pointer again through the given context on each
 * call. Static helpers also list the distinct timetable idents of a group POI and pack or unpack a
 * stop id string.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.CommonClasses$LargeHash;
import com.bellenor.liban.base.CommonClasses$Tripple;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$GroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnTrips$PoiVehicle;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpGroupPoi;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpPoi;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpStop;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;

/**
 * Holds no native pointer itself, only the timetable and indices, so an instance needs no
 * disposing.
 */
public class CppPlaces$CppGroupPoi {
	/**
	 * Timetable whose base data the indices address; every instance method reaches native data
	 * through its getTtBase.
	 */
	private final CppTts$CppTt tt;
	/**
	 * POI id read from the timetable base at construction; it is exposed only through
	 * getGroupPoiId.
	 */
	private final int id; 
	/**
	 * Category index and the POI index within that category; together they address the POI in
	 * every native lookup.
	 */
	private final int poiCatInd;
	private final int poiInd;
	
	/**
	 * Creates a native group POI for the given id within the group's base and wraps it as an
	 * object that must be disposed; the callback passes the raw pointer to the native dispose.
	 */
	public static CppNatObjects$CppNatObjImpl createInCpp(final CppCommon$CppContextWrp context, CppGroups$CppGroup group, int groupPoiId) throws TaskErrors$TaskException {
		return CppNatObjects$CppNatObjImpl.createMustDispose(
				WrpCommon$WrpGroupPoi.WrpGroupPoiGroup.create(group.getGroupBase(context).getPointer(), groupPoiId),
				new CppNatObjects$ICppExplDisposable() { @Override public void dispose(long ptr) { WrpCommon$WrpGroupPoi.dispose(ptr); } });		
	}
	
	/**
	 * Uses the group POI's first POI (index 0) to find the owning timetable through the group's
	 * base. Neither the group POI pointer nor the POI pointer is disposed here, because the
	 * two-argument overload passes false.
	 */
	public static CppPlaces$CppGroupPoi createFromPtr(CppCommon$CppContextWrp context, CppGroups$CppGroup group, long groupPoiCPtr) throws TaskErrors$TaskException {
		long poiCPtr = WrpCommon$WrpGroupPoi.getPoiAtCPtr(groupPoiCPtr, 0);
		long ttBaseCPtr = WrpCommon$WrpPoi.getTtBaseCPtr(poiCPtr);
		return createFromPoiPtr(group.getGroupBase(context).getTtBaseByPtr(ttBaseCPtr).getTt(), poiCPtr);
	}
	
	public static CppPlaces$CppGroupPoi createFromPoiPtr(CppTts$CppTt tt, long poiCPtr) {
		return createFromPoiPtr(tt, poiCPtr, false);
	}
	
	/**
	 * The base pointer and both indices are read before the optional dispose, so the POI pointer
	 * is not used after release. Pass true only for a pointer this call should release, as the
	 * station lookups do.
	 */
	public static CppPlaces$CppGroupPoi createFromPoiPtr(CppTts$CppTt tt, long poiCPtr, boolean disposePoi) {
		long ttBaseCPtr = WrpCommon$WrpPoi.getTtBaseCPtr(poiCPtr);
		int poiCatInd = WrpCommon$WrpPoi.getPoiCatIndex(poiCPtr);
		int poiInd = WrpCommon$WrpPoi.getPoiIndex(poiCPtr);	
		
		// The id is read through the POI's own base pointer, not through tt.
		CppPlaces$CppGroupPoi retval = new CppPlaces$CppGroupPoi(WrpTtBase.WrpPoiCats.WrpPois.getId(ttBaseCPtr, poiCatInd, poiInd), tt, poiCatInd, poiInd);
		if (disposePoi) WrpCommon$WrpPoi.dispose(poiCPtr);
		return retval;
	}
	
	/**
	 * Builds directly from known indices; only the id needs a native lookup.
	 */
	public static CppPlaces$CppGroupPoi createFromInd(CppCommon$CppContextWrp context, CppTts$CppTt tt, int poiCatInd, int poiInd) throws TaskErrors$TaskException {
		return new CppPlaces$CppGroupPoi(WrpTtBase.WrpPoiCats.WrpPois.getId(tt.getTtBase(context).getPointer(), poiCatInd, poiInd), tt, poiCatInd, poiInd);
	}
	
	/**
	 * Finds the stop's timetable through the group's base by the stop's base pointer, then
	 * resolves it as createFromStopInd does.
	 */
	public static CppPlaces$CppGroupPoi createFromStopPtr(CppCommon$CppContextWrp context, CppGroups$CppGroup group, long stopCPtr) throws TaskErrors$TaskException {
		int stopInd = WrpCommon$WrpStop.getStopIndex(stopCPtr);			
		return createFromStopInd(context, group.getGroupBase(context).getTtBaseByPtr(WrpCommon$WrpStop.getTtBaseCPtr(stopCPtr)).getTt(), stopInd);
	}
	
	/**
	 * A stop in the base records the category and POI it belongs to; the instance describes that
	 * POI, not the stop itself.
	 */
	public static CppPlaces$CppGroupPoi createFromStopInd(CppCommon$CppContextWrp context, CppTts$CppTt tt, int stopInd) throws TaskErrors$TaskException {
		long ttBaseCPtr = tt.getTtBase(context).getPointer();
		int poiCatInd = WrpTtBase.WrpStops.getPoiCatInd(ttBaseCPtr, stopInd);
		int poiInd = WrpTtBase.WrpStops.getPoiInd(ttBaseCPtr, stopInd);
		
		return new CppPlaces$CppGroupPoi(WrpTtBase.WrpPoiCats.WrpPois.getId(ttBaseCPtr, poiCatInd, poiInd), tt, poiCatInd, poiInd);
	}
	
	/**
	 * The station POI pointer from the native call is disposed once its values are read, since
	 * true is passed.
	 */
	public static CppPlaces$CppGroupPoi createStationPoiFromStopInd(CppCommon$CppContextWrp context, CppTts$CppTt tt, int stopInd) throws TaskErrors$TaskException {
		return createFromPoiPtr(tt, WrpTtBase.WrpStops.getStationPoiPtr(tt.getTtBase(context).getPointer(), stopInd), true);
	}
	
	/**
	 * stopInd is the position along the trip. The comp data turns it into a base stop index: for
	 * example the third stop (stopInd 2) might be base stop 417, whose category and POI indices
	 * then give the result.
	 */
	public static CppPlaces$CppGroupPoi createFromTripStop(CppCommon$CppContextWrp context, CppTrips$CppTrip trip, int stopInd) throws TaskErrors$TaskException {		
		long ttCompCPtr = trip.getTt().getTtComp(context).getPointer();
		int ttBaseStopInd = WrpTtComp.WrpTrips.WrpStops.getStopIndex(ttCompCPtr, trip.getTripInd(), stopInd);
		
		long ttBaseCPtr = trip.getTt().getTtBase(context).getPointer();
		
		int poiCatInd = WrpTtBase.WrpStops.getPoiCatInd(ttBaseCPtr, ttBaseStopInd);
		int poiInd = WrpTtBase.WrpStops.getPoiInd(ttBaseCPtr, ttBaseStopInd);
		
		return new CppPlaces$CppGroupPoi(WrpTtBase.WrpPoiCats.WrpPois.getId(ttBaseCPtr, poiCatInd, poiInd), trip.getTt(), poiCatInd, poiInd);		
	}
	
	public CppPlaces$CppGroupPoi(int id, CppTts$CppTt tt, int poiCatInd, int poiInd) {
		this.id = id;
		this.tt = tt;
		this.poiCatInd = poiCatInd;
		this.poiInd = poiInd;
	}
	
	public CppTts$CppTt getTt() { return tt; }
	public int getPoiCatInd() { return poiCatInd; }
	public int getPoiInd() { return poiInd; }
	
	/**
	 * Generates the name in the timetable's current language and converts the native string to
	 * Java.
	 */
	public String getFullName(CppCommon$CppContextWrp context) throws TaskErrors$TaskException {		
		return CppUtils$CppStringUtils.getFromCpp(WrpTtBase.WrpPoiCats.WrpPois.generateFullNameS(tt.getTtBase(context).getPointer(), poiCatInd, poiInd, tt.getCurrentLangIndex(context.context)), true);
	}
	
	public String getDesc(CppCommon$CppContextWrp context) throws TaskErrors$TaskException {		
		return CppUtils$CppStringUtils.getFromCpp(WrpTtBase.WrpPoiCats.WrpPois.generateDescNameS(tt.getTtBase(context).getPointer(), poiCatInd, poiInd, tt.getCurrentLangIndex(context.context)), true);		
	}
	
	/**
	 * styleCase is first mapped to a tag. The POI's trip name style for that tag is used when it
	 * exists (index >= 0). Otherwise a minimal style is built from the tag and the icon type of
	 * the POI's styled icon.
	 */
	public CmnTrips$TripNameStyle getTns(CppCommon$CppContextWrp context, int styleCase) throws TaskErrors$TaskException {
		long ttBaseCPtr = tt.getTtBase(context).getPointer();
		int tnsTag = WrpTtBase.WrpTripNameStyles.getTagByCaseInd(ttBaseCPtr,  styleCase);
		int tnsInd = WrpTtBase.WrpPoiCats.WrpPois.getTripNameStyleInd(ttBaseCPtr, poiCatInd, poiInd, tnsTag);
		int iconInd = WrpTtBase.WrpPoiCats.WrpPois.getStyledIconInd(ttBaseCPtr, poiCatInd, poiInd);
		
		if (tnsInd >= 0) {
			return tt.getTripNameStyle(context, tnsInd, false, iconInd, true);
		} else {
			return new CmnTrips$TripNameStyle(tnsTag, CppTts$CppIcons.get().getIcon(WrpTtBase.WrpStyledIcons.getIconType(ttBaseCPtr, iconInd), true));  
		}
	}
	
	public ImmutableList<CmnTrips$PoiVehicle> getPoiVehicles(CppCommon$CppContextWrp context) throws TaskErrors$TaskException {
		// Data whose major format version is below 7 yields an empty list without touching native
		// data.
		if (tt.getDataFormatVersionMajor() < 7) return ImmutableList.of();
		
		CppNatObjects$CppNatObj ttBase = tt.getTtBase(context);
		int currentLangIndex = tt.getCurrentLangIndex(context.context);
		
		ImmutableList.Builder<CmnTrips$PoiVehicle> retval = ImmutableList.builder();
		int vehCount = WrpTtBase.WrpPoiCats.WrpPois.WrpVehicles.getLength(ttBase.getPointer(), poiCatInd, poiInd);
		// One entry per vehicle linked to the POI. The link gives the base vehicle index, the
		// flags and the tag that picks that vehicle's trip name style, while id, name and category
		// id come from the vehicle itself.
		for (int i = 0; i < vehCount; i++) {
			int ttBaseVehInd = WrpTtBase.WrpPoiCats.WrpPois.WrpVehicles.getVehicleInd(ttBase.getPointer(), poiCatInd, poiInd, i);
			int flags = WrpTtBase.WrpPoiCats.WrpPois.WrpVehicles.getFlags(ttBase.getPointer(), poiCatInd, poiInd, i);
			int tnsTag = WrpTtBase.WrpPoiCats.WrpPois.WrpVehicles.getTnsTag(ttBase.getPointer(), poiCatInd, poiInd, i);
			
			int vehCatInd = WrpTtBase.WrpVehicles.getVehicleCatIndex(ttBase.getPointer(), ttBaseVehInd);
			
			retval.add(new CmnTrips$PoiVehicle(
					WrpTtBase.WrpVehicles.getId(ttBase.getPointer(), ttBaseVehInd),
					CppUtils$CppStringUtils.getFromCpp(WrpTtBase.WrpVehicles.generateNameS(ttBase.getPointer(), ttBaseVehInd, -1, currentLangIndex, 2, 0), true),
					flags,
					tt.getTripNameStyle(context, WrpTtBase.WrpVehicles.getTripNameStyleInd(ttBase.getPointer(), ttBaseVehInd, tnsTag), false, WrpTtBase.WrpVehicles.getStyledIconInd(ttBase.getPointer(), WrpTtBase.WrpPoiCats.WrpPois.WrpVehicles.getVehicleInd(ttBase.getPointer(), poiCatInd, poiInd, i)), false),
					WrpTtBase.WrpVehicleCats.getId(ttBase.getPointer(), vehCatInd)));						
		}		
		return retval.build();
	}
	
	public LocPoint getLocPoint(CppCommon$CppContextWrp context) throws TaskErrors$TaskException {
		return CppUtils$CppLocationUtils.getLocPointFromCpp(WrpTtBase.WrpPoiCats.WrpPois.getLocationPtr(tt.getTtBase(context).getPointer(), poiCatInd, poiInd), true);
	}
	
	public int getPriority(CppCommon$CppContextWrp context) throws TaskErrors$TaskException {
		return WrpTtBase.WrpPoiCats.WrpPois.getPriority(tt.getTtBase(context).getPointer(), poiCatInd, poiInd);
	}
	
	public int getPrimColor(CppCommon$CppContextWrp context) throws TaskErrors$TaskException {
		// Below format version 7 a fixed colour is returned; otherwise it is colour slot 0 of the
		// POI's styled icon.
		if (tt.getDataFormatVersionMajor() < 7) {
			return 0xFF185EA4;
		} else {
			long ttBaseCPtr = tt.getTtBase(context).getPointer();
			int iconCInd = WrpTtBase.WrpPoiCats.WrpPois.getStyledIconInd(ttBaseCPtr, poiCatInd, poiInd);
			return tt.getTtBase(context).getStyledIconColor(iconCInd, 0);
		}		
	}
	
	/**
	 * Uses slot 4 of the same styled icon, with no format version check.
	 */
	public int getSecColor(CppCommon$CppContextWrp context) throws TaskErrors$TaskException {
		long ttBaseCPtr = tt.getTtBase(context).getPointer();
		int iconCInd = WrpTtBase.WrpPoiCats.WrpPois.getStyledIconInd(ttBaseCPtr, poiCatInd, poiInd);
		
		return tt.getTtBase(context).getStyledIconColor(iconCInd, 4);
	}
	
	/**
	 * True when bit 8 of the category's type flags is set; for example flags 9 give true and flags
	 * 3 give false.
	 */
	public boolean getShowSmallPin(CppCommon$CppContextWrp context) throws TaskErrors$TaskException {
		return (WrpTtBase.WrpPoiCats.getTypeFlags(tt.getTtBase(context).getPointer(), poiCatInd) & 8) != 0; 
	}
	
	/**
	 * Takes the middle entry of the POI's zoom level list: 5 levels give index 2, and 4 levels
	 * also give index 2. An empty list yields 16.
	 */
	public int getPrefferedZoomLevel(CppCommon$CppContextWrp context) throws TaskErrors$TaskException {
		int zCount = WrpTtBase.WrpPoiCats.WrpPois.WrpZoomLevels.getLength(tt.getTtBase(context).getPointer(), poiCatInd, poiInd); 
		if (zCount > 0) {
			return WrpTtBase.WrpPoiCats.WrpPois.WrpZoomLevels.getZoomLevel(tt.getTtBase(context).getPointer(), poiCatInd, poiInd, zCount/2);
		} else {
			return 16;
		}
	}
	
	/**
	 * Keeps only bits 1 and 2 of the category type flags, in their places; for example 11 (8|2|1)
	 * gives 3 and 8 gives 0.
	 */
	public int getPlaceIdFlags(CppCommon$CppContextWrp context) throws TaskErrors$TaskException {
		int cppFlags = WrpTtBase.WrpPoiCats.getTypeFlags(tt.getTtBase(context).getPointer(), poiCatInd);
		return ((cppFlags & 2) != 0 ? 2 : 0) |
		       ((cppFlags & 1) != 0 ? 1 : 0);
	}
	
	/**
	 * Pairs the id read at construction with the flags currently read from the category.
	 */
	public CmnPlaces$GroupPoiId getGroupPoiId(CppCommon$CppContextWrp context) throws TaskErrors$TaskException {
		return new CmnPlaces$GroupPoiId(id, getPlaceIdFlags(context));
	}
	
	/**
	 * A zero pointer means the POI has no station and yields null; otherwise the station POI is
	 * built and its native pointer disposed.
	 */
	public CppPlaces$CppGroupPoi getStationPoiIfAny(CppCommon$CppContextWrp context) throws TaskErrors$TaskException {
		CppTts$CppTt tt = getTt();
		long cobj = WrpTtBase.WrpPoiCats.WrpPois.getStationPoiPtr(tt.getTtBase(context).getPointer(), poiCatInd, poiInd);
		return ((cobj == 0) ? null : CppPlaces$CppGroupPoi.createFromPoiPtr(tt, cobj, true));				
	}
	
	/**
	 * Looks for a station only when the place id has flag 2 set and flag 1 clear. For example
	 * flags 2 go on to the lookup, while flags 3 or 0 return null, as does a POI without a
	 * station.
	 */
	public CmnPlaces$GroupPoiId getStationPoiIdIfNeeded(CppCommon$CppContextWrp context, CmnPlaces$IPlaceId placeId) throws TaskErrors$TaskException {
		if ((placeId.getFlags() & 2) != 0 && (placeId.getFlags() & 1) == 0) {
			CppPlaces$CppGroupPoi stationPoi = getStationPoiIfAny(context);
			if (stationPoi != null) {
				return stationPoi.getGroupPoiId(context);
			}
		}
		
		return null;
	}
	
	/**
	 * Walks every POI of the group POI and keeps each timetable ident once, in first-seen order;
	 * POIs from timetables A, B, A give [A, B].
	 */
	public static ImmutableList<String> getTtIdents(CppCommon$CppContextWrp context, CppGroups$CppGroup group, long groupPoiCPtr) throws TaskErrors$TaskException {
		ImmutableList.Builder<String> retval = ImmutableList.builder();
		HashSet<String> added = new HashSet<String>();
		int poisCount = WrpCommon$WrpGroupPoi.getPoisCount(groupPoiCPtr);
		for (int poiIter = 0; poiIter < poisCount; poiIter++) {
			long ttBaseCPtr = WrpCommon$WrpPoi.getTtBaseCPtr(WrpCommon$WrpGroupPoi.getPoiAtCPtr(groupPoiCPtr, poiIter));
			String ident = group.getGroupBase(context).getTtBaseByPtr(ttBaseCPtr).getTt().getIdent();
			if (!added.contains(ident)) {
				added.add(ident);
				retval.add(ident);
			}			
		}
		return retval.build();		
	}
	
	/**
	 * Joins the parts with '|' separators; for example ident x, hash H and stop 12 give x|H|12,
	 * where H is the hash's toString text.
	 */
	public static String encodeStopId(String identStr, CommonClasses$LargeHash identHash, int stopInd) {
		return identStr + "|" + identHash.toString() + "|" + Integer.toString(stopInd);
	}
	
	/**
	 * Splits on a literal '|' (escaped because split takes a regex) and expects the ident, the
	 * hash text and the stop index in that order. Fewer than three parts throw
	 * ArrayIndexOutOfBoundsException, and a non-numeric third part throws NumberFormatException.
	 */
	public static CommonClasses$Tripple<String, CommonClasses$LargeHash, Integer> decodeStopId(String stopId) {
		String[] splitted = stopId.split("\\|");		
		return new CommonClasses$Tripple<String, CommonClasses$LargeHash, Integer>(splitted[0], new CommonClasses$LargeHash(splitted[1]), Integer.parseInt(splitted[2]));		
	}
}
