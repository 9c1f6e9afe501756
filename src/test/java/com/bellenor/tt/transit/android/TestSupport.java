package com.bellenor.tt.transit.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.bellenor.liban.ws.WsUtils;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joda.time.DateMidnight;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.AppServer;

/**
 * What the tests and the start share: the server replacements on loopback with the app pointed at
 * them, the sample timetable in the engine's directory, the billing stand-in bound as Play's
 * service, and waiting for work that finishes on the main thread.
 */
public final class TestSupport {

    public static final File SAMPLE_TIMETABLE = new File("stubs/data/pittsburgh.cgt");
    public static final File SERVER_DATA = new File("stubs/server/data");

    private TestSupport() {
    }

    public static AppServer startServer() throws IOException {
        return startServer(SERVER_DATA);
    }

    public static AppServer startServer(File dataDir) throws IOException {
        final AppServer server = AppServer.start(dataDir);
        System.setProperty(WsUtils.HOSTS_PROPERTY, String.join(",",
                AppServer.HOST_CGWS + "=" + server.getBaseUrl(AppServer.HOST_CGWS),
                AppServer.HOST_CRWS + "=" + server.getBaseUrl(AppServer.HOST_CRWS),
                AppServer.HOST_RT + "=" + server.getBaseUrl(AppServer.HOST_RT),
                AppServer.HOST_GOOGLE + "=" + server.getBaseUrl(AppServer.HOST_GOOGLE)));
        return server;
    }

    /**
     * A copy of the server replacement's data in a new folder, for a test to change: it serves the
     * timetables of its folder "tts", which holds the sample timetable without its CRC line (the
     * server appends one, so the timetable may be changed too).
     */
    public static File copyServerData() throws IOException {
        final File src = new File("stubs/server/data");
        final File dir = Files.createTempDirectory("appserver-data").toFile();
        final File tts = new File(dir, "tts");
        tts.mkdir();
        Files.copy(new File(src, "places.json").toPath(), new File(dir, "places.json").toPath());
        Files.writeString(new File(dir, "server.json").toPath(), Files.readString(new File(src, "server.json").toPath())
                .replaceFirst("\"TimetableDir\": *\"[^\"]*\"", "\"TimetableDir\": \"tts\""));
        Files.writeString(new File(tts, SAMPLE_TIMETABLE.getName()).toPath(),
                Files.readString(SAMPLE_TIMETABLE.toPath()).replaceAll("(?m)^CRC\\|.*\n?", ""));
        return dir;
    }

    public static void replaceInFile(File file, String target, String replacement) throws IOException {
        final String text = Files.readString(file.toPath());
        if (!text.contains(target)) {
            fail(target + " not in " + file);
        }
        Files.writeString(file.toPath(), text.replace(target, replacement));
    }

    /**
     * The app as a user finds it after the first run: the sample timetable in the engine's
     * directory, the server replacements serving the given data, the billing stand-in bound.
     */
    public static AppServer startAfterFirstRun(File serverData) throws IOException {
        final Application app = RuntimeEnvironment.getApplication();
        GlobalContext.get().getLocalDb().setFirstRunFinished(true);
        installSampleTimetable(app);
        bindBillingStandIn(app);
        return startServer(serverData);
    }

    public static AppServer startAfterFirstRun() throws IOException {
        return startAfterFirstRun(SERVER_DATA);
    }

    /**
     * The test's own call that puts it behind the licence check: the sample timetable gets a
     * licence valid for 30 days. The app's catalogue and version answers write the server
     * replacement's refused dates back, so a test gives it after they have arrived.
     */
    public static void giveLicence() {
        GlobalContext.get().getLicenseDb().setLicensesTo(ImmutableMap.of("pittsburgh", new DateMidnight().plusDays(30)), true, ImmutableList.of());
    }

    public static File installSampleTimetable(Context context) throws IOException {
        final File target = new File(context.getDir("cg", Context.MODE_PRIVATE), SAMPLE_TIMETABLE.getName());
        Files.copy(SAMPLE_TIMETABLE.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * Play's billing service is bound by package com.android.vending; the host resolves that bind
     * to the stand-in.
     */
    public static void bindBillingStandIn(Application app) {
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        final ComponentName cn = new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
        shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(intent.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn,
                Robolectric.setupService(InAppBillingServiceStandIn.class).onBind(intent));
    }

    /**
     * The texts a person sees on the screen, in layout order.
     */
    public static List<String> visibleTexts(View view) {
        final List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
            texts.add(((TextView)view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup)view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Fails unless the last row of rows (a view group of rows, or a list whose last item has been
     * scrolled to) is on the activity's screen: wholly inside the window and its parents, and
     * drawn, so the screen drawn with the row differs from the screen drawn without it in the
     * row's upper half and in its lower half (nothing drawn later covers it).
     */
    public static void assertLastRowOnScreen(Activity activity, ViewGroup rows) {
        if (rows instanceof AdapterView && ((AdapterView<?>)rows).getLastVisiblePosition() != ((AdapterView<?>)rows).getCount() - 1) {
            fail("last item of " + ((AdapterView<?>)rows).getCount() + " not laid out, last visible is " + ((AdapterView<?>)rows).getLastVisiblePosition());
        }
        final View row = rows.getChildAt(rows.getChildCount() - 1);
        final Rect visible = new Rect();
        if (row == null || !row.isShown() || !row.getGlobalVisibleRect(visible) || visible.height() != row.getHeight() || visible.width() != row.getWidth()) {
            fail("last row not wholly inside the screen: " + visible);
        }
        final View root = activity.getWindow().getDecorView();
        final Bitmap with = draw(root);
        row.setVisibility(View.INVISIBLE);
        final Bitmap without = draw(root);
        row.setVisibility(View.VISIBLE);
        final int middle = visible.centerY();
        if (!differ(with, without, new Rect(visible.left, visible.top, visible.right, middle))
                || !differ(with, without, new Rect(visible.left, middle, visible.right, visible.bottom))) {
            fail("last row covered on the drawn screen: " + visible);
        }
    }

    /** The window drawn once, as a frame is. */
    public static Bitmap draw(View root) {
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean differ(Bitmap a, Bitmap b, Rect area) {
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The next start of the service cls, skipping the other started (and bound) services before it.
     */
    public static Intent nextStartedService(Application app, Class<?> cls) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        fail(cls.getSimpleName() + " not started");
        return null;
    }

    /**
     * Puts the device on wifi (connected, validated, unmetered) and gives this test's application
     * its own WorkManager: WorkManager and its constraint trackers are process singletons, which
     * would still belong to an earlier test's application and read its network.
     */
    public static void startWorkManagerOnWifi(Application app) {
        final ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        Trackers.setInstance(null);
        WorkManager.getInstance(app);
    }

    /**
     * Runs the main looper, its clock moving on with the wall clock, until the condition holds;
     * tasks finish on worker threads and post their results there.
     */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
