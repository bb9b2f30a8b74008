/*
 * Tests the promotion list screen against a PromotionServer that serves a JSON file written to a
 * temporary folder. open() points Utils.MAIN_URL at the server and builds the activity. The reply
 * is handled off the main thread, so waitFor() sleeps and idles the looper until a condition
 * holds. The tests cover list contents, opening a store page with a web fallback, an empty list,
 * an unreachable server, and exit on a double back press.
 */
package cameraapp.fisheyecamera.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cameraapp.fisheyecamera.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.PromotionServer;

@RunWith(RobolectricTestRunner.class)
public class AdViewActivityTest {
    /**
     * Files created here are deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PromotionServer server;
    private AdViewActivity activity;
    private ListView list;

    @After
    public void stopServer() {
        // server is null when a test never started one, as in the unreachable-server case.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds one JSON entry. Name and link are inserted without escaping, so they must not contain
     * quotes or backslashes.
     */
    private static String entry(String name, String link) {
        return "{\"app_id\":\"1\",\"name\":\"" + name + "\",\"link\":\"" + link + "\",\"desc\":\"d\",\"image\":\"\"}";
    }

    /**
     * Wraps the entries in an "AdActivity" array and starts the server on port 0, which picks any
     * free port. Returns the URL it listens on.
     */
    private String serve(String entries) throws Exception {
        File data = tmp.newFile("promotion.json");
        Files.write(data.toPath(), ("{\"AdActivity\":[" + entries + "]}").getBytes(StandardCharsets.UTF_8));
        server = PromotionServer.start(data.getPath(), 0);
        return server.url;
    }

    private void open(String url) {
        // Set before the activity is built, so its request goes to this server.
        Utils.MAIN_URL = url;
        activity = Robolectric.buildActivity(AdViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdViewActivity.class)).setup().get();
        list = activity.findViewById(R.id.lstplaystorelist);
    }

    // The reply comes on async-http's own thread and is posted to the main looper.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1200 rounds of a 25 ms sleep and a 20 ms looper idle, about 30 s of sleep in all.
        // The condition is then asserted, so a timeout fails the test.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowMainLooper().idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void showsOtherAppsAndOpensTheirStorePage() throws Exception {
        // The second entry carries the app's own package.
        open(serve(entry("Sketch Maker", "com.example.sketch") + "," + entry("Itself", "cameraapp.fisheyecamera")));
        waitFor(() -> list.getCount() > 1 && list.getChildCount() > 1);
        // One row exists even with no data, as the unreachable-server test shows with a count of
        // 1. Sketch Maker adds the second row, and the app's own entry adds none.
        assertEquals(2, list.getCount());
        View row = list.getChildAt(1);
        assertEquals("Sketch Maker", ((TextView) row.findViewById(R.id.txtname)).getText().toString());
        assertEquals("Get it on Google Play", ((TextView) row.findViewById(R.id.txtdescription)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.imgimage)).getDrawable());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.admobadView).getVisibility());

        row.performClick();
        assertEquals(Uri.parse("market://details?id=com.example.sketch"),
                shadowOf(activity).getNextStartedActivity().getData());

        // No store app: the web page opens instead.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.example.sketch");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        row.performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void emptyListClosesTheScreen() throws Exception {
        open(serve(entry("Itself", "cameraapp.fisheyecamera")));
        // The only entry is the app itself, so no entry row is shown and the screen finishes.
        waitFor(() -> activity.isFinishing());
    }

    @Test
    public void serverNotAnsweringLeavesListEmpty() throws Exception {
        int port;
        // Binds a free loopback port and closes the socket at once, so nothing listens there and
        // the request fails.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        open("http://127.0.0.1:" + port + "/");
        // Waits until a log line starting with "throwable" shows that the failure was handled.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("throwable")));
        assertEquals(1, list.getCount());
        assertFalse(activity.isFinishing());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.admobadView).getVisibility());
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() throws Exception {
        open(serve(entry("Sketch Maker", "com.example.sketch")));
        // The first press only shows the toast.
        activity.onBackPressed();
        assertEquals("Tap Again to exit", ShadowToast.getTextOfLatestToast());
        // After 3.1 s the three-second window has passed, so the next press counts as a first
        // press again. The press straight after it closes the screen.
        shadowMainLooper().idleFor(Duration.ofMillis(3100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
