package dev.bridato.nextusweb.server.ratelimit;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Leaky-bucket rate limiter.
 *
 * <p>Each request adds water to the bucket. At a fixed rate (one request per
 * {@code leakIntervalNanos}), the water level decreases. The bucket has a
 * maximum {@code capacity}; if it overflows, the request is rejected.</p>
 */
public final class LeakyBucketLimiter implements RateLimiter {

    private final long capacity;
    private final long leakIntervalNanos;

    private final ConcurrentHashMap<String, LeakyBucket> buckets = new ConcurrentHashMap<>();

    /**
     * @param requestsPerSecond steady outflow rate
     * @param capacity bucket size (maximum accepted burst)
     */
    public LeakyBucketLimiter(long requestsPerSecond, long capacity) {
        this.capacity = capacity;
        // The rate is clamped to at least 1 to avoid division by zero. Example: 10 req/s gives a
        // 100_000_000 ns interval. Rates above 1e9 give an interval of 0, and leaking then divides
        // by zero.
        this.leakIntervalNanos = 1_000_000_000L / Math.max(1, requestsPerSecond);
    }

    /**
     * Checks whether the request fits into the leaky bucket after leaking water.
     *
     * @param key logical rate-limit key, e.g. user id or IP address
     * @param nowNanos monotonic timestamp in nanoseconds
     * @return the rate-limit decision for this key at {@code nowNanos}
     */
    @Override
    public Result tryAcquire(String key, long nowNanos) {
        LeakyBucket bucket = buckets.computeIfAbsent(key, k -> new LeakyBucket(nowNanos));
        return bucket.tryAcquire(nowNanos, capacity, leakIntervalNanos);
    }

    /**
     * Removes bucket state that has not leaked for longer than {@code olderThanNanos}.
     * Idle keys can safely start with an empty bucket again.
     *
     * @param olderThanNanos maximum age of retained bucket state in nanoseconds
     */
    @Override
    public void cleanup(long olderThanNanos) {
        long cutoff = System.nanoTime();
        // The age is measured from the last leak, not from the last request, so a full bucket that
        // has not yet leaked can still be removed.
        buckets.entrySet().removeIf(e -> cutoff - e.getValue().lastLeak() > olderThanNanos);
    }

    /**
     * Atomically tracks the current waterline for one client key. The waterline
     * is rebuilt from lastLeakNanos and retried until one CAS update succeeds.
     */
    private static final class LeakyBucket {
        private final AtomicReference<State> state;

        LeakyBucket(long now) {
            this.state = new AtomicReference<>(new State(0, now));
        }

        long lastLeak() {
            return state.get().lastLeakNanos;
        }

        /**
         * Calculates how much water has leaked and adds the current request if
         * it still fits into the bucket.
         *
         * @param now monotonic timestamp in nanoseconds
         * @param capacity maximum waterline the bucket can hold
         * @param leakIntervalNanos nanoseconds needed to leak one request unit
         * @return allow result with remaining capacity, or deny with retry hint
         */
        Result tryAcquire(long now, long capacity, long leakIntervalNanos) {
            while (true) {
                State current = state.get();

                // Leak out: how much water has dripped away since the last call?
                long elapsed = now - current.lastLeakNanos;
                // Integer division leaks only whole units. Example: 250 ms elapsed at a 100 ms
                // interval leaks 2 units and keeps 50 ms of remainder.
                long leaked = elapsed / leakIntervalNanos;
                long newWaterLevel = Math.max(0, current.waterLevel - leaked);

                // Denial leaves the state unchanged, so rejected requests never add water.
                if (newWaterLevel >= capacity) {
                    // The hint is one leak interval. It truncates to 0 when the interval is under
                    // 1 ms, and then Retry-After rounds up to 0 seconds.
                    long retryAfter = leakIntervalNanos / 1_000_000;
                    return Result.deny(capacity, retryAfter);
                }

                // lastLeak advances only by whole intervals, so the partial remainder carries
                // forward instead of being lost.
                long newLastLeak = leaked > 0
                    ? current.lastLeakNanos + leaked * leakIntervalNanos
                    : current.lastLeakNanos;

                State next = new State(newWaterLevel + 1, newLastLeak);
                // If another thread changed the state, the leak is recomputed from the fresh
                // state; no lock is taken.
                if (state.compareAndSet(current, next)) {
                    long remaining = capacity - newWaterLevel - 1;
                    return Result.allow(remaining, capacity);
                }
                // CAS failure -> retry
            }
        }

        /**
         * The record has value equality, but compareAndSet compares references, so only the exact
         * state object read earlier can be replaced.
         */
        private record State(long waterLevel, long lastLeakNanos) {}
    }
}
