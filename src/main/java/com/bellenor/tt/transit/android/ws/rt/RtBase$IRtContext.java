/*
 * Marker context type that RT params and results cast their task context to.
 */
package com.bellenor.tt.transit.android.ws.rt;

import com.bellenor.liban.task.TaskInterfaces$ITaskContext;

public interface RtBase$IRtContext extends TaskInterfaces$ITaskContext
{
}
