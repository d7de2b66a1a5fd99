/*
 * Replacement for the Firebase Realtime Database (com.google.firebase:firebase-database, not
 * served): a location in the in-memory tree.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    private static long lastStamp;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String path) {
        List<String> keys = new ArrayList<>(this.path);
        keys.addAll(split(path));
        return new DatabaseReference(database, keys);
    }

    /** A new child whose key is unique and sorts after every key pushed before it. */
    public DatabaseReference push() {
        synchronized (DatabaseReference.class) {
            // Unlike Firebase's 20-character push ids, these keys are a dash and 16 digits:
            // milliseconds times 1000, raised by one when two pushes share a millisecond.
            lastStamp = Math.max(System.currentTimeMillis() * 1000, lastStamp + 1);
            return child(String.format("-%016d", lastStamp));
        }
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void setValue(Object value) {
        database.set(path, value);
    }

    /** Hears onChildAdded for each child there now, then each later change of a child. */
    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        final Query.Registration registration = new Query.Registration(this, null, listener);
        synchronized (database) {
            database.registrations.add(registration);
        }
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                registration.tellChildren(null, database.get(path));
            }
        });
        return listener;
    }
}
