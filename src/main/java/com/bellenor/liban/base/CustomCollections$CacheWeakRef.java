/*
 * Caches values through weak references, so a value can be garbage-collected while its key stays
 * mapped, and get then returns null as for a missing key. Stale keys are swept out during put.
 */
package com.bellenor.liban.base;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CustomCollections$CacheWeakRef<TKey, TValue> implements CustomCollections$ICache<TKey, TValue> {

    private final HashMap<TKey, WeakReference<TValue>> cache = new HashMap<TKey, WeakReference<TValue>>();
    private int counter = 0;

    @Override
    public void put(TKey key, TValue value) {
        // Dead references are purged after every 100 newly added keys
        if (cache.put(key, new WeakReference<TValue>(value)) == null && counter++ >= 100) {
            removeDeadReferences();
            counter = 0;
        }
    }

    @Override
    public TValue get(TKey key) {
        final WeakReference<TValue> ref = cache.get(key);
        return ref != null ? ref.get() : null;
    }

    /**
     * Each call builds a new wrapper with its own lock, so threads must share one instance to
     * exclude each other.
     */
    public CustomCollections$ISynchronizedCache<TKey, TValue> getSynchronizedCache() {
        return new CustomCollections$SynchronizedCache<TKey, TValue>(this);
    }


    void removeDeadReferences() {
        Iterator<Map.Entry<TKey, WeakReference<TValue>>> iterator = cache.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<TKey, WeakReference<TValue>> entry = iterator.next();

            if ((entry.getValue()).get() == null) {
                iterator.remove();
            }
        }
    }
}
