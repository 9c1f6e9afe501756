/*
 * Loads drawable resources as icons and memoizes them per resource id in one shared, process-wide
 * cache.
 */
package com.bellenor.tt.cg.an.cmn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bellenor.liban.base.CustomCollections$CacheWeakRef;
import com.bellenor.liban.base.CustomCollections$ICache;
import com.bellenor.liban.base.CustomCollections$ISynchronizedCache;
import com.bellenor.liban.utils.BitmapUtils;

public class CmnUtils$CmnBitmapUtils extends BitmapUtils {
	/**
	 * Shared by all callers and keyed by resource id; only the synchronized view of the cache is
	 * kept.
	 */
	private static final CustomCollections$ISynchronizedCache<Integer, CmnClasses$CmnIcon> cacheResDrawableIcons = new CustomCollections$CacheWeakRef<Integer, CmnClasses$CmnIcon>().getSynchronizedCache();

	/**
	 * Returns the cached icon for resId when one is present. Otherwise it decodes the resource,
	 * builds the icon from the bitmap and its hash, and stores it under resId for later calls.
	 */
	public static CmnClasses$CmnIcon getIconFromResource(final Context context, final int resId) {
		final CustomCollections$ICache<Integer, CmnClasses$CmnIcon> cache = cacheResDrawableIcons;
		CmnClasses$CmnIcon icon = cache.get(resId);
		if (icon == null) {
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);
			icon = CmnClasses$CmnIcon.create(createBitmapHash(bmp), bmp);
			cache.put(resId, icon);
		}
		
		return icon;
	}
}
