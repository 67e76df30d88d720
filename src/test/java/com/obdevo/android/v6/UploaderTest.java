/*
 * Tests photo upload against the StandInServer started for each test. A page on the server asks
 * for the camera, the test writes a JPEG where the capture intent points, returns RESULT_OK, and
 * then sends the upload fields as the page would. Results are read from notification 4160, the
 * server's stored objects, the last URL loaded into the WebView, and the .obdevo sidecar beside
 * the photo. Two more tests cover resolving the add-photo URL against the page and resuming a
 * persisted upload once storage is mounted.
 */
package com.obdevo.android.v6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.amazonaws.mobileconnectors.s3.transfermanager.PersistableUpload;
import com.obdevo.stubs.StandInServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class UploaderTest extends StandInHarness {
  private File pictures;

  @Before
  public void findPictures() {
    pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
  }

  /**
   * The server answers 403 to a PUT signed with any key but "AKSTANDIN", so accessKey chooses
   * success or refusal; endpoint points the S3 client at the server.
   */
  private JSONObject fields(String accessKey, String key) throws Exception {
    return new JSONObject().put("url", "/site/addphoto").put("bucket", "photos").put("key", key)
        .put("accessKey", accessKey).put("secretKey", "secret").put("endpoint", stub.url());
  }

  /**
   * A 640x480 RGB image starts all black, which is enough to give the upload real JPEG bytes.
   */
  private static void photo(File file) throws Exception {
    ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
  }

  private String notice() {
    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    Notification last = shadowOf(nm).getNotification(4160);
    // Null until the upload has posted its notification.
    return last == null ? null : shadowOf(last).getContentText().toString();
  }

  /** The upload's last notification, once it says expected or after ten seconds. */
  private String awaitNotice(final String expected) throws Exception {
    await(10, () -> expected.equals(notice()));
    // On timeout the text is read again anyway, so assertEquals reports what the notification
    // actually said.
    return notice();
  }

  /** The page on the stand-in takes a photo with the camera app and asks for its upload. */
  private File takeAndUpload(JSONObject fields) throws Exception {
    launchWithCamera(true);
    webView.loadUrl(stub.url() + "/site/round.htm");
    send("camera/start");
    Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
    Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // This relies on the EXTRA_OUTPUT Uri ending in the file's name inside pictures.
    File file = new File(pictures, out.getLastPathSegment());
    photo(file);
    // The result carries no data, so the activity must take the photo from the EXTRA_OUTPUT file.
    shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    idle();
    assertEquals("javascript:setTimeout(function(){BG.camera.upload()},1)", lastLoaded());
    // The fields are URL-encoded so the whole JSON travels as one path segment.
    send("camera/upload/" + Uri.encode(fields.toString()));
    return file;
  }

  @Test
  public void photoGoesToS3AndTheSiteAnswerToThePage() throws Exception {
    File file = takeAndUpload(fields("AKSTANDIN", "round/1.jpg"));
    assertEquals("Photo uploaded", awaitNotice("Photo uploaded"));
    byte[] bytes = Files.readAllBytes(file.toPath());
    assertArrayEquals(bytes, stub.object("photos/round/1.jpg"));
    String added = lastLoaded();
    assertTrue(added.startsWith("javascript:setTimeout(function(){BG.camera.addingPhoto("));
    assertTrue(added.contains("data:image\\/jpeg;base64,"));
    // The escaped quotes show the site's JSON is embedded as a string; its md5 is the server's
    // hash of the stored object and must match the local file.
    assertTrue(added.contains("\\\"md5\\\":\\\"" + StandInServer.md5(bytes) + "\\\""));
    assertFalse(new File(file.getPath() + UploadPersister.OBDEVO_SUFFIX).exists());
  }

  @Test
  public void refusedUploadReportsTheStatusAndKeepsTheContext() throws Exception {
    File file = takeAndUpload(fields("AKWRONG", "round/2.jpg"));
    assertEquals("Photo upload failed", awaitNotice("Photo upload failed"));
    assertNull(stub.object("photos/round/2.jpg"));
    // uploadError gets the add-photo url first, with its slashes escaped, and the status "403" as
    // a string last.
    assertTrue(lastLoaded().contains("BG.camera.uploadError(\"\\/site\\/addphoto\","));
    assertTrue(lastLoaded().endsWith(",\"403\")},1)"));
    // The sidecar stays after a refused upload.
    assertTrue(new File(file.getPath() + UploadPersister.OBDEVO_SUFFIX).exists());
  }

  @Test
  public void addPhotoUrlIsResolvedAgainstThePage() throws Exception {
    JSONObject fields = new JSONObject().put("url", "../add.json");
    assertEquals("https://a.example/add.json", Uploader.getAddPhotoUrlString("https://a.example/r/p.htm", fields));
    assertNull(Uploader.getAddPhotoUrlString(null, fields));
    assertNull(Uploader.getAddPhotoUrlString("https://a.example/", null));
    assertNull(Uploader.getAddPhotoUrlString("https://a.example/", new JSONObject()));
    // A null page, null fields, no url, or a url containing a backslash each yield null.
    assertNull(Uploader.getAddPhotoUrlString("https://a.example/", new JSONObject().put("url", "nope:\\x")));
  }

  @Test
  public void resumeUploadsAPersistedPhotoWhenStorageIsMounted() throws Exception {
    File photo = File.createTempFile(StorageUtil.PHOTO_PREFIX, StorageUtil.PHOTO_SUFFIX, pictures);
    photo(photo);
    // Here url is absolute, naming the server's add-photo path directly.
    JSONObject fields = fields("AKSTANDIN", "round/3.jpg").put("url", stub.url() + "/site/addphoto");
    Files.write(new File(photo.getPath() + UploadPersister.OBDEVO_SUFFIX).toPath(), fields.toString().getBytes("UTF-8"));
    File aws = new File(photo.getPath() + UploadPersister.AWS_SUFFIX);
    try (FileOutputStream out = new FileOutputStream(aws)) {
      // Bucket, key, file, no multipart upload id, a 5 MiB (5242880) part size and a 16 MiB
      // (16777216) threshold; the photo is far below the threshold.
      new PersistableUpload("photos", "round/3.jpg", photo.getPath(), null, 5 << 20, 16 << 20).serialize(out);
    }
    launch(BGActivity.class, new Intent(Intent.ACTION_MAIN));
    // External storage is not mounted: nothing is resumed.
    assertNull(notice());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The upload resumes only after storage is mounted and the activity goes through pause and
    // resume.
    controller.pause().resume();
    assertEquals("Photo uploaded", awaitNotice("Photo uploaded"));
    assertArrayEquals(Files.readAllBytes(photo.toPath()), stub.object("photos/round/3.jpg"));
    // The .aws sidecar is removed after the upload finishes, so the test waits up to five seconds
    // for it to go.
    await(5, () -> !aws.exists());
    assertFalse(aws.exists());
  }
}
