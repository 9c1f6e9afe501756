/*
 * Collects native-object wrappers created inside a block and disposes them when the block ends,
 * last registered first. `run` and `runThrows` each create a fresh disposer, pass it to the block
 * and call `dispose` in a `finally`, so registered objects are freed whether the block returns or
 * throws. `addP` returns the wrapped pointer so it can be passed straight into a native call.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.CommonClasses$IDisposable;
import com.bellenor.liban.task.TaskErrors$TaskException;

import java.util.ArrayList;

public class CppNatObjects$CppDisposer implements CommonClasses$IDisposable {
    private ArrayList<CppNatObjects$ICppNatObj> cppObjects = new ArrayList<CppNatObjects$ICppNatObj>();

    @Override
    public void dispose() {
        if (cppObjects != null) {
            for (int i = cppObjects.size() - 1; i >= 0; i--)
                cppObjects.get(i).dispose();
            cppObjects.clear();
            // Nulling the list makes a second `dispose` a no-op; `addP` must not be called after
            // disposal.
            cppObjects = null;
        }
    }

    public long addP(CppNatObjects$ICppNatObj obj) {
        cppObjects.add(obj);
        return obj.getPointer();
    }

    public static <TRet> TRet run(final CppNatObjects$ICppDisposerBlock<TRet> block) {
        CppNatObjects$CppDisposer disposer = new CppNatObjects$CppDisposer();
        try {
            return block.using(disposer);
        }
        finally {
            disposer.dispose();
        }
    }

    public static <TRet> TRet runThrows(CppNatObjects$ICppDisposerBlockThrows<TRet> block) throws TaskErrors$TaskException {
        CppNatObjects$CppDisposer disposer = new CppNatObjects$CppDisposer();
        try {
            return block.using(disposer);
        } finally {
            disposer.dispose();
        }
    }
}
