/*
 * Serves fixed HTTP answers from a loopback server on a port chosen by the system. serve registers
 * a handler for a path and returns its URL. The handler writes the body in 64 KiB pieces, and the
 * optional hook runs on the server thread after the first piece, so a test can act while a client
 * is partway through a read.
 */
package com.bellaro.SneezingSounds;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A small HTTP server on 127.0.0.1 for the download tests; each path serves a fixed answer. */
final class TestHttpServer implements AutoCloseable {
    /** Called on the server thread once the first chunk of a body has been sent. */
    interface Hook { void afterFirstChunk() throws Exception; }

    private final HttpServer server;

    TestHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) {
        // The URL uses the port actually bound, and can be built before any handler for the path
        // exists.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String serve(String path, int status, String contentType, byte[] body) {
        return serve(path, status, contentType, body, null);
    }

    /** Sends body in 64 KiB chunks; hook, if any, runs after the first one. */
    String serve(String path, int status, String contentType, byte[] body, Hook hook) {
        // Each path can be registered only once per server, because HttpServer rejects a context
        // that already exists.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The header declares the full body length, so the client knows when the body ends;
            // with HttpServer a length of 0 would mean chunked encoding instead.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A 3 MiB body goes out as 48 pieces of 65,536 bytes, and a 10-byte body as one
                // piece.
                for (int off = 0; off < body.length; off += 65536) {
                    out.write(body, off, Math.min(65536, body.length - off));
                    out.flush();
                    if (off == 0 && hook != null) hook.afterFirstChunk();
                }
            } catch (Exception e) {
                // the client stopped reading
            }
        });
        return url(path);
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
