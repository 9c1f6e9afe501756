/*
 * Serializes put and get on the wrapped cache by locking the wrapper instance, while calls made
 * directly on the wrapped cache bypass that lock. This matters for LRUCache, whose get reorders
 * entries.
 */
package com.bellenor.liban.base;

public class CustomCollections$SynchronizedCache<TKey, TValue> implements CustomCollections$ISynchronizedCache<TKey, TValue> {

    private final CustomCollections$ICache<TKey, TValue> wrappedCache;

    public CustomCollections$SynchronizedCache(CustomCollections$ICache<TKey, TValue> wrappedCache) {
        this.wrappedCache = wrappedCache;
    }

    @Override
    public synchronized void put(TKey key, TValue value) {
        wrappedCache.put(key, value);
    }

    @Override
    public synchronized TValue get(TKey key) {
        return wrappedCache.get(key);
    }
}
