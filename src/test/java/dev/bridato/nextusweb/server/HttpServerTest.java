/*
 * Runs one server for the whole class and checks the router and server core against it. The checks
 * cover path parameter and wildcard routes, and routes that share a segment while naming their
 * parameter differently. They also cover 404 versus 405 with an Allow header, middleware order,
 * how handler exceptions map to 400 or 500, and the 16-byte body limit that gives 413.
 */
package dev.bridato.nextusweb.server;

import static dev.bridato.nextusweb.server.TestServers.get;
import static dev.bridato.nextusweb.server.TestServers.request;
import static dev.bridato.nextusweb.server.TestServers.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bridato.nextusweb.server.router.Router;
import dev.bridato.nextusweb.server.router.exception.BadRequestException;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpServerTest {

    /**
     * The base URL is set once in startServer and shared by every test, so routes must not depend
     * on state left by other tests.
     */
    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        // /users/{id} and /users/{userId}/posts, like /items/{id} and DELETE /items/{itemId},
        // share a segment under different parameter names; each route must still read its own
        // name.
        Router router = new Router()
                .use((req, res) -> req.attribute("seen", "middleware"))
                .get("/users/{id}", (req, res) -> res.text("user " + req.pathParam("id")))
                .get("/users/{userId}/posts", (req, res) -> res.text("posts of " + req.pathParam("userId")))
                .get("/items/{id}", (req, res) -> res.text("get " + req.pathParam("id")))
                .delete("/items/{itemId}", (req, res) -> res.text("delete " + req.pathParam("itemId")))
                .post("/items/{id}", (req, res) -> res.text("post"))
                .get("/files/*/raw", (req, res) -> res.text("raw"))
                .get("/seen", (req, res) -> res.text(req.attribute("seen")))
                .get("/bad", (req, res) -> {
                    throw new BadRequestException("missing name");
                })
                .get("/boom", (req, res) -> {
                    throw new IllegalStateException("secret detail");
                })
                .post("/upload", (req, res) -> res.text("got " + req.body().length()));
        int port = TestServers.freePort();
        // The 16-byte content limit is what bodyOverTheContentLimitIs413 runs against.
        base = TestServers.start(HttpServer.builder(port, router).maxHttpContentLength(16), port);
    }

    @Test
    void servesPathParameterAndWildcardRoutes() throws Exception {
        assertEquals("user 7", get(base + "/users/7").body());
        assertEquals("raw", get(base + "/files/report.txt/raw").body());
    }

    @Test
    void eachRouteReadsItsOwnParameterNames() throws Exception {
        assertEquals("posts of 7", get(base + "/users/7/posts").body());
        assertEquals("user 7", get(base + "/users/7").body());
        assertEquals("get 3", get(base + "/items/3").body());
        assertEquals("delete 3", send(request(base + "/items/3").DELETE()).body());
    }

    @Test
    void unknownPathIs404AndWrongMethodIs405WithAllow() throws Exception {
        assertEquals(404, get(base + "/nothing/here").statusCode());
        // A node on the way to a route has no handler of its own.
        assertEquals(404, get(base + "/files").statusCode());

        HttpResponse<String> res = send(request(base + "/items/3").PUT(BodyPublishers.noBody()));
        assertEquals(405, res.statusCode());
        // /items/3 has GET, POST and DELETE routes but no PUT, so the answer is 405 with the
        // allowed methods listed alphabetically.
        assertEquals("DELETE, GET, POST", res.headers().firstValue("Allow").orElseThrow());
    }

    @Test
    void middlewareRunsBeforeTheHandler() throws Exception {
        // The middleware's request attribute is visible to the handler, which shows the middleware
        // ran first.
        assertEquals("middleware", get(base + "/seen").body());
    }

    @Test
    void handlerExceptionsBecome400Or500() throws Exception {
        HttpResponse<String> bad = get(base + "/bad");
        assertEquals(400, bad.statusCode());
        // A BadRequestException's message is sent back as a JSON error with status 400.
        assertEquals("{\"error\":\"missing name\"}", bad.body());

        HttpResponse<String> boom = get(base + "/boom");
        assertEquals(500, boom.statusCode());
        // Any other exception gives 500 with a generic message, so "secret detail" never reaches
        // the client.
        assertEquals("{\"error\":\"Internal Server Error\"}", boom.body());
    }

    @Test
    void bodyOverTheContentLimitIs413() throws Exception {
        // Exactly 16 bytes is accepted; 17 is refused with 413 and an empty body.
        assertEquals("got 16", send(request(base + "/upload").POST(BodyPublishers.ofString("x".repeat(16)))).body());
        HttpResponse<String> res = send(request(base + "/upload").POST(BodyPublishers.ofString("x".repeat(17))));
        assertEquals(413, res.statusCode());
        assertTrue(res.body().isEmpty());
    }
}
