package dev.bridato.nextusweb.server.ratelimit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Configures the rate-limiting rules: global rules per IP,
 * path-specific rules, and per-endpoint keys.
 *
 * <pre>{@code
 * RateLimitConfig config = RateLimitConfig.builder()
 *     .global(new FixedWindowLimiter(1000, 60_000), KeyResolver.clientIp())
 *     .forPath("/api/login", new FixedWindowLimiter(5, 60_000), KeyResolver.clientIp())
 *     .forPrefix("/api/", new SlidingWindowLimiter(100, 60_000), KeyResolver.principal())
 *     .build();
 * }</pre>
 */
public final class RateLimitConfig {

    private final Rule globalRule;
    /**
     * Exact path rules are checked before prefix rules; their keys are matched verbatim against
     * the request path.
     */
    private final Map<String, Rule> exactPathRules;  // Exact-match rules
    private final List<PrefixRule> prefixRules;        // Prefix rules (sorted by longest first)
    private final Set<RateLimiter> allLimiters;

    private RateLimitConfig(Builder b) {
        this.globalRule = b.globalRule;
        this.exactPathRules = Map.copyOf(b.exactPathRules);
        // Longest prefix first, so "/api/admin/" wins over "/api/". Prefixes of equal length keep
        // their registration order, since the sort is stable.
        this.prefixRules = b.prefixRules.stream()
            .sorted((a, b2) -> Integer.compare(b2.prefix.length(), a.prefix.length()))
            .toList();

        // Identity-based, so one limiter shared across several rules is cleaned up once. Equal but
        // distinct limiters are kept separately.
        Set<RateLimiter> limiters = Collections.newSetFromMap(new IdentityHashMap<>());
        if (globalRule != null) limiters.add(globalRule.limiter);
        for (Rule r : exactPathRules.values()) limiters.add(r.limiter);
        for (PrefixRule r : prefixRules) limiters.add(r.rule.limiter);
        this.allLimiters = Collections.unmodifiableSet(limiters);
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Collects all rules applicable to the path — global + matching specific rule.
     * Returns an empty list when no rules are configured.
     */
    public List<Rule> rulesFor(String path) {
        // At most two rules are returned: the global rule plus the first matching exact or prefix
        // rule.
        List<Rule> result = new ArrayList<>(2);
        if (globalRule != null) result.add(globalRule);

        Rule exact = exactPathRules.get(path);
        // An exact match stops the search, so prefix rules never add a third rule.
        if (exact != null) { result.add(exact); return result; }

        for (PrefixRule pr : prefixRules) {
            // Plain string prefix: "/api" also matches "/apix". Include the trailing slash to
            // limit matches to a path segment.
            if (path.startsWith(pr.prefix)) { result.add(pr.rule); return result; }
        }
        return result;
    }

    /** All registered limiters (without duplicates). */
    public Set<RateLimiter> allLimiters() { return allLimiters; }

    /** A rule: limiter + how the key is derived. */
    public record Rule(RateLimiter limiter, KeyResolver keyResolver, String name) {}

    /** Prefix rule for prefix matching. */
    private record PrefixRule(String prefix, Rule rule) {}

    // ---- Builder ----

    public static final class Builder {
        private final Map<String, Rule> exactPathRules = new HashMap<>();
        private final List<PrefixRule> prefixRules = new ArrayList<>();
        private Rule globalRule;

        /**
         * Global limiter that applies to ALL endpoints (AND logic with specific rules).
         * Every checked request is counted against this rule. The request is
         * rejected when EITHER matching global or specific limiter is exhausted.
         */
        public Builder global(RateLimiter limiter, KeyResolver keys) {
            // Calling this again replaces the previous global rule.
            this.globalRule = new Rule(limiter, keys, "global");
            return this;
        }

        /**
         * Specific rate limit for a single endpoint (exact path match).
         * Specific entries take priority over prefix entries. When both exist,
         * the global limiter and this endpoint-specific limiter are checked.
         */
        public Builder forPath(String path, RateLimiter limiter, KeyResolver keys) {
            // A second call for the same path replaces the earlier rule.
            exactPathRules.put(path, new Rule(limiter, keys, path));
            return this;
        }

        /**
         * Rate limit for all endpoints whose path starts with the given prefix.
         * When multiple prefixes match, only the longest (most specific) is applied
         * in addition to the global limiter if configured.
         */
        public Builder forPrefix(String prefix, RateLimiter limiter, KeyResolver keys) {
            // The rule name gets "*" appended; RateLimitGate uses this name as the key prefix,
            // which keeps its counters apart from an exact rule's.
            prefixRules.add(new PrefixRule(prefix, new Rule(limiter, keys, prefix + "*")));
            return this;
        }

        public RateLimitConfig build() { return new RateLimitConfig(this); }
    }
}
