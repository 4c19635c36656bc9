package dev.bridato.nextusweb.server.ratelimit;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fixed-window counter: a start time and request count are maintained per key.
 * At the end of the window the count is reset to zero.
 * <br><br>
 * Simplest strategy with a known edge effect: at the window boundary,
 * twice the limit can be allowed in quick succession.
 * Switch to {@link SlidingWindowLimiter} when smoother traffic is needed.
 */
public final class FixedWindowLimiter implements RateLimiter {

    /**
     * No validation is done: limit <= 0 denies every request, and windowMillis is scaled to
     * nanoseconds here.
     */
    private final long limit;
    private final long windowNanos;
    private final ConcurrentHashMap<String, Window> windows = new ConcurrentHashMap<>();

    public FixedWindowLimiter(long limit, long windowMillis) {
        this.limit = limit;
        this.windowNanos = windowMillis * 1_000_000;
    }

    /**
     * Checks whether the request is allowed under the given fixed window.
     * Starts a new window when the current window has expired.
     *
     * @param key logical rate-limit key, e.g. user id or IP address
     * @param nowNanos monotonic timestamp in nanoseconds
     * @return the rate-limit decision for this key in the current window
     */
    @Override
    public Result tryAcquire(String key, long nowNanos) {
        // The first request for a key opens that key's window at its own timestamp, so windows are
        // not aligned across keys.
        Window w = windows.computeIfAbsent(key, k -> new Window(nowNanos));
        return w.tryAcquire(nowNanos, limit, windowNanos);
    }

    /**
     * Removes window state whose start time is older than {@code olderThanNanos} and than one
     * window, so a window still running keeps its count.
     * Removed keys will start with a new window on their next request.
     *
     * @param olderThanNanos maximum age of retained window state in nanoseconds
     */
    @Override
    public void cleanup(long olderThanNanos) {
        // Uses the real clock rather than any time passed to tryAcquire, so cleanup only matches
        // state created with System.nanoTime.
        long cutoff = System.nanoTime();
        windows.entrySet().removeIf(e -> cutoff - e.getValue().windowStart.get()
            > Math.max(olderThanNanos, windowNanos));
    }

    /**
     * Mutable per-key state for one active or recently active fixed window.
     */
    private static final class Window {
        final AtomicLong windowStart;
        final AtomicLong count;

        Window(long now) {
            this.windowStart = new AtomicLong(now);
            this.count = new AtomicLong(0);
        }

        /**
         * Synchronizes because the window must rotate and increment the counter
         * as one decision.
         *
         * @param now monotonic timestamp in nanoseconds
         * @param limit maximum number of requests per window
         * @param windowNanos window length in nanoseconds
         * @return allow result for requests within the limit, otherwise deny
         */
        synchronized Result tryAcquire(long now, long limit, long windowNanos) {
            long start = windowStart.get();
            // The subtraction keeps the comparison correct across nanoTime wraparound. A long gap
            // starts a fresh window at now rather than on the old grid.
            if (now - start >= windowNanos) {
                windowStart.set(now);
                count.set(0);
                start = now;
            }

            // Denied requests are counted too, so count can exceed limit; this does not extend the
            // window.
            long current = count.incrementAndGet();
            if (current > limit) {
                // Time left in the window, in milliseconds. Example: a 60000 ms window with 15 s
                // elapsed gives 45000. The result is at least 1 ms.
                long retryAfter = (windowNanos - (now - start)) / 1_000_000;
                return Result.deny(limit, Math.max(1, retryAfter));
            }
            return Result.allow(limit - current, limit);
        }
    }
}
