/*
 * Wraps one native timetable file, identified by its path, and exposes its metadata and its lazily
 * created native layers. The constructor loads the definition layer (CppTtDef) and copies every
 * metadata value it needs out of native memory into final fields. The base layer (CppTtBase) and
 * compiled layer (CppTtComp) are built on demand, comp on top of base, and are released in reverse
 * order. getTripNameStyle reads style attributes from the base layer, converts them to pixel,
 * colour and truncation values, and caches the result per key.
 */
package com.bellenor.tt.cg.an.cpp;

import android.content.Context;
import android.text.TextUtils;

import com.bellenor.liban.base.CommonClasses$IDisposable;
import com.bellenor.liban.base.CommonClasses$LargeHash;
import com.bellenor.liban.base.CustomCollections$CacheWeakRef;
import com.bellenor.liban.base.CustomCollections$ISynchronizedCache;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses$CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtDef;
import com.bellenor.tt.cg.an.wrp.WrpUtility;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class CppTts$CppTt implements CommonClasses$IDisposable {
	/**
	 * Only tndInd and styledIconInd feed the hash, while equals also compares both booleans. Keys
	 * that differ only in those flags share a bucket but remain distinct entries.
	 */
	private static class TnsCacheKey {
		final int tndInd;
		final int styledIconInd;
		final boolean stateIsLayoutOnly;
		final boolean styledIconIsLarge;
		
		TnsCacheKey(int tndInd, int styledIconInd, boolean stateIsLayoutOnly, boolean styledIconIsLarge) {
			this.tndInd = tndInd;
			this.styledIconInd = styledIconInd;
			this.stateIsLayoutOnly = stateIsLayoutOnly;
			this.styledIconIsLarge = styledIconIsLarge;
		}

		@Override
		public int hashCode() {
			final int prime = 29;
			// Example: index 2 and styled icon 5 give (493+2)*29+5 = 14360.
			return (prime * 17 + tndInd) * prime + styledIconInd;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof TnsCacheKey)) return false;
			TnsCacheKey other = (TnsCacheKey)o;
			return tndInd == other.tndInd && styledIconInd == other.styledIconInd
				&& stateIsLayoutOnly == other.stateIsLayoutOnly && styledIconIsLarge == other.styledIconIsLarge;
		}
	}

	private final String ident;
	private final String identGroup;
    private final DateTime version;
    private final int versionInt;
    private final int infoFlags;
    private final int ttType;
    private final int ttCatId;
    private final int dataFormatVersionMajor;
    private final CommonClasses$LargeHash hash;
    private CppTts$CppTtDef ttDef;
    private CppTts$CppTtBase ttBase;
    private CppTts$CppTtComp ttComp;
    private final String fileName;
    private final ImmutableMap<String, Integer> langAbbrevToInd;
    private final ImmutableSet<String> platformLegends;
    
    /**
     * Synchronized view of the cache, so style lookups and stores from several threads go through
     * one guarded cache.
     */
    private final CustomCollections$ISynchronizedCache<TnsCacheKey, CmnTrips$TripNameStyle> tnsCache = new CustomCollections$CacheWeakRef<TnsCacheKey, CmnTrips$TripNameStyle>().getSynchronizedCache();
    
	private final String crwsCombId;
	private final String crwsCombIdFallback;
	private final int crwsTrCat;
	private final int crwsTrSubCat;
	private final int rtInfoDepTimeLowerBoundMinutes;
	private final int rtInfoDepTimeUpperBoundMinutes;

	/**
	 * fileName must be set before CppTtDef.create, because that call receives this half-built
	 * object and reads tt.getFileName(). Every later field is read through ttDef's native pointer.
	 */
	private CppTts$CppTt(CppCommon$CppContextWrp contextWrp, String fileName) throws TaskErrors$TaskException {
		this.fileName = fileName;
		this.ttDef = CppTts$CppTtDef.create(contextWrp, this);
		ident = CppUtils$CppStringUtils.getFromCpp(WrpTtDef.getIdentS(ttDef.getPointer()), true);
		identGroup = CppUtils$CppStringUtils.getFromCpp(WrpTtDef.getIdentGroupS(ttDef.getPointer()), true);
		version = CppUtils$CppDateTimeUtils.getDateTimeFromCpp(WrpTtDef.getVersionDateTime(ttDef.getPointer()));
		// Raw native form of the same value that version holds as a DateTime.
		versionInt = WrpTtDef.getVersionDateTime(ttDef.getPointer());
		CppUtils$CppDateTimeUtils.getDateFromCpp(WrpTtDef.getFirstDay(ttDef.getPointer()));
		infoFlags = WrpTtDef.getFlags(ttDef.getPointer());
		ttType = WrpTtDef.getTtType(ttDef.getPointer());
		ttCatId = WrpTtDef.getTtCatId(ttDef.getPointer());
        dataFormatVersionMajor = WrpTtDef.getDataFormatVersion(ttDef.getPointer());
        // The buffer is sized from the native hash length and then filled by getHash.
        byte[] hashValue = new byte[WrpTtDef.getHashLength(ttDef.getPointer())];
        WrpTtDef.getHash(ttDef.getPointer(), hashValue);
        hash = new CommonClasses$LargeHash(hashValue);
        {
        	// Maps each language abbreviation to its native index. If an abbreviation repeats, the
        	// later index overwrites the earlier one.
        	Map<String, Integer> temp = new HashMap<String, Integer>();
        	int langsCnt = WrpTtDef.WrpLangs.getLength(ttDef.getPointer());
        	for (int i = 0; i < langsCnt; i++)
        		temp.put(CppUtils$CppStringUtils.getFromCpp(WrpTtDef.WrpLangs.getAbbrevS(ttDef.getPointer(), i), true), i);
        	this.langAbbrevToInd = ImmutableMap.copyOf(temp);
        }
        // The native string is split on '|', and the set drops duplicates. For example "A|B|B"
        // gives {A,B}, and an empty string gives a set holding just "".
        this.platformLegends = ImmutableSet.copyOf(CppUtils$CppStringUtils.getFromCpp(WrpTtDef.getPlatformLegendsS(ttDef.getPointer()),true).split("\\|"));
    	this.crwsCombId = CppUtils$CppStringUtils.getFromCpp(WrpTtDef.getCrwsCombIdS(ttDef.getPointer()),true);
    	this.crwsCombIdFallback = CppUtils$CppStringUtils.getFromCpp(WrpTtDef.getCrwsCombIdFallbackS(ttDef.getPointer()),true);
    	this.crwsTrCat = WrpTtDef.getCrwsTrCat(ttDef.getPointer());
    	this.crwsTrSubCat = WrpTtDef.getCrwsTrSubCat(ttDef.getPointer());
    	this.rtInfoDepTimeLowerBoundMinutes = WrpTtDef.getRtInfoDepTimeLowerBound(ttDef.getPointer());
    	this.rtInfoDepTimeUpperBoundMinutes = WrpTtDef.getRtInfoDepTimeUpperBound(ttDef.getPointer());
	}
	
    public static CppTts$CppTt create(CppCommon$CppContextWrp contextWrp, String fileName) throws TaskErrors$TaskException {
    	return new CppTts$CppTt(contextWrp, fileName);
    }
    
    public String getIdent() {
    	return ident;
    }
    
    public String getIdentGroup() {
		return identGroup;
	}
    
    
    public DateTime getVersion() {
		return version;
	}
    
    public int getVersionInt() {
		return versionInt;
	}
    
    public CommonClasses$LargeHash getHash() {
		return hash;
	}
    
    public String getFileName() {
		return fileName;
	}
    
    public int getInfoFlags() {
		return infoFlags;
	}
    public int getTtType() {
 		return ttType;
 	}
    public int getTtCatId() {
		return ttCatId;
	}
    
    public int getDataFormatVersionMajor() {
        return dataFormatVersionMajor;
    }

	public CppTts$CppTtDef getTtDef() {
		return ttDef;
	}

    /**
     * Created on first use and kept until releaseBaseComp. This method is not synchronized.
     */
    public CppTts$CppTtBase getTtBase(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
    	if (ttBase == null)
    		ttBase = CppTts$CppTtBase.create(contextWrp, ttDef);
    	return ttBase;
    }

    /**
     * The compiled layer needs the base layer, so base is created first if it is missing.
     */
    public CppTts$CppTtComp getTtComp(CppCommon$CppContextWrp contextWrp) throws TaskErrors$TaskException {
    	if (ttComp == null)
    		ttComp = CppTts$CppTtComp.create(contextWrp, getTtBase(contextWrp));
    	return ttComp;
    }

    /**
     * An abbreviation the timetable lacks falls back to language index 0.
     */
    public int getCurrentLangIndex(CppCommon$ICppContext context) {
    	String langAbbrev = context.getAppCurrentLangAbbrev();
    	return langAbbrevToInd.containsKey(langAbbrev) ? langAbbrevToInd.get(langAbbrev) : 0;
    }

    private static int getTnsAttr(long ttBasePointer, int tnsInd, int id) {
    	return WrpTtBase.WrpTripNameStyles.getAttr(ttBasePointer, tnsInd, id);
    }
    
    // maps the native truncate mode; 0 means no truncation
    private static TextUtils.TruncateAt getTruncateAt(int i) {
		// Any mode above 4 or below 0 throws, which aborts the whole getTripNameStyle call.
		switch (i) {
			case 0: return null;
			case 1: return TextUtils.TruncateAt.START;
			case 2: return TextUtils.TruncateAt.MIDDLE; 
			case 3: return TextUtils.TruncateAt.END;
			case 4: return TextUtils.TruncateAt.MARQUEE;
			default:
				throw new RuntimeException("Not implemented");
		}
    }
    
    /**
     * The cache key holds tnsInd, styledIconInd, stateIsLayoutOnly and styledIconIsLarge.
     */
    public CmnTrips$TripNameStyle getTripNameStyle(CppCommon$CppContextWrp contextWrp, int tnsInd, boolean stateIsLayoutOnly, int styledIconInd, boolean styledIconIsLarge) throws TaskErrors$TaskException {
    	// Cache lookup comes first. On a miss the style is built and stored, so two threads
    	// missing at once may each build one.
    	TnsCacheKey cacheKey = new TnsCacheKey(tnsInd, styledIconInd, stateIsLayoutOnly, styledIconIsLarge);
    	CmnTrips$TripNameStyle existing = tnsCache.get(cacheKey);
    	if (existing != null)
    		return existing;
    	// May create the base layer and can throw TaskException if it fails to load.
    	CppTts$CppTtBase ttBase = getTtBase(contextWrp);
    	final long ttBasePointer = ttBase.getPointer();
    	Context context = contextWrp.context.getAndroidContext();
    	
    	// The styled icon index resolves to an icon type through the base layer, and the singleton
    	// icon cache supplies the icon.
    	int styledIconType = ttBase.getStyledIconType(styledIconInd);
    	CmnClasses$CmnIcon icon = CppTts$CppIcons.get().getIcon(styledIconType, styledIconIsLarge);
    	// A background shape fills the style's background slot and leaves the icon slot null; any
    	// other icon does the reverse. Size attributes are converted from dp, and text sizes 13
    	// and 17 from sp. The exception is attribute 13, which is treated as dp when
    	// stateIsLayoutOnly is set.
    	boolean isBgIcon = CppTts$CppIcons.get().isBgIcon(styledIconType);
    	// attribute ids >= 65536 are colours
    	CmnTrips$TripNameStyle result = new CmnTrips$TripNameStyle(
    		getTnsAttr(ttBasePointer, tnsInd, 0),

        	isBgIcon ? icon : null,
        	ViewUtils.getPixelsFromDp(context, getTnsAttr(ttBasePointer, tnsInd, 2)), 
        	ViewUtils.getPixelsFromDp(context, getTnsAttr(ttBasePointer, tnsInd, 3)),
			ViewUtils.getPixelsFromDp(context, getTnsAttr(ttBasePointer, tnsInd, 23)), 
        	CppUtils$CppColorUtils.getColorFromCpp(getTnsAttr(ttBasePointer, tnsInd, 65536)),
        	
        	ViewUtils.getPixelsFromDp(context, getTnsAttr(ttBasePointer, tnsInd, 4)), 
        	ViewUtils.getPixelsFromDp(context, getTnsAttr(ttBasePointer, tnsInd, 5)), 
        	ViewUtils.getPixelsFromDp(context, getTnsAttr(ttBasePointer, tnsInd, 6)), 
        	ViewUtils.getPixelsFromDp(context, getTnsAttr(ttBasePointer, tnsInd, 7)), 

        	isBgIcon ? null : icon,
        	ViewUtils.getPixelsFromDp(context, getTnsAttr(ttBasePointer, tnsInd, 9)), 
        	ViewUtils.getPixelsFromDp(context, getTnsAttr(ttBasePointer, tnsInd, 10)), 
        	CppUtils$CppColorUtils.getColorFromCpp(getTnsAttr(ttBasePointer, tnsInd, 65537)),
			getTnsAttr(ttBasePointer, tnsInd, 11), 
			getTnsAttr(ttBasePointer, tnsInd, 12),

			stateIsLayoutOnly ? ViewUtils.getPixelsFromDp(context, getTnsAttr(ttBasePointer, tnsInd, 13)) : 
				ViewUtils.getPixelsFromSp(context, getTnsAttr(ttBasePointer, tnsInd, 13)),
        	CppUtils$CppColorUtils.getColorFromCpp(getTnsAttr(ttBasePointer, tnsInd, 65538)), 
        	getTnsAttr(ttBasePointer, tnsInd, 14), 
        	getTnsAttr(ttBasePointer, tnsInd, 15),
        	getTruncateAt(getTnsAttr(ttBasePointer, tnsInd, 16)), 
        	
        	ViewUtils.getPixelsFromDp(context, getTnsAttr(ttBasePointer, tnsInd, 21)), 
    		ViewUtils.getPixelsFromSp(context, getTnsAttr(ttBasePointer, tnsInd, 17)),
    		CppUtils$CppColorUtils.getColorFromCpp(getTnsAttr(ttBasePointer, tnsInd, 65539)), 
    		getTnsAttr(ttBasePointer, tnsInd, 18), 
    		getTnsAttr(ttBasePointer, tnsInd, 19), 
    		getTruncateAt(getTnsAttr(ttBasePointer, tnsInd, 20)), 
    		
    		CppUtils$CppColorUtils.getColorFromCpp(getTnsAttr(ttBasePointer, tnsInd, 65540)), 
    		getTnsAttr(ttBasePointer, tnsInd, 22)
    	);
    	// Stored under the full four-field key, so a request differing only in size or layout flag
    	// builds a separate style.
    	tnsCache.put(cacheKey, result);
    	return result;
    }

	/**
	 * Same fallback to index 0 as getCurrentLangIndex, but for an explicit abbreviation.
	 */
	public String GetName(String langAbbrev) {
		int langInd = langAbbrevToInd.containsKey(langAbbrev) ? langAbbrevToInd.get(langAbbrev) : 0;
		return CppUtils$CppMStringUtils.getFromCpp(WrpTtDef.getNameMs(ttDef.getPointer()), langInd, true);
	}

	public boolean containsLocPoint(final LocPoint point) {
		// The temporary native point is disposed in finally, so it is freed even if the check
		// throws.
		CppNatObjects$CppNatObj cppPoint = CppUtils$CppLocationUtils.createCppLocPoint(point);
		try {
			return WrpTtDef.getTtContainsLocPoint(ttDef.getPointer(), cppPoint.getPointer());
		} finally {
			cppPoint.dispose();
		}
	}

	public ImmutableSet<String> getPlatformLegends() {
		return platformLegends;
	}

	public String getCrwsCombId() {
		return crwsCombId;
	}
	public String getCrwsCombIdFallback() {
		return crwsCombIdFallback;
	}
	public int getCrwsTrCat() {
		return crwsTrCat;
	}
	public int getCrwsTrSubCat() {
		return crwsTrSubCat;
	}
	public int getRtInfoDepTimeLowerBoundMinutes() {
		return rtInfoDepTimeLowerBoundMinutes;
	}
	public int getRtInfoDepTimeUpperBoundMinutes() {
		return rtInfoDepTimeUpperBoundMinutes;
	}

	/**
	 * Nulling the field lets a later getTtComp rebuild the compiled layer.
	 */
	public void releaseComp() {
		if (ttComp != null) {
    		ttComp.dispose();
    		ttComp = null;
    	}
	}

	/**
	 * Comp goes first because it is built on top of base.
	 */
	public void releaseBaseComp() {
		releaseComp();
    	if (ttBase != null) {
    		ttBase.dispose();
    		ttBase = null;
    	}
	}
    
	@Override
	public void dispose() {
		if (ttDef != null) {
			releaseBaseComp();
			ttDef.dispose();
			ttDef = null;
		}
	}



	/**
	 * The native file-name string is registered with the disposer through addP for the block's
	 * duration.
	 */
	public static boolean checkTimetableCRC(final String fileName) {
		return CppNatObjects$CppDisposer.run(new CppNatObjects$ICppDisposerBlock<Boolean>() {
			@Override
			public Boolean using(CppNatObjects$CppDisposer disposer) {
				return WrpUtility.checkTimetableCRC(disposer.addP(CppUtils$CppStringUtils.create(fileName)));
			}
		});
	}

	public static boolean checkSameHash(final String fileName, final byte[] hash) {
		return CppNatObjects$CppDisposer.run(new CppNatObjects$ICppDisposerBlock<Boolean>() {
			@Override
			public Boolean using(CppNatObjects$CppDisposer disposer) {
				return WrpUtility.checkSameHash(disposer.addP(CppUtils$CppStringUtils.create(fileName)), hash);
			}
		});
	}
}
