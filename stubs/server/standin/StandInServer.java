/*
 * Stand-in servers for the app, one program on loopback: the Firebase Realtime Database's REST form
 * (GET, PUT, PATCH, DELETE on <path>.json, JSON bodies) over the in-memory Database, loaded from
 * stubs/server/seed.json, and the HTTPS Backend on port 8443. At the server's local midnight every scanner's
 * daily_scan_count is set to 0.
 * Arguments: [database port, 9000] [seed file] [backend key store, target/standin/keystore.p12].
 * Prints "standin ready" once both listen; ends at the end of its standard input, or, given
 * -Dstandin.parent=<pid>, when that process ends (the test run's Maven, so one server serves every test JVM); or on SIGTERM.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StandInServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        String seed = args.length > 1 ? args[1] : "stubs/server/seed.json";
        String keystore = args.length > 2 ? args[2] : "target/standin/keystore.p12";

        Database db = new Database(Database.GSON.fromJson(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8), Object.class));
        HttpServer rest = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        rest.createContext("/", ex -> serveRest(db, ex));
        rest.setExecutor(Executors.newCachedThreadPool());
        Backend backend = new Backend(db, 8443, keystore, "standin".toCharArray());
        ParserEndpoints.register(backend);
        BackendEndpoints.register(backend, db);
        rest.start();
        backend.start();
        resetDailyScanCountsAtMidnight(Executors.newSingleThreadScheduledExecutor(), db);
        System.out.println("standin ready");
        System.out.flush();
        String parent = System.getProperty("standin.parent");
        if (parent != null) {
            ProcessHandle.of(Long.parseLong(parent)).ifPresent(p -> p.onExit().join());
        } else {
            while (System.in.read() != -1) {
            }
        }
        System.exit(0);
    }

    // The day's scan counts (scanners/<id>/daily_scan_count) start again at 0 at the server's local midnight.
    static void resetDailyScanCountsAtMidnight(ScheduledExecutorService timer, Database db) {
        ZonedDateTime now = ZonedDateTime.now();
        long delay = Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay(now.getZone())).toMillis();
        timer.schedule(() -> {
            Object scanners = db.get("bcs_config/scanners");
            if (scanners instanceof Map) {
                for (Object id : ((Map<?, ?>) scanners).keySet()) {
                    db.put("bcs_config/scanners/" + id + "/daily_scan_count", 0L);
                }
            }
            resetDailyScanCountsAtMidnight(timer, db);
        }, delay, TimeUnit.MILLISECONDS);
    }

    // Replies with the data read or written, as Firebase's REST form does.
    @SuppressWarnings("unchecked")
    private static void serveRest(Database db, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.endsWith(".json")) {
            reply(ex, 404, "application/json", "{\"error\":\"404 Not Found\"}");
            return;
        }
        path = path.substring(0, path.length() - 5);
        try {
            Object body = Database.GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Object.class);
            switch (ex.getRequestMethod()) {
                case "GET":
                    body = db.get(path);
                    break;
                case "PUT":
                    db.put(path, body);
                    body = db.get(path);
                    break;
                case "PATCH":
                    db.patch(path, (Map<String, Object>) body);
                    break;
                case "DELETE":
                    db.delete(path);
                    break;
                default:
                    reply(ex, 405, "application/json", "{\"error\":\"405 Method Not Allowed\"}");
                    return;
            }
            reply(ex, 200, "application/json", Database.GSON.toJson(body));
        } catch (RuntimeException e) {
            reply(ex, 400, "application/json", Database.GSON.toJson(Map.of("error", String.valueOf(e.getMessage()))));
        }
    }

    static void reply(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }
}
