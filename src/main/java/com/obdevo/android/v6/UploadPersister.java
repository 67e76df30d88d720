/*
 * Ties one photo to two sidecar files in the same directory and reads and writes them, so an S3
 * upload can be resumed. The public constructor derives the sidecar paths from the photo, while
 * getInstance rebuilds the same trio from an existing ".obdevo.json" after checking that all three
 * files are readable. Writes of the serialized transfer and of the context JSON go through one
 * shared single-thread executor, so they run off the caller's thread in submission order. The two
 * read methods run synchronously on the caller's thread.
 */
package com.obdevo.android.v6;

import android.util.Log;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.mobileconnectors.s3.transfermanager.PersistableTransfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.PersistableUpload;
import com.amazonaws.mobileconnectors.s3.transfermanager.internal.S3ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Keeps an S3 upload's state in two sidecar files beside the photo: the SDK's serialized transfer
 * (".aws.json") and the app's own context JSON (".obdevo.json").
 */
class UploadPersister implements S3ProgressListener {

    private final File photoFile;
    private final File awsFile;
    private final File obdevoFile;

    static final String AWS_SUFFIX = ".aws.json";
    static final String OBDEVO_SUFFIX = ".obdevo.json";
    /**
     * Static and single-threaded, so writes from every persister are serialized on one background
     * thread.
     */
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(1);

    UploadPersister(File photoFile) {

        // For a photo at "/pics/photo-1.jpg" the sidecars are "/pics/photo-1.jpg.aws.json" and
        // "/pics/photo-1.jpg.obdevo.json".
        this(photoFile, new File(photoFile.getAbsolutePath().concat(AWS_SUFFIX)), new File(photoFile.getAbsolutePath().concat(OBDEVO_SUFFIX)));
    }

    private UploadPersister(File photoFile, File awsFile, File obdevoFile) {
        this.photoFile = photoFile;
        this.awsFile = awsFile;
        this.obdevoFile = obdevoFile;
    }

    /**
     * Removes only the two sidecar files; the photo itself stays, and failed deletions are
     * ignored.
     */
    void delete() {

        this.awsFile.delete();
        this.obdevoFile.delete();
    }

    /**
     * Rebuilds a persister from its ".obdevo.json" file; returns null unless that file, the
     * photo it names and the ".aws.json" file can all be read.
     */
    static UploadPersister getInstance(File obdevoFile) {

        if (obdevoFile == null || !obdevoFile.canRead())
            return null;

        final String path = obdevoFile.getAbsolutePath();
        // The suffix check guarantees that the substring below cuts off exactly the metadata
        // suffix.
        if (!path.endsWith(OBDEVO_SUFFIX)) {
            Log.e("ObdeVo", "UploadPersister: not the expected obdevo metadata filename suffix");
            return null;
        }

        // Stripping the suffix gives the photo path, e.g. "photo-1.jpg.obdevo.json" becomes
        // "photo-1.jpg".
        final String photoPath = path.substring(0, path.length() - OBDEVO_SUFFIX.length());
        File photoFile = new File(photoPath);
        if (!photoFile.canRead()) {
            Log.e("ObdeVo", "UploadPersister: missing actual photo");
            return null;
        }

        // The photo and the SDK sidecar must both be readable. If either is missing, null is
        // returned and nothing is deleted.
        File awsFile = new File(photoPath + AWS_SUFFIX);
        if (!awsFile.canRead()) {
            Log.e("ObdeVo", "UploadPersister: missing amazon metadata");
            return null;
        }

        return new UploadPersister(photoFile, awsFile, obdevoFile);
    }

    String getName() {
        return this.photoFile.getName();
    }

    File getPhotoFile() {
        return photoFile;
    }

    @Override
    public void onPersistableTransfer(final PersistableTransfer persistableTransfer) {

        Log.d("ObdeVo", "onPersistableTransfer: " + awsFile);

        // Save the PersistableUpload object to disk
        EXECUTOR.submit(new Runnable() {
            public void run() {

                FileOutputStream persisted = null;
                try {
                    persisted = new FileOutputStream(awsFile);
                    persistableTransfer.serialize(persisted);
                    persisted.close();

                } catch (IOException e) {
                    Log.e("ObdeVo", "onPersistableTransfer: " + e.getMessage());
                } finally {

                    // Closing again here covers the path where serialize threw before the close
                    // above.
                    if (persisted != null)
                        try {
                            persisted.close();
                        } catch (Exception x) {
                            Log.e("ObdeVo", "onPersistableTransfer: " + x.getMessage());
                        }
                }
            }
        });
    }

    @Override
    public void progressChanged(ProgressEvent progressEvent) {

        Log.d("ObdeVo", "PersistedUpload.progressChanged()");
    }

    /**
     * Returns the saved context with its "callback" key removed, or null if the file cannot be
     * opened or parsed. Because it reads on the caller's thread, a writeContext still queued on
     * EXECUTOR may not be reflected yet.
     */
    JSONObject readContext() {

        JSONObject json = null;

        FileInputStream persisted = null;
        try {

            persisted = new FileInputStream(this.obdevoFile);
            json = new JSONObject(JsonRequestTask.readString(persisted));
            json.remove("callback");

        } catch (Exception e) {

            Log.e("ObdeVo", "readContext: " + e.getMessage());
        } finally {

            if (persisted != null)
                try {
                    persisted.close();
                } catch (Exception x) {
                    Log.e("ObdeVo", "readContext: " + x.getMessage());
                }
        }

        return json;
    }

    void writeContext(JSONObject json) {

        // The JSON is turned into a string now, on the caller's thread, so later changes to the
        // object don't affect what gets written.
        final String jsonContext = json.toString();
        EXECUTOR.submit(new Runnable() {
            public void run() {

                FileWriter persisted = null;

                try {

                    // FileWriter replaces the file's previous content rather than appending to it.
                    persisted = new FileWriter(obdevoFile);
                    persisted.write(jsonContext);

                } catch (IOException e) {

                    Log.e("ObdeVo", "writeContext: " + e.getMessage());
                } finally {
                    try {

                        if (persisted != null)
                            persisted.close();
                    } catch (Exception x) {

                        Log.e("ObdeVo", "writeContext: " + x.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Returns null when the ".aws.json" file cannot be opened or read. Like readContext, it is not
     * ordered after writes still queued on EXECUTOR.
     */
    PersistableUpload readPersistableUpload() {

        PersistableUpload persistableUpload = null;
        FileInputStream persisted = null;
        try {

            persisted = new FileInputStream(this.awsFile);

            // Deserialize the PersistableUpload object
            persistableUpload = (PersistableUpload) PersistableTransfer.deserializeFrom(persisted);

        } catch (IOException e) {

            Log.e("ObdeVo", "readPersistableTransfer: " + e.getMessage());
        } finally {
            try {

                if (persisted != null)
                    persisted.close();
            } catch (Exception x) {

                Log.e("ObdeVo", "readPersistableTransfer: " + x.getMessage());
            }
        }

        return persistableUpload;
    }
}
