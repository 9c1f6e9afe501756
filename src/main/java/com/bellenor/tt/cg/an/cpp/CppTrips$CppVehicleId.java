/*
 * Serializable key for a vehicle, made of a timetable ident and a vehicle ID held in a long. save
 * and the stream constructor must keep the same order, string then long. Equality and hashing use
 * both fields, and a null ident is allowed.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnTrips$IVehicleId;

public class CppTrips$CppVehicleId extends ApiBase$ApiParcelable implements CmnTrips$IVehicleId {
	public static final ApiBase$ApiCreator<CppTrips$CppVehicleId> CREATOR = new ApiBase$ApiCreator<CppTrips$CppVehicleId>() {
		@Override
		public CppTrips$CppVehicleId create(ApiDataIO$ApiDataInput in) {
			return new CppTrips$CppVehicleId(in);
		}
		@Override
		public CppTrips$CppVehicleId[] newArray(int size) {
			return new CppTrips$CppVehicleId[size];
		}
	};

	private final String ttIdent;
	private final long vehId;

	public CppTrips$CppVehicleId(String ttIdent, long vehId) {
		this.ttIdent = ttIdent;
		this.vehId = vehId;
	}
	public CppTrips$CppVehicleId(ApiDataIO$ApiDataInput in) {
		this.ttIdent = in.readString();
		this.vehId = in.readLong();
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags) {
		out.write(ttIdent);
		out.write(vehId);
	}

	@Override
	public String getTtIdent() {
		return ttIdent;
	}

	@Override
	public long getVehId() {
		return vehId;
	}

	@Override
	public int hashCode() {
		int hash = 17;
		hash = 29 * hash + EqualsUtils.hashCodeCheckNull(this.ttIdent);
		// Folds the 64-bit ID into 32 bits by XOR of its two halves. For IDs up to 4294967295 the
		// high half is zero, so the low 32 bits pass through unchanged.
		hash = 29 * hash + (int)(this.vehId ^ (this.vehId >>> 32));
		return hash;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof CppTrips$CppVehicleId))
			return false;

		CppTrips$CppVehicleId other = (CppTrips$CppVehicleId) obj;
		if (other == null)
			return false;

		return EqualsUtils.equalsCheckNull(this.ttIdent, other.ttIdent)
				&& this.vehId == other.vehId;
	}
}
