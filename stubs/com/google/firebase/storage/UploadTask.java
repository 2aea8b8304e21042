// Stand-in for Firebase Storage's UploadTask: the upload made by StorageReference.putFile, whose
// progress and success or failure reach the listeners later on the main thread.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Listeners here fire only after putFile has already finished; Firebase's UploadTask also offers
 * pause, resume and cancel, which this stub lacks.
 */
public class UploadTask {
    final TaskCallbacks<TaskSnapshot> callbacks = new TaskCallbacks<>();

    UploadTask() {
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        callbacks.addOnSuccess(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        callbacks.addOnFailure(listener);
        return this;
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        callbacks.addOnProgress(listener);
        return this;
    }

    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
