package com.obdevo.android.v6;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import java.net.URI;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles "locator" script messages: posts this device's GPS fixes to a server URL taken from the
 * page and hands each server reply back to the page.
 */
public class LocationUI implements BGUI {

    private boolean isGPSEnabled = false;

    // flag for network status
    private boolean isNetworkEnabled = false;

    // The minimum distance to change Updates in meters
    private float minDistance = 0;

    // The minimum time between updates in milliseconds
    private long minTime = 5 * 60 * 1000; // 5 minutes

    // Declaring a Location Manager
    private LocationManager locationManager;

    // Declaring a Location
    private Location location;

    /**
     * Request code passed with the location settings intent, so the activity result for that
     * screen can be recognised.
     */
    public static final int LOCATION_SETTINGS_ACTIVITY_REQUEST_CODE = 186926046;

    // The activity used to open the location settings screen
    private final Activity act;

    // The view in which we will display the response (the request also includes javascript that displays it)
    private WebView myView = null;

    // The url to which we will post our location data
    private String url;

    // Milliseconds from the epoch after which location updates are no longer sent
    private long deadline;

    // Milliseconds after the tee time which to stop making requests
    private long timeout;

    // Milliseconds from the epoch after which we might start making requests
    private long startTime = 0;

    // The maximum allowed distance uncertainty in meters
    private float max_distance_tolerance = 5.0f;

    /**
     * Constructor
     * 
     * @param act
     */
    LocationUI(Activity act) {
        this.act = act;
    }

    /**
     * Implementation of BGUI
     * 
     * @param myView
     *            - The calling WebView
     * @param request
     *            - The request string following the obdevo: scheme
     * @return true - if this request is handled.
     */
    @Override
    public boolean handleScriptMessage(WebView myView, String request) {

        // locator?
        if (request.equals("locator")) {

            // A bare "locator" with no options stops any updates already requested; it is still
            // reported as handled.
            stopLocationUpdates();
            return true;
        }

        if (!request.startsWith("locator/"))
            return false;

        // The rest of the request is a URI-encoded JSON object of options, decoded before parsing.
        String uri = request.substring("locator/".length());

        // Save this for later when we have a callback to post.
        this.myView = myView;

        // Request our next update in a bit...
        Handler h = new Handler();

        // 1.	Find out which location services are enabled
        this.locationManager = (LocationManager) this.myView.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // getting GPS status
        this.isGPSEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        this.isNetworkEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!this.isGPSEnabled && !this.isNetworkEnabled)
            showAlert();

        // 2.	Figure out our options...
        if (this.isGPSEnabled || this.isNetworkEnabled) {

            // Options are only read when a provider is enabled; otherwise earlier values, or the
            // defaults, stay in effect. A parse error, or a number that does not parse, logs and
            // keeps whatever options were read before it.
            try {

                JSONObject opts = new JSONObject(Uri.decode(uri));
                if (opts.has("mintime")) {

                    // Values left from an earlier request persist, since absent keys leave the
                    // fields unchanged.
                    minTime = opts.getLong("mintime"); // milliseconds
                }

                if (opts.has("mindistance")) {

                    // Read as a string and parsed; a non-numeric value throws
                    // NumberFormatException, caught below.
                    minDistance = Float.valueOf(opts.getString("mindistance")); // meters
                }

                if (opts.has("url")) {

                    String path = opts.getString("url");
                    try {

                        // The url option may be relative; it is resolved against the page
                        // currently shown. If resolution fails, the previous url is kept.
                        URI current = new URI(this.myView.getUrl());
                        URI resolved = current.resolve(path);
                        this.url = resolved.toASCIIString();

                    } catch (Exception x) {
                        Log.e("ObdeVo", "handleScriptMessage: " + x.getMessage());
                    }
                }

                if (opts.has("timeout")) {

                    // Given in seconds and stored in milliseconds, e.g. 7200 becomes 7,200,000.
                    // Without this key the timeout stays 0, so the deadline equals the start time
                    // and the first update stops at once.
                    timeout = opts.getLong("timeout") * 1000;
                }

                if (opts.has("accuracylimit")) {

                    max_distance_tolerance = Float.valueOf(opts.getString("accuracylimit")); // meters
                }

                if (opts.has("teetime")) {

                    // Milliseconds from the epoch; a time in the future delays the first request
                    // until then.
                    startTime = opts.getLong("teetime");
                }

            } catch (JSONException | NumberFormatException x) {

                Log.e("ObdeVo", "locator: " + x.getMessage());
            }
        }

