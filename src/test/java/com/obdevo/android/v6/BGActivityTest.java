/*
 * Checks BGActivity by playing the web page's part: each test starts from the launch in start(),
 * then sends obdevo: message batches or calls the WebView and Chrome clients directly, and
 * inspects the views, the URLs the WebView was asked to load and the intents the activity started.
 * Some tests relaunch through the harness, which replaces the activity, WebView and client fields,
 * so later checks apply to the new launch. The areas covered are the bridge and deep-link scripts,
 * link routing by scheme, the error page, JavaScript dialogs, geolocation, the drawer, navbar,
 * toolbar, title, status bar, host switching, the registration wizard and camera capture.
 */
package com.obdevo.android.v6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.Environment;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BGActivityTest extends ActivityHarness {
  /**
   * Compared exactly with the X-BG-User-Agent header sent on reload, so it has to match the string
   * the activity builds character for character.
   */
  private static final String UA = "Fairway ObdeVo App 6.0 for Android/35";

  @Before
  public void start() {
    launch(BGActivity.class, new Intent(Intent.ACTION_MAIN));
  }

  private View view(int id) {
    return activity.findViewById(id);
  }

  private String text(int id) {
    return ((TextView) view(id)).getText().toString();
  }

  /**
   * Gives the resource ID Robolectric recorded when the drawable was created, so buttons can be
   * compared against R.drawable constants instead of Drawable objects.
   */
  private int imageOf(int id) {
    return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
  }

  /**
   * The drawer slides open and shut with an animation, so this advances the main looper 20 ms at a
   * time for 50 steps, one second in total, calling computeScroll each step to push the slide to
   * its end before reading the state.
   */
  private boolean drawerOpen() {
    DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
    for (int i = 0; i < 50; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      drawer.computeScroll();
    }
    return drawer.isDrawerOpen(Gravity.LEFT);
  }

  @Test
  public void launchSetsUpTheWebViewAndAsksForTheBridge() {
    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    // The notification channel must exist straight after launch, before any message from the page.
    assertNotNull(nm.getNotificationChannel("bg.td"));
    assertEquals("ObdeVo", text(R.id.title));
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(webView.getSettings().getDomStorageEnabled());
    assertTrue(shadowOf(webView).getWebChromeClient() instanceof BGWebChromeClient);
    assertTrue(client instanceof BGWebViewClient);
    // The first load is a script that asks for obdevo:reload when the page has no BG.go bridge,
    // which is how a fresh launch reaches the home page.
    assertTrue(lastLoaded().contains("if(!window.BG||!window.BG.go)location='obdevo:reload'"));
  }

  @Test
  public void reloadLoadsHomeWithTheAppsUserAgent() {
    // send returns shouldOverrideUrlLoading's answer; true means the activity handled the obdevo:
    // link and the WebView does not navigate.
    assertTrue(send("reload"));
    assertEquals(HOME, lastLoaded());
    Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
    assertEquals(UA, headers.get("X-BG-User-Agent"));
  }

  @Test
  public void deepLinkGoesToBGDeepOrIsReplayedOnceAfterReload() {
    launch(BGActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("obdevo:course/12")));
    // The link path is written as a JSON string, which escapes its slash, and a page without
    // BG.deep falls back to a reload.
    assertTrue(lastLoaded().contains("if(window.BG&&window.BG.deep){BG.deep(\"course\\/12\");}else{location='obdevo:reload';}"));
    client.onPageFinished(webView, HOME);
    // After the reloaded page finishes, the kept link is replayed once, deferred with setTimeout.
    assertEquals("javascript:setTimeout(function(){BG.deep(\"course\\/12\");},1)", lastLoaded());
    client.onPageFinished(webView, HOME);
    // A second page finish no longer replays it, so the link is consumed by its first replay.
    assertFalse(lastLoaded().contains("BG.deep"));
    // The same link is not sent again on the next resume.
    controller.pause().resume();
    assertTrue(lastLoaded().contains("location='obdevo:reload'"));
    assertFalse(lastLoaded().contains("BG.deep"));
  }

  @Test
  public void pageLoadInjectsTheBridgeAndRunsEachInit() {
    String onload = "javascript:" + BGAndroidUtil.getTextResource(activity, R.raw.onload);
    // Checks the resource really holds the action queue, so the comparisons below are not between
    // two empty scripts.
    assertTrue(onload.contains("BG.nativeDo.actions"));
    client.onPageStarted(webView, HOME, null);
    assertEquals(onload, lastLoaded());
    // Clearing the record makes index 0 the first load triggered by onPageFinished, which shows
    // the bridge is injected again on finish, before the init call.
    loaded().clear();
    client.onPageFinished(webView, HOME);
    assertEquals(onload, loaded().get(0));
    // The last init call flags regurl support and asks the page for its menu.
    assertEquals("javascript:BG.supports=BG.supports||{};BG.supports.regurl=true;BG.nativeDo.menu()", lastLoaded());
  }

  @Test
  public void linksAreRoutedByScheme() {
    // Both messages arrive in one batch and the title ends as the second one, so a batch is
    // handled in order; the action queue is emptied once it is done.
    assertTrue(send("title/A", "title/B"));
    assertEquals("B", text(R.id.title));
    assertTrue(loaded().contains("javascript:BG.nativeDo.actions.length=0"));
    // about:blank is consumed without opening anything outside the app.
    assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // mailto and tel links are each wrapped in a chooser, around SENDTO and DIAL intents
    // respectively.
    assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:pro@fairway.com.example"));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
    Intent dial = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_DIAL, dial.getAction());

    // Both the home page and the registration URL stay in the WebView, before and after home has
    // started loading.
    assertFalse(client.shouldOverrideUrlLoading(webView, HOME));
    assertFalse(client.shouldOverrideUrlLoading(webView, "https://register.fairway.com.example/secure/join"));
    client.onPageStarted(webView, HOME, null);
    assertFalse(client.shouldOverrideUrlLoading(webView, HOME));
    assertNull(shadowOf(activity).getNextStartedActivity());

    String other = "https://news.example/story";
    // A link to any other host is consumed and handed to an outside ACTION_VIEW with the same URL.
    assertTrue(client.shouldOverrideUrlLoading(webView, other));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(other, view.getDataString());
  }

  @Test
  public void homeOnlyStaysWhileItIsTheLoadedPage() {
    client.onPageStarted(webView, "https://app.fairway.com.example/app/other.htm", null);
    // Once another page on the home host has started, a link to home no longer stays in the
    // WebView and goes out as a VIEW intent instead.
    assertTrue(client.shouldOverrideUrlLoading(webView, HOME));
    assertEquals(HOME, shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void networkErrorShowsTheFilledErrorPage() throws Exception {
    client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", HOME);
    // The error page is handed to the WebView as base64 data, so it is decoded before checking the
    // heading, the error text, the code in parentheses and the viewport meta tag.
    org.robolectric.shadows.ShadowWebView.LoadData data = shadowOf(webView).getLastLoadData();
    assertEquals("base64", data.encoding);
    String html = new String(Base64.decode(data.data, 0), "UTF-8");
    assertTrue(html.contains("<h1>" + activity.getString(R.string.net_error) + "</h1>"));
    assertTrue(html.contains("net::ERR_NAME_NOT_RESOLVED"));
    assertTrue(html.contains("(-2)"));
    assertTrue(html.contains("name='viewport'"));
  }

  /**
   * Records confirm() only; a result that was cancelled leaves confirmed null, which is how the
   * confirm test tells the two outcomes apart.
   */
  private static class Receiver implements JsResult.ResultReceiver {
    Boolean confirmed;

    @Override
    public void onJsResultComplete(JsResult result) {
      confirmed = true;
    }
  }

  @Test
  public void pageDialogsResolveTheirResult() {
    WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
    Receiver alert = new Receiver();
    // Returning true means the activity shows its own dialog and takes charge of resolving the
    // JsResult.
    assertTrue(chrome.onJsAlert(webView, HOME, "Saved", new JsResult(alert)));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Saved", shadowOf(dialog).getMessage());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(alert.confirmed);

    Receiver confirm = new Receiver();
    JsResult result = new JsResult(confirm);
    assertTrue(chrome.onJsConfirm(webView, HOME, "Delete?", result));
    // The negative button cancels the result and never confirms it.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertTrue(shadowOf(result).wasCancelled());
    assertNull(confirm.confirmed);

    JsResult dismissed = new JsResult(new Receiver());
    assertTrue(chrome.onJsAlert(webView, HOME, "Saved", dismissed));
    // Pressing back on an alert cancels its result instead of confirming it.
    ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
    idle();
    assertTrue(shadowOf(dismissed).wasCancelled());
  }

  @Test
  public void geolocationIsGrantedToTheHomeHostOnly() {
    WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
    final Boolean[] allowed = new Boolean[1];
    GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
      @Override
      public void invoke(String origin, boolean allow, boolean retain) {
        allowed[0] = allow;
      }
    };
    // The origin's host is matched case-insensitively.
    chrome.onGeolocationPermissionsShowPrompt("https://APP.fairway.com.example/", callback);
    assertTrue(allowed[0]);
    chrome.onGeolocationPermissionsShowPrompt("https://maps.example/", callback);
    assertFalse(allowed[0]);
    // A bare host without a scheme is still granted.
    chrome.onGeolocationPermissionsShowPrompt("app.fairway.com.example", callback);
    assertTrue(allowed[0]);
  }

  @Test
  public void drawerMenuListsItemsAndClicksThem() {
    send("menu/" + Uri.encode("[{\"id\":\"scores\",\"text\":\"Scores\"},{\"id\":\"news\",\"text\":\"News\"}]"));
    ListView list = (ListView) view(R.id.left_drawer);
    // The app's own row comes first, so two page items make three rows and the second item sits at
    // index 2.
    assertEquals(3, list.getAdapter().getCount());
    assertEquals("ObdeVo", list.getAdapter().getItem(0));
    assertEquals("News", list.getAdapter().getItem(2));
    // A bare menu message opens the drawer.
    send("menu");
    assertTrue(drawerOpen());
    shadowOf(list).performItemClick(2);
    // Tapping an item row clicks the page element with that id through jQuery, deferred with
    // setTimeout, and shuts the drawer.
    assertEquals("javascript:setTimeout(function(){$(\"#news\").click()},1)", lastLoaded());
    assertFalse(drawerOpen());
    // Row 0 is the app row; it reloads home, which only shows once posted work has run.
    shadowOf(list).performItemClick(0);
    idle();
    assertEquals(HOME, lastLoaded());
  }

  @Test
  public void badMenuJsonLeavesOnlyTheAppRow() {
    send("menu/" + Uri.encode("[{\"id\":\"a\",\"text\":\"A\"}]"));
    // Bad JSON drops the earlier list instead of keeping it.
    send("menu/" + Uri.encode("not json"));
    assertEquals(1, ((ListView) view(R.id.left_drawer)).getAdapter().getCount());
  }

  @Test
  public void navbarButtonsTakeImageAndId() {
    // Each image name picks a navbar_ drawable, and each id is kept to be clicked through jQuery
    // when its button is tapped.
    send("navbar/" + Uri.encode("[{\"image\":\"back\",\"id\":\"goBack\"},{\"image\":\"cancel\",\"id\":\"quit\"}]"));
    assertEquals(R.drawable.navbar_back, imageOf(R.id.leftButton));
    assertEquals(R.drawable.navbar_cancel, imageOf(R.id.rightButton));
    view(R.id.leftButton).performClick();
    assertEquals("javascript:setTimeout(function(){$(\"#goBack\").click()},1)", lastLoaded());
    view(R.id.rightButton).performClick();
    assertEquals("javascript:setTimeout(function(){$(\"#quit\").click()},1)", lastLoaded());

    send("hideNavbar");
    assertEquals(View.GONE, view(R.id.navbar).getVisibility());
    send("showNavbar");
    assertEquals(View.VISIBLE, view(R.id.navbar).getVisibility());

    // An empty list clears the button's tag, and a left button without one opens the drawer.
    send("navbar/[]");
    assertNull(view(R.id.leftButton).getTag());
    view(R.id.leftButton).performClick();
    assertTrue(drawerOpen());
  }

  @Test
  public void toolbarFillsSubtabsAndReportsTaps() {
    // Each segment is id:label; three segments fill three buttons with left, centre and right
    // backgrounds, check the first and hide the unused fourth.
    send("toolbar/a:All/b:Back/c:Front");
    RadioGroup radio = (RadioGroup) view(R.id.radio);
    assertEquals(View.VISIBLE, view(R.id.toolbar).getVisibility());
    int[] backgrounds = {R.drawable.radioleft, R.drawable.radiocenter, R.drawable.radioright};
    for (int i = 0; i < 3; i++) {
      RadioButton rb = (RadioButton) radio.getChildAt(i);
      assertEquals(View.VISIBLE, rb.getVisibility());
      assertEquals(backgrounds[i], shadowOf(rb.getBackground()).getCreatedFromResId());
    }
    assertEquals("Back", ((RadioButton) radio.getChildAt(1)).getText().toString());
    assertTrue(((RadioButton) radio.getChildAt(0)).isChecked());
    assertEquals(View.GONE, radio.getChildAt(3).getVisibility());

    radio.getChildAt(1).performClick();
    assertTrue(((RadioButton) radio.getChildAt(1)).isChecked());
    // A tap reports the tapped button's id to BG.App.subtab.
    assertEquals("javascript:setTimeout(function(){BG.App.subtab(\"b\")},1)", lastLoaded());
    // The page can also select a subtab, which moves the check to that button.
    send("subtab/c");
    assertTrue(((RadioButton) radio.getChildAt(2)).isChecked());
    assertFalse(((RadioButton) radio.getChildAt(1)).isChecked());

    send("hideToolbar");
    assertEquals(View.GONE, view(R.id.toolbar).getVisibility());
    send("showToolbar");
    assertEquals(View.VISIBLE, view(R.id.toolbar).getVisibility());
  }

  @Test
  public void titleAndStatusBar() {
    // The percent escape survives the batch encoding and is decoded once more, so the title shows
    // a space.
    send("title/Round%201");
    assertEquals("Round 1", text(R.id.title));
    // A title message with no text restores the app name.
    send("title");
    assertEquals("ObdeVo", text(R.id.title));
    send("hideStatus");
    int flags = activity.getWindow().getAttributes().flags;
    // hideStatus sets the full-screen window flag and showStatus clears it again.
    assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    send("showStatus");
    flags = activity.getWindow().getAttributes().flags;
    assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  @Test
  public void hostSwitchLoadsTheAppUrlThereAndReplaysTheLink() {
    send("host/club.fairway.com.example");
    // A bare host switch loads the /app/ path on that host.
    assertEquals("https://club.fairway.com.example/app/", lastLoaded());
    // Text after /deep/ is kept and replayed through BG.deep once that host's page finishes
    // loading.
    send("host/tour.fairway.com.example/deep/event/7");
    assertEquals("https://tour.fairway.com.example/app/", lastLoaded());
    client.onPageFinished(webView, lastLoaded());
    assertEquals("javascript:setTimeout(function(){BG.deep(\"event\\/7\");},1)", lastLoaded());
  }

  @Test
  public void regurlOpensTheWizardResolvedAgainstThePage() {
    // Reloading first makes home the page the relative regurl path is resolved against, so ../
    // climbs out of /app and the query string is kept.
    send("reload");
    send("regurl/" + Uri.encode("../register/start.htm?x=1"));
    Intent wizard = shadowOf(activity).getNextStartedActivity();
    assertEquals(RegWizActivity.class.getName(), wizard.getComponent().getClassName());
    assertEquals("https://app.fairway.com.example/register/start.htm?x=1", wizard.getDataString());
  }

  @Test
  public void cameraButtonShowsOnlyWithACamera() {
    send("camera/show");
    // Without the camera feature, camera/show leaves the right button without a tag.
    assertNull(view(R.id.rightButton).getTag());
    launchWithCamera(true);
    client.onPageFinished(webView, HOME);
    // With a camera, each finished page is told that camera support exists.
    assertTrue(loaded().contains("javascript:BG.supports=BG.supports||{};BG.supports.camera=true"));
    send("navbar/" + Uri.encode("[{},{\"image\":\"cancel\",\"id\":\"quit\"}]"));
    send("camera/show");
    // A navbar that already has a right button keeps it; camera/show does not replace it.
    assertEquals("quit", view(R.id.rightButton).getTag());
    send("navbar/[]", "camera/show");
    // With an empty navbar the camera icon takes the right slot, and tapping it starts an activity
    // for a result.
    assertEquals(R.drawable.ic_action_camera, imageOf(R.id.rightButton));
    view(R.id.rightButton).performClick();
    assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    send("camera/hide");
    // camera/hide clears the button again.
    assertNull(view(R.id.rightButton).getTag());
  }

  @Test
  public void cameraAsksPermissionThenCapturesIntoAFileProviderUri() {
    launchWithCamera(false);
    send("camera/start");
    assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // Without permission, what gets started is not a capture, so the camera never runs before
    // permission is granted.
    assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(shadowOf(activity).getNextStartedActivityForResult().intent.getAction()));
    ((BGActivity) activity).onRequestPermissionsResult(BGActivity.PERMISSION_REQUEST_CAMERA,
        new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
    Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("com.obdevo.android.v6.fileprovider", out.getAuthority());
    // The output URI's last segment names a file in the pictures folder that already exists before
    // the capture returns.
    File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
    assertTrue(photo.exists());

    shadowOf(activity).receiveResult(capture, android.app.Activity.RESULT_CANCELED, null);
    idle();
    // A cancelled capture tells the page through BG.camera.cancel and deletes the empty photo
    // file.
    assertEquals("javascript:setTimeout(function(){BG.camera.cancel()},1)", lastLoaded());
    assertFalse(photo.exists());
  }

  @Test
  public void deniedCameraPermissionStartsNoCapture() {
    launchWithCamera(false);
    ((BGActivity) activity).onRequestPermissionsResult(BGActivity.PERMISSION_REQUEST_CAMERA, new String[0], new int[0]);
    assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(shadowOf(activity).getNextStartedActivityForResult().intent.getAction()));
    // Nothing but the permission request was started, and nothing else is queued after it.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }
}
