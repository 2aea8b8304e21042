// Stand-in for Firebase Storage's FirebaseStorage: objects are files under one folder of this
// machine, <tmpdir>/storage-standin/<bucket>/<path>.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "storage-standin");
    private static final String BUCKET = "standin";
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(BUCKET, "");
    }

    /** Reads back the "gs://bucket/path" form of StorageReference.toString(). */
    public StorageReference getReferenceFromUrl(String url) {
        int slash = url.indexOf('/', 5);
        if (!url.startsWith("gs://") || slash < 6) {
            throw new IllegalArgumentException("Not a gs://bucket/path url: " + url);
        }
        return new StorageReference(url.substring(5, slash), "").child(url.substring(slash + 1));
    }
}
