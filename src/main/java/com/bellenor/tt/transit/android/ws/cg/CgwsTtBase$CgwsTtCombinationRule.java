/*
 * A value type that pairs a rule string with an ident and can be written to and rebuilt from the
 * library's data stream. save writes the rule string and then the ident, and the stream
 * constructor reads them back in that same order, so the two must change together. Equality and
 * hashing use both fields, and either field may be null.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;

public class CgwsTtBase$CgwsTtCombinationRule extends ApiBase$ApiParcelable
{
	private final String ruleString, ident;

	/**
	 * The write order must match the read order in the stream constructor, or the fields come back
	 * swapped.
	 */
	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags) 
	{
		out.write(ruleString);
		out.write(ident);
	}

	public static final ApiBase$ApiCreator<CgwsTtBase$CgwsTtCombinationRule> CREATOR = new ApiBase$ApiCreator<CgwsTtBase$CgwsTtCombinationRule>()
	{
		public CgwsTtBase$CgwsTtCombinationRule create(ApiDataIO$ApiDataInput in)
		{
			return new CgwsTtBase$CgwsTtCombinationRule(in);
		}
		public CgwsTtBase$CgwsTtCombinationRule[] newArray(int size)
		{
			return new CgwsTtBase$CgwsTtCombinationRule[size];
		}
	};

	public CgwsTtBase$CgwsTtCombinationRule(ApiDataIO$ApiDataInput in)
	{		
		ruleString = in.readString();
		ident = in.readString();
	}

	public String getRuleString(){return ruleString;}
	public String getIdent(){return ident;}

	@Override public int hashCode()
	{
		// The hash is built as 29 times the running value plus each field's null-tolerant hash,
		// starting from 17, which keeps it consistent with equals.
		int hash = 17;
		hash = 29 * hash + EqualsUtils.hashCodeCheckNull(ruleString);
		hash = 29 * hash + EqualsUtils.hashCodeCheckNull(ident);
		return hash;
	}

	@Override public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		else if (!(obj instanceof CgwsTtBase$CgwsTtCombinationRule))
			return false;
		else
		{
			CgwsTtBase$CgwsTtCombinationRule other = (CgwsTtBase$CgwsTtCombinationRule)obj;
			if (other == null)
				return false;

			if (!EqualsUtils.equalsCheckNull(ruleString, other.ruleString))
				return false;
			if (!EqualsUtils.equalsCheckNull(ident, other.ident))
				return false;
			
			return true;
		}
	}

}
