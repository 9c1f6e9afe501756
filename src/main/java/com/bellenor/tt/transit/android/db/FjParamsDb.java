/*
 * Keeps the last Fj parameter plus a favorites list and a history list of saved parameters. These
 * are loaded from one object file in the constructor and rewritten asynchronously after each
 * change. Every public mutator is synchronized on the instance and builds a new immutable list
 * rather than editing the old one. It then flushes, and for list changes it broadcasts a local
 * intent that OnFjParamsDbChangedReceiver subclasses turn into onFavHistChanged calls. Saved items
 * are matched by a SavedFjParamId derived from their place ids, so two items with the same places
 * count as one entry. On disk, both lists are stored as one concatenated list followed by the
 * favorites count.
 */
package com.bellenor.tt.transit.android.db;

import android.content.Context;
import android.content.Intent;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers$BaseLocalReceiverProt;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FileUtils;
import com.bellenor.liban.utils.FileUtils$FileObjsStaticInfo;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjParam;
import com.bellenor.tt.transit.android.common.FjCommonClasses$PlaceIdList;
import com.bellenor.tt.transit.android.common.GlobalContextBaseCommon;
import com.bellenor.tt.transit.android.common.ItemsMerger$IMergeableItem;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

public class FjParamsDb
{
	private final Context context;
	private final GlobalContextBaseCommon gct;
	
	
	/**
	 * Identity key of a saved item: the place-id lists of its path. Its hash is computed once and
	 * cached.
	 */
	public static class SavedFjParamId extends ApiBase$ApiParcelable
	{
		public static final ApiBase$ApiCreator<SavedFjParamId> CREATOR = new ApiBase$ApiCreator<SavedFjParamId>() {
			@Override public SavedFjParamId create(ApiDataIO$ApiDataInput in) { return new SavedFjParamId(in); }
			@Override public SavedFjParamId[] newArray(int size) { return new SavedFjParamId[size]; }
		};
		
		
		private final ImmutableList<FjCommonClasses$PlaceIdList> placeIdLists;
		/**
		 * HASHCODE_INVALID marks "not computed yet". hashCode maps a real hash equal to the marker
		 * to HASHCODE_INVALID_REPLACEMENT, so a cached value is never mistaken for an uncomputed
		 * one.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		
		
		public SavedFjParamId(ImmutableList<FjCommonClasses$PlaceIdList> placeIdLists) {
			this.placeIdLists = placeIdLists;
		}
		public SavedFjParamId(ApiDataIO$ApiDataInput in) {
			placeIdLists = in.readImmutableList(FjCommonClasses$PlaceIdList.CREATOR);
		}
		@Override public void save(ApiDataIO$ApiDataOutput out, int flags) {
			out.write(placeIdLists, flags);
		}
		
		
		@Override
		public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int hash = 17;
				hash = 29*hash + EqualsUtils.itemsHashCode(placeIdLists);
				_hash = hash != EqualsUtils.HASHCODE_INVALID ? hash : EqualsUtils.HASHCODE_INVALID_REPLACEMENT; 
			}
			return _hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof SavedFjParamId)) return false;
			SavedFjParamId other = (SavedFjParamId) obj;
			if (other == null) return false;
			
			return EqualsUtils.itemsEqual(placeIdLists, other.placeIdLists);
		}
	}
	
	/**
	 * A stored parameter with its group id and last-use time. Its id is rebuilt from the param's
	 * place ids in both constructors and is never written to the file.
	 */
	public static class SavedFjParam extends ApiBase$ApiParcelable implements ItemsMerger$IMergeableItem
	{
		public static final ApiBase$ApiCreator<SavedFjParam> CREATOR = new ApiBase$ApiCreator<SavedFjParam>() {
			@Override public SavedFjParam create(ApiDataIO$ApiDataInput in) { return new SavedFjParam(in); }
			@Override public SavedFjParam[] newArray(int size) { return new SavedFjParam[size]; }
		};
		
		
		private final FjCommonClasses$FjParam param;
		private final CmnClasses$IGroupId groupId;
		private final long lastTimeUsed;
		private final SavedFjParamId id;
		
		
		public SavedFjParam(FjCommonClasses$FjParam param, CmnClasses$IGroupId groupId, long lastTimeUsed) {
			// Stores a copy reset to the default time, while the id is built from the argument's
			// path info.
			this.param = param.cloneWithDefaultTime();
			this.groupId = groupId;
			this.lastTimeUsed = lastTimeUsed;
			id = new SavedFjParamId(param.getPathInfo().generatePlaceIds());
		}
		public SavedFjParam(ApiDataIO$ApiDataInput in) {
			param = in.readObject(FjCommonClasses$FjParam.CREATOR);
			// groupId has an interface type, so it is written and read with the named variants.
			// param, by contrast, is read through its own CREATOR.
			groupId = (CmnClasses$IGroupId) in.readParcelableWithName();
			lastTimeUsed = in.readLong();
			id = new SavedFjParamId(param.getPathInfo().generatePlaceIds());
		}
		@Override public void save(ApiDataIO$ApiDataOutput out, int flags) {
			out.write(param, flags);
			out.writeWithName(groupId, flags);
			out.write(lastTimeUsed);
		}
		
		
		public FjCommonClasses$FjParam getParam() { return param; }
		public CmnClasses$IGroupId getGroupId() { return groupId; }
		public long getLastTimeUsed() { return lastTimeUsed; }
		public SavedFjParamId getId() { return id; }
		
		
		public boolean containsPlace(CmnPlaces$IPlaceId placeId) {
			return param.getPathInfo().containsPlace(placeId);
		}
		public SavedFjParam cloneWithDiffPlace(CmnPlaces$IPlaceId placeId, CmnPlaces$IPlaceDesc newPlace, long lastTimeUsed) {
			return new SavedFjParam(param.clone(param.getPathInfo().cloneWithDiffPlace(placeId, newPlace)), groupId, lastTimeUsed);
		}
		public SavedFjParam cloneAsPortable(CmnClasses$IContext context) {
			return new SavedFjParam(param.cloneAsPortable(context), groupId, lastTimeUsed);
		}
		public SavedFjParam cloneWithLastTimeUsed(long lastTimeUsed) {
			return new SavedFjParam(param, groupId, lastTimeUsed);
		}
		
