/*
 * Builds and shows one journey result as an Android card: a header with the time to departure and
 * the total duration and distance, then one child view per trip and per visible transfer.
 * FjResultJourneyData turns a found journey into section objects. Each trip slot keeps a list of
 * alternative trips with a current choice, and each transfer caches its display text. setJourney
 * passes those sections to setSections, which reuses matching child views in place and takes or
 * returns view holders through a shared FjResultJourneyViewCache. When a slot's current trip
 * changes, the data recomputes totals and re-anchors neighbouring transfers, and
 * repairAfterTripChange refreshes the header and the next trip's departure colour. init must
 * supply the cache before setJourney, because setSections reads both the cache and its global
 * context.
 */
package com.bellenor.tt.transit.android.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjJourney;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTransfer;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTransferPlace;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTripSection;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$FjTripSectionWrp;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$IFjJourneySection;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg$IFjTripSection;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo$IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnTrips$TripNameStyle;
import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnConstants;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Children are header content up to headerViewInd, then section views from headerViewInd + 1. When
 * the detail button exists, the last two children are kept out of all section handling.
 */
public class FjResultJourney extends LinearLayout {
	/**
	 * Receives the card whose detail button was clicked; it is registered through
	 * setOnBtnDetailClickListener.
	 */
	public interface OnBtnDetailClickListener {
		void onBtnDetailClick(FjResultJourney sender);
	}
	
	/**
	 * Common shape of a shown section. getSectionUnwrapped gives the section used for time and
	 * place calculations, createJourneySection gives what createJourney puts back into a journey,
	 * and getDelayInfoIfCan gives live delay info where a section can have it.
	 */
	public abstract static class FjJourneySectionBase {
		public abstract CmnFindJourneysAlg$IFjJourneySection getSectionUnwrapped(); // Transfer nebo Trip
		public abstract CmnFindJourneysAlg$IFjJourneySection createJourneySection(); // Transfer nebo wrp
		public abstract CmnOnlineInfo$IDelayInfo getDelayInfoIfCan();
	}
	
	/**
	 * Transfer section. repairAfterTripSiblingChanged can replace its transfer when a neighbouring
	 * trip changes, while the first, last and visibility flags stay as set at construction.
	 */
	public static class FjJourneySectionTransfer extends FjJourneySectionBase {
		private final boolean isFirstSection, isLastSection;
		private CmnFindJourneysAlg$FjTransfer transfer;
		private final boolean isVisible;
		
		/**
		 * Lazily built text; it is cleared whenever setTransfer stores a different transfer
		 * object, so the next getTextSpanned rebuilds it.
		 */
		private Spanned textSpanned;
		
		public FjJourneySectionTransfer(CmnFindJourneysAlg$FjTransfer transfer, boolean isFirstSection, boolean isLastSection, boolean isVisible) {
			this.transfer = transfer;
			this.isFirstSection = isFirstSection;
			this.isLastSection = isLastSection;
			this.isVisible = isVisible;
		}
		
		public CmnFindJourneysAlg$FjTransfer getTransfer() { return transfer; }
		
		public boolean getIsVisible() { return isVisible; }
		
		/**
		 * Builds the upper-cased transfer text once, with the first Context passed, and returns
		 * that cached result on later calls, even when a different context is given.
		 */
		public Spanned getTextSpanned(Context context) {
			if (textSpanned == null) textSpanned = CustomHtml.fromHtmlWithCustomSpans(context, TimeAndDistanceUtils.getTransferStringHtml(context, transfer, isFirstSection, isLastSection).toUpperCase());
			return textSpanned;
		}
		
		@Override
		public CmnFindJourneysAlg$FjTransfer getSectionUnwrapped() { return transfer; }
		
		@Override
		public CmnFindJourneysAlg$IFjJourneySection createJourneySection() { return transfer; }

		/**
		 * The comparison is by reference, so an equal but distinct transfer still drops the cached
		 * text.
		 */
		public void setTransfer(CmnFindJourneysAlg$FjTransfer transfer) {
			if (this.transfer != transfer) {
				this.transfer = transfer;
				this.textSpanned = null;
			}
		}

		@Override
		public CmnOnlineInfo$IDelayInfo getDelayInfoIfCan() { return null; }
	}
	
	/**
	 * One trip slot in a journey, holding alternative trips of which currTripSectionInd selects
	 * the one shown. origTripSectionInd is only carried along and shifted, so that
	 * createJourneySection can rebuild the wrapper.
	 */
	public static class FjJourneySectionTripWrp extends FjJourneySectionBase {
		private final FjResultJourneyData journeyData;
		private final int indInJourney;
		private int currTripSectionInd, origTripSectionInd;
		/**
		 * Each child trip keeps a fixed key, and its list index is key + keyOffset, so prepending
		 * k trips adds k to the offset instead of renumbering children. Example: keys 0, 1, 2 sit
		 * at indices 0..2; prepending two trips gives them keys -2 and -1, keyOffset becomes 2,
		 * and key 0 now maps to index 2.
		 */
		private int keyOffset;
		private final ArrayList<FjJourneySectionTrip> tripSections;
		
		/**
		 * Initial keys equal list indices because keyOffset starts at 0. Each trip's delay info is
		 * looked up in the global cache by that trip's delay spec.
		 */
		public FjJourneySectionTripWrp(GlobalContext gct, Context context, FjResultJourneyData journeyData, int indInJourney, CmnFindJourneysAlg$FjTripSectionWrp section) {
			this.keyOffset = 0;
			this.journeyData = journeyData;
			this.indInJourney = indInJourney;
			this.origTripSectionInd = section.getOrigInd();
			this.currTripSectionInd = section.getCurrInd();
			this.tripSections = new ArrayList<>(section.getTripSections().size());
			for (CmnFindJourneysAlg$FjTripSection trip : section.getTripSections()) {
				this.tripSections.add(new FjJourneySectionTrip(context, this, this.tripSections.size(), trip, trip.getDelaySpec(), gct.getDelayInfoCache().get(trip.getDelaySpec())));
			}
		}
		
		public FjResultJourneyData getJourneyData() { return journeyData; }
		public int getIndInJourney() { return indInJourney; }
		
