/*
 * Tests CORS handling in a running server with a single allowed origin and credentials switched
 * on. A preflight from that origin must get 204 with every Access-Control header taken from the
 * config, and a preflight from any other origin gets 403. A plain GET must echo the origin and
 * send Vary: Origin. A last test checks that the builder refuses to combine any origin with
 * credentials.
 */
package dev.bridato.nextusweb.server;

import static dev.bridato.nextusweb.server.TestServers.request;
import static dev.bridato.nextusweb.server.TestServers.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.bridato.nextusweb.server.cores.CorsConfig;
import dev.bridato.nextusweb.server.cores.CorsHandler;
import dev.bridato.nextusweb.server.router.Router;

import io.netty.handler.codec.http.HttpMethod;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class CorsTest {

    private static String header(HttpResponse<?> res, String name) {
        return res.headers().firstValue(name).orElse(null);
    }

    @Test
    void preflightAndResponsesFollowTheOriginPolicy() throws Exception {
        CorsConfig config = CorsConfig.builder()
                .allowedOrigins("https://app.example")
                .allowedMethods(HttpMethod.PUT)
                .allowedHeaders("X-Token")
                .allowCredentials(true)
                .maxAgeSeconds(600)
                .build();
        Router router = new Router().get("/data", (req, res) -> res.text("data"));
        int port = TestServers.freePort();
        String url = TestServers.start(HttpServer.builder(port, router).withCorsHandler(new CorsHandler(config)), port)
                + "/data";

        // A preflight is an OPTIONS request carrying both Origin and
        // Access-Control-Request-Method.
        HttpResponse<String> preflight = send(request(url).method("OPTIONS", BodyPublishers.noBody())
                .header("Origin", "https://app.example").header("Access-Control-Request-Method", "PUT"));
        assertEquals(204, preflight.statusCode());
        // With credentials allowed, the listed origin is echoed back rather than a wildcard.
        assertEquals("https://app.example", header(preflight, "Access-Control-Allow-Origin"));
        assertEquals("true", header(preflight, "Access-Control-Allow-Credentials"));
        assertEquals("PUT", header(preflight, "Access-Control-Allow-Methods"));
        assertEquals("X-Token", header(preflight, "Access-Control-Allow-Headers"));
        assertEquals("600", header(preflight, "Access-Control-Max-Age"));

        // For an origin outside the list, the preflight answers 403 and sends no
        // Access-Control-Allow-Origin at all.
        HttpResponse<String> foreign = send(request(url).method("OPTIONS", BodyPublishers.noBody())
                .header("Origin", "https://evil.example").header("Access-Control-Request-Method", "PUT"));
        assertEquals(403, foreign.statusCode());
        assertFalse(foreign.headers().firstValue("Access-Control-Allow-Origin").isPresent());

        // An ordinary request still reaches the handler, and the CORS headers are added to its
        // response.
        HttpResponse<String> normal = send(request(url).header("Origin", "https://app.example"));
        assertEquals("data", normal.body());
        assertEquals("https://app.example", header(normal, "Access-Control-Allow-Origin"));
        // Vary: Origin is needed because the response headers change with the Origin of the
        // request.
        assertEquals("Origin", header(normal, "Vary"));
    }

    @Test
    void credentialsWithAnyOriginAreRefusedAtBuildTime() {
        // any origin together with credentials makes build() throw IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> CorsConfig.builder().anyOrigin().allowCredentials(true).build());
    }
}
