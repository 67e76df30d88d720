/*
 * Sends one HTTP request to a fixed URL and parses the response body as a JSON object. It runs
 * either as an AsyncTask in the background or on the caller's thread through doSynchronous.
 * Arguments are a flat list of key, value, key, value; param builds that list from a JSONObject,
 * and encodeParameters form-encodes it. GET appends the parameters to the URL, and POST sends them
 * as the body along with WebView cookies. Any failure leaves a null result and is kept for
 * getException.
 */
package com.obdevo.android.v6;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonRequestTask extends AsyncTask<String, Void, JSONObject> {
  private Exception err = null;
  private final boolean isPost;
  private final String urlString;
  private static final String ENCODING = "UTF-8";

  /**
   * forcePost true sends a POST; false sends a GET with the query appended.
   */
  public JsonRequestTask(final String url, final boolean forcePost) {
    this.urlString = url;
    this.isPost = forcePost;
  }

  public JsonRequestTask(final String url) {
    this(url, true);
  }

  /**
   * Does the network work on the calling thread instead of through AsyncTask.execute.
   */
  public JSONObject doSynchronous(final JSONObject params) {
    return this.doInBackground(param(params));
  }

  @Override
  protected JSONObject doInBackground(final String... args) {
    JSONObject result = null;
    HttpURLConnection conn = null;
    InputStream in = null;
    OutputStream out = null;
    try {
      final String params = encodeParameters(args);
      String url = this.urlString;
      if (params.length() > 0 && !this.isPost) {
        final char sep = this.urlString.indexOf('?') >= 0 ? '&' : '?';
        url = new StringBuilder(this.urlString).append(sep).append(params).toString();
      }
      final URL endpoint = new URL(url);
      conn = (HttpURLConnection) endpoint.openConnection();
      conn.setAllowUserInteraction(false);
      conn.setConnectTimeout(1000 * 10); // 10 seconds to connect
      // Redirects are not followed, so a 3xx reply reaches the non-200 branch and is recorded as
      // an error.
      conn.setInstanceFollowRedirects(false);
      conn.setReadTimeout(1000 * 30); // 30 seconds to read
      conn.setUseCaches(false);
      conn.setDoInput(true);
      if (this.isPost) {
        conn.setRequestMethod("POST");
        // Cookies for the target URL are taken from the WebView's CookieManager, so the POST
        // shares the page's session; GET requests send none.
        final String cookieStr = CookieManager.getInstance().getCookie(this.urlString);
        if (cookieStr != null && cookieStr.length() > 0) {
          conn.setRequestProperty("Cookie", cookieStr);
        }
        final byte[] paramData = params.getBytes(ENCODING);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Length", String.valueOf(paramData.length));
        conn.setDoOutput(true);
        out = conn.getOutputStream();
        out.write(paramData);
        out.flush();
        out.close();
      } else {
        conn.setRequestMethod("GET");
      }
      final int code = conn.getResponseCode();
      // Only 200 counts as success, so 201 or 204 is an error; a body that is not a JSON object
      // fails in the constructor.
      if (code == HttpURLConnection.HTTP_OK) {
        in = conn.getInputStream();
        final String json = readString(in);
        result = new JSONObject(json);
      } else {
        final String msg = "JsonRequestTask response code: " + code + " for url: " + this.urlString;
        throw new Exception(msg);
      }
    } catch (final Exception e) {
      // Every failure, including JSON parsing, lands here and is stored; the result stays null.
      this.err = e;
      Log.d("ObdeVo", "JsonRequestTask exception: " + e + " for url: " + this.urlString);
    } finally {
      // The stream is closed here again to cover exceptions thrown between getOutputStream and the
      // earlier close.
      try {
        if (out != null) out.close();
      } catch (Exception e) {
        Log.d("ObdeVo", "JsonRequestTask out close exception: " + e + " for url: " + this.urlString);
      }
      try {
        if (in != null) in.close();
      } catch (Exception e) {
        Log.d("ObdeVo", "JsonRequestTask in close exception: " + e + " for url: " + this.urlString);
      }
      if (conn != null) conn.disconnect();
    }
    return result;
  }

  private String encodeParameters(final String[] args) throws IOException {
    final StringBuilder postParameters = new StringBuilder();
    // Walks in key/value pairs. For example ["a","1","b"] gives "a=1&b=", and an empty array gives
    // "", which adds no query.
    for (int i = 0; i < args.length; i += 2) {
      if (i > 0) {
        postParameters.append("&");
      }
      postParameters.append(URLEncoder.encode(args[i], ENCODING));
      postParameters.append("=");
      if ((i + 1) < args.length) {
        postParameters.append(URLEncoder.encode(args[i + 1], ENCODING));
      }
    }
    return postParameters.toString();
  }

  public Exception getException() {
    return this.err;
  }

  public static String[] param(final JSONObject params) {
    final JSONArray keys = params.names();
    // Values come from optString, so {"a":1} becomes ["a","1"].
    final String[] keysAndValues = new String[keys.length() * 2];
    for(int i = 0; i < keys.length(); ++i) {
      keysAndValues[i*2] = keys.optString(i);
      keysAndValues[i*2 + 1] = params.optString(keysAndValues[i*2]);
    }
    return keysAndValues;
  }

  static String readString(final InputStream in) throws IOException {
    final StringBuilder buf = new StringBuilder();
    final BufferedReader reader = new BufferedReader(new InputStreamReader(in, ENCODING));
    // Reads UTF-8 text in 8192-char chunks until read returns -1.
    char[] chars = new char[8192];
    int n;
    while ((n = reader.read(chars)) >= 0) {
      buf.append(chars, 0, n);
    }
    return buf.toString();
  }
}
