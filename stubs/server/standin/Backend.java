/*
 * Stand-in for the app's backend: an HTTPS server on loopback that the code's fixed URLs
 * (https://backend.example:8443, https://upload-server.example:8443) and the url.* settings reach,
 * through the hosts file and trust store that tools/standin-certs.sh makes. GET / answers 200
 * (reachability). Endpoints register with add(path, handler); they share the database.
 */
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    final Database db;
    private final HttpsServer server;

    Backend(Database db, int port, String keystore, char[] password) throws Exception {
        this.db = db;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        add("/", ex -> StandInServer.reply(ex, ex.getRequestURI().getPath().equals("/") ? 200 : 404, "text/plain", ""));
    }

    public void add(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    void start() {
        server.start();
    }
}
