/*
 * Stand-in for the backend's parser endpoints, on the Backend:
 * - POST /onlineparser2?userid=&uuid=, body the barcode text as a JSON string: runs the app's own parser
 *   engine (src/main/js/main.js, or the file named by -Dstandin.engine) with Rhino in UTC, as a server
 *   would, and answers {idinfo, version}; 422 {error} when the engine cannot read the text.
 * - POST /jsengine?user=&ver=&uuid=, body the app's X.509 RSA public key: 210 when the user has no
 *   active subscription, 202 when ver is not older than the engine's version, else 200 with the engine
 *   as the app reads it: 256 bytes of a fresh AES key encrypted with that key (RSA/ECB/PKCS1Padding),
 *   then the gzip'd tar (main.js its first entry) encrypted with the AES key (AES/ECB/PKCS5Padding).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ParserEndpoints {

    public static void register(Backend backend) {
        backend.add("/onlineparser2", ParserEndpoints::onlineParse);
        backend.add("/jsengine", ex -> engine(backend.db, ex));
    }

    static byte[] engineScript() throws IOException {
        return Files.readAllBytes(Paths.get(System.getProperty("standin.engine", "src/main/js/main.js")));
    }

    // Runs MyLibrary in a fresh scope: {getVersion()} or {getVersion(), getIdInfo()} when parseBarcode reads the text.
    static String[] runEngine(String text, String userId) throws IOException {
        String script = new String(engineScript(), StandardCharsets.UTF_8);
        Context cx = ContextFactory.getGlobal().enterContext();
        try {
            cx.setInterpretedMode(true);
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setTimeZone(TimeZone.getTimeZone("UTC"));
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, script, "main.js", 1, null);
            Scriptable library = (Scriptable) ScriptableObject.getProperty(scope, "MyLibrary");
            String version = Context.toString(ScriptableObject.callMethod(library, "getVersion", new Object[0]));
            if (text == null || !Context.toBoolean(ScriptableObject.callMethod(library, "parseBarcode", new Object[] {text, userId}))) {
                return new String[] {version};
            }
            return new String[] {version, Context.toString(ScriptableObject.callMethod(library, "getIdInfo", new Object[0]))};
        } finally {
            Context.exit();
        }
    }

    static void onlineParse(HttpExchange ex) throws IOException {
        String text = Database.GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), String.class);
        String[] result = runEngine(text, param(ex, "userid"));
        if (result.length == 2) {
            StandInServer.reply(ex, 200, "application/json", "{\"idinfo\":" + result[1] + ",\"version\":" + result[0] + "}");
        } else {
            StandInServer.reply(ex, 422, "application/json", "{\"error\":\"Not a licence or MRZ the engine reads\"}");
        }
    }

    static void engine(Database db, HttpExchange ex) throws IOException {
        byte[] publicKey = ex.getRequestBody().readAllBytes();
        if (!activeSubscription(db, param(ex, "user"))) {
            StandInServer.reply(ex, 210, "text/plain", "");
            return;
        }
        Map<?, ?> version = Database.GSON.fromJson(runEngine(null, null)[0], Map.class);
        if (!older(param(ex, "ver"), String.valueOf(version.get("version")))) {
            StandInServer.reply(ex, 202, "text/plain", "");
            return;
        }
        byte[] body;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
            KeyGenerator aes = KeyGenerator.getInstance("AES");
            aes.init(128);
            SecretKey secret = aes.generateKey();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, key);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(rsa.doFinal(secret.getEncoded()));
            out.write(cipher.doFinal(tarGz(engineScript())));
            body = out.toByteArray();
        } catch (GeneralSecurityException e) {
            StandInServer.reply(ex, 400, "text/plain", "Not an RSA public key: " + e.getMessage());
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }

    // A subscription of users/<uid>/stripe/subscriptions/data whose status is "active".
    static boolean activeSubscription(Database db, String user) {
        Object data = db.get("/bcs_config/users/" + user + "/stripe/subscriptions/data");
        if (!(data instanceof Map)) return false;
        for (Object sub : ((Map<?, ?>) data).values()) {
            if (sub instanceof Map && "active".equals(((Map<?, ?>) sub).get("status"))) return true;
        }
        return false;
    }

    // Dotted versions compared number by number; a version without numbers ("ONLINE") is older than any.
    static boolean older(String ver, String engine) {
        String[] a = ver == null ? new String[0] : ver.replaceAll("^\\D+|\\D+$", "").split("\\D+");
        String[] b = engine.split("\\D+");
        for (int i = 0; i < b.length; i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : -1;
            if (x != Long.parseLong(b[i])) return x < Long.parseLong(b[i]);
        }
        return false;
    }

    static byte[] tarGz(byte[] script) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            TarArchiveEntry entry = new TarArchiveEntry("main.js");
            entry.setSize(script.length);
            tar.putArchiveEntry(entry);
            tar.write(script);
            tar.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }

    static String param(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
