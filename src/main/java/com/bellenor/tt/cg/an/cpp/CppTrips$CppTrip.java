/*
 * Wraps one trip of a native timetable, identified by the owning CppTts$CppTt and a trip index,
 * and answers questions about it by passing the timetable's native pointers together with that
 * index to the WrpTtComp and WrpTtBase bindings. Every query takes a CppCommon$CppContextWrp
 * because the native component and base pointers and the current language index are fetched
 * through it on each call, and nothing is cached here. Names and name styles branch on the
 * timetable's data format major version, sending versions below 7 through the two deprecated
 * helpers at the end. createInCpp builds a separate native trip object that the caller owns and
 * must dispose.
 */
package com.bellenor.tt.cg.an.cpp;

import android.content.Context;
import android.text.TextUtils;

import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$CmnError;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$Note;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripName;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpTrip;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.bellenor.tt.cg.an.wrp.WrpTtDef;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class CppTrips$CppTrip {
	private final CppTts$CppTt tt;
	/**
	 * Position of the trip inside the timetable's native component; every native call here passes
	 * it along with the component pointer.
	 */
	private final int tripInd;

	/**
	 * Reads the trip index and the native timetable component pointer from the native trip object
	 * p, then finds the matching timetable within the group by that pointer. A negative index
	 * raises a trip-not-found task error before any lookup.
	 */
	public static CppTrips$CppTrip createFromPtr(CppCommon$CppContextWrp contextWrp, CppGroups$CppGroup group, long p) throws TaskErrors$TaskException {
		int tripInd = WrpCommon$WrpTrip.getTripIndex(p);
		if (tripInd < 0)
			throw new TaskErrors$TaskException(CmnFuncBase$CmnError.createTripNotFound(contextWrp.createDebugInfoErr()));

		return new CppTrips$CppTrip(group.getGroupComp(contextWrp).getTtCompByPtr(WrpCommon$WrpTrip.getTtCompCPtr(p)).getTt(), WrpCommon$WrpTrip.getTripIndex(p));
	}

	public CppTrips$CppTrip(CppTts$CppTt tt, int tripInd) {
		this.tt = tt;
		this.tripInd = tripInd;
	}

	public CppTts$CppTt getTt() {
		return tt;
	}
	public int getTripInd() {
		return tripInd;
	}

	/**
	 * Returns a new native trip object built from the component pointer and the index. The caller
	 * owns it, and its dispose callback frees it through WrpCommon$WrpTrip.dispose, so the pointer
	 * must not be used after disposal.
	 */
	public CppNatObjects$ICppNatObj createInCpp(final CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return CppNatObjects$CppNatObjImpl.createMustDispose(WrpCommon$WrpTrip.create(tt.getTtComp(contextWrp).getPointer(), tripInd), new CppNatObjects$ICppExplDisposable() {
			@Override
			public void dispose(long p) {
				WrpCommon$WrpTrip.dispose(p);
			}
		});
	}

	/**
	 * Returns a display name for the trip as seen at trip stop stopInd under the given key. Data
	 * with a major version below 7 and a key below 1000 gets the locally built abbreviation
	 * instead of a native name. For example, with version 6, key 201 goes to generateTripAbbrev
	 * while key 2001 still goes to the native layer. generateUnique is passed on as 1 or 0.
	 */
	public String getName(CppCommon$CppContextWrp contextWrp, int stopInd, int nameKey, boolean generateUnique) throws TaskErrors$TaskException {
		if (tt.getDataFormatVersionMajor() < 7 && nameKey < 1000)
			return generateTripAbbrev(contextWrp);

		long ttCompPtr = tt.getTtComp(contextWrp).getPointer();
		int langInd = tt.getCurrentLangIndex(contextWrp.context);

		return CppUtils$CppStringUtils.getFromCpp(WrpTtComp.WrpTrips.generateNameS(ttCompPtr, tripInd, stopInd, langInd, nameKey, false, generateUnique ? 1 : 0), true);
	}

	/**
	 * Pairs an abbreviation and a full name from the two keys of doubleTag. With includeAbbrev
	 * false the abbreviation is the empty string and only one name lookup runs.
	 */
	public CmnTrips$TripName getName(CppCommon$CppContextWrp contextWrp, int stopInd, CppTrips$CppTripNameDoubleTag doubleTag, boolean includeAbbrev, boolean generateUnique) throws TaskErrors$TaskException {
		return new CmnTrips$TripName(includeAbbrev ? getName(contextWrp, stopInd, doubleTag.getAbbrev(), generateUnique) : "", getName(contextWrp, stopInd, doubleTag.getName(), generateUnique));
	}

	/**
	 * Resolves a trip name style in three steps: the case index maps to a tag, the tag plus trip
	 * and stop map to a style index, and a negative style index gives INVALID_TNS. The first
	 * boolean is true for case indices 0, 2 and 3, and the second only for 0 and 3, so case 2
	 * yields true and false. The icon comes from the vehicle serving the trip at stopInd. Data
	 * below major version 7 takes the old path instead.
	 */
	public CmnTrips$TripNameStyle getTns(CppCommon$CppContextWrp contextWrp, int stopInd, int tagsByCaseInd) throws TaskErrors$TaskException {
		if (tt.getDataFormatVersionMajor() < 7)
			return createTnsOld(contextWrp, tagsByCaseInd);

		int tag = WrpTtBase.WrpTripNameStyles.getTagByCaseInd(tt.getTtBase(contextWrp).getPointer(), tagsByCaseInd);
		int tnsInd = WrpTtComp.WrpTrips.getTripNameStyleInd(tt.getTtComp(contextWrp).getPointer(), tripInd, stopInd, tag);
		int vehInd = WrpTtComp.WrpTrips.getVehicleIndex(tt.getTtComp(contextWrp).getPointer(), tripInd, stopInd);

		return (tnsInd < 0 ? CmnTrips$TripNameStyle.INVALID_TNS : tt.getTripNameStyle(contextWrp, tnsInd,
				tagsByCaseInd == 0 || tagsByCaseInd == 2 || tagsByCaseInd == 3,
				WrpTtBase.WrpVehicles.getStyledIconInd(tt.getTtBase(contextWrp).getPointer(), vehInd), tagsByCaseInd == 0 || tagsByCaseInd == 3));
	}

	/**
	 * Number of stops in the trip; valid trip stop indices for the methods below run from 0 to
	 * this value minus one.
	 */
	public int getTripLength(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		return WrpTtComp.WrpTrips.WrpStops.getLength(tt.getTtComp(contextWrp).getPointer(), tripInd);
	}
	/**
	 * The native in and out times are combined with baseDate into full date-times by
	 * CppUtils$CppDateTimeUtils.
	 */
	public DateTime getTripStopInTime(CppCommon$CppContextWrp contextWrp, DateMidnight baseDate, int stopInd) throws TaskErrors$TaskException {
		return CppUtils$CppDateTimeUtils.getDateTime(baseDate, WrpTtComp.WrpTrips.WrpStops.getInTime(tt.getTtComp(contextWrp).getPointer(), tripInd, stopInd));
	}
	public DateTime getTripStopOutTime(CppCommon$CppContextWrp contextWrp, DateMidnight baseDate, int stopInd) throws TaskErrors$TaskException {
		return CppUtils$CppDateTimeUtils.getDateTime(baseDate, WrpTtComp.WrpTrips.WrpStops.getOutTime(tt.getTtComp(contextWrp).getPointer(), tripInd, stopInd));
	}

	/**
	 * Translates a position within the trip into the timetable-wide stop index, which
	 * getTripStopGroupPoi then turns into a group place.
	 */
	public int getTripStopStopInd(CppCommon$CppContextWrp contextWrp, int stopInd) throws TaskErrors$TaskException {
		return WrpTtComp.WrpTrips.WrpStops.getStopIndex(tt.getTtComp(contextWrp).getPointer(), tripInd, stopInd);
	}
	public CppPlaces$CppGroupPoi getTripStopGroupPoi(CppCommon$CppContextWrp contextWrp, int stopInd) throws TaskErrors$TaskException {
		return CppPlaces$CppGroupPoi.createFromStopInd(contextWrp, tt, getTripStopStopInd(contextWrp, stopInd));
	}

	/**
	 * Builds one note from its native parts. The symbol and text are multi-language native strings
	 * resolved to the current language index, while the font character and flags are read as they
	 * are. The last constructor argument is fixed at 0.
	 */
	public CmnGroupFunc$Note getNote(CppCommon$CppContextWrp contextWrp, int noteInd) throws TaskErrors$TaskException {
		long ttCompPtr = tt.getTtComp(contextWrp).getPointer();
		int langInd = tt.getCurrentLangIndex(contextWrp.context);
		return new CmnGroupFunc$Note(
				CppUtils$CppMStringUtils.getFromCpp(WrpTtComp.WrpTrips.WrpNotes.getSymbolMs(ttCompPtr, tripInd, noteInd), langInd, true),
				CppUtils$CppMStringUtils.getFromCpp(WrpTtComp.WrpTrips.WrpNotes.getTextMs(ttCompPtr, tripInd, noteInd), langInd, true),
				WrpTtComp.WrpTrips.WrpNotes.getTtFontChar(ttCompPtr, tripInd, noteInd),
				WrpTtComp.WrpTrips.WrpNotes.getFlags(ttCompPtr, tripInd, noteInd),
				0
				);
	}
	/**
	 * Collects the trip's notes in native order. A requiredFlags of -1 keeps all of them; any
	 * other value keeps a note only when it shares at least one bit. With requiredFlags 6, a note
	 * with flags 4 is kept and one with flags 1 is skipped. A requiredFlags of 0 keeps none.
	 */
	public ImmutableList<CmnGroupFunc$Note> getNotes(CppCommon$CppContextWrp contextWrp, int requiredFlags) throws TaskErrors$TaskException {
		long ttCompPtr = tt.getTtComp(contextWrp).getPointer();

		int len = WrpTtComp.WrpTrips.WrpNotes.getLength(ttCompPtr, tripInd);
		ImmutableList.Builder<CmnGroupFunc$Note> res = ImmutableList.builder();
		for (int i = 0; i < len; i++) {
			int flags = WrpTtComp.WrpTrips.WrpNotes.getFlags(ttCompPtr, tripInd, i);
			if (requiredFlags != -1 && (flags & requiredFlags) == 0)
				continue;

			res.add(getNote(contextWrp, i));
		}
		return res.build();
	}

	/**
	 * Returns null when the trip has no delay info, or when its name under key 100 has fewer than
	 * two space-separated words. Otherwise it hands the factory the second word ("X 42" gives
	 * "42"), the timetable ident, the out time at the first stop and the in time at the last stop
	 * (index length minus one).
	 */
	public CmnOnlineInfo$IDelaySpec createDelaySpecIfCan(CppCommon$CppContextWrp contextWrp, DateMidnight baseDate, int stopInd) throws TaskErrors$TaskException {
		if (!WrpTtComp.WrpTrips.getHasDelayInfo(tt.getTtComp(contextWrp).getPointer(), tripInd))
			return null;

		String tripName = getName(contextWrp, stopInd, 100, false);
		String[] tripNameSplit = tripName.split(" ");
		if (tripNameSplit.length < 2)
			return null;

		return contextWrp.context.getFactory().createDelaySpecIfCan(tripNameSplit[1], tt.getIdent(), getTripStopOutTime(contextWrp, baseDate, 0), getTripStopInTime(contextWrp, baseDate, getTripLength(contextWrp) - 1));
	}

	/**
	 * Reads the area string from the timetable definition, which needs no context argument, unlike
	 * the component and base lookups.
	 */
	public String getInmiteSmsTicketArea() {
		return CppUtils$CppStringUtils.getFromCpp(WrpTtDef.WrpSmsTickets.getInmiteAreaS(tt.getTtDef().getPointer()), true);
	}

	// old data formats support:
	@Deprecated
	private CmnTrips$TripNameStyle createTnsOld(CppCommon$CppContextWrp contextWrp, int tripNameStyleTagsByCase) throws TaskErrors$TaskException {
		// Builds a fixed style for old data. The icon and every color come from the category of
		// the vehicle at the trip's first stop, and colorBack is that category's styled icon color
		// 0.
		long ttBasePtr = tt.getTtBase(contextWrp).getPointer();
		int catStyledIconInd = WrpTtBase.WrpVehicleCats.getStyledIconInd(ttBasePtr, WrpTtBase.WrpVehicles.getVehicleCatIndex(ttBasePtr, WrpTtComp.WrpTrips.getVehicleIndex(tt.getTtComp(contextWrp).getPointer(), tripInd, 0)));
		int colorBack = tt.getTtBase(contextWrp).getStyledIconColor(catStyledIconInd, 0);

		int textSizeBySymbolLenOld = 14;

		// Cases 1, 2 and 15 keep the starting size of 14. Any other case sizes the text by
		// abbreviation length: one character gives 16, two give 14, and three or more give 11.
		if (tripNameStyleTagsByCase != 1 && tripNameStyleTagsByCase != 2 && tripNameStyleTagsByCase != 15) {
			// cases 7 to 11 keep the default text size
			if (!(tripNameStyleTagsByCase == 7 || tripNameStyleTagsByCase == 8 || tripNameStyleTagsByCase == 9
					|| tripNameStyleTagsByCase == 10 || tripNameStyleTagsByCase == 11)) {
				String symbol = generateTripAbbrev(contextWrp);
				textSizeBySymbolLenOld = symbol.length() < 2 ? 16 : (symbol.length() < 3 ? 14 : 11);
			}
		}

		// Converts the fixed dp and sp sizes to pixels through the Android context. The same
		// colorBack serves as the background and as every text color.
		Context appContext = contextWrp.context.getAndroidContext();
		return new CmnTrips$TripNameStyle(
				0, null, -1, -1, 0, -1, 0, 0, 0, 0,
				CppTts$CppIcons.get().getIcon(tt.getTtBase(contextWrp).getStyledIconType(catStyledIconInd), false), ViewUtils.getPixelsFromDp(appContext, -2.0f), ViewUtils.getPixelsFromDp(appContext, 5.0f), colorBack,
				CmnTrips$TripNameStyle.HORIZ_ALIGN_CENTER, CmnTrips$TripNameStyle.VERT_ALIGN_BOTTOM, ViewUtils.getPixelsFromSp(appContext, textSizeBySymbolLenOld), colorBack, 1, 0, TextUtils.TruncateAt.END,
				ViewUtils.getPixelsFromDp(appContext, 42.0f), ViewUtils.getPixelsFromSp(appContext, 16), colorBack, 1, 0, TextUtils.TruncateAt.END,
				colorBack, 0
				);
	}

	@Deprecated
	private String generateTripAbbrev(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
		// Joins the name of the vehicle at the trip's first stop with the second word of the
		// trip's key-0 name. A vehicle name that matches one of the listed names in lower case is
		// dropped. For example, vehicle "Foo" with trip name "X 12" gives "Foo 12", a listed
		// vehicle gives "12", and a one-word trip name gives just the vehicle name or an empty
		// string.
		long ttBasePtr = tt.getTtBase(contextWrp).getPointer();
		int vehInd = WrpTtComp.WrpTrips.getVehicleIndex(tt.getTtComp(contextWrp).getPointer(), tripInd, 0);
		int langInd = tt.getCurrentLangIndex(contextWrp.context);
		String vehName = CppUtils$CppStringUtils.getFromCpp(WrpTtBase.WrpVehicles.generateNameS(ttBasePtr, vehInd, -1, langInd, 0, 0), true);
		String vehNameLower = vehName.toLowerCase();

		if (vehNameLower.equals("tram") || vehNameLower.equals("ntram") || vehNameLower.equals("bus") || vehNameLower.equals("regbus") || vehNameLower.equals("nbus") || vehNameLower.equals("škbus") || vehNameLower.equals("sml") || vehNameLower.equals("invbus") || vehNameLower.equals("metro") || vehNameLower.equals("trol") || vehNameLower.equals("bus") || vehNameLower.equals("lan") || vehNameLower.equals("loď") || vehNameLower.equals("elektr"))
			vehName = "";

		String name = CppUtils$CppStringUtils.getFromCpp(WrpTtComp.WrpTrips.generateNameS(tt.getTtComp(contextWrp).getPointer(), tripInd, 0, langInd, 0, false, 0), true);
		String[] nameArr = name.split(" ");

		String result = vehName;

		if (nameArr.length > 1) {
			if (!result.equals(""))
				result += " ";

			result += nameArr[1];
		}
		return result;
	}

}