		public int getCurrTripSectionInd() { return currTripSectionInd; }
		public FjJourneySectionTrip getCurrTripSection() {
			return tripSections.get(currTripSectionInd);
		}
		public ArrayList<FjJourneySectionTrip> getTripSections() { return tripSections; }
		/**
		 * Converts a child's stable key into its current list index.
		 */
		public int getTripSectionInd(int keyInTripWrp) { return keyInTripWrp + keyOffset; }
		
		@Override
		public CmnFindJourneysAlg$IFjJourneySection getSectionUnwrapped() {
			return tripSections.get(currTripSectionInd).getTrip();
		}
		
		/**
		 * Rebuilds a wrapper with every alternative in current order and the shifted indices, so
		 * prepended and appended trips carry through into createJourney.
		 */
		@Override
		public CmnFindJourneysAlg$IFjJourneySection createJourneySection() {
			ImmutableList.Builder<CmnFindJourneysAlg$FjTripSection> b = ImmutableList.builder();
			for (FjJourneySectionTrip p : tripSections) b.add(p.getTrip());
			return new CmnFindJourneysAlg$FjTripSectionWrp(b.build(), origTripSectionInd, currTripSectionInd);
		}

		@Override
		public CmnOnlineInfo$IDelayInfo getDelayInfoIfCan() {
			return tripSections.get(currTripSectionInd).getDelayInfo();
		}

		/**
		 * Only a real change triggers the journey-wide recomputation of time span, distance and
		 * neighbouring transfers.
		 */
		public void setCurrTripSectionInd(int currTripSectionInd) {
			if (this.currTripSectionInd != currTripSectionInd) {
				this.currTripSectionInd = currTripSectionInd;
				journeyData.repairAfterTripSiblingChanged();
			}
		}

		/**
		 * Each key is the current size minus keyOffset, so key + keyOffset equals the new item's
		 * index. Existing items keep their positions, so neither stored index moves and nothing is
		 * recomputed.
		 */
		public void addTripSectionsAfterEnd(GlobalContext gct, Context context, Collection<CmnFindJourneysAlg$FjTripSection> trips) {
			this.tripSections.ensureCapacity(this.tripSections.size() + trips.size());
			for (CmnFindJourneysAlg$FjTripSection trip : trips) {
				this.tripSections.add(new FjJourneySectionTrip(context, this, this.tripSections.size()-keyOffset, trip, trip.getDelaySpec(), gct.getDelayInfoCache().get(trip.getDelaySpec())));
			}
		}
		
		/**
		 * New trips get keys counting up from -keyOffset - k, which map to indices 0..k-1 once
		 * keyOffset grows by k. The final list object is refilled rather than replaced, so the
		 * reference returned by getTripSections stays current.
		 */
		public void addTripSectionsBeforeStart(GlobalContext gct, Context context, Collection<CmnFindJourneysAlg$FjTripSection> trips) {
			ArrayList<FjJourneySectionTrip> newTripSections = new ArrayList<FjJourneySectionTrip>(trips.size() + this.tripSections.size());
			int currKeyInTripWrp = (keyOffset * (-1)) - trips.size();
			for (CmnFindJourneysAlg$FjTripSection trip : trips) {
				newTripSections.add(new FjJourneySectionTrip(context, this, currKeyInTripWrp, trip, trip.getDelaySpec(), gct.getDelayInfoCache().get(trip.getDelaySpec())));
				currKeyInTripWrp++;
			}
			newTripSections.addAll(tripSections);

			this.tripSections.clear();
			this.tripSections.ensureCapacity(newTripSections.size());
			this.tripSections.addAll(newTripSections);
			
			// Shifts both indices by the number of trips prepended, so they still point at the
			// same trips. Example: current index 1 with three trips prepended becomes 4.
			currTripSectionInd += trips.size();
			origTripSectionInd += trips.size();
			keyOffset += trips.size();
		}
	}
	
	/**
	 * One alternative trip inside a slot, with its formatted times, its delay info and lazily
	 * built texts. It finds its own list index through its wrapper's key mapping.
	 */
	public static class FjJourneySectionTrip {
		private final CmnFindJourneysAlg$FjTripSection trip;
		private final FjJourneySectionTripWrp tripWrp;
		private final int keyInTripWrp;
		private final String inTimeText;
		private final String outTimeText;
		private final CmnOnlineInfo$IDelaySpec delaySpec;
		private CmnOnlineInfo$IDelayInfo delayInfo;
		private Spanned tripNameSpanned;
		private CharSequence delayText;
		
		public FjJourneySectionTrip(Context context, FjJourneySectionTripWrp tripWrp, int keyInTripWrp, CmnFindJourneysAlg$FjTripSection trip, CmnOnlineInfo$IDelaySpec delaySpec, CmnOnlineInfo$IDelayInfo delayInfo) {
			this.tripWrp = tripWrp;
			this.keyInTripWrp = keyInTripWrp;
			this.trip = trip;
			// Times are formatted once here and are not reformatted later.
			this.inTimeText = TimeAndDistanceUtils.getTimeToString(context, trip.getInDateTime());
			this.outTimeText = TimeAndDistanceUtils.getTimeToString(context, trip.getOutDateTime());
			this.delaySpec = delaySpec;
			this.delayInfo = delayInfo;
		}
		
		public FjJourneySectionTripWrp getTripWrp() { return tripWrp; }
		public int getIndInTripWrp() { return tripWrp.getTripSectionInd(keyInTripWrp); }
		public CmnFindJourneysAlg$FjTripSection getTrip() { return trip; }
		public String getInTimeText() { return inTimeText; }
		public String getOutTimeText() { return outTimeText; }
		public CmnOnlineInfo$IDelaySpec getDelaySpec() { return delaySpec; }
		public CmnOnlineInfo$IDelayInfo getDelayInfo() { return delayInfo; }
		/**
		 * Returns true only when the new delay info differs under null-aware equality; it then
		 * drops the cached delay text so getDelayText rebuilds it.
		 */
		public boolean setDelayInfo(CmnOnlineInfo$IDelayInfo delayInfo) {
			if (!EqualsUtils.equalsCheckNull(this.delayInfo, delayInfo)) {
				this.delayInfo = delayInfo;
				this.delayText = null;
				return true;
			}
			return false;
		}
		
		/**
		 * Scratch list shared by all instances; getDelayText clears it before each use and passes
		 * it both to getTextHtml and to the span builder.
		 */
		private static final ArrayList<CmnTrips$TripNameStyle> tempListTns = new ArrayList<CmnTrips$TripNameStyle>();
		
