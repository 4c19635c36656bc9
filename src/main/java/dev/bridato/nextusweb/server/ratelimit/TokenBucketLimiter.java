package dev.bridato.nextusweb.server.ratelimit;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Per-key token bucket. Each key has its own bucket; tokens
 * refill at {@code requestsPerSecond} per second up to {@code burstCapacity}.
 *
 * <p>Concurrency: a {@link Bucket#state} AtomicReference to a packed
 * {@code (tokens, lastRefillNanos)} pair, updated via CAS. No locks, no
 * cross-bucket contention.
 */
public final class TokenBucketLimiter implements RateLimiter {

    private final long capacity;
    private final double tokensPerNano;
    private final long refillIntervalNs;

    private final ConcurrentHashMap<String, Bucket> buckets = new ConcurrentHashMap<>();

    public TokenBucketLimiter(long requestsPerSecond, long burstCapacity) {
        this.capacity         = burstCapacity;
        this.tokensPerNano    = (double) requestsPerSecond / 1_000_000_000.0;
        // refillIntervalNs is the nanoseconds per token, clamped so a rate of zero divides by one
        // instead of throwing; e.g. 4 requests per second gives 250_000_000 ns.
        this.refillIntervalNs = 1_000_000_000L / Math.max(1L, requestsPerSecond);
    }

    @Override
    public Result tryAcquire(String key, long nowNanos) {
        // A new key starts with a full bucket stamped at the caller's clock, so its first
        // burstCapacity calls are allowed.
        Bucket b = buckets.computeIfAbsent(key, k -> new Bucket(capacity, nowNanos));
        return b.tryAcquire(nowNanos, capacity, tokensPerNano, refillIntervalNs);
    }

    @Override
    public void cleanup(long olderThanNanos) {
        // Staleness is measured against System.nanoTime(), so callers of tryAcquire must pass
        // nanoTime-based timestamps too or eviction age is meaningless.
        long now = System.nanoTime();
        buckets.entrySet().removeIf(e -> now - e.getValue().lastAccess() > olderThanNanos);
    }

    private static final class Bucket {
        private final AtomicReference<State> state;

        Bucket(long tokens, long lastRefillNanos) {
            // Pack into fixed-point: 1 token = 1_000_000_000 nano-tokens.
            this.state = new AtomicReference<>(new State(tokens * 1_000_000_000L, lastRefillNanos));
        }

        long lastAccess() {
            return state.get().lastRefillNanos;
        }

        Result tryAcquire(long now, long capacity, double tokensPerNano, long refillIntervalNs) {
            long oneTokenFixed = 1_000_000_000L;
            for (;;) {
                State current = state.get();
                long elapsed = now - current.lastRefillNanos;
                long refilled = current.tokensFixed;
                if (elapsed > 0) {
                    // Refill is computed in fixed-point nano-tokens; e.g. 10 req/s over 50 ms adds
                    // 0.5 tokens, stored as 500_000_000.
                    long addedFixed = (long) (elapsed * tokensPerNano * oneTokenFixed);
                    // The cap keeps an idle bucket from saving more than burstCapacity tokens.
                    refilled = Math.min(current.tokensFixed + addedFixed, capacity * oneTokenFixed);
                }
                if (refilled < oneTokenFixed) {
                    long deficitFixed = oneTokenFixed - refilled;
                    // The wait is only the time to earn the missing fraction of one token; a deny
                    // leaves state untouched, so nothing is consumed.
                    long retryNs = (long) (deficitFixed / (tokensPerNano * oneTokenFixed));
                    // Retry-after is reported in milliseconds and never below 1, so a
                    // sub-millisecond wait still reads as 1.
                    return Result.deny(capacity, Math.max(1L, retryNs / 1_000_000L));
                }
                long newTokens = refilled - oneTokenFixed;
                // The refill timestamp advances only on a successful CAS, and never backwards for a
                // caller with an older clock; a loser rereads state so two threads cannot spend the
                // same token.
                long refilledAt = elapsed > 0 ? now : current.lastRefillNanos;
                if (state.compareAndSet(current, new State(newTokens, refilledAt))) {
                    // Integer division floors, so 2.7 tokens left reports 2.
                    long remainingWhole = newTokens / oneTokenFixed;
                    return Result.allow(remainingWhole, capacity);
                }
                // CAS lost — retry.
            }
        }

        private record State(long tokensFixed, long lastRefillNanos) {}
    }
}
