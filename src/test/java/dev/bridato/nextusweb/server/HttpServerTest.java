package dev.bridato.nextusweb.server;

import static dev.bridato.nextusweb.server.TestServers.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bridato.nextusweb.server.router.Router;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class HttpServerTest {

    @Test
    void servesARouteThroughTheServer() throws Exception {
        Router router = new Router().get("/users/{id}", (req, res) -> res.text("user " + req.pathParam("id")));
        int port = TestServers.freePort();
        String base = TestServers.start(HttpServer.builder(port, router), port);

        HttpResponse<String> res = get(base + "/users/7");

        assertEquals(200, res.statusCode());
        assertEquals("user 7", res.body());
    }
}
