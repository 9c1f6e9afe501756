/*
 * Builds tinted drawables and keeps per-icon caches of them. Icons are tinted with DrawableCompat,
 * and nine-patch icons get a generated chunk carrying the given padding; both results are stored
 * in synchronized caches keyed by icon hash, color and padding. Plain drawables can be wrapped in
 * a state list that swaps a MULTIPLY color filter when a chosen state appears. Most paths end by
 * setting bounds to the drawable's intrinsic size, so callers can draw the result right away.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import androidx.core.graphics.drawable.DrawableCompat;

import com.bellenor.liban.base.CommonClasses$LargeHash;
import com.bellenor.liban.base.CustomCollections$CacheWeakRef;
import com.bellenor.liban.base.CustomCollections$ISynchronizedCache;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.app.cmn.R$color;
import com.bellenor.tt.cg.an.app.cmn.R$drawable;
import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnBitmapUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses$CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitmapUtils extends CmnUtils$CmnBitmapUtils {
	public static Drawable getColoredDrawable(Context ctx, int drawableId, int color) {
		return BitmapUtils.getColoredDrawable(ctx.getResources().getDrawable(drawableId), color);
	}
	
	/**
	 * Cache hits return the same Drawable instance to every caller, so tint or bounds changed by
	 * one caller are seen by the others. No mutate is needed here because the BitmapDrawable is
	 * newly created on a miss.
	 */
	public static Drawable getColoredDrawable(Context ctx, CmnClasses$CmnIcon icon, int color) {
		IconIdWithColor cacheKey = new IconIdWithColor(icon.getIconId(), color);
		Drawable drawable = cacheColoredBmpDrawables.get(cacheKey);
		if(drawable == null) {
			drawable = getColoredDrawable(new BitmapDrawable(ctx.getResources(), icon.getBitmap()), color, false, false);
			cacheColoredBmpDrawables.put(cacheKey, drawable);
		}
		return drawable;
	}
	private static final CustomCollections$ISynchronizedCache<IconIdWithColor, Drawable> cacheColoredBmpDrawables = new CustomCollections$CacheWeakRef<IconIdWithColor, Drawable>().getSynchronizedCache();
	
	/**
	 * Cache key for tinted icons. The hash is computed once and kept in _hash, with
	 * HASHCODE_INVALID marking it as not yet computed.
	 */
	private static class IconIdWithColor {
		private final CommonClasses$LargeHash iconId;
		private final int color;
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		
		public IconIdWithColor(CommonClasses$LargeHash iconId, int color) {
			this.iconId = iconId;
			this.color = color;
		}

		@Override
		public int hashCode() {
			if(_hash == EqualsUtils.HASHCODE_INVALID) {
				// Example: an iconId hash of 1 and color 2 give (17*29 + 1)*29 + 2 = 14328.
				int hash = 17;
				hash = 29 * hash + EqualsUtils.hashCodeCheckNull(iconId);
				hash = 29 * hash + color;
				// A real hash that equals the sentinel is swapped for the replacement value;
				// otherwise it would be recomputed on every call.
				_hash = hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hash;
			}
			return _hash;
		}

		@Override
		public boolean equals(Object obj) {
			if(this == obj)
				return true;
			if(!(obj instanceof IconIdWithColor))
				return false;
			IconIdWithColor other = (IconIdWithColor) obj;
			return other != null && EqualsUtils.equalsCheckNull(iconId, other.iconId) && color == other.color;
		}
	}
	
	public static Drawable getColoredDrawable(Drawable drawable, int color) {
		return getColoredDrawable(drawable, color, true, false);
	}
	/**
	 * Because && binds tighter than ||, tinting happens for any color other than WHITE or 0, or
	 * whenever forceTint is set. WHITE and 0 instead clear any earlier tint: API 21+ clears the
	 * tint list on the wrapped drawable, while older versions unwrap the drawable and clear its
	 * color filter. The returned object may differ from the argument, so callers must use the
	 * return value.
	 */
	public static Drawable getColoredDrawable(Drawable drawable, int color, boolean doMutate, boolean forceTint) {
		if(doMutate) drawable.mutate();
		if(color != Color.WHITE && color != 0 || forceTint) {
			drawable = DrawableCompat.wrap(drawable);
			DrawableCompat.setTint(drawable, color);
		} else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			drawable = DrawableCompat.wrap(drawable);
			DrawableCompat.setTintList(drawable, null);
		} else {
			drawable = DrawableCompat.unwrap(drawable);
			drawable.setColorFilter(null);
		}
		// Unlike the state-list variant, a negative intrinsic size is passed to setBounds
		// unchanged.
		getDrawableWithIntrinsicBounds(drawable);
		return drawable;
	}
	
	public static StateListDrawable getColoredDrawable(Drawable drawable, int colorNormal, int colorSpec) {
		return getColoredDrawable(drawable, colorNormal, colorSpec, android.R.attr.state_pressed);
	}
	/**
	 * Negative intrinsic sizes are clamped to 0 for the bounds; for example, an intrinsic width of
	 * -1 becomes 0.
	 */
	public static StateListDrawable getColoredDrawable(Drawable drawable, int colorNormal, int colorSpec, int specState) {
		StateColoredDrawable stateDrawable = new StateColoredDrawable(drawable, colorNormal, colorSpec, specState, true);
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		stateDrawable.setBounds(0, 0, width <= 0 ? 0 : width, height <= 0 ? 0 : height);
		return stateDrawable;
	}

	
	
	/**
	 * Both states map to the same drawable, so only the MULTIPLY filter changes between
	 * colorNormal and colorSpec.
	 */
	private static class StateColoredDrawable extends StateListDrawable {
		private final int colorNormal;
		private final int colorSpec;
		private final int specState;
		/**
		 * Starts false to match the colorNormal filter set in the constructor.
		 */
		private boolean isPressed = false;
		
		public StateColoredDrawable(Drawable drawable, int colorNormal, int colorSpec, int specState, boolean doMutate) {
			if(doMutate) {
				drawable.mutate();
			}
			this.colorNormal = colorNormal;
			this.colorSpec = colorSpec;
			this.specState = specState;
			addState(new int[]{ specState }, drawable); // spec state present
			addState(StateSet.WILD_CARD, drawable); // default
			setColorFilter(colorNormal, PorterDuff.Mode.MULTIPLY);
		}

		/**
		 * The filter is reset only when presence of specState flips, so repeated state changes
		 * with the same result do no extra work. Any state array containing specState counts as
		 * pressed.
		 */
		@Override protected boolean onStateChange(int[] states) {
			boolean isPressed = false;
			for(int state : states) {
				if(state == specState) {
					isPressed = true;
				}
			}
			if(this.isPressed != isPressed) {
				this.isPressed = isPressed;
				setColorFilter(isPressed ? colorSpec : colorNormal, PorterDuff.Mode.MULTIPLY);
			}
			return super.onStateChange(states);
		}
	}

	
	private static CmnTrips$TripNameStyle tnsTransfer = null;
	/**
	 * Built once from the first context passed in, then reused for all later calls whatever
	 * context they pass.
	 */
	public static CmnTrips$TripNameStyle getTnsTransfer(Context ctx) {
		if(tnsTransfer == null) {
			tnsTransfer = new CmnTrips$TripNameStyle(0,
					CmnUtils$CmnBitmapUtils.getIconFromResource(ctx, R$drawable.ic_transfer_white),
					ctx.getResources().getColor(R$color.text_secondary));
		}
		return tnsTransfer;
	}

	public static Drawable getDrawableWithIntrinsicBounds(Context ctx, int resId) {
		Drawable d = ctx.getResources().getDrawable(resId);
		getDrawableWithIntrinsicBounds(d);
		return d;
	}
	public static Drawable getDrawableWithIntrinsicBounds(Drawable d) {
		int width = d.getIntrinsicWidth();
		int height = d.getIntrinsicHeight();
		d.setBounds(0, 0, width, height);
		return d;
	}

	
	
	
	/**
	 * Separate cache for nine-patch icons, since their key also includes padding.
	 */
	private final static CustomCollections$ISynchronizedCache<NinePatchIdWithColor, Drawable> cacheColoredNinePatchDrawables = new CustomCollections$CacheWeakRef<NinePatchIdWithColor, Drawable>().getSynchronizedCache();
	
	private static class NinePatchIdWithColor {
		private final CommonClasses$LargeHash iconId;
		private final int color;
		private final int top;
		private final int left;
		private final int bottom;
		private final int right;
		
		public NinePatchIdWithColor(CommonClasses$LargeHash iconId, int color, int top, int left, int bottom, int right) {
			this.iconId = iconId;
			this.color = color;
			this.top = top;
			this.left = left;
			this.bottom = bottom;
			this.right = right;
		}

		/**
		 * Unlike IconIdWithColor, the hash is recomputed on every call.
		 */
		@Override
		public int hashCode() {
			int hash = 17;
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(iconId);
			hash = 29 * hash + color;
			hash = 29 * hash + top;
			hash = 29 * hash + left;
			hash = 29 * hash + bottom;
			hash = 29 * hash + right;
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if(this == obj)
				return true;
			if(!(obj instanceof NinePatchIdWithColor))
				return false;
			NinePatchIdWithColor other = (NinePatchIdWithColor) obj;
			return other != null && EqualsUtils.equalsCheckNull(iconId, other.iconId) && color == other.color && top == other.top
					&& left == other.left && bottom == other.bottom && right == other.right;
		}
	}
	
	/**
	 * On a miss, a chunk carrying the four padding values is generated, the NinePatchDrawable is
	 * wrapped and tinted, and the result is cached. The same icon with different padding or color
	 * gets its own entry.
	 */
	public static Drawable getColoredNinePatchDrawable(Context ctx, CmnClasses$CmnIcon icon, int color, int top, int left, int bottom, int right) {
		NinePatchIdWithColor cacheKey = new NinePatchIdWithColor(icon.getIconId(), color, top, left, bottom, right);
		Drawable drawable = cacheColoredNinePatchDrawables.get(cacheKey);
		if(drawable == null) {
			NinePatch patched = createFixedNinePatch(ctx.getResources(), icon.getBitmap(), top, left, bottom, right, null);
			drawable = DrawableCompat.wrap(new NinePatchDrawable(ctx.getResources(), patched));
			DrawableCompat.setTint(drawable, color);
			cacheColoredNinePatchDrawables.put(cacheKey, drawable);
		}
		return drawable;
	}
	
	private static NinePatch createFixedNinePatch(Resources res, Bitmap srcBitmap, int top, int left, int bottom, int right, String srcName) {
		ByteBuffer buffer = getByteBufferFixed(top, left, bottom, right);
		return new NinePatch(srcBitmap, buffer.array(), srcName);
	}
	
	/**
	 * The capacity works out to 4 + 28 + 16 + 36 = 84 bytes, and the writes below fill it exactly.
	 * Native byte order is used for the int fields.
	 */
	private static ByteBuffer getByteBufferFixed(int top, int left, int bottom, int right) {
		// Serialized nine-patch chunk with fixed padding
		ByteBuffer buffer = ByteBuffer.allocate(1 * 4 + 7 * 4 + 4 * 4 + 9 * 4).order(ByteOrder.nativeOrder());
		buffer.put((byte) 0x01); // was translated
		buffer.put((byte) 0x02); // x div
		buffer.put((byte) 0x02); // y div
		buffer.put((byte) 0x09); // color
		// skip
		buffer.putInt(0x00);
		buffer.putInt(0x00);
		buffer.putInt(0x00);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		// left, right, top, bottom
		buffer.putInt(left);
		buffer.putInt(right);
		buffer.putInt(top);
		buffer.putInt(bottom);
		// colors
		buffer.putInt(1);
		buffer.putInt(1);
		buffer.putInt(1);
		buffer.putInt(1);
		buffer.putInt(1);
		buffer.putInt(1);
		buffer.putInt(1);
		buffer.putInt(1);
		buffer.putInt(1);
		return buffer;
	}

}
