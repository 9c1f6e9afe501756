/*
 * Describes a group algorithm. It gives a class number, a group id and whether it needs comp, and
 * it creates the algorithm for a group.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IGroupId;

public interface CppFuncBase$ICppGroupAlgId {

    public boolean needsComp();
    public int getAlgClass();
    public CppFuncBase$ICppGroupAlg createAlg(CppCommon$CppContextWrp context, CppGroups$CppGroup group) throws TaskErrors$TaskException;
    public CmnClasses$IGroupId getGroupId();

}
