/*
 * Minimal cache contract: store a value under a key, then look it up.
 */
package com.bellenor.liban.base;

public interface CustomCollections$ICache<TKey, TValue> {

    void put(TKey key, TValue value);
    TValue get(TKey key);
}
