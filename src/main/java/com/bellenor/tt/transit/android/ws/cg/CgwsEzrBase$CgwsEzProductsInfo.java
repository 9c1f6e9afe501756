/*
 * Collects the product-offer settings from the check-versions reply: a product list, min and max
 * skip seconds, a showing chance, two flag sets, a license-expiring period, button and dialog
 * settings, and a license text. The JSON constructor requires most keys but tolerates a missing
 * ChanceShowingProducts or TextLicense. The ApiDataInput constructor reads older serialized
 * layouts by data app version code and gives defaults to fields those layouts lack, while save
 * always writes the full newest layout. hashCode is cached in _hash, and every field it hashes is
 * final.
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

public class CgwsEzrBase$CgwsEzProductsInfo extends ApiBase$ApiParcelable
{
	public static final ApiBase$ApiCreator<CgwsEzrBase$CgwsEzProductsInfo> CREATOR = new ApiBase$ApiCreator<CgwsEzrBase$CgwsEzProductsInfo>()
	{
		@Override public CgwsEzrBase$CgwsEzProductsInfo create(ApiDataIO$ApiDataInput source) { return new CgwsEzrBase$CgwsEzProductsInfo(source); }
		@Override public CgwsEzrBase$CgwsEzProductsInfo[] newArray(int size) { return new CgwsEzrBase$CgwsEzProductsInfo[size]; }
	};
	/**
	 * Fallback instance: no products, -1 for both skip values, 0 for chance, flags and feature
	 * flags, 32 for the expiring period, the DEFAULT button and dialog, and an empty license text.
	 */
	public static final CgwsEzrBase$CgwsEzProductsInfo DEFAULT = new CgwsEzrBase$CgwsEzProductsInfo(ImmutableList.<CgwsEzrBase$CgwsEzProduct>of(),
			-1, -1, 0, 0, 0 , 32, CgwsEzrBase$CgwsEzGetPremiumBtn.DEFAULT, CgwsEzrBase$CgwsEzProductsDialog.DEFAULT, "");
	
	
	private final ImmutableList<CgwsEzrBase$CgwsEzProduct> products;
	private final int minSkipSeconds;
	private final int maxSkipSeconds;
	private final int chanceShowingProducts;
	private final int flags;
	private final long premLicenseFeatureFlags;
	private final int licenseExpiringPeriod;
	private final CgwsEzrBase$CgwsEzGetPremiumBtn getPremiumBtn;
	private final CgwsEzrBase$CgwsEzProductsDialog productsDialog;
	private final String textLicense;
	/**
	 * Cached hash; HASHCODE_INVALID means it has not been computed yet.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;
	
	
	
	
	public CgwsEzrBase$CgwsEzProductsInfo(ImmutableList<CgwsEzrBase$CgwsEzProduct> products, int minSkipSeconds, int maxSkipSeconds,
			int chanceShowingProducts, int flags, long premLicenseFeatureFlags, int licenseExpiringPeriod,
			CgwsEzrBase$CgwsEzGetPremiumBtn getPremiumBtn, CgwsEzrBase$CgwsEzProductsDialog productsDialog, String textLicense) {
		this.products = products;
		this.minSkipSeconds = minSkipSeconds;
		this.maxSkipSeconds = maxSkipSeconds;
		this.chanceShowingProducts = chanceShowingProducts;
		this.flags = flags;
		this.premLicenseFeatureFlags = premLicenseFeatureFlags;
		this.licenseExpiringPeriod = licenseExpiringPeriod;
		this.getPremiumBtn = getPremiumBtn;
		this.productsDialog = productsDialog;
		this.textLicense = textLicense;
	}
	
	public CgwsEzrBase$CgwsEzProductsInfo(JSONObject content) throws JSONException {
		ImmutableList.Builder<CgwsEzrBase$CgwsEzProduct> productsBuilder = new ImmutableList.Builder<CgwsEzrBase$CgwsEzProduct>();
		// Products is required, and each entry must parse, or the constructor throws.
		JSONArray jProducts = content.getJSONArray("Products");
		for(int i = 0; i < jProducts.length(); i++)
			productsBuilder.add(new CgwsEzrBase$CgwsEzProduct(jProducts.getJSONObject(i)));
		this.products = productsBuilder.build();
		
		this.minSkipSeconds = content.getInt("MinSkipSeconds");
		this.maxSkipSeconds = content.getInt("MaxSkipSeconds");
		// Unlike the other ints, ChanceShowingProducts is optional and defaults to 0.
		this.chanceShowingProducts = content.optInt("ChanceShowingProducts", 0);
		this.flags = content.getInt("Flags");
		// Read as a long so that feature bits above bit 31 are kept.
		this.premLicenseFeatureFlags = content.getLong("PremLicenseFeatureFlags");
		this.licenseExpiringPeriod = content.getInt("LicenseExpiringPeriod");
		this.getPremiumBtn = new CgwsEzrBase$CgwsEzGetPremiumBtn(content.getJSONObject("GetPremiumBtn"));
		this.productsDialog = new CgwsEzrBase$CgwsEzProductsDialog(content.getJSONObject("ProductsDialog"));
		this.textLicense = JSONUtils.optStringNotNull(content, "TextLicense");
	}
	
	public CgwsEzrBase$CgwsEzProductsInfo(ApiDataIO$ApiDataInput source) {
		// There are three layouts: below 53, a leading string, products and the skip values only;
		// from 53 to 58, six more fields from chance through productsDialog; from 59, textLicense
		// as well. For example, data with version code 55 has no leading string to skip, is read
		// through productsDialog, and gets an empty textLicense.
		if (source.getDataAppVersionCode() < 53)
			source.readString(); // older data versions store an extra string that is skipped
		this.products = source.readImmutableList(CgwsEzrBase$CgwsEzProduct.CREATOR);
		this.minSkipSeconds = source.readInt();
		this.maxSkipSeconds = source.readInt();
		if (source.getDataAppVersionCode() < 53) {
			// Fields the old layout lacks take the same values as DEFAULT, including 32 for
			// licenseExpiringPeriod, while the skip values still come from the data.
			this.chanceShowingProducts = 0;
			this.flags = 0;
			this.premLicenseFeatureFlags = 0;
			this.licenseExpiringPeriod = 32;
			this.getPremiumBtn = CgwsEzrBase$CgwsEzGetPremiumBtn.DEFAULT;
			this.productsDialog = CgwsEzrBase$CgwsEzProductsDialog.DEFAULT;
		} else {
			this.chanceShowingProducts = source.readInt();
			this.flags = source.readInt();
			this.premLicenseFeatureFlags = source.readLong();
			this.licenseExpiringPeriod = source.readInt();
			this.getPremiumBtn = source.readObject(CgwsEzrBase$CgwsEzGetPremiumBtn.CREATOR);
			this.productsDialog = source.readObject(CgwsEzrBase$CgwsEzProductsDialog.CREATOR);
		}
		if (source.getDataAppVersionCode() <= 58) {
			this.textLicense = "";
		} else {
			this.textLicense = source.readString();
		}
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput output, int flags) {
		// The newest layout is written with no leading string, in the order the
		// version-59-and-later branch reads it; any field added here has to be appended and read
		// in the same position.
		output.write(products, flags);
		output.write(minSkipSeconds);
		output.write(maxSkipSeconds);
		output.write(chanceShowingProducts);
		output.write(this.flags);
		output.write(premLicenseFeatureFlags);
		output.write(licenseExpiringPeriod);
		output.write(getPremiumBtn, flags);
		output.write(productsDialog, flags);
		output.write(textLicense);
	}
	
	
	
	public ImmutableList<CgwsEzrBase$CgwsEzProduct> getProducts() {
		return products;
	}

	public int getMinSkipSeconds() {
		return minSkipSeconds;
	}

	public int getMaxSkipSeconds() {
		return maxSkipSeconds;
	}

	public int getChanceShowingProducts() {
		return chanceShowingProducts;
	}

	public int getFlags() {
		return flags;
	}

	public long getPremLicenseFeatureFlags() {
		return premLicenseFeatureFlags;
	}

	public int getLicenseExpiringPeriod() {
		return licenseExpiringPeriod;
	}

	public CgwsEzrBase$CgwsEzGetPremiumBtn getGetPremiumBtn() { return getPremiumBtn; }

	public CgwsEzrBase$CgwsEzProductsDialog getProductsDialog() { return productsDialog; }

	public String getTextLicense() { return textLicense; }

	@Override
	public int hashCode() {
		// The hash is computed once and then reused. A computed value equal to HASHCODE_INVALID is
		// stored as HASHCODE_INVALID_REPLACEMENT, so the sentinel never stands for a real hash and
		// the value is not recomputed on every call.
		if (_hash == EqualsUtils.HASHCODE_INVALID) {
			int result = 17;
			result = 29 * result + EqualsUtils.itemsHashCode(products);
			result = 29 * result + minSkipSeconds;
			result = 29 * result + maxSkipSeconds;
			result = 29 * result + chanceShowingProducts;
			result = 29 * result + flags;
			// Folds the long into an int by xoring its high and low halves; for example 1L << 32
			// gives 0x100000001, which casts to 1.
			result = 29 * result + (int) (premLicenseFeatureFlags ^ (premLicenseFeatureFlags >>> 32));
			result = 29 * result + licenseExpiringPeriod;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(getPremiumBtn);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(productsDialog);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(textLicense);
			_hash = result == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : result;
		}
		return _hash;
	}

	@Override
	public boolean equals(Object object) {
		 if (this == object)
			 return true;
		 
		 if (object instanceof CgwsEzrBase$CgwsEzProductsInfo)
		 {
			 CgwsEzrBase$CgwsEzProductsInfo that = (CgwsEzrBase$CgwsEzProductsInfo) object;
			 
			 boolean result = true;
			 // Every field hashed above is also compared here, so equal instances get equal
			 // hashes.
			 result &= EqualsUtils.itemsEqual(products, that.products);
			 result &= minSkipSeconds == that.minSkipSeconds;
			 result &= maxSkipSeconds == that.maxSkipSeconds;
			 result &= chanceShowingProducts == that.chanceShowingProducts;
			 result &= flags == that.flags;
			 result &= premLicenseFeatureFlags == that.premLicenseFeatureFlags;
			 result &= licenseExpiringPeriod == that.licenseExpiringPeriod;
			 result &= EqualsUtils.equalsCheckNull(getPremiumBtn, that.getPremiumBtn);
			 result &= EqualsUtils.equalsCheckNull(productsDialog, that.productsDialog);
			 result &= EqualsUtils.equalsCheckNull(textLicense, that.textLicense);
			 return result;
		 }
		 
		 return false;
	}

	
}
