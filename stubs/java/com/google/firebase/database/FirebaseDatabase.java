/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database, not served): a
 * client of the stand-in database server (stubs/server) over Firebase's REST form, GET, PUT, PATCH
 * and DELETE on <path>.json. The server's address is the string resource firebase_database_url;
 * getReferenceFromUrl keeps the path of the URL it is given and ignores its host. Listeners get the
 * value when attached; then the paths that have listeners are read again every second, and at once
 * after a write through this client, and listeners hear of what changed. Network calls run in order
 * on one background thread; listener calls come on the main thread.
 */
package com.google.firebase.database;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FirebaseDatabase {

    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static FirebaseDatabase instance;

    // One registered listener: its path, and the JSON it was last told of (null: not yet told).
    private static class Watch {
        final String path;
        final Object listener;
        final boolean once;
        String last;

        Watch(String path, Object listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }

    private final FirebaseApp app;
    private final String url;
    private final OkHttpClient http = new OkHttpClient();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Watch> watches = new CopyOnWriteArrayList<>();
    private final List<String> pendingWrites = new CopyOnWriteArrayList<>(); // paths of queued local writes
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "firebase-database");
        t.setDaemon(true);
        return t;
    });

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
        Context context = app.getApplicationContext();
        int id = context.getResources().getIdentifier("firebase_database_url", "string", context.getPackageName());
        url = context.getString(id).replaceAll("/+$", "");
        worker.scheduleWithFixedDelay(() -> poll(null), 1, 1, TimeUnit.SECONDS);
    }

    // A new default app (a new Application) gets a new client; the old one stops.
    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            if (instance != null) {
                instance.worker.shutdownNow();
            }
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    // The stand-in keeps no local copy of the data, so there is nothing to persist.
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(trim(path));
    }

    public DatabaseReference getReferenceFromUrl(String url) {
        return getReference(Uri.parse(url).getPath());
    }

    static String trim(String path) {
        return path == null ? "" : path.replaceAll("^/+|/+$", "");
    }

    private String rest(String method, String path, String body) throws IOException {
        StringBuilder u = new StringBuilder(url).append(path.isEmpty() ? "/" : "");
        for (String k : path.split("/")) {
            if (!k.isEmpty()) u.append('/').append(URLEncoder.encode(k, "UTF-8").replace("+", "%20"));
        }
        Request request = new Request.Builder().url(u + ".json")
                .method(method, body == null ? null : RequestBody.create(body, JSON)).build();
        try (Response response = http.newCall(request).execute()) {
            String text = response.body().string();
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + text);
            return text;
        }
    }

    Task<Void> write(String method, DatabaseReference ref, Object value, DatabaseReference.CompletionListener done) {
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        String body = method.equals("DELETE") ? null : GSON.toJson(value);
        synchronized (this) {
            pendingWrites.add(ref.path);
        }
        for (Watch w : watches) { // like Firebase, the value listeners of the written path hear a local write at once
            if (body != null && method.equals("PUT") && w.path.equals(ref.path) && w.listener instanceof ValueEventListener) {
                w.last = body;
                DataSnapshot snapshot = snapshot(w.path, body);
                post(w, () -> ((ValueEventListener) w.listener).onDataChange(snapshot));
            }
        }
        worker.execute(() -> {
            DatabaseError error = null;
            try {
                rest(method, ref.path, body);
                result.setResult(null);
            } catch (IOException e) {
                error = new DatabaseError(e.getMessage());
                result.setException(e);
            }
            pendingWrites.remove(ref.path);
            poll(ref.path);
            if (done != null) {
                DatabaseError e = error;
                main.post(() -> done.onComplete(e, ref));
            }
        });
        return result.getTask();
    }

    Task<DataSnapshot> read(String path) {
        TaskCompletionSource<DataSnapshot> result = new TaskCompletionSource<>();
        worker.execute(() -> {
            try {
                result.setResult(snapshot(path, rest("GET", path, null)));
            } catch (IOException e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    void watch(String path, Object listener, boolean once) {
        watches.add(new Watch(path, listener, once));
        worker.execute(() -> poll(path));
    }

    void unwatch(String path, Object listener) {
        for (Watch w : watches) {
            if (w.listener == listener && w.path.equals(path)) watches.remove(w);
        }
    }

    // Reads each listened path once (those above or below changedPath only, when given) and tells
    // the listeners what differs from what they were last told. A failed read is tried next time.
    private void poll(String changedPath) {
        Map<String, String> read = new HashMap<>();
        for (Watch w : watches) {
            if (changedPath != null && !overlaps(w.path, changedPath)) continue;
            String json = read.get(w.path);
            if (json == null) {
                try {
                    json = rest("GET", w.path, null);
                } catch (IOException e) {
                    continue;
                }
                read.put(w.path, json);
            }
            tell(w, json);
        }
    }

    // While a later local write to this data is queued, listeners wait for the state after it.
    private synchronized void tell(Watch w, String json) {
        if (json.equals(w.last) || pendingWrites.stream().anyMatch(p -> overlaps(w.path, p))) return;
        String before = w.last;
        w.last = json;
        if (w.listener instanceof ValueEventListener) {
            ValueEventListener l = (ValueEventListener) w.listener;
            DataSnapshot s = snapshot(w.path, json);
            if (w.once) watches.remove(w);
            post(w, () -> l.onDataChange(s));
        } else {
            childEvents(w, children(before), children(json));
        }
    }

    private void childEvents(Watch w, Map<String, Object> before, Map<String, Object> after) {
        ChildEventListener l = (ChildEventListener) w.listener;
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                post(w, () -> l.onChildRemoved(s));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : after.entrySet()) {
            DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
            String p = previous;
            if (!before.containsKey(e.getKey())) {
                post(w, () -> l.onChildAdded(s, p));
            } else if (!before.get(e.getKey()).equals(e.getValue())) {
                post(w, () -> l.onChildChanged(s, p));
            }
            previous = e.getKey();
        }
    }

    // Runs on the main thread unless the listener was removed in the meantime.
    private void post(Watch w, Runnable call) {
        main.post(() -> {
            if (w.once || watches.contains(w)) call.run();
        });
    }

    private static boolean overlaps(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    private static DataSnapshot snapshot(String path, String json) {
        return new DataSnapshot(path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1),
                plain(GSON.fromJson(json, Object.class)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(String json) {
        Object value = json == null ? null : plain(GSON.fromJson(json, Object.class));
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    // Gson's maps and lists as the HashMap and ArrayList that Firebase hands out.
    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put((String) e.getKey(), plain(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(plain(o));
            return list;
        }
        return value;
    }
}
