/*
 * Answers a request for delay info with one info per requested spec, in the request's order. It
 * draws first on the context's shared cache and fetches only specs that are missing or stale.
 * Those specs are grouped by class id, and each group is fetched in one call through its first
 * spec. When a fetch returns an error, an older value with content that is not way too old stands
 * in for it. Equality and the lazily cached hash depend only on the spec list.
 */
package com.bellenor.tt.cg.an.cmn;

import android.os.SystemClock;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CmnOnlineInfo$GetDelayInfoParam extends CmnFuncBase$Param {
    public static final ApiBase$ApiCreator<CmnOnlineInfo$GetDelayInfoParam> CREATOR = new ApiBase$ApiCreator<CmnOnlineInfo$GetDelayInfoParam>() {
        @Override
        public CmnOnlineInfo$GetDelayInfoParam[] newArray(final int size) {
            return new CmnOnlineInfo$GetDelayInfoParam[size];
        }
        @Override
        public CmnOnlineInfo$GetDelayInfoParam create(final ApiDataIO$ApiDataInput in) {
            return new CmnOnlineInfo$GetDelayInfoParam(in);
        }
    };

    private final ImmutableList<CmnOnlineInfo$IDelaySpec> delaySpecs;

    private int _hash = EqualsUtils.HASHCODE_INVALID;


    public CmnOnlineInfo$GetDelayInfoParam(ImmutableList<CmnOnlineInfo$IDelaySpec> delaySpecs) {
        this.delaySpecs = delaySpecs;
    }

    public CmnOnlineInfo$GetDelayInfoParam(final ApiDataIO$ApiDataInput in) {
        // Specs are read with their type names, matching writeWithNames in save, since the list is
        // typed only by the spec interface.
        this.delaySpecs = in.readImmutableListWithNames();
    }

    @Override
    public void save(final ApiDataIO$ApiDataOutput out, final int flags) {
        out.writeWithNames(delaySpecs, flags);
    }

    @Override
    public boolean dependsOnLocalCgFiles() {
        return false;
    }

    public ImmutableList<CmnOnlineInfo$IDelaySpec> getDelaySpecs() {
        return delaySpecs;
    }

    @Override
    public int hashCode() {
        if (_hash == EqualsUtils.HASHCODE_INVALID) {
            int hash = 17;
            hash = hash * 29 + EqualsUtils.itemsHashCode(delaySpecs);
            // A hash that happens to equal the sentinel is replaced, so the field never stays at
            // "not computed" and the hash is not recomputed on every call.
            if (hash == EqualsUtils.HASHCODE_INVALID)
                hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
            _hash = hash;
        }
        return _hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof CmnOnlineInfo$GetDelayInfoParam))
            return false;
        final CmnOnlineInfo$GetDelayInfoParam other = (CmnOnlineInfo$GetDelayInfoParam)obj;
        return other != null && EqualsUtils.itemsEqual(delaySpecs, other.delaySpecs);
    }

    @Override
    public TaskCommon$TaskExecutionSettings getExecutionSettings(final TaskInterfaces$ITaskContext context) { return EXECUTION_SETTINGS_CG_CPP; }

    @Override
    public CmnOnlineInfo$GetDelayInfoResult createResult(final CmnClasses$IContext context, final TaskInterfaces$ITask task) {
        CmnOnlineInfo$DelayInfoCache cache = context.getDelayInfoCache();

        // nahrajeme z cache a ted rozparsujeme co potrebuju do backendu
        HashMap<CmnOnlineInfo$IDelaySpec, CmnOnlineInfo$IDelayInfo> delayInfosBySpecUsable = new HashMap<>();
        // Specs without a usable cached info, grouped by class id so that each group is fetched in
        // a single call.
        HashMap<String, List<CmnOnlineInfo$IDelaySpec>> specsByClassUnusable = new HashMap<>();

        //------- ziskame nejaky delay info pro kazdy link, pokud uz mame nejake v pameti

        for (CmnOnlineInfo$IDelaySpec id : getDelaySpecs()) {
            // A repeated spec is skipped once a cached info for it has been found.
            if (delayInfosBySpecUsable.containsKey(id)) {
                continue;
            }

            final CmnOnlineInfo$IDelayInfo cachedInfo = cache.get(id);
            // A stale cached info is still kept, so it can stand in if the refresh fails.
            if (cachedInfo != null) delayInfosBySpecUsable.put(id, cachedInfo);
            // A null departure time leaves out the show-now check, so only age and canGetDelayNow
            // decide whether a cached info is refreshed.
            if (cachedInfo == null || CmnOnlineInfo$DelayInfoCache.shouldRetrieveNewDelayInfo(context, id, cachedInfo, null)) {
                if (!specsByClassUnusable.containsKey(id.getClassId())) specsByClassUnusable.put(id.getClassId(), new ArrayList<CmnOnlineInfo$IDelaySpec>());
                specsByClassUnusable.get(id.getClassId()).add(id);
            }
        }

        //------- pokud jsme nejake nenasli, nacteme real data

        if (specsByClassUnusable.size() > 0) {
            for (List<CmnOnlineInfo$IDelaySpec> delaySpecs : specsByClassUnusable.values()) {
                // The first spec fetches for its whole group, itself included, because every spec
                // in the list shares its class id.
                List<CmnOnlineInfo$IDelayInfo> onlineDelayInfo = delaySpecs.get(0).retrieveInfosUncached(context, task, delaySpecs);
                // A cancel returns no result at all, even though infos from earlier groups may
                // already be in the cache.
                if (task.isCanceled())
                    return null;
                for (CmnOnlineInfo$IDelayInfo delayInfo : onlineDelayInfo) {
                    if (delayInfo.isError()) {
                        CmnOnlineInfo$IDelayInfo oldInfo = delayInfosBySpecUsable.get(delayInfo.getDelaySpec());
                        // An error stays only when there is no older value, when that value has no
                        // content, or when it is way too old. Otherwise an old-marked clone of the
                        // older value is used.
                        if (oldInfo != null && oldInfo.hasValue() && !CmnOnlineInfo$DelayInfoCache.isWayTooOld(oldInfo, SystemClock.elapsedRealtime())) {
                            delayInfo = oldInfo.cloneInfoOld();
                        }
                    }
                    delayInfosBySpecUsable.put(delayInfo.getDelaySpec(), delayInfo);
                    // Only infos that report themselves cacheable enter the shared cache, and each
                    // put may trigger pruning.
                    if (delayInfo.isCacheable()) {
                        cache.put(delayInfo);
                    }
                }
            }
        }

        ImmutableList.Builder<CmnOnlineInfo$IDelayInfo> delayInfos = ImmutableList.builder();
        // The output keeps the request's order and repeats duplicates. A spec left without any
        // info ends the call with a RuntimeException.
        for (CmnOnlineInfo$IDelaySpec id : getDelaySpecs()) {
            final CmnOnlineInfo$IDelayInfo info = delayInfosBySpecUsable.get(id);
            if (info == null)
                throw new RuntimeException("No IDelayInfo found");
            delayInfos.add(info);
        }
        return new CmnOnlineInfo$GetDelayInfoResult(this, TaskErrors$BaseError.createOk(this, task), delayInfos.build());
    }

    @Override
    protected CmnOnlineInfo$GetDelayInfoResult createErrorResult(final TaskErrors$ITaskError error) {
        // Error results carry no info list, which matches the result type writing and reading a
        // list only for valid results.
        return new CmnOnlineInfo$GetDelayInfoResult(this, error, null);
    }

}
