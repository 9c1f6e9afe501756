/*
 * A route-entry panel that lays out an ordered chain of place groups: a fixed start group, zero to
 * six via groups created at runtime, and a fixed end group. Each group reports clicks, place
 * changes and current-location toggles through its own callback. This view turns them into
 * path-wide group positions (0 for start, 1..n for vias, n+1 for end) and forwards them to one
 * FjParamPathCallbacks listener. Via views, with their dot line and divider, are added and removed
 * as consecutive children placed just before the end group. Switching direction reverses the order
 * of the groups' contents, and saved state holds one snapshot per group.
 */
package com.bellenor.tt.transit.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiParcelInputWrp;
import com.bellenor.liban.base.ApiDataIO$ApiParcelOutputWrp;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.FjCommonClasses$FjPathInfo;
import com.bellenor.tt.transit.android.common.FjCommonClasses$PlaceGroup;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class FjParamPath extends RelativeLayout {
	
	/**
	 * Caps the via count at six; addNewVia takes the next via's view id from here by the current
	 * via count.
	 */
	private static final int[] VIA_IDS = new int[] { R.id.via1, R.id.via2, R.id.via3, R.id.via4, R.id.via5, R.id.via6 };
	/**
	 * Runs parallel to VIA_IDS, so via i gets the dot-line id at the same index.
	 */
	private static final int[] VIA_DOT_LINE_IDS = new int[] { R.id.via_dot_line_1, R.id.via_dot_line_2, R.id.via_dot_line_3, R.id.via_dot_line_4, R.id.via_dot_line_5, R.id.via_dot_line_6 };
	
	private final ParamPlaceGroup placeFrom;
	private final ArrayList<ParamPlaceGroup> vias = new ArrayList<ParamPlaceGroup>();
	private final ParamPlaceGroup placeTo;
	private final View btnSwitchDir;
	
	/**
	 * Counts the groups that currently have current location selected, so listeners hear only
	 * 0-to-1 and 1-to-0 changes.
	 */
	private int currentLocSelectedCount;
	private boolean expanded = false;
	
	private FjParamPathCallbacks fjParamPathCallbacks;
	
	public FjParamPath(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.fj_param_path, this);
		
		setClipToPadding(false);
		setClipChildren(false);
		
		placeFrom = (ParamPlaceGroup) findViewById(R.id.place_from);
		placeTo = (ParamPlaceGroup) findViewById(R.id.place_to);
		btnSwitchDir = findViewById(R.id.btn_switch_dir);
		
		placeFrom.setupAltPlaces(true, false);
		placeFrom.setPlaceHint(R.string.start_place, 0);
		placeFrom.setParamPlaceGroupCallbacks(new ParamPlaceGroup.ParamPlaceGroupCallbacks() {
			public void onGroupPlaceClick(ParamPlaceBase placeView,	ParamPlaceGroup sender, int placePosition, boolean useMapSelection, boolean isPlaceOfInterchange) {
				// The start group is always path position 0, and the flags value is 1 when map
				// selection was requested and 0 otherwise.
				onPlaceClick(placeView, FjParamPath.this, 0, placePosition, useMapSelection ? 1 : 0, isPlaceOfInterchange);
			}
			public void onGroupPlaceCurrentLocSelectedChange(ParamPlaceGroup sender, boolean newVal) {
				FjParamPath.this.onCurrentLocSelectedChange(sender, newVal);
			}

			@Override
			public void sendGaEvent(ParamPlaceGroup sender, String category, int placeInd) {
				sendPathGaEvent(category, "From", placeInd);
			}

			@Override
			public void onGroupPlaceRemove(ParamPlaceGroup sender) { }
			@Override
			public void onAltPlaceRemoved(ParamPlaceGroup sender, int altPos) { }
			@Override
			public void onGroupPlaceChanged(ParamPlaceGroup sender, int placePosition, CmnPlaces$IPlaceDesc oldPlace, CmnPlaces$IPlaceDesc newPlace) {
				onPathPlaceChanged(FjParamPath.this, 0, placePosition, oldPlace, newPlace);
			}
		});
		
		placeTo.setupAltPlaces(true, false);
		placeTo.setPlaceHint(R.string.end_place, 1);
		placeTo.setParamPlaceGroupCallbacks(new ParamPlaceGroup.ParamPlaceGroupCallbacks() {
			public void onGroupPlaceClick(ParamPlaceBase placeView, ParamPlaceGroup sender, int placePosition, boolean useMapSelection, boolean isPlaceOfInterchange) {
				// The end group's position is worked out at click time, so it stays right as vias
				// come and go; with two vias it is 3.
				onPlaceClick(placeView, FjParamPath.this, getPlaceGroupCount() - 1, placePosition, useMapSelection ? 1 : 0, isPlaceOfInterchange);
			}
			public void onGroupPlaceCurrentLocSelectedChange(ParamPlaceGroup sender, boolean newVal) {
				FjParamPath.this.onCurrentLocSelectedChange(sender, newVal);
			}
			
			@Override
			public void sendGaEvent(ParamPlaceGroup sender, String category, int placeInd) {
				sendPathGaEvent(category, "To", placeInd);
			}

			@Override
			public void onGroupPlaceRemove(ParamPlaceGroup sender) { }
			@Override
			public void onAltPlaceRemoved(ParamPlaceGroup sender, int altPos) { }
			@Override
			public void onGroupPlaceChanged(ParamPlaceGroup sender, int placePosition, CmnPlaces$IPlaceDesc oldPlace, CmnPlaces$IPlaceDesc newPlace) {
				onPathPlaceChanged(FjParamPath.this, getPlaceGroupCount() - 1, placePosition, oldPlace, newPlace);
			}
		});
		
		btnSwitchDir.setOnClickListener(new View.OnClickListener() { @Override @SuppressLint("NewApi") public void onClick(View v) {
			GlobalContext.get().getAnalytics().sendEvent("FjParam", "OnTap:SwitchDir", "", 0);
			
			// The animation only runs when exactly two single-slot groups need swapping; every
			// other layout swaps contents at once.
			if (vias.size() == 0 && placeFrom.getPlaceSlotsCount() == 1 && placeTo.getPlaceSlotsCount() == 1) { // animated swap to look nice
				AnimatorSet animSet = new AnimatorSet();
			
				final View[] fromViews = placeFrom.getViewsToAnimateSwitchDir();
				final View[] toViews = placeTo.getViewsToAnimateSwitchDir();
				// Each side slides by the start group's height, so the two rows trade places on
				// screen.
				int shiftY = placeFrom.getHeight(), oneAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
				ArrayList<Animator> animators = new ArrayList<Animator>();
				for (View fromView : fromViews) animators.add(ObjectAnimator.ofFloat(fromView, "translationY", 0f, shiftY).setDuration(oneAnimTime));
				for (View toView : toViews) animators.add(ObjectAnimator.ofFloat(toView, "translationY", 0f, -shiftY).setDuration(oneAnimTime));
				animators.add(ObjectAnimator.ofFloat(btnSwitchDir, "rotation", 0f, 180f).setDuration(oneAnimTime));
				animSet.playTogether(animators);
	
				animSet.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						
						// The transforms are reset before doSwitchDir swaps the data, so each view
						// returns to its own position showing the other side's contents.
						for (View fromView : fromViews) fromView.setTranslationY(0);
						for (View toView : toViews) toView.setTranslationY(0);
						btnSwitchDir.setRotation(0);
						
						doSwitchDir();
					}
				});
				
				animSet.start();
			}
			else {
				doSwitchDir();
			}
			
		} });
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		// Stores one snapshot each for the start group, every via in order, and the end group;
		// SavedState writes them in that same order.
		SavedState ret = new SavedState(super.onSaveInstanceState());
		ImmutableList.Builder<ApiBase$IApiParcelable> viaBuilder = ImmutableList.builder();
		for (ParamPlaceGroup via : vias) viaBuilder.add(via.createSavedState());
				
		ret.placeFromState = placeFrom.createSavedState();
		ret.viaStates = viaBuilder.build();
		ret.placeToState = placeTo.createSavedState();
		return ret;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		
		// Via views are recreated before their snapshots are applied, because restoreSavedState
		// needs a view to write into.
		placeFrom.restoreSavedState(savedState.placeFromState);
		while (vias.size() < savedState.viaStates.size()) addNewVia();
		for(int i = 0; i < savedState.viaStates.size(); i++) vias.get(i).restoreSavedState(savedState.viaStates.get(i));
		placeTo.restoreSavedState(savedState.placeToState);
	}
	
	/**
	 * Counts the start and end groups plus the vias, so an empty path still has 2 groups.
	 */
	public int getPlaceGroupCount() { return vias.size() + 2; }
	public int getPlaceCountAt(int groupPosition) { return getPlaceViewAt(groupPosition).getPlaceSlotsCount(); }
	public CmnPlaces$IPlaceDesc getPlaceAt(int groupPosition, int placePosition) { return getPlaceViewAt(groupPosition).getPlaceAt(placePosition); }
	public CmnPlaces$IPlaceDesc getPlaceFrom(int altPlacePosition) { return placeFrom.getPlaceAt(altPlacePosition); }
	public CmnPlaces$IPlaceDesc getPlaceTo(int altPlacePosition) { return placeTo.getPlaceAt(altPlacePosition); }
	public boolean isPlaceOfInterchangeAt(int groupPosition) { return getPlaceViewAt(groupPosition).isPlaceOfInterchange(); }
	
	public boolean containsCurrentLoc() {
		return currentLocSelectedCount > 0;
	}
	
	/**
	 * Via groups with no places are dropped from the result, but the start and end groups are
	 * always included even when empty.
	 */
	public FjCommonClasses$FjPathInfo createPathInfo() {
		ImmutableList.Builder<FjCommonClasses$PlaceGroup> placeGroupVia = ImmutableList.builder();
		for (ParamPlaceGroup via : vias) {
			FjCommonClasses$PlaceGroup viaPlaceGroup = via.createPlaceGroup();
			if (viaPlaceGroup.getPlaces().size() > 0) placeGroupVia.add(viaPlaceGroup);
		}
		
		return new FjCommonClasses$FjPathInfo(placeFrom.createPlaceGroup(), placeTo.createPlaceGroup(), placeGroupVia.build());
	}

	public ParamPlaceBase getPlaceViewAt(int groupPosition, int placePosition) {
		return getPlaceViewAt(groupPosition).getPlaceViewAt(placePosition);
	}

	public void setCanShowAlts(boolean canShowAlts) {
		placeFrom.setupAltPlaces(canShowAlts, false);
		placeTo.setupAltPlaces(canShowAlts, false);
	}

	public void setPlaceFrom(CmnPlaces$IPlaceDesc place, int altPlacePosition, boolean notifyPlaceChanged, boolean animatePlacePresent) {
		placeFrom.setPlaceAt(altPlacePosition, place, notifyPlaceChanged, animatePlacePresent);
	}

	public void setPlaceTo(CmnPlaces$IPlaceDesc place, int altPlacePosition, boolean notifyPlaceChanged, boolean animatePlacePresent) {
		placeTo.setPlaceAt(altPlacePosition, place, notifyPlaceChanged, animatePlacePresent);
	}
	
	public void setPlace(CmnPlaces$IPlaceDesc place, int groupPosition, int placePosition, boolean isPlaceOfInterchange, boolean notifyPlaceChanged, boolean animatePlacePresent) {
		// The interchange flag is set before the place, so the group already has it when any
		// change notification fires.
		getPlaceViewAt(groupPosition).setPlaceOfInterchange(isPlaceOfInterchange);
		getPlaceViewAt(groupPosition).setPlaceAt(placePosition, place, notifyPlaceChanged, animatePlacePresent);
	}
	
	public void setPlaceGroup(FjCommonClasses$PlaceGroup placeGroup, int groupPosition, boolean notifyPlaceChanged, boolean animatePlacePresent) {
		getPlaceViewAt(groupPosition).setPlaceGroup(placeGroup, notifyPlaceChanged, animatePlacePresent);
	}

	public void addVia() {
		// Shows a message in place of adding a seventh via, with the "^d^" token in the text
		// replaced by the limit.
		if (vias.size() >= VIA_IDS.length) Toast.makeText(getContext(), getResources().getString(R.string.fj_params_too_many_vias).replace("^d^", Integer.toString(VIA_IDS.length)), Toast.LENGTH_LONG).show();
		else addNewVia();
	}
	
	/**
	 * Asks each via in order to drop the place with this id, and stops at the first via that
	 * reports a removal.
	 */
	public void removeVia(CmnPlaces$IPlaceId placeId) {
		for (int i = 0; i < vias.size(); i++) {
			if (vias.get(i).removePlaceById(placeId)) return;
		}
	}
	
	public void setSuggestionsPlaceFrom(List<? extends CmnPlaces$IPlaceDesc> place) {
		// Fills only an empty first start slot, taking the first suggestion; a place the user set
		// is never overwritten.
		if (placeFrom.getPlaceAt(0) == null && place.size() > 0) placeFrom.setPlaceAt(0, place.get(0), false);
	}
	
	public void setSuggestionsPlaceTo(List<? extends CmnPlaces$IPlaceDesc> place) {
		// If the top suggestion is the same place as the start, the end takes the second
		// suggestion or is cleared. For example, with start A and suggestions [A, B], the end
		// becomes B; with just [A], it is set to null.
		if (place.size() > 0 && placeFrom.getPlaceAt(0) != null && EqualsUtils.equalsCheckNull(place.get(0).getPlaceId(), placeFrom.getPlaceAt(0).getPlaceId())) {
			if (place.size() > 1) placeTo.setPlaceAt(0, place.get(1), false);
			else placeTo.setPlaceAt(0, null, false);
		}
		else if (placeTo.getPlaceAt(0) == null && place.size() > 0) placeTo.setPlaceAt(0, place.get(0), false);
	}
	
	public void fixUserPlaces(PlacesDb dbWrp) {
		placeFrom.fixUserPlaces(dbWrp);
		placeTo.fixUserPlaces(dbWrp);
		for (ParamPlaceGroup via : vias) via.fixUserPlaces(dbWrp);
	}
	
	/**
	 * Trims or grows the vias to the path's via count, removing from the end, then applies each
	 * group by position: 0 is the start, then the vias, and the last is the end.
	 */
	public void setPathInfo(FjCommonClasses$FjPathInfo path, boolean animatePlacePresent) {
		while (vias.size() < path.getPlaceGroupsVia().size()) addNewVia();
		while (vias.size() > path.getPlaceGroupsVia().size()) removeVia(vias.get(vias.size() - 1));
		
		for (int i = 0; i < path.getPlaceGroupCount(); i++) {
			setPlaceGroup(path.getPlaceGroupAt(i), i, false, animatePlacePresent);
		}
	}
	
	/**
	 * Removes vias from the last one back, so each removal fires onPlaceViaRemoved, then clears
	 * the start and end groups.
	 */
	public void clearState() {
		while (vias.size() > 0) removeVia(vias.get(vias.size() - 1));
		placeFrom.clearState();
		placeTo.clearState();
	}
	
	public void setExpanded(boolean expanded) {
		if (this.expanded != expanded) {
			this.expanded = expanded;
		}
	}
	
	
	/**
	 * These four hooks forward to the listener only when one is set, so events before
	 * setFjParamPathCallbacks are dropped.
	 */
	protected void onPlaceClick(ParamPlaceBase placeView, FjParamPath sender, int groupPosition, int placePosition, int flags, boolean isPlaceOfInterchange) {
		if (fjParamPathCallbacks != null) fjParamPathCallbacks.onPlaceClick(placeView, sender, groupPosition, placePosition, flags, isPlaceOfInterchange);
	}
	
	protected void onPathPlaceChanged(FjParamPath sender, int groupPosition, int placePosition, CmnPlaces$IPlaceDesc oldValue, CmnPlaces$IPlaceDesc newValue) {
		if (fjParamPathCallbacks != null) fjParamPathCallbacks.onPathPlaceChanged(sender, groupPosition, placePosition, oldValue, newValue);
	}
	
	protected void onFjParamPathCurrentLocSelectedChange(FjParamPath sender, boolean newVal) {
		if (fjParamPathCallbacks != null) fjParamPathCallbacks.onFjParamPathCurrentLocSelectedChange(sender, newVal);
	}
	
	protected void onPlaceViaRemoved(FjParamPath sender, ParamPlaceGroup viaView) {
		if (fjParamPathCallbacks != null) fjParamPathCallbacks.onPlaceViaRemoved(sender, viaView);
	}



	public void setFjParamPathCallbacks(FjParamPathCallbacks fjParamPathCallbacks) {
		this.fjParamPathCallbacks = fjParamPathCallbacks;
	}

		
	/**
	 * Precondition: fewer than six vias already exist, because the new view id is read from
	 * VIA_IDS at index vias.size(). addVia checks this, but restore and setPathInfo call this
	 * method directly.
	 */
	private ParamPlaceGroup addNewVia() {
		final ParamPlaceGroup newVia = new ParamPlaceGroup(getContext());
		newVia.setId(VIA_IDS[vias.size()]);
		
		newVia.setupAltPlaces(true, true);
		newVia.setPlaceHint(R.string.via_place, 2);
		newVia.setParamPlaceGroupCallbacks(new ParamPlaceGroup.ParamPlaceGroupCallbacks() {
			public void onGroupPlaceClick(ParamPlaceBase placeView, ParamPlaceGroup sender, int placePosition, boolean useMapSelection, boolean isPlaceOfInterchange) {
				// Looks up the via's index when the click happens, so its position stays right
				// after an earlier via is removed; the second via reports position 2.
				onPlaceClick(placeView, FjParamPath.this, vias.indexOf(newVia) + 1, placePosition, useMapSelection ? 1 : 0, isPlaceOfInterchange);
			}
			public void onGroupPlaceCurrentLocSelectedChange(ParamPlaceGroup sender, boolean newVal) {
				FjParamPath.this.onCurrentLocSelectedChange(sender, newVal);
			}

			@Override
			public void onGroupPlaceRemove(ParamPlaceGroup sender) {
				removeVia(sender);
			}
			@Override
			public void onAltPlaceRemoved(ParamPlaceGroup sender, int altPos) {
				onPlaceViaRemoved(FjParamPath.this, sender);
			}
			@Override
			public void onGroupPlaceChanged(ParamPlaceGroup sender, int placePosition, CmnPlaces$IPlaceDesc oldPlace, CmnPlaces$IPlaceDesc newPlace) {
				// vias.indexOf(sender) + 1 turns the list index into a path position, because
				// position 0 is the start group.
				onPathPlaceChanged(FjParamPath.this, vias.indexOf(sender) + 1, placePosition, oldPlace, newPlace);
			}

			@Override
			public void sendGaEvent(ParamPlaceGroup sender, String category, int placeInd) {
				// Labels the event "Via" plus the via's zero-based index, for example "Via0" for
				// the first via.
				sendPathGaEvent(category, "Via" + vias.indexOf(sender), placeInd);
			}
			
		});
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Each new via is anchored below the last via, or below the start group when it is the
		// first via.
		layoutParams.addRule(RelativeLayout.BELOW, vias.size() == 0 ? R.id.place_from : vias.get(vias.size() - 1).getId());
		// The via is inserted at the end group's child index, followed by its dot line at +1 and
		// its divider at +2. This keeps the three views consecutive, which removeVia depends on.
		int toIndex = indexOfChild(placeTo);
		vias.add(newVia);
		addView(newVia, toIndex, layoutParams);
		
		ImageView viaDotLine = new ImageView(getContext());
		viaDotLine.setId(VIA_DOT_LINE_IDS[vias.size() - 1]);
		viaDotLine.setScaleType(ImageView.ScaleType.CENTER);
		viaDotLine.setImageResource(R.drawable.param_path_dot_line);
		RelativeLayout.LayoutParams viaDotLineParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dp36), LayoutParams.WRAP_CONTENT);
		viaDotLineParams.addRule(RelativeLayout.BELOW, newVia.getId());
		viaDotLineParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.dp12);
		// The negative top margin makes the dot line overlap the bottom of the via above it.
		viaDotLineParams.topMargin = ViewUtils.getPixelsFromDp(getContext(), -8, 1); 
		addView(viaDotLine, toIndex + 1, viaDotLineParams);
		
		View viaDivider = new View(getContext());
		viaDivider.setBackgroundResource(R.color.secondary_normal);
		RelativeLayout.LayoutParams viaDividerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.divider_width_medium));
		viaDividerParams.addRule(RelativeLayout.BELOW, newVia.getId());
		viaDividerParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.keyline_hor_left_1);
		addView(viaDivider, toIndex + 2, viaDividerParams);
		
		((RelativeLayout.LayoutParams)placeTo.getLayoutParams()).addRule(RelativeLayout.BELOW, VIA_IDS[vias.size() - 1]);			
		
		// Just before this, the end group is re-anchored below the new via, whose id equals
		// VIA_IDS[vias.size() - 1] after the add.
		return newVia;
	}
	
	
	/**
	 * Every slot is emptied without notification before the view is detached, which keeps
	 * listeners from getting place-change events during removal.
	 */
	private void removeVia(ParamPlaceGroup pathVia) {
		for (int i = 0; i < pathVia.getPlaceSlotsCount(); i++) pathVia.setPlaceAt(i, null, false);
		
		int viaInd = vias.indexOf(pathVia);
		vias.remove(pathVia);
		
		// removes the via group, its dot line and its divider
		int pathViaIndex = indexOfChild(pathVia);
		// The via, its dot line and its divider are consecutive children, so removing at the same
		// index three times takes all of them.
		removeViewAt(pathViaIndex);
		removeViewAt(pathViaIndex);
		// Next, the view that followed the removed via (the next via or the end group) is anchored
		// below the removed via's predecessor. For example, removing the first of vias [A, B]
		// anchors B below the start group.
		removeViewAt(pathViaIndex);
		((RelativeLayout.LayoutParams)((viaInd < vias.size() ? vias.get(viaInd) : placeTo).getLayoutParams())).addRule(RelativeLayout.BELOW, viaInd == 0 ? R.id.place_from : vias.get(viaInd - 1).getId());
		
		onPlaceViaRemoved(this, pathVia);
	}
	
	/**
	 * Every group is snapshotted before any is written, because writing in place would overwrite
	 * groups that still need to be read. With three groups, the start gets the old end, the via
	 * keeps its own contents, and the end gets the old start.
	 */
	private void doSwitchDir() {
		int groupCount = getPlaceGroupCount();
		FjCommonClasses$PlaceGroup[] groups = new FjCommonClasses$PlaceGroup[groupCount];
		for (int i = 0; i < groupCount; i++) {
			groups[i] = getPlaceViewAt(i).createPlaceGroup();
		}
		for (int i = 0; i < groupCount; i++) {
			getPlaceViewAt(i).setPlaceGroup(groups[groupCount - 1 - i], false, false);
		}
	}
	
	private void onCurrentLocSelectedChange(ParamPlaceGroup sender, boolean newVal) {
		// A negative count means more deselections than selections, and that throws.
		currentLocSelectedCount += newVal ? 1 : -1;
		if (currentLocSelectedCount < 0) throw new RuntimeException();
		
		// Notifies only on the edges: two selections give counts 1 then 2 and notify once, and two
		// deselections notify only when the count reaches 0.
		if ((currentLocSelectedCount == 1 && newVal) || (currentLocSelectedCount == 0 && !newVal)) {
			onFjParamPathCurrentLocSelectedChange(this, newVal);
		}
	}
	
	/**
	 * Any position past the last via resolves to the end group; with two vias, position 3 returns
	 * placeTo.
	 */
	private ParamPlaceGroup getPlaceViewAt(int groupPosition) {
		if (groupPosition == 0) return placeFrom;
		else if (groupPosition - 1 < vias.size()) return vias.get(groupPosition - 1);
		else return placeTo;
	}
	
	private void sendPathGaEvent(String category, String placeType, int placeInd) {
		// The label joins the side and slot, for example "From|PlaceInd:0" or "Via1|PlaceInd:2".
		GlobalContext.get().getAnalytics().sendEvent("ParamPlace", category, placeType + "|PlaceInd:" + placeInd, 0L);
	}
	
	public interface FjParamPathCallbacks {
		/**
		 * groupPosition uses the path numbering (start 0, vias 1..n, end last), and flags is 1 for
		 * map selection and 0 otherwise.
		 */
		void onPlaceClick(ParamPlaceBase placeView, FjParamPath sender, int groupPosition, int placePosition, int flags, boolean isPlaceOfInterchange);
		void onPathPlaceChanged(FjParamPath sender, int groupPosition, int placePosition, CmnPlaces$IPlaceDesc oldValue, CmnPlaces$IPlaceDesc newValue);
		void onFjParamPathCurrentLocSelectedChange(FjParamPath sender, boolean newVal);
		void onPlaceViaRemoved(FjParamPath sender, ParamPlaceGroup viaView);
	}
	
	/**
	 * The fields are read back from the Parcel in the same order writeToParcel writes them: start,
	 * vias, end, expanded. Changing one order without the other would corrupt restored state.
	 */
	private static class SavedState extends View.BaseSavedState {
		boolean expanded;
		ApiBase$IApiParcelable placeFromState;
		ImmutableList<ApiBase$IApiParcelable> viaStates;
		ApiBase$IApiParcelable placeToState;
		
		public SavedState(Parcelable superState) {
			super(superState);
		}
		
		private SavedState(Parcel in) {
			super(in);
			ApiDataIO$ApiParcelInputWrp wrp = new ApiDataIO$ApiParcelInputWrp(in);
			placeFromState = wrp.readParcelableWithName();
			viaStates = wrp.readImmutableListWithNames();
			placeToState = wrp.readParcelableWithName();
			expanded = wrp.readBoolean();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			ApiDataIO$ApiParcelOutputWrp wrp = new ApiDataIO$ApiParcelOutputWrp(out);
			wrp.writeWithName(placeFromState, flags);
			wrp.writeWithNames(viaStates, flags);
			wrp.writeWithName(placeToState, flags);
			wrp.write(expanded);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};
	}
}
