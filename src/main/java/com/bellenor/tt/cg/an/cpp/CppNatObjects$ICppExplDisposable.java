/*
 * Callback that frees the native object at a given pointer.
 */
package com.bellenor.tt.cg.an.cpp;

public interface CppNatObjects$ICppExplDisposable {
     void dispose(long pointer);
}