		public Spanned getTripNameSpanned(Context context) {
			if (tripNameSpanned == null) tripNameSpanned = CustomHtml.fromSimpleTns(context, trip.getName(), true, trip.getStyle(), trip.getSymbolNotes(), true);
			return tripNameSpanned;
		}
		
		/**
		 * Built once from delayInfo using the trip's section id, and cached until setDelayInfo
		 * stores a different value.
		 */
		public CharSequence getDelayText(GlobalContext gct) {
			if (delayText == null) {
				tempListTns.clear();
				delayText = CustomHtml.fromHtmlWithCustomSpans(gct.getAndroidContext(), delayInfo.getTextHtml(gct, 0, trip.getTripSectionId(), tempListTns), null, tempListTns);
			}
			return delayText; 
		}
	}
	
	/**
	 * Display model of one journey: the ordered section list, the recomputable total time span and
	 * distance, and the positions of the first and last trip slots.
	 */
	public static class FjResultJourneyData {
		/**
		 * Produces one data item per journey, in input order; an empty input gives an empty
		 * result.
		 */
		public static List<? extends FjResultJourneyData> createItems(GlobalContext gct, Context context,  List<? extends CmnFindJourneysAlg$FjJourney> journeys) {
			List<FjResultJourneyData> res = new ArrayList<FjResultJourneyData>();
			for (CmnFindJourneysAlg$FjJourney j : journeys) res.add(new FjResultJourneyData(gct, context, j));
			return res;
		}
		
		private Duration timeSpan;
		private int distance;
		private final ImmutableList<FjJourneySectionBase> sections;
		/**
		 * Positions of the first and last trip slots in sections, not in the source journey; both
		 * stay -1 when there is no trip.
		 */
		private final int firstTripInd, lastTripInd;

		public FjResultJourneyData(GlobalContext gct, Context context, CmnFindJourneysAlg$FjJourney journey) {
			this.timeSpan = journey.getTimeSpan();
			this.distance = journey.getDistance();
			
			// The first pass over the source journey finds the first and last sections that are
			// not placeholder transfers; these indices decide which transfer is labelled first or
			// last.
			int firstNonWrapInd = -1, lastNonWrapInd = -1; 
			for (int tripSectionInd = 0; tripSectionInd < journey.getSections().size(); tripSectionInd++) {
				CmnFindJourneysAlg$IFjJourneySection s = journey.getSections().get(tripSectionInd);
				if (s instanceof CmnFindJourneysAlg$FjTransfer) {
					CmnFindJourneysAlg$FjTransfer t = (CmnFindJourneysAlg$FjTransfer)s;
					// A transfer is left out here only when both its time span in whole minutes
					// and its distance are negative; a trip section always counts.
					if (! (t.getTimeSpan().getStandardMinutes() < 0 && t.getDistance() < 0)) {
						if (firstNonWrapInd == -1) firstNonWrapInd = tripSectionInd;
						lastNonWrapInd = tripSectionInd;
					}
					
				} else {
					if (firstNonWrapInd == -1) firstNonWrapInd = tripSectionInd;
					lastNonWrapInd = tripSectionInd; 
				}
			}
			
			// The second pass builds the section list. indInJourney counts only added sections, so
			// it equals each trip slot's position in sections, which getPossibleBoardTime and
			// repairAfterTripChange rely on.
			ImmutableList.Builder<FjJourneySectionBase> sectionsBuilder = ImmutableList.builder();
			int indInJourney = 0;
			for (int tripSectionInd = 0; tripSectionInd < journey.getSections().size(); tripSectionInd++) {
				CmnFindJourneysAlg$IFjJourneySection section = journey.getSections().get(tripSectionInd);
				if (section instanceof CmnFindJourneysAlg$FjTransfer) {
					CmnFindJourneysAlg$FjTransfer transfer = (CmnFindJourneysAlg$FjTransfer)section;
					// empty transfers are skipped entirely and don't take an index in the journey
					if (transfer.getTimeSpan().getStandardMinutes() <= 0 && transfer.getDistance() <= 0) continue;
					// A transfer is shown only when it lasts at least 59000 ms. A shorter one
					// stays in sections and in all time sums but gets no view; for example, a 30 s
					// transfer is kept but hidden.
					sectionsBuilder.add(new FjJourneySectionTransfer(transfer, tripSectionInd == firstNonWrapInd, tripSectionInd == lastNonWrapInd, transfer.getTimeSpan().getMillis() >= 59000L));
					
				} else {
					// Every non-transfer section of the journey must be a trip wrapper, or this
					// cast fails.
					sectionsBuilder.add(new FjJourneySectionTripWrp(gct, context, this, indInJourney, (CmnFindJourneysAlg$FjTripSectionWrp)section));
				}
				
				indInJourney++;
			}
			sections = sectionsBuilder.build();
			
			// The third pass records trip slot positions in the built list, which setSections
			// compares with its loop index.
			int firstTripInd = -1, lastTripInd = -1; 
			for (int journeySectionInd = 0; journeySectionInd < sections.size(); journeySectionInd++) {
				FjJourneySectionBase s = sections.get(journeySectionInd);
				if (s instanceof FjJourneySectionTripWrp) { 
					if (firstTripInd == -1) firstTripInd = journeySectionInd;
					lastTripInd = journeySectionInd; 
				}
			}
			this.firstTripInd = firstTripInd;
			this.lastTripInd = lastTripInd;
		}
		
		public ImmutableList<FjJourneySectionBase> getSections() { return sections; }
		
		public Duration getTimeSpan() { return timeSpan; }
		public int getDistance() { return distance; }
		
		/**
		 * When the journey starts with a transfer, departure is the next trip's boarding time
		 * minus the transfer's duration. Example: a 5-minute walk before a trip boarding at 10:00
		 * gives 9:55. sections must be non-empty, and a leading transfer must be followed by a
		 * trip.
		 */
		public DateTime getDepDateTime() {
			CmnFindJourneysAlg$IFjJourneySection firstSection = sections.get(0).getSectionUnwrapped();
			if (firstSection.isTripSection()) {
				return ((CmnFindJourneysAlg$IFjTripSection)firstSection).getInDateTime();
			} else {
				return ((CmnFindJourneysAlg$IFjTripSection)sections.get(1).getSectionUnwrapped()).getInDateTime().minus(firstSection.getTimeSpan());
			}
		}
		
