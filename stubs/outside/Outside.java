/*
 * Stand-in for the outside web services the app calls by name: one plain HTTP server on port 80
 * and one HTTPS server on port 443 on this machine, each passing a request to the service that
 * its Host header names. build/hosts points those names at 127.0.0.1; the HTTPS server's key
 * (target/outside.p12, one certificate for every name it serves) is made at build time by
 * build/android-resources.sh, and the test JVM trusts it through target/outside-trust.p12.
 *
 * Started with the backend by BackendListener.
 */
package outside;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import backend.Backend;

public class Outside {

    /** The services by host name, over http and over https. */
    private static final Map<String, HttpHandler> HTTP = new HashMap<>();
    private static final Map<String, HttpHandler> HTTPS = new HashMap<>();
    private static boolean started;

    /** Starts both servers once per JVM; a server already on a port is taken as this one. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        HTTP.put("api.aladhan.com", Aladhan::serve);
        HTTPS.put("muslimsalat.com", MuslimSalat::serve);
        HTTPS.put("maps.googleapis.com", GooglePlaces::serve);

        char[] password = "galbevik".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/outside.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Sets up the JDK's TLS classes now: Robolectric puts Conscrypt first among the JVM's
        // security providers later, and the JDK's TLS can't set up its curves through it.
        tls.createSSLEngine();

        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            listen(http, HTTP);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            listen(https, HTTPS);
        } catch (BindException e) {
            System.out.println("Outside: port 80 or 443 is in use, taking that server as the stand-ins");
        }
    }

    private static void listen(HttpServer server, Map<String, HttpHandler> services) {
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            HttpHandler service = services.get(host);
            if (service == null) {
                reply(exchange, 404, "no service for host " + host);
            } else {
                try {
                    service.handle(exchange);
                } catch (RuntimeException e) {
                    reply(exchange, 400, String.valueOf(e));
                }
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(2));
        server.start();
    }

    /** Sends maps and lists as JSON (values as strings), in UTF-8 with its charset named. */
    static void reply(HttpExchange exchange, int code, Object reply) throws IOException {
        byte[] bytes = Backend.json(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The query's parameters (the app sends them unencoded). */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return params;
    }
}
