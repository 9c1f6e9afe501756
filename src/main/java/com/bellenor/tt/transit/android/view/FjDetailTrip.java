/*
 * Shows one trip section as a card: the trip name with note symbols, the boarding and alighting
 * stop rows, the stop rows in between, an optional direction line, the duration and distance, and
 * a delay line. setTrip rebuilds the content only when the trip or possibleBoardTime changes, and
 * then always passes the delay to setDelayInfo. The in-between rows are rebuilt in the table by
 * setupIntermStops whenever the trip or the expanded state changes, and the table's spoken
 * description is joined from three cached parts. An optional injector adds extra stop notes and a
 * delay suffix. setTrip must run before any expand toggle, because setupIntermStops reads the
 * trip's stops.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$Note;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TripSectionDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc$TripStop;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FjDetailTrip extends LinearLayout {

	/**
	 * Optional hooks consulted while binding: extra notes are merged into each stop's time notes,
	 * and the returned HTML is appended after the delay text.
	 */
	public interface IFjDetailTripInjector {
		void injectTripStopNotes(CmnGroupFunc$TripSectionDetail trip, CmnGroupFunc$TripStop stop, List<CmnGroupFunc$Note> resultNotes);
	    String injectDelaySuffixHtml(CmnGroupFunc$TripSectionDetail trip, CmnOnlineInfo$IDelayInfo delayInfo);
    }
	
	/**
	 * Static scratch list shared by every instance: refreshDelay clears it, delayInfo.getTextHtml
	 * fills it, and it is then passed to the HTML span builder.
	 */
	private static final ArrayList<CmnTrips$TripNameStyle> tempListTns = new ArrayList<CmnTrips$TripNameStyle>();
	
	private final TableLayout table;
	private final View stopDepParent;
	private final TextView stopNameDep;
	private final TextView stopTimeDep;
	private final View stopArrParent;
	private final TextView stopNameArr;
	private final TextView stopTimeArr;
	private final TextView stopNameFinal;
	/**
	 * Time views of the intermediate stop rows now in the table, each tagged with its stop;
	 * cleared and refilled on every setupIntermStops call.
	 */
	private final ArrayList<TextView> intermStopTimes = new ArrayList<TextView>();
	private final TextView txtTotalTimeDistance;
	private final View btnExpand;
	private final ImageView iconExpand;
	private final TextView tripName;
	private final TextView txtDelay;
	private final AnimationDrawable icRtInfoProgress;

	
	private CmnGroupFunc$TripSectionDetail trip;
	/**
	 * Earliest time the passenger can board, in millis; a value later than the trip's departure
	 * colours the departure time as a problem.
	 */
	private long possibleBoardTime;
	private CmnOnlineInfo$IDelayInfo delayInfo;
	
	private boolean expanded = false;
	private IFjDetailTripInjector injector;
	/**
	 * Per-instance scratch list for injected notes, cleared at the start of each setupTripStopTime
	 * call.
	 */
	private final ArrayList<CmnGroupFunc$Note> tmpNotes = new ArrayList<CmnGroupFunc$Note>();
	/**
	 * Spoken description of the departure part, the intermediate rows and the arrival part, joined
	 * in this order on the table whenever the rows are rebuilt.
	 */
	private String contentDescBegin = "";
	private String contentDescMiddle = "";
	private String contentDescEnd = "";
	
	public FjDetailTrip(Context context) {
		this(context, null);
	}
	
	public FjDetailTrip(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.fj_detail_trip, this);
		
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.btn_card_normal);
		
		tripName = (TextView) findViewById(R.id.trip_name);
		table = (TableLayout) findViewById(R.id.table);
		stopDepParent = findViewById(R.id.stop_dep_parent);
		stopNameDep = (TextView) findViewById(R.id.stop_name_dep);
		stopTimeDep = (TextView) findViewById(R.id.stop_time_dep);
		stopArrParent = findViewById(R.id.stop_arr_parent);
		stopNameArr = (TextView) findViewById(R.id.stop_name_arr);
		stopTimeArr = (TextView) findViewById(R.id.stop_time_arr);
		stopNameFinal = (TextView) findViewById(R.id.stop_name_final);
		txtTotalTimeDistance = (TextView) findViewById(R.id.txt_total_time_distance);
		txtDelay = (TextView) findViewById(R.id.txt_delay);
		btnExpand = findViewById(R.id.btn_expand);
		iconExpand = (ImageView) findViewById(R.id.icon_expand);
		
		tripName.setText("");
		stopNameDep.setText("");
		stopTimeDep.setText("");
		stopNameArr.setText("");
		stopTimeArr.setText("");
		stopNameFinal.setText("");
		txtTotalTimeDistance.setText("");
		txtDelay.setText("");

		// Each label starts with a one-character no-break-space description; the readable text
		// goes into the table's combined description built in setTrip.
		tripName.setContentDescription('\u00A0' + "");
		stopNameDep.setContentDescription('\u00A0' + "");
		stopTimeDep.setContentDescription('\u00A0' + "");
		stopNameArr.setContentDescription('\u00A0' + "");
		stopTimeArr.setContentDescription('\u00A0' + "");
		stopNameFinal.setContentDescription('\u00A0' + "");
		
		// Only this branch creates the animated progress icon shown beside the delay text;
		// otherwise the field stays null and refreshDelay skips all animation calls.
		if (GlobalContext.get().isEzride()) {
			icRtInfoProgress = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_rt_info_progress);
			icRtInfoProgress.setColorFilter(context.getResources().getColor(R.color.text_secondary), PorterDuff.Mode.MULTIPLY);
			txtDelay.setCompoundDrawablesWithIntrinsicBounds(icRtInfoProgress, null, null, null);
		}
		else {
			icRtInfoProgress = null;
			txtDelay.setAllCaps(true);	
		}
		
		// Tapping toggles the expanded state; setTrip disables the button when there are three or
		// fewer intermediate stops.
		btnExpand.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setExpanded(!expanded);				
			}
		});
	}
	
	public CmnGroupFunc$TripSectionDetail getTrip() { return trip; }
	public boolean isExpanded() { return expanded; }

	public void setInjector(IFjDetailTripInjector injector) {
		this.injector = injector;
	}

	public void setTrip(CmnGroupFunc$TripSectionDetail trip, CmnOnlineInfo$IDelayInfo delayInfo, long possibleBoardTime) {
		
		// Rebinding happens when the trip differs by EqualsUtils.equalsCheckNull or the board time
		// changes; a delay-only update skips straight to setDelayInfo.
		boolean rebindView = !EqualsUtils.equalsCheckNull(this.trip, trip) || this.possibleBoardTime != possibleBoardTime;
		
		if (rebindView) {
			this.trip = trip;
			this.possibleBoardTime = possibleBoardTime;
			
			StringBuilder cdb = new StringBuilder();
			
			// When the style asks for it, the abbreviation goes before the name in both the HTML
			// and the spoken text.
			String tripNameHtml = CustomHtml.getTripLongNameHtml(trip.getNameDetail(), 0, trip.getStyleDetail().isShowSecWithPrimText());
			cdb.append((trip.getStyleDetail().isShowSecWithPrimText() ? trip.getNameDetail().getAbbrev() + " " : "") + trip.getNameDetail().getName());
			cdb.append(", ");
			
			String notesSymbols = CustomHtml.getNotesSymbols(trip.getHeaderTripNotes());
			// Header note symbols follow the name after three hard spaces, styled as secondary
			// text.
			if (notesSymbols.length() > 0) tripNameHtml += CustomHtml.getSecTripNameStyleTag(CustomHtml.getHardSpaces2(3) + notesSymbols, 0, true);
			
			tripName.setText(CustomHtml.fromHtmlWithCustomSpans(getContext(), tripNameHtml, null, trip.getStyleDetail()));
			if (trip.getStyleDetail().getSecTextSize() > 0) tripName.setTextSize(TypedValue.COMPLEX_UNIT_PX, trip.getStyleDetail().getSecTextSize());		
	
					
			// The first stop is the departure row; its time is coloured as a problem when
			// possibleBoardTime is later than the trip's departure, e.g. board 10:05 against
			// departure 10:00. The stop list must not be empty.
			setupTripStop(getContext(), trip.getStops().get(0), true, false, possibleBoardTime > trip.getInDateTime().getMillis(), stopNameDep, stopTimeDep, cdb);
			contentDescBegin = cdb.toString();
			
			setupIntermStops();
			

			StringBuilder cde = new StringBuilder();
			// The last stop is the arrival row, built into its own description buffer so that the
			// intermediate rows can be inserted between the two parts.
			setupTripStop(getContext(), trip.getStops().get(trip.getStops().size() - 1), true, true, false, stopNameArr, stopTimeArr, cde);
			if (TextUtils.isEmpty(trip.getFinalStopName())){
				stopNameFinal.setVisibility(View.GONE);
			}
			else{
				stopNameFinal.setVisibility(View.VISIBLE);
				cde.append(getContext().getString(R.string.direction)).append(": ").append(trip.getFinalStopName());
				stopNameFinal.setText("\u21E8" + "  " + trip.getFinalStopName());
			}
			
			cdb.append(". ");
			contentDescEnd = cde.toString();
			table.setContentDescription(contentDescBegin + contentDescMiddle + contentDescEnd);
			
			txtTotalTimeDistance.setText(TimeAndDistanceUtils.getDurationDistanceString(getContext(), 
				trip.getTimeSpan(), trip.getDistance(), true));


			// The expand button works only when there are more than three intermediate stops, the
			// same limit at which the collapsed view shows a dots row; e.g. 5 stops give 3
			// intermediates, all shown, so the button does nothing.
			if (trip.getStops().size() - 2 <= 3) {
				btnExpand.setClickable(false);
				btnExpand.setFocusable(false);
				iconExpand.setVisibility(View.GONE);
			}
			else {
				btnExpand.setClickable(true);
				btnExpand.setFocusable(true);
				iconExpand.setVisibility(View.VISIBLE);
			}
		}
		
		// Runs even without a rebind, so callers can push new delay data through setTrip.
		setDelayInfo(delayInfo);
	}
	
	public void setDelayInfo(CmnOnlineInfo$IDelayInfo delayInfo) {
		// Also refreshes while the delay text is still empty, as it is after construction, so the
		// first call always sets the visibility.
		if (!EqualsUtils.equalsCheckNull(this.delayInfo, delayInfo) || txtDelay.getText().length() == 0) {
			this.delayInfo = delayInfo;
		
			refreshDelay();
		}
	}
	
	public void setExpanded(boolean expanded) {
		if (this.expanded != expanded) {
			this.expanded = expanded;
			iconExpand.setImageResource(expanded ? R.drawable.ic_collapse_white : R.drawable.ic_expand_white);
			
			setupIntermStops();

			table.setContentDescription(contentDescBegin + contentDescMiddle + contentDescEnd);
		}
	}
	
	public void refreshDelay() {		

		final GlobalContext global = GlobalContext.get();
		
		// The delay line shows only when there is delay info, a bound trip, and the delay spec
		// allows showing it at the trip's departure time; otherwise it is hidden and the animation
		// stopped.
		if (delayInfo != null && trip != null && delayInfo.getDelaySpec().canShowDelayNow(global, trip.getInDateTime())) {

			txtDelay.setVisibility(View.VISIBLE);
			
			// Without an injector the suffix is empty.
			String delaySuffix = injector != null ? injector.injectDelaySuffixHtml(trip, delayInfo) : "";
			
			tempListTns.clear();
			txtDelay.setText(CustomHtml.fromHtmlWithCustomSpans(getContext(), 
				delayInfo.getTextHtml(global, 1, trip.getTripSectionId(), tempListTns) + delaySuffix, 
				null, tempListTns));

			if (icRtInfoProgress != null) {
				if (delayInfo.isLoading()) {
					icRtInfoProgress.start();
				} 
				else {
					icRtInfoProgress.stop();
					icRtInfoProgress.selectDrawable(0); // zastavi na 0, pak pri dalsim spusteni pojede hezky znovu od nuly 
				}
			}
		} 
		else {
			if (icRtInfoProgress != null) {
				icRtInfoProgress.stop();
			}
			
			txtDelay.setVisibility(View.GONE);		    	    
		} 
	}
	
	public void setOnTripClickListener(View.OnClickListener listener) {
		table.setOnClickListener(listener);
	}

	private void setupIntermStops() {

		// Removes every row between the departure and arrival rows, which leaves the arrival row
		// at firstIdx + 1; new rows are inserted there in order.
		int firstIdx = table.indexOfChild(stopDepParent);
		int lastIdx = table.indexOfChild(stopArrParent);
		table.removeViews(firstIdx + 1, lastIdx - (firstIdx + 1));

		intermStopTimes.clear();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		// Intermediate stops are indices 1 to size - 2. Collapsed, only i = 1, i = 2 and i = size
		// - 2 are shown, and i = 2 becomes a dots row when there are more than three. E.g. 8 stops
		// give intermediates 1 to 6, so the rows are stop 1, dots, and stop 6.
		int intermStopCount = trip.getStops().size() - 2;
		int index = table.indexOfChild(stopArrParent);
		
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < trip.getStops().size() - 1; i++) { 
			if (expanded || i <= 2 || (i >= trip.getStops().size() - 2)) {

				View row;
				
				if (!expanded && i == 2 && (intermStopCount > 3)) {
					row = inflater.inflate(R.layout.fj_detail_trip_row_dots, table, false);
					sb.append(getContext().getString(R.string.three_dots_text));
				}
				else {
					row = inflater.inflate(R.layout.fj_detail_trip_row, table, false);
					TextView name = (TextView) row.findViewById(R.id.stop_name);
					TextView time = (TextView) row.findViewById(R.id.stop_time);
					CmnGroupFunc$TripStop interStop = trip.getStops().get(i);
					time.setTag(interStop);
					intermStopTimes.add(time);
					setupTripStop(getContext(), interStop, false, true, false, name, time, sb);
				}
				
				row.setContentDescription('\u00A0' + "");
				table.addView(row, index);
				index++;			
			}
		}
		
		contentDescMiddle = sb.toString();
	}

	/**
	 * Sets the stop name, bold if asked, with POI note symbols after two hard spaces, appends the
	 * name to sb for speech, then fills the time view. The flag named isDep selects the stop's
	 * in-time when true and its out-time when false: the departure row passes false, the arrival
	 * and intermediate rows pass true.
	 */
	private void setupTripStop(Context context, CmnGroupFunc$TripStop stop, boolean bold, boolean isDep, boolean problemTime, TextView stopNameTxt, TextView time, StringBuilder sb) {

		String notesSymbols = CustomHtml.getNotesSymbols(stop.getPoiNotes());
		
		String stopNameHtml = (bold ? CustomHtml.getBoldTag(stop.getName()) : stop.getName()) +
			(notesSymbols.length() > 0 ? (CustomHtml.getHardSpaces2(2) + (notesSymbols)) : "");
		
		stopNameTxt.setText(CustomHtml.fromHtmlWithCustomSpans(context, stopNameHtml));

		if (sb != null) {
			// Periods are replaced by spaces in the spoken text only.
			sb.append(stop.getName().replace('.', ' '));
			sb.append(", ");
		}
		
		setupTripStopTime(context, stop, bold, isDep, problemTime, time, sb);
	}


	/**
	 * Builds the time HTML as merged note symbols, two hard spaces, then the time (bold if asked),
	 * coloured with text_problem when problemTime is set.
	 */
	private void setupTripStopTime(Context context, CmnGroupFunc$TripStop stop, boolean bold, boolean isDep, boolean problemTime, TextView time, StringBuilder sb) {

		List<CmnGroupFunc$Note> tripStopNotes = stop.getTripStopNotes();
		
		tmpNotes.clear();
		if (injector != null) {
			injector.injectTripStopNotes(trip, stop, tmpNotes);
			// Injected notes go into a copy of the stop's list, skipping any whose createKey
			// already exists; e.g. stop keys {A, B} plus injected {B, C} give A, B, C, and the
			// stop's own list is not altered.
			if (tmpNotes.size() > 0) {
				tripStopNotes = new ArrayList<CmnGroupFunc$Note>(tripStopNotes);				
				HashSet<Object> hs = new HashSet<Object>();
				for (CmnGroupFunc$Note n : tripStopNotes) hs.add(n.createKey());
				for (CmnGroupFunc$Note n : tmpNotes) if (!hs.contains(n.createKey())) tripStopNotes.add(n);						
			}
		}
		String notesSymbols = CustomHtml.getNotesSymbols(tripStopNotes);

		String timeText = TimeAndDistanceUtils.getTimeToString(context, isDep ? stop.getInDateTime() : stop.getOutDateTime());

		if (sb != null) {
			sb.append(timeText);
			sb.append(", ");
		}
		
		String timeHtml = (notesSymbols.length() > 0 ? (notesSymbols + CustomHtml.getHardSpaces2(2)) : "") +
			(bold ? CustomHtml.getBoldTag(timeText) : timeText);
		
		if (problemTime) {
			timeHtml = CustomHtml.getFontColorTag(timeHtml, time.getResources().getColor(R.color.text_problem));
		}
		
		time.setText(CustomHtml.fromHtmlWithCustomSpans(context, timeHtml));
	}
}