		@Override
		public long getLastModifiedTime() { return lastTimeUsed; }
		public String toString() {
			GlobalContextBaseCommon gc = GlobalContextBaseCommon.get();
			// Requires the from and to place groups each to hold at least one place; get(0) on an
			// empty group throws.
			return param.getPathInfo().getPlaceGroupFrom().getPlaces().get(0).getName(gc) + " -> " + param.getPathInfo().getPlaceGroupTo().getPlaces().get(0).getName(gc);
		}
		@Override
		public int compareTo(ItemsMerger$IMergeableItem o) {
			// Sorts newer items first: 200 against 100 gives -1, 100 against 200 gives 1, and
			// equal times give 0.
			return lastTimeUsed != o.getLastModifiedTime() ? (lastTimeUsed > o.getLastModifiedTime() ? -1 : 1) : 0;
		}
	}
	
	
	public FjParamsDb(GlobalContextBaseCommon gct) {
		getLock();
		
		this.gct = gct;
		this.context = gct.getAndroidContext();
		
		// The info field initializer has already run at this point, so info exists. Reading fills
		// lastParam, favItems, histItems and lastTimeMerged through its readObjects callback.
		FileUtils.readObjsFromFile(context, info);
	}
	
	
	/**
	 * favHistChanged is not read; only broadcast decides whether listeners are told.
	 */
	private void flushAsync(boolean broadcast, boolean favHistChanged) {
		FileUtils.writeObjsToFileAsync(info);
		
		if (broadcast)
			OnFjParamsDbChangedReceiver.sendBroadcast(context);
	}
	
	public synchronized FjCommonClasses$FjParam getLastParam() { return lastParam; }
	public synchronized ImmutableList<SavedFjParam> getFavItems() { return favItems; }
	public synchronized ImmutableList<SavedFjParam> getHistItems() { return histItems; }
	
	/**
	 * Compares by id, so a different SavedFjParam object with the same places counts as present.
	 */
	public synchronized boolean isInFavorites(SavedFjParam p) {
		for (SavedFjParam itm : favItems)
			if (EqualsUtils.equalsCheckNull(itm.getId(), p.getId()))
				return true;
		return false;
	}
	/**
	 * Returns -1 when no favorite has the same id.
	 */
	public synchronized int getIndInFavorites(SavedFjParam p) {
		for (int i = 0; i < favItems.size(); i++)
			if (EqualsUtils.equalsCheckNull(favItems.get(i).getId(), p.getId()))
				return i;
		return -1;
	}
	
	
	/**
	 * Writes a portable variant of the data on the calling thread while holding the lock, and
	 * returns the name of the file written.
	 */
	public synchronized String flushPortableSynchronously() {
		FileUtils$FileObjsStaticInfo info = this.info.createPortableInfoForWriting();
		FileUtils.writeObjsToFile(context, info);
		return info.getFileName();
	}
	