		public int getFirstTripInd() { return firstTripInd; }
		public int getLastTripInd() { return lastTripInd; }
		
		/**
		 * Recomputes total time and distance after a slot's current trip changed, walking sections
		 * in order. Each trip adds the wait since the previous section ended plus its own
		 * duration. Each transfer is first re-anchored to its neighbouring trip and then adds its
		 * duration. A trip boarding before the previous section ends marks the time span invalid.
		 */
		public void repairAfterTripSiblingChanged() {
	
			long newTimeSpan = 0;
			int newDistance = 0;
			
			// The negative start value means the first section adds no waiting gap.
			long prevOutMillis = Long.MIN_VALUE;
			for (int journeySectionInd = 0; journeySectionInd < sections.size(); journeySectionInd++) {
				FjJourneySectionBase s = sections.get(journeySectionInd);
				CmnFindJourneysAlg$IFjJourneySection section = s.getSectionUnwrapped();
				
				if (section.isTripSection()) {		
					CmnFindJourneysAlg$IFjTripSection trip = (CmnFindJourneysAlg$IFjTripSection)section;
					// Once newTimeSpan is negative it stays negative, so one out-of-order trip
					// invalidates the whole total. Example: the previous section ends at 10:05 and
					// the trip boards at 10:12, so 7 minutes of waiting are added.
					if (newTimeSpan >= 0 && prevOutMillis >= 0) {
						if (prevOutMillis > trip.getInDateTime().getMillis()) {
							newTimeSpan = Long.MIN_VALUE; // neplatný jízdní řád...
						} else {
							newTimeSpan += trip.getInDateTime().getMillis() - prevOutMillis;
						}
					}
					
				} else {
					FjJourneySectionTransfer wrapper = (FjJourneySectionTransfer)s;
					CmnFindJourneysAlg$FjTransfer transfer = wrapper.getTransfer();
					
					// A leading transfer must end where the next trip boards, so its end place and
					// time are rebuilt from that trip when either differs. A new place object is
					// made only if the place id changed. Section 1 must be a trip.
					if (journeySectionInd == 0) {
						CmnFindJourneysAlg$IFjTripSection nextTrip = (CmnFindJourneysAlg$IFjTripSection)sections.get(journeySectionInd + 1).getSectionUnwrapped();
						boolean outPlaceIsChanged = !EqualsUtils.equalsCheckNull(transfer.getOutPlace().getPlaceId(), nextTrip.getInStop().getPlaceId());
						if (outPlaceIsChanged || !EqualsUtils.equalsCheckNull(transfer.getOutDateTime(), nextTrip.getInDateTime())) {
							CmnFindJourneysAlg$FjTransfer newTransfer = transfer.cloneWtOutPlace(
								outPlaceIsChanged ? new CmnFindJourneysAlg$FjTransferPlace(nextTrip.getInStop().getPlaceId(), nextTrip.getInStop().getName(), nextTrip.getInStop().getLocPoint()) : transfer.getOutPlace(),
								nextTrip.getInDateTime());
							wrapper.setTransfer(newTransfer);
							section = newTransfer; 
						}
						
					} else {
						// Any later transfer must start where the previous trip ends, so its start
						// place and time follow that trip; the previous section must be a trip.
						CmnFindJourneysAlg$IFjTripSection prevTrip = (CmnFindJourneysAlg$IFjTripSection)sections.get(journeySectionInd - 1).getSectionUnwrapped();
						boolean inPlaceIsChanged = !EqualsUtils.equalsCheckNull(prevTrip.getOutStop().getPlaceId(), transfer.getInPlace().getPlaceId());
						if (inPlaceIsChanged || !EqualsUtils.equalsCheckNull(prevTrip.getOutDateTime(), transfer.getInDateTime())) {
							CmnFindJourneysAlg$FjTransfer newTransfer = transfer.cloneWtInPlace(
								inPlaceIsChanged ? new CmnFindJourneysAlg$FjTransferPlace(prevTrip.getOutStop().getPlaceId(), prevTrip.getOutStop().getName(), prevTrip.getOutStop().getLocPoint()) : transfer.getInPlace(),
								prevTrip.getOutDateTime());
							section = newTransfer;
							wrapper.setTransfer(newTransfer);
						}
					}
				}
				
				// For a transfer this reads the re-anchored transfer, so the next trip's wait is
				// measured from the updated end.
				prevOutMillis = section.getOutDateTime().getMillis();
				
				if (newTimeSpan >= 0)
					newTimeSpan += section.getTimeSpan().getMillis();
				
				// A negative distance is skipped when it comes from a transfer but invalidates the
				// whole total when it comes from a trip; once invalid, later sections add nothing.
				if (newDistance >= 0) {
					if (section.getDistance() >= 0)
						newDistance += section.getDistance();
					else if (s.getSectionUnwrapped().isTripSection())
						newDistance = Integer.MIN_VALUE;
				}
			}
			
			// An invalid time span becomes the shared minimum-value duration constant instead of a
			// negative duration.
			this.timeSpan = (newTimeSpan >= 0) ? Duration.millis(newTimeSpan) : CmnUtils$CmnConstants.MIN_VALUE_DURATION;
			this.distance = newDistance;
		}

		/**
		 * Earliest time a traveller can board the slot at indInJourney. It is 0 for the first
		 * section or for a trip right after a leading transfer, and the previous trip's end when a
		 * trip comes just before. Otherwise it is the end of the trip two sections back plus the
		 * transfer in between. Example: a trip ending at 10:00, then a 4-minute transfer, gives
		 * 10:04 for slot 2.
		 */
		public long getPossibleBoardTime(int indInJourney) {
			if (indInJourney == 0 || (indInJourney == 1 && !sections.get(0).getSectionUnwrapped().isTripSection())) {
				return 0;
			} else if (sections.get(indInJourney-1).getSectionUnwrapped().isTripSection()) {
				return sections.get(indInJourney-1).getSectionUnwrapped().getOutDateTime().getMillis();
			} else {
				return sections.get(indInJourney - 2).getSectionUnwrapped().getOutDateTime().getMillis() + sections.get(indInJourney - 1).getSectionUnwrapped().getTimeSpan().getMillis();
			}
		}

