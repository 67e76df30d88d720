package com.obdevo.android.v6;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Launches an activity as Robolectric does and plays the page's part through the WebView's
 * client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public abstract class ActivityHarness {
  /**
   * Tests expect reload to load exactly this URL.
   */
  static final String HOME = "https://app.fairway.com.example/app/home.htm";
  ActivityController<? extends Activity> controller;
  Activity activity;
  WebView webView;
  WebViewClient client;

  /** FileProvider caches its roots, but each Robolectric test has its own external files dir. */
  @Before
  public void forgetFileProviderRoots() throws Exception {
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  <T extends Activity> T launch(Class<T> type, Intent intent) {
    // setup() runs the activity through create, start and resume.
    controller = Robolectric.buildActivity(type, intent).setup();
    activity = controller.get();
    webView = activity.findViewById(R.id.webview);
    // Tests play the page by calling this client directly.
    client = shadowOf(webView).getWebViewClient();
    // Runs work the activity posted while starting.
    idle();
    return type.cast(activity);
  }

  /** BGActivity on a device with a camera, with or without the camera permissions. */
  void launchWithCamera(boolean permitted) {
    // Set before launch, so the activity sees the camera from its first create.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    if (permitted)
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    launch(BGActivity.class, new Intent(Intent.ACTION_MAIN));
  }

  /** The page sends these messages as one obdevo: batch. */
  boolean send(String... messages) {
    List<String> encoded = new ArrayList<>();
    // Each message is encoded on its own, so a '/' inside one is not taken as a separator.
    for (String message : messages)
      encoded.add(Uri.encode(message));
    boolean done = client.shouldOverrideUrlLoading(webView, "obdevo:" + TextUtils.join("/", encoded));
    idle();
    return done;
  }

  List<String> loaded() {
    return PageWebView.of(webView).loaded;
  }

  String lastLoaded() {
    return shadowOf(webView).getLastLoadedUrl();
  }

  /** Idles the UI thread until done, or for at most the given seconds, while background work goes on. */
  static void await(int seconds, BooleanSupplier done) throws InterruptedException {
    // seconds * 20 steps of 50 ms; e.g. 5 gives up to 100 checks.
    for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      idle();
    }
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
