/*
 * Fills one row for a journey shown on the map: its departure time, a line of trip names for each
 * section, its arrival time, and a total duration, distance and transfer summary. setJourney
 * rebinds only when the journey differs by EqualsUtils.equalsCheckNull. The trip-name line is
 * built as HTML with one styled tag for each section, and its style getter maps each span index
 * back to the same section. The caller supplies the detail button's tag and click listener.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjJourneyOnMap;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTripSectionOnMap;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$IFjJourneySectionOnMap;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;

public class FjOnMapResultJourney extends LinearLayout {

	
    private final TextView depTime;
    private final TextView tripNames;
    private final TextView arrTime;
    private final TextView desc;
    private final View btnDetail;

    private CmnFindJourneysAlg$FjJourneyOnMap journey;
    
    public FjOnMapResultJourney(Context context) {
        this(context, null);
    }     

    public FjOnMapResultJourney(Context context, AttributeSet attrs) {
        super(context, attrs);
    
        LayoutInflater.from(context).inflate(R.layout.fj_on_map_result_journey, this);
                
        setBaselineAligned(false);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.line_height_large));
         
        depTime = (TextView) findViewById(R.id.dep_time);  
        tripNames = (TextView) findViewById(R.id.trip_names);          
        arrTime = (TextView) findViewById(R.id.arr_time);
        desc = (TextView) findViewById(R.id.desc);
        btnDetail = findViewById(R.id.btn_detail);
        
        depTime.setText("");
        tripNames.setText("");
        arrTime.setText("");
        desc.setText("");
        // The detail button is kept out of focus traversal; it still receives clicks through the
        // listener set by setOnBtnDetailClickListener.
        btnDetail.setFocusable(false);        
    }
    
    public void setJourney(final GlobalContext global, final CmnFindJourneysAlg$FjJourneyOnMap journey) {
    	if (!EqualsUtils.equalsCheckNull(this.journey, journey)) {
    		this.journey = journey;       

    		depTime.setText(TimeAndDistanceUtils.getTimeToString(getContext(), journey.getInDateTime()));     

    		arrTime.setText(TimeAndDistanceUtils.getTimeToString(getContext(), journey.getOutDateTime()));
    		
    		StringBuilder sb = new StringBuilder();
    		// Each section adds one tag whose span index is its section index; sections after the
    		// first are separated by three hard spaces.
    		for (int i = 0; i < journey.getSections().size(); i++) {
    			CmnFindJourneysAlg$IFjJourneySectionOnMap section = journey.getSections().get(i);
    			
    			if (sb.length() > 0) sb.append(CustomHtml.getHardSpaces2(3));
    			
    			if (section instanceof CmnFindJourneysAlg$FjTripSectionOnMap) {
    				CmnFindJourneysAlg$FjTripSectionOnMap tripSection = (CmnFindJourneysAlg$FjTripSectionOnMap) section;
    				sb.append(CustomHtml.getPrimTripNameStyleTag(tripSection.getName(), i, false, 
    					CustomHtml.getNotesSymbolTtFontSuffix(tripSection.getSymbolNotes(), true)));
    			}
    			else {
    				// A non-trip section gets an empty name tag, so its span index still lines up
    				// with its section.
    				sb.append(CustomHtml.getPrimTripNameStyleTag("", i, false, ""));
    			}
    		}
    		
    		// The getter resolves span i to section i: trip sections use their own style, and any
    		// other section uses the transfer style from BitmapUtils.
    		tripNames.setText(CustomHtml.fromHtmlWithCustomSpans(getContext(), sb.toString(), null, new CustomHtml.TripNameStyleGetter() {
    			@Override
    			public CmnTrips$TripNameStyle getTripNameStyle(int spanIndex) {
					CmnFindJourneysAlg$IFjJourneySectionOnMap journeySec = journey.getSections().get(spanIndex);
					if (journeySec instanceof CmnFindJourneysAlg$FjTripSectionOnMap) {
						CmnFindJourneysAlg$FjTripSectionOnMap tripSec = (CmnFindJourneysAlg$FjTripSectionOnMap) journeySec;		
						return tripSec.getStyle();
					}
					else {
						return BitmapUtils.getTnsTransfer(getContext());
					}
    			}
    		}));
    		
    		        
    		desc.setText(TimeAndDistanceUtils.getTotalDurationDistanceTransferString(global, journey.getTimeSpan(), 
    			journey.getDistance(), journey.getTransfersTimeSpan()));
    	}
    } 
    
    public void setBtnDetailTag(Object tag) {
    	btnDetail.setTag(tag);
    }
    
    public void setOnBtnDetailClickListener(View.OnClickListener listener) {
    	btnDetail.setOnClickListener(listener);
    }    
}
