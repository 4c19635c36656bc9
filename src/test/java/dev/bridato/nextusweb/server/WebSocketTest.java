package dev.bridato.nextusweb.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bridato.nextusweb.server.auth.AuthConfig;
import dev.bridato.nextusweb.server.auth.AuthGate;
import dev.bridato.nextusweb.server.auth.Authenticator;
import dev.bridato.nextusweb.server.auth.Principal;
import dev.bridato.nextusweb.server.router.Router;
import dev.bridato.nextusweb.server.websocket.WebSocketConfig;
import dev.bridato.nextusweb.server.websocket.WebSocketHandler;
import dev.bridato.nextusweb.server.websocket.WebSocketRouter;
import dev.bridato.nextusweb.server.websocket.WebSocketSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebSocketTest {

    private static final String ORIGIN = "http://app.example";
    private static String ws;

    /** Answers each message with the given label, the session's path parameters and the message. */
    private static WebSocketHandler echo(String label) {
        return new WebSocketHandler() {
            @Override
            public void onMessage(WebSocketSession session, String message) {
                String user = session.principal() == null ? "-" : session.principal().id();
                session.send(String.join(" ", label, session.path(),
                        session.pathParam("room") + "/" + session.pathParam("id"), user, message));
            }
        };
    }

    @BeforeAll
    static void startServer() throws Exception {
        WebSocketRouter wsRouter = new WebSocketRouter()
                .on("/ws/{room}", echo("ws"))
                .on("/chat/{room}", echo("chat"))
                .on("/chat/{id}/admin", echo("admin"))
                .on("/secure/{room}", echo("secure"));
        Authenticator queryToken = req -> "abc".equals(req.queryParam("token")) ? Principal.of("query") : null;
        AuthGate auth = new AuthGate(AuthConfig.builder(
                        Authenticator.anyOf(Authenticator.bearer(Principal::of), queryToken))
                .protectPrefix("/secure/")
                .build());
        int port = TestServers.freePort();
        TestServers.start(HttpServer.builder(port, new Router())
                .withAuth(auth)
                .withWebSockets(wsRouter, WebSocketConfig.builder().allowedOrigins(ORIGIN).build()), port);
        ws = "ws://127.0.0.1:" + port;
    }

    @Test
    void eachRouteReadsItsOwnParameterNames() throws Exception {
        WsClient chat = WsClient.open(ws + "/chat/lobby", "Origin", ORIGIN);
        chat.socket.sendText("hi", true);
        assertEquals("chat /chat/lobby lobby/null - hi", chat.next());

        WsClient admin = WsClient.open(ws + "/chat/5/admin", "Origin", ORIGIN);
        admin.socket.sendText("hi", true);
        assertEquals("admin /chat/5/admin null/5 - hi", admin.next());
    }

    @Test
    void upgradeWithAQueryStringMatchesItsPathAndAuthenticatesFromTheQuery() throws Exception {
        WsClient client = WsClient.open(ws + "/secure/lobby?token=abc", "Origin", ORIGIN);
        client.socket.sendText("hi", true);
        assertEquals("secure /secure/lobby lobby/null query hi", client.next());
    }
}
