package dev.bridato.nextusweb.server.websocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Path router for WebSocket handlers, without HTTP verbs/middleware - WS
 * handshakes only ever come over GET.
 * <p>
 * Path templates may contain {@code {name}} parameters which are captured into
 * {@link WebSocketSession#pathParam(String)}.
 */
public final class WebSocketRouter {

    /** Trie root. */
    private final Node root = new Node();

    /**
     * Registers a handler for the supplied path template.
     *
     * @param path path template (e.g. {@code /chat/{room}})
     * @param handler handler invoked for matching connections
     * @return this router for chaining
     */
    public WebSocketRouter on(String path, WebSocketHandler handler) {
        Node node = root;
        List<String> names = new ArrayList<>();
        for (String segment : split(path)) {
            // Only whole segments like "{room}" are parameters; "a{b}" is literal.
            if (segment.startsWith("{") && segment.endsWith("}")) {
                // "/x/{id}" and "/x/{name}/y" share the parameter node; each route keeps its own
                // names on its last node.
                if (node.paramChild == null) node.paramChild = new Node();
                names.add(segment.substring(1, segment.length() - 1));
                node = node.paramChild;
            } else {
                node = node.children.computeIfAbsent(segment, k -> new Node());
            }
        }
        // Registering the same path again replaces the handler.
        node.paramNames = List.copyOf(names);
        node.handler = handler;
        return this;
    }

    /**
     * Resolves the handler and path params for a request path.
     *
     * @param path request path
     * @return match or {@code null}
     */
    public Resolution resolve(String path) {
        List<String> values = new ArrayList<>(4);
        Node node = root;
        for (String segment : split(path)) {
            // Literal children win over a parameter at the same level, with no backtracking:
            // "/chat/new/x" fails if the "new" branch lacks "x".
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
            return null;
        }
        // A prefix of a registered path does not match.
        if (node.handler == null) return null;
        Map<String, String> params = new HashMap<>(4);
        for (int i = 0; i < values.size(); i++) params.put(node.paramNames.get(i), values.get(i));
        return new Resolution(node.handler, params);
    }

    private static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        // Empty segments are dropped, so "/a//b/" splits to ["a","b"] and "/" to [].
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

    /**
     * Router resolution result.
     */
    public record Resolution(WebSocketHandler handler, Map<String, String> pathParams) {}

    private static final class Node {
        final Map<String, Node> children = new ConcurrentHashMap<>();
        Node paramChild;
        List<String> paramNames;
        WebSocketHandler handler;
    }
}
