// Stand-in for Firebase Storage's StorageReference: an object path in a bucket, stored as a file
// under the stand-in's folder; uploads read the Uri through the app's ContentResolver.
package com.google.firebase.storage;

import android.app.AppGlobals;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unlike Firebase, which transfers in the background over the network, putFile and getFile do all
 * file work synchronously on the calling thread, and putFile reads the whole Uri into memory
 * first; only the listener calls are deferred to the main thread.
 */
public class StorageReference {
    private static final int CHUNK = 256 * 1024;

    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String path) {
        List<String> parts = new ArrayList<>(Arrays.asList((this.path + "/" + path).split("/")));
        parts.removeIf(String::isEmpty);
        return new StorageReference(bucket, String.join("/", parts));
    }

    /** Copies the Uri's bytes into the object, reporting progress in 256 KiB steps. */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        try (InputStream in = AppGlobals.getInitialApplication().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException("Cannot open " + uri);
            }
            byte[] bytes = in.readAllBytes();
            File file = file();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            long sent = 0;
            do {
                sent = Math.min(sent + CHUNK, bytes.length);
                task.callbacks.progress(new UploadTask.TaskSnapshot(sent, bytes.length));
            } while (sent < bytes.length);
            task.callbacks.succeed(new UploadTask.TaskSnapshot(sent, bytes.length));
        } catch (Exception e) {
            task.callbacks.fail(e);
        }
        return task;
    }

    /** Copies the object into the given file; a missing object fails. */
    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        try {
            if (!file().isFile()) {
                throw new FileNotFoundException("Object does not exist at " + this);
            }
            Files.copy(file().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.callbacks.succeed(new FileDownloadTask.TaskSnapshot());
        } catch (Exception e) {
            task.callbacks.fail(e);
        }
        return task;
    }

    private File file() {
        return new File(new File(FirebaseStorage.ROOT, bucket), path);
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }
}
