/*
 * Serves a codebase folder over HTTP on the loopback address, on a free port chosen at start, for
 * the launcher processes under test. Each request is recorded as "METHOD /path" before it is
 * answered, so tests can check afterwards which files were fetched. Requests for a missing file or
 * a path outside the root get 404; others get Last-Modified, then either only the length for HEAD
 * or the file body for any other method. close stops the server.
 */
package com.seltatix.client.distribution.jobs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves a folder on the loopback address, as a web server serves a codebase: GET and HEAD with Last-Modified and
 * Content-Length, 404 for what is missing. It keeps the requests it answered.
 */
final class CodebaseServer implements AutoCloseable {
    /**
     * Written by the server's handler thread and read by the test thread, hence a copy-on-write
     * list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final Path root;
    private final HttpServer server;

    CodebaseServer(Path aRoot) throws IOException {
        root = aRoot.toAbsolutePath();
        // Port 0 lets the system pick a free port, read back in address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    String address(String aPath) {
        // aPath is appended after a slash; address("app") gives the codebase address with no
        // trailing slash.
        return "http://localhost:" + server.getAddress().getPort() + '/' + aPath;
    }

    private void answer(HttpExchange aExchange) throws IOException {
        String method = aExchange.getRequestMethod();
        // Recorded before the file is looked up, so requests that end in 404 are listed too.
        requests.add(method + ' ' + aExchange.getRequestURI().getPath());
        // The leading slash is dropped so the path resolves under the root, and normalizing
        // removes ".." parts before the check below.
        Path file = root.resolve(aExchange.getRequestURI().getPath().substring(1)).normalize();
        // A path that normalizes to somewhere outside the root, or that names a folder or nothing,
        // is answered with 404.
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            // A length of -1 sends no body.
            aExchange.sendResponseHeaders(404, -1);
        } else {
            // The file's modification time in RFC 1123 form in UTC; the launcher tests change this
            // time to mark a file as updated.
            aExchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Files.getLastModifiedTime(file).toInstant().atZone(ZoneOffset.UTC)));
            if (method.equals("HEAD")) {
                // With no body the length header is set by hand so HEAD still reports the file
                // size.
                aExchange.getResponseHeaders().set("Content-Length", Long.toString(Files.size(file)));
                aExchange.sendResponseHeaders(200, -1);
            } else {
                aExchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream body = aExchange.getResponseBody()) {
                    Files.copy(file, body);
                }
            }
        }
        // Closing the exchange ends it on both the 404 and the HEAD path, where no body stream was
        // opened.
        aExchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
