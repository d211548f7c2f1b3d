// Starts the central service and login server stand-ins on one loopback HTTP server, for local runs and tests.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServers {

    public CentralService central;
    public LoginServer login;
    private final HttpServer server;
    private final ExecutorService pool;
    private static final SecureRandom RANDOM = new SecureRandom();

    private StandInServers(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        reset();
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
    }

    public static StandInServers start(int port) throws IOException {
        return new StandInServers(port);
    }

    /** Both servers start over from the data file, with no tokens. */
    public synchronized void reset() {
        if (central != null) {
            server.removeContext("/centralservice/");
            server.removeContext("/login/");
        }
        central = new CentralService();
        login = new LoginServer();
        server.createContext("/centralservice/", central);
        server.createContext("/login/", login);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String portalUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String serviceUrl() {
        return portalUrl() + "/centralservice/";
    }

    public String loginUrl() {
        return portalUrl() + "/login";
    }

    public void setSystemProperties() {
        System.setProperty("SERVICE_SERVER", serviceUrl());
        System.setProperty("LOGIN_SERVER_URL", loginUrl());
        System.setProperty("PORTAL_URL", portalUrl());
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StandInServers s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("SERVICE_SERVER=" + s.serviceUrl());
        System.out.println("LOGIN_SERVER_URL=" + s.loginUrl());
        System.out.println("PORTAL_URL=" + s.portalUrl());
    }

    /** An HTTP error answer: status code plus a short message. */
    static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static String randomToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static HttpError fail(int code, String message) {
        return new HttpError(code, message);
    }

    /** The data file, read afresh from the class path. */
    static JsonObject readData() {
        try (InputStream in = StandInServers.class.getResourceAsStream("/standin/central-data.json")) {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Query parameters plus, for a POST, the form fields of the body. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decodeInto(p, ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = ex.getRequestBody().read(b)) > 0; ) buf.write(b, 0, n);
            decodeInto(p, new String(buf.toByteArray(), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void decodeInto(Map<String, String> p, String raw) throws UnsupportedEncodingException {
        if (raw == null) return;
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            if (!part.isEmpty()) p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || body.length == 0;
        ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) ex.getResponseBody().write(body);
        ex.close();
    }

    static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static String errorJson(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o.toString();
    }
}
