/*
 * Stand-in for the Melbelor web server, which can't be had here: HTTPS on
 * localhost with the self-signed certificate in stubs/localhost.p12. It
 * answers GET /api/jobs/<id> with the snapshot last set for that job, to that
 * job's session cookie only, and keeps what is PUT to any other path.
 */
package app.melbelor.web;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MelbelorWebServer {
    private static final char[] PASSWORD = "melbelor".toCharArray();

    /** jobId -> {session cookie, snapshot JSON}. */
    private final Map<String, String[]> jobs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, Headers> uploadHeaders = new ConcurrentHashMap<>();

    public MelbelorWebServer(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** What GET /api/jobs/<jobId> answers from now on, to the given session cookie ("name=value"). */
    public void setJob(String jobId, String sessionCookie, String snapshotJson) {
        jobs.put(jobId, new String[] {sessionCookie, snapshotJson});
    }

    public byte[] upload(String path) {
        return uploads.get(path);
    }

    public Headers uploadHeaders(String path) {
        return uploadHeaders.get(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("PUT".equals(exchange.getRequestMethod())) {
            uploads.put(path, exchange.getRequestBody().readAllBytes());
            uploadHeaders.put(path, exchange.getRequestHeaders());
            respond(exchange, 200, "{}");
        } else if (path.startsWith("/api/jobs/")) {
            String[] job = jobs.get(path.substring("/api/jobs/".length()));
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (job == null) {
                respond(exchange, 404, "{\"error\":\"not found\"}");
            } else if (cookies == null || !Arrays.asList(cookies.split(";\\s*")).contains(job[0])) {
                respond(exchange, 401, "{\"error\":\"signed out\"}");
            } else {
                respond(exchange, 200, job[1]);
            }
        } else {
            respond(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
