/*
 * One combination of tts with an identifier, a name, a location, and an online info title and
 * link. It is built from a JSON object or from serialized input, and save writes it back in the
 * same field order. hashCode is cached and, together with equals, covers all six fields.
 */
package com.bellenor.tt.transit.android.ws.cg;

import android.text.TextUtils;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.JSONUtils;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsEzrMainApp$CgwsEzmTtComb extends ApiBase$ApiParcelable {

    public static final ApiBase$ApiCreator<CgwsEzrMainApp$CgwsEzmTtComb> CREATOR = new ApiBase$ApiCreator<CgwsEzrMainApp$CgwsEzmTtComb>() {
        public CgwsEzrMainApp$CgwsEzmTtComb create(ApiDataIO$ApiDataInput dataInput) { return new CgwsEzrMainApp$CgwsEzmTtComb(dataInput); }
        public CgwsEzrMainApp$CgwsEzmTtComb[] newArray(int size) { return new CgwsEzrMainApp$CgwsEzmTtComb[size]; }
    };

    private final ImmutableList<CgwsEzrBase$CgwsEzTt> tts;
    private final String combId;
    private final String name;
    private final LocPoint locPoint;
    private final String onlineInfoTitle;
    private final String onlineInfoLink;

    // cache
    private int _hash = EqualsUtils.HASHCODE_INVALID;


	public CgwsEzrMainApp$CgwsEzmTtComb(JSONObject json) throws JSONException {
        ImmutableList.Builder<CgwsEzrBase$CgwsEzTt> builder = new ImmutableList.Builder<>();
		JSONArray ttsJson = JSONUtils.optJSONArraytNotNull(json, "Tts");
		for (int i = 0; i < ttsJson.length(); i++) {
			builder.add(new CgwsEzrBase$CgwsEzTt(ttsJson.getJSONObject(i)));
		}
		tts = builder.build();
        String combId = JSONUtils.optStringNotNull(json, "combId");
        // An empty or absent combId falls back to the ident of the first tt. A JSON object without
        // combId must therefore have at least one entry in Tts, or get(0) throws
        // IndexOutOfBoundsException. The key is "combId" with a lower-case first letter, unlike
        // the other keys, and JSON keys are case-sensitive.
        this.combId = TextUtils.isEmpty(combId) ? tts.get(0).getIdent() : combId;
        name = JSONUtils.optStringNotNull(json, "Name");

        // optInt gives 0 for an absent key, and a pair of zeros is taken as no location. LatE6 0
        // and LngE6 0 give LocPoint.INVALID, while LatE6 0 with any non-zero LngE6 still builds a
        // point.
        int locPointLat = json.optInt("LatE6");
        int locPointLng = json.optInt("LngE6");
        if(locPointLat == 0 && locPointLng == 0)
            locPoint = LocPoint.INVALID;
        else
            locPoint = new LocPoint(locPointLat, locPointLng);

        // Unlike the opt reads above, getString throws JSONException when the key is missing, so
        // both online info keys are required in every combination.
        onlineInfoTitle = json.getString("OnlineInfoTitle");
        onlineInfoLink = json.getString("OnlineInfoLink");
    }

	/**
	 * Reads the six fields in exactly the order save writes them; reordering either side corrupts
	 * every later field.
	 */
	public CgwsEzrMainApp$CgwsEzmTtComb(ApiDataIO$ApiDataInput dataInput) {
        tts          = dataInput.readImmutableList(CgwsEzrBase$CgwsEzTt.CREATOR);
        combId          = dataInput.readString();
        name            = dataInput.readString();
        locPoint        = dataInput.readObject(LocPoint.CREATOR);
        onlineInfoTitle = dataInput.readString();
        onlineInfoLink  = dataInput.readString();
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput dataOutput, int flags) {
        dataOutput.write(tts, flags);
        dataOutput.write(combId);
        dataOutput.write(name);
        dataOutput.write(locPoint, flags);
        dataOutput.write(onlineInfoTitle);
        dataOutput.write(onlineInfoLink);
	}

    public ImmutableList<CgwsEzrBase$CgwsEzTt> getTts() { return tts; }


	@Override
	public int hashCode() {
		// Computed once and cached, which holds because all fields are final. A hash equal to the
		// sentinel is replaced so it is not recomputed on each call.
		if (_hash == EqualsUtils.HASHCODE_INVALID) {
			int hash = 17;
			hash = hash * 29 + EqualsUtils.itemsHashCode(tts);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(combId);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(name);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(locPoint);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(onlineInfoTitle);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(onlineInfoLink);
			_hash = hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hash;
		}
		return _hash;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof CgwsEzrMainApp$CgwsEzmTtComb))
			return false;

		CgwsEzrMainApp$CgwsEzmTtComb other = (CgwsEzrMainApp$CgwsEzmTtComb)obj;
		if (other == null
                || !EqualsUtils.itemsEqual(tts, other.tts)
                || !EqualsUtils.equalsCheckNull(combId, other.combId)
                || !EqualsUtils.equalsCheckNull(name, other.name)
                || !EqualsUtils.equalsCheckNull(locPoint, other.locPoint)
                || !EqualsUtils.equalsCheckNull(onlineInfoTitle, other.onlineInfoTitle)
                || !EqualsUtils.equalsCheckNull(onlineInfoLink, other.onlineInfoLink))
			return false;
		return true;
	}
}
