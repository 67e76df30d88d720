/*
 * Hosts one WebView that runs the app's pages and connects them to native features. onCreate
 * creates the notification channel, inflates the layout, shows the app name as the title, and
 * attaches a chrome client plus a BGWebViewClient holding the camera, JQM and location UIs.
 * onResume passes any link from the launch intent's data to the page through JavaScript, then
 * calls Uploader.resumeAll. Camera permission answers and camera activity results go to the
 * cameraUI field, which setupWebViewClient must have set first.
 */
package com.obdevo.android.v6;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import org.json.JSONObject;

public class BGActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
  public static final String NOTIFICATION_CHANNEL_ID = "bg.td";
  public static final int PERMISSION_REQUEST_CAMERA = 1;
  protected BGWebViewClient client;
  protected CameraUI cameraUI;
  /**
   * Last link handed to the page. onResume compares the intent link against it, so the same link
   * is not delivered again on a later resume.
   */
  protected String deep=null;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    if (requestCode==CameraUI.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
      WebView webView = findViewById(R.id.webview);
      // Only a RESULT_OK return counts as a successful capture.
      cameraUI.onReturnFromCamera(webView,resultCode==RESULT_OK);
    }
    else if (requestCode==LocationUI.LOCATION_SETTINGS_ACTIVITY_REQUEST_CODE) {
      WebView webView = findViewById(R.id.webview);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Collect camera permission response
    if (requestCode==PERMISSION_REQUEST_CAMERA) {
      // An empty grantResults array counts as denied. startCamera is called whether or not
      // permission was granted.
      cameraUI.cameraPermitted=grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED;
      cameraUI.startCamera();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupNotifications();
    setContentView(R.layout.activity_main);
    String obdevoHomeUrl = getString(R.string.ObdeVoAppHomeUrl);
    String name = getString(R.string.app_name);
    ((TextView)findViewById(R.id.title)).setText(name);
    WebView webview=findViewById(R.id.webview);
    setupWebView(webview,obdevoHomeUrl);
  }

  @Override
  protected void onResume() {
    super.onResume();
    WebView webView = findViewById(R.id.webview);
    client.setDeep(null);
    Intent intent = getIntent();
    Uri data = intent.getData();
    String link = data == null ? null : data.getSchemeSpecificPart();
    String url;
    // With no link, or a repeated one, the script only checks that the page's BG bridge exists. If
    // it does not, the script navigates to obdevo:reload, which BGWebViewClient handles as a
    // message.
    if (link==null||link.length()==0||link.equals(deep))
      url="javascript:setTimeout(function(){if(!window.BG||!window.BG.go)location='obdevo:reload';},1)";
    else {
      deep=link;
      client.setDeep(deep);
      // JSONObject.quote makes the link a quoted string literal so quotes in it stay inside the
      // argument. The link is also given to the client, so onPageFinished replays it after the
      // reload path.
      url=String.format("javascript:setTimeout(function(){if(window.BG&&window.BG.deep){BG.deep(%s);}else{location='obdevo:reload';}},1)",JSONObject.quote(link));
    }
    webView.loadUrl(url);
    String obdevoHomeUrl = getString(R.string.ObdeVoAppHomeUrl);
    Uploader.resumeAll(new CameraUI(this),obdevoHomeUrl);
  }

  @SuppressLint({"SetJavaScriptEnabled"})
  private void setupWebView(WebView webView, String obdevoHomeUrl) {
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setSavePassword(false);
    webSettings.setGeolocationDatabasePath(getFilesDir().getPath());
    webView.setWebChromeClient(new BGWebChromeClient(this, obdevoHomeUrl));
    setupWebViewClient(obdevoHomeUrl);
    webView.setWebViewClient(this.client);
  }

  protected void setupWebViewClient(String obdevoHomeUrl) {
    this.client = new BGWebViewClient(this,obdevoHomeUrl);
    cameraUI=new CameraUI(this);
    client.addUI(cameraUI);
    client.addUI(new JQMUI(this));
    client.addUI(new LocationUI(this));
  }

  protected void setupNotifications() {
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.channel_name);
      String description = getString(R.string.channel_description);
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
      channel.setDescription(description);
      NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(channel);
    }
  }

}
