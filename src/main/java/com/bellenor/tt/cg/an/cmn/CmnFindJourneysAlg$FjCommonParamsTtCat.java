/*
 * Pairs a category id with its algorithm parameters and serialises both. Reading rebuilds the
 * parameters from three stored durations for data with an app version code below 38, and reads the
 * full parameter object otherwise. Ordering uses the id alone.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;

public class CmnFindJourneysAlg$FjCommonParamsTtCat extends ApiBase$ApiParcelable implements Comparable<CmnFindJourneysAlg$FjCommonParamsTtCat> {
	private final int ttCatId;
	private final CmnFindJourneysAlg$FjAlgParams ttAlgParams;

	public CmnFindJourneysAlg$FjCommonParamsTtCat(int ttCatId, CmnFindJourneysAlg$FjAlgParams ttAlgParams) {
		this.ttCatId = ttCatId;
		this.ttAlgParams = ttAlgParams;
	}

	public CmnFindJourneysAlg$FjCommonParamsTtCat(ApiDataIO$ApiDataInput in) {
		ttCatId = in.readInt();
		// The older layout stores only three durations. They are rebuilt through createForTt with
		// every flag false, so negative durations leave their slots at -1.
		if (in.getDataAppVersionCode() < 38) {
			ttAlgParams = CmnFindJourneysAlg$FjAlgParams.createForTt(
					in.readDuration(),
					in.readDuration(),
					in.readDuration(),
					false,
					false,
					false,
					false,
					false);
		} else {
			ttAlgParams = in.readObject(CmnFindJourneysAlg$FjAlgParams.CREATOR);
		}
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags) {
		// Always writes the newer layout: the id followed by the full parameter object.
		out.write(ttCatId);
		out.write(ttAlgParams, flags);
	}

	public int getTtCatId() { return ttCatId; }

	public CmnFindJourneysAlg$FjAlgParams getTtAlgParams() { return ttAlgParams; }

	public static final ApiBase$ApiCreator<CmnFindJourneysAlg$FjCommonParamsTtCat> CREATOR = new ApiBase$ApiCreator<CmnFindJourneysAlg$FjCommonParamsTtCat>() {
		@Override
		public CmnFindJourneysAlg$FjCommonParamsTtCat create(ApiDataIO$ApiDataInput in) { return new CmnFindJourneysAlg$FjCommonParamsTtCat(in); }

		@Override
		public CmnFindJourneysAlg$FjCommonParamsTtCat[] newArray(int size) { return new CmnFindJourneysAlg$FjCommonParamsTtCat[size]; }
	};

	@Override
	public int hashCode() {
		// Combines the id and the parameters hash with the same 17/29 scheme as the other classes.
		int hash = 17*29 + ttCatId;
		hash = 29*hash + EqualsUtils.hashCodeCheckNull(ttAlgParams);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof CmnFindJourneysAlg$FjCommonParamsTtCat)) return false;
		final CmnFindJourneysAlg$FjCommonParamsTtCat other = (CmnFindJourneysAlg$FjCommonParamsTtCat) obj;
		return !(other == null || ttCatId != other.ttCatId || !EqualsUtils.equalsCheckNull(ttAlgParams, other.ttAlgParams));
	}

	@Override
	public int compareTo(CmnFindJourneysAlg$FjCommonParamsTtCat obj) {
		// Compares only ttCatId, so two instances with the same id but different parameters
		// compare as 0 while equals returns false.
		return ttCatId != obj.ttCatId ? (ttCatId < obj.ttCatId ? -1 : 1) : 0;
	}
}