        // 3.	Start sending our location to the server...
        {
            // Runs on the thread that created the Handler, which needs a Looper there. Only the
            // GPS provider is requested, even when only network location is enabled.
            Runnable locate = new Runnable() {
                @Override
                public void run() {

                    // Try and get a position from the gps (provided it is enabled)
                    if (isGPSEnabled) {

                        // if GPS Enabled get lat/long using GPS Services
                        deadline = System.currentTimeMillis() + timeout; // When it's time to give up...
                        // The deadline is reset each time this runs, counting the timeout from the
                        // actual start, not from the request.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
                        if (locationManager != null)
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }

                    // Sends the cached fix at once rather than waiting for the first listener
                    // callback, which may take up to minTime.
                    if (location != null)
                        updateLocation(location);
                }
            };
            // A tee time in the past, or 0, starts straight away.
            boolean delay = startTime > 0 && startTime > System.currentTimeMillis();
            boolean post_result = delay ? h.postDelayed(locate, startTime - System.currentTimeMillis()) : h.post(locate);
            if (!post_result)
                Log.e("ObdeVo", "handler: failed");
        }
        return true;
    }

    /**
     * Send the location to the server
     * 
     * @param loc
     */
    private void updateLocation(final Location loc) {

        // Past the deadline the listener is removed and nothing is posted, so the update that
        // crosses the deadline is dropped.
        if (System.currentTimeMillis() > this.deadline) {

            // Time's up! Stop making requests!
            stopLocationUpdates();
            return;
        }
        // Accuracy figures go out with two decimals, e.g. 4.5 becomes "4.50".
        DecimalFormat fmt = new DecimalFormat("#0.00");
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        float accuracy = loc.getAccuracy();

        JSONObject response = new JSONObject();
        try {
            response.put("lat", String.valueOf(lat));
            response.put("lon", String.valueOf(lon));
            response.put("accuracy", fmt.format(accuracy));
            response.put("accuracylimit", fmt.format(this.max_distance_tolerance));
        } catch (JSONException e) {
            Log.e("ObdeVo", "location: " + e.getMessage());
            return;
        }

        new JsonRequestTask(this.url, true) {

            @Override
            protected void onPostExecute(JSONObject json) {

                if (json == null) {
                    Exception x = getException();
                    Log.e("ObdeVo", "postresponse: " + (x == null ? "no response" : x.getMessage()));
                } else {
                    try {
                        JSONObject locator = json.has("locator") ? json.getJSONObject("locator") : null;
                        // A reply holding an empty "locator" object tells the client to stop; any
                        // other reply is passed to the page as a "paceofplay" event.
                        if (locator != null && locator.length() == 0)
                            stopLocationUpdates();
                        else {
                            String script = String.format("javascript:$(document).trigger(\"paceofplay\", %s)", json.toString());
                            // evaluateJavascript exists from KITKAT; older releases run the script
                            // through a javascript: URL.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                myView.evaluateJavascript(script, null);
                            else
                                myView.loadUrl(script);
                        }

                    } catch (Exception e) {
                        Log.e("ObdeVo", "onPostExecute: " + e.getMessage());
                    }
                }
            }
        }.execute(JsonRequestTask.param(response));
    }

    /**
     * This can be called by the onCreate of any activity to do any required Location UI initialization.
     * 
     * @param brow
     *            - The WebView to which we might display something
     */
    @Override
    public void init(WebView brow) {

        // Here we can do any app launch stuff?
    }

    /**
     * This should be called if our location has been identified as invalid by Android
     */
    private void showAlert() {

        // Uses the WebView saved by handleScriptMessage, so it must not run before a locator
        // request has set it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.myView.getContext());

        dialog.setTitle("Enable Location").setMessage("Your Locations Settings is set to 'Off'.\nPlease Enable Location to " + "use this app")
                .setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        act.startActivityForResult(intent, LOCATION_SETTINGS_ACTIVITY_REQUEST_CODE);
                    }
                });

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // (nothing)
            }
        });

        dialog.show();
    }

    /**
     * Stop using GPS listener Calling this function will stop using GPS in your app
     */
    private void stopLocationUpdates() {

        // Null until the first locator request has fetched the manager.
        if (locationManager != null) {

            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Define the Listener We want it called for all location messages
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location loc) {

            updateLocation(loc);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
}
