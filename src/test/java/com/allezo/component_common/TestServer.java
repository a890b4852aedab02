/*
 * Starts an HttpServer on a free loopback port that records every request, body included, in
 * arrival order, then lets a Responder write the answer; tests read requests afterwards. Static
 * helpers build answers, hold an answer back until a latch opens, and make a URL on a closed port.
 */
package com.allezo.component_common;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 that records each request and answers through the given responder.
 */
public final class TestServer implements AutoCloseable {

    public interface Responder {
        void respond(HttpExchange exchange, Recorded request) throws IOException;
    }

    /**
     * A snapshot taken before the responder runs; contentType and range are null when the request
     * lacks those headers.
     */
    public static final class Recorded {
        public final String method;
        public final String uri;
        public final String contentType;
        public final String range;
        public final String body;

        Recorded(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            range = exchange.getRequestHeaders().getFirst("Range");
            this.body = body;
        }
    }

    /**
     * Handler threads add while the test thread reads, so a copy-on-write list keeps each read
     * consistent.
     */
    public final List<Recorded> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public TestServer(Responder responder) throws IOException {
        // Port 0 lets the system pick a free port; url reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A responder that throws cuts the connection off where it stands.
        server.createContext("/", exchange -> {
            // The body is read in full before the responder runs, so it is recorded even if the
            // responder throws.
            Recorded request = new Recorded(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            responder.respond(exchange, request);
            exchange.close();
        });
        // A cached pool lets a held answer, as from heldUntil, block without stopping other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    public static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answers with the body once release is counted down, or after ten seconds.
     */
    public static Responder heldUntil(CountDownLatch release, String contentType, byte[] body) {
        return (exchange, request) -> {
            try {
                // await's false result on timeout is ignored, so the answer still goes out after
                // ten seconds.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt escapes as IOException, which cuts the connection off like any
                // responder that throws.
                throw new IOException(e);
            }
            send(exchange, 200, contentType, body);
        };
    }

    /**
     * A URL on 127.0.0.1 where nothing listens.
     */
    public static String refusedUrl(String path) throws IOException {
        // Binds a free loopback port just to learn its number, then closes the socket on return,
        // so nothing listens there unless another socket claims it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
