/*
 * Robolectric tests that drive the edge-panel provider through the host broadcasts built by
 * EdgePanelExample and check what it leaves behind. That means the rendered panel's text, icon and
 * tap, the TIME_OF_REFRESH stamp in the default preferences, and the messages logged under the
 * WeatherEdge tag. Each test gets its own WeatherServer on a free port, and its URL is stored as
 * WEATHER_SERVER before the test body runs. Each test sends update before show, because update is
 * what installs the panel layout that show redraws and panel() reads back.
 */
package gr.pelsavia.development.weatherfeedforgalaxyedge;

import static gr.pelsavia.development.weatherfeedforgalaxyedge.EdgePanelExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class EdgeFeedsTest {

    /**
     * The default preferences here are the same store the code under test reads, so values written
     * through this field steer the provider directly.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private HttpServer server;

    @Before
    public void startWeatherServer() throws Exception {
        // Port 0 lets the system pick a free port, so several runs never clash on a fixed one.
        server = WeatherServer.start(0);
        setWeatherServer(app, url(server));
    }

    @After
    public void stopWeatherServer() {
        server.stop(0);
    }

    /**
     * Only the coarse permission is granted, so these tests also show that the provider accepts
     * coarse location.
     */
    private void grantAndLocate() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        setLocation(app, 37.98, 23.73);
    }

    private long refreshTime() {
        // -1 as the default tells an absent key apart from the 0 that update writes.
        return preferences.getLong("TIME_OF_REFRESH", -1);
    }

    private List<String> log() {
        // Only the message texts are kept, in the order they were logged, so tests can compare
        // whole sequences.
        return ShadowLog.getLogsForTag("WeatherEdge").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void updateResetsRefreshTimeAndShowsTheLayoutOnEveryPanel() throws Exception {
        // Seeding 5 first means the later 0 can only come from update having reset the value.
        preferences.edit().putLong("TIME_OF_REFRESH", 5L).apply();
        update(11, 12);
        assertEquals(0, refreshTime());
        // Each id in the update broadcast must get the layout, not just the first one.
        for (int panel : new int[]{11, 12}) {
            assertEquals(R.layout.feeds_panel_layout, SlookCocktailManager.getInstance(app).getCocktail(panel).getLayoutId());
        }
    }

    @Test
    public void shownWhenDueShowsTheWeatherAtTheLocation() throws Exception {
        grantAndLocate();
        update(PANEL);
        show(PANEL);
        View panel = panel(app, PANEL);
        // The expected text is a temperature with one decimal, °C, the condition word, and the
        // server's place name built from the coordinates to two decimals. Five spaces and a
        // parenthesised weekday, day, month, year and hh:mm time follow.
        assertTrue(text(panel), text(panel).matches(
                "-?\\d+\\.\\d°C and \\w+ in 37\\.98N 23\\.73E     \\(\\w{3}, \\d+ \\w{3} \\d{4} \\d\\d:\\d\\d\\)"));
        assertTrue(icon(app, panel).matches("icon_\\d\\d[dn]"));
        // After a successful fetch the text has no click action, so no activity starts.
        assertNull(tap(app, panel));
        // A successful refresh replaces the 0 from update with a positive time stamp.
        assertTrue(refreshTime() > 0);
        // Due again: the same receiver's client connects again.
        update(PANEL);
        // The fix changes only after update, so the new place in the text proves the location is
        // read again at show time.
        setLocation(app, 48.86, 2.35);
        show(PANEL);
        assertTrue(text(panel(app, PANEL)).contains(" in 48.86N 2.35E "));
    }

    @Test
    public void shownAgainWithin30MinutesFetchesNothing() throws Exception {
        update(PANEL);
        // 61.5 seconds left: the clock runs, so half a second of slack.
        preferences.edit().putLong("TIME_OF_REFRESH", System.currentTimeMillis() - (28 * 60 + 58) * 1000 - 500).apply();
        show(PANEL);
        // Exactly two messages are expected, one from update and one from show, so any fetch
        // attempt would add a line and fail the test.
        assertEquals(List.of("onUpdate called!! Reseting counter",
                "Too soon to refresh, try again in 1 minute and 1 second"), log());
    }

    @Test
    public void shownWithoutPermissionAsksForItAndTheTapOpensTheAppSettings() throws Exception {
        // A fix exists but no permission is granted, so the permission branch is what gets tested.
        setLocation(app, 37.98, 23.73);
        update(PANEL);
        show(PANEL);
        View panel = panel(app, PANEL);
        assertEquals(app.getString(R.string.location_permissions_message), text(panel));
        assertEquals("transparent", icon(app, panel));
        // The tap opens this app's details page in the system settings, where the user can grant
        // the permission.
        Intent settings = tap(app, panel);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void failedRequestShowsTheFailureAndKeepsTheRefreshDue() throws Exception {
        grantAndLocate();
        update(PANEL);
        // A server that has been started and then stopped leaves a local URL with nothing
        // listening, which makes the connection fail.
        HttpServer stopped = WeatherServer.start(0);
        stopped.stop(0);
        // A status other than 200 or 201, then a server that is not reachable.
        for (String failing : new String[]{url(server) + "/missing", url(stopped)}) {
            setWeatherServer(app, failing);
            show(PANEL);
            View panel = panel(app, PANEL);
            assertEquals("Failed to refresh weather. Retry again later.", text(panel));
            assertEquals("icon_na", icon(app, panel));
            // The stamp stays 0 after a failure, so the next show tries again at once.
            assertEquals(0, refreshTime());
        }
    }

    @Test
    public void shownWithoutLocationFixLeavesThePanelAsItIs() throws Exception {
        // The permission is granted, but no fix is set, so the stub location service finds no
        // location and returns null.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        update(PANEL);
        // The exact RemoteViews object is captured so that assertSame can prove show never called
        // updateCocktail.
        RemoteViews shown = SlookCocktailManager.getInstance(app).getCocktail(PANEL);
        show(PANEL);
        assertSame(shown, SlookCocktailManager.getInstance(app).getCocktail(PANEL));
        assertEquals("Location is null", log().get(log().size() - 1));
        assertEquals(0, refreshTime());
    }

    @Test
    public void missingFieldLeavesItsPartEmptyAndAnUnknownIconShowsNa() throws Exception {
        grantAndLocate();
        // The canned answer has no main.temp and an icon code with no matching drawable. It is
        // served from the same server, under a base path the provider extends with
        // /data/2.5/weather.
        server.createContext("/canned/data/2.5/weather", exchange -> {
            byte[] body = "{\"weather\":[{\"main\":\"Rain\",\"icon\":\"99x\"}],\"name\":\"Athens\",\"dt\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        setWeatherServer(app, url(server) + "/canned");
        update(PANEL);
        show(PANEL);
        View panel = panel(app, PANEL);
        // The missing temperature leaves nothing before °C, and the place comes from the name
        // field.
        assertTrue(text(panel), text(panel).startsWith("°C and Rain in Athens     ("));
        assertEquals("icon_na", icon(app, panel));
    }
}
