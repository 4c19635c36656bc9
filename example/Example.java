/*
 * Starts a demo HTTP server whose port comes from the first argument, switching on TLS when a PEM
 * certificate and key path follow it. A router gets one middleware, two lambda routes and an
 * annotated controller. Rate limiting, bearer auth for /api/, room-based WebSockets, permissive
 * CORS and loopback-only trusted proxies are then attached to the builder. TLS is added last, and
 * only after all configuration does start() run.
 */
import dev.bridato.nextusweb.server.HttpServer;
import dev.bridato.nextusweb.server.annotation.AnnotationScanner;
import dev.bridato.nextusweb.server.annotation.Controller;
import dev.bridato.nextusweb.server.annotation.GET;
import dev.bridato.nextusweb.server.auth.AuthConfig;
import dev.bridato.nextusweb.server.auth.AuthGate;
import dev.bridato.nextusweb.server.auth.Authenticator;
import dev.bridato.nextusweb.server.auth.Principal;
import dev.bridato.nextusweb.server.cores.CorsConfig;
import dev.bridato.nextusweb.server.cores.CorsHandler;
import dev.bridato.nextusweb.server.net.TrustedProxies;
import dev.bridato.nextusweb.server.ratelimit.FixedWindowLimiter;
import dev.bridato.nextusweb.server.ratelimit.KeyResolver;
import dev.bridato.nextusweb.server.ratelimit.RateLimitConfig;
import dev.bridato.nextusweb.server.ratelimit.RateLimitGate;
import dev.bridato.nextusweb.server.ratelimit.TokenBucketLimiter;
import dev.bridato.nextusweb.server.router.Request;
import dev.bridato.nextusweb.server.router.Response;
import dev.bridato.nextusweb.server.router.Router;
import dev.bridato.nextusweb.server.tls.TlsConfig;
import dev.bridato.nextusweb.server.websocket.WebSocketConfig;
import dev.bridato.nextusweb.server.websocket.WebSocketGroup;
import dev.bridato.nextusweb.server.websocket.WebSocketHandler;
import dev.bridato.nextusweb.server.websocket.WebSocketRouter;
import dev.bridato.nextusweb.server.websocket.WebSocketSession;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Example server: {@code java -cp CLASSPATH example/Example.java PORT [CERT.pem KEY.pem]}.
 */
public final class Example {

    @Controller("/api")
    public static final class GreetingController {
        @GET("hello")
        public void hello(Request req, Response res) {
            // The principal is read without a null check; this relies on the auth gate's
            // protectPrefix("/api/") covering /api/hello, so a principal is set before this runs.
            res.text("hello " + req.principal().id());
        }
    }

    public static void main(String[] args) throws Exception {
        // With no argument this throws ArrayIndexOutOfBoundsException, and a non-numeric port
        // throws NumberFormatException before anything is built.
        int port = Integer.parseInt(args[0]);

        Router router = new Router();
        // The value comes from the request's resolved client IP, so X-Forwarded-For only changes
        // it when the TCP peer is one of the trusted proxies configured below.
        router.use((req, res) -> res.header("X-Client-IP", req.clientIp()));
        router.get("/users/{id}", (req, res) -> res.text("user " + req.pathParam("id")));
        router.post("/echo", (req, res) -> res.json(Map.of("received", req.json())));
        AnnotationScanner.register(router, new GreetingController());

        // The global rule lets 100 requests per client IP through in each 60 000 ms window. /echo
        // also gets a token bucket, so a call there must pass both limiters; as the tests read the
        // constructor, that bucket refills one token per second up to a burst of 3.
        RateLimitGate rateLimit = new RateLimitGate(RateLimitConfig.builder()
                .global(new FixedWindowLimiter(100, 60_000), KeyResolver.clientIp())
                .forPath("/echo", new TokenBucketLimiter(1, 3), KeyResolver.clientIp())
                .build());

        // Any other bearer token makes the authenticator return null, so a call under /api/ gets
        // 401 with a WWW-Authenticate: Bearer challenge.
        AuthGate auth = new AuthGate(AuthConfig.builder(
                        Authenticator.bearer(token -> token.equals("secret") ? Principal.of("alice") : null))
                .protectPrefix("/api/")
                .challenge("Bearer")
                .build());

        // computeIfAbsent on a ConcurrentHashMap creates each room's group once, even when two
        // sessions for the same room open at the same time.
        Map<String, WebSocketGroup> rooms = new ConcurrentHashMap<>();
        WebSocketRouter ws = new WebSocketRouter().on("/ws/{room}", new WebSocketHandler() {
            @Override
            public void onOpen(WebSocketSession session) {
                // The {room} path parameter is both the map key and the constructor argument of a
                // new WebSocketGroup.
                rooms.computeIfAbsent(session.pathParam("room"), WebSocketGroup::new).add(session);
            }

            @Override
            public void onMessage(WebSocketSession session, String message) {
                // The group is looked up without creating it, so this relies on onOpen having
                // already registered the session's room.
                rooms.get(session.pathParam("room")).broadcast(message);
            }
        });

        HttpServer server = HttpServer.builder(port, router)
                .withCorsHandler(new CorsHandler(CorsConfig.permissive()))
                .withRateLimitGate(rateLimit)
                .withAuth(auth)
                .withTrustedProxies(TrustedProxies.of("127.0.0.1", "::1"))
                .withWebSockets(ws, WebSocketConfig.builder().anyOrigin().build());
        // TLS needs both the certificate and the key path; with exactly two arguments the server
        // runs without TLS.
        if (args.length >= 3) {
            server.withTls(TlsConfig.fromPem(new File(args[1]), new File(args[2])));
        }
        System.out.println("Listening on port " + port);
        server.start();
    }
}
