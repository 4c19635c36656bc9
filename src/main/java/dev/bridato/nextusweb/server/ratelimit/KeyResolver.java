package dev.bridato.nextusweb.server.ratelimit;

import dev.bridato.nextusweb.server.auth.Principal;
import dev.bridato.nextusweb.server.router.Request;

/**
 * Determines which "bucket" a request falls into.
 *
 * <p>The key decides what counts together for rate limiting:
 * per IP? per user? per API key?</p>
 *
 * <pre>{@code
 * KeyResolver.clientIp()             // per IP (default)
 * KeyResolver.header("X-Api-Key")    // per API key
 * KeyResolver.principal()            // per authenticated user
 * }</pre>
 */
@FunctionalInterface
public interface KeyResolver {

    /**
     * @param req       the current request (for headers/principal)
     * @param clientIp  the client IP already resolved from forwarded headers
     * @return an arbitrary key string (must not be {@code null})
     */
    String resolve(Request req, String clientIp);

    /** Bucket per client IP. */
    static KeyResolver clientIp() {
        // The raw IP is returned without a prefix. Other resolvers fall back to "ip:"+ip, so the
        // two forms never share a bucket.
        return (req, ip) -> ip;
    }

    /** Bucket per value of a header (e.g. {@code X-Api-Key}); falls back to the IP. */
    static KeyResolver header(String name) {
        return (req, ip) -> {
            String v = req.header(name);
            // The prefixes keep namespaces apart, so a header value equal to an IP cannot land in
            // that IP's bucket. An empty value counts as absent.
            return v != null && !v.isEmpty() ? "h:" + v : "ip:" + ip;
        };
    }

    /** Bucket per value of a cookie; falls back to the IP. */
    static KeyResolver cookie(String name) {
        return (req, ip) -> {
            String v = req.cookie(name);
            return v != null && !v.isEmpty() ? "c:" + v : "ip:" + ip;
        };
    }

    /** Bucket per authenticated principal; falls back to the IP for anonymous requests. */
    static KeyResolver principal() {
        return (req, ip) -> {
            Principal p = req.principal();
            // p.id() is concatenated as-is, so a null id yields the key "p:null".
            return p != null ? "p:" + p.id() : "ip:" + ip;
        };
    }
}
