/*
 * Tests the location flow a locator message starts. Robolectric's location manager supplies GPS
 * fixes, the activity sends them to the given locator URL on the harness's stub site, and the page
 * is told each time through a paceofplay event evaluated in the WebView. The tests count
 * registered update listeners to see whether the activity is still listening after the site's
 * answer, a failed send, a bare locator message, bad options or disabled providers.
 */
package com.obdevo.android.v6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationUITest extends StandInHarness {
  /**
   * Shadow of the app's LocationManager, used both to feed fixes and to count the listeners the
   * activity has registered.
   */
  private ShadowLocationManager gps;

  @Before
  public void start() {
    // Taken before launch, so the activity gets this same LocationManager.
    LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    gps = shadowOf(lm);
    launch(BGActivity.class, new Intent(Intent.ACTION_MAIN));
    webView.loadUrl(stub.url() + "/site/round.htm");
  }

  /** The next fix comes after mintime. */
  private static Location later(double lat, double lon) {
    // Moves the main looper on by two seconds, so the new fix falls outside the 1000 ms mintime
    // the tests request.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    return fix(lat, lon);
  }

  private static Location fix(double lat, double lon) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    // 4.5 is under the accuracy limit of 8, and the page shows it with two decimals as 4.50.
    location.setAccuracy(4.5f);
    location.setTime(System.currentTimeMillis());
    // Wall-clock and elapsed times both come from now, so each fix looks current.
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return location;
  }

  /** What the page was last told, once it differs from before or after five seconds. */
  private String awaitPage(final String before) throws Exception {
    // String.valueOf turns a null into "null", so a first call with no earlier script still
    // compares; await keeps idling the UI thread while the send runs in the background.
    await(5, () -> !String.valueOf(before).equals(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript())));
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  private void locate(String url) {
    // The accuracy limit goes as the string "8", which the page later shows as 8.00.
    send("locator/" + Uri.encode("{\"url\":\"" + url + "\",\"timeout\":600,\"mintime\":1000,\"accuracylimit\":\"8\"}"));
  }

  @Test
  public void fixesArePostedUntilTheSiteSaysStop() throws Exception {
    gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    gps.simulateLocation(fix(43.5, -79.25));
    locate("locator?stop=3");
    String page = awaitPage(null);
    assertEquals("javascript:$(document).trigger(\"paceofplay\", {\"fixes\":1,"
        + "\"last\":{\"lat\":\"43.5\",\"lon\":\"-79.25\",\"accuracy\":\"4.50\",\"accuracylimit\":\"8.00\"}})", page);
    // Exactly one listener is registered while the locator runs.
    assertEquals(1, gps.getLocationUpdateListeners().size());
    gps.simulateLocation(later(43.6, -79.3));
    page = awaitPage(page);
    assertTrue(page.contains("{\"fixes\":2,\"last\":{\"lat\":\"43.6\""));
    gps.simulateLocation(later(43.7, -79.3));
    // After the third fix the listener is removed, and the page's last event is still the second
    // one.
    await(5, () -> gps.getLocationUpdateListeners().isEmpty());
    assertTrue(gps.getLocationUpdateListeners().isEmpty());
    assertEquals(page, shadowOf(webView).getLastEvaluatedJavascript());
  }

  @Test
  public void bareLocatorStopsAndAnUnreachableSiteLeavesThePage() throws Exception {
    gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    gps.simulateLocation(fix(43.5, -79.25));
    String closed = stub.url() + "/site/locator";
    // The stub is stopped first, so sending the fix fails.
    stub.stop();
    locate(closed);
    // A failed send never reaches the page, yet the listener stays registered until the bare
    // locator message removes it.
    assertNull(awaitPage(null));
    assertEquals(1, gps.getLocationUpdateListeners().size());
    send("locator");
    assertTrue(gps.getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void aNonNumericOptionIsAParseError() {
    gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // The batch is still consumed with an option that is not a number, and one listener is
    // registered even so.
    assertTrue(send("locator/" + Uri.encode("{\"mindistance\":\"near\"}")));
    assertEquals(1, gps.getLocationUpdateListeners().size());
  }

  @Test
  public void locationOffOffersTheSettings() {
    gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    locate("locator");
    // With both providers off, no listener is registered and a dialog offers the location
    // settings, which open for a result under LocationUI's request code.
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(alert.isShowing());
    alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
    assertEquals(LocationUI.LOCATION_SETTINGS_ACTIVITY_REQUEST_CODE, settings.requestCode);
    assertTrue(gps.getLocationUpdateListeners().isEmpty());
  }
}