		/**
		 * Rebuilds a search-level journey from the current sections and recomputed totals, so
		 * alternative trip choices and re-anchored transfers are carried out.
		 */
		public CmnFindJourneysAlg$FjJourney createJourney() {
			ImmutableList.Builder<CmnFindJourneysAlg$IFjJourneySection> b = ImmutableList.builder();
			for (FjJourneySectionBase p : sections) b.add(p.createJourneySection());
			return new CmnFindJourneysAlg$FjJourney(b.build(), this.timeSpan, this.distance);
		}
	}
	
	/**
	 * Pools of detached view holders shared between cards. Trips with a delay row, trips without
	 * one, transfers and dividers each have their own pool, so a reused view always has the right
	 * layout.
	 */
	public static class FjResultJourneyViewCache {
		private final GlobalContext gct;
		private final Context context;
		
		private final Stack<ViewHolderTrip> trips = new Stack<ViewHolderTrip>();
		private final Stack<ViewHolderTrip> tripWtDelays = new Stack<ViewHolderTrip>();
		private final Stack<ViewHolderTransfer> transfers = new Stack<ViewHolderTransfer>();
		private final Stack<ViewHolderDivider> dividers = new Stack<ViewHolderDivider>();
		
		private final LayoutInflater inflater;
		
		public FjResultJourneyViewCache(GlobalContext gct, Context context) {
			this.gct = gct;
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			context.getResources().getColor(R.color.secondary_normal);
			context.getResources().getDimensionPixelSize(R.dimen.card_in_hor_padding_divider);
		}
		
		public GlobalContext getGct() { return gct; }
		
		/**
		 * A trip holder goes to the pool that matches its layout, judged by whether it has a delay
		 * view; any holder that is neither a trip nor a transfer must be a divider.
		 */
		public void save(ViewHolderBase holder) {
			if (holder instanceof ViewHolderTrip) {
				ViewHolderTrip h = (ViewHolderTrip)holder;
				if (h.delay != null) tripWtDelays.push(h); 
				else trips.push(h);
			} else if (holder instanceof ViewHolderTransfer) {
				transfers.push((ViewHolderTransfer)holder);
			} else {
				dividers.push((ViewHolderDivider)holder);
			}
		}

		/**
		 * Pops a pooled holder of the requested layout, or inflates a new one when that pool is
		 * empty, then fills it before returning. The returned view is not attached; the caller
		 * adds it.
		 */
		public ViewHolderTrip loadTrip(ViewGroup parent, FjJourneySectionTrip trip, boolean isFirst, boolean isLast, boolean delay, FjResultJourney journeyView, long boardTimeMillis) {
			ViewHolderTrip res;
			if (delay && tripWtDelays.size() > 0) {
				res = tripWtDelays.pop();
			} else if (!delay && trips.size() > 0) {
				res = trips.pop();
			} else {
				res = new ViewHolderTrip(context, inflater, parent, delay);
			}
			res.setupTrip(gct, trip, isFirst, isLast, journeyView, boardTimeMillis);
			return res;
		}

		/**
		 * Same reuse rule as loadTrip, with a single pool for transfers.
		 */
		public ViewHolderTransfer loadTransfer(ViewGroup parent, FjJourneySectionTransfer transfer, boolean isFirst, boolean isLast) {
			ViewHolderTransfer res;
			if (transfers.size() > 0) {
				res = transfers.pop();
			} else {
				res = new ViewHolderTransfer(context, inflater, parent);
			}
			res.setupTransfer(gct, transfer, isFirst, isLast);
			return res;
		}
	}
	
	/**
	 * Common contract the card uses when it assembles its accessibility description.
	 */
	static abstract class ViewHolderBase {
		public abstract boolean isTransfer();
		public abstract String createContentDescription(); 
	}
	
	/**
	 * Holds one inflated transfer row and remembers the last transfer and first/last flags shown,
	 * to skip redundant redraws.
	 */
	static class ViewHolderTransfer extends ViewHolderBase {
		private final TextView text;
		private final View view;
		
		private final int paddingNormal, paddingFirst, paddingLast; 
		
		private boolean isFirst = false, isLast = false;
		private CmnFindJourneysAlg$FjTransfer transfer; 
		
		public ViewHolderTransfer(Context context, LayoutInflater inflater, ViewGroup parent) {
			view = inflater.inflate(R.layout.fj_result_transfer, parent, false);
			// The tag lets setSections and the cache get this holder back from the child view.
			view.setTag(this);
			this.text = (TextView)view.findViewById(R.id.text);
			
			paddingNormal = ViewUtils.getPixelsFromDp(context, 4.0f);
			paddingFirst = ViewUtils.getPixelsFromDp(context, 6.0f);
			paddingLast = ViewUtils.getPixelsFromDp(context, 4.0f);
			
			// A non-empty blank description stands in for the row's text for accessibility,
			// leaving the card's combined description to carry the content.
			text.setContentDescription("\u00a0");
		}
		
		public View getView() { return view; }
		
		@Override
		public boolean isTransfer() { return true; }
		
		public String createContentDescription() {
			return text.getText().toString() + ", \n";
		}

		/**
		 * Redraws only when the first/last flags changed, or when a different transfer object
		 * differs in duration, in distance, in start place name when first, or in end place name
		 * when last. Passing the same object again with unchanged flags redraws nothing.
		 */
		public void setupTransfer(GlobalContext gct, FjJourneySectionTransfer transferWrp, boolean isFirst, boolean isLast) {
			CmnFindJourneysAlg$FjTransfer oldTransfer = this.transfer;
			CmnFindJourneysAlg$FjTransfer newTransfer = transferWrp.getTransfer(); 
			
			if (this.isFirst != isFirst || this.isLast != isLast || (oldTransfer != newTransfer &&
					(oldTransfer == null || newTransfer == null || !oldTransfer.getTimeSpan().equals(newTransfer.getTimeSpan()) || oldTransfer.getDistance() != newTransfer.getDistance()
					|| (isFirst && !oldTransfer.getInPlace().getName(gct).equals(newTransfer.getInPlace().getName(gct))) || (isLast && !oldTransfer.getOutPlace().getName(gct).equals(newTransfer.getOutPlace().getName(gct)))))) {

				this.isFirst = isFirst; this.isLast = isLast;
				
				// First rows get 6 dp of top padding instead of 4 dp; the bottom padding is 4 dp
				// whether or not the row is last.
				view.setPadding(0, isFirst ? paddingFirst : paddingNormal, 0, isLast ? paddingLast : paddingNormal);
						
				text.setText(transferWrp.getTextSpanned(view.getContext()));
			}
			
			// Stored even when nothing was redrawn, so the next comparison is made against the
			// latest transfer.
			this.transfer = transferWrp.getTransfer();
		}
	}
	
