// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of the data at a path taken when
// the answer was given; getValue maps it onto a class through its bean properties.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** The children in the order of the answer (key order, or the query's order). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            ((Map<?, ?>) value).values().forEach(v -> children.add(new DataSnapshot(v)));
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.MAPPER.convertValue(value, valueType);
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = node instanceof TreeMap ? new TreeMap<>() : new LinkedHashMap<>();
        ((Map<?, ?>) node).forEach((k, v) -> copy.put((String) k, copy(v)));
        return copy;
    }
}
