/*
 * Hosts a WebView that loads the URL carried in the starting Intent's data, with the app name
 * shown in the title view. setupWebView sets the settings and both clients, with a RegisterUI
 * added to the view client, before it posts the load, so they are all in place before the page
 * starts.
 */
package com.obdevo.android.v6;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

public class RegWizActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regwiz);

        final String name = getString(R.string.app_name);
        ((TextView)findViewById(R.id.title)).setText(name);

        Intent intent = getIntent();
        // String.valueOf turns a missing data Uri into the text "null" rather than a null
        // reference.
        final String homeUrl = String.valueOf(intent.getData());

        setupWebView(findViewById(R.id.webview), homeUrl);
    }

    private void setupWebView(final WebView web, final String urlString) {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSavePassword(false);
        settings.setGeolocationDatabasePath(getFilesDir().getPath());

        web.setWebChromeClient(new BGWebChromeClient(this, urlString));

        BGWebViewClient webClient = new BGWebViewClient(this, null);
        webClient.addUI(new RegisterUI(this));
        web.setWebViewClient(webClient);

        // Posting defers the load until the view's message queue runs, after onCreate has
        // finished.
        web.post(new Runnable() {
            @Override
            public void run() {
                Log.d("ObdeVo", "loading: " + urlString);
                web.loadUrl(urlString);
            }
        });
    }


}
