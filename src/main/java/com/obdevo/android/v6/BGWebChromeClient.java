/*
 * Shows JavaScript alert and confirm calls as native dialogs on the activity. It grants
 * geolocation only to origins whose host matches the home URL's host. The home host is parsed once
 * in the constructor and compared case-insensitively on every prompt.
 */
package com.obdevo.android.v6;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * <p>Per-application WebChromeClient that retains home-page host
 * for host-wise permission control.
 */
class BGWebChromeClient extends WebChromeClient {

  private final Activity act;
  private final String homeHost;

  BGWebChromeClient(Activity act, String homeUrl) {
    this.act=act;
    Uri home = Uri.parse(homeUrl);
    homeHost=home.getHost();
  }

  /**
   * Each JsResult must be resolved. OK confirms it; dismissing the dialog (back) cancels it.
   */
  private AlertDialog.Builder buildAlertDialog(String message, final JsResult result) {
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        result.confirm();
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        result.cancel();
      }
    };
    return new AlertDialog.Builder(act).setMessage(message).setPositiveButton(android.R.string.ok, okListener)
        .setOnCancelListener(cancelListener);
  }

  private AlertDialog.Builder buildConfirmDialog(String message, final JsResult jsResult) {
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        jsResult.cancel();
      }
    };
    // Builds on the alert dialog, so OK confirms and back cancels. The extra Cancel button also
    // cancels, which makes the page's confirm() return false.
    return buildAlertDialog(message, jsResult)
        .setNegativeButton(android.R.string.cancel, cancelListener);
  }

  @Override
  public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    Uri originUri = origin==null?null:Uri.parse(origin);
    String originHost = originUri==null?null:originUri.getHost();
    // Origins are compared by host only, so a port or a different letter case in the origin still
    // matches. If no host can be parsed, the raw origin string is compared instead.
    String checkHost = originHost==null?origin:originHost;
    boolean allowHost = homeHost.equalsIgnoreCase(checkHost);
    Log.d("Fairway","geo "+origin+" "+allowHost);
    // The final true asks WebView to retain the answer, so later requests from this origin reuse
    // it instead of prompting again.
    callback.invoke(origin, allowHost, true);
  }

  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    buildAlertDialog(message,result).create().show();
    // Returning true means this client shows the dialog and resolves result.
    return true;
  }

  @Override
  public boolean onJsConfirm(WebView view, String url, String message, JsResult jsResult) {
    buildConfirmDialog(message, jsResult).create().show();
    return true;
  }
}
