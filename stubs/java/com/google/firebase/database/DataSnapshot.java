/*
 * Stand-in for com.google.firebase.database.DataSnapshot (firebase-database, not served): a key and
 * a value as read from the stand-in database server (HashMap for a node, Long for a whole number,
 * Double, String, Boolean; null where nothing is stored).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }

    public DataSnapshot child(String path) {
        String childKey = key;
        Object childValue = value;
        for (String k : path.split("/")) {
            if (k.isEmpty()) continue;
            childKey = k;
            childValue = childValue instanceof Map ? ((Map<?, ?>) childValue).get(k) : null;
        }
        return new DataSnapshot(childKey, childValue);
    }

    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    // In the server's order: whole-number keys first, by number, then the others by text.
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }
}
