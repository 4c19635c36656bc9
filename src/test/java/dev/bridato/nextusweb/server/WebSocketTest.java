/*
 * Runs WebSocket behaviour against one server started once in @BeforeAll, with several routes, an
 * origin allowlist and an auth gate on /secure/. Each test opens WsClient connections and compares
 * the strings or bytes the handlers send back. CLOSES is static and shared: TRACK_CLOSE writes to
 * it from any server, including the separate one the idle-timeout test starts, and the tests drain
 * it in order.
 */
package dev.bridato.nextusweb.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.bridato.nextusweb.server.auth.AuthConfig;
import dev.bridato.nextusweb.server.auth.AuthGate;
import dev.bridato.nextusweb.server.auth.Authenticator;
import dev.bridato.nextusweb.server.auth.Principal;
import dev.bridato.nextusweb.server.router.Router;
import dev.bridato.nextusweb.server.websocket.WebSocketConfig;
import dev.bridato.nextusweb.server.websocket.WebSocketGroup;
import dev.bridato.nextusweb.server.websocket.WebSocketHandler;
import dev.bridato.nextusweb.server.websocket.WebSocketRouter;
import dev.bridato.nextusweb.server.websocket.WebSocketSession;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebSocketTest {

    /**
     * The only origin the shared server accepts; the tests send it as the Origin header, and any
     * other origin is expected to be refused with 403.
     */
    private static final String ORIGIN = "http://app.example";
    /**
     * Unbounded and static, so entries left by one test would still be queued for the next; each
     * test polls exactly what it produced.
     */
    private static final BlockingQueue<String> CLOSES = new LinkedBlockingQueue<>();
    private static String ws;

    /** Answers each message with the label, the session's path, path parameters, principal and the message. */
    private static WebSocketHandler echo(String label) {
        return new WebSocketHandler() {
            @Override
            public void onMessage(WebSocketSession session, String message) {
                String user = session.principal() == null ? "-" : session.principal().id();
                // A parameter the route does not define comes back as null and concatenates as
                // "null", so on /chat/lobby the reply is "chat /chat/lobby lobby/null - hi".
                session.send(String.join(" ", label, session.path(),
                        session.pathParam("room") + "/" + session.pathParam("id"), user, message));
            }
        };
    }

    /** Records each onClose as "path code reason". */
    private static final WebSocketHandler TRACK_CLOSE = new WebSocketHandler() {
        // Entries look like "/track 1000 bye".
        @Override
        public void onClose(WebSocketSession session, int code, String reason) {
            CLOSES.add(session.path() + " " + code + " " + reason);
        }
    };

    /**
     * The /plain HTTP route sits next to the WebSocket routes, so an upgrade to a path with no
     * WebSocket route can reach ordinary HTTP handling. Callers may pass null for auth, as the
     * idle-timeout test does.
     */
    private static int startServer(WebSocketRouter wsRouter, WebSocketConfig config, AuthGate auth) throws Exception {
        Router router = new Router().get("/plain", (req, res) -> res.text("plain http"));
        int port = TestServers.freePort();
        TestServers.start(HttpServer.builder(port, router).withAuth(auth).withWebSockets(wsRouter, config), port);
        return port;
    }

    @BeforeAll
    static void startServer() throws Exception {
        WebSocketGroup group = new WebSocketGroup("room");
        // /chat/{room} and /chat/{id}/admin have different segment counts, so each request matches
        // exactly one of them and sees only that route's parameter name.
        WebSocketRouter wsRouter = new WebSocketRouter()
                .on("/chat/{room}", echo("chat"))
                .on("/chat/{id}/admin", echo("admin"))
                .on("/secure/{room}", echo("secure"))
                .on("/track", TRACK_CLOSE)
                .on("/group", new WebSocketHandler() {
                    @Override
                    public void onOpen(WebSocketSession session) {
                        group.add(session);
                        // Sent after the session joins the group, so a client that has received
                        // "joined" is known to be a member.
                        session.send("joined");
                    }

                    @Override
                    public void onMessage(WebSocketSession session, String message) {
                        // Messages starting with "all:" go to every member including the sender;
                        // any other message goes to everyone except the sender.
                        if (message.startsWith("all:")) group.broadcast(message);
                        else group.broadcastExcept(session, message);
                    }
                })
                .on("/data", new WebSocketHandler() {
                    @Override
                    public void onMessage(WebSocketSession session, String message) {
                        session.sendJson(Map.of("got", message));
                    }

                    @Override
                    public void onBinary(WebSocketSession session, byte[] data) {
                        // Returns the first two bytes swapped, e.g. {1, 2} becomes {2, 1}; it
                        // reads indexes 0 and 1, so a message needs at least two bytes.
                        session.sendBinary(new byte[] {data[1], data[0]});
                    }
                });
        // Query token "abc" yields the principal "query"; returning null leaves the request
        // unauthenticated by this authenticator.
        Authenticator queryToken = req -> "abc".equals(req.queryParam("token")) ? Principal.of("query") : null;
        // Either a bearer token, whose value becomes the principal id ("Bearer alice" gives
        // "alice"), or the query token is accepted, and credentials are required only under
        // /secure/.
        AuthGate auth = new AuthGate(AuthConfig.builder(
                        Authenticator.anyOf(Authenticator.bearer(Principal::of), queryToken))
                .protectPrefix("/secure/")
                .build());
        ws = "ws://127.0.0.1:" + startServer(wsRouter, WebSocketConfig.builder().allowedOrigins(ORIGIN).build(), auth);
    }

    @Test
    void upgradesAndEchoesWithEachRoutesOwnParameterNames() throws Exception {
        WsClient chat = WsClient.open(ws + "/chat/lobby", "Origin", ORIGIN);
        chat.socket.sendText("hi", true);
        assertEquals("chat /chat/lobby lobby/null - hi", chat.next());

        WsClient admin = WsClient.open(ws + "/chat/5/admin", "Origin", ORIGIN);
        admin.socket.sendText("hi", true);
        assertEquals("admin /chat/5/admin null/5 - hi", admin.next());
    }

    @Test
    void upgradeWithAQueryStringMatchesItsPathAndAuthenticatesFromTheQuery() throws Exception {
        // The query string is not part of route matching, so the session path is /secure/lobby,
        // and the token in it authenticates the upgrade.
        WsClient client = WsClient.open(ws + "/secure/lobby?token=abc", "Origin", ORIGIN);
        client.socket.sendText("hi", true);
        assertEquals("secure /secure/lobby lobby/null query hi", client.next());
    }

    @Test
    void upgradeIsRefusedForAForeignOriginOrMissingCredentials() throws Exception {
        // The origin check rejects the foreign origin with 403, and the protected path without
        // credentials gets 401.
        assertEquals(403, WsClient.refusal(ws + "/chat/lobby", "Origin", "http://evil.example"));
        assertEquals(401, WsClient.refusal(ws + "/secure/lobby", "Origin", ORIGIN));

        WsClient client = WsClient.open(ws + "/secure/lobby", "Origin", ORIGIN, "Authorization", "Bearer alice");
        client.socket.sendText("hi", true);
        assertEquals("secure /secure/lobby lobby/null alice hi", client.next());
    }

    @Test
    void upgradeToAnUnknownWebSocketPathFallsThroughToHttp() {
        // /plain has no WebSocket route, so the upgrade is answered by the HTTP route with 200,
        // which the handshake failure reports.
        assertEquals(200, WsClient.refusal(ws + "/plain", "Origin", ORIGIN));
    }

    @Test
    void groupBroadcastReachesEveryMemberAndBroadcastExceptSkipsTheSender() throws Exception {
        WsClient a = WsClient.open(ws + "/group", "Origin", ORIGIN);
        WsClient b = WsClient.open(ws + "/group", "Origin", ORIGIN);
        // Waiting for both "joined" messages guarantees b is in the group before a broadcasts.
        assertEquals("joined", a.next());
        assertEquals("joined", b.next());

        a.socket.sendText("all:hello", true);
        assertEquals("all:hello", a.next());
        assertEquals("all:hello", b.next());

        b.socket.sendText("from b", true);
        assertEquals("from b", a.next());
        // Nothing reaching b within 300 ms shows that broadcastExcept left out the sender.
        assertNull(b.poll(300));
    }

    @Test
    void binaryAndJsonMessagesRoundTrip() throws Exception {
        WsClient client = WsClient.open(ws + "/data", "Origin", ORIGIN);
        client.socket.sendBinary(ByteBuffer.wrap(new byte[] {1, 2}), true);
        assertArrayEquals(new byte[] {2, 1}, (byte[]) client.next());

        client.socket.sendText("x", true);
        assertEquals("{\"got\":\"x\"}", client.next());
    }

    @Test
    void onCloseFiresOnceWithTheClientsCloseCodeOr1006WhenDropped() throws Exception {
        WsClient polite = WsClient.open(ws + "/track", "Origin", ORIGIN);
        polite.socket.sendClose(1000, "bye");
        assertEquals("1000 bye", polite.ended.get(5, TimeUnit.SECONDS));
        assertEquals("/track 1000 bye", CLOSES.poll(5, TimeUnit.SECONDS));

        WsClient dropped = WsClient.open(ws + "/track", "Origin", ORIGIN);
        // abort drops the connection without a close frame, so the server reports code 1006 with
        // reason "Connection closed".
        dropped.socket.abort();
        assertEquals("/track 1006 Connection closed", CLOSES.poll(5, TimeUnit.SECONDS));
        // An empty queue for a further 300 ms shows onClose did not fire a second time for either
        // connection.
        assertNull(CLOSES.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void idleTimeoutClosesAQuietConnection() throws Exception {
        // anyOrigin lets a client with no Origin header connect, and the one-second idle timeout
        // closes a connection that sends nothing.
        WebSocketConfig config = WebSocketConfig.builder().anyOrigin().idleTimeout(Duration.ofSeconds(1)).build();
        int port = startServer(new WebSocketRouter().on("/idle", TRACK_CLOSE), config, null);

        WsClient client = WsClient.open("ws://127.0.0.1:" + port + "/idle");
        assertEquals("/idle 1006 Connection closed", CLOSES.poll(5, TimeUnit.SECONDS));
        // The client must also see the connection end, either through a close or an error.
        client.ended.get(5, TimeUnit.SECONDS);
    }
}
