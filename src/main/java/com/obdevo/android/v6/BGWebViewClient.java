/*
 * Each page start and page finish injects the raw onload script. After the finish injection, every
 * registered UI is initialized and a link stored by setDeep is sent to BG.deep once. Mail and
 * phone links open choosers, and load errors render a local error page. Navigations that match
 * neither the home URL nor the last started page open outside through a VIEW intent.
 */
package com.obdevo.android.v6;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Routes obdevo: messages to the UIs in order of addUI and decides which URLs stay in the
 * WebView.
 */
public class BGWebViewClient extends WebViewClient {
  private final List<BGUI> uis=new ArrayList<>();

  private final Activity act;
  private final String homeUrlString;
  private String loadedUrlString=null;
  /**
   * Pending link, consumed by the next onPageFinished.
   */
  private String deep;

  BGWebViewClient(Activity act, String home) {
    this.act=act;
    this.homeUrlString=home;
  }

  public void addUI(BGUI ui) {uis.add(ui);}

  private static String getObdeVoUserAgent(Context context) {
    return "Fairway "+context.getString(R.string.app_name)+" App"
        +" "+BGAndroidUtil.getVersionString(context)
        +" for Android/"+Build.VERSION.SDK_INT;
  }

  private void handleScriptMessage(WebView webView, String message) {
    Log.d("Fairway","handleScriptMessage: "+message);
    // 'reload' is handled here before any UI sees it, but only when a home URL is set. Otherwise
    // it goes to the UIs like any other message.
    if (homeUrlString!=null&&"reload".equals(message)) {
      BGWebViewClient.loadUrl(webView, homeUrlString);
    }
    else
      for (BGUI ui:uis) {
        if (ui.handleScriptMessage(webView,message))
          break;
      }
  }

  private static void loadHtml(WebView webView, String html) {
    try {
      // Base64 means loadData needs no percent-encoding of characters such as '#' or '%' in the
      // HTML.
      byte[] base64= Base64.encode(html.getBytes("UTF-8"),0);
      html=new String(base64,"US-ASCII");
    } catch (Exception ex) {
      Log.e("Fairway", "loadHtml: " + ex.getMessage());
    }
    webView.loadData(html,"text/html","base64");
  }

  static void loadUrl(final WebView view, final String urlString) {
    final Map<String,String> extraHeaders=Collections.singletonMap("X-BG-User-Agent", getObdeVoUserAgent(view.getContext()));
    // post queues the load on the view's thread. The header is computed right away on the calling
    // thread.
    view.post(new Runnable() {
      @Override
      public void run() {
        view.loadUrl(urlString, extraHeaders);
      }
    });
  }

  @Override
  public void onPageFinished(WebView webView, String urlString) {
    Log.d("Fairway","onPageFinished: "+urlString);
    webView.loadUrl("javascript:" + BGAndroidUtil.getTextResource(act, R.raw.onload));
    for (BGUI ui:uis) { ui.init(webView); }
    if (deep!=null) {
      String url=String.format("javascript:setTimeout(function(){BG.deep(%s);},1)",JSONObject.quote(deep));
      // Cleared before loading, so a later page finish does not send the same link again.
      deep=null;
      webView.loadUrl(url);
    }
  }

  @Override
  public void onPageStarted(WebView webView, String urlString, Bitmap favicon) {
    Log.d("Fairway","onPageStarted: "+urlString);
    loadedUrlString=urlString;
    webView.loadUrl("javascript:"+BGAndroidUtil.getTextResource(act,R.raw.onload));
  }

  @Override
  public void onReceivedError(WebView webView, int errorCode, String description, String url) {
    Log.d("Fairway","onReceivedError: "+errorCode+"\n"+description+"\n"+url);
    String htmlTemplate = BGAndroidUtil.getTextResource(act, R.raw.error);
    String netError = act.getString(R.string.net_error);
    String html = htmlTemplate;
    try {
      // The template's {0}, {1} and {2} receive the localized network error text, WebView's
      // description and the error code. If formatting throws, the template is shown unformatted.
      html = MessageFormat.format(htmlTemplate, netError, description, String.valueOf(errorCode));
    } catch (Exception ex) {
      Log.e("Fairway","onReceivedError: "+ex.getMessage());
    }
    loadHtml(webView,html);
  }

  public void setDeep(String deep) {
    this.deep=deep;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
    Log.d("Fairway","shouldOverrideUrlLoading: "+urlString);
    boolean done=false;
    if (urlString.startsWith("obdevo:")) {
      done = true;
      webView.loadUrl("javascript:BG.nativeDo.actions.length=0");
      // "obdevo:reload/a%2Fb" yields "reload" and "a/b".
      // Decoding after the split keeps encoded slashes inside one message.
      String actions = urlString.substring("obdevo:".length());
      String[] messages = actions.split("/");
      for (String message : messages) {
        message = Uri.decode(message);
        handleScriptMessage(webView,message);
      }
    }
    else if (urlString.startsWith("about:")) {
      done=true;
    }
    else if (urlString.startsWith("mailto:")) {
      done = true;
      Intent mail = new Intent(Intent.ACTION_SENDTO,Uri.parse(urlString));
      Intent chooser = Intent.createChooser(mail,act.getString(R.string.action_sendto));
      act.startActivity(chooser);
    }
    else if (urlString.startsWith("tel:")) {
      done = true;
      Intent call = new Intent(Intent.ACTION_DIAL,Uri.parse(urlString));
      Intent chooser = Intent.createChooser(call,act.getString(R.string.action_dial));
      act.startActivity(chooser);
    }
    else if (homeUrlString==null&&urlString.endsWith("/external/closeframe.htm")) {
      done=true;
      act.finish();
    }
    else if (urlString.matches("https://register\\.fairway\\.(biz|com)\\.example/secure/.*")) {}
    else if ((homeUrlString==null||homeUrlString.equals(urlString))&&(loadedUrlString==null||loadedUrlString.equals(urlString))) {}
    else { // handle by launching a VIEW for the URL
      done = true;
      Uri uri = Uri.parse(urlString);
      Intent intent = new Intent(Intent.ACTION_VIEW,uri);
      act.startActivity(intent);
    }
    // true tells WebView not to load the URL itself.
    return done;
  }

}
