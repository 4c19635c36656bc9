package dev.bridato.nextusweb.server.cores;

import dev.bridato.nextusweb.server.router.Response;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;

import java.util.stream.Collectors;

/**
 * Wendet CORS-Header auf Responses an und beantwortet Preflight-OPTIONS-Requests.
 *
 * <h3>Verwendung</h3>
 * <pre>{@code
 * CorsHandler cors = new CorsHandler(CorsConfig.permissive());
 *
 * // Im Preflight-Handler:
 * if (cors.isPreflight(method, headers)) {
 *     return cors.handlePreflight(origin, headers);
 * }
 *
 * // Für normale Responses:
 * cors.applyHeaders(origin, res);
 * }</pre>
 */
public final class CorsHandler {

    /**
     * The header values below are joined once here because the config is immutable.
     */
    private final CorsConfig config;
    private final String allowedMethodsHeader;
    private final String allowedHeadersHeader;
    private final String exposedHeadersHeader;

    public CorsHandler(CorsConfig config) {
        this.config = config;
        // Set iteration order is unspecified, so the method order in the header may vary between
        // runs but not between requests.
        this.allowedMethodsHeader = config.allowedMethods().stream()
            .map(HttpMethod::name)
            .collect(Collectors.joining(", "));
        this.allowedHeadersHeader = String.join(", ", config.allowedHeaders());
        this.exposedHeadersHeader = String.join(", ", config.exposedHeaders());
    }

    /**
     * Setzt CORS-Header auf die Response anhand des eingehenden Origin.
     * Tut nichts, wenn der Origin fehlt oder nicht erlaubt ist.
     */
    public void applyHeaders(String origin, Response res) {
        if (origin == null) return;
        if (!config.isOriginAllowed(origin)) return;

        // Bei Wildcard-Origin ohne Credentials: "*" verwenden (Spec-konform)
        if (config.allowAnyOrigin() && !config.allowCredentials()) {
            res.header("Access-Control-Allow-Origin", "*");
        } else {
            // The echoed origin differs per request, so Vary: Origin keeps caches from serving one
            // origin's headers to another.
            res.header("Access-Control-Allow-Origin", origin);
            res.header("Vary", "Origin");
        }

        if (config.allowCredentials()) {
            res.header("Access-Control-Allow-Credentials", "true");
        }

        // An empty string means no exposed headers were configured, and the header is left out.
        if (!exposedHeadersHeader.isEmpty()) {
            res.header("Access-Control-Expose-Headers", exposedHeadersHeader);
        }
    }

    /**
     * Prüft, ob ein eingehender Request ein Preflight ist.
     * Ein Preflight ist ein OPTIONS-Request mit dem Header {@code Access-Control-Request-Method}.
     */
    public boolean isPreflight(HttpMethod method, HttpHeaders headers) {
        // A plain OPTIONS request without Access-Control-Request-Method is a normal request, not a
        // preflight.
        return method.equals(HttpMethod.OPTIONS)
            && headers.contains("Access-Control-Request-Method");
    }

    /**
     * Erstellt eine Preflight-Response (204 No Content) mit den entsprechenden CORS-Headern.
     * Returns a 403 if the origin is not allowed.
     */
    public Response handlePreflight(String origin, HttpHeaders requestHeaders) {
        Response res = new Response().status(204);
        // The 403 carries no CORS headers, so the browser blocks the actual request.
        if (origin == null || !config.isOriginAllowed(origin)) {
            return res.status(403);
        }

        applyHeaders(origin, res);
        res.header("Access-Control-Allow-Methods", allowedMethodsHeader);

        String requestedHeaders = requestHeaders.get("Access-Control-Request-Headers");
        // Configured headers take precedence. With none configured, the requested headers are
        // echoed back, which allows any header.
        if (!allowedHeadersHeader.isEmpty()) {
            res.header("Access-Control-Allow-Headers", allowedHeadersHeader);
        } else if (requestedHeaders != null) {
            res.header("Access-Control-Allow-Headers", requestedHeaders);
        }

        if (config.maxAgeSeconds() > 0) {
            res.header("Access-Control-Max-Age", String.valueOf(config.maxAgeSeconds()));
        }
        return res;
    }
}
