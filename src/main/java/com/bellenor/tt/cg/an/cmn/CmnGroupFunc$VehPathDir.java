/*
 * Wraps one direction of a vehicle path as an ordered immutable list of CmnGroupFunc$VehStopDir
 * entries. The list is the only state, and it is serialized as one list whose elements are rebuilt
 * through the element type's CREATOR.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.google.common.collect.ImmutableList;

public class CmnGroupFunc$VehPathDir extends ApiBase$ApiParcelable {

    public static final ApiBase$ApiCreator<CmnGroupFunc$VehPathDir> CREATOR = new ApiBase$ApiCreator<CmnGroupFunc$VehPathDir>() {
        @Override
        public CmnGroupFunc$VehPathDir create(ApiDataIO$ApiDataInput source) {
            return new CmnGroupFunc$VehPathDir(source);
        }

        @Override
        public CmnGroupFunc$VehPathDir[] newArray(final int size) {
            return new CmnGroupFunc$VehPathDir[size];
        }
    };

    private final ImmutableList<CmnGroupFunc$VehStopDir> vehStopDirs;

    public CmnGroupFunc$VehPathDir(ImmutableList<CmnGroupFunc$VehStopDir> vehStopDirs) {
        this.vehStopDirs = vehStopDirs;
    }

    public CmnGroupFunc$VehPathDir(ApiDataIO$ApiDataInput in) {
        vehStopDirs = in.readImmutableList(CmnGroupFunc$VehStopDir.CREATOR);
    }

    @Override
    public void save(ApiDataIO$ApiDataOutput out, int parcelableFlags) {
        // parcelableFlags is passed along with the list, which is the whole stream content of this
        // object.
        out.write(vehStopDirs, parcelableFlags);
    }

    public ImmutableList<CmnGroupFunc$VehStopDir> getVehStopDirs() {
        return vehStopDirs;
    }
}
