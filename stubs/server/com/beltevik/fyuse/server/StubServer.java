package com.beltevik.fyuse.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers: one small in-memory server (JDK com.sun.net.httpserver) that
 * answers, on this machine, every host that the app's URLs name (the hosts file and trust store
 * made by make-tls.sh point them here). It serves the paths the app calls; only the path
 * matters. Each area registers its routes, and they share the state in {@link Data}.
 * It listens on 127.0.0.1 (or the system property stub.address, another loopback address, so that
 * several builds can run at once), ports https 443 and http 80.
 */
public class StubServer {

    /** One request: method, path, query and form parameters, the raw body. */
    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> params = new HashMap<>();
        public byte[] body;
        public Map<String, java.util.List<String>> headers;

        public String param(String name) {
            return params.get(name);
        }
    }

    /** A reply: status, content type and body. */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object json) {
            return new Reply(200, "application/json", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply error(int status, String message) {
            return new Reply(status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
        }

        /** No reply at all: the connection is dropped, as when a network cuts a request off. */
        public static final Reply DROP = new Reply(0, "", new byte[0]);
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static StubServer instance;

    public final Data data = new Data();
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, Handler> prefixRoutes = new LinkedHashMap<>();
    private HttpsServer https;
    private HttpServer http;

    /**
     * Starts the server once for this JVM, or gives the running one with its state cleared.
     */
    public static synchronized StubServer start() throws Exception {
        if (instance == null) {
            instance = new StubServer();
            instance.listen();
        }
        instance.reset();
        return instance;
    }

    /** Forgets everything that was stored, and the routes that tests added. */
    public synchronized void reset() {
        data.clear();
        routes.clear();
        prefixRoutes.clear();
        Routes.register(this);
    }

    /** Answers "METHOD /path" exactly. */
    public synchronized void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    /** Answers "METHOD /path..." for every path that starts with the prefix. */
    public synchronized void routePrefix(String method, String prefix, Handler handler) {
        prefixRoutes.put(method + " " + prefix, handler);
    }

    private void listen() throws Exception {
        String address = System.getProperty("stub.address", "127.0.0.1");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("server.keystore", "target/tls/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serve);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    private Handler find(String method, String path) {
        synchronized (this) {
            Handler handler = routes.get(method + " " + path);
            if (handler == null && path.endsWith("/")) {
                handler = routes.get(method + " " + path.substring(0, path.length() - 1));
            }
            if (handler != null) {
                return handler;
            }
            String key = method + " " + path;
            Handler best = null;
            int bestLength = -1;
            for (Map.Entry<String, Handler> e : prefixRoutes.entrySet()) {
                if (key.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                    best = e.getValue();
                    bestLength = e.getKey().length();
                }
            }
            return best;
        }
    }

    private void serve(HttpExchange exchange) {
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getRawPath();
            request.headers = exchange.getRequestHeaders();
            parseParams(exchange.getRequestURI().getRawQuery(), request.params);
            request.body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseParams(new String(request.body, StandardCharsets.UTF_8), request.params);
            }
            Handler handler = find(request.method, request.path);
            Reply reply;
            if (handler == null) {
                reply = Reply.error(404, "no such path: " + request.method + " " + request.path);
            } else {
                reply = handler.handle(request);
            }
            if (reply == Reply.DROP) {
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception e) {
            try {
                byte[] message = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, message.length);
                exchange.getResponseBody().write(message);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    static void parseParams(String query, Map<String, String> into) throws Exception {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(name, value);
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
