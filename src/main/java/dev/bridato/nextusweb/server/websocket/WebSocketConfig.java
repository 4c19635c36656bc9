package dev.bridato.nextusweb.server.websocket;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Configuration for the embedded WebSocket server. Built from the fluent
 * {@link Builder}; all fields have sensible defaults.
 */
public final class WebSocketConfig {

    /** Maximum size of a single WebSocket frame payload. */
    private final int maxFramePayloadLength;

    /** Maximum total size of an aggregated (possibly fragmented) message. */
    private final int maxAggregatedMessageSize;

    /** Idle timeout; null disables idle disconnect. */
    private final Duration idleTimeout;

    /** Origin allowlist. Only consulted when {@link #allowAnyOrigin} is false; empty rejects every origin. */
    private final Set<String> allowedOrigins;

    /** When true, any origin is accepted regardless of {@link #allowedOrigins}. */
    private final boolean allowAnyOrigin;

    /** Optional subprotocols (e.g. "chat", "graphql-ws"). */
    private final Set<String> subprotocols;

    /** Whether to attempt permessage-deflate compression (best effort). */
    private final boolean compression;

    /** Whether {@code checkStartsWith} mode is used for HANDSHAKE matching. */
    private final boolean checkStartsWith;

    /** Maximum messages enqueued for ordered non-blocking processing before reads are paused. */
    private final int maxQueuedMessages;

    private WebSocketConfig(Builder b) {
        this.maxFramePayloadLength = b.maxFramePayloadLength;
        this.maxAggregatedMessageSize = b.maxAggregatedMessageSize;
        this.idleTimeout = b.idleTimeout;
        // Defensive immutable copies: later builder calls do not change a built config. Set.copyOf
        // throws on a null element, so a null passed to allowedOrigins or subprotocols surfaces
        // here at build time.
        this.allowedOrigins = Set.copyOf(b.allowedOrigins);
        this.allowAnyOrigin = b.allowAnyOrigin;
        this.subprotocols = Set.copyOf(b.subprotocols);
        this.compression = b.compression;
        this.checkStartsWith = b.checkStartsWith;
        this.maxQueuedMessages = b.maxQueuedMessages;
    }

    /**
     * Returns the sensible default configuration.
     *
     * @return default config
     */
    public static WebSocketConfig defaults() {
        return builder().build();
    }

    /**
     * Creates a new fluent builder.
     *
     * @return new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Whether the given Origin header is permitted.
     *
     * @param origin Origin header (may be null for non-browser clients)
     * @return true when allowed
     */
    public boolean isOriginAllowed(String origin) {
        // The wildcard wins even when an allowlist was also given.
        if (allowAnyOrigin) return true;
        // Without the wildcard, a missing Origin header is rejected even if the allowlist is
        // non-empty.
        if (origin == null) return false;
        return allowedOrigins.contains(origin);
    }

    /**
     * @return max frame payload
     */
    public int maxFramePayloadLength() {
        return maxFramePayloadLength;
    }

    /**
     * @return max aggregated message size
     */
    public int maxAggregatedMessageSize() {
        return maxAggregatedMessageSize;
    }

    /**
     * @return idle timeout (may be null)
     */
    public Duration idleTimeout() {
        return idleTimeout;
    }

    /**
     * @return true if any origin accepted
     */
    public boolean allowAnyOrigin() {
        return allowAnyOrigin;
    }

    /**
     * @return immutable allowed-origins set
     */
    public Set<String> allowedOrigins() {
        return allowedOrigins;
    }

    /**
     * @return comma-separated subprotocols, or {@code null} when none - suitable for
     * {@code WebSocketServerProtocolConfig.Builder.subprotocols}.
     */
    public String subprotocolsCsv() {
        // Null rather than an empty string, so no subprotocol is offered during the handshake.
        if (subprotocols.isEmpty()) return null;
        // Order follows Set.copyOf iteration, which is unspecified, not insertion order.
        return String.join(",", subprotocols);
    }

    /**
     * @return compression flag
     */
    public boolean compression() {
        return compression;
    }

    /**
     * @return checkStartsWith flag
     */
    public boolean checkStartsWith() {
        return checkStartsWith;
    }

