package com.obdevo.android.v6;

import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * As a real WebView does, getUrl() answers the page's URL: javascript: URLs are not pages.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
  private String pageUrl;

  @Implementation
  @Override
  protected void loadUrl(String url, Map<String, String> headers) {
    super.loadUrl(url, headers);
    if (!url.startsWith("javascript:"))
      pageUrl = url;
  }

  @Implementation
  @Override
  protected String getUrl() {
    return pageUrl;
  }
}
