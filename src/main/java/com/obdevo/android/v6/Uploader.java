package com.obdevo.android.v6;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.PersistableUpload;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Sends a photo to the S3 bucket named by the page's fields, then posts the fields to the site's
 * add-photo URL. The transfer's state stays beside the photo (UploadPersister) until it is done,
 * so that resumeAll can finish it after a restart.
 */
class Uploader {

    /**
     * Photo names whose transfer runs in this process, so that a resume never starts it twice.
     */
    private static final Set<String> RUNNING = Collections.synchronizedSet(new HashSet<String>());

    private final CameraUI cameraUI;
    private final JSONObject fields;
    private final String url;
    private final File photoFile;

    Uploader(CameraUI cameraUI, JSONObject fields, String url, File photoFile) {
        this.cameraUI = cameraUI;
        this.fields = fields;
        this.url = url;
        this.photoFile = photoFile;
    }

    /**
     * Starts the transfer in the background and returns a small JPEG data: URL of the photo.
     */
    String upload() {
        // Decoded before the transfer starts. The result is null when the photo cannot be decoded,
        // and the upload still goes ahead.
        final String preview = preview(this.photoFile);
        final UploadPersister persister = new UploadPersister(this.photoFile);
        // The fields go beside the photo first, so that a resume after a restart has the bucket,
        // key and credentials.
        persister.writeContext(this.fields);
        // Claimed before the transfer starts, so a resumeAll running meanwhile skips this photo.
        RUNNING.add(persister.getName());
        final TransferManager tm = transferManager(this.fields);
        // A missing bucket or key becomes an empty string (optString), not null.
        final PutObjectRequest request = new PutObjectRequest(this.fields.optString("bucket"), this.fields.optString("key"), this.photoFile);
        // The persister is the upload's listener, which is how the resumable state gets beside the
        // photo.
        transfer(tm, tm.upload(request, persister), persister);
        return preview;
    }

    /**
     * The "url" field resolved against the page's URL, or null when there is none.
     */
    static String getAddPhotoUrlString(String pageUrl, JSONObject fields) {
        if (pageUrl == null || fields == null || !fields.has("url"))
            return null;
        try {
            return new URL(new URL(pageUrl), fields.getString("url")).toString();
        } catch (Exception e) {
            // A malformed page URL or url field gives null, not an exception.
            Log.e("ObdeVo", "getAddPhotoUrlString: " + e.getMessage());
            return null;
        }
    }

    /**
     * Resumes each upload whose photo and sidecar files are all in the pictures folder.
     */
    static void resumeAll(CameraUI cameraUI, String homeUrl) {
        if (!StorageUtil.isExternalStorageMounted())
            return;
        final File[] files = StorageUtil.findFiles(cameraUI.getActivity(), StorageUtil.PHOTO_PREFIX, UploadPersister.OBDEVO_SUFFIX);
        // findFiles may return null; that is treated as no files.
        for (int i = 0; files != null && i < files.length; ++i) {
            final UploadPersister persister = UploadPersister.getInstance(files[i]);
            // No persister for this file; nothing can be resumed from it.
            if (persister == null)
                continue;
            final JSONObject fields = persister.readContext();
            final PersistableUpload persistableUpload = persister.readPersistableUpload();
            final String url = getAddPhotoUrlString(homeUrl, fields);
            // RUNNING.add comes last, so a name is claimed only when the upload will really
            // resume; false means it already runs here.
            if (persistableUpload == null || url == null || !RUNNING.add(persister.getName()))
                continue;
            Log.d("ObdeVo", "resumeAll: " + persister.getName());
            final TransferManager tm = transferManager(fields);
            new Uploader(cameraUI, fields, url, persister.getPhotoFile()).transfer(tm, tm.resumeUpload(persistableUpload), persister);
        }
    }

    private static TransferManager transferManager(JSONObject fields) {
        // Missing keys become empty strings; the credentials come from the page's fields, not the
        // app.
        final AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(fields.optString("accessKey"), fields.optString("secretKey")));
        // Null, not "", when absent, so S3's default endpoint is kept.
        final String endpoint = fields.optString("endpoint", null);
        if (endpoint != null) {
            s3.setEndpoint(endpoint);
            // With a custom endpoint the bucket goes in the path rather than the host name.
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return new TransferManager(s3);
    }

    private static String preview(File photo) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds only: no pixels are decoded, only outWidth and outHeight are filled.
        BitmapFactory.decodeFile(photo.getPath(), options);
        // Halve the size until the longer side is at most 256 pixels.
        options.inSampleSize = 1;
        // E.g. 4000x3000 gives 1, 2, 4, 8, 16 (4000/16 = 250). An unreadable file leaves -1 sizes,
        // so the loop stops at 1 and the decode below returns null.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 256)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        final Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath(), options);
        if (bitmap == null)
            return null;
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
        // NO_WRAP keeps line breaks out of the data: URL.
        return "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Tells cameraUI that the upload started (posted, so after upload() has returned), waits for
     * the transfer off the UI thread, then reports the site's answer or S3's refusal.
     */
    private void transfer(final TransferManager tm, final Upload upload, final UploadPersister persister) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cameraUI.onUploadStart(url, fields);
            }
        });
        // waitForUploadResult blocks, so it must stay off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null unless S3 answered with a status, so onUploadFail gets null for
                // network or interrupt failures.
                String responseCode = null;
                boolean uploaded = false;
                try {
                    upload.waitForUploadResult();
                    uploaded = true;
                } catch (AmazonServiceException e) {
                    responseCode = String.valueOf(e.getStatusCode());
                    Log.e("ObdeVo", "upload: " + e.getMessage());
                } catch (Exception e) {
                    Log.e("ObdeVo", "upload: " + e.getMessage());
                } finally {
                    // In finally, so every attempt frees the manager's threads; each upload and
                    // resume builds its own manager.
                    tm.shutdownNow(false);
                }
                final Runnable report;
                if (uploaded) {
                    // The site is told only after S3 has the photo; this blocks this thread, not
                    // the UI.
                    final JSONObject response = new JsonRequestTask(url).doSynchronous(fields);
                    report = new Runnable() {
                        @Override
                        public void run() {
                            cameraUI.onUploadComplete(url, fields, response);
                        }
                    };
                    // On the persister's own thread, after its pending writes.
                    try {
                        // get() waits until the sidecar files are gone, so a later resumeAll
                        // cannot find this finished upload.
                        UploadPersister.EXECUTOR.submit(new Runnable() {
                            @Override
                            public void run() {
                                persister.delete();
                            }
                        }).get();
                    } catch (Exception e) {
                        Log.e("ObdeVo", "upload: " + e.getMessage());
                    }
                } else {
                    final String code = responseCode;
                    report = new Runnable() {
                        @Override
                        public void run() {
                            cameraUI.onUploadFail(url, fields, code);
                        }
                    };
                }
                // Released only after the delete. On failure the files stay, so a later resumeAll
                // may retry.
                RUNNING.remove(persister.getName());
                cameraUI.getActivity().runOnUiThread(report);
            }
        }).start();
    }
}