    /**
     * @return max queued WebSocket messages before read backpressure kicks in
     */
    public int maxQueuedMessages() {
        return maxQueuedMessages;
    }

    /** Fluent builder for {@link WebSocketConfig}. */
    public static final class Builder {
        /**
         * Defaults: 64 KiB per frame, 1 MiB per aggregated message, 60 s idle, 1024 queued
         * messages.
         */
        private int maxFramePayloadLength = 65536;
        private int maxAggregatedMessageSize = 1024 * 1024;
        /**
         * Any Duration is stored unchecked here, including zero or negative values.
         */
        private Duration idleTimeout = Duration.ofSeconds(60);
        private final Set<String> allowedOrigins = new LinkedHashSet<>();
        private boolean allowAnyOrigin = false;
        private final Set<String> subprotocols = new LinkedHashSet<>();
        private boolean compression = true;
        private boolean checkStartsWith = false;
        /**
         * With 1024, reads pause at 1024 queued callbacks and resume at 256 (a quarter).
         */
        private int maxQueuedMessages = 1024;

        /**
         * Sets the maximum single-frame payload length.
         *
         * @param bytes max bytes (must be &gt; 0)
         * @return this builder
         */
        public Builder maxFramePayloadLength(int bytes) {
            // Rejects zero and negatives; there is no upper bound, and no check that it stays
            // below the aggregated size.
            if (bytes <= 0) throw new IllegalArgumentException("maxFramePayloadLength must be > 0");
            this.maxFramePayloadLength = bytes;
            return this;
        }

        /**
         * Sets the maximum aggregated message size.
         *
         * @param bytes max bytes (must be &gt; 0)
         * @return this builder
         */
        public Builder maxAggregatedMessageSize(int bytes) {
            if (bytes <= 0) throw new IllegalArgumentException("maxAggregatedMessageSize must be > 0");
            this.maxAggregatedMessageSize = bytes;
            return this;
        }

        /**
         * Sets the idle timeout (null disables it).
         *
         * @param timeout idle duration
         * @return this builder
         */
        public Builder idleTimeout(Duration timeout) {
            this.idleTimeout = timeout;
            return this;
        }

        /**
         * Disables idle timeouts.
         *
         * @return this builder
         */
        public Builder noIdleTimeout() {
            this.idleTimeout = null;
            return this;
        }

        /**
         * Adds explicit allowed origins (Origin header values, e.g. {@code https://example.com}).
         *
         * @param origins allowed origins
         * @return this builder
         */
        public Builder allowedOrigins(String... origins) {
            // Additive: repeated calls accumulate, and duplicates collapse in the set.
            Collections.addAll(this.allowedOrigins, origins);
            return this;
        }

        /**
         * Accepts any origin (disables the allowlist).
         *
         * @return this builder
         */
        public Builder anyOrigin() {
            // There is no way back to the allowlist on the same builder once this is called.
            this.allowAnyOrigin = true;
            return this;
        }

        /**
         * Adds supported subprotocols.
         *
         * @param protocols protocol names
         * @return this builder
         */
        public Builder subprotocols(String... protocols) {
            Collections.addAll(this.subprotocols, protocols);
            return this;
        }

        /**
         * Enables or disables permessage-deflate compression.
         *
         * @param enabled compression flag
         * @return this builder
         */
        public Builder compression(boolean enabled) {
            this.compression = enabled;
            return this;
        }

        /**
         * Sets the {@code checkStartsWith} HANDSHAKE matching mode.
         *
         * @param v mode flag
         * @return this builder
         */
        public Builder checkStartsWith(boolean v) {
            this.checkStartsWith = v;
            return this;
        }

        /**
         * Sets the maximum queued WebSocket messages before Netty pauses reads.
         *
         * @param messages max queued messages (must be &gt; 0)
         * @return this builder
         */
        public Builder maxQueuedMessages(int messages) {
            if (messages <= 0) throw new IllegalArgumentException("maxQueuedMessages must be > 0");
            this.maxQueuedMessages = messages;
            return this;
        }

        /**
         * @return the built config
         */
        public WebSocketConfig build() {
            // The builder can be reused; each build snapshots its current state.
            return new WebSocketConfig(this);
        }
    }
}
