package dev.bridato.nextusweb.server.router;

import io.netty.handler.codec.http.HttpMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Trie-based HTTP router. Not a regex match — one {@link ConcurrentHashMap} per trie
 * node, lookup is {@code O(path_segments)} regardless of route count.
 *
 * <p>Handler signature: {@code void handle(Request, Response)}.
 *
 * <p>Per-route <em>param names</em> are baked into the trie at registration
 * time. A route like {@code /users/{id}} stores its names with its handler on
 * the route's last node; lookup pairs the captured segments with them.
 */
public final class Router {

    @FunctionalInterface
    public interface Handler {
        void handle(Request req, Response res) throws Exception;
    }

    /** Outcome of resolving a request against the route table. */
    public sealed interface Resolution {
        /** Route matched by path AND method; {@code pathParams} is the bound parameters. */
        record Match(Handler handler, Map<String, String> pathParams) implements Resolution {}
        /** Path exists but no handler is registered for the requested method. */
        record MethodNotAllowed(Set<HttpMethod> allowedMethods) implements Resolution {}
        /** No route at this path. */
        record NotFound() implements Resolution {}
    }

    private static final class Node {
        final Map<String, Node> children = new ConcurrentHashMap<>();
        final Map<HttpMethod, Handler> handlers = new ConcurrentHashMap<>();
        // Param names of each method's route, in path order, baked in at registration time.
        final Map<HttpMethod, List<String>> paramNames = new ConcurrentHashMap<>();
        // A trie node has at most one parameter child per position, shared by every name there.
        Node paramChild;
        Node wildcardChild;
    }

    private final Node root = new Node();
    /**
     * Middleware runs in registration order; the list is plain ArrayList, so registration should
     * finish before requests are served.
     */
    private final List<BiConsumer<Request, Response>> middlewares = new ArrayList<>();

    /** Adds a middleware executed before the handler. */
    public Router use(BiConsumer<Request, Response> middleware) {
        middlewares.add(middleware);
        return this;
    }

    public Router get(String path, Handler h)    { return register(HttpMethod.GET, path, h); }

    /**
     * Registers a handler for the given method and path. Segments written as
     * {@code {name}} bind a path parameter; a {@code *} segment matches any
     * single segment.
     */
    public Router register(HttpMethod method, String path, Handler h) {
        Node node = root;
        List<String> names = new ArrayList<>();
        for (String segment : split(path)) {
            if (segment.startsWith("{") && segment.endsWith("}")) {
                if (node.paramChild == null) node.paramChild = new Node();
                names.add(segment.substring(1, segment.length() - 1));
                node = node.paramChild;
            } else if (segment.equals("*")) {
                if (node.wildcardChild == null) node.wildcardChild = new Node();
                node = node.wildcardChild;
            } else {
                // Literal segments match exactly and case-sensitively.
                node = node.children.computeIfAbsent(segment, k -> new Node());
            }
        }
        node.paramNames.put(method, List.copyOf(names));
        node.handlers.put(method, h);
        return this;
    }

    /**
     * Single-pass segment splitter — strips a leading {@code /}, then walks
     * the path once and emits each non-empty segment. Avoids the per-call
     * allocations that {@code String.split(regex)} performs on a known-character delimiter.
     */
    private static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        // Empty segments are dropped, so "/a//b/" and "a/b" both split to [a, b].
        int start = path.startsWith("/") ? 1 : 0;
        for (int i = start; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                if (i > start) out.add(path.substring(start, i));
                start = i + 1;
            }
        }
        if (start < path.length()) out.add(path.substring(start));
        return out;
    }

    public Router post(String path, Handler h)   { return register(HttpMethod.POST, path, h); }
    public Router put(String path, Handler h)    { return register(HttpMethod.PUT, path, h); }
    public Router delete(String path, Handler h) { return register(HttpMethod.DELETE, path, h); }

    /**
     * Looks up a route for the given path + HTTP method. Distinguishes "no
     * such path" from "path exists but the method isn't allowed" so callers
     * can return the proper status code (404 vs 405) plus an {@code Allow}
     * header.
     */
    public Resolution resolve(HttpMethod method, String path) {
        List<String> values = new ArrayList<>(4);
        Node node = root;
        for (String segment : split(path)) {
            // Lookup tries a literal first, then a parameter, then a wildcard, and never
            // backtracks: once a literal matches, a deeper miss returns NotFound even if a
            // parameter route would have fit.
            Node next = node.children.get(segment);
            if (next != null) {
                node = next;
                continue;
            }
            if (node.paramChild != null) {
                values.add(segment);
                node = node.paramChild;
                continue;
            }
            if (node.wildcardChild != null) {
                // A wildcard match binds no parameter.
                node = node.wildcardChild;
                continue;
            }
            // No branch matched this segment, so the path is unknown regardless of method.
            return new Resolution.NotFound();
        }
        Handler h = node.handlers.get(method);
        if (h != null) {
            // Captured segments are paired with the names of the route that matched.
            Map<String, String> params = new HashMap<>(4);
            List<String> names = node.paramNames.get(method);
            for (int i = 0; i < values.size(); i++) params.put(names.get(i), values.get(i));
            return new Resolution.Match(h, params);
        }
        // The allowed set is a live view of the node's handlers, so it reflects later
        // registrations.
        if (!node.handlers.isEmpty()) return new Resolution.MethodNotAllowed(Collections.unmodifiableSet(node.handlers.keySet()));
        // An intermediate node with no handlers of its own, such as "/users" when only
        // "/users/{id}" exists, is a 404 rather than a 405.
        return new Resolution.NotFound();
    }

    public List<BiConsumer<Request, Response>> middlewares() {
        // The mutable list itself is returned, so callers can add to it directly.
        return middlewares;
    }
}
