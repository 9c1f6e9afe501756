/*
 * Native-backed algorithm handle exposing its group and its algorithm id.
 */
package com.bellenor.tt.cg.an.cpp;

public interface CppFuncBase$ICppGroupAlg extends CppNatObjects$ICppNatObj {

    public CppGroups$CppGroup getGroup();
    public CppFuncBase$ICppGroupAlgId getGroupAlgId();

}
