/*
 * Parcelable web-service parameter type for RT requests, carrying one shared execution-settings
 * constant that every RT param returns.
 */
package com.bellenor.tt.transit.android.ws.rt;

import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.ws.WsBase$IWsParam;

public interface RtBase$IRtParam extends WsBase$IWsParam, ApiBase$IApiParcelable
{
	/**
	 * Shared settings object labelled "CG_RT"; the boolean's meaning is defined by
	 * TaskCommon$TaskExecutionSettings.
	 */
	static final TaskCommon$TaskExecutionSettings EXECUTION_SETTINGS_CG_RT = new TaskCommon$TaskExecutionSettings("CG_RT", true);
}
