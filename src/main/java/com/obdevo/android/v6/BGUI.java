/*
 * Native feature hook: init after each page load, handleScriptMessage returns true to claim a
 * message.
 */
package com.obdevo.android.v6;

import android.webkit.WebView;

public interface BGUI {
  boolean handleScriptMessage(WebView webView, String message);
  void init(WebView webView);
}
