// Stand-in for Firebase Realtime Database's Query: the children of a path, ordered by a child value
// and optionally kept only where that value equals a string; answers come from the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final List<String> path;
    private final List<String> orderBy;
    private final boolean filtered;
    private final String equal;

    Query(List<String> path, List<String> orderBy, boolean filtered, String equal) {
        this.path = path;
        this.orderBy = orderBy;
        this.filtered = filtered;
        this.equal = equal;
    }

    public Query orderByChild(String path) {
        return new Query(this.path, FirebaseDatabase.split(path), filtered, equal);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, true, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(this, listener);
    }

    String spec() {
        return path + " " + orderBy + " " + filtered + " " + equal;
    }

    /** A copy of the data as this query sees it now (called with the database locked). */
    DataSnapshot answer() {
        Object node = FirebaseDatabase.getInstance().read(path);
        if (orderBy == null || !(node instanceof Map)) {
            return new DataSnapshot(DataSnapshot.copy(node));
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            children.add(Map.entry((String) e.getKey(), e.getValue()));
        }
        if (filtered) {
            children.removeIf(e -> !Objects.equals(valueAt(e.getValue()), equal));
        }
        // Stable sort over key-ordered children, so ties stay in key order.
        children.sort(Comparator.comparing((Map.Entry<String, Object> e) -> valueAt(e.getValue()), Query::compare));
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) {
            result.put(e.getKey(), DataSnapshot.copy(e.getValue()));
        }
        return new DataSnapshot(result.isEmpty() ? null : result);
    }

    private Object valueAt(Object child) {
        for (String k : orderBy) {
            child = child instanceof Map ? ((Map<?, ?>) child).get(k) : null;
        }
        return child;
    }

    // Missing first, then false, true, numbers, strings, and objects last.
    private static int compare(Object a, Object b) {
        int byRank = Integer.compare(rank(a), rank(b));
        if (byRank != 0) {
            return byRank;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }
}
