/*
 * Replacement for the Firebase Realtime Database (com.google.firebase:firebase-database, not
 * served): a location with an optional order and filter, computed from the in-memory tree.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderKey;
    private final String equalValue;

    Query(FirebaseDatabase database, List<String> path, String orderKey, String equalValue) {
        this.database = database;
        this.path = path;
        this.orderKey = orderKey;
        this.equalValue = equalValue;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, equalValue);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderKey, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        final Registration registration = new Registration(this, listener, null);
        synchronized (database) {
            database.registrations.add(registration);
        }
        // onCancelled is never called here; Firebase calls it when the server refuses the
        // listener, for example when security rules deny the read.
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                registration.value.onDataChange(snapshot());
            }
        });
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        remove(listener);
    }

    /** Drops the registrations of the listener, wherever it listens. */
    private void remove(Object listener) {
        synchronized (database) {
            for (Iterator<Registration> each = database.registrations.iterator(); each.hasNext(); ) {
                Registration registration = each.next();
                if (registration.value == listener || registration.child == listener) {
                    each.remove();
                }
            }
        }
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot());
            }
        });
    }

    DataSnapshot snapshot() {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), view(database.get(path)));
    }

    /** The children that the filter lets through, ordered by the ordering child, then by key. */
    private Object view(Object node) {
        if (orderKey == null || !(node instanceof Map)) {
            return node;
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            if (equalValue == null || equalValue.equals(orderValue(entry))) {
                entries.add(entry);
            }
        }
        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                // Order values are compared as strings here, so 10 sorts before 9 and a missing
                // child compares as the text null; Firebase puts children with no value first,
                // then false, true, numbers by value, then strings.
                String first = String.valueOf(orderValue(a));
                String second = String.valueOf(orderValue(b));
                return first.equals(second) ? a.getKey().compareTo(b.getKey()) : first.compareTo(second);
            }
        });
        Map<String, Object> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            ordered.put(entry.getKey(), entry.getValue());
        }
        return ordered;
    }

    private Object orderValue(Map.Entry<String, Object> entry) {
        return new DataSnapshot(entry.getKey(), entry.getValue()).child(orderKey).getValue();
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        // No key is checked here; Firebase throws a DatabaseException for a path containing '.',
        // '#', '$', '[' or ']'.
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** Whether a write at one path can change what is at the other: one lies on the other's path. */
    static boolean related(List<String> first, List<String> second) {
        int common = Math.min(first.size(), second.size());
        return first.subList(0, common).equals(second.subList(0, common));
    }

    /** A listener at a query, told of the writes that change what it watches. */
    static class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }

        void changed(final Object before) {
            final Object after = query.database.get(query.path);
            if (before == null ? after == null : before.equals(after)) {
                return;
            }
            FirebaseDatabase.post(new Runnable() {
                @Override
                public void run() {
                    if (value != null) {
                        value.onDataChange(query.snapshot());
                    } else {
                        tellChildren(before, after);
                    }
                }
            });
        }

        /** Calls the child listener for each child that is in after and not in before, and so on. */
        void tellChildren(Object before, Object after) {
            Map<String, Object> old = before instanceof Map ? (Map<String, Object>) before : Collections.<String, Object>emptyMap();
            Map<String, Object> now = after instanceof Map ? (Map<String, Object>) after : Collections.<String, Object>emptyMap();
            String previous = null;
            for (Map.Entry<String, Object> entry : now.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                if (!old.containsKey(entry.getKey())) {
                    child.onChildAdded(snapshot, previous);
                } else if (!old.get(entry.getKey()).equals(entry.getValue())) {
                    child.onChildChanged(snapshot, previous);
                }
                previous = entry.getKey();
            }
            for (Map.Entry<String, Object> entry : old.entrySet()) {
                if (!now.containsKey(entry.getKey())) {
                    child.onChildRemoved(new DataSnapshot(entry.getKey(), entry.getValue()));
                }
            }
        }
    }
}
