/*
 * Builds and caches the map marker icons for places and for journey start, via and end points. The
 * constructor loads every background and flag drawable once and converts the dp offsets and radii
 * to pixels. createMarkerOptions looks up a MapPinKey in the cache. On a miss it picks a
 * background through getNormalPinType, sizes and draws a bitmap, then stores the descriptor. The
 * anchor is computed on every call, from the same sizing methods used for the bitmap, so the
 * anchor and the drawing stay in step.
 */
package com.bellenor.tt.transit.android.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.bellenor.liban.base.CustomCollections$CacheWeakRef;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapPinCache {

	private enum NormalPinType {
		LARGE_PRIM, LARGE_PRIM_SEC, SMALL_PRIM
	}

	
	private final Context context;
	
	
	/**
	 * Keyed by every argument of createMarkerOptions, so each distinct combination of colors,
	 * sizes and marker type is drawn at most once while its entry stays cached.
	 */
	private final CustomCollections$CacheWeakRef<MapPinKey, BitmapDescriptor> cache = new CustomCollections$CacheWeakRef<>();
	
	private final Drawable pinBg;
	private final Drawable pinSmallBg;
	private final Drawable pinLargeBg;
	
	private final Drawable pinStart;
	private final Drawable pinVia;
	private final Drawable pinEnd;
	
	private final Drawable pinSmallStart;
	private final Drawable pinSmallVia;
	private final Drawable pinSmallEnd;
	
	private final int journeyPinOffsetX;
	private final int journeyPinOffsetY;
	private final int journeyPinSmallOffsetX;
	private final int journeyPinSmallOffsetY;
	
	private final Paint paintFill;
	private final int smallPinInsideRadius;
	private final int pinInsideRadius;
	private final int largePinInsideBottomRadius;
	private final int largePinInsideTopRadius;
	
	
	public MapPinCache(Context context) {
		this.context = context;
		
		Resources res = context.getResources();
		
		int fromColor = res.getColor(R.color.place_from);
		int viaColor = res.getColor(R.color.place_via);
		int toColor = res.getColor(R.color.place_to);
		
		pinBg = setupDrawable(R.drawable.ic_pin_bg);
		pinSmallBg =  setupDrawable(R.drawable.ic_pin_small_bg);
		pinLargeBg =  setupDrawable(R.drawable.ic_pin_large_bg);
		
		// Start, via and end flags share the same stick and cloth resources and differ only in
		// cloth color, so the sizing code can use pinStart or pinSmallStart to stand for all
		// three.
		pinStart = setupColoredFlag(R.drawable.ic_flag_stick, R.drawable.ic_flag_cloth, fromColor);
		pinVia = setupColoredFlag(R.drawable.ic_flag_stick, R.drawable.ic_flag_cloth, viaColor);
		pinEnd = setupColoredFlag(R.drawable.ic_flag_stick, R.drawable.ic_flag_cloth, toColor);
		
		pinSmallStart = setupColoredFlag(R.drawable.ic_flag_stick_small, R.drawable.ic_flag_cloth_small, fromColor);
		pinSmallVia = setupColoredFlag(R.drawable.ic_flag_stick_small, R.drawable.ic_flag_cloth_small, viaColor);
		pinSmallEnd = setupColoredFlag(R.drawable.ic_flag_stick_small, R.drawable.ic_flag_cloth_small, toColor);
		
		journeyPinOffsetX = ViewUtils.getPixelsFromDp(context, 3f);
		journeyPinOffsetY = ViewUtils.getPixelsFromDp(context, 3f);
		journeyPinSmallOffsetX = ViewUtils.getPixelsFromDp(context, 2f);
		journeyPinSmallOffsetY = ViewUtils.getPixelsFromDp(context, 2f);
		
		// Shared by every drawPlacePin call; its color is reset before each circle is drawn.
		paintFill = new Paint();
		paintFill.setColor(0xff000000);
		paintFill.setAntiAlias(true);
		paintFill.setStyle(Paint.Style.FILL);
		float density = context.getResources().getDisplayMetrics().density;
		// Pixel radii truncate toward zero, e.g. at density 1.5 the small radius is (int)5.25 = 5
		// px.
		smallPinInsideRadius = (int)(3.5f * density);
		pinInsideRadius = (int)(6 * density);
		largePinInsideBottomRadius = (int)(8 * density);
		// The inner circle of the two-color pin matches the plain large pin's circle, so only the
		// 8 dp outer ring is extra.
		largePinInsideTopRadius = pinInsideRadius;	
	}
	
	

	public MarkerOptions createMarkerOptions(int primaryColor, int secondaryColor, boolean smallPin, boolean smallJourneyPin, int markerType) {
		MapPinKey key = new MapPinKey(primaryColor, secondaryColor, smallPin, smallJourneyPin, markerType);
		BitmapDescriptor icon = cache.get(key);
		// Computed before the cache check because setAnchor needs it on cache hits too.
		NormalPinType normalPinType = getNormalPinType(primaryColor, secondaryColor, smallPin);
		if (icon == null) {
			Drawable bgDrawable = getBgDrawable(normalPinType);
			int bitmapWidth = getBitmapWidth(bgDrawable, smallJourneyPin, markerType);
			int bitmapHeight = getBitmapHeight(bgDrawable, smallJourneyPin, markerType);
			Bitmap bitmap = createBitmap(bitmapWidth, bitmapHeight);
			Canvas c = new Canvas(bitmap);
			// Type 0 is a bare place pin; types 1, 3 and 2 add the start, via or end flag, and any
			// other type throws.
			if (markerType == 0) {
				drawPlacePin(c, bitmapWidth, bitmapHeight, normalPinType, primaryColor, secondaryColor);
				
			} else {
				Drawable pinFlag = null;
				switch (markerType) {
				case 1: pinFlag = smallJourneyPin ? pinSmallStart : pinStart; break;
				case 3: pinFlag = smallJourneyPin ? pinSmallVia : pinVia; break;
				case 2: pinFlag = smallJourneyPin ? pinSmallEnd : pinEnd; break;
				default: throw new RuntimeException("Not implemented");
				}
				
				int modX = smallJourneyPin ? journeyPinSmallOffsetX : journeyPinOffsetX;
				
				// The place pin is pushed down so its bottom meets the bitmap bottom, leaving room
				// for the flag above; save and restore keep this shift from moving the flag.
				// Example: a 30 px background with a 36 px bitmap is shifted by 6 px.
				c.save();
				c.translate(0, bitmapHeight - bgDrawable.getIntrinsicHeight());
				drawPlacePin(c, bitmapWidth, bitmapHeight - bgDrawable.getIntrinsicHeight(), normalPinType, primaryColor, secondaryColor);
				c.restore();
				
				c.save();
				// The flag starts modX pixels left of the pin's horizontal center, e.g. 30/2 - 3 =
				// 12, so a 20 px wide flag ends at 32, the bitmap width.
				c.translate(bgDrawable.getIntrinsicWidth()/2 - modX, 0);
				pinFlag.draw(c);
				c.restore();
			}
			icon = BitmapDescriptorFactory.fromBitmap(bitmap);
			cache.put(key, icon);
		}
		
		MarkerOptions mo = new MarkerOptions();
		mo.icon(icon);
		setAnchor(mo, normalPinType, smallJourneyPin, markerType);
		return mo;
	}
	
	
	/**
	 * Returns the pixel height above the anchor. A place pin is anchored at its center, so a 30 px
	 * background gives 15; a journey pin returns the full start flag height for every flag type.
	 */
	public int getInfoWindowBottomOffsetPixels(int primaryColor, int secondaryColor, boolean smallPin, boolean smallJourneyPin, int markerType) {
		int offsetY = 0;
		if (markerType == 0) {
			Drawable bgDrawable = getBgDrawable(getNormalPinType(primaryColor, secondaryColor, smallPin));
			offsetY += bgDrawable.getIntrinsicHeight()/2;
		} else {
			offsetY += smallJourneyPin ? pinSmallStart.getIntrinsicHeight() : pinStart.getIntrinsicHeight();
		}
		return offsetY;
	}
	
	private Drawable setupDrawable(int resId) {
		return BitmapUtils.getDrawableWithIntrinsicBounds(context, resId);
	}
	
	private Drawable setupColoredFlag(int stickResId, int clothResId, int clothColor) {
		return new LayerDrawable(new Drawable[] {
				setupDrawable(stickResId), BitmapUtils.getColoredDrawable(context, clothResId, clothColor)
				});
	}
	
	private static class MapPinKey {
		private final int primaryColor;
		private final int secondaryColor;
		private final boolean smallPin;
		private final boolean smallJourneyPin;
		private final int markerType;
		
		
		public MapPinKey(int primaryColor, int secondaryColor, boolean smallPin, boolean smallJourneyPin, int markerType) {
			this.primaryColor = primaryColor;
			this.secondaryColor = secondaryColor;
			this.smallPin = smallPin;
			this.smallJourneyPin = smallJourneyPin;
			this.markerType = markerType;
		}


		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17;
			result = prime * result + primaryColor;
			result = prime * result + secondaryColor;
			result = prime * result + (smallPin ? 1 : 0);
			result = prime * result + (smallJourneyPin ? 1 : 0);
			result = prime * result + markerType;
			return result;
		}


		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof MapPinKey)) return false;
			MapPinKey o = (MapPinKey)obj;
			if (o == null || primaryColor != o.primaryColor || secondaryColor != o.secondaryColor
					|| smallPin != o.smallPin || smallJourneyPin != o.smallJourneyPin
							|| markerType != o.markerType) return false;
			return true;
		}
		
		
	}

	/**
	 * A small pin always wins; otherwise a white secondary color selects the single-color large
	 * pin and any other color selects the two-color one.
	 */
	private NormalPinType getNormalPinType(int primaryColor, int secondaryColor, boolean smallPin) {
		return smallPin ? NormalPinType.SMALL_PRIM : 
			secondaryColor == Color.WHITE ? NormalPinType.LARGE_PRIM : NormalPinType.LARGE_PRIM_SEC;
	}
	
	private Drawable getBgDrawable(NormalPinType t) {
		Drawable bgDrawable;
		switch (t) {
		case SMALL_PRIM:
			bgDrawable = pinSmallBg;
			break;
		case LARGE_PRIM:
			bgDrawable = pinBg;
			break;
		case LARGE_PRIM_SEC:
			bgDrawable = pinLargeBg;
			break;
		default:
			throw new RuntimeException("Not implemented");
		}
		return bgDrawable;
	}
	
	/**
	 * For a flag, the width runs from the pin's left edge to the flag's right edge. Example:
	 * background 30 px, flag 20 px, offset 3 px gives 15 + 20 - 3 = 32. Halving uses integer
	 * division, so 31/2 is 15.
	 */
	private int getBitmapWidth(Drawable bgDrawable, boolean smallJourneyPin, int markerType) {
		int bitmapWidth;
		if (markerType == 0) {
			bitmapWidth = bgDrawable.getIntrinsicWidth();
		} else {
			bitmapWidth = smallJourneyPin 
					? bgDrawable.getIntrinsicWidth()/2 + pinSmallStart.getIntrinsicWidth() - journeyPinSmallOffsetX
							: bgDrawable.getIntrinsicWidth()/2 + pinStart.getIntrinsicWidth() - journeyPinOffsetX;
		}
		return bitmapWidth;
	}
	
	/**
	 * Example: background 30 px, flag 24 px, offset 3 px gives 15 + 24 - 3 = 36, so the flag
	 * overlaps the top half of the pin by the offset.
	 */
	private int getBitmapHeight(Drawable bgDrawable, boolean smallJourneyPin, int markerType) {
		int bitmapHeight;
		if (markerType == 0) {
			bitmapHeight = bgDrawable.getIntrinsicHeight();
		} else {
			bitmapHeight = smallJourneyPin 
					? bgDrawable.getIntrinsicHeight()/2 + pinSmallStart.getIntrinsicHeight() - journeyPinSmallOffsetY 
							: bgDrawable.getIntrinsicHeight()/2 + pinStart.getIntrinsicHeight() - journeyPinOffsetY;
		}
		return bitmapHeight;
	}

	private Bitmap createBitmap(int bitmapWidth, int bitmapHeight) {
		return Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Circles are centered on the drawable's bounds, so the bounds set when the drawables were
	 * loaded must match the area being drawn on.
	 */
	private void drawPlacePin(Canvas c, int bitmapWidth, int bitmapHeight, NormalPinType type, int primaryColor, int secondaryColor) {
		switch (type) {
		case LARGE_PRIM_SEC:
			pinLargeBg.draw(c);
			Rect b = pinLargeBg.getBounds();
			// The secondary circle is drawn first with the larger radius, and the primary circle
			// is painted over it, so the secondary color shows only as a 2 dp ring.
			paintFill.setColor(secondaryColor);
			c.drawCircle(b.width()/2, b.height()/2, largePinInsideBottomRadius, paintFill);
			paintFill.setColor(primaryColor);
			c.drawCircle(b.width()/2, b.height()/2, largePinInsideTopRadius, paintFill);
			break;
		case LARGE_PRIM:
			pinBg.draw(c);
			paintFill.setColor(primaryColor);
			b = pinBg.getBounds();
			c.drawCircle(b.width()/2, b.height()/2, pinInsideRadius, paintFill);
			break;
		case SMALL_PRIM:
			pinSmallBg.draw(c);
			paintFill.setColor(primaryColor);
			b = pinSmallBg.getBounds();
			c.drawCircle(b.width()/2, b.height()/2, smallPinInsideRadius, paintFill);
			break;
		default:
			throw new RuntimeException("Not implemented");
		}
	}

	private void setAnchor(MarkerOptions mo, NormalPinType type, boolean smallJourneyPin, int markerType) {
		if (markerType == 0) {
			mo.anchor(0.5f, 0.5f); // center
		} else {
			// anchor at the center of the place pin drawn below the flag
			Drawable bgDrawable = getBgDrawable(type);
			// Points at the place pin's center. With the numbers used above, x is 15/32 and y is
			// (24 - 3)/36 = 21/36, which matches the pin center at 6 + 30/2 = 21 px after the
			// shift in createMarkerOptions.
			float anchorX = (bgDrawable.getIntrinsicWidth()/2) / (float)getBitmapWidth(bgDrawable, smallJourneyPin, markerType);
			float anchorY = (smallJourneyPin ? pinSmallStart.getIntrinsicHeight() - journeyPinSmallOffsetY : pinStart.getIntrinsicHeight() - journeyPinOffsetY) / (float)getBitmapHeight(bgDrawable, smallJourneyPin, markerType);
			mo.anchor(anchorX, anchorY);
		}
	}

}
