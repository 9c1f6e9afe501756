/*
 * Keeps recently fetched delay infos keyed by their spec and decides when they must be fetched
 * again. An entry past its own max age is stale and worth refreshing. Past the larger of ten
 * minutes and three times that max age, it is not returned at all. Entries are pruned on the first
 * put and on every fiftieth put after that. All instance methods synchronize on the cache object,
 * so several threads share one map.
 */
package com.bellenor.tt.cg.an.cmn;

import android.os.SystemClock;
import android.text.format.DateUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.DateTime;

public class CmnOnlineInfo$DelayInfoCache {
	private final HashMap<CmnOnlineInfo$IDelaySpec, CmnOnlineInfo$IDelayInfo> cache = new HashMap<CmnOnlineInfo$IDelaySpec, CmnOnlineInfo$IDelayInfo>();
	private int counter;

	public synchronized CmnOnlineInfo$IDelayInfo get(CmnOnlineInfo$IDelaySpec onlineSpec) {
		if (onlineSpec == null)
			return null;
		CmnOnlineInfo$IDelayInfo info = cache.get(onlineSpec);
		if (info != null) {
			// A hit that is way too old is treated as a miss, but it stays in the map until the
			// next pruning pass.
			if (isWayTooOld(info, SystemClock.elapsedRealtime())) {
				return null;			
			} else
				return info;
		}
		return null;
	}
	
	public synchronized void put(CmnOnlineInfo$IDelayInfo onlineInfo) {
		cache.put(onlineInfo.getDelaySpec(), onlineInfo);
		if (counter++ % 50 == 0)
			removeWayTooOldRecords(SystemClock.elapsedRealtime());
	}
	
	public synchronized void clear() {
		cache.clear();
		counter = 0;
	}
	
	public static boolean shouldRetrieveNewDelayInfo(CmnClasses$IContext context, CmnOnlineInfo$IDelaySpec delaySpec, CmnOnlineInfo$IDelayInfo info, DateTime trainDepDt) {
		if (delaySpec == null)
			return false;
		final long now = SystemClock.elapsedRealtime();
		// A null departure time skips the show-now check, so only age and canGetDelayNow decide.
		return (info == null || isTooOld(info, now)) && delaySpec.canGetDelayNow(context) && (trainDepDt == null || delaySpec.canShowDelayNow(context, trainDepDt));
	}
	
	public static CmnOnlineInfo$IDelayInfo getDelayInfoLoading(CmnOnlineInfo$IDelaySpec delaySpec, CmnOnlineInfo$IDelayInfo info) {
		return info != null ? info.getDelayInfoLoading() : delaySpec.getDelayInfoLoading();
	}
	
	public static HashMap<CmnOnlineInfo$IDelaySpec, CmnOnlineInfo$IDelayInfo> createMap(Collection<? extends CmnOnlineInfo$IDelayInfo> info) {
		HashMap<CmnOnlineInfo$IDelaySpec, CmnOnlineInfo$IDelayInfo> ret = new HashMap<CmnOnlineInfo$IDelaySpec, CmnOnlineInfo$IDelayInfo>();
		for (CmnOnlineInfo$IDelayInfo i : info)
			if (i != null)
				ret.put(i.getDelaySpec(), i);
		return ret;
	}

	private void removeWayTooOldRecords(long now) {
		Iterator<Map.Entry<CmnOnlineInfo$IDelaySpec, CmnOnlineInfo$IDelayInfo>> it = cache.entrySet().iterator();
		while(it.hasNext()) {
			if (isWayTooOld(it.next().getValue(), now)) {
				it.remove();
			}
		}
	}
	
	private static boolean isTooOld(CmnOnlineInfo$IDelayInfo info, long now) {
		return Math.abs(now - info.getTimeStamp()) > info.getMaxAge();
	}
	
	static boolean isWayTooOld(CmnOnlineInfo$IDelayInfo info, long now) {
		// With a max age of 60000 ms, the limit is max(600000, 180000) = 600000 ms. Math.abs also
		// counts a timestamp ahead of now as age.
		return Math.abs(now - info.getTimeStamp()) > Math.max(10 * DateUtils.MINUTE_IN_MILLIS, info.getMaxAge() * 3);
	}
}