	/**
	 * Holder with no view and an empty description.
	 */
	static class ViewHolderDivider extends ViewHolderBase {
		@Override
		public boolean isTransfer() { return false; }
		
		@Override
		public String createContentDescription() {
			return "";
		}
	}
	
	/**
	 * Holds one inflated trip row, optionally with a delay line. A null delay marks the layout
	 * without that line, which the cache and setSections use to pick compatible holders.
	 */
	public static class ViewHolderTrip extends ViewHolderBase {
		private final TextView tripName;
		private final TextView stopTimeDep, stopTimeArr;
		private final TextView stopNameDep, stopNameArr;
		private final TextView delay;
		private AnimationDrawable icRtInfoProgress;
		private final RelativeLayout root;
		private FjJourneySectionTrip trip;
		public FjJourneySectionTrip getTrip() { return trip; }
		
		private FjResultJourney journeyView;
		public FjResultJourney getJourneyView() { return journeyView; }
		
		public RelativeLayout getView() { return root; }
		
		private boolean isFirst = false, isLast = false;
		public boolean getIsFirst() { return isFirst; }
		public boolean getIsLast() { return isLast; }
		
		public ViewHolderTrip(Context context, LayoutInflater inflater, ViewGroup parent, boolean wtDelay) {
			// The layout with a delay row is chosen at creation and can't change for this holder
			// afterwards.
			root = (RelativeLayout)inflater.inflate(wtDelay ? R.layout.fj_result_trip_wt_delay : R.layout.fj_result_trip, parent, false);
			root.setTag(this);
			tripName = (TextView)root.findViewById(R.id.trip_name);
			stopNameDep = (TextView)root.findViewById(R.id.stop_name_dep);
			stopTimeDep = (TextView)root.findViewById(R.id.stop_time_dep);
			stopNameArr = (TextView)root.findViewById(R.id.stop_name_arr);
			stopTimeArr = (TextView)root.findViewById(R.id.stop_time_arr);
			
			tripName.setContentDescription("\u00a0");
			stopNameDep.setContentDescription("\u00a0");
			stopTimeDep.setContentDescription("\u00a0");
			stopNameArr.setContentDescription("\u00a0");
			stopTimeArr.setContentDescription("\u00a0");
			
			if (wtDelay) {
				delay = (TextView)root.findViewById(R.id.delay);
				delay.setContentDescription("\u00a0");
				
				// The loading animation is attached only in this branch; otherwise
				// icRtInfoProgress stays null and setupTrip skips it.
				if (GlobalContext.get().isEzride()) {
					icRtInfoProgress = (AnimationDrawable)context.getResources().getDrawable(R.drawable.ic_rt_info_progress);
					icRtInfoProgress.setColorFilter(context.getResources().getColor(R.color.text_secondary), PorterDuff.Mode.MULTIPLY);
					delay.setCompoundDrawablesWithIntrinsicBounds(icRtInfoProgress, null, null, null);
				}
			} else {
				delay = null;
			}
		}

        @Override
        public boolean isTransfer() { return false; }

        /**
         * Reads as trip name, departure place and time, then arrival place and time, plus the
         * delay text when the row has one, each part ending with a comma and a newline. Dots in
         * place names become spaces. setupTrip must have run first, because this.trip is read.
         */
        @Override
        public String createContentDescription() {
        	Context context = root.getContext();        	
        	StringBuilder s = new StringBuilder();
        	CmnFindJourneysAlg$FjTripSection trip = this.trip.getTrip();
        	
        	s.append(trip.getName());
        	s.append(": ");
        	
        	s.append(trip.getInPlace().getName().replace('.', ' '));
        	s.append(", "); s.append(context.getString(R.string.departure)); s.append(" ");
        	s.append(TimeAndDistanceUtils.getTimeToString(context, trip.getInDateTime()));
        	s.append(", \n");
        	
        	s.append(trip.getOutPlace().getName().replace('.', ' '));
        	s.append(", "); s.append(context.getString(R.string.arrival)); s.append(" ");
        	s.append(TimeAndDistanceUtils.getTimeToString(context, trip.getOutDateTime()));
        	if (delay != null) {
	        	s.append(", \n"); s.append(delay.getText());
	        }
        	s.append(", \n");
        	        	
        	return s.toString();
        }
		
		/**
		 * Refills every text from the trip even when the holder is reused, unlike the transfer
		 * holder. The departure colour depends on the board time passed in.
		 */
		public void setupTrip(GlobalContext gct, FjJourneySectionTrip tripSectionWrp, boolean isFirst, boolean isLast, FjResultJourney journeyView, long boardTimeMillis) {
			Context context = root.getContext();
			this.trip = tripSectionWrp;
			this.journeyView = journeyView;
			
			CmnFindJourneysAlg$FjTripSection trip = tripSectionWrp.getTrip();
			tripName.setText(tripSectionWrp.getTripNameSpanned(context));
			stopNameDep.setText(trip.getInStop().getName());
			stopTimeDep.setText(tripSectionWrp.getInTimeText());
			stopNameArr.setText(trip.getOutStop().getName());
			stopTimeArr.setText(tripSectionWrp.getOutTimeText());
			
			if (this.isFirst != isFirst) { this.isFirst = isFirst;
				
			}
			
			if (this.isLast != isLast) { this.isLast = isLast;
			
			}
			
			setupDepTextColor(boardTimeMillis);
			if (delay != null) {
				if (icRtInfoProgress != null) {
					// The animation runs while delay info is still loading; otherwise it stops and
					// shows its first frame.
					if (tripSectionWrp.delayInfo.isLoading()) icRtInfoProgress.start();
		        	else { icRtInfoProgress.stop(); icRtInfoProgress.selectDrawable(0); }
				}
				delay.setText(tripSectionWrp.getDelayText(gct));
			}
		}

		/**
		 * Shows red when the board time is more than 30 s after this trip departs. Example: board
		 * at 10:03:00 and departure at 10:02:00 give 10:02:30 > 10:02:00, so red. A board time of
		 * 0 never gives red.
		 */
		public void setupDepTextColor(long boardTimeMillis) {
			stopTimeDep.setTextColor(boardTimeMillis - 30000L > trip.getTrip().getInDateTime().getMillis() ? textColorRed : textColorPrimary);
		}

