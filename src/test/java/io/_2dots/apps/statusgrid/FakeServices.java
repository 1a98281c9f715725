/*
 * Runs a JDK HttpServer on a loopback port picked by the system, answering every request from maps
 * of canned bodies and statuses keyed by method and path, and recording each request. Tests set
 * answers with answer(), point the application at url(), read traffic through sent() or requests,
 * and clear state with reset(). The server thread writes the maps and list while test threads read
 * them, hence the concurrent collections.
 */
package io._2dots.apps.statusgrid;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The outside services for the tests, on a local port: each answer is set by the test for
 * "METHOD /path" (no query); the scheduler answers "scheduled" with a new uuid unless told
 * otherwise; every request is recorded.
 */
public class FakeServices {

    /**
     * Path lookups and prefix filters use path(), which drops any query string, so answers cannot
     * be told apart by query.
     */
    public record Request(String method, String uri, String body) {
        public String path() {
            return uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
        }
    }

    private final HttpServer server;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    /**
     * Numbers the generated scheduler uuids; reset() leaves it alone, so uuids keep rising across
     * tests that share this instance.
     */
    private final AtomicInteger jobs = new AtomicInteger();
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    public FakeServices() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context on "/" handles every path; e.g. a POST to "/ai?x=1" is recorded and looked
        // up under the key "POST /ai".
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), body);
            requests.add(request);
            String key = request.method() + " " + request.path();
            String answer = answers.get(key);
            // A made-up scheduled uuid is returned only when no answer is set for that exact key,
            // so a test can still force a scheduler failure.
            if (answer == null && request.path().equals("/scheduler/api/schedule")) {
                answer = "{\"uuid\":\"job-" + jobs.incrementAndGet() + "\",\"status\":\"scheduled\"}";
            }
            byte[] bytes = (answer != null ? answer : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Status order: one set by the three-argument answer() wins; otherwise 200 when there
            // is an answer or the method is POST, else 404. So an unanswered GET gets 404 with
            // "{}", and an unanswered POST gets 200 with "{}".
            exchange.sendResponseHeaders(statuses.getOrDefault(key, answer != null || key.startsWith("POST") ? 200 : 404), bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void answer(String methodAndPath, String json) {
        answers.put(methodAndPath, json);
    }

    public void answer(String methodAndPath, int status, String json) {
        answers.put(methodAndPath, json);
        statuses.put(methodAndPath, status);
    }

    /**
     * Returns matching requests in arrival order; a prefix such as "/plane" matches every path
     * that starts with it.
     */
    public List<Request> sent(String method, String pathPrefix) {
        return requests.stream().filter(r -> r.method().equals(method) && r.path().startsWith(pathPrefix)).toList();
    }

    /**
     * Clears answers, statuses and the request log, but the server keeps running.
     */
    public void reset() {
        answers.clear();
        statuses.clear();
        requests.clear();
    }
}
