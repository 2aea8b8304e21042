// Part of the Firebase Storage stand-in: the outcome of an upload or download, handed to its
// listeners later on the main thread (progress first, then success or failure), including
// listeners added after that.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners run on the main thread only after the transfer has ended, so progress listeners get
 * every recorded snapshot at once, not during the transfer as in Firebase; later listeners are
 * each posted separately.
 */
final class TaskCallbacks<S> {
    private final List<S> progress = new ArrayList<>();
    private final List<Runnable> waitingProgress = new ArrayList<>();
    private final List<Runnable> waitingEnd = new ArrayList<>();
    private S result;
    private Exception error;
    private boolean delivered;

    void progress(S snapshot) {
        progress.add(snapshot);
    }

    void succeed(S snapshot) {
        result = snapshot;
        post(this::deliver);
    }

    void fail(Exception e) {
        error = e;
        post(this::deliver);
    }

    void addOnSuccess(OnSuccessListener<? super S> listener) {
        add(waitingEnd, () -> {
            if (error == null) {
                listener.onSuccess(result);
            }
        });
    }

    void addOnFailure(OnFailureListener listener) {
        add(waitingEnd, () -> {
            if (error != null) {
                listener.onFailure(error);
            }
        });
    }

    void addOnProgress(OnProgressListener<? super S> listener) {
        add(waitingProgress, () -> progress.forEach(listener::onProgress));
    }

    private void add(List<Runnable> waiting, Runnable call) {
        if (delivered) {
            post(call);
        } else {
            waiting.add(call);
        }
    }

    private void deliver() {
        delivered = true;
        waitingProgress.forEach(Runnable::run);
        waitingEnd.forEach(Runnable::run);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
