/*
 * Pairs a vehicle category id with an on/off flag, serialized as an int followed by a boolean.
 * Instances sort by id, with disabled before enabled for the same id. The default state is
 * enabled, which FjExtParams.isEqualTo relies on to treat a missing category as enabled.
 */
package com.bellenor.tt.transit.android.common;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;

public class FjCommonClasses$VehCatIdWithState extends ApiBase$ApiParcelable implements Comparable<FjCommonClasses$VehCatIdWithState>
	{
		private final int vehCatId;
		private final boolean enabled;

		public FjCommonClasses$VehCatIdWithState(int vehCatId, boolean enabled)
		{
			this.vehCatId = vehCatId;
			this.enabled = enabled;
		}

		@Override
		public void save(ApiDataIO$ApiDataOutput out, int flags)
		{
			out.write(vehCatId);
			out.write(enabled);
		}

		public static final ApiBase$ApiCreator<FjCommonClasses$VehCatIdWithState> CREATOR = new ApiBase$ApiCreator<FjCommonClasses$VehCatIdWithState>() {
			@Override public FjCommonClasses$VehCatIdWithState create(ApiDataIO$ApiDataInput in) { return new FjCommonClasses$VehCatIdWithState(in); }
			@Override public FjCommonClasses$VehCatIdWithState[] newArray(int size) { return new FjCommonClasses$VehCatIdWithState[size]; }
		};

		public FjCommonClasses$VehCatIdWithState(ApiDataIO$ApiDataInput in)
		{
			this.vehCatId = in.readInt();
			this.enabled = in.readBoolean();
		}

		public int getVehCatId() { return vehCatId; }
		public boolean getEnabled() { return enabled; }

		/**
		 * Not cached. For example, (5, true) gives (17·29 + 5)·29 + 1 = 14443.
		 */
		@Override
		public int hashCode()
		{
			int hash = 17;
			hash = hash * 29 + vehCatId;
			hash = hash * 29 + (enabled ? 1 : 0);
			return hash;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			else if (o == null || o instanceof FjCommonClasses$VehCatIdWithState == false)
			{
				return false;
			}
			
			FjCommonClasses$VehCatIdWithState ov = (FjCommonClasses$VehCatIdWithState)o;
			return vehCatId == ov.vehCatId &&
					enabled == ov.enabled;
		}

		/**
		 * Orders by id, then false before true: (3, off) < (3, on) < (4, off).
		 */
		@Override
		public int compareTo(FjCommonClasses$VehCatIdWithState obj)
		{
			if (vehCatId != obj.vehCatId)
				return vehCatId < obj.vehCatId ? -1 : 1;
			else if (enabled != obj.enabled)
				return enabled ? 1 : - 1;
			else
				return 0;
		}

		public boolean hasDefaultValues()
		{
			return enabled == true;
		}
	}
