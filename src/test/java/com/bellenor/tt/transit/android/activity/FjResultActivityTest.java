package com.bellenor.tt.transit.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bellenor.liban.dialog.SimpleDialogs;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.TestSupport;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.view.FjParamPath;
import com.bellenor.tt.transit.android.view.FjResultJourney;
import com.bellenor.tt.transit.android.view.FjResultJourney.FjJourneySectionTripWrp;
import com.bellenor.tt.transit.android.view.FjResultJourney.FjResultJourneyData;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppServer;

/**
 * Journey results (J05) from the journeys tab, behind the licence given by the test's own call; the
 * times are those of the sample timetable's weekday trips.
 */
@RunWith(RobolectricTestRunner.class)
public class FjResultActivityTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startAfterFirstRun();
    }

    @After
    public void tearDown() {
        server.stop();
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** The departure of each journey listed, as H:mm. */
    private static List<String> departures(ListView list) {
        final List<String> deps = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof FjResultJourneyData) {
                deps.add(((FjResultJourneyData)list.getAdapter().getItem(i)).getDepDateTime().toString("H:mm"));
            }
        }
        return deps;
    }

    /** A finger put down at (x, y) of the window, moved by dx, dy in steps, and lifted. */
    private static void drag(View window, float x, float y, float dx, float dy) {
        final long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 100, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void journeysBetweenStopsPagedWithSiblingTripsAndNothingWithoutChanges() {
        final MainActivity a = FjSearchTest.startJourneysTab();
        TestSupport.giveLicence();
        final FjParamPath path = a.findViewById(R.id.param_path);
        // the light rail to Market Square, a walk to the bus stop, bus 14 (the first results
        // screen: later ones with two rides open the tutorial on swiping)
        FjSearchTest.enterPlace(a, path.getPlaceViewAt(0, 0), "Riverside");
        FjSearchTest.enterPlace(a, path.getPlaceViewAt(1, 0), "Linden");
        FjSearchTest.setTime(a, true, "0800", false);
        final FjResultActivity r1 = FjSearchTest.findJourneys(a);
        final List<String> change = FjSearchTest.texts(((ListView)r1.findViewById(R.id.list_view)).getChildAt(0));
        assertEquals(change.toString(), List.of("LRT R", "8:00 AM", "Riverside Park", "8:06 AM", "Market Square", "TRANSFER 1 MINUTE",
                "Bus 14", "8:30 AM", "Market Square", "8:57 AM", "Linden Park"), change.subList(change.size() - 11, change.size()));

        // between other stops: bus 14 every half hour, 15 minutes to University Circle
        FjSearchTest.enterPlace(a, path.getPlaceViewAt(0, 0), "Market");
        FjSearchTest.enterPlace(a, path.getPlaceViewAt(1, 0), "University");
        final FjResultActivity r = FjSearchTest.findJourneys(a);
        final ListView list = r.findViewById(R.id.list_view);
        assertEquals(List.of("8:00", "8:30", "9:00", "9:30", "10:00"), departures(list));
        final List<String> first = FjSearchTest.texts(list.getChildAt(0));
        assertEquals(first.toString(), List.of("Bus 14", "8:00 AM", "Market Square", "8:15 AM", "University Circle"), first.subList(first.size() - 5, first.size()));

        // swiped left, the first ride shows its next trip; more of them are fetched behind it
        final FjResultJourney row = (FjResultJourney)list.getChildAt(0);
        final View ride = FjSearchTest.viewsOf(row, View.class).stream().filter(v -> v.getTag() instanceof FjResultJourney.ViewHolderTrip).findFirst().get();
        final int[] at = new int[2];
        ride.getLocationInWindow(at);
        drag(r.getWindow().getDecorView(), at[0] + ride.getWidth() * 0.9f, at[1] + ride.getHeight() / 2f, -ride.getWidth() * 0.8f, 0);
        assertTrue(FjSearchTest.texts(row).toString(), FjSearchTest.texts(row).contains("8:30 AM"));
        final FjJourneySectionTripWrp siblings = (FjJourneySectionTripWrp)((FjResultJourneyData)list.getAdapter().getItem(0)).getSections().get(0);
        TestSupport.waitUntil(() -> siblings.getTripSections().size() == 15, 10000);
        assertEquals("14:00", siblings.getTripSections().get(14).getTrip().getInDateTime().toString("H:mm"));

        // the end of the list asks for later journeys, a pull at its top for earlier ones (the
        // evening before and the first of the morning)
        list.setSelection(list.getCount() - 1);
        TestSupport.waitUntil(() -> departures(list).size() == 10, 10000);
        assertEquals(List.of("10:30", "11:00", "11:30", "12:00", "12:30"), departures(list).subList(5, 10));
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        final View pull = r.findViewById(R.id.swipe_refresh_layout);
        pull.getLocationInWindow(at);
        drag(r.getWindow().getDecorView(), at[0] + pull.getWidth() / 2f, at[1] + 20, 0, 400);
        TestSupport.waitUntil(() -> departures(list).size() == 15, 10000);
        assertEquals(List.of("20:00", "20:30", "6:30", "7:00", "7:30"), departures(list).subList(0, 5));

        // without changes there is no journey from Riverside Park to Linden Park
        FjSearchTest.enterPlace(a, path.getPlaceViewAt(0, 0), "Riverside");
        FjSearchTest.enterPlace(a, path.getPlaceViewAt(1, 0), "Linden");
        a.findViewById(R.id.btn_more_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.chb_no_interchanges).performClick();
        a.findViewById(R.id.btn_find_journeys).performClick();
        final FjResultActivity none = Robolectric.buildActivity(FjResultActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        final String tag = SimpleDialogs.class.getName() + ".Dialog";
        TestSupport.waitUntil(() -> none.getSupportFragmentManager().findFragmentByTag(tag) != null, 10000);
        final DialogFragment nothing = (DialogFragment)none.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(TestSupport.visibleTexts(nothing.getDialog().getWindow().getDecorView()).contains("No journeys found."));
    }

    /** The first journey's row between the places typed, at the form's time, once its delay line shows text starting with shown. */
    private static List<String> firstJourneyOnceItsDelayShows(String from, String to, String shown) {
        final MainActivity a = FjSearchTest.startJourneysTab();
        TestSupport.giveLicence();
        final FjParamPath path = a.findViewById(R.id.param_path);
        FjSearchTest.enterPlace(a, path.getPlaceViewAt(0, 0), from);
        FjSearchTest.enterPlace(a, path.getPlaceViewAt(1, 0), to);
        final FjResultActivity r = FjSearchTest.findJourneys(a);
        final ListView list = r.findViewById(R.id.list_view);
        TestSupport.waitUntil(() -> list.getChildAt(0).findViewById(R.id.delay) != null
                && ((TextView)list.getChildAt(0).findViewById(R.id.delay)).getText().toString().startsWith(shown), 10000);
        return FjSearchTest.texts(list.getChildAt(0));
    }

    @Test
    public void journeyOnATripWithDelayInfoShowsTheServedDelay() {
        // The app asks for a trip's delay only from 5 min before it leaves: the clock stands at 7:57
        // AM on the next Wednesday, the form's time, before the light rail of 8:00 AM from
        // Riverside Park; the server replacement's data delay it by 2 min.
        DateTimeUtils.setCurrentMillisFixed(FdDetailStopActivityTest.nextWednesday().toDateTime().withTime(7, 57, 0, 0).getMillis());
        assertTrue(GlobalContext.get().isGetDelayInfoEnabled());
        final List<String> first = firstJourneyOnceItsDelayShows("Riverside", "Market", "DELAYED");
        assertEquals(List.of("LRT R", "8:00 AM", "Riverside Park", "8:06 AM", "Market Square", "DELAYED BY 2 MINUTES"), first.subList(first.size() - 6, first.size()));
    }

    @Test
    public void journeyOnATripWithRealTimeInfoShowsThePredictedDepartures() {
        // The app and the server replacement both stand at 7:57 AM on the next Wednesday; bus 14
        // of 8:00 AM from Market Square and the next one, of 8:30 AM delayed by 4 min in the
        // server's data, have real-time information.
        final long now = FdDetailStopActivityTest.nextWednesday().toDateTime().withTime(7, 57, 0, 0).getMillis();
        DateTimeUtils.setCurrentMillisFixed(now);
        server.setClock(Clock.fixed(Instant.ofEpochMilli(now), ZoneId.systemDefault()));
        final List<String> first = firstJourneyOnceItsDelayShows("Market", "University", "LIVE");
        assertEquals(List.of("Bus 14", "8:00 AM", "Market Square", "8:15 AM", "University Circle", "LIVE: 08:00, 08:34"), first.subList(first.size() - 6, first.size()));
    }
}
