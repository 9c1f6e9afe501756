/*
 * A parcelable group id that pairs a combination id string with a normal group id. Equality and
 * hashing use both fields. Most group-id queries delegate to the wrapped normal id. The title
 * comes from the global context's name lookup for the combination id, the subtitle is always
 * empty, and the icon is a fixed drawable. When the available infos change, the object survives
 * only if every ident of the wrapped id is still present.
 */
package com.bellenor.tt.transit.android.common;

import android.graphics.drawable.Drawable;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.app.cmn.R$drawable;
import com.bellenor.tt.cg.an.cmn.CmnClasses$GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TtInfo;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

public class TtClasses$EzmGroupTtCombId extends ApiBase$ApiParcelable implements CmnClasses$IGroupId {
	public static final ApiBase$ApiCreator<TtClasses$EzmGroupTtCombId> CREATOR = new ApiBase$ApiCreator<TtClasses$EzmGroupTtCombId>() {
		@Override public TtClasses$EzmGroupTtCombId create(ApiDataIO$ApiDataInput in) { return new TtClasses$EzmGroupTtCombId(in); }
		@Override public TtClasses$EzmGroupTtCombId[] newArray(int size) { return new TtClasses$EzmGroupTtCombId[size]; }
	};
	
	
	private final String combId;
	private final CmnClasses$GroupIdNormal groupIdNormal;
	
	
	/**
	 * Fields are read in the same order save writes them: combId first, then the normal group id.
	 * Changing one order without the other breaks reading of stored data.
	 */
	public TtClasses$EzmGroupTtCombId(ApiDataIO$ApiDataInput in) {
		combId = in.readString();
		groupIdNormal = in.readObject(CmnClasses$GroupIdNormal.CREATOR);
	}
	@Override public void save(ApiDataIO$ApiDataOutput out, int flags) {
		out.write(combId);
		out.write(groupIdNormal, flags);
	}
	
	@Override
	public int hashCode() {
		// Both fields feed the hash, the same two fields equals compares, so equal ids produce
		// equal hashes.
		int hash = 17;
		hash = 29*hash + EqualsUtils.hashCodeCheckNull(combId);
		hash = 29*hash + EqualsUtils.hashCodeCheckNull(groupIdNormal);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof TtClasses$EzmGroupTtCombId)) return false;
		TtClasses$EzmGroupTtCombId other = (TtClasses$EzmGroupTtCombId) obj;
		if (other == null) return false;
		
		return EqualsUtils.equalsCheckNull(combId, other.combId)
			&& EqualsUtils.equalsCheckNull(groupIdNormal, other.groupIdNormal);
	}
	
	
	@Override
	public CmnClasses$GroupIdNormal getGroupIdNormal(ImmutableList<String> ttStatusIdentsToLoad) {
		return groupIdNormal;
	}
	@Override
	public ImmutableList<String> generateTtIdents(ImmutableList<String> ttStatusIdentsToLoad) {
		return groupIdNormal.generateTtIdents(ttStatusIdentsToLoad);
	}
	/**
	 * The info map and compareSides are ignored; the title depends only on combId.
	 */
	@Override public CharSequence getTitle(CmnClasses$IContext context, Map<String, ? extends CmnGroupFunc$TtInfo> availTransitTypes, boolean compareSides) {
		return getTitle(context);
	}
	@Override
	public CharSequence getSubtitle(CmnClasses$IContext context, Map<String, ? extends CmnGroupFunc$TtInfo> ttInfos) {
		return "";
	}
	@Override
	public boolean isEmpty() {
		return false;
	}
	@Override
	public int getGroupClass() {
		return 1;
	}
	@Override
	public Drawable getIcon(CmnClasses$IContext context) {
		return context.getAndroidContext().getResources().getDrawable(R$drawable.ic_info_white);
	}

	@Override
	public boolean affectedByAvailTtsChange(List<String> prevTtStatusIdentsToLoad, Map<String, ? extends CmnGroupFunc$TtInfo> newTtInfos) {
		return groupIdNormal.affectedByAvailTtsChange(prevTtStatusIdentsToLoad, newTtInfos);
	}
	@Override
	public CmnClasses$IGroupId cloneForNewAvailTts(List<String> prevTtStatusIdentsToLoad, Map<String, ? extends CmnGroupFunc$TtInfo> newTtInfos) {
		// If any ident of the wrapped id is missing from newTtInfos, the shared EMPTY id replaces
		// this one. Otherwise this same instance is returned unchanged, with no copy made.
		for (String ttIdent : groupIdNormal.getTtIdents())
			if (!newTtInfos.containsKey(ttIdent))
				return CmnClasses$GroupIdNormal.EMPTY;
		return this;
	}
	
	
	/**
	 * Casts the context to GlobalContextBaseCommon, so a context of any other type throws
	 * ClassCastException.
	 */
	public CharSequence getTitle(CmnClasses$IContext context) {
		return ((GlobalContextBaseCommon)context).getEzmGroupTtCombName(combId);
	}
	@Override
	public boolean canLoadGroupComp() {
		return true;
	}
	@Override
	public String getGoogleAnalyticsId() {
		return "EzmGroupTtCombId";
	}
}
