/*
 * Stand-in for com.google.firebase.database.DatabaseReference (firebase-database, not served): a
 * path in the stand-in database server; reads, writes and listeners go through the current
 * FirebaseDatabase (a reference kept from an earlier Application, as in a later Robolectric test,
 * reaches the current one).
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    final String path; // "a/b/c"; "" is the root

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        String child = FirebaseDatabase.trim(pathString);
        return new DatabaseReference(path.isEmpty() ? child : path + "/" + child);
    }

    public Task<Void> setValue(Object value) {
        return FirebaseDatabase.getInstance().write("PUT", this, value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        FirebaseDatabase.getInstance().write("PUT", this, value, listener);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return FirebaseDatabase.getInstance().write("PATCH", this, update, null);
    }

    public Task<Void> removeValue() {
        return FirebaseDatabase.getInstance().write("DELETE", this, null, null);
    }

    public Task<DataSnapshot> get() {
        return FirebaseDatabase.getInstance().read(path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().watch(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().watch(path, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().watch(path, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unwatch(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().unwatch(path, listener);
    }
}
