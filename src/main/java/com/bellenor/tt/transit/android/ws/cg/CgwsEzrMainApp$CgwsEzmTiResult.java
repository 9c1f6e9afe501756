/*
 * Holds the reply to a CgwsEzmTiParam request: sections of combinations, a licence value, products
 * info and a key string. It is built from the JSON reply, from serialized input, or directly as an
 * error. The payload fields are filled only when the base class reports a valid result; otherwise
 * they are null or 0, and in that case save writes nothing beyond the base data. generateAllEzTts
 * flattens the sections into one list of tts, and hashCode and equals compare the payload fields
 * only.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.JSONUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses$CmnIcon;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsEzrMainApp$CgwsEzmTiResult extends CgwsBase$CgwsResult<CgwsEzrMainApp$CgwsEzmTiParam> implements CgwsEzrBase$ICgwsEzTiResult {

    public static final ApiBase$ApiCreator<CgwsEzrMainApp$CgwsEzmTiResult> CREATOR = new ApiBase$ApiCreator<CgwsEzrMainApp$CgwsEzmTiResult>() {
        public CgwsEzrMainApp$CgwsEzmTiResult create(ApiDataIO$ApiDataInput dataInput) { return new CgwsEzrMainApp$CgwsEzmTiResult(dataInput); }
        public CgwsEzrMainApp$CgwsEzmTiResult[] newArray(int size) { return new CgwsEzrMainApp$CgwsEzmTiResult[size]; }
    };


    private final int licenseTo;
    private final CgwsEzrBase$CgwsEzProductsInfo productsInfo;

    private final ImmutableList<CgwsEzrMainApp$CgwsEzmTtSection> ttSections;

	private final String googleAPIKey;

	// cache
	private int _hash = EqualsUtils.HASHCODE_INVALID;




    public CgwsEzrMainApp$CgwsEzmTiResult(CgwsEzrMainApp$CgwsEzmTiParam param, TaskErrors$ITaskError taskError, ImmutableList<CgwsEzrMainApp$CgwsEzmTtSection> ttSections,
						   int licenseTo, CgwsEzrBase$CgwsEzProductsInfo productsInfo, String googleAPIKey) {
        super(param, taskError);
        this.ttSections = ttSections;
		this.licenseTo = licenseTo;
        this.productsInfo = productsInfo;
		this.googleAPIKey = googleAPIKey;
    }

	/**
	 * Each element of TtSections becomes one section, in array order. getJSONObject throws
	 * JSONException if an element is not an object, and that aborts the whole result. optInt gives
	 * 0 when LicenseTo is absent.
	 */
	public CgwsEzrMainApp$CgwsEzmTiResult(CgwsBase$ICgwsContext wsContext, TaskInterfaces$ITask task, CgwsEzrMainApp$CgwsEzmTiParam param, JSONObject json) throws JSONException {
		super(param, task, wsContext, json);

		if (isValidResult()) {
            ImmutableList.Builder<CgwsEzrMainApp$CgwsEzmTtSection> builder = new ImmutableList.Builder<>();
			JSONArray ttSectionsJson = JSONUtils.optJSONArraytNotNull(json, "TtSections");
			for (int i = 0; i < ttSectionsJson.length(); i++) {
				builder.add(new CgwsEzrMainApp$CgwsEzmTtSection(ttSectionsJson.getJSONObject(i)));
			}
			ttSections = builder.build();
			licenseTo = json.optInt("LicenseTo");
            productsInfo = new CgwsEzrBase$CgwsEzProductsInfo(JSONUtils.optJSONObjectNotNull(json, "ProductsInfo"));
			googleAPIKey = JSONUtils.optStringNotNull(json, "GoogleAPIKey");

		} else {
			ttSections = null;
			licenseTo = 0;
            productsInfo = null;
			googleAPIKey = null;
		}
	}

	/**
	 * Must read in the same order save writes: base data, then sections, licence value, products
	 * info and key. An invalid result carries nothing after the base data.
	 */
	public CgwsEzrMainApp$CgwsEzmTiResult(ApiDataIO$ApiDataInput dataInput) {
		super(dataInput, CgwsEzrMainApp$CgwsEzmTiParam.CREATOR);

		if (isValidResult()) {
            ttSections = dataInput.readImmutableList(CgwsEzrMainApp$CgwsEzmTtSection.CREATOR);
			licenseTo = dataInput.readInt();
            productsInfo = dataInput.readObject(CgwsEzrBase$CgwsEzProductsInfo.CREATOR);
			googleAPIKey = dataInput.readString();

		} else {
			ttSections = null;
			licenseTo = 0;
            productsInfo = null;
			googleAPIKey = null;
		}
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput dataOutput, int flags) {
		super.save(dataOutput, flags);

		if (isValidResult()) {
            dataOutput.write(ttSections, flags);
			dataOutput.write(licenseTo);
            dataOutput.write(productsInfo, flags);
			dataOutput.write(googleAPIKey);
		}
	}

    @Override
    public int getCombinationsVersion() {
        return 0;
    }

	public int getLicenseTo() { return licenseTo; }
	public CgwsEzrBase$CgwsEzProductsInfo getProductsInfo() { return productsInfo; }

    /**
     * There is no online info at this level; each combination keeps its own title and link.
     */
    @Override
    public String getOnlineInfoTitle() {
        return "";
    }

    @Override
    public String getOnlineInfoLink() {
        return "";
    }

    @Override
    public ImmutableList<CgwsEzrBase$CgwsEzTt> generateAllEzTts() {
        ImmutableList.Builder<CgwsEzrBase$CgwsEzTt> builder = ImmutableList.builder();
        for(CgwsEzrMainApp$CgwsEzmTtSection section : ttSections) {
            for(CgwsEzrMainApp$CgwsEzmTtComb comb : section.getTtCombs()) {
                builder.addAll(comb.getTts());
            }
        }
        return builder.build();
    }

    @Override
    public boolean isCacheableResult() { return false; }

    @Override
    public String getGoogleAPIKey() { return googleAPIKey; }

	@Override
	public CgwsTtBase$CgwsTtToLoad getTtToLoad() {
		return CgwsTtBase$CgwsTtToLoad.DEFAULT;
	}

	@Override
	public List<? extends CgwsTtBase$ICgwsCombNode> getCombNodes() {
		return ImmutableList.of();
	}

	@Override
	public ImmutableList<CmnClasses$CmnIcon> getCombNodeIcons() {
		return ImmutableList.of();
	}

	@Override
	public int hashCode() {
		// Computed once and cached, which holds because every field it uses is final. A result
		// equal to the sentinel is swapped for HASHCODE_INVALID_REPLACEMENT so the cache is not
		// recomputed on every call.
		if (_hash == EqualsUtils.HASHCODE_INVALID) {
			int hash = 17;
			hash = hash * 29 + EqualsUtils.itemsHashCode(ttSections);
			hash = hash * 29 + licenseTo;
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(productsInfo);
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(googleAPIKey);
			_hash = hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hash;
		}
		return _hash;
	}

	/**
	 * Compares only the four payload fields, matching hashCode. Two results with different
	 * parameters or errors but the same payload therefore count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof CgwsEzrMainApp$CgwsEzmTiResult))
			return false;

		CgwsEzrMainApp$CgwsEzmTiResult other = (CgwsEzrMainApp$CgwsEzmTiResult)obj;
		if (other == null
				|| !EqualsUtils.itemsEqual(ttSections, other.ttSections)
				|| licenseTo != other.licenseTo
                || !EqualsUtils.equalsCheckNull(productsInfo, other.productsInfo)
				|| !EqualsUtils.equalsCheckNull(googleAPIKey, other.googleAPIKey))
			return false;
		return true;
	}

}
