/*
 * Marker extension of the cache contract that adds no methods of its own.
 */
package com.bellenor.liban.base;

public interface CustomCollections$ISynchronizedCache<TKey, TValue> extends CustomCollections$ICache<TKey, TValue> {

}
