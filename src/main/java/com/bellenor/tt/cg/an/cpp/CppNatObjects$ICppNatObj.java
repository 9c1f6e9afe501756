/*
 * Disposable object that exposes the native pointer it wraps.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.CommonClasses$IDisposable;

public interface CppNatObjects$ICppNatObj extends CommonClasses$IDisposable {
     long getPointer();
}
