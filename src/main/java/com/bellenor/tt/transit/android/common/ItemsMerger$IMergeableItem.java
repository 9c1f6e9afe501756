/*
 * Marks an item that is ordered and can report its last-modified time.
 */
package com.bellenor.tt.transit.android.common;

public interface ItemsMerger$IMergeableItem extends Comparable<ItemsMerger$IMergeableItem>
{
    long getLastModifiedTime();
}
