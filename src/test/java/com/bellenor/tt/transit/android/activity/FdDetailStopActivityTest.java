package com.bellenor.tt.transit.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.TestSupport;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.dialog.DateTimePickerDialog;
import com.bellenor.tt.transit.android.fragment.FdPreviewFragmentTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateMidnight;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeUtils;
import org.joda.time.Days;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FdDetailStopActivityTest {

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** The stop departures screen started by the intent, its departures found. */
    static FdDetailStopActivity open(Intent intent) {
        FdDetailStopActivity d = Robolectric.buildActivity(FdDetailStopActivity.class, intent).setup().get();
        waitForDepartures(d);
        return d;
    }

    static void waitForDepartures(FdDetailStopActivity d) {
        TestSupport.waitUntil(() -> d.getLoadingViewContent().getVisibility() == View.GONE, 10000);
    }

    /** The departures of the stop of the routes tab's line "bus 14", the given row of its route towards Linden Park. */
    static FdDetailStopActivity openBus14Stop(int row) throws Exception {
        VehDetailActivity v = VehDetailActivityTest.openLine("bus 14");
        TestSupport.giveLicence();
        v.getContentFrame().getChildAt(row).performClick();
        return open(shadowOf(v).getNextStartedActivity());
    }

    /** The list position of each departure row, from the top. */
    static List<Integer> tripPositions(FdDetailStopActivity d) {
        ListView list = d.getListView();
        List<Integer> ret = new ArrayList<Integer>();
        for (int i = 0; i < list.getCount(); i++) {
            List<String> texts = TestSupport.visibleTexts(list.getAdapter().getView(i, null, list));
            if (texts.size() >= 3 && texts.get(2).replace('\u202F', ' ').matches("\\d+:\\d\\d [AP]M"))
                ret.add(i);
        }
        return ret;
    }

    /** The first n departure rows, each as "line|direction|time" (without a delay shown beside). */
    static List<String> trips(FdDetailStopActivity d, int n) {
        ListView list = d.getListView();
        List<String> ret = new ArrayList<String>();
        for (int i : tripPositions(d).subList(0, n))
            ret.add(String.join("|", TestSupport.visibleTexts(list.getAdapter().getView(i, null, list)).subList(0, 3)).replace('\u202F', ' '));
        return ret;
    }

    /** The lines and directions of the departure rows, as "line|direction". */
    private static Set<String> lineDirections(FdDetailStopActivity d) {
        Set<String> ret = new HashSet<String>();
        for (String trip : trips(d, tripPositions(d).size()))
            ret.add(trip.substring(0, trip.lastIndexOf('|')));
        return ret;
    }

    /** The next Wednesday after today, a weekday of the timetable's calendars. */
    static DateMidnight nextWednesday() {
        DateMidnight today = new DateMidnight();
        int days = (DateTimeConstants.WEDNESDAY - today.getDayOfWeek() + 6) % 7 + 1;
        return today.plusDays(days);
    }

    /** The intent that the stations tab's first row for "Market" starts. */
    static Intent marketStopA() throws Exception {
        MainActivity a = FdPreviewFragmentTest.openStations("Market");
        ListView previews = a.findViewById(android.R.id.list);
        TestSupport.waitUntil(() -> previews.getCount() == previews.getHeaderViewsCount() + 2, 10000);
        previews.performItemClick(null, previews.getHeaderViewsCount(), 0);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void departuresOfAPlacesTwoStopsAtAnotherTimeAndAsArrivals() throws Exception {
        FdDetailStopActivity d = open(marketStopA());

        // the change of time: the next Wednesday, 8:05 AM
        shadowOf(d).clickMenuItem(R.id.change_time);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment time = (DialogFragment)d.getSupportFragmentManager().findFragmentByTag(DateTimePickerDialog.FRAGMENT_TAG);
        for (int i = Days.daysBetween(new DateMidnight(), nextWednesday()).getDays(); i > 0; i--)
            time.getDialog().findViewById(R.id.btn_next).performClick();
        for (int id : new int[] { R.id.btn_0, R.id.btn_8, R.id.btn_0, R.id.btn_5, R.id.btn_am })
            time.getDialog().findViewById(id).performClick();
        time.getDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForDepartures(d);
        // Market Square's stop A has the light rail in both directions, its stop B bus 14 towards Linden Park
        assertEquals(ImmutableList.of("LRT R|Willow Crest|8:07 AM", "LRT R|Riverside Park|8:22 AM", "Bus 14|Linden Park|8:30 AM"), trips(d, 3));

        shadowOf(d).clickMenuItem(R.id.show_arrs);
        waitForDepartures(d);
        // arrivals name where the trip comes from; bus 14 from Linden Park ends at stop B
        assertEquals(ImmutableList.of("LRT R|Riverside Park|8:06 AM", "LRT R|Willow Crest|8:21 AM", "Bus 14|Linden Park|8:27 AM"), trips(d, 3));
    }

    @Test
    public void arrivalsChosenBeforeThePlaceIsFoundStillShowThePlace() throws Exception {
        ActivityController<FdDetailStopActivity> c = Robolectric.buildActivity(FdDetailStopActivity.class, marketStopA()).create().start();
        FdDetailStopActivity d = c.get();
        // started, not yet resumed: the lookup of the place has not answered
        shadowOf(d).clickMenuItem(R.id.show_arrs);
        c.postCreate(null).resume().visible();
        TestSupport.waitUntil(() -> d.findViewById(R.id.text1) != null, 10000);
        assertEquals("Market Square", ((TextView)d.findViewById(R.id.text1)).getText().toString());
    }

    /** The day headers of the departure list, in order. */
    private static List<String> dayHeaders(FdDetailStopActivity d) {
        ListView list = d.getListView();
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            List<String> texts = TestSupport.visibleTexts(list.getAdapter().getView(i, null, list));
            if (texts.size() == 1 && texts.get(0).startsWith("Departures"))
                ret.add(texts.get(0));
        }
        return ret;
    }

    @Test
    public void departuresOfALineAtAStopInTheOppositeDirection() throws Exception {
        // the clock at 7:00 AM on the next Wednesday, so the earlier departures begin the day before
        DateTimeUtils.setCurrentMillisFixed(nextWednesday().toDateTime().withTime(7, 0, 0, 0).getMillis());
        // Bluff Avenue, the third stop towards Linden Park
        FdDetailStopActivity d = openBus14Stop(2);
        assertEquals(ImmutableSet.of("Bus 14|Linden Park"), lineDirections(d));

        assertTrue(shadowOf(d).getOptionsMenu().findItem(R.id.opposite_dir).isVisible());
        shadowOf(d).clickMenuItem(R.id.opposite_dir);
        waitForDepartures(d);
        assertEquals(ImmutableSet.of("Bus 14|Market Square"), lineDirections(d));

        // the header and, scrolled to its end, the whole list are on screen
        assertEquals("Bluff Avenue", ((TextView)d.findViewById(R.id.text1)).getText().toString());
        assertTrue(d.findViewById(R.id.text1).isShown());
        ListView list = d.getListView();
        TestSupport.waitUntil(() -> {
            list.scrollListBy(list.getHeight());
            return list.getLastVisiblePosition() == list.getCount() - 1 && !list.canScrollVertically(1);
        }, 10000);
        TestSupport.assertLastRowOnScreen(d, list);

        // earlier departures, each day under one header
        int shown = tripPositions(d).size();
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        TestSupport.waitUntil(() -> tripPositions(d).size() > shown, 10000);
        List<String> headers = dayHeaders(d);
        assertEquals(headers.toString(), ImmutableSet.copyOf(headers).size(), headers.size());
        assertTrue(headers.toString(), headers.size() > 1);
    }

    @Test
    public void departureOfATripWithDelayInfoShowsTheServedDelay() throws Exception {
        // The app asks for a trip's delay only while the trip runs: the clock stands at 8:40 AM on
        // the next Wednesday, when bus 14 of 8:30 AM from Market Square runs; the server
        // replacement's data delay it by 4 min.
        DateTimeUtils.setCurrentMillisFixed(nextWednesday().toDateTime().withTime(8, 40, 0, 0).getMillis());
        // "Show delays" in Settings is on
        assertTrue(GlobalContext.get().isGetDelayInfoEnabled());

        // Maple Terrace, the seventh stop towards Linden Park
        FdDetailStopActivity d = openBus14Stop(6);
        ListView list = d.getListView();
        TestSupport.waitUntil(() -> "4".equals(((TextView)list.getAdapter().getView(tripPositions(d).get(0), null, list).findViewById(R.id.delay)).getText().toString()), 10000);
        assertEquals(ImmutableList.of("Bus 14|Linden Park|8:53 AM", "Bus 14|Linden Park|9:23 AM"), trips(d, 2));
    }
}
