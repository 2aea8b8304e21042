// Stand-in for Firebase Realtime Database's ValueEventListener: called on the main thread with a
// snapshot of the data at a path or query.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
