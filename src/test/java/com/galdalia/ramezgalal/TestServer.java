/*
 * Serves fixed responses over HTTP for tests: the constructor binds and starts the server, handle
 * chooses each response by path and counts every request per path, and close opens the gate before
 * stopping so that no handler stays blocked on it.
 */
package com.galdalia.ramezgalal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on the loopback address at a free port. /song.mp3 and /other.mp3 serve
 * BODY as audio, /page.mp3 as text/html, /missing.mp3 is 404, /slow.mp3 dribbles for up to 10 s
 * and /gate.mp3 answers once the gate is opened.
 */
final class TestServer implements AutoCloseable {
    static final byte[] BODY = new byte[100000];
    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 31);
        }
    }

    final CountDownLatch gate = new CountDownLatch(1);
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // A cached pool keeps one handler waiting on the gate or the slow body from delaying other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int requests(String path) {
        // A path never requested gives 0 without adding a map entry.
        return requests.getOrDefault(path, new AtomicInteger()).get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/missing.mp3")) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            if (path.equals("/gate.mp3")) {
                // Waits at most 10 s, then answers whether or not the gate was opened.
                gate.await(10, TimeUnit.SECONDS);
            }
            exchange.sendResponseHeaders(200, BODY.length);
            if (path.equals("/slow.mp3")) {
                // 500 chunks of 200 bytes cover all 100000 bytes of BODY, matching the declared
                // length, with 20 ms pauses, about 10 s in all.
                for (int i = 0; i < 500; i++) {
                    out.write(BODY, i * 200, 200);
                    out.flush();
                    Thread.sleep(20);
                }
                return;
            }
            out.write(BODY);
        } catch (InterruptedException | IOException e) {
            // The client went away
        }
    }

    @Override
    public void close() {
        gate.countDown();
        server.stop(0);
    }
}
