/*
 * Holds an immutable CORS policy: the nested Builder collects origins, methods, headers and flags
 * in mutable sets, and build() passes itself to the private constructor. The constructor copies
 * those sets into unmodifiable ones and rejects a wildcard origin combined with credentials. After
 * that, isOriginAllowed answers per request and the getters expose the frozen values.
 */
package dev.bridato.nextusweb.server.cores;

import io.netty.handler.codec.http.HttpMethod;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class CorsConfig {

    private final Set<String> allowedOrigins;
    private final Set<HttpMethod> allowedMethods;
    private final Set<String> allowedHeaders;
    private final Set<String> exposedHeaders;
    private final boolean allowCredentials;
    private final long maxAgeSeconds;
    private final boolean allowAnyOrigin;

    private CorsConfig(Builder b) {
        // Set.copyOf takes unmodifiable copies, so later calls on the same builder do not alter an
        // already built config, and the getters can return these sets directly.
        this.allowedOrigins = Set.copyOf(b.allowedOrigins);
        this.allowedMethods = Set.copyOf(b.allowedMethods);
        this.allowedHeaders = Set.copyOf(b.allowedHeaders);
        this.exposedHeaders = Set.copyOf(b.exposedHeaders);
        this.allowCredentials = b.allowCredentials;
        this.maxAgeSeconds = b.maxAgeSeconds;
        this.allowAnyOrigin = b.allowAnyOrigin;

        // Runs after all fields are set. For example, permissive() followed by
        // allowCredentials(true) on a builder would fail here at build() time rather than at
        // request time.
        if (allowAnyOrigin && allowCredentials) {
            throw new IllegalStateException(
                "Wildcard-Origin (*) ist mit allowCredentials=true nicht erlaubt. Liste konkrete Origins auf.");
        }
    }

    /** Konfiguriert einen offenen CORS-Standard (Entwicklung). Nie in Produktion so verwenden. */
    public static CorsConfig permissive() {
        return builder()
            .anyOrigin()
            .allowedMethods(HttpMethod.GET, HttpMethod.POST, HttpMethod.PUT, HttpMethod.DELETE, HttpMethod.PATCH, HttpMethod.OPTIONS)
            .allowedHeaders("Content-Type", "Authorization", "X-Requested-With")
            .maxAgeSeconds(3600)
            .build();
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Prüft, ob die übergebene {@code Origin} erlaubt ist.
     *
     * @param origin der {@code Origin}-Header-Wert (z. B. "https://example.com")
     * @return {@code true}, wenn der Origin erlaubt ist
     */
    public boolean isOriginAllowed(String origin) {
        if (origin == null) return false;
        // With the wildcard set, allowedOrigins is ignored entirely, even if origins were also
        // listed.
        if (allowAnyOrigin) return true;
        return allowedOrigins.contains(origin);
    }

    public Set<HttpMethod> allowedMethods() { return allowedMethods; }
    public Set<String> allowedHeaders() { return allowedHeaders; }
    public Set<String> exposedHeaders() { return exposedHeaders; }
    public boolean allowCredentials() { return allowCredentials; }
    public long maxAgeSeconds() { return maxAgeSeconds; }
    public boolean allowAnyOrigin() { return allowAnyOrigin; }

    // ---- Builder ----

    public static final class Builder {
        /**
         * Starts empty and only grows. Repeated calls to allowedOrigins accumulate, and duplicates
         * collapse.
         */
        private final Set<String> allowedOrigins = new HashSet<>();
        private final Set<HttpMethod> allowedMethods = new HashSet<>();
        private final Set<String> allowedHeaders = new HashSet<>();
        private final Set<String> exposedHeaders = new HashSet<>();
        private boolean allowCredentials = false;
        /**
         * A value of 0 is kept as given, and nothing here checks the range.
         */
        private long maxAgeSeconds = 0;
        private boolean allowAnyOrigin = false;

        public Builder allowedOrigins(String... origins) {
            Collections.addAll(allowedOrigins, origins);
            return this;
        }

        /**
         * Nothing on the builder resets this flag once set.
         */
        public Builder anyOrigin() { allowAnyOrigin = true; return this; }

        public Builder allowedMethods(HttpMethod... methods) {
            Collections.addAll(allowedMethods, methods);
            return this;
        }

        public Builder allowedHeaders(String... headers) {
            Collections.addAll(allowedHeaders, headers);
            return this;
        }

        public Builder exposedHeaders(String... headers) {
            Collections.addAll(exposedHeaders, headers);
            return this;
        }

        public Builder allowCredentials(boolean v) { allowCredentials = v; return this; }
        public Builder maxAgeSeconds(long seconds) { maxAgeSeconds = seconds; return this; }
        /**
         * Each call builds a new independent config from the current builder contents.
         */
        public CorsConfig build() { return new CorsConfig(this); }
    }
}
