/*
 * Helpers that play the edge-panel host, statically imported by EdgeFeedsTest, plus a runnable
 * example that uses them. Setup goes into the default preferences (the weather URL) and into
 * Robolectric's LocationManager shadow (the fix). update and show build the broadcasts that the
 * stub SlookCocktailProvider turns into onUpdate and onVisibilityChanged calls, and send waits
 * until the work they start has finished. panel inflates the RemoteViews the provider stored in
 * the stub SlookCocktailManager, and text, icon and tap read that view back. A panel must have
 * been updated before panel() is called, because getCocktail returns null for an id it never
 * received.
 */
package gr.pelsavia.development.weatherfeedforgalaxyedge;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailProvider;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weather.WeatherServer;

/**
 * Plays the edge-panel host on Robolectric: shows panel 1 twice and prints what it shows.
 * Options: -Dlat= -Dlon= (no fix without them), -Dpermission=denied, -Dweather=URL.
 */
@RunWith(RobolectricTestRunner.class)
public class EdgePanelExample {

    /**
     * The panel id that both run and the tests use.
     */
    static final int PANEL = 1;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer server = WeatherServer.start(0);
        // The weather system property replaces the local server's URL, for example to point at a
        // URL that fails.
        setWeatherServer(app, System.getProperty("weather", url(server)));
        if (System.getProperty("lat") != null) {
            // lon must be set whenever lat is; otherwise parseDouble gets null and throws.
            setLocation(app, Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")));
        }
        if (!"denied".equals(System.getProperty("permission"))) {
            // Any value other than denied, including none, grants the fine permission.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // A single update comes before both shows. After a successful first show, the second falls
        // inside the 30-minute wait, which EdgeFeedsTest expects to fetch nothing.
        update(PANEL);
        for (int showing = 1; showing <= 2; showing++) {
            show(PANEL);
            View panel = panel(app, PANEL);
            Intent tap = tap(app, panel);
            System.out.println("Showing " + showing + ": the panel shows \"" + text(panel) + "\" with " + icon(app, panel)
                    + "; a tap on the text opens " + (tap == null ? "nothing" : tap));
        }
        server.stop(0);
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void setWeatherServer(Context context, String url) {
        // apply updates the in-memory preferences at once, so the receiver sees the value in the
        // same process before the disk write ends.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("WEATHER_SERVER", url).apply();
    }

    static void setLocation(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The current time makes this fix the newest, so the stub location service picks it over
        // older ones. A later call replaces the GPS fix.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    static void update(int... panels) throws Exception {
        // The varargs array becomes the id array that the stub provider hands to onUpdate.
        send(new Intent(SlookCocktailProvider.ACTION_UPDATE).putExtra(SlookCocktailProvider.EXTRA_COCKTAIL_IDS, panels));
    }

    static void show(int panel) throws Exception {
        send(new Intent(SlookCocktailProvider.ACTION_VISIBILITY_CHANGED)
                .putExtra(SlookCocktailProvider.EXTRA_COCKTAIL_ID, panel).putExtra(SlookCocktailProvider.EXTRA_VISIBILITY, 1));
    }

    /** Sends the host's broadcast and waits until the work it started, the weather request too, ends. */
    private static void send(Intent intent) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // This first idle runs the receiver, which may queue background work on AsyncTask's serial
        // executor.
        shadowOf(Looper.getMainLooper()).idle();
        FutureTask<Void> backgroundDone = new FutureTask<>(() -> null);
        // The serial executor runs tasks one at a time in order, so this empty task completes only
        // after everything queued before it. get therefore waits for that work, or throws a
        // TimeoutException after 30 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(backgroundDone);
        backgroundDone.get(30, TimeUnit.SECONDS);
        // This second idle runs what the background work posted back to the main thread, such as
        // onPostExecute, and the panel update that follows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View panel(Context context, int panel) {
        // The stored views are inflated under a fresh FrameLayout. A panel with no stored views
        // gives null here, and the apply call then throws.
        return SlookCocktailManager.getInstance(context).getCocktail(panel).apply(context, new FrameLayout(context));
    }

    static String text(View panel) {
        return ((TextView) panel.findViewById(R.id.text)).getText().toString();
    }

    static String icon(Context context, View panel) {
        ImageView imageView = panel.findViewById(R.id.imageView);
        // null means no drawable is set. Otherwise the shadow gives the drawable's resource id,
        // which is turned into its entry name, such as icon_na.
        return imageView.getDrawable() == null ? null
                : context.getResources().getResourceEntryName(shadowOf(imageView.getDrawable()).getCreatedFromResId());
    }

    static Intent tap(Application app, View panel) {
        // performClick fires any click intent set on the text. getNextStartedActivity removes and
        // returns the next started activity, or null when there is none.
        panel.findViewById(R.id.text).performClick();
        return shadowOf(app).getNextStartedActivity();
    }
}