	public synchronized void setLastParam(FjCommonClasses$FjParam param) {
		// Skips the write when the param equals the current one. This change never broadcasts.
		if (!EqualsUtils.equalsCheckNull(lastParam, param)) {
			lastParam = param;
			flushAsync(false, false);
		}
	}
	public synchronized void addHistItem(FjCommonClasses$FjParam param, CmnClasses$IGroupId groupId) {
		lastParam = param;
		
		SavedFjParam newItem = new SavedFjParam(param, groupId, System.currentTimeMillis());
		ImmutableList.Builder<SavedFjParam> newHistItems = ImmutableList.builder();
		newHistItems.add(newItem);
		for (int i = 0; i < histItems.size(); i++) {
			SavedFjParam itm = histItems.get(i);
			// Keeps at most 15 entries: the new item plus old items at indexes 0 to 13 whose id
			// differs. For example, with 20 old items, the last 6 are dropped, and an old copy of
			// the new item is dropped instead of appearing twice.
			if (i + 1 < 15 && !EqualsUtils.equalsCheckNull(itm.getId(), newItem.getId())) newHistItems.add(itm);
		}
		histItems = newHistItems.build();
		
		flushAsync(true, true);
	}
	public synchronized void clearHistory() {
		if (histItems.size() > 0) {
			histItems = ImmutableList.of();
			flushAsync(true, true);
		}
	}
	
	public synchronized void addToFavorites(SavedFjParam p) {
		ImmutableList.Builder<SavedFjParam> newFavItems = ImmutableList.builder();
		// The item goes to the front with a fresh lastTimeUsed, and any favorite with the same id
		// is skipped, so re-adding an existing favorite moves it to the top.
		newFavItems.add(p.cloneWithLastTimeUsed(System.currentTimeMillis()));
		for (int i = 0; i < favItems.size(); i++) {
			SavedFjParam itm = favItems.get(i);
			if (!EqualsUtils.equalsCheckNull(itm.getId(), p.getId()))
				newFavItems.add(itm);
		}
		favItems = newFavItems.build();
		
		flushAsync(true, true);
	}
	public synchronized void removeFromFavorites(SavedFjParam p) {
		// Writes and broadcasts even when no favorite matched.
		ImmutableList.Builder<SavedFjParam> newFavItems = ImmutableList.builder();
		for (int i = 0; i < favItems.size(); i++) {
			SavedFjParam itm = favItems.get(i);
			if (!EqualsUtils.equalsCheckNull(itm.getId(), p.getId()))
				newFavItems.add(itm);
		}
		favItems = newFavItems.build();
		
		flushAsync(true, true);
	}
	public synchronized void moveFav(int indFrom, int indTo) {
		if (indFrom == indTo)
			return;

		ImmutableList.Builder<SavedFjParam> newFavItems = ImmutableList.builder();
		
		// i walks the old list, j the new one
		long lastTimeUsed = System.currentTimeMillis();
		// For [A,B,C], moving from 0 to 2: i=0 hits indFrom, so j steps back. B and C are then
		// added. When j reaches 2, i steps back and A is added, giving [B,C,A]. Every item gets a
		// timestamp 10 ms below the previous one, so newest-first ordering by compareTo matches
		// the new list order.
		for (int i = 0, j = 0; i < favItems.size() || j < favItems.size(); i++, j++) {
			if (j == indTo) { i--; newFavItems.add(favItems.get(indFrom).cloneWithLastTimeUsed(lastTimeUsed -= 10)); }
			else if (i == indFrom) { j--; continue; }
			else newFavItems.add(favItems.get(i).cloneWithLastTimeUsed(lastTimeUsed -= 10));
		}
		favItems = newFavItems.build();
		
		flushAsync(true, true);
	}
	public synchronized void replacePlace(CmnPlaces$IPlaceId placeId, CmnPlaces$IPlaceDesc newPlace) {
		// The helper returns the same list instance when nothing matches, so a reference
		// comparison detects a change.
		ImmutableList<SavedFjParam> newFavItems = replacePlace(favItems, placeId, newPlace);
		ImmutableList<SavedFjParam> newHistItems = replacePlace(histItems, placeId, newPlace);
		
		if (newFavItems != favItems || newHistItems != histItems) {
			favItems = newFavItems;
			histItems = newHistItems;
			flushAsync(true, true);
		}
	}
	
