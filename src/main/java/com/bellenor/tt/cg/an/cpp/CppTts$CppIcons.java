/*
 * Builds and caches the icons that timetable data refers to by integer type, as a lazily created,
 * process-wide singleton. getIcon turns a type and a "large" request into a Key and returns the
 * cached icon when there is one. Otherwise it maps the type to a drawable resource, loads it
 * through the bitmap utilities and stores it in the cache. isBgIcon and supportsLargeVersion
 * classify types so callers can tell background shapes (13-19) apart from the object icons.
 */
package com.bellenor.tt.cg.an.cpp;

import android.content.Context;

import com.bellenor.liban.base.CustomCollections$CacheWeakRef;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.tt.cg.an.cmn.CmnClasses$CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnBitmapUtils;

public class CppTts$CppIcons {
	private static CppTts$CppIcons instance;
	/**
	 * Cache key pairing an icon type with the size actually used. equals and hashCode both use the
	 * two fields, so equal keys always hash alike.
	 */
	private static class Key {
		int iconType;
		boolean isLarge;


		Key(int iconType, boolean isLarge) {
			this.iconType = iconType;
			this.isLarge = isLarge;
		}


		@Override
		public int hashCode() {
			final int prime = 29;
			// Example: type 13, large gives (29*17+13)*29+1 = 506*29+1 = 14675.
			return (prime * 17 + iconType) * prime + (isLarge ? 1 : 0);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof Key)) return false;
			Key other = (Key)o;
			return iconType == other.iconType && isLarge == other.isLarge;
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance, built from the
	 * global application context.
	 */
	public static synchronized CppTts$CppIcons get() {
    	if (instance == null) 
    		instance = new CppTts$CppIcons(GlobalContextLib.get().getAndroidContext());
    	return instance;
    }
	
	private final Context context;
	private final CustomCollections$CacheWeakRef<Key, CmnClasses$CmnIcon> cachedIcons = new CustomCollections$CacheWeakRef<Key, CmnClasses$CmnIcon>();
	
	private CppTts$CppIcons(Context context) {
		this.context = context.getApplicationContext();
	}
	
	public synchronized CmnClasses$CmnIcon getIcon(int cppIconType, boolean supportLarge_appContextHdpi) {
		// Large is used only when the caller asks for it and the type has a large drawable. A
		// large request for type 15 therefore becomes key (15,false) and shares the small icon's
		// cache entry.
		boolean isLargeVersion = supportLarge_appContextHdpi && supportsLargeVersion(cppIconType);
		Key key = new Key(cppIconType, isLargeVersion);
		CmnClasses$CmnIcon result = cachedIcons.get(key);
		
		if (result == null) {
			// Bus is the fallback drawable: any type not matched below, including 0 or negatives,
			// keeps it.
			int resId = R$drawable.cpp_v2_veh_bus;
			
			// 1-12 are vehicle/object icons, 13-19 are background shapes drawn behind text
			switch (cppIconType) {
				case 1: 	resId = R$drawable.cpp_v2_obj_city; break;
				case 2: 	resId = R$drawable.cpp_v2_veh_bus; break;
				case 3: 	resId = R$drawable.cpp_v2_veh_train; break;
				case 12: 	resId = R$drawable.cpp_v2_veh_metro; break;
				case 4: 	resId = R$drawable.cpp_v2_veh_tram; break;
				case 5: 	resId = R$drawable.cpp_v2_veh_trol; break;
				case 6: 	resId = R$drawable.cpp_v2_veh_cable_car; break;
				case 7: 	resId = R$drawable.cpp_v2_veh_funicular; break;
				case 8: 	resId = R$drawable.cpp_v2_veh_gondola; break;
				case 9: 	resId = R$drawable.cpp_v2_veh_ferry; break;
				case 10: 	resId = R$drawable.cpp_v2_veh_lightrail; break;
				case 11: 	resId = R$drawable.cpp_v2_veh_lightrail; break;
				
				case 13: 	resId = isLargeVersion ? R$drawable.cpp_veh_circle_large : R$drawable.cpp_veh_circle_small; break;
				case 14: 	resId = isLargeVersion ? R$drawable.cpp_veh_circle_stroke_large : R$drawable.cpp_veh_circle_stroke_small; break;
				case 15: 	resId = R$drawable.cpp_veh_rounded_rect; break;
				case 16: 	resId = isLargeVersion ? R$drawable.cpp_veh_rounded_rect_stroke_large : R$drawable.cpp_veh_rounded_rect_stroke_small; break;
				case 17:	resId = isLargeVersion ? R$drawable.cpp_veh_rounded_square_stroke_large : R$drawable.cpp_veh_rounded_square_stroke_small; break;

				case 18:	resId = R$drawable.cpp_veh_full_rounded_rect_small; break;
				case 19: 	resId = R$drawable.cpp_veh_rect; break;
				default:
					break;
			}
			
			result = CmnUtils$CmnBitmapUtils.getIconFromResource(context, resId);
			cachedIcons.put(key, result);
		}
		return result;
	}
	
	/**
	 * True only for the background shapes 13-19. The trip name style uses this to route an icon to
	 * its background slot.
	 */
	final boolean isBgIcon(int iconType) {
    	switch (iconType) {
    		case 13: case 14: 
    		case 15: 
            case 16:
            case 17:
            case 18:
            case 19:
    			return true;
    		
    		default:
    			return false;
    	}
    }
	
	/**
	 * Only 13, 14, 16 and 17 have separate large and small drawables.
	 */
	private boolean supportsLargeVersion(int iconType) {
		switch (iconType) {
			case 13: case 14: 
	        case 16:
	        case 17:
				return true;
		
			default:
				return false;
		}
	}
}
