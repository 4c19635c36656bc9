package dev.bridato.nextusweb.server.ratelimit;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sliding-window counter: solves the edge effect of the fixed window.
 * <br><br>
 * Instead of hard window boundaries, the approach interpolates the
 * previous and current windows: The previous window contributes its
 * request count weighted by the remaining fraction of the current window.
 * <br><br>
 * <pre>
 *   weightedCount = prevCount * (1 - elapsedRatio) + currCount
 * </pre>
 *
 * <p>This yields a smooth, near-exact limit without the risk of double traffic.</p>
 */
public final class SlidingWindowLimiter implements RateLimiter {

    private final long limit;
    private final long windowNanos;
    private final ConcurrentHashMap<String, SlidingWindow> windows = new ConcurrentHashMap<>();

    public SlidingWindowLimiter(long limit, long windowMillis) {
        this.limit = limit;
        // Milliseconds scaled to nanoseconds; no overflow check is done for very large windows.
        this.windowNanos = windowMillis * 1_000_000;
    }

    /**
     * Checks whether the request is allowed within the sliding window.
     * The current and previous window counts are interpolated by the elapsed time.
     *
     * @param key logical rate-limit key, e.g. user id or IP address
     * @param nowNanos monotonic timestamp in nanoseconds
     * @return the rate-limit decision for this key in the current sliding window
     */
    @Override
    public Result tryAcquire(String key, long nowNanos) {
        SlidingWindow w = windows.computeIfAbsent(key, k -> new SlidingWindow(nowNanos));
        return w.tryAcquire(nowNanos, limit, windowNanos);
    }

    /**
     * Removes state whose current window start is older than {@code olderThanNanos} and than two
     * windows, after which its counts no longer weigh.
     * Without cleanup, inactive client keys would remain in memory indefinitely.
     *
     * @param olderThanNanos maximum age of retained window state in nanoseconds
     */
    @Override
    public void cleanup(long olderThanNanos) {
        long cutoff = System.nanoTime();
        windows.entrySet().removeIf(e -> cutoff - e.getValue().windowStart.get()
            > Math.max(olderThanNanos, 2 * windowNanos));
    }

    /**
     * Mutable per-key state with current and previous window counters.
     * Window rollover, weighting, and increment happen under one lock.
     */
    private static final class SlidingWindow {
        final AtomicLong windowStart;
        final AtomicLong currentCount;
        final AtomicLong previousCount;

        SlidingWindow(long now) {
            this.windowStart = new AtomicLong(now);
            this.currentCount = new AtomicLong(0);
            this.previousCount = new AtomicLong(0);
        }

        /**
         * Synchronizes because window rollover plus counter read/write must be one
         * atomic decision.
         *
         * @param now monotonic timestamp in nanoseconds
         * @param limit maximum weighted requests within one sliding window
         * @param windowNanos length of one window in nanoseconds
         * @return allow result with estimated remaining budget, or deny with wait
         */
        synchronized Result tryAcquire(long now, long limit, long windowNanos) {
            long start = windowStart.get();
            long elapsed = now - start;

            // After two quiet windows the previous count would have weight 0 anyway, so everything
            // is reset and the window restarts at now.
            if (elapsed >= 2 * windowNanos) {
                // Two or more windows quiet: reset everything.
                windowStart.set(now);
                previousCount.set(0);
                currentCount.set(0);
                elapsed = 0;
            } else if (elapsed >= windowNanos) {
                // Roll over exactly one window: current becomes previous.
                windowStart.set(start + windowNanos);
                previousCount.set(currentCount.get());
                currentCount.set(0);
                elapsed -= windowNanos;
            }

            // Weight the previous window by the remaining time fraction.
            double prevWeight = 1.0 - (double) elapsed / windowNanos;
            // The weighted previous count is truncated. Example: previous 100, elapsed 30% gives a
            // weight of 0.7 and 70 plus the current count.
            long weightedCount = (long) (previousCount.get() * prevWeight) + currentCount.get();

            // Denied requests are not counted, unlike the fixed window, so retries do not prolong
            // the block.
            if (weightedCount >= limit) {
                // The retry hint is the time until rollover, which can overstate the wait, since
                // the weighted previous count shrinks continuously.
                long retryAfter = (windowNanos - elapsed) / 1_000_000;
                return Result.deny(limit, Math.max(1, retryAfter));
            }

            currentCount.incrementAndGet();
            return Result.allow(limit - weightedCount - 1, limit);
        }
    }
}
