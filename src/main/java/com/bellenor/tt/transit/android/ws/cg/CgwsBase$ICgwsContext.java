/*
 * Marker type for the task context given to CG web-service params and results; it adds no members.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.task.TaskInterfaces$ITaskContext;

public interface CgwsBase$ICgwsContext extends TaskInterfaces$ITaskContext {
}
