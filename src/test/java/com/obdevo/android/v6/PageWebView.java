package com.obdevo.android.v6;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * As a real WebView does, getUrl() answers the page's URL: javascript: URLs are not pages.
 * Every URL given to loadUrl is kept in order.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
  final List<String> loaded = new ArrayList<>();
  private String pageUrl;

  /**
   * Shadow.extract gives this shadow only when the test runs with PageWebView as the WebView
   * shadow.
   */
  static PageWebView of(WebView webView) {
    return Shadow.extract(webView);
  }

  @Implementation
  @Override
  protected void loadUrl(String url, Map<String, String> headers) {
    super.loadUrl(url, headers);
    loaded.add(url);
    // A javascript: URL runs script in the current page, so it leaves pageUrl as it was.
    if (!url.startsWith("javascript:"))
      pageUrl = url;
  }

  @Implementation
  @Override
  protected String getUrl() {
    // Null until loadUrl is given a URL that is not javascript:.
    return pageUrl;
  }
}
