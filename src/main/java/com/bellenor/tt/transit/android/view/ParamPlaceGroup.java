/*
 * Manages a vertical stack of one to eight ParamPlaceBase rows that together describe one place
 * group: a main place plus alternative "or" places. The constructor always creates the first row,
 * and removal never drops below one row. Each row is created in addAltPlace and wired with
 * anonymous callbacks. These turn row events into group events tagged with the row's current index
 * and forward them to an optional ParamPlaceGroupCallbacks. The paramPlaces list and the child
 * views are kept in the same order. State moves out through SavedState or
 * FjCommonClasses$PlaceGroup and back in through restoreSavedState or setPlaceGroup.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces$IPlaceId;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.CustomPlaces$CurrentLoc;
import com.bellenor.tt.transit.android.common.FjCommonClasses$PlaceGroup;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.view.ParamPlaceBase.CommonParamPlaceBaseCallbacks;
import com.bellenor.tt.transit.android.view.ParamPlaceBase.FjParamPlaceBaseCallbacks;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

public class ParamPlaceGroup extends LinearLayout
{
	/**
	 * Rows in display order; a row's index here is the placeId reported to callbacks, so indices
	 * shift when an earlier row is removed.
	 */
	private final ArrayList<ParamPlaceBase> paramPlaces = new ArrayList<>();
	
	/**
	 * Hint shown only on the first row; later rows use the "or place" hint.
	 */
	private int hintRid= R.string.place;
	/**
	 * Selects the hint icon colour through getHintIconColor, which accepts only 0, 1 or 2 and
	 * throws otherwise.
	 */
	private int placeType = 0;
	private boolean placeOfInterchange = false;
	private boolean canHaveAltPlaces = false;
	/**
	 * For a via group, removing the last row removes the whole group, and the first row offers the
	 * interchange toggle.
	 */
	private boolean isVia = false;
	private ParamPlaceGroupCallbacks paramPlaceGroupCallbacks;
	
	
	public ParamPlaceGroup(Context context)
	{
        this(context, null);
    }

    public ParamPlaceGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    	
        setOrientation(LinearLayout.VERTICAL);
        setClipToPadding(false);
        setClipChildren(false);
        
        // Creating the first row here is what makes paramPlaces.get(0) valid everywhere else.
        addAltPlace();
    }
    
    
    /**
     * Snapshots each row's own state in order, together with the group flags, so restoreSavedState
     * can rebuild the same number of rows.
     */
    public ApiBase$IApiParcelable createSavedState()
    {
    	ImmutableList.Builder<ApiBase$IApiParcelable> paramPlaceStates = ImmutableList.builder(); 
    	for (ParamPlaceBase pp : paramPlaces)
    		paramPlaceStates.add(pp.createSavedState());
    	return new SavedState(paramPlaceStates.build(), hintRid, placeType, placeOfInterchange, canHaveAltPlaces, isVia);
    }
    
    /**
     * The argument must be a SavedState produced by createSavedState; any other type fails the
     * cast with ClassCastException.
     */
    public void restoreSavedState(ApiBase$IApiParcelable parcelable)
    {
    	SavedState savedState = (SavedState)parcelable;
    	hintRid = savedState.getHintRid();
    	placeOfInterchange = savedState.getPlaceOfInterchange();
    	setupAltPlaces(savedState.getCanHaveAltPlaces(), savedState.getIsVia());
    	
		// Grows and then shrinks the row list to match the saved count; shrinking calls
		// removeAltPlace, which also fires onAltPlaceRemoved.
		while (paramPlaces.size() < savedState.getParamPlaceStates().size())
			addAltPlace();

		while (paramPlaces.size() > savedState.getParamPlaceStates().size() && paramPlaces.size() > 1)
			removeAltPlace(paramPlaces.size() - 1);
			
		// Rows after the first get the "or place" hint, and the first row's group hint is set last
		// so it is not overwritten.
		for (int i = 0; i < paramPlaces.size(); i++)
		{
			paramPlaces.get(i).restoreSavedState(savedState.getParamPlaceStates().get(i));
			if (i > 0)
				paramPlaces.get(i).setPlaceHint(R.string.or_place, getHintIconColor(placeType));
		}
		paramPlaces.get(0).setPlaceHint(hintRid, getHintIconColor(placeType));
    }

    /**
     * The id is a list index; an index outside the rows throws IndexOutOfBoundsException.
     */
    public CmnPlaces$IPlaceDesc getPlaceAt(int id)
    {
    	return paramPlaces.get(id).getPlace(); 
    }
    
    public boolean isPlaceOfInterchange()
    {
    	return placeOfInterchange;
    }
    
    public int getPlaceSlotsCount()
    {
    	return paramPlaces.size();
    }
    
    public CharSequence getPlaceHint()
    {
    	return getContext().getText(hintRid);
    }
    
    /**
     * Rows without a place are skipped, so the result can be shorter than the slot count; rows [A,
     * empty, C] give the list [A, C].
     */
    public FjCommonClasses$PlaceGroup createPlaceGroup()
    {
    	ImmutableList.Builder<CmnPlaces$IPlaceDesc> places = ImmutableList.builder();
    	for (ParamPlaceBase pp : paramPlaces)
    	{
    		CmnPlaces$IPlaceDesc place = pp.getPlace();
    		if (place != null)
    			places.add(place);
    	}
    	
    	return new FjCommonClasses$PlaceGroup(places.build(), placeOfInterchange);
    }
    
    public boolean getCanHaveAltPlaces()
    {
    	return canHaveAltPlaces;
    }
    
    public boolean getBtnMoreVisible()
    {
    	return paramPlaces.size() > 0 && paramPlaces.get(0).getBtnMoreVisible();
    }
    
    public View[] getViewsToAnimateSwitchDir()
    {
    	return paramPlaces.get(0).getViewsToAnimateSwitchDir();
    }
    
    /**
     * Indices past the end are clamped to the last row: with 3 rows, placeInd 5 returns row 2. A
     * negative index still throws.
     */
    public ParamPlaceBase getPlaceViewAt(int placeInd)
    {
    	return paramPlaces.get(Math.min(placeInd, paramPlaces.size() - 1));
    }
    
    
    public void setPlaceAt(int id, CmnPlaces$IPlaceDesc place, boolean notifyPlaceChanged)
    {
    	setPlaceAt(id, place, notifyPlaceChanged, false);
    }

    public void setPlaceAt(int id, CmnPlaces$IPlaceDesc place, boolean notifyPlaceChanged, boolean animatePlacePresent)
    {
    	paramPlaces.get(id).setPlace(place, notifyPlaceChanged, animatePlacePresent);
    }

    /**
     * The hint changes only on an actual flip and only for a via group; turning it on there shows
     * interchange_place on the first row, and turning it off shows via_place.
     */
    public void setPlaceOfInterchange(boolean placeOfInterchange)
    {
    	boolean change = this.placeOfInterchange != placeOfInterchange;
    	this.placeOfInterchange = placeOfInterchange;
    	
    	if (change)
    	{
    		if (isVia)
    		{
   				this.hintRid = placeOfInterchange ? R.string.interchange_place : R.string.via_place;
    			paramPlaces.get(0).setPlaceHint(hintRid, getHintIconColor(placeType));
    		}
    	}
    }
    
    /**
     * An empty group collapses to one cleared row and leaves placeOfInterchange untouched; a
     * non-empty group resizes the rows, sets the interchange flag, then fills each row by index.
     */
    public void setPlaceGroup(FjCommonClasses$PlaceGroup places, boolean notifyPlaceChanged, boolean animatePlacePresent)
    {
    	if (places.getPlaces().size() == 0)
    	{
			while (paramPlaces.size() > 1)
				removeAltPlace(paramPlaces.size() - 1);
    		setPlaceAt(0, null, notifyPlaceChanged, animatePlacePresent);
    	}
    	else
    	{
    		while (paramPlaces.size() < places.getPlaces().size())
    			addAltPlace();

    		while (paramPlaces.size() > places.getPlaces().size())
    			removeAltPlace(paramPlaces.size() - 1);
    		
    		setPlaceOfInterchange(places.getIsPlaceOfinterchange());
    		
    		for (int i = 0; i < places.getPlaces().size(); i++) 
    			setPlaceAt(i, places.getPlaces().get(i), notifyPlaceChanged, animatePlacePresent);
    	}
    }
    
    /**
     * Updates only the first row, and only when the hint or type differs, so repeated calls with
     * the same values do no view work.
     */
    public void setPlaceHint(int placeHintRid, int placeType) 
    {
    	if (this.hintRid != placeHintRid || this.placeType != placeType)
    	{
	    	this.hintRid = placeHintRid;
	    	this.placeType = placeType;

	    	paramPlaces.get(0).setPlaceHint(hintRid, getHintIconColor(placeType));
    	}
    }
    
    /**
     * Only stores the flags; the row callbacks read them live through getShowRemove, getShowAddAlt
     * and getShowPlaceOfInterchange.
     */
    public void setupAltPlaces(boolean canHaveAltPlaces, boolean isVia)
    {
    	this.canHaveAltPlaces = canHaveAltPlaces;
        this.isVia = isVia;
    }
        
    public void fixUserPlaces(PlacesDb placesDb)
    {
    	for (ParamPlaceBase pp : paramPlaces)
    		pp.fixUserPlaces(placesDb);
    }
    
    /**
     * Removes the first row whose place id matches. If that is the only row, removeAltPlace either
     * reports group removal for a via group or does nothing, yet true is still returned.
     */
    public boolean removePlaceById(CmnPlaces$IPlaceId placeId)
    {
    	for (int i = 0; i < paramPlaces.size(); i++)
    	{
    		CmnPlaces$IPlace place = paramPlaces.get(i).getPlace();
    		if (place != null)
    		{
    			if (EqualsUtils.equalsCheckNull(place.getPlaceId(), placeId))
    			{
    				removeAltPlace(i);
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * Keeps one row and clears it; hintRid, placeType, canHaveAltPlaces and isVia are left as they
     * were.
     */
    public void clearState()
    {
    	placeOfInterchange = false;
    	while (paramPlaces.size() > 1)
    		removeAltPlace(paramPlaces.size() - 1);
    	paramPlaces.get(0).clearState();
    }
    
    public void setParamPlaceGroupCallbacks(ParamPlaceGroupCallbacks paramPlaceGroupCallbacks) 
    {
    	this.paramPlaceGroupCallbacks = paramPlaceGroupCallbacks;
    }

    
    /**
     * These hooks forward only when callbacks are registered; otherwise the event is dropped.
     */
    protected void onGroupPlaceClick(ParamPlaceBase paramPlaceBase, ParamPlaceGroup paramPlaceGroup, int placeId, boolean useMapSelection, boolean placeOfInterchange) 
    {
    	if (paramPlaceGroupCallbacks != null)
    		paramPlaceGroupCallbacks.onGroupPlaceClick(paramPlaceBase, paramPlaceGroup, placeId, useMapSelection, placeOfInterchange);
    }

    protected void onGroupPlaceCurrentLocSelectedChange(ParamPlaceGroup paramPlaceGroup, boolean selected) 
    {
    	if (paramPlaceGroupCallbacks != null)
    		paramPlaceGroupCallbacks.onGroupPlaceCurrentLocSelectedChange(paramPlaceGroup, selected);
    }
    
    protected void onGroupPlaceChanged(ParamPlaceGroup paramPlaceGroup, int placeId, CmnPlaces$IPlaceDesc oldPlace, CmnPlaces$IPlaceDesc newPlace) 
    {
    	if (paramPlaceGroupCallbacks != null)
    		paramPlaceGroupCallbacks.onGroupPlaceChanged(paramPlaceGroup, placeId, oldPlace, newPlace);
    }
    
    protected void onGroupPlaceRemove(ParamPlaceGroup paramPlaceGroup) 
    {
    	if (paramPlaceGroupCallbacks != null)
    		paramPlaceGroupCallbacks.onGroupPlaceRemove(paramPlaceGroup);
    }
    
    protected void onAltPlaceRemoved(ParamPlaceGroup paramPlaceGroup, int placeId)
    {
    	if (paramPlaceGroupCallbacks != null)
    		paramPlaceGroupCallbacks.onAltPlaceRemoved(paramPlaceGroup, placeId);
    }
    
    protected void sendGaEvent(ParamPlaceGroup paramPlaceGroup, String evt, int placeId)
    {
    	if (paramPlaceGroupCallbacks != null)
    		paramPlaceGroupCallbacks.sendGaEvent(paramPlaceGroup, evt, placeId);
    }
    

    /**
     * Caps the group at eight rows; a call at the cap silently does nothing. New rows start with
     * the "or place" hint, and callers reset the first row's hint when needed.
     */
    private void addAltPlace()
    {
    	if (paramPlaces.size() < 8)
    	{
	    	ParamPlaceBase paramPlaceBase = new ParamPlaceBase(getContext());
	    	paramPlaceBase.setBtnMoreVisibility(true);
	    	paramPlaceBase.setPlaceHint(R.string.or_place, getHintIconColor(placeType));
	    	
	    	paramPlaceBase.setCommonParamPlaceBaseCallbacks(new CommonParamPlaceBaseCallbacks() {
				public void onBtnPlaceClick(ParamPlaceBase paramPlaceBase2)
				{
					// The index is looked up at event time rather than captured, because removals
					// shift the positions of later rows.
					onGroupPlaceClick(paramPlaceBase, ParamPlaceGroup.this, paramPlaces.indexOf(paramPlaceBase2), false, placeOfInterchange);
				}
				public void onSelectOnMapClick(ParamPlaceBase paramPlaceBase2)
				{
					onGroupPlaceClick(paramPlaceBase, ParamPlaceGroup.this, paramPlaces.indexOf(paramPlaceBase2), true, placeOfInterchange);
				}
				public void onPlaceChanged(ParamPlaceBase paramPlaceBase2, CmnPlaces$IPlaceDesc oldPlace, CmnPlaces$IPlaceDesc newPlace)
				{
					onGroupPlaceChanged(ParamPlaceGroup.this, paramPlaces.indexOf(paramPlaceBase2), oldPlace, newPlace);
				}
				public void onPlaceCurrentLocSelectedChange(ParamPlaceBase paramPlaceBase2, boolean selected)
				{
					// Counts rows holding the current-location singleton. The group reports false
					// when none remain and true when exactly one does; with two or more (for
					// example, a second row also picks current location) nothing is sent.
					int curLocCount = 0;
					for (ParamPlaceBase pp : paramPlaces)
					{
						if (EqualsUtils.equalsCheckNull(CustomPlaces$CurrentLoc.singleton(), pp.getPlace()))
							curLocCount++;
					}
					if (curLocCount == 0)
						onGroupPlaceCurrentLocSelectedChange(ParamPlaceGroup.this, false);
					else if (curLocCount == 1)
						onGroupPlaceCurrentLocSelectedChange(ParamPlaceGroup.this, true);
				}
				// This parameter shadows the row captured from addAltPlace; the index comes from
				// the row that raised the event.
				@Override
				public void sendGaEvent(ParamPlaceBase paramPlaceBase, String evt)
				{
					ParamPlaceGroup.this.sendGaEvent(ParamPlaceGroup.this, evt, paramPlaces.indexOf(paramPlaceBase));
				}
			});

	    	paramPlaceBase.setFjParamPlaceBaseCallbacks(new FjParamPlaceBaseCallbacks() {
				public void onTogglePlaceOfInterchange(ParamPlaceBase paramPlaceBase2)
				{
					// Toggling from any row flips the group-wide flag, which setPlaceOfInterchange
					// then reflects in the first row's hint.
					setPlaceOfInterchange(!placeOfInterchange);
				}
				@Override
				public void onRemovePlaceClick(ParamPlaceBase paramPlaceBase2)
				{
					removeAltPlace(paramPlaces.indexOf(paramPlaceBase2));
				}
				@Override
				public void onAddAltClick(ParamPlaceBase paramPlaceBase2)
				{
					addAltPlace();
				}
				@Override
				public boolean isPlaceOfInterchange()
				{
					return placeOfInterchange;
				}
				public boolean getShowRemove()
				{
					// The remove button shows while there are several rows, and also on a lone via
					// row, since removing that row removes the whole group.
					return paramPlaces.size() > 1 || isVia;
				}
				public boolean getShowPlaceOfInterchange(ParamPlaceBase paramPlaceBase2)
				{
					// Only the first row of a via group shows the interchange toggle.
					return isVia && paramPlaces.indexOf(paramPlaceBase2) == 0;
				}
				public boolean getShowAddAlt()
				{
					// The add button hides at eight rows or when alternative places are not
					// allowed.
					return paramPlaces.size() < 8 && canHaveAltPlaces;
				}
			});
	    	
	    	// The list and the layout are both appended, which keeps list order equal to display
	    	// order.
	    	paramPlaces.add(paramPlaceBase);
	    	addView(paramPlaceBase, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.line_height_large)));
    	}
    }
    
	/**
	 * placeId is a list index. With a single row, nothing is removed: a via group asks for group
	 * removal and any other group ignores the call.
	 */
	private void removeAltPlace(int placeId)
	{
		if (paramPlaces.size() > 1)
		{
			// The place is cleared without a change notification before the view is detached; only
			// onAltPlaceRemoved reports the removal.
			paramPlaces.get(placeId).setPlace(null, false);
			// The child position is looked up from the view itself rather than assumed to equal
			// the list index.
			removeViewAt(indexOfChild(paramPlaces.get(placeId)));
			paramPlaces.remove(placeId);
			// When the first row goes, the next row moves up to index 0 and must take over the
			// group hint in place of "or place".
			if (placeId == 0)
	    		paramPlaces.get(0).setPlaceHint(hintRid, getHintIconColor(placeType));
			onAltPlaceRemoved(this, placeId);
		}
		else if (isVia)
		{
			onGroupPlaceRemove(this);
		}
	}
	
	// placeType: 0 = from, 1 = to, 2 = via
	private int getHintIconColor(int placeType)
	{
		Resources r = getResources();
		switch (placeType)
		{
		case 0:
			return r.getColor(R.color.place_from);
		case 1:
			return r.getColor(R.color.place_to);
		case 2:
			return r.getColor(R.color.place_via);
		default:
			// Any placeType other than 0, 1 or 2 ends up here, including values passed to
			// setPlaceHint.
			throw new RuntimeException("Not implemented");
		}
    }
	
    
    /**
     * Parcelable snapshot of a group; save must write fields in exactly the order the input
     * constructor reads them.
     */
    public static class SavedState extends ApiBase$ApiParcelable
    {
    	/**
    	 * Rebuilds instances through the input constructor.
    	 */
    	public static final ApiBase$ApiCreator<SavedState> CREATOR = new ApiBase$ApiCreator<SavedState>() {
    		@Override public SavedState create(ApiDataIO$ApiDataInput input) { return new SavedState(input); }
    		@Override public SavedState[] newArray(int size) { return new SavedState[size]; }
    	};
    	
    	private final ImmutableList<ApiBase$IApiParcelable> paramPlaceStates;
    	private final int hintRid;
    	private final int placeType;
    	private final boolean placeOfInterchange;
    	private final boolean canHaveAltPlaces;
    	private final boolean isVia;
    	
    	public SavedState(ImmutableList<ApiBase$IApiParcelable> paramPlaceStates, int hintRid, int placeType, boolean placeOfInterchange, boolean canHaveAltPlaces, boolean isVia)
    	{
    		this.paramPlaceStates = paramPlaceStates;
    		this.hintRid = hintRid;
    		this.placeType = placeType;
    		this.placeOfInterchange = placeOfInterchange;
    		this.canHaveAltPlaces = canHaveAltPlaces;
    		this.isVia = isVia;
    	}

    	public SavedState(ApiDataIO$ApiDataInput input)
    	{
    		// Reads the row states in the named-list form that save writes with writeWithNames,
    		// then the scalars in save's order.
    		this.paramPlaceStates = input.readImmutableListWithNames();
    		this.hintRid = input.readInt();
    		this.placeType = input.readInt();
    		this.placeOfInterchange = input.readBoolean();
    		this.canHaveAltPlaces = input.readBoolean();
    		this.isVia = input.readBoolean();
    	}
    	
    	@Override
    	public void save(ApiDataIO$ApiDataOutput output, int flags)
    	{
    		output.writeWithNames(paramPlaceStates, flags);
    		output.write(hintRid);
    		output.write(placeType);
    		output.write(placeOfInterchange);
    		output.write(canHaveAltPlaces);
    		output.write(isVia);
    	}
    	
    	public ImmutableList<ApiBase$IApiParcelable> getParamPlaceStates() { return paramPlaceStates; }
    	public int getHintRid() { return hintRid; }
    	public boolean getPlaceOfInterchange() { return placeOfInterchange; }
    	public boolean getCanHaveAltPlaces() { return canHaveAltPlaces; }
    	public boolean getIsVia() { return isVia; }
    }
	
	
	/**
	 * Group-level events raised by the rows; each placeId is the row's index at the moment of the
	 * event.
	 */
	public static interface ParamPlaceGroupCallbacks
	{
		void onGroupPlaceClick(ParamPlaceBase paramPlaceBase, ParamPlaceGroup paramPlaceGroup, int placeId, boolean useMapSelection, boolean placeOfInterchange);
		void onGroupPlaceCurrentLocSelectedChange(ParamPlaceGroup paramPlaceGroup, boolean selected);
		void onGroupPlaceChanged(ParamPlaceGroup paramPlaceGroup, int placeId, CmnPlaces$IPlaceDesc oldPlace, CmnPlaces$IPlaceDesc newPlace);
		void onGroupPlaceRemove(ParamPlaceGroup paramPlaceGroup);
		void onAltPlaceRemoved(ParamPlaceGroup paramPlaceGroup, int placeId);
		void sendGaEvent(ParamPlaceGroup paramPlaceGroup, String evt, int placeId);
	}
}
