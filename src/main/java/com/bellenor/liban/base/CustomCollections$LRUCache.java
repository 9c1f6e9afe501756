/*
 * Bounded cache that keeps at most cacheSize entries and drops the least recently used one when a
 * put exceeds the bound; both get and put count as use.
 */
package com.bellenor.liban.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustomCollections$LRUCache<TKey, TValue> implements CustomCollections$ICache<TKey, TValue> {

    private int cacheSize;
    private LinkedHashMap<TKey, TValue> map;

    public CustomCollections$LRUCache(final int cacheSize) {
        this.cacheSize = cacheSize;

        // Sized so that cacheSize entries fit under the 0.75 load factor without rehashing:
        // cacheSize 100 gives ceil(133.33)+1 = 135 buckets and a threshold of 101.
        final int hashTableCapacity = (int) Math.ceil(cacheSize / 0.75f) + 1;

        // access-ordered map, evicting the least recently used entry once cacheSize is exceeded
        map = new LinkedHashMap<TKey, TValue>(hashTableCapacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<TKey, TValue> eldest) {
                return size() > CustomCollections$LRUCache.this.cacheSize;
            }
        };
    }


    @Override
    public TValue get(TKey key) {
        return map.get(key);
    }

    @Override
    public void put(TKey key, TValue value) {
        map.put(key, value);
    }

    public TValue remove(TKey key) {
        return map.remove(key);
    }


    /**
     * A list copy in access order, least recently used first, so later additions or removals in
     * the map do not change it.
     */
    public List<Map.Entry<TKey,TValue>> generateAll()
    {
        return new ArrayList<>(
                map.entrySet());
    }
}
