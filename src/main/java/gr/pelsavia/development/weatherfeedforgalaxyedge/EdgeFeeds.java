/*
 * Shows the current weather on an edge panel for the device's last known location, and limits
 * fetches with a timestamp kept in the default shared preferences. When the panel becomes visible
 * and the refresh interval has passed, it connects a Google API client. On connection it either
 * shows a prompt linking to this app's settings page, if no location permission is granted, or
 * reads the last location and starts a background task that downloads JSON from the weather
 * server. The task turns the result into an icon and a summary line and pushes them to every panel
 * instance of this provider.
 */
package gr.pelsavia.development.weatherfeedforgalaxyedge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class EdgeFeeds extends SlookCocktailProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set in onVisibilityChanged before the client is built; onConnected, the weather task and the
     * parsing helpers all read it, so they rely on a visibility-triggered refresh having stored it
     * first.
     */
    Context context;
    /**
     * Built lazily on the first refresh and reused afterwards; onConnected disconnects it again
     * after each read.
     */
    GoogleApiClient mGoogleApiClient;

    /**
     * Minimum gap in milliseconds (1,800,000) between successful refreshes, measured from the
     * stored TIME_OF_REFRESH.
     */
    private static final long REFRESH_INTERVAL = 1000 * 60 * 30; // 30 minutes

    @Override
    public void onUpdate(final Context context, final SlookCocktailManager cocktailManager, final int[] cocktailIds) {
        Log.i("WeatherEdge", "onUpdate called!! Reseting counter");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Storing 0 marks the data as stale, so the next time the panel becomes visible the
        // interval check passes and a fetch starts.
        sharedPref.edit().putLong("TIME_OF_REFRESH", 0L).apply();

        // The layout is pushed with no text or icon set, to every panel id passed in.
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.feeds_panel_layout);
        for (final int cocktailId : cocktailIds) {
            cocktailManager.updateCocktail(cocktailId, remoteViews);
        }
    }

    @Override
    public void onVisibilityChanged(Context context, int thisCocktail, int visibility) {
        // 1: panel became visible
        if (visibility == 1) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            long lastRefreshTime = sharedPref.getLong("TIME_OF_REFRESH", 0L);

            // A fetch is allowed only once the current time exceeds the last refresh plus
            // 1,800,000 ms; a stored 0 therefore forces a fetch.
            long refreshTimeWithInterval = lastRefreshTime + REFRESH_INTERVAL;
            if (refreshTimeWithInterval < System.currentTimeMillis()) {
                // The context is stored before the client is built, because the builder and the
                // later callbacks use it.
                this.context = context;
                getGoogleAPIClient();
                mGoogleApiClient.connect();
            } else { // Didnt refresh weather
                String seconds_txt = "seconds";
                String minutes_txt = "minutes";
                // Remaining wait in milliseconds. For example, 125,000 ms left gives seconds = 125
                // % 60 = 5 and minutes = 125,000 / 60,000 = 2.
                long seconds_to_refresh = refreshTimeWithInterval - System.currentTimeMillis();

                int seconds = (int) (seconds_to_refresh / 1000 % 60);
                int minutes = (int) ((seconds_to_refresh / (1000*60)) % 60);

                // The singular word is used only for exactly one unit.
                if (seconds == 1) {
                    seconds_txt = "second";
                }
                if (minutes == 1) {
                    minutes_txt = "minute";
                }

                Log.i("WeatherEdge", "Too soon to refresh, try again in " + minutes + " " + minutes_txt + " and " + seconds + " " + seconds_txt);
            }
        }
    }

    private void getGoogleAPIClient(){

        // The null check reuses one client across refreshes; this object is registered as both its
        // connection and its failure callback.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i("WeatherEdge", "API Connected");

        // The prompt branch runs only when neither fine nor coarse location is granted; either one
        // is enough to read the last location.
        if ((ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

            Log.i("WeatherEdge", "Permissions required");

            SlookCocktailManager cocktailManager = SlookCocktailManager.getInstance(context);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.feeds_panel_layout);
            int [] cocktailIds = cocktailManager.getCocktailIds(new ComponentName(context, EdgeFeeds.class));
            String message = context.getString(R.string.location_permissions_message);
            remoteViews.setTextViewText(R.id.text, message);
            // A transparent image clears any weather icon left from an earlier refresh.
            remoteViews.setImageViewResource(R.id.imageView, android.R.color.transparent);

            // This intent opens the system details page for this app, where location permission
            // can be granted. It starts a new task because it is launched from the panel rather
            // than from an activity; the other two flags keep the settings screen out of history
            // and recents.
            Intent launchIntent = new Intent();
            launchIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            launchIntent.addCategory("android.intent.category.DEFAULT");
            launchIntent.setData(Uri.parse("package:" + context.getPackageName()));
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // FLAG_UPDATE_CURRENT reuses a matching pending intent with request code 0 and
            // replaces its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.text, pendingIntent);

            for (int cocktailId : cocktailIds) {
                cocktailManager.updateCocktail(cocktailId, remoteViews);
            }

        } else { //Permission granted
            // The last location can be null, for example when no fix is cached. Nothing is fetched
            // then, and TIME_OF_REFRESH stays unchanged, so the next show of the panel tries
            // again.
            @SuppressLint("MissingPermission") Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (lastLocation != null) {
                Log.i("WeatherEdge", "Refreshing weather");
                updateWeatherFields(lastLocation.getLatitude(), lastLocation.getLongitude());
            } else {
                Log.i("WeatherEdge", "Location is null");
            }
        }
        // Both branches end here, so each refresh makes a single connect and disconnect cycle.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    private void updateWeatherFields(double latitude, double longitude) {

        String unitMode = "metric";
        String apiID = "YOUR_OPENWEATHERMAP_APPID";

        String server = PreferenceManager.getDefaultSharedPreferences(context).getString("WEATHER_SERVER", "https://api.openweathermap.org");
        // The query is built by string concatenation with metric units, which gives Celsius to
        // match the °C label. The WEATHER_SERVER preference, when set, replaces the default base
        // address.
        String url = server + "/data/2.5/weather?lat=" + latitude + "&lon=" + longitude + "&units=" + unitMode + "&APPID=" + apiID;

        // The network call runs off the main thread; its result is applied in onPostExecute.
        new WeatherTask(url).execute();
    }

    /**
     * Returns a parsed object only for status 200 or 201. Any other status, any I/O failure or any
     * malformed body gives null, which onPostExecute shows as a failed refresh.
     */
    private JSONObject getJSON(String url) {
        HttpURLConnection c = null;
        try {
            URL u = new URL(url);
            c = (HttpURLConnection) u.openConnection();
            c.connect();
            int status = c.getResponseCode();

            switch (status) {
                case 200:
                case 201:
                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    br.close();
                    return new JSONObject(sb.toString());
            }

        } catch (Exception ex) {
            Log.e("getJSON", ex.toString());
        } finally {
            try {
                if (c != null) {
                    // Runs in the finally block on every path, including after the return inside
                    // the switch.
                    c.disconnect();
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    private class WeatherTask extends AsyncTask<Void, Void, JSONObject> {

        private String mUrl;

        private WeatherTask(String url) {
            mUrl = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Runs on the background thread; the parsing helpers are called later, on the main
            // thread.
            return getJSON(mUrl);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            SlookCocktailManager cocktailManager = SlookCocktailManager.getInstance(context);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.feeds_panel_layout);
            int [] cocktailIds = cocktailManager.getCocktailIds(new ComponentName(context, EdgeFeeds.class));

            if (jsonObject != null) {

                // getIconId returns 0 when no matching drawable exists or the field is missing, so
                // 0 selects the fallback icon.
                int weatherIconId = getIconId(jsonObject);
                if (weatherIconId != 0) {
                    remoteViews.setImageViewResource(R.id.imageView, weatherIconId);
                } else { //no icon found
                    remoteViews.setImageViewResource(R.id.imageView, R.drawable.icon_na);
                }

                // Joins temperature, condition, area name and the formatted observation time. A
                // field that fails to parse becomes an empty string rather than aborting the
                // update.
                String message = getTemperature(jsonObject) + "°C and " + getWeatherCondition(jsonObject) + " in " + getAreaName(jsonObject) + "     " + "(" + getTime(jsonObject) + ")";

                remoteViews.setTextViewText(R.id.text, message);
                Log.i("WeatherEdge", message);

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                // The timestamp is written only on success, so a failed fetch does not start the
                // 30-minute wait.
                sharedPref.edit().putLong("TIME_OF_REFRESH", System.currentTimeMillis()).apply();
            } else {
                remoteViews.setImageViewResource(R.id.imageView, R.drawable.icon_na);
                remoteViews.setTextViewText(R.id.text, "Failed to refresh weather. Retry again later.");
                Log.i("WeatherEdge", "Failed to refresh weather. Retry again later.");
            }
            // Clearing the click intent removes the settings link that the permission prompt may
            // have attached earlier.
            remoteViews.setOnClickPendingIntent(R.id.text, null);

            for (int cocktailId : cocktailIds) {
                cocktailManager.updateCocktail(cocktailId, remoteViews);
            }
            super.onPostExecute(jsonObject);

        }
    }

    private String getWeatherCondition(JSONObject jObject) {
        String condition = "";
        try {
            // Takes the "main" text of the first entry in the "weather" array.
            condition = jObject.getJSONArray("weather").getJSONObject(0).getString("main");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return condition;
    }

    private String getTemperature(JSONObject jObject) {
        String temp = "";
        try {
            // The temperature is read as text and then formatted to one decimal in the default
            // locale, for example 21.46 becomes "21.5".
            float temperature = Float.parseFloat(jObject.getJSONObject("main").getString("temp"));
            temp = String.format(Locale.getDefault(),"%.1f", temperature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return temp;
    }

    private String getAreaName(JSONObject jObject) {
        String areaName = "";
        try {
            areaName = jObject.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return areaName;
    }

    private int getIconId(JSONObject jObject) {
        Resources res = context.getResources();
        int iconId = 0;
        try {
            String iconName = jObject.getJSONArray("weather").getJSONObject(0).getString("icon");
            // The icon code is mapped to a drawable named "icon_" plus that code. getIdentifier
            // returns 0 when no such drawable exists, and any exception also leaves 0.
            iconId = res.getIdentifier("icon_"+iconName, "drawable", context.getPackageName());
        } catch (Exception ignored) {

        }
        return iconId;
    }

    private String getTime(JSONObject jObject) {
        String time = "";
        try {
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();

            // "dt" is in seconds since the epoch, so it is multiplied by 1000 for Date. It is then
            // formatted in the device's default time zone.
            Date currentDateTime = new Date(jObject.getLong("dt") * 1000);
            SimpleDateFormat dateFormatLocal = new SimpleDateFormat("EEE, d MMM yyyy HH:mm", Locale.getDefault());

            dateFormatLocal.setTimeZone(tz);

            time = dateFormatLocal.format(currentDateTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return time;
    }
}
