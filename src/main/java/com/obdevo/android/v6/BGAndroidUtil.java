/*
 * Static helpers that read a raw resource as UTF-8 text and look up the package's version name.
 */
package com.obdevo.android.v6;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

final class BGAndroidUtil {

  private BGAndroidUtil() {
  }

  public static String getTextResource(Context context, int resourceId) {
    StringBuilder out = new StringBuilder();
    try (InputStream stream = context.getResources().openRawResource(resourceId);
         Reader in = new InputStreamReader(stream, "UTF-8")) {
      char[] buf = new char[1024];
      int n;
      // Reads 1024-char chunks until read returns -1. On any failure it logs and returns the text
      // read so far, possibly empty.
      while ((n = in.read(buf, 0, buf.length)) >= 0)
        out.append(buf, 0, n);
    } catch (Exception ex) {
      Log.e("Fairway","getTextResource: "+ex.getMessage());
    }
    return out.toString();
  }

  public static String getVersionString(Context context) {
    PackageManager pm = context.getPackageManager();
    String versionName=null;
    try {
      versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException nnfe) {
      // An unknown package yields the exception message in place of a version.
      versionName=nnfe.getMessage();
    }
    return versionName;
  }

}
