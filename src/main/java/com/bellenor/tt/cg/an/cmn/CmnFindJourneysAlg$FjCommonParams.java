/*
 * Immutable bundle of journey-search inputs: the path of place lists, start time, arrival flag,
 * forbidden vehicle categories, group and per-category algorithm parameters, current location and
 * two flags. It serialises every field in a fixed order and reads them back in that same order.
 * Equality and a lazily cached hash compare every field. The clone methods rebuild an instance
 * through the main constructor with a few fields swapped.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public class CmnFindJourneysAlg$FjCommonParams extends ApiBase$ApiParcelable {
	/**
	 * Ordered list of place lists. cloneWithSwitchedDir reverses this order.
	 */
	private final ImmutableList<CmnFindJourneysAlg$FjPlaceList> path;
	private final DateTime startDateTime;
	private final int usableJourneysStartTimeOffset;
	private final boolean byArrival;
	private final ImmutableList<Integer> forbiddenVehCatIds;
	private final CmnFindJourneysAlg$FjAlgParams groupAlgParams;
	private final ImmutableList<CmnFindJourneysAlg$FjCommonParamsTtCat> paramsTtCats;
	private final LocPoint currentLocPoint;
	private final boolean ignoreLicense;
	private final boolean loadSiblings;
	
	/**
	 * Lazily computed hash cache. It is valid because every field is final.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;
	
	public CmnFindJourneysAlg$FjCommonParams(ImmutableList<CmnFindJourneysAlg$FjPlaceList> path, DateTime startDateTime, int usableJourneysStartTimeOffset, boolean byArrival, ImmutableList<Integer> forbiddenVehCatIds,
			CmnFindJourneysAlg$FjAlgParams groupAlgParams, ImmutableList<CmnFindJourneysAlg$FjCommonParamsTtCat> paramsTtCats, LocPoint currentLocPoint, boolean ignoreLicense, boolean loadSiblings) {
		this.path = path;
		// Only this constructor rounds the start time to the minute. The stream constructor keeps
		// whatever value was read, and the clone methods pass back through this rounding.
		this.startDateTime = CmnUtils$CmnDateTimeUtils.roundToMinute(startDateTime);
		this.usableJourneysStartTimeOffset = usableJourneysStartTimeOffset;
		this.byArrival = byArrival;
		this.forbiddenVehCatIds = forbiddenVehCatIds;
		this.groupAlgParams = groupAlgParams;
		this.paramsTtCats = paramsTtCats;
		this.currentLocPoint = currentLocPoint;
		this.ignoreLicense = ignoreLicense;
		this.loadSiblings = loadSiblings;
	}
	
	/**
	 * Fields must be read in exactly the order save writes them. Moving or adding a field on one
	 * side without the other shifts every later read.
	 */
	public CmnFindJourneysAlg$FjCommonParams(ApiDataIO$ApiDataInput in) {
		path = in.readImmutableList(CmnFindJourneysAlg$FjPlaceList.CREATOR);
		
		startDateTime = in.readDateTime();
		usableJourneysStartTimeOffset = in.readInt();
		byArrival = in.readBoolean();
		forbiddenVehCatIds = in.readIntegers();
		// Paired with out.write(groupAlgParams, flags) in save, so the nested object is restored
		// through its own CREATOR.
		groupAlgParams = in.readObject(CmnFindJourneysAlg$FjAlgParams.CREATOR);
		paramsTtCats = in.readImmutableList(CmnFindJourneysAlg$FjCommonParamsTtCat.CREATOR);
		currentLocPoint = in.readObject(LocPoint.CREATOR);
        ignoreLicense = in.readBoolean();
        loadSiblings = in.readBoolean();
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags) {
		// Write order here defines the stream format that the input constructor expects.
		out.write(path, flags);
		out.write(startDateTime);

		out.write(usableJourneysStartTimeOffset);
		out.write(byArrival);
		out.writeIntegers(forbiddenVehCatIds);
		out.write(groupAlgParams, flags);
		out.write(paramsTtCats, flags);
		out.write(currentLocPoint, flags);
		out.write(ignoreLicense);
		out.write(loadSiblings);
	}
	
	public ImmutableList<CmnFindJourneysAlg$FjPlaceList> getPath() { return path; }
	
	public DateTime getStartDateTime() { return startDateTime; }

	public int getUsableJourneysStartTimeOffset() { return usableJourneysStartTimeOffset; }

	public boolean getByArrival() { return byArrival; }
	
	public ImmutableList<Integer> getForbiddenVehCatIds() { return forbiddenVehCatIds; }
	
	public CmnFindJourneysAlg$FjAlgParams getGroupAlgParams() { return groupAlgParams; }
	
	public ImmutableList<CmnFindJourneysAlg$FjCommonParamsTtCat> getParamsTtCats() { return paramsTtCats; }
	
	public LocPoint getCurrentLocPoint() { return currentLocPoint; }

    public boolean getIgnoreLicense() { return ignoreLicense; }

	public boolean getLoadSiblings() { return loadSiblings; }

	public static final ApiBase$ApiCreator<CmnFindJourneysAlg$FjCommonParams> CREATOR = new ApiBase$ApiCreator<CmnFindJourneysAlg$FjCommonParams>() {
		@Override
		public CmnFindJourneysAlg$FjCommonParams create(ApiDataIO$ApiDataInput in) { return new CmnFindJourneysAlg$FjCommonParams(in); }

		@Override
		public CmnFindJourneysAlg$FjCommonParams[] newArray(int size) { return new CmnFindJourneysAlg$FjCommonParams[size]; }
	};

	@Override
	public int hashCode() {
		// Each field is folded in with multiplier 29, covering the same fields equals compares. A
		// result equal to the sentinel is replaced so the cache still counts as filled.
		if (_hash == EqualsUtils.HASHCODE_INVALID) {
			int hash = 17*29 + EqualsUtils.itemsHashCode(path);

			hash = 29*hash + EqualsUtils.hashCodeCheckNull(startDateTime);
			hash = 29*hash + usableJourneysStartTimeOffset;
			hash = 29*hash + (byArrival ? 1 : 0);
			hash = 29*hash + EqualsUtils.itemsHashCode(forbiddenVehCatIds);
			hash = 29*hash + EqualsUtils.hashCodeCheckNull(groupAlgParams);
			hash = 29*hash + EqualsUtils.itemsHashCode(paramsTtCats);
			hash = 29*hash + EqualsUtils.hashCodeCheckNull(currentLocPoint);
			hash = 29*hash + (ignoreLicense ? 1 : 0);
            hash = 29*hash + (loadSiblings ? 1 : 0);

			_hash = (hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hash);
		}
		return _hash; 
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof CmnFindJourneysAlg$FjCommonParams)) return false;

		final CmnFindJourneysAlg$FjCommonParams other = (CmnFindJourneysAlg$FjCommonParams)obj;
		// Compares every field that hashCode uses, which keeps equal instances hashing alike.
		return !(other == null || 
				!EqualsUtils.itemsEqual(this.path, other.path) ||
				!EqualsUtils.equalsCheckNull(this.startDateTime, other.startDateTime) ||
				usableJourneysStartTimeOffset != other.usableJourneysStartTimeOffset ||
				byArrival != other.byArrival ||
				!EqualsUtils.itemsEqual(forbiddenVehCatIds, other.forbiddenVehCatIds) ||
				!EqualsUtils.equalsCheckNull(groupAlgParams, other.groupAlgParams) ||
				!EqualsUtils.itemsEqual(paramsTtCats, other.paramsTtCats) ||
				!EqualsUtils.equalsCheckNull(currentLocPoint, other.currentLocPoint) ||
				ignoreLicense != other.ignoreLicense ||
				loadSiblings != other.loadSiblings);
	}

    /**
     * Only ignoreLicense differs. The start time goes through the rounding constructor again,
     * which leaves an already rounded value in place.
     */
    public CmnFindJourneysAlg$FjCommonParams cloneWithIgnoreLicense(boolean ignoreLicense) {
        return new CmnFindJourneysAlg$FjCommonParams(path, startDateTime, usableJourneysStartTimeOffset, byArrival, forbiddenVehCatIds, groupAlgParams, paramsTtCats, currentLocPoint, ignoreLicense, loadSiblings);
    }

    /**
     * The new start time is rounded to the minute by the constructor, so callers may pass
     * unrounded times.
     */
    public CmnFindJourneysAlg$FjCommonParams cloneWithDiffTimeAndByArrival(DateTime startDateTime, int usableJourneysStartTimeOffset, boolean byArrival) {
        return new CmnFindJourneysAlg$FjCommonParams(path, startDateTime, usableJourneysStartTimeOffset, byArrival, forbiddenVehCatIds, groupAlgParams, paramsTtCats, currentLocPoint, ignoreLicense, loadSiblings);
    }

	/**
	 * Example: a path [A,B,C] becomes [C,B,A]. byArrival, the time and all other fields are kept
	 * unchanged.
	 */
	public CmnFindJourneysAlg$FjCommonParams cloneWithSwitchedDir() {
		ImmutableList.Builder<CmnFindJourneysAlg$FjPlaceList> pathClone = ImmutableList.builder();
		for (int i = path.size()-1; i >= 0; i--) pathClone.add(path.get(i));
		return new CmnFindJourneysAlg$FjCommonParams(pathClone.build(), startDateTime, usableJourneysStartTimeOffset, byArrival, forbiddenVehCatIds, groupAlgParams, paramsTtCats, currentLocPoint, ignoreLicense, loadSiblings);
	}
}
