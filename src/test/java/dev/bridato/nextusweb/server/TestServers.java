/*
 * Test helpers that pick a free loopback port, run a server on it in the background and call it
 * over HTTP/1.1. The expected order is freePort, then start with that same port, then get or send
 * against the URL that start returns. One shared client serves every request, and WsClient also
 * builds its WebSocket connections from it.
 */
package dev.bridato.nextusweb.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** Starts servers on free loopback ports and calls them over HTTP/1.1. */
public final class TestServers {

    /**
     * Pinned to HTTP/1.1 so the tests always take the plain HTTP/1.1 path and never negotiate
     * HTTP/2.
     */
    public static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private TestServers() {}

    public static int freePort() throws IOException {
        // Port 0 asks the OS for any free port; try-with-resources closes the socket on return, so
        // the port is unbound again when the server is started on it.
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Runs {@code server.start()} on a daemon thread and returns its base URL once it accepts connections. */
    public static String start(HttpServer server, int port) throws Exception {
        // An InterruptedException from start simply ends this thread.
        Thread t = new Thread(() -> {
            try {
                server.start();
            } catch (InterruptedException ignored) {
            }
        });
        // Daemon, so a server that is still running does not keep the JVM alive after the tests
        // finish.
        t.setDaemon(true);
        t.start();
        // 200 attempts with a 25 ms sleep after each failed connect allow roughly 5 seconds before
        // giving up.
        for (int i = 0; i < 200; i++) {
            // A successful TCP connect means the server is listening; the probe socket is closed
            // straight away.
            try (Socket s = new Socket("127.0.0.1", port)) {
                return "http://127.0.0.1:" + port;
            } catch (IOException e) {
                Thread.sleep(25);
            }
        }
        throw new IllegalStateException("server did not start on port " + port);
    }

    public static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url));
    }

    public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> get(String url) throws Exception {
        return send(request(url));
    }
}
