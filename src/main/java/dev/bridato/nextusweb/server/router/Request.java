package dev.bridato.nextusweb.server.router;

import dev.bridato.nextusweb.server.auth.Principal;
import dev.bridato.nextusweb.server.json.JsonMapper;
import dev.bridato.nextusweb.server.router.exception.BadRequestException;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;

/**
 * View of an incoming HTTP request, with helpers for the most
 * common accessors (path params, query, headers, JSON body, cookies).
 */
public final class Request {

    private final FullHttpRequest raw;
    private final Map<String, String> pathParams;
    private Map<String, List<String>> queryParams;
    private JsonNode jsonCache;
    private Map<String, String> cookies;

    /**
     * Per-request attribute bag. Middleware sets values here and
     * handlers read them back. {@code null} until the first {@link #attribute}
     * call that stores a value.
     */
    private Map<String, Object> attributes;

    /**
     * Client IP set during dispatch. May be {@code null} if it was never set.
     */
    private String clientIp;

    /**
     * Authenticated principal attached by an auth middleware. {@code null}
     * means no principal has been attached.
     */
    private Principal principal;

    public Request(FullHttpRequest raw, Map<String, String> pathParams) {
        this.raw        = raw;
        this.pathParams = pathParams;
    }

    public String pathParam(String name) {
        return pathParams.get(name);
    }

    public String queryParam(String name) {
        if (queryParams == null) {
            // Query parameters are decoded once on first access and shared by both query
            // accessors.
            queryParams = new QueryStringDecoder(raw.uri()).parameters();
        }
        List<String> values = queryParams.get(name);
        // With repeated keys only the first value is returned; a key with no values reads as null.
        return (values == null || values.isEmpty()) ? null : values.getFirst();
    }

    public List<String> queryParams(String name) {
        if (queryParams == null) {
            queryParams = new QueryStringDecoder(raw.uri()).parameters();
        }
        // An absent name yields an empty immutable list, never null.
        return queryParams.getOrDefault(name, List.of());
    }

    public String header(String name) {
        return raw.headers().get(name);
    }

    public String body() {
        // Decoding by index does not move the buffer's reader index, so the body can be read again
        // by json or jsonAs.
        return raw.content().toString(CharsetUtil.UTF_8);
    }

    /** Parses the body as JSON. Throws {@link BadRequestException} on parse error. */
    public JsonNode json() {
        if (jsonCache == null) {
            try {
                // Bytes are copied from the reader index without consuming them, keeping the
                // buffer readable for later calls.
                byte[] bytes = new byte[raw.content().readableBytes()];
                raw.content().getBytes(raw.content().readerIndex(), bytes);
                if (bytes.length == 0) {
                    // An empty body becomes a JSON null node rather than a parse error, and is
                    // cached like any other result.
                    jsonCache = JsonMapper.MAPPER.nullNode();
                } else {
                    jsonCache = JsonMapper.MAPPER.readTree(bytes);
                }
            } catch (JacksonException e) {
                // Only the parser's own message is exposed, without location details appended by
                // Jackson.
                throw new BadRequestException("Invalid JSON: " + e.getOriginalMessage());
            }
        }
        return jsonCache;
    }

    /** Deserialize the JSON body straight into a typed instance. */
    public <T> T jsonAs(Class<T> type) {
        try {
            // jsonAs is not cached; every call parses the body again.
            byte[] bytes = new byte[raw.content().readableBytes()];
            raw.content().getBytes(raw.content().readerIndex(), bytes);
            return JsonMapper.MAPPER.readValue(bytes, type);
        } catch (JacksonException e) {
            throw new BadRequestException(
                    "Could not deserialize body as " + type.getSimpleName() + ": " + e.getOriginalMessage());
        }
    }

    /** Returns the named cookie's value, parsing the {@code Cookie} header on first use. */
    public String cookie(String name) {
        if (cookies == null) {
            String header = raw.headers().get(HttpHeaderNames.COOKIE);
            if (header == null || header.isEmpty()) {
                // A missing header caches an empty immutable map, so the header is not reread on
                // later lookups.
                cookies = Map.of();
            } else {
                Map<String, String> parsed = new HashMap<>();
                for (Cookie c : ServerCookieDecoder.STRICT.decode(header)) {
                    // When a cookie name repeats, the first occurrence wins.
                    parsed.putIfAbsent(c.name(), c.value());
                }
                cookies = parsed;
            }
        }
        return cookies.get(name);
    }

    /**
     * Sets a per-request attribute, returning {@code this} for chaining.
     * A {@code null} value removes the attribute.
     *
     * <p>The attribute lives for the lifetime of the {@code Request} instance.
     */
    public Request attribute(String name, Object value) {
        if (value == null) {
            // Removing from a bag that was never created does nothing and allocates nothing.
            if (attributes != null) attributes.remove(name);
        } else {
            if (attributes == null) attributes = new HashMap<>(8);
            attributes.put(name, value);
        }
        return this;
    }

    /** Reads an attribute previously set with {@link #attribute(String, Object)}. */
    @SuppressWarnings("unchecked")
    public <T> T attribute(String name) {
        // The cast is unchecked; a caller asking for the wrong type fails with ClassCastException
        // at its own assignment.
        return attributes == null ? null : (T) attributes.get(name);
    }

    public String clientIp() {
        return clientIp;
    }

    public void clientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    /**
     * The authenticated principal, or {@code null} for anonymous requests.
     */
    public Principal principal() {
        return principal;
    }

    public void principal(Principal principal) {
        this.principal = principal;
    }

    /** True when a non-null principal has been attached. */
    public boolean isAuthenticated() {
        return principal != null;
    }

    public HttpMethod method() {
        return raw.method();
    }

    public String path() {
        // The path is decoded again on every call; it excludes the query string.
        return new QueryStringDecoder(raw.uri()).path();
    }
}
