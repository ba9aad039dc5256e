/*
 * The URL property is set only once the server has started and holds the port it was given; close
 * clears it before stopping the server.
 */
package com.teldetec.xintuclick.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor's licence server, which can't be had here. A loopback HTTP server on a free
 * port that answers every licence check with one line that is not "allow": it always refuses.
 * While it runs, the system property xintuclick.license.url points the SDK's check at it.
 */
public final class LicenceServerStub implements AutoCloseable {
    private static final String PATH = "/click/check.php";
    private static final String URL_PROPERTY = "xintuclick.license.url";
    private final HttpServer server;

    public LicenceServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, exchange -> {
            byte[] answer = "deny\n".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }

    @Override
    public void close() {
        System.clearProperty(URL_PROPERTY);
        server.stop(0);
    }
}
