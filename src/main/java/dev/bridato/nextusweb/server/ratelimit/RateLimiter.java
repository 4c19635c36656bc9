package dev.bridato.nextusweb.server.ratelimit;

/**
 * Core contract for rate limiters.
 *
 * <p>Implementations decide <i>how</i> throughput is enforced
 * (fixed window, sliding window, leaky bucket, …). The
 * {@link #tryAcquire(String, long)} method is the single decision point:
 * Either the request is allowed (optionally with updated counters),
 * or it is rejected.</p>
 *
 * <h3>Thread safety</h3>
 * <p>All implementations <b>must</b> be safe for concurrent calls —
 * callers add no synchronization of their own.</p>
 */
public interface RateLimiter {

    /**
     * Try to acquire one permit for the given key.
     *
     * @param key       stable identifier (IP, user ID, API key, endpoint name, …)
     * @param nowNanos  monotonic clock reading — passed for deterministic tests
     * @return allowed/denied along with metadata for HTTP headers
     */
    Result tryAcquire(String key, long nowNanos);

    /**
     * Forget key buckets unused for at least {@code olderThanNanos}. Optional —
     * The default implementation does nothing; map-based limiters override it
     * to prevent unbounded growth under high cardinality.
     */
    default void cleanup(long olderThanNanos) {}

    /**
     * Result of a rate-limit probe. Contains enough data for the response
     * headers and client back-off logic.
     *
     * @param allowed           {@code true} if the request is admitted
     * @param remaining         remaining budget in the current window (0 when denied)
     * @param limit             total window budget
     * @param retryAfterMillis  recommended wait time in ms (only when {@code !allowed})
     */
    record Result(boolean allowed, long remaining, long limit, long retryAfterMillis) {
        /**
         * Allowed results carry a retry time of 0.
         */
        public static Result allow(long remaining, long limit) {
            return new Result(true, remaining, limit, 0);
        }
        /**
         * Denied results always report remaining as 0.
         */
        public static Result deny(long limit, long retryAfterMillis) {
            return new Result(false, 0, limit, retryAfterMillis);
        }
    }
}
