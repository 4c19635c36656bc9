/*
 * Checks that AnnotationScanner turns the annotated methods of a controller into routes under the
 * controller's prefix. The prefix and paths are written both with and without a leading slash.
 * Each HTTP method annotation is exercised once, along with CUSTOM for a nonstandard method and
 * Route for an explicit method and path. A handler whose signature does not fit must be refused
 * when it is registered.
 */
package dev.bridato.nextusweb.server;

import static dev.bridato.nextusweb.server.TestServers.request;
import static dev.bridato.nextusweb.server.TestServers.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.bridato.nextusweb.server.annotation.AnnotationScanner;
import dev.bridato.nextusweb.server.annotation.CUSTOM;
import dev.bridato.nextusweb.server.annotation.Controller;
import dev.bridato.nextusweb.server.annotation.DELETE;
import dev.bridato.nextusweb.server.annotation.GET;
import dev.bridato.nextusweb.server.annotation.PATCH;
import dev.bridato.nextusweb.server.annotation.POST;
import dev.bridato.nextusweb.server.annotation.PUT;
import dev.bridato.nextusweb.server.annotation.Route;
import dev.bridato.nextusweb.server.router.Request;
import dev.bridato.nextusweb.server.router.Response;
import dev.bridato.nextusweb.server.router.Router;

import java.net.http.HttpRequest.BodyPublishers;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AnnotationScannerTest {

    /**
     * The prefix "api" has no leading slash, yet every route is served under /api/..., so the
     * scanner joins the prefix and method paths whichever way they are written.
     */
    @Controller("api")
    static final class ItemController {
        @GET("items/{id}")
        void get(Request req, Response res) {
            res.text("GET " + req.pathParam("id"));
        }

        /**
         * A leading slash here gives the same /api/items path as "items" on the methods below.
         */
        @POST("/items")
        void post(Request req, Response res) {
            res.text("POST");
        }

        @PUT("items")
        void put(Request req, Response res) {
            res.text("PUT");
        }

        @DELETE("items")
        void delete(Request req, Response res) {
            res.text("DELETE");
        }

        @PATCH("items")
        void patch(Request req, Response res) {
            res.text("PATCH");
        }

        /**
         * CUSTOM registers a method name outside the usual verbs, here PURGE.
         */
        @CUSTOM(method = "PURGE", value = "items")
        void purge(Request req, Response res) {
            res.text("PURGE");
        }

        /**
         * Route names both the method and the path; this one reads the raw request body back.
         */
        @Route(method = "POST", path = "echo")
        void echo(Request req, Response res) {
            res.text("echo " + req.body());
        }
    }

    /**
     * The handler returns String instead of void, which is the signature register must reject with
     * IllegalArgumentException.
     */
    static final class BadController {
        @GET("/bad")
        String bad(Request req, Response res) {
            return "no";
        }
    }

    @Test
    void controllerMethodsServeUnderThePrefix() throws Exception {
        Router router = new Router();
        AnnotationScanner.register(router, new ItemController());
        int port = TestServers.freePort();
        // TestServers.start returns the server's base URL, and the controller's prefix is appended
        // to it.
        String base = TestServers.start(HttpServer.builder(port, router), port) + "/api";

        assertEquals("GET 5", send(request(base + "/items/5")).body());
        // Each method is sent to the same /items path with an empty body, and the body that comes
        // back names the handler that ran.
        for (Map.Entry<String, String> e : Map.of("POST", "POST", "PUT", "PUT", "DELETE", "DELETE",
                "PATCH", "PATCH", "PURGE", "PURGE").entrySet()) {
            assertEquals(e.getValue(), send(request(base + "/items").method(e.getKey(), BodyPublishers.noBody())).body());
        }
        // For the body "hi", the echo route answers "echo hi".
        assertEquals("echo hi", send(request(base + "/echo").POST(BodyPublishers.ofString("hi"))).body());
    }

    @Test
    void wrongSignatureIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> AnnotationScanner.register(new Router(), new BadController()));
    }
}
