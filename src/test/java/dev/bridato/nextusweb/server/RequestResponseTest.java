/*
 * Tests how handlers read a request and write a response. It covers query parameters with repeated
 * and missing names, case-insensitive headers and cookies, and the Content-Type that text() and
 * json() set. It also covers JSON parsing, where an empty body gives null and bad JSON gives 400,
 * and binding JSON into a record with jsonAs.
 */
package dev.bridato.nextusweb.server;

import static dev.bridato.nextusweb.server.TestServers.get;
import static dev.bridato.nextusweb.server.TestServers.request;
import static dev.bridato.nextusweb.server.TestServers.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bridato.nextusweb.server.router.Router;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RequestResponseTest {

    /**
     * Target type for jsonAs; its two int fields are summed by /typed.
     */
    record Point(int x, int y) {}

    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        // The reply joins, in order: the first value of "a", every value of "a", the values of a
        // missing name, the header read in lower case, cookie b and a missing cookie.
        // String.valueOf shows that missing cookie as "null".
        Router router = new Router()
                .get("/read", (req, res) -> res.text(String.join(" ", req.queryParam("a"),
                        req.queryParams("a").toString(), req.queryParams("none").toString(),
                        req.header("x-thing"), req.cookie("b"), String.valueOf(req.cookie("none")))))
                .post("/json", (req, res) -> res.json(Map.of("node", req.json())))
                .post("/typed", (req, res) -> {
                    Point p = req.jsonAs(Point.class);
                    res.text(String.valueOf(p.x() + p.y()));
                });
        int port = TestServers.freePort();
        base = TestServers.start(HttpServer.builder(port, router), port);
    }

    @Test
    void queryHeadersAndCookiesAreRead() throws Exception {
        HttpResponse<String> res = send(request(base + "/read?a=1&a=2")
                .header("X-Thing", "t").header("Cookie", "a=0; b=2"));
        // For a=1&a=2 the first value is "1" and the list is [1, 2]; an absent name gives an empty
        // list, not null.
        assertEquals("1 [1, 2] [] t 2 null", res.body());
        assertEquals("text/plain; charset=utf-8", res.headers().firstValue("Content-Type").orElseThrow());
    }

    @Test
    void jsonBodiesParseOrGive400() throws Exception {
        HttpResponse<String> ok = send(request(base + "/json").POST(BodyPublishers.ofString("{\"a\":[1]}")));
        assertEquals("{\"node\":{\"a\":[1]}}", ok.body());
        assertEquals("application/json; charset=utf-8", ok.headers().firstValue("Content-Type").orElseThrow());

        // An empty body parses to null rather than causing an error.
        assertEquals("{\"node\":null}", send(request(base + "/json").POST(BodyPublishers.noBody())).body());

        // Malformed JSON gives 400 with an error that starts "Invalid JSON: ".
        HttpResponse<String> invalid = send(request(base + "/json").POST(BodyPublishers.ofString("{oops")));
        assertEquals(400, invalid.statusCode());
        assertTrue(invalid.body().startsWith("{\"error\":\"Invalid JSON: "), invalid.body());
    }

    @Test
    void jsonAsBindsARecordOrGives400() throws Exception {
        // {"x":2,"y":3} binds to Point(2, 3), and the route answers 2 + 3 = 5.
        assertEquals("5", send(request(base + "/typed").POST(BodyPublishers.ofString("{\"x\":2,\"y\":3}"))).body());
        // A string where an int is expected gives 400, and the error names the target type, Point.
        HttpResponse<String> wrong = send(request(base + "/typed").POST(BodyPublishers.ofString("{\"x\":\"two\"}")));
        assertEquals(400, wrong.statusCode());
        assertTrue(wrong.body().contains("Could not deserialize body as Point"), wrong.body());
    }
}
