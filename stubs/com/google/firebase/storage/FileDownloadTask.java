// Stand-in for Firebase Storage's FileDownloadTask: the download made by StorageReference.getFile,
// whose success or failure reaches the listeners later on the main thread.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class FileDownloadTask {
    final TaskCallbacks<TaskSnapshot> callbacks = new TaskCallbacks<>();

    FileDownloadTask() {
    }

    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        callbacks.addOnSuccess(listener);
        return this;
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        callbacks.addOnFailure(listener);
        return this;
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
