/*
 * Stand-in for the app's backend endpoints, on the Backend (the seed's /settings/urls point each url.* key
 * here). Each does its work from what it receives. Uploads are kept in the database under
 * /backend/<kind>/<uid>/<key>, account state under the app's root node /bcs_config, seed data under /backend.
 * - POST /restapi/rest/export/dbpush and /sendcsv/ ?userid=&filename=: store the body as a file in
 *   <standin.uploads, default target/standin/uploads>/<userid>/<filename>; 200.
 * - POST /scanupload2/<uid> [scan...]: stores each scan; 200, or 208 {First, Last, LastScan} when another
 *   scanner of the user uploaded the same Md5 within the scan's MultiScanCheck minutes before it.
 * - POST /answerupload, /photoupload, /groupphotoupload, /photorecordupload /<uid>: store the record(s); 200.
 * - POST /addressvalidate/<uid>: 200 complete and well formed, 202 parts missing, 203 malformed.
 * - GET /getgroupphoto?userid=&id=&pid=: the uploaded group photo as {taken, guid}, a 0 byte, the image.
 * - POST /banvipremoval/?userid=: stores the notice. GET /getquestionnaire?UID=, /customlogo?UID=: the seed's
 *   questionnaire (JSON array) and logo (Base64) for the user, else its default. GET /termsofservice,
 *   /privacystatement: the seed's HTML.
 * - POST /setscannername, GET /getsubscriptioninfo?u=, POST /changescannerstate, /deleteAccountRequest/<uid>.
 * - POST /setadminpassword, /updateadminpassword, /setadminemail, /adminpwdreset /<uid>: users/<uid>/admin,
 *   answering the text the screens show; GET /confirmadmin?uid= stands for the admin e-mail's link.
 * - POST /setupstripe?api_version=&customer_id=: a fresh Stripe-style ephemeral key; no subscription (unpaid).
 * - GET /confirm?uid= stands for the registration e-mail's link: links the user's scanners and starts the
 *   unpaid trial subscription (status "trialing").
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class BackendEndpoints {

    static final String ROOT = "/bcs_config";
    static final String TRIAL_PRODUCT = "prod_C6H9kL0aR4T09h";
    static final Set<String> SCANNER_PRODUCTS = Set.of(TRIAL_PRODUCT, "prod_BUmfvxsHrKR9Nf");
    static final SecureRandom RANDOM = new SecureRandom();
    static final AtomicLong SEQ = new AtomicLong();

    interface Handler {
        void handle(HttpExchange ex) throws IOException;
    }

    public static void register(Backend backend, Database db) {
        add(backend, "/restapi/rest/export/dbpush", BackendEndpoints::storeFile);
        add(backend, "/sendcsv", BackendEndpoints::storeFile);
        add(backend, "/scanupload2", ex -> scanUpload(db, ex));
        add(backend, "/answerupload", ex -> upload(db, ex, "answers", "Md5", "ScanDate", "QuestionId"));
        add(backend, "/photoupload", ex -> upload(db, ex, "photos", "ScanDate", "taken"));
        add(backend, "/groupphotoupload", ex -> upload(db, ex, "groupphotos", "MemberId", "Guid"));
        add(backend, "/photorecordupload", ex -> upload(db, ex, "photorecords", "ScanDate", "ScannerId"));
        add(backend, "/addressvalidate", BackendEndpoints::addressValidate);
        add(backend, "/getgroupphoto", ex -> groupPhoto(db, ex));
        add(backend, "/banvipremoval", ex -> {
            db.put("/backend/banvipremovals/" + safe(query(ex).get("userid")) + "/" + stamp(), json(ex));
            reply(ex, 200, "");
        });
        add(backend, "/getquestionnaire", ex -> reply(ex, 200, seed(db, "questionnaire", query(ex).get("UID"))));
        add(backend, "/customlogo", ex -> reply(ex, 200, seed(db, "logo", query(ex).get("UID"))));
        add(backend, "/termsofservice", ex -> StandInServer.reply(ex, 200, "text/html", text(db.get("/backend/pages/termsofservice"))));
        add(backend, "/privacystatement", ex -> StandInServer.reply(ex, 200, "text/html", text(db.get("/backend/pages/privacystatement"))));
        add(backend, "/setscannername", ex -> scannerName(db, ex));
        add(backend, "/getsubscriptioninfo", ex -> StandInServer.reply(ex, 200, "application/json",
                Database.GSON.toJson(subscriptionCounts(db, query(ex).get("u")))));
        add(backend, "/changescannerstate", ex -> scannerState(db, ex));
        add(backend, "/deleteAccountRequest", ex -> deleteAccount(db, ex));
        add(backend, "/setadminpassword", ex -> setAdmin(db, ex, true));
        add(backend, "/setadminemail", ex -> setAdmin(db, ex, false));
        add(backend, "/updateadminpassword", ex -> updateAdminPasscode(db, ex));
        add(backend, "/adminpwdreset", ex -> {
            db.delete(ROOT + "/users/" + user(ex) + "/admin");
            reply(ex, 200, "The admin passcode has been removed from this account.");
        });
        add(backend, "/confirmadmin", ex -> confirmAdmin(db, ex));
        add(backend, "/setupstripe", BackendEndpoints::ephemeralKey);
        add(backend, "/confirm", ex -> confirm(db, ex));
    }

    // A request the handler cannot read (bad JSON, missing parts) gets a 400 with the reason.
    static void add(Backend backend, String path, Handler handler) {
        backend.add(path, ex -> {
            try {
                handler.handle(ex);
            } catch (RuntimeException e) {
                reply(ex, 400, "Bad request: " + e.getMessage());
            }
        });
    }

    static void storeFile(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        Path file = Paths.get(System.getProperty("standin.uploads", "target/standin/uploads"), safe(q.get("userid")),
                Paths.get(Objects.requireNonNull(q.get("filename"), "filename")).getFileName().toString());
        Files.createDirectories(file.getParent());
        Files.write(file, ex.getRequestBody().readAllBytes());
        reply(ex, 200, "");
    }

    static void scanUpload(Database db, HttpExchange ex) throws IOException {
        String node = "/backend/scans/" + user(ex);
        Map<String, Object> alert = null;
        for (Object o : Database.GSON.fromJson(body(ex), List.class)) {
            Map<?, ?> scan = (Map<?, ?>) o;
            if (alert == null) alert = multiScan(db.get(node), scan);
            db.put(node + "/" + key(scan, "Md5", "ScanDate", "ScannerId"), scan);
        }
        if (alert == null) reply(ex, 200, "");
        else StandInServer.reply(ex, 208, "application/json", Database.GSON.toJson(alert));
    }

    // The latest scan of the same Md5 by another scanner within the scan's MultiScanCheck minutes before it; the
    // names are the scan's own, else those of a matching scan that has them.
    static Map<String, Object> multiScan(Object stored, Map<?, ?> scan) {
        long minutes = num(scan.get("MultiScanCheck")), at = num(scan.get("ScanDate"));
        if (minutes <= 0 || scan.get("Md5") == null || !(stored instanceof Map)) return null;
        Map<?, ?> last = null, named = scan;
        for (Object o : ((Map<?, ?>) stored).values()) {
            Map<?, ?> s = (Map<?, ?>) o;
            long t = num(s.get("ScanDate"));
            if (scan.get("Md5").equals(s.get("Md5")) && !Objects.equals(scan.get("ScannerId"), s.get("ScannerId"))
                    && t <= at && at - t <= minutes * 60000) {
                if (last == null || t > num(last.get("ScanDate"))) last = s;
                if (named.get("First") == null && s.get("First") != null) named = s;
            }
        }
        if (last == null) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("First", text(named.get("First")));
        m.put("Last", text(named.get("Last")));
        m.put("LastScan", num(last.get("ScanDate")));
        return m;
    }

    // A JSON object or array of objects, each stored under its key fields.
    static void upload(Database db, HttpExchange ex, String kind, String... keyFields) throws IOException {
        Object body = Database.GSON.fromJson(body(ex), Object.class);
        String node = "/backend/" + kind + "/" + user(ex) + "/";
        for (Object o : body instanceof List ? (List<?>) body : List.of(body)) {
            db.put(node + key((Map<?, ?>) o, keyFields), o);
        }
        reply(ex, 200, "");
    }

    static void addressValidate(HttpExchange ex) throws IOException {
        Map<?, ?> a = json(ex);
        String street = part(a, "address1"), city = part(a, "city"), state = part(a, "state"), zip = part(a, "zip");
        if (street.isEmpty() || city.isEmpty() || state.isEmpty() || zip.isEmpty()) {
            reply(ex, 202, "Address incomplete");
        } else if (street.matches(".*\\d.*") && street.matches(".*[A-Za-z].*") && city.matches("[A-Za-z][A-Za-z .'-]*")
                && state.matches("[A-Za-z]{2}") && zip.matches("\\d{5}(-\\d{4})?")) {
            reply(ex, 200, "Address verified");
        } else {
            reply(ex, 203, "Address malformed");
        }
    }

    static void groupPhoto(Database db, HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        Object stored = db.get("/backend/groupphotos/" + safe(q.get("userid")) + "/" + safe(q.get("id")) + "_" + safe(q.get("pid")));
        if (!(stored instanceof Map) || ((Map<?, ?>) stored).containsKey("Deleted") || ((Map<?, ?>) stored).get("photo") == null) {
            reply(ex, 404, "No such photo");
            return;
        }
        Map<?, ?> photo = (Map<?, ?>) stored;
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("taken", num(photo.get("Taken")));
        meta.put("guid", photo.get("Guid"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Database.GSON.toJson(meta).getBytes(StandardCharsets.UTF_8));
        out.write(0);
        out.write(Base64.getMimeDecoder().decode(photo.get("photo").toString()));
        byte[] bytes = out.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        ex.close();
    }

    // The seed's /backend/<name>/<uid>, else /backend/<name>/default, as the app reads it ("" when none).
    static String seed(Database db, String name, String uid) {
        Object value = db.get("/backend/" + name + "/" + safe(uid));
        if (value == null) value = db.get("/backend/" + name + "/default");
        return value == null ? "" : value instanceof String ? (String) value : Database.GSON.toJson(lists(value));
    }

    // The stored form back to JSON: a node keyed "0".."n-1" is an array, as Firebase's REST form gives it.
    static Object lists(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new LinkedHashMap<>();
        ((Map<?, ?>) node).forEach((k, v) -> map.put(k.toString(), lists(v)));
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            // Any key that breaks the run 0, 1, 2, … in iteration order keeps the node an object
            // here, unlike Firebase, which also gives a node as an array when all its keys are
            // integers and more than half of the indices up to the largest are present, filling
            // the gaps with null; keys 1, 2, 3, for example, come back from Firebase as [null, a,
            // b, c] but stay an object here.
            if (!e.getKey().equals(String.valueOf(list.size()))) return map;
            list.add(e.getValue());
        }
        return list;
    }

    static void scannerName(Database db, HttpExchange ex) throws IOException {
        Map<?, ?> r = json(ex);
        if (part(r, "scanner_id").isEmpty() || part(r, "scanner_name").isEmpty()) {
            reply(ex, 400, "A scanner id and a scanner name are required.");
            return;
        }
        db.put(ROOT + "/scanners/" + safe(part(r, "scanner_id")) + "/scanner_name", part(r, "scanner_name"));
        reply(ex, 200, "OK");
    }

    // trials: the seed's trial_scanners while a scanner plan is trialing; monthly: the active scanner plans'
    // quantities; overrides: the seed's /backend/subscriptions/overrides/<uid>.
    static Map<String, Long> subscriptionCounts(Database db, String uid) {
        long trials = 0, monthly = 0;
        Object data = db.get(ROOT + "/users/" + safe(uid) + "/stripe/subscriptions/data");
        for (Object o : data instanceof Map ? ((Map<?, ?>) data).values() : List.of()) {
            Map<?, ?> sub = (Map<?, ?>) o;
            if (products(sub).stream().noneMatch(SCANNER_PRODUCTS::contains)) continue;
            if ("trialing".equals(sub.get("status"))) trials = num(db.get("/backend/subscriptions/trial_scanners"));
            if ("active".equals(sub.get("status"))) monthly += sub.get("quantity") == null ? 1 : num(sub.get("quantity"));
        }
        Map<String, Long> counts = new LinkedHashMap<>();
        counts.put("trials", trials);
        counts.put("overrides", num(db.get("/backend/subscriptions/overrides/" + safe(uid))));
        counts.put("monthly", monthly);
        return counts;
    }

    // plan.product, or items.data.*.plan.product, as ScannerFragment reads a subscription.
    static Set<Object> products(Map<?, ?> sub) {
        Set<Object> products = new HashSet<>();
        if (sub.get("plan") instanceof Map) products.add(((Map<?, ?>) sub.get("plan")).get("product"));
        Object items = sub.get("items") instanceof Map ? ((Map<?, ?>) sub.get("items")).get("data") : null;
        for (Object item : items instanceof Map ? ((Map<?, ?>) items).values() : List.of()) {
            Object plan = item instanceof Map ? ((Map<?, ?>) item).get("plan") : null;
            if (plan instanceof Map) products.add(((Map<?, ?>) plan).get("product"));
        }
        return products;
    }

    // Saves the states when the active scanners fit the subscriptions (or the trial); else 202.
    static void scannerState(Database db, HttpExchange ex) throws IOException {
        Map<?, ?> r = json(ex);
        String uid = safe(part(r, "user_id"));
        Map<String, Long> counts = subscriptionCounts(db, uid);
        long paid = counts.get("monthly") + counts.get("overrides");
        List<?> scanners = (List<?>) r.get("scanners");
        long active = scanners.stream().filter(s -> "true".equalsIgnoreCase(part((Map<?, ?>) s, "active"))).count();
        if (active > (paid > 0 ? paid : counts.get("trials"))) {
            reply(ex, 202, "The active scanners exceed the subscriptions of this account.");
            return;
        }
        for (Object s : scanners) {
            db.put(ROOT + "/users/" + uid + "/scanners/" + safe(part((Map<?, ?>) s, "scannerid")),
                    String.valueOf("true".equalsIgnoreCase(part((Map<?, ?>) s, "active"))));
        }
        reply(ex, 200, "OK");
    }

    // Keeps the request, then removes the user's data and scanners; the subscriptions stay.
    static void deleteAccount(Database db, HttpExchange ex) throws IOException {
        String uid = user(ex);
        Map<?, ?> r = json(ex);
        db.put("/backend/deleterequests/" + uid + "/" + stamp(), r);
        Object scanners = db.get(ROOT + "/users/" + uid + "/scanners");
        for (Object sid : scanners instanceof Map ? ((Map<?, ?>) scanners).keySet() : Set.of()) {
            db.delete(ROOT + "/scanners/" + sid);
        }
        if (!part(r, "scanner_id").isEmpty()) db.delete(ROOT + "/scanners/" + safe(part(r, "scanner_id")));
        Object stripe = db.get(ROOT + "/users/" + uid + "/stripe");
        db.delete(ROOT + "/users/" + uid);
        db.put(ROOT + "/users/" + uid + "/stripe", stripe);
        db.delete(ROOT + "/ban-vip-lists/" + uid);
        for (String kind : List.of("scans", "answers", "photos", "groupphotos", "photorecords")) {
            db.delete("/backend/" + kind + "/" + uid);
        }
        reply(ex, 200, "The account has been deleted.");
    }

    // The account's own e-mail (its MD5 is the user id) counts as confirmed; another awaits its link.
    static void setAdmin(Database db, HttpExchange ex, boolean withPasscode) throws IOException {
        String uid = user(ex), node = ROOT + "/users/" + uid + "/admin";
        Map<?, ?> r = json(ex);
        String email = part(r, "email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || withPasscode && part(r, "password").isEmpty()) {
            reply(ex, 400, withPasscode ? "A valid e-mail address and a passcode are required." : "A valid e-mail address is required.");
            return;
        }
        if (!withPasscode && db.get(node) == null) {
            reply(ex, 404, "No admin passcode is set up for this account.");
            return;
        }
        boolean confirmed = uid.equals(md5(email.toLowerCase(Locale.ENGLISH)));
        Map<String, Object> admin = new LinkedHashMap<>();
        admin.put("email", email);
        if (withPasscode) admin.put("passcode", part(r, "password"));
        admin.put("emailConfirmed", confirmed);
        db.patch(node, admin);
        reply(ex, 200, (withPasscode ? "The admin passcode has been set up" : "The admin e-mail has been changed")
                + (confirmed ? "." : ". A confirmation e-mail has been sent to " + email + ". Open its link to confirm the address."));
    }

    static void updateAdminPasscode(Database db, HttpExchange ex) throws IOException {
        String node = ROOT + "/users/" + user(ex) + "/admin";
        Map<?, ?> r = json(ex);
        Object admin = db.get(node);
        if (!(admin instanceof Map)) {
            reply(ex, 404, "No admin passcode is set up for this account.");
        } else if (!part(r, "email").equals(part((Map<?, ?>) admin, "email"))) {
            reply(ex, 403, "The admin e-mail does not match this account.");
        } else if (part(r, "password").isEmpty()) {
            reply(ex, 400, "A passcode is required.");
        } else {
            db.put(node + "/passcode", part(r, "password"));
            reply(ex, 200, "The admin passcode has been changed.");
        }
    }

    static void confirmAdmin(Database db, HttpExchange ex) throws IOException {
        String node = ROOT + "/users/" + safe(query(ex).get("uid")) + "/admin";
        if (db.get(node) == null) {
            reply(ex, 404, "No admin e-mail awaits confirmation.");
            return;
        }
        db.put(node + "/emailConfirmed", true);
        StandInServer.reply(ex, 200, "text/html", "<html><body><p>The admin e-mail address is confirmed.</p></body></html>");
    }

    static void ephemeralKey(HttpExchange ex) throws IOException {
        Map<String, String> p = query(ex);
        p.putAll(parse(body(ex)));
        String customer = p.containsKey("customer_id") ? p.get("customer_id") : p.get("custsomer_id");
        if (customer == null || customer.isEmpty()) {
            reply(ex, 400, "No customer");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> key = new LinkedHashMap<>();
        key.put("id", "ephkey_" + random());
        key.put("object", "ephemeral_key");
        key.put("associated_objects", List.of(Map.of("id", customer, "type", "customer")));
        key.put("created", now);
        key.put("expires", now + 3600);
        key.put("livemode", false);
        key.put("secret", "ek_test_" + random());
        StandInServer.reply(ex, 200, "application/json", Database.GSON.toJson(key));
    }

    // Links each of the user's scanners and starts the trial of the scanner plan once (unpaid: no payment).
    static void confirm(Database db, HttpExchange ex) throws IOException {
        String uid = safe(query(ex).get("uid"));
        Object scanners = db.get(ROOT + "/users/" + uid + "/scanners");
        if (!(scanners instanceof Map)) {
            reply(ex, 404, "No scanner is registered for this account.");
            return;
        }
        for (Object sid : ((Map<?, ?>) scanners).keySet()) {
            db.put(ROOT + "/scanners/" + sid + "/user_linked", true);
        }
        String node = ROOT + "/users/" + uid + "/stripe/subscriptions/data";
        Object data = db.get(node);
        boolean trialed = data instanceof Map && ((Map<?, ?>) data).values().stream()
                .anyMatch(s -> products((Map<?, ?>) s).contains(TRIAL_PRODUCT));
        if (!trialed) {
            long now = System.currentTimeMillis() / 1000;
            String id = "sub_" + random();
            Map<String, Object> sub = new LinkedHashMap<>();
            sub.put("id", id);
            sub.put("object", "subscription");
            sub.put("customer", uid);
            sub.put("plan", Map.of("id", "plan_trial", "object", "plan", "product", TRIAL_PRODUCT));
            sub.put("quantity", 1);
            sub.put("status", "trialing");
            sub.put("created", now);
            sub.put("trial_start", now);
            sub.put("trial_end", now + num(db.get("/backend/subscriptions/trial_days")) * 86400);
            db.put(node + "/" + id, sub);
        }
        StandInServer.reply(ex, 200, "text/html", "<html><body><p>Your registration is confirmed.</p></body></html>");
    }

    // --- shared helpers ---

    static void reply(HttpExchange ex, int code, String text) throws IOException {
        StandInServer.reply(ex, code, "text/plain", text);
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<?, ?> json(HttpExchange ex) throws IOException {
        Map<?, ?> map = Database.GSON.fromJson(body(ex), Map.class);
        return map == null ? Map.of() : map;
    }

    static Map<String, String> query(HttpExchange ex) {
        return parse(ex.getRequestURI().getRawQuery());
    }

    // name=value&... (a query or a form body), decoded.
    static Map<String, String> parse(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            int i = pair.indexOf('=');
            map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    // The user id the app appends to the URL: <context>/<uid>.
    static String user(HttpExchange ex) {
        String uid = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length()).replaceAll("^/+|/+$", "");
        if (uid.isEmpty()) throw new IllegalArgumentException("no user id in the path");
        return safe(uid);
    }

    // A database key or file name from a value: no path separators.
    static String safe(String value) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("a required value is missing");
        return value.replaceAll("[^A-Za-z0-9._@-]", "_");
    }

    static String key(Map<?, ?> record, String... fields) {
        StringBuilder key = new StringBuilder();
        for (String f : fields) key.append(key.length() > 0 ? "_" : "").append(safe(String.valueOf(record.get(f))));
        return key.toString();
    }

    static String stamp() {
        return System.currentTimeMillis() + "_" + SEQ.incrementAndGet();
    }

    static String part(Map<?, ?> map, String name) {
        Object v = map.get(name);
        return v == null || "null".equals(v) ? "" : v.toString().trim();
    }

    static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    static long num(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : value instanceof String && ((String) value).matches("-?\\d+") ? Long.parseLong((String) value) : 0;
    }

    static String random() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte x : d) hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
