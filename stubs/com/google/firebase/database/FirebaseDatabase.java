/*
 * Replacement for the Firebase Realtime Database (com.google.firebase:firebase-database, not
 * served): one JSON-like tree in memory, seeded from firebase-seed.json in stubs/ (the server's
 * contents). Maps are never changed in place: a write builds new maps along its path, so a
 * snapshot keeps the tree as it was. Listeners are called on the main thread, after the call that
 * adds them or the write that changes what they watch.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private Object root;
    private boolean used;
    final List<Query.Registration> registrations = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            InputStream seed = FirebaseDatabase.class.getResourceAsStream("/firebase-seed.json");
            try {
                instance.root = toTree(new JSONObject(new Scanner(seed, "UTF-8").useDelimiter("\\A").next()));
            } catch (JSONException e) {
                throw new DatabaseException("Bad seed: " + e.getMessage());
            }
        }
        return instance;
    }

    /** Like the real one, this may only be set before the database is first used. */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        // The enabled value is ignored here and nothing is kept on disk; in Firebase, true makes
        // the client cache data and queued writes on disk across restarts.
        if (used) {
            throw new DatabaseException("Calls to setPersistenceEnabled() must be made before any other usage");
        }
    }

    public synchronized DatabaseReference getReference(String path) {
        used = true;
        return new DatabaseReference(this, Query.split(path));
    }

    synchronized Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    void set(List<String> path, Object value) {
        List<Query.Registration> affected = new ArrayList<>();
        List<Object> before = new ArrayList<>();
        synchronized (this) {
            for (Query.Registration registration : registrations) {
                if (Query.related(registration.query.path, path)) {
                    affected.add(registration);
                    before.add(get(registration.query.path));
                }
            }
            root = put(root, path, 0, toTree(value));
        }
        for (int i = 0; i < affected.size(); i++) {
            affected.get(i).changed(before.get(i));
        }
    }

    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = node instanceof Map
                ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = put(copy.get(path.get(depth)), path, depth + 1, value);
        if (child == null) {
            copy.remove(path.get(depth));
        } else {
            copy.put(path.get(depth), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** Strings, booleans and numbers are stored as they are, maps by key, other objects by field. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) ? (Object) ((Number) value).longValue() : (Object) number;
        }
        TreeMap<String, Object> map = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    putChild(map, String.valueOf(entry.getKey()), entry.getValue());
                }
            } else if (value instanceof JSONObject) {
                for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    putChild(map, key, ((JSONObject) value).get(key));
                }
            } else {
                // Only public fields are read here, while Firebase's mapper also reads public
                // getters and stores a List as children keyed 0, 1, 2. A List such as ArrayList
                // has no public fields, so here it becomes an empty map and is stored as null,
                // which removes the node.
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        putChild(map, field.getName(), field.get(value));
                    }
                }
            }
        } catch (JSONException | IllegalAccessException e) {
            throw new DatabaseException("Can't store " + value.getClass().getName() + ": " + e.getMessage());
        }
        return map.isEmpty() ? null : map;
    }

    private static void putChild(TreeMap<String, Object> map, String key, Object value) {
        Object child = toTree(value);
        if (child != null) {
            map.put(key, child);
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
