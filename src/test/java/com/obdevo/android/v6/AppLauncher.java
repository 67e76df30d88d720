/*
 * Launches BGActivity under Robolectric as a manual run rather than a check: it asserts nothing,
 * replays the page's reload message through the WebView client and prints the title, the last
 * loaded URL and the extra HTTP headers that load carried.
 */
package com.obdevo.android.v6;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app on Robolectric: mvn test -Dtest=AppLauncher [-Dlink=obdevo:some/link].
 * The page's first message, obdevo:reload, is played through the WebView's client.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  @Test
  public void start() {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    String link = System.getProperty("link");
    // With a link property the activity starts from an ACTION_VIEW intent carrying that link, so
    // its deep-link path runs; without one it starts like a plain launcher MAIN intent.
    if (link != null)
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    BGActivity activity = Robolectric.buildActivity(BGActivity.class, intent).setup().get();
    WebView webView = activity.findViewById(R.id.webview);
    ShadowWebView page = shadowOf(webView);
    page.getWebViewClient().shouldOverrideUrlLoading(webView, "obdevo:reload");
    // Work the client posts to the main looper only runs once the looper is idled, so the views
    // are read after this.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("title:  " + ((TextView) activity.findViewById(R.id.title)).getText());
    System.out.println("url:    " + page.getLastLoadedUrl());
    System.out.println("header: " + page.getLastAdditionalHttpHeaders());
  }
}
