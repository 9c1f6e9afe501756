/*
 * Shows either one marker or a set of markers in detail, with a preview mode that lowers the zoom
 * and hides intermediate markers. setMarker or setMarkers installs the marker map and a camera
 * callback that frames those markers, and moveCamera later replays that callback. setPreviewMode
 * flips the mode, asks the subclass through cloneWithDiffPreviewModeIfNeeded to rebuild each
 * marker, and re-frames the camera. If no markers exist yet, the change is only flagged, so the
 * next moveCamera frames the markers regardless of its ifNoCallbackSet argument. Every camera
 * change re-checks intermediate marker visibility against a zoom threshold.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;

import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseDetailMapFragment extends BaseMapFragment {
	/**
	 * Prefixed with the class name to keep this key distinct from other entries in the arguments
	 * and saved-state bundles.
	 */
	private static final String BUNDLE_PREVIEW_MODE = BaseDetailMapFragment.class.getName() + ".BUNDLE_PREVIEW_MODE";

	/**
	 * Framing recipe captured by setMarker or setMarkers, so that moveCamera can re-frame the
	 * current markers later, for example after a preview mode switch.
	 */
	private interface OnChangeCameraCallback {
		public void changeCamera(boolean animated, GoogleMap.CancelableCallback callback);
	}
	
	/**
	 * Only wrappers with isInterm set are shown or hidden by refreshMarkersVisibility; other
	 * markers keep their visibility.
	 */
	protected static class BaseMarkerWrp {
		private final Marker marker;
		private final int markerType;
		private final boolean isInterm;
		
		public BaseMarkerWrp(Marker marker, int markerType, boolean isInterm) {
			this.marker = marker;
			this.markerType = markerType;
			this.isInterm = isInterm;
		}
		
		public Marker getMarker() {
			return marker;
		}
		
		public int getMarkerType() {
			return markerType; 
		}
		
		public boolean getIsInterm() {
			return isInterm;
		}
	}
	
	private int polylineWidth;
	private OnChangeCameraCallback onChangeCameraCallback;
	
	private boolean previewMode;
	/**
	 * Set when preview mode changes while no markers exist; it makes the next moveCamera run even
	 * when called with ifNoCallbackSet true.
	 */
	private boolean wasPreviewModeChaged;
	
	/**
	 * Keyed by Marker.getId() and null until setMarker or setMarkers runs, so getMarkerWrp must
	 * not be called before then.
	 */
	private ImmutableMap<String, BaseMarkerWrp> markers;
	/**
	 * Rounded zoom at or above which intermediate markers show outside preview mode; 0 lets them
	 * show at every positive zoom.
	 */
	private int minZoomIntermMarkers;
	private boolean intermMarkersVisible;
	
	protected static Bundle createArguments(boolean hideOverlay, boolean isPreviewMode, CameraPosition cameraPosition, int fullScreenState) {
		// Both base flags are the negation of isPreviewMode, so a preview fragment gets false for
		// each.
		Bundle args = createArguments(cameraPosition, !isPreviewMode, !isPreviewMode, hideOverlay, fullScreenState);
		args.putBoolean(BUNDLE_PREVIEW_MODE, isPreviewMode);
		return args;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		polylineWidth = ViewUtils.getPixelsFromDp(getActivity(), 5);
		// After recreation the saved bundle takes precedence, because onSaveInstanceState stores
		// the current mode under the same key.
		Bundle arguments = (savedInstanceState == null) ? getArguments() : savedInstanceState;
		previewMode = arguments.getBoolean(BUNDLE_PREVIEW_MODE);
		wasPreviewModeChaged = false;
		
		// Markers and the framing callback start empty and are filled again only by setMarker or
		// setMarkers.
		markers = null;
		onChangeCameraCallback = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(BUNDLE_PREVIEW_MODE, previewMode);
	}
	
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Not forced, so markers are touched only when the rounded zoom crosses the threshold or
		// the computed visibility otherwise flips.
		refreshMarkersVisibility(false);
	}
	
	protected abstract BaseMarkerWrp cloneWithDiffPreviewModeIfNeeded(BaseMarkerWrp src, boolean newIsPreview);
	
	/**
	 * A null clone keeps the existing marker and closes its info window. Otherwise the old marker
	 * is removed from the map and the replacement is stored under its own new id. The map is then
	 * replaced whole, and a forced refresh applies intermediate visibility to the new markers.
	 */
	protected void onPreviewModeChanged(boolean previewMode) {
		Map<String, BaseMarkerWrp> newMarkersMap = new HashMap<String, BaseDetailMapFragment.BaseMarkerWrp>();
		for (BaseMarkerWrp currMarker : markers.values()) {
			BaseMarkerWrp newMarker = cloneWithDiffPreviewModeIfNeeded(currMarker, previewMode);
			if (newMarker == null) {
				currMarker.getMarker().hideInfoWindow();
				newMarkersMap.put(currMarker.getMarker().getId(), currMarker);
			}
			else {
				currMarker.getMarker().remove();
				newMarkersMap.put(newMarker.getMarker().getId(), newMarker);
			}
		}
		markers = ImmutableMap.copyOf(newMarkersMap);
		refreshMarkersVisibility(true);
	}
	
	public boolean isPreviewMode() {
		return previewMode;
	}
	
	public BaseMarkerWrp getMarkerWrp(String markerId) {
   		return markers.get(markerId);
   	}
	
	public void setPreviewMode(final boolean previewMode, final boolean animate) {
		// Deferred only while fragments can't be committed and the map is unavailable; the queued
		// task repeats the call with the same arguments.
		if (!isReadyToCommitFragments() && !isMapAvailable()) {
			addPendingTask(new Runnable() { public void run() {
				setPreviewMode(previewMode, animate);
			}});
		}
		else if (this.previewMode != previewMode) {
			this.previewMode = previewMode;
			if (this.markers != null) {
				wasPreviewModeChaged = false;
				// Entering preview swaps the markers before animating, and the callback then only
				// forces a visibility refresh. Leaving preview animates first and swaps the
				// markers in the callback, which runs the same way on finish and on cancel.
				if (animate) {
					final boolean finalPrevewMode = previewMode;
					if (previewMode)
						onPreviewModeChanged(previewMode);
					moveCamera(false, true, new GoogleMap.CancelableCallback() {
						public void onCancel() {
							if (finalPrevewMode == false)
								onPreviewModeChanged(finalPrevewMode);
							else
								refreshMarkersVisibility(true);
						}
						public void onFinish() {
							onCancel();
						}
					});
				}
				else {
					// Without animation the camera jumps first and the markers are rebuilt after
					// it.
					moveCamera(false, false, null);
					onPreviewModeChanged(previewMode);
				}
			}
			else {
				// No markers yet, so the change is recorded for the next moveCamera call.
				wasPreviewModeChaged = true;
			}
		}
	}
	
	protected void setMarker(final BaseMarkerWrp marker, final int preferredZoom, final boolean force, final boolean animate) {
		// Replaces any earlier marker set with this single marker and resets the intermediate
		// threshold to 0.
		this.markers = ImmutableMap.of(marker.getMarker().getId(), marker);
		this.minZoomIntermMarkers = 0;
		this.onChangeCameraCallback = new OnChangeCameraCallback() {
			@Override
			public void changeCamera(boolean animated, GoogleMap.CancelableCallback callback) {
				// one zoom level less in preview mode
				BaseDetailMapFragment.this.changeCamera(marker.getMarker().getPosition(),
						preferredZoom - (isPreviewMode() ? 1 : 0), animated, true, callback);
			}
		};
		moveCamera(force, animate, null);
	}
	
	protected void setMarkers(final ImmutableMap<String, BaseMarkerWrp> markers, final int minZoomIntermMarkers, final boolean force, final boolean animate) {
		this.markers = markers;
		// A positive value is converted to a zoom level through LocationUtils.getZoomFrom with the
		// dp24 dimension and rounded half up, so 13.6 becomes 14; zero or less disables the
		// threshold.
		if (minZoomIntermMarkers > 0) {
			this.minZoomIntermMarkers = (int) (LocationUtils.getZoomFrom(getResources(), minZoomIntermMarkers, getResources().getDimensionPixelSize(R.dimen.dp24)) + 0.5f);
		} else {
			this.minZoomIntermMarkers = 0;
		}
		refreshMarkersVisibility(true);
		
		// LatLngBounds.Builder.build throws IllegalStateException when nothing was included, so
		// the map passed in must not be empty.
		final LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
		for (BaseMarkerWrp info : markers.values())
			boundsBuilder.include(info.getMarker().getPosition());
		final LatLngBounds bounds = boundsBuilder.build();
		this.onChangeCameraCallback = new OnChangeCameraCallback() {
			@Override
			public void changeCamera(boolean animated, GoogleMap.CancelableCallback callback) {
				BaseDetailMapFragment.this.changeCamera(bounds, animated, true, callback);
			}
		};
		moveCamera(force, animate, null);
	}
	
	protected PolylineOptions createPolylineOptions(int color) {
		final PolylineOptions opts = new PolylineOptions();
		opts.width(polylineWidth);
		opts.color(color);
		return opts;
	}
	
	private void refreshMarkersVisibility(boolean forceApply) {
		if (getCameraPosition() != null) {
			// Zoom is rounded half up, so 11.5 becomes 12.
			int currZoom = (int)(getCameraPosition().zoom + 0.5f);
			boolean newIntermMarkersVisible = currZoom >= minZoomIntermMarkers && !isPreviewMode();
			// Skipped at a rounded zoom of 0 or with no markers. Otherwise markers are written
			// only when forced or when the visibility state flips, which avoids touching every
			// marker on each camera move.
			if (currZoom > 0 && markers != null && (forceApply || newIntermMarkersVisible != intermMarkersVisible)) {
				intermMarkersVisible = newIntermMarkersVisible;
				for (BaseMarkerWrp info : markers.values()) {
					if (info.getIsInterm())
						info.getMarker().setVisible(intermMarkersVisible);
				}
			}
		}
	}
	
	private void moveCamera(boolean ifNoCallbackSet, boolean animated, GoogleMap.CancelableCallback callback) {
		// With ifNoCallbackSet false the camera always moves; with true it moves only in preview
		// mode or after a flagged mode change.
		if (!ifNoCallbackSet || isPreviewMode() || wasPreviewModeChaged) {
			wasPreviewModeChaged = false;
			OnChangeCameraCallback changeCameraCallback = onChangeCameraCallback;
			if (changeCameraCallback != null) {
				// A failing camera change is reported as onCancel, so the marker swap that
				// setPreviewMode defers to the callback still runs.
				try {
					changeCameraCallback.changeCamera(animated, callback);
				} catch (Exception e) {
					if (callback != null)
						callback.onCancel();
				}
			}
		}
	}

}
