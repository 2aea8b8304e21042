// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree; writes
// store beans as maps of their properties and answer the value listeners above or below the path.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPush;

    DatabaseReference(List<String> path) {
        super(path, null, false, null);
    }

    public DatabaseReference child(String path) {
        List<String> full = new ArrayList<>(this.path);
        full.addAll(FirebaseDatabase.split(path));
        return new DatabaseReference(full);
    }

    /** A child with a new key: the time in milliseconds (kept increasing), 8 chars in ASCII order. */
    public DatabaseReference push() {
        long time;
        synchronized (DatabaseReference.class) {
            time = lastPush = Math.max(System.currentTimeMillis(), lastPush + 1);
        }
        char[] key = new char[8];
        for (int i = 7; i >= 0; i--, time >>>= 6) {
            key[i] = PUSH_CHARS.charAt((int) (time & 63));
        }
        return child(new String(key));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void setValue(Object value) {
        FirebaseDatabase.getInstance().write(path, normalize(value));
    }

    public void removeValue() {
        FirebaseDatabase.getInstance().write(path, null);
    }

    /** Numbers become Long or Double; beans become maps of their non-null properties. */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<?, ?> map = value instanceof Map ? (Map<?, ?>) value : FirebaseDatabase.MAPPER.convertValue(value, Map.class);
        Map<String, Object> node = new TreeMap<>();
        map.forEach((k, v) -> {
            Object child = normalize(v);
            if (child != null) {
                node.put(k.toString(), child);
            }
        });
        return node.isEmpty() ? null : node;
    }
}
