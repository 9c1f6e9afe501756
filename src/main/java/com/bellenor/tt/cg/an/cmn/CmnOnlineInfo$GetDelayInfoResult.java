/*
 * Carries the outcome of a delay info request. The base result holds the request and its error
 * state. The info list is written and read only when the result is valid, so an error result
 * stores no list and reads back with a null one.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.google.common.collect.ImmutableList;

public class CmnOnlineInfo$GetDelayInfoResult extends CmnFuncBase$Result<CmnOnlineInfo$GetDelayInfoParam> {
    public static final ApiBase$ApiCreator<CmnOnlineInfo$GetDelayInfoResult> CREATOR = new ApiBase$ApiCreator<CmnOnlineInfo$GetDelayInfoResult>() {
        @Override
        public CmnOnlineInfo$GetDelayInfoResult[] newArray(final int size) {
            return new CmnOnlineInfo$GetDelayInfoResult[size];
        }
        @Override
        public CmnOnlineInfo$GetDelayInfoResult create(final ApiDataIO$ApiDataInput in) {
            return new CmnOnlineInfo$GetDelayInfoResult(in);
        }
    };

    private final ImmutableList<CmnOnlineInfo$IDelayInfo> delayInfos;

    public CmnOnlineInfo$GetDelayInfoResult(final CmnOnlineInfo$GetDelayInfoParam param, final TaskErrors$ITaskError error, ImmutableList<CmnOnlineInfo$IDelayInfo> delayInfos) {
        super(param, error);
        this.delayInfos = delayInfos;
    }

    public CmnOnlineInfo$GetDelayInfoResult(final ApiDataIO$ApiDataInput in) {
        super(in);
        if (isValidResult()) {
            // This must mirror save exactly: the base fields come first and decide whether a list
            // follows at all.
            delayInfos = in.readImmutableListWithNames();
        } else {
            delayInfos = null;
        }
    }

    @Override
    public void save(final ApiDataIO$ApiDataOutput out, final int flags) {
        super.save(out, flags);
        if (isValidResult()) {
            out.writeWithNames(delayInfos, flags);
        }
    }


    public ImmutableList<CmnOnlineInfo$IDelayInfo> getDelayInfos() {
        return delayInfos;
    }

    /**
     * These results always report themselves as not cacheable; the freshness of the infos is
     * judged by their own timestamps and max ages.
     */
    @Override
    public boolean isCacheableResult() { return false; }
}
