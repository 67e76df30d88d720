/*
 * Connects the web page's camera actions to the device camera and to photo upload. Script messages
 * from the page arrive in handleScriptMessage. Show and hide claim or release the shared right
 * navbar button. Start launches a capture into a new empty file. Upload hands that file and the
 * page's form fields to Uploader, whose onUploadStart, onUploadComplete and onUploadFail callbacks
 * post a status notification and report back to BG.camera in the page. startCamera sets photoFile
 * and upload reads it, so a capture must come before its upload; upload stores preview, and the
 * callbacks read it.
 */
package com.obdevo.android.v6;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraUI implements View.OnClickListener, BGUI {
  /**
   * Passed to startActivityForResult so the capture result can be told apart from other activity
   * results.
   */
  public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 212091690;
  private final Activity act;
  private final boolean hasCamera;

  private File photoFile = null;
  private String preview = null;

  /**
   * Set at construction only if both the camera and the external-storage permissions are granted;
   * startCamera reads it but does not change it.
   */
  protected boolean cameraPermitted;

  CameraUI(Activity act) {
    this.act = act;
    this.hasCamera = act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    this.cameraPermitted = ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  Activity getActivity() {
    return act;
  }

  @Override
  public boolean handleScriptMessage(WebView v, final String action) {
    if (action.equals("camera/hide")) {
      final ImageButton rightButton = act.findViewById(R.id.rightButton);
      // The right button is shared with JQMUI.navbar, which stores a string id in the tag, so it
      // is cleared only while this instance is the tag owner.
      if (this.equals(rightButton.getTag())) {
        rightButton.setTag(null);
        rightButton.setImageResource(android.R.color.transparent);
      }
    } else if (action.equals("camera/show")) {
      final ImageButton rightButton = act.findViewById(R.id.rightButton);
      // Claims the button only when no tag is set. Because this object is an OnClickListener,
      // JQMUI.onClick forwards taps on the button to onClick below.
      if (this.hasCamera && rightButton.getTag() == null) {
        rightButton.setTag(this);
        rightButton.setImageResource(R.drawable.ic_action_camera);
      }
    } else if (action.equals("camera/start")) {
      startCamera();
    } else if (action.startsWith("camera/upload/")) {
      // The rest of the action is URI-encoded JSON holding the upload fields.
      upload(v, action.substring("camera/upload/".length()));
    } else {
      return false;
    }
    return true;
  }

  @Override
  public void init(WebView v) {
    if (this.hasCamera) {
      // Advertises camera support to the page, only on devices that report a camera.
      v.loadUrl("javascript:BG.supports=BG.supports||{};BG.supports.camera=true");
    }
  }

  private void nexttick(String script) {
    nexttick(act.findViewById(R.id.webview), script);
  }

  private static void nexttick(WebView v, String script) {
    Log.d("ObdeVo", "CameraUI.nexttick(" + script + ")");
    // Wraps the script in a 1 ms setTimeout so it runs as its own JavaScript task. For example,
    // "x()" becomes "javascript:setTimeout(function(){x()},1)".
    v.loadUrl(String.format("javascript:setTimeout(function(){%s},1)", script));
  }

  @Override
  public void onClick(View v) {
    if (this.equals(v.getTag())) {
      startCamera();
    }
  }

  void onUploadComplete(String url, JSONObject fields, JSONObject response) {
    showNotification(url, R.drawable.uploaded, R.string.uploadSuccess, Notification.FLAG_AUTO_CANCEL);
    // JSONObject.quote turns each JSON text into a JavaScript string literal, so the page receives
    // strings it must parse itself; a null response becomes a bare null.
    nexttick(String.format("BG.camera.addingPhoto(%s,%s,%s)",
      JSONObject.quote(fields.toString()),
      JSONObject.quote(this.preview),
      null == response ? "null" : JSONObject.quote(response.toString())
      ));
  }

  void onUploadFail(String url, JSONObject fields, String responseCode) {
    showNotification(url, R.drawable.uploadfail, R.string.uploadFailed, Notification.FLAG_AUTO_CANCEL);
    String photoId = fields.optString("url");
    nexttick(String.format("BG.camera.uploadError(%s,%s,%s)",
      photoId == null ? "null" : JSONObject.quote(photoId),
      JSONObject.quote(fields.toString()),
      responseCode == null ? "null" : JSONObject.quote(responseCode)
      ));
  }

  void onUploadStart(String url, JSONObject fields) {
    // Ongoing and no-clear flags keep this notice up until showNotification replaces it with the
    // auto-cancelling success or failure notice.
    showNotification(url, R.drawable.uploading, R.string.uploadOngoing, Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
    nexttick(String.format("BG.camera.addingPhoto(%s,%s,%s)",
      JSONObject.quote(fields.toString()),
      JSONObject.quote(this.preview),
      "null"
      ));
  }

  void onReturnFromCamera(WebView v, boolean resultOk) {
    // The page decides whether to upload or cancel, and empty photo files left behind, for example
    // by a cancelled capture, are removed.
    nexttick(v, resultOk ? "BG.camera.upload()" : "BG.camera.cancel()");
    StorageUtil.deleteEmptyPhotoFiles(v.getContext());
  }

  private void showNotification(String url, int smallIcon, int bodyText, int flags) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(act, "notification")
        .setContentText(act.getString(bodyText))
        .setContentTitle(act.getTitle())
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setChannelId(BGActivity.NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(smallIcon)
        ;
    // Get an instance of the NotificationManager service
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(act);

    Notification notification = builder.build();
    notification.flags |= flags;

    // All upload notices share one fixed id. Cancelling first makes sure the new notice replaces
    // the old one rather than keeping the old ongoing flags.
    final int UPLOAD_NOTE = 4160;
    notificationManager.cancel(UPLOAD_NOTE); // Cancel the existing notification if there is one.
    notificationManager.notify(UPLOAD_NOTE, notification);
  }

  protected void startCamera() {
    boolean requestingPermission = false;
    // Before API 23, permissions are granted at install, so no dialog can be shown; the
    // requestingPermission flag stops the toast from appearing while the dialog is up.
    if (!this.cameraPermitted) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        requestingPermission = true;
        // Show dialog requesting permission to use the camera
        ActivityCompat.requestPermissions(act,
            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, BGActivity.PERMISSION_REQUEST_CAMERA);
      }
    }
    // The flag is not updated by the request above, so after a permission dialog this call starts
    // no capture.
    if (this.cameraPermitted) {
      try {
        this.photoFile = StorageUtil.createEmptyPhotoFile(act);
      }
      catch(IOException e) {
        Log.e("ObdeVo", "startCamera: " + e.getMessage());
        final String msg = act.getString(R.string.sd_card_error);
        Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
        return;
      }
      final Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      // Launches if the device reports a camera or any activity can handle the capture intent.
      if (this.hasCamera || it.resolveActivity(act.getPackageManager()) != null) {
        if (null != this.photoFile) {
          // The authority is the package name plus ".fileprovider" and has to match the provider
          // that serves this file.
          final Uri photoUri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", this.photoFile);
          it.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
          // On API 22 and below, the URI grant flags only reach the camera app through the
          // intent's ClipData, so the URI is added there too, letting the camera write the file.
          if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            it.setClipData(ClipData.newRawUri("", photoUri));
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          }
          act.startActivityForResult(it, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
      }
    }
    else if (!requestingPermission) {
      Toast.makeText(act, "Camera permission is needed to take a picture.", Toast.LENGTH_SHORT).show();
    }
  }

  private void upload(WebView v, final String json) {
    JSONObject fields;
    try {
      fields = new JSONObject(Uri.decode(json));
    } catch (JSONException e) {
      Log.e("ObdeVo", "upload: " + e.getMessage());
      fields = null;
    }
    // url is the web URL of the page that displayed the camera callback
    final String url = Uploader.getAddPhotoUrlString(v.getUrl(), fields);
    if (null != url) {
      final Uploader uploader = new Uploader(this, fields, url, this.photoFile);
      // The returned preview is kept for the later start and complete callbacks.
      this.preview = uploader.upload();
    }
  }
}
