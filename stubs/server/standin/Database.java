/*
 * Stand-in for the Firebase Realtime Database's data: one JSON tree in memory, stored the way
 * Firebase stores it (a list becomes a node keyed "0", "1", ...; a null or an empty node is no
 * node; a whole number is a Long; children in Firebase's key order). Paths are "a/b/c"; values are
 * plain Java as Gson parses JSON (Map, List, String, Long, Double, Boolean).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Database {

    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    // Firebase's order: keys that are 32-bit whole numbers first, by number, then the others by text.
    private static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private Object root;

    public Database(Object seed) {
        root = normalize(seed);
    }

    public synchronized Object get(String path) {
        Object node = root;
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return normalize(node);
    }

    public synchronized void put(String path, Object value) {
        root = set(root, keys(path), 0, normalize(value));
    }

    // Each key may itself be a path below the given one.
    public synchronized void patch(String path, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            put(path + "/" + e.getKey(), e.getValue());
        }
    }

    public synchronized void delete(String path) {
        put(path, null);
    }

    @SuppressWarnings("unchecked")
    private static Object set(Object node, List<String> keys, int i, Object value) {
        if (i == keys.size()) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>(KEY_ORDER);
        Object child = set(map.get(keys.get(i)), keys, i + 1, value);
        if (child == null) map.remove(keys.get(i));
        else map.put(keys.get(i), child);
        return map.isEmpty() ? null : map;
    }

    private static List<String> keys(String path) {
        List<String> keys = new ArrayList<>(Arrays.asList(path.split("/")));
        keys.removeIf(String::isEmpty);
        return keys;
    }

    // A deep copy in the stored form.
    private static Object normalize(Object value) {
        if (value instanceof List) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Object o : (List<?>) value) map.put(String.valueOf(map.size()), o);
            value = map;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        return value;
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?[1-9][0-9]{0,9}|0")) return null;
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }
}
