/*
 * Tests authentication at three levels: an AuthGate in a running server, each built-in
 * Authenticator applied to a hand-made request, and the rule lookup in AuthConfig. The gate tests
 * cover 401 with a challenge, handing the principal to the handler, optional paths and an
 * authenticator that throws. The authenticator tests pin how each credential is parsed and when
 * null means "no credentials".
 */
package dev.bridato.nextusweb.server;

import static dev.bridato.nextusweb.server.TestServers.get;
import static dev.bridato.nextusweb.server.TestServers.request;
import static dev.bridato.nextusweb.server.TestServers.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.bridato.nextusweb.server.auth.AuthConfig;
import dev.bridato.nextusweb.server.auth.AuthGate;
import dev.bridato.nextusweb.server.auth.Authenticator;
import dev.bridato.nextusweb.server.auth.Principal;
import dev.bridato.nextusweb.server.router.Request;
import dev.bridato.nextusweb.server.router.Router;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AuthTest {

    /**
     * The raw Netty request carries at most one header; a null header name leaves it bare, which
     * models an anonymous call.
     */
    private static Request withHeader(String header, String value) {
        DefaultFullHttpRequest raw = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/");
        if (header != null) raw.headers().set(header, value);
        return new Request(raw, Map.of());
    }

    /**
     * Returns the principal's id, or null when the authenticator declines the request.
     */
    private static String id(Authenticator authenticator, String header, String value) throws Exception {
        Principal p = authenticator.authenticate(withHeader(header, value));
        return p == null ? null : p.id();
    }

    /**
     * Builds a Basic Authorization value by Base64-encoding "user:pass" as UTF-8.
     */
    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void gateRejectsAnonymousCallsAndHandsThePrincipalOn() throws Exception {
        Router router = new Router()
                .get("/private", (req, res) -> res.text("hi " + req.principal().id()))
                .get("/public", (req, res) -> res.text(req.isAuthenticated() ? req.principal().id() : "anonymous"))
                .get("/broken", (req, res) -> res.text("unreachable"));
        // Principal::of makes the bearer token itself the principal id, so "Bearer alice"
        // authenticates as id "alice".
        AuthGate gate = new AuthGate(AuthConfig.builder(Authenticator.bearer(Principal::of))
                .protect("/private")
                .protect("/broken", req -> {
                    throw new IllegalStateException("store down");
                })
                .optional("/public")
                .challenge("Bearer realm=\"test\"")
                .build());
        int port = TestServers.freePort();
        String base = TestServers.start(HttpServer.builder(port, router).withAuth(gate), port);

        // Without an Authorization header the protected path answers 401, and WWW-Authenticate
        // carries the configured challenge exactly.
        HttpResponse<String> rejected = get(base + "/private");
        assertEquals(401, rejected.statusCode());
        assertEquals("Bearer realm=\"test\"", rejected.headers().firstValue("WWW-Authenticate").orElseThrow());
        assertEquals("hi alice", send(request(base + "/private").header("Authorization", "Bearer alice")).body());

        // An optional path lets anonymous calls through with no principal, but still authenticates
        // when a valid token is sent.
        assertEquals("anonymous", get(base + "/public").body());
        assertEquals("bob", send(request(base + "/public").header("Authorization", "Bearer bob")).body());

        assertEquals(500, get(base + "/broken").statusCode());
    }

    @Test
    void authenticatorsReadTheirCredentials() throws Exception {
        Authenticator apiKey = Authenticator.apiKey("X-Api-Key", key -> Principal.of("key:" + key));
        assertEquals("key:k1", id(apiKey, "X-Api-Key", "k1"));
        // An empty header value gives no principal.
        assertNull(id(apiKey, "X-Api-Key", ""));

        Authenticator cookie = Authenticator.cookie("sid", sid -> Principal.of("sid:" + sid));
        // The named cookie is picked out of a header that holds several cookies.
        assertEquals("sid:s1", id(cookie, "Cookie", "other=x; sid=s1"));
        assertNull(id(cookie, null, null));

        Authenticator basic = Authenticator.basic((user, pass) -> Principal.of(user + "|" + pass));
        // The credentials are split at the first colon only, so "ann:pa:ss" gives user "ann" and
        // password "pa:ss".
        assertEquals("ann|pa:ss", id(basic, "Authorization", basic("ann:pa:ss")));
        // Text that is not valid Base64 gives null rather than an exception, and so does a decoded
        // value with no colon.
        assertNull(id(basic, "Authorization", "Basic not*base64"));
        assertNull(id(basic, "Authorization", basic("no-colon")));

        Authenticator bearer = Authenticator.bearer(Principal::of);
        // The scheme is matched without regard to case, so "bearer" works too.
        assertEquals("tok", id(bearer, "Authorization", "bearer tok"));
        // A Bearer header with an empty token gives no principal, and neither does a Basic header.
        assertNull(id(bearer, "Authorization", "Bearer "));
        assertNull(id(bearer, "Authorization", basic("ann:pw")));

        // The Basic header makes the bearer authenticator decline, so anyOf moves on to the basic
        // one; when every authenticator declines, the result is null.
        Authenticator any = Authenticator.anyOf(bearer, basic);
        assertEquals("ann|pw", id(any, "Authorization", basic("ann:pw")));
        assertNull(id(any, null, null));
    }

    @Test
    void rulesMatchExactPathThenLongestPrefixThenGlobal() {
        Authenticator exact = req -> null;
        Authenticator admin = req -> null;
        Authenticator api = req -> null;
        // /api/ is registered before /api/admin/, yet the longer prefix wins for /api/admin/users,
        // so registration order does not decide the match.
        AuthConfig config = AuthConfig.builder(req -> null)
                .protectPrefix("/api/", api)
                .protectPrefix("/api/admin/", admin)
                .protect("/api/admin/login", exact)
                .optionalEverywhere()
                .build();
        assertEquals(exact, config.ruleFor("/api/admin/login").authenticator());
        assertEquals(admin, config.ruleFor("/api/admin/users").authenticator());
        assertEquals(api, config.ruleFor("/api/users").authenticator());
        // /home matches no rule and falls back to optionalEverywhere, giving OPTIONAL mode.
        assertEquals(AuthConfig.Mode.OPTIONAL, config.ruleFor("/home").mode());
    }
}
