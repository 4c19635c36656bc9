package dev.bridato.nextusweb.server.ratelimit;

import dev.bridato.nextusweb.server.router.Request;
import dev.bridato.nextusweb.server.router.Response;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Applies the configured rate-limit rules to a request.
 *
 * <p>Rules are additive (multi-dimensional): a global limiter can be combined
 * with a specific endpoint limiter via AND logic. The request is rejected
 * if EITHER limiter is exhausted.</p>
 *
 * <p>Returns the metadata of the most restrictive limiter so the headers
 * reflect the actual remaining budget.</p>
 *
 * <p>Every 5 minutes calls {@link RateLimiter#cleanup} for all configured limiters
 * to free memory from inactive keys. The cleanup thread is a daemon;
 * call {@link #shutdown()} for a clean stop.</p>
 */
public final class RateLimitGate {

    /**
     * 600_000_000_000 ns is 10 minutes.
     */
    private static final long DEFAULT_STALE_AFTER_NANOS = 600_000_000_000L;

    private final RateLimitConfig config;
    private final long staleAfterNanos;
    private final ScheduledExecutorService cleanup;

    /**
     * Creates a rate-limit gate with 10 retained minutes of stale state.
     *
     * @param config rules that map request paths to limiters
     */
    public RateLimitGate(RateLimitConfig config) {
        this(config, DEFAULT_STALE_AFTER_NANOS);
    }

    /**
     * Creates a rate-limit gate with explicit stale-key retention.
     *
     * @param config rules that map request paths to limiters
     * @param staleAfterNanos maximum age of limiter state to keep during cleanup
     */
    public RateLimitGate(RateLimitConfig config, long staleAfterNanos) {
        // A zero or negative value is rejected; either would make cleanup remove every key on each
        // run.
        if (staleAfterNanos <= 0) throw new IllegalArgumentException("staleAfterNanos must be > 0");
        this.config = config;
        this.staleAfterNanos = staleAfterNanos;
        this.cleanup = Executors.newSingleThreadScheduledExecutor(
            r -> { Thread t = new Thread(r, "ratelimit-cleanup"); t.setDaemon(true); return t; });

        // The first run is 5 minutes after construction and then every 5 minutes. Each instance
        // starts its own thread until shutdown().
        cleanup.scheduleAtFixedRate(this::doCleanup, 5L, 5L, TimeUnit.MINUTES);
    }

    /**
     * Checks the request against all matching rules (global + path-specific).
     * If ANY rule denies, the request is rejected. The returned result
     * refers to the first exhausted rule (the most restrictive one).
     *
     * @param req request used by key resolvers such as header, cookie, or principal
     * @param path request path used for rule matching
     * @param clientIp already resolved client IP
     * @return {@code null} if no rule matches; otherwise the strictest result
     */
    public RateLimiter.Result check(Request req, String path, String clientIp) {
        List<RateLimitConfig.Rule> rules = config.rulesFor(path);
        if (rules.isEmpty()) return null;

        // One timestamp is shared by all rules, so all limiters judge this request at the same
        // instant.
        long now = System.nanoTime();
        RateLimiter.Result strictest = null;

        for (RateLimitConfig.Rule rule : rules) {
            // Prefixing with the rule name keeps the same client's counters apart when one limiter
            // serves several rules.
            String key = rule.name() + ":" + rule.keyResolver().resolve(req, clientIp);
            RateLimiter.Result result = rule.limiter().tryAcquire(key, now);
            // Rules earlier in the list have already consumed a permit, so a denial here still
            // charges the global rule.
            if (!result.allowed()) return result; // First denial wins

            // Keep the most restrictive success result (lowest remaining)
            if (strictest == null || result.remaining() < strictest.remaining()) {
                strictest = result;
            }
        }
        return strictest;
    }

    /**
     * Writes rate-limit headers to the outgoing response.
     *
     * <ul>
     *   <li>{@code X-RateLimit-Limit} — total quota</li>
     *   <li>{@code X-RateLimit-Remaining} — remaining quota</li>
     *   <li>{@code Retry-After} — number of seconds to wait (denied requests)</li>
     * </ul>
     *
     * Does nothing when {@code result} is {@code null} (unlimited).
     *
     * @param result rate-limit decision, or {@code null} when no rule matched
     * @param res response receiving rate-limit headers
     */
    public static void applyHeaders(RateLimiter.Result result, Response res) {
        if (result == null) return;
        res.header("X-RateLimit-Limit", String.valueOf(result.limit()));
        // Clamped at zero for display; sliding-window results can already be at 0 but never go
        // negative through this header.
        res.header("X-RateLimit-Remaining", String.valueOf(Math.max(0, result.remaining())));
        if (!result.allowed()) {
            // Ceiling division. Example: 1500 ms gives 2 seconds, 1 ms gives 1 second, and 0 ms
            // gives 0.
            long retrySecs = (result.retryAfterMillis() + 999) / 1000; // round up
            res.header("Retry-After", String.valueOf(retrySecs));
        }
    }

    private void doCleanup() {
        for (RateLimiter limiter : config.allLimiters()) {
            try {
                // One failing limiter is skipped, so the others still run; an uncaught exception
                // would also stop all later scheduled runs.
                limiter.cleanup(staleAfterNanos);
            } catch (RuntimeException ignored) {
                // Best-effort cleanup — should never crash the executor
            }
        }
    }

    /**
     * Stops the cleanup executor. Call on server shutdown.
     */
    public void shutdown() { cleanup.shutdown(); }
}
