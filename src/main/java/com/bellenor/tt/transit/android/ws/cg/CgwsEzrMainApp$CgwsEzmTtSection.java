/*
 * A named group of combinations, the level between the result and its combinations. It is parsed
 * from a JSON object, where each element of TtCombs becomes one combination in array order. It can
 * also be read from serialized input in the order save writes it: name, then combinations.
 * hashCode is cached and, together with equals, uses the name and the combination list.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.JSONUtils;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsEzrMainApp$CgwsEzmTtSection extends ApiBase$ApiParcelable {

    public static final ApiBase$ApiCreator<CgwsEzrMainApp$CgwsEzmTtSection> CREATOR = new ApiBase$ApiCreator<CgwsEzrMainApp$CgwsEzmTtSection>() {
        public CgwsEzrMainApp$CgwsEzmTtSection create(ApiDataIO$ApiDataInput dataInput) { return new CgwsEzrMainApp$CgwsEzmTtSection(dataInput); }
        public CgwsEzrMainApp$CgwsEzmTtSection[] newArray(int size) { return new CgwsEzrMainApp$CgwsEzmTtSection[size]; }
    };

    private final String name;
    private final ImmutableList<CgwsEzrMainApp$CgwsEzmTtComb> ttCombs;

    // cache
    private int _hash = EqualsUtils.HASHCODE_INVALID;


	public CgwsEzrMainApp$CgwsEzmTtSection(JSONObject json) throws JSONException {
        name = JSONUtils.optStringNotNull(json, "Name");

        ImmutableList.Builder<CgwsEzrMainApp$CgwsEzmTtComb> builder = new ImmutableList.Builder<>();
		// A JSONException from any single combination, for example a missing OnlineInfoTitle or a
		// non-object element, propagates out and aborts this section and the result that contains
		// it.
		JSONArray ttCombsJson = JSONUtils.optJSONArraytNotNull(json, "TtCombs");
		for (int i = 0; i < ttCombsJson.length(); i++) {
			builder.add(new CgwsEzrMainApp$CgwsEzmTtComb(ttCombsJson.getJSONObject(i)));
		}
		ttCombs = builder.build();
	}

	/**
	 * Reads the name before the combinations, matching save; CgwsEzmTtComb.CREATOR rebuilds each
	 * combination in its own field order.
	 */
	public CgwsEzrMainApp$CgwsEzmTtSection(ApiDataIO$ApiDataInput dataInput) {
        name    = dataInput.readString();
        ttCombs = dataInput.readImmutableList(CgwsEzrMainApp$CgwsEzmTtComb.CREATOR);
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput dataOutput, int flags) {
        dataOutput.write(name);
        dataOutput.write(ttCombs, flags);
    }

    public ImmutableList<CgwsEzrMainApp$CgwsEzmTtComb> getTtCombs() { return ttCombs; }

	@Override
	public int hashCode() {
		// Hashes the name first, then the combinations, starting from 17 and multiplying by 29 per
		// field. A value equal to the sentinel is swapped for the replacement so the cache stays
		// set.
		if (_hash == EqualsUtils.HASHCODE_INVALID) {
			int hash = 17;
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(name);
			hash = hash * 29 + EqualsUtils.itemsHashCode(ttCombs);
			_hash = hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hash;
		}
		return _hash;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof CgwsEzrMainApp$CgwsEzmTtSection))
			return false;

		CgwsEzrMainApp$CgwsEzmTtSection other = (CgwsEzrMainApp$CgwsEzmTtSection)obj;
		if (other == null
                || !EqualsUtils.equalsCheckNull(name, other.name)
                || !EqualsUtils.itemsEqual(ttCombs, other.ttCombs))
			return false;
		return true;
	}
}