	private static ImmutableList<SavedFjParam> replacePlace(ImmutableList<SavedFjParam> items, CmnPlaces$IPlaceId placeId, CmnPlaces$IPlaceDesc newPlace) {
		// Scans first so an untouched list is returned as is. When any item matches, every item is
		// cloned with timestamps 10 ms apart, descending, which keeps compareTo order equal to
		// list order.
		boolean replace = false;
		for (SavedFjParam itm : items) {
			if (itm.containsPlace(placeId)) { replace = true; break; }
		}
		
		if (replace) {
			long lastTimeUsed = System.currentTimeMillis();
			ImmutableList.Builder<SavedFjParam> newItems = ImmutableList.builder();
			for (SavedFjParam itm : items) {
				if (itm.containsPlace(placeId)) {
					newItems.add(itm.cloneWithDiffPlace(placeId, newPlace, lastTimeUsed -= 10));
				}
				else {
					newItems.add(itm.cloneWithLastTimeUsed(lastTimeUsed -= 10));
				}
			}
			return newItems.build();
		}
		else {
			return items;
		}
	}
	
	public static abstract class OnFjParamsDbChangedReceiver extends BaseBroadcastReceivers$BaseLocalReceiverProt
	{
		/**
		 * Built from the class name and shared by sendBroadcast and the receiver's filter, so
		 * sender and receiver always agree.
		 */
		private static final String ACTION = OnFjParamsDbChangedReceiver.class.getName() + ".ACTION";
		
		
		public OnFjParamsDbChangedReceiver() {
			super(ACTION);
		}
		
		
		/**
		 * After successful registration with fireEventOnChange set, onFavHistChanged runs once
		 * immediately instead of waiting for a broadcast.
		 */
		public boolean register(Context context, boolean fireEventOnChange) {
			boolean ret = super.register(context);
			if (ret && fireEventOnChange)
				onFavHistChanged();
			return ret;
		}
		
		public static void sendBroadcast(Context context) {
			BaseBroadcastReceivers$BaseLocalReceiverProt.sendBroadcast(context, new Intent(ACTION));
		}
		
		@Override
		public void onReceiveRegistered(Context context, Intent intent) {
			onFavHistChanged();
		}
		
		public abstract void onFavHistChanged();
	}
	
	
	/**
	 * Returns the instance itself, the same monitor the synchronized methods use.
	 */
	public Object getLock() { return this; }
	
	
	private FjCommonClasses$FjParam lastParam;
	private ImmutableList<SavedFjParam> favItems;
	private ImmutableList<SavedFjParam> histItems;
	private long lastTimeMerged;
	
	/**
	 * As a field initializer, this runs before the constructor body, which is why the constructor
	 * can read through it.
	 */
	private final FileUtils$FileObjsStaticInfo info = new FileUtils$FileObjsStaticInfo(this, "FjParamsDb.obj")
	{
		@Override
		public void readObjects(ApiDataIO$ApiDataInput in) {
			lastParam = in.readOptObject(FjCommonClasses$FjParam.CREATOR);
			ImmutableList<SavedFjParam> items = in.readImmutableList(SavedFjParam.CREATOR);
			// The list is read before the count, matching the write order. subList splits
			// favorites from history: 5 items with count 2 give favorites 0..1 and history 2..4.
			favItems = items.subList(0, in.readInt());
			histItems = items.subList(favItems.size(), items.size());
			// Data written by app versions below 40 has no merge time and loads it as 0.
			lastTimeMerged = in.getDataAppVersionCode() < 40 ? 0 : in.readLong();
		}

		@Override
		public void writeObjects(ApiDataIO$ApiDataOutput out) {
			// custom flag 1: write portable copies
			boolean portable = (out.getCustomFlags() & 1) != 0;
			// Custom flag 1 selects portable copies of lastParam and every saved item. The
			// in-memory lists are left unchanged.
			out.writeOpt(portable && lastParam != null ? lastParam.cloneAsPortable(gct) : lastParam, 0);
			ArrayList<SavedFjParam> items = new ArrayList<SavedFjParam>(favItems.size() + histItems.size());
			for (SavedFjParam savedParam : favItems) items.add(portable ? savedParam.cloneAsPortable(gct) : savedParam);
			for (SavedFjParam savedParam : histItems) items.add(portable ? savedParam.cloneAsPortable(gct) : savedParam);
			out.write(items, 0);
			out.write(favItems.size());
			out.write(lastTimeMerged);
		}
		
		@Override
		public int resolveAppVersionCodeLegacy(int version) {
			    // Maps a legacy version number to an app version code by threshold, e.g. version 3
			    // gives 34 and anything from 5 up gives 44.
			    if (version < 1) return 5;
			else if (version < 2) return 24;
			else if (version < 3) return 27;
			else if (version < 4) return 34;
			else if (version < 5) return 38;
			else return 44;
		}

		@Override
		public void setDefaults() {
			lastParam = null;
			favItems = ImmutableList.of();
			histItems = ImmutableList.of();
			lastTimeMerged = 0;
		}
	};
}
