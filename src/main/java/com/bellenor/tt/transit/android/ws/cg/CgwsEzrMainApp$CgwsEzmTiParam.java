/*
 * Request parameters for one web-service call that carry no fields of their own. The call posts an
 * empty JSON body under the sub-path "ezmtiinfo" and builds the matching CgwsEzmTiResult, either
 * from the JSON reply or as an error result.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;

import org.json.JSONException;
import org.json.JSONObject;

public class CgwsEzrMainApp$CgwsEzmTiParam extends CgwsBaseAuth.CgwsAuthParam implements CgwsEzrBase$ICgwsEzTiParam {

    public static final ApiBase$ApiCreator<CgwsEzrMainApp$CgwsEzmTiParam> CREATOR = new ApiBase$ApiCreator<CgwsEzrMainApp$CgwsEzmTiParam>() {
        public CgwsEzrMainApp$CgwsEzmTiParam create(ApiDataIO$ApiDataInput dataInput) { return new CgwsEzrMainApp$CgwsEzmTiParam(dataInput); }
        public CgwsEzrMainApp$CgwsEzmTiParam[] newArray(int size) { return new CgwsEzrMainApp$CgwsEzmTiParam[size]; }
    };


    public CgwsEzrMainApp$CgwsEzmTiParam() {

    }

    /**
     * Reads nothing from the input, which keeps it in step with save, which writes nothing. If a
     * field is ever added, both must change and keep the same order.
     */
    public CgwsEzrMainApp$CgwsEzmTiParam(ApiDataIO$ApiDataInput dataInput) {

    }

    @Override
    public JSONObject getPostContentAuth(CgwsBase$ICgwsContext wsContext) throws JSONException {
        JSONObject json = new JSONObject();
        return json;
    }

    public CgwsEzrMainApp$CgwsEzmTiResult createResult(CgwsBase$ICgwsContext wsContext, TaskInterfaces$ITask task, JSONObject json) throws JSONException {
        return new CgwsEzrMainApp$CgwsEzmTiResult(wsContext, task, this, json);
    }
    /**
     * The error result gets null sections, null products info, a null key and a licence value of
     * 0, which is the same state the other constructors give an invalid result.
     */
    public CgwsEzrMainApp$CgwsEzmTiResult createErrorResult(TaskInterfaces$ITaskContext taskContext, TaskInterfaces$ITask task, TaskErrors$ITaskError taskError) {
        return new CgwsEzrMainApp$CgwsEzmTiResult(this, taskError, null, 0, null, null);
    }


    @Override
    public void save(ApiDataIO$ApiDataOutput dataOutput, int flags) {

    }

    @Override
    public String getSubPath() {
        return "ezmtiinfo";
    }
}