		private ObjectAnimator delayTutorialFlashingAnimator = null;
		
		/**
		 * Acts only on a change of state. The early return fires when an animator already exists
		 * and flashing is requested, or when none exists and it is not. Rows without a delay line
		 * are ignored.
		 */
		public void setDelayFlashingForTutorial(boolean flashingOn) {
			if (delay == null) return;
			if (!(delayTutorialFlashingAnimator != null ^ flashingOn)) return;
			
			if (flashingOn) {
				// Fades the delay line from full to invisible over 300 ms and back, repeating
				// until cancelled.
				delayTutorialFlashingAnimator = ObjectAnimator.ofFloat(delay, View.ALPHA, 1f,1f,0.7f,0f);
				delayTutorialFlashingAnimator.setDuration(300);
				delayTutorialFlashingAnimator.setRepeatCount(ValueAnimator.INFINITE);
				delayTutorialFlashingAnimator.setRepeatMode(ValueAnimator.REVERSE);
				delayTutorialFlashingAnimator.start();
			} else {
				delayTutorialFlashingAnimator.cancel();
				delayTutorialFlashingAnimator = null;
			}
		}
	}
	
	public FjResultJourney(Context context) { this(context, null); }
	
	/**
	 * The constructor only prepares the header and the optional detail button; section views are
	 * added later by setJourney.
	 */
	public FjResultJourney(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The colours are static and use 0 as the not-yet-loaded marker, so they are read on first
		// construction and shared by all cards.
		if (textColorPrimary == 0) {
			textColorPrimary = context.getResources().getColor(R.color.text_primary);
			textColorRed = context.getResources().getColor(R.color.text_problem);
		}
		
		// One of two card layouts is chosen through a setting held in shared preferences.
		LayoutInflater.from(context).inflate(GlobalContext.get().getSharedPrefDb().getLayoutWithOptMapRid(R.layout.fj_result_journey_1, R.layout.fj_result_journey_2), this);
		this.setOrientation(VERTICAL);        
        this.setBackgroundResource(R.drawable.btn_card_normal);
        this.setClipChildren(false);
		
		this.headerTextLeft = (TextView)findViewById(R.id.header_text_left);
		this.headerTextRight = (TextView)findViewById(R.id.header_text_right);
		this.btnDetail = findViewById(R.id.btn_detail);
		
		// Section views are inserted after this child index.
		this.headerViewInd = indexOfChild(findViewById(R.id.header));
		
		this.headerTextLeft.setText("");
		this.headerTextRight.setText("");
		
		this.headerTextLeft.setContentDescription("\u00a0");
		this.headerTextRight.setContentDescription("\u00a0");
		
		// The button is made non-focusable, so it takes no focus of its own.
		if (btnDetail != null) {
			btnDetail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { onBtnDetailClick(FjResultJourney.this); }
			});
			btnDetail.setFocusable(false);
		}
		
		this.dirtyContentDesc = false;
	}
	
	/**
	 * Rebuilds the card's description only when something changed since the last build: the left
	 * header text first, then each holder's description in section order.
	 */
	@Override
	public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
		super.onPopulateAccessibilityEvent(event);
		if (dirtyContentDesc) {
			dirtyContentDesc = false;
			StringBuilder res = new StringBuilder();
			res.append(headerTextLeft.getText()); res.append(", \n");
			for (ViewHolderBase vh : journeySectionHolders) {
				res.append(vh.createContentDescription());
			}
		
			setContentDescription(res);
		}
	}
	
	private GlobalContext gct;
	
	private FjResultJourneyViewCache cache;
	
	private final TextView headerTextLeft, headerTextRight;
	private final View btnDetail;
	
	final private int headerViewInd;
	
	static int textColorPrimary = 0, textColorRed = 0;
	
	/**
	 * Holders in the order their views appear; hidden transfers have none. setSections rebuilds
	 * the list, and accessibility and tutorial flashing read it.
	 */
	private final ArrayList<ViewHolderBase> journeySectionHolders = new ArrayList<ViewHolderBase>();
	
	private OnBtnDetailClickListener onBtnDetailClickListener;
	
	private boolean isSelected = false;
	private boolean dirtyContentDesc = false;
	
	/**
	 * Must be called before setJourney.
	 */
	public void init(FjResultJourneyViewCache cache) {
		this.cache = cache;
		this.gct = cache.getGct();
	}
	
	/**
	 * Sections are laid out before the header texts, and the background is swapped only when the
	 * selection actually changes.
	 */
	public void setJourney(FjResultJourneyData journey, boolean isSelected) {
		setSections(journey);
		
		if (this.isSelected != isSelected) {
			this.isSelected = isSelected;
			this.setBackgroundResource(isSelected ? R.drawable.btn_card_selected_normal : R.drawable.btn_card_normal);
		}
		
		refreshTimeToDep(journey);
		setupTotalTimeAndDistance(journey);
		
		dirtyContentDesc = true;
	}
	
	/**
	 * The text comes from the departure time computed by getDepDateTime.
	 */
	public void refreshTimeToDep(FjResultJourneyData journey) {
		String timeToDepText = TimeAndDistanceUtils.getTimeToDepartureString(getContext(), journey.getDepDateTime()).toUpperCase();
		headerTextLeft.setText(timeToDepText);
		
		dirtyContentDesc = true;
	}

	/**
	 * Call this after a wrapper's current trip changed; setCurrTripSectionInd has already
	 * recomputed the journey data by then.
	 */
	public void repairAfterTripChange(FjJourneySectionTripWrp tripWrp) {
		refreshTimeToDep(tripWrp.getJourneyData());
		setupTotalTimeAndDistance(tripWrp.getJourneyData());
		
		// The next trip after the changed wrapper has a board time that depends on the changed
		// trip's arrival, so its departure colour is refreshed. ind is a position in the journey's
		// section list, and each trip holder is matched by its own position there.
		int ind = tripWrp.getIndInJourney(), count = journeySectionHolders.size();
		for (int i = 0; i < count; i++) {
			ViewHolderBase h = journeySectionHolders.get(i);
			// Transfer holders yield -1 and can't match. Since holders follow section order, the
			// first later position found is the nearest following trip.
			int nextInd = h instanceof ViewHolderTrip ? ((ViewHolderTrip)h).getTrip().getTripWrp().getIndInJourney() : -1;
			if (nextInd > ind) {
				((ViewHolderTrip)h).setupDepTextColor(tripWrp.getJourneyData().getPossibleBoardTime(nextInd));
				break;
			}
		}
		
		dirtyContentDesc = true;
	}
	
	/**
	 * Applies to every trip row; rows without a delay line ignore it.
	 */
	public void setDelayFlashingForTutorial(boolean flashingOn) {
		for (ViewHolderBase e : journeySectionHolders) {
			if (e instanceof ViewHolderTrip)
				((ViewHolderTrip)e).setDelayFlashingForTutorial(flashingOn);
		}
	}
	
	protected void onBtnDetailClick(FjResultJourney journeyView) {
		OnBtnDetailClickListener l = this.onBtnDetailClickListener;
		if (l != null) l.onBtnDetailClick(journeyView);
	}

	public void setOnBtnDetailClickListener(OnBtnDetailClickListener listener) {
		this.onBtnDetailClickListener = listener;
	}
	
	/**
	 * Uses the totals as last recomputed by repairAfterTripSiblingChanged, if any.
	 */
	private void setupTotalTimeAndDistance(FjResultJourneyData journey) {
		String durDist = TimeAndDistanceUtils.getDurationDistanceString(getContext(), journey.getTimeSpan(), journey.getDistance(), true).toUpperCase();
		headerTextRight.setText(durDist);
	}
	
	/**
	 * Reconciles child views with sections. At each position the existing child is reused if its
	 * holder has the right type, and for trips the right delay layout; otherwise it is removed to
	 * the cache and a pooled or new view is inserted there. Children left over past the last
	 * section are removed and pooled.
	 */
	private void setSections(FjResultJourneyData journey) {
		ImmutableList<FjJourneySectionBase> sections = journey.getSections();
		final int sectionCount = sections.size();
		
		final int firstTripSecitionInd = journey.getFirstTripInd(), lastTripSecitionInd = journey.getLastTripInd();
		int childInd = headerViewInd + 1;
		
		// Board time for the next trip: 0 before the first trip, then each trip's arrival plus
		// every following transfer's duration, hidden transfers included. Example: arrival at
		// 10:00 and a 2-minute transfer give the next trip a board time of 10:02.
		long prevTripStartTime = 0;
		
		journeySectionHolders.clear();
		journeySectionHolders.ensureCapacity(sections.size());
		
		for (int idx = 0; idx < sectionCount; idx++) {
			final FjJourneySectionBase section = sections.get(idx);
			
			if (section instanceof FjJourneySectionTripWrp) {
				FjJourneySectionTripWrp tripSectionWrp = (FjJourneySectionTripWrp)section;
				final FjJourneySectionTrip tripSection = tripSectionWrp.getCurrTripSection();
				
				View oldView = tryGetFjViewAt(childInd);
				
				// A delay row is used only when delay info exists and the spec says delays can be
				// shown now for this departure time.
				boolean delaySupported = tripSection.getDelayInfo() != null && tripSection.getDelaySpec().canShowDelayNow(gct, tripSection.getTrip().getInDateTime());
				ViewHolderTrip tripView;
				
				if (oldView != null && oldView.getTag() instanceof ViewHolderTrip && (((ViewHolderTrip)oldView.getTag()).delay != null) == delaySupported ) {
					tripView = (ViewHolderTrip)oldView.getTag();
					tripView.setupTrip(gct, tripSection, idx == firstTripSecitionInd, idx == lastTripSecitionInd, this, prevTripStartTime);
					childInd++;
				} else {
					// Any mismatched child goes back to the cache before the replacement is
					// inserted at the same index.
					tryRemoveFjViewAt(childInd);
					tripView = cache.loadTrip(this, tripSection, idx == firstTripSecitionInd, idx == lastTripSecitionInd, delaySupported, this, prevTripStartTime);
					addView(tripView.getView(), childInd++);
				}
				
				prevTripStartTime = tripSection.getTrip().getOutDateTime().getMillis();
				
				journeySectionHolders.add(tripView);
				
			} else {
				FjJourneySectionTransfer tr = (FjJourneySectionTransfer)section;
				// Added before the visibility test, so hidden transfers still delay the next
				// trip's board time.
				prevTripStartTime += tr.getTransfer().getTimeSpan().getMillis();
				
				if (tr.getIsVisible()) {
					View oldView = tryGetFjViewAt(childInd);

					ViewHolderTransfer tranferView;
					
					if (oldView != null && oldView.getTag() instanceof ViewHolderTransfer) {
						tranferView = (ViewHolderTransfer)oldView.getTag();
						// First and last here mean position 0 or the final position in sections,
						// not the flags stored in the section data.
						tranferView.setupTransfer(gct, tr, idx == 0, idx + 1 == sectionCount);
						childInd++;
					} else {
						tranferView = cache.loadTransfer(this, tr, idx == 0, idx + 1 == sectionCount);
						addView(tranferView.getView(), childInd++);
					}
					
					journeySectionHolders.add(tranferView);
				}
			}			
		}
		
		// Views are collected before removal so that their holders can still be read from the tags
		// and pooled afterwards.
		if (childInd < getChildCountWithoutBtnDetail()) {
			int removeCount = getChildCountWithoutBtnDetail() - childInd;
			View[] views = new View[removeCount];
			for (int i = 0; i < removeCount; i++) views[i] = getChildAt(childInd+i);
			
			removeViews(childInd, removeCount);
			for (int i = 0; i < removeCount; i++) cache.save((ViewHolderBase)views[i].getTag());
		}
	}
	
	/**
	 * When the detail button exists, the last two children are excluded from section handling.
	 */
	private int getChildCountWithoutBtnDetail() {
		return getChildCount() - (btnDetail != null ? 2 : 0);
	}
	
	/**
	 * Returns null past the last section slot, which makes setSections add a new view.
	 */
	private View tryGetFjViewAt(int ind) {
		if (ind < getChildCountWithoutBtnDetail())
			return getChildAt(ind);
		return null;
	}
	
	private void tryRemoveFjViewAt(int ind) {
		if (ind < getChildCountWithoutBtnDetail())
			removeFjViewAt(ind);
	}
	
	/**
	 * The holder is pooled only after its view is detached.
	 */
	private void removeFjViewAt(int ind) {
		View view = getChildAt(ind);
		this.removeViewAt(ind); 
		cache.save((ViewHolderBase)view.getTag());
	}
}
