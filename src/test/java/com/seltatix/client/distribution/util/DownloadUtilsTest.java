/*
 * Starts a local HTTP server whose only response is a 200 with no body, and checks that
 * DownloadUtils.getLength then gives null.
 */
package com.seltatix.client.distribution.util;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.jupiter.api.Test;

class DownloadUtilsTest {

    @Test
    void lengthIsUnknownWhenTheServerSendsNone() throws Exception {
        // Port 0 asks for any free port, which is read back below. A backlog of 0 means the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", aExchange -> {
            // A length of -1 tells HttpServer to send no response body.
            aExchange.sendResponseHeaders(200, -1);
            aExchange.close();
        });
        server.start();
        try {
            assertNull(DownloadUtils.getLength(new URL("http://localhost:" + server.getAddress().getPort() + "/app.dnlp")));
        } finally {
            // Stops at once in finally, so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }
}
