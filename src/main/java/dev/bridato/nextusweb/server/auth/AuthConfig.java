/*
 * Holds an immutable table of authentication rules, filled through Builder, that tells for a
 * request path which Authenticator runs and whether credentials are required or optional. ruleFor
 * tries an exact path match first, then the longest matching prefix, then the global rule. The
 * global rule stays null unless optionalEverywhere or requireEverywhere was called. The challenge
 * string, if set, goes with 401 responses.
 */
package dev.bridato.nextusweb.server.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class AuthConfig {

    public enum Mode { REQUIRED, OPTIONAL }

    /**
     * Pairs the authenticator to run with whether a missing principal blocks the request.
     */
    public record Rule(Authenticator authenticator, Mode mode) {}

    private record PrefixRule(String prefix, Rule rule) {}

    private final Rule globalRule;
    private final Map<String, Rule> exactPathRules;
    private final List<PrefixRule> prefixRules;
    private final String challenge;

    private AuthConfig(Builder b) {
        this.globalRule = b.globalRule;
        // Both collections are copied, so later builder calls never change a built config;
        // Map.copyOf throws NullPointerException on a null path.
        this.exactPathRules = Map.copyOf(b.exactPathRules);
        // longest prefix first, so the most specific rule wins
        this.prefixRules = b.prefixRules.stream()
                .sorted((a, c) -> Integer.compare(c.prefix.length(), a.prefix.length()))
                .toList();
        this.challenge = b.challenge;
    }

    public static Builder builder(Authenticator defaultAuthenticator) {
        return new Builder(defaultAuthenticator);
    }

    /**
     * Example: with prefixes "/api" and "/api/admin", "/api/admin/users" gets the "/api/admin"
     * rule and "/api/users" the "/api" one; an exact entry beats both. Returns null when nothing
     * matches and no global rule is set.
     */
    public Rule ruleFor(String path) {
        Rule exact = exactPathRules.get(path);
        if (exact != null) return exact;
        for (PrefixRule pr : prefixRules) {
            if (path.startsWith(pr.prefix)) return pr.rule;
        }
        return globalRule;
    }

    public String challenge() {
        return challenge;
    }

    public static final class Builder {
        /**
         * Used by every overload that takes no authenticator, including the optional and global
         * rules.
         */
        private final Authenticator defaultAuthenticator;
        private final Map<String, Rule> exactPathRules = new HashMap<>();
        private final List<PrefixRule> prefixRules = new ArrayList<>();
        private Rule globalRule;
        private String challenge;

        private Builder(Authenticator defaultAuthenticator) {
            this.defaultAuthenticator = Objects.requireNonNull(defaultAuthenticator, "defaultAuthenticator");
        }

        public Builder protect(String path) {
            return protect(path, defaultAuthenticator);
        }

        public Builder protect(String path, Authenticator authenticator) {
            // A later protect or optional call for the same path replaces this rule, since both
            // write the same map key.
            exactPathRules.put(path, new Rule(authenticator, Mode.REQUIRED));
            return this;
        }

        public Builder protectPrefix(String prefix) {
            return protectPrefix(prefix, defaultAuthenticator);
        }

        public Builder protectPrefix(String prefix, Authenticator authenticator) {
            // Adding the same prefix twice keeps both entries; the length sort is stable, so the
            // one added first wins.
            prefixRules.add(new PrefixRule(prefix, new Rule(authenticator, Mode.REQUIRED)));
            return this;
        }

        public Builder optional(String path) {
            exactPathRules.put(path, new Rule(defaultAuthenticator, Mode.OPTIONAL));
            return this;
        }

        public Builder optionalPrefix(String prefix) {
            prefixRules.add(new PrefixRule(prefix, new Rule(defaultAuthenticator, Mode.OPTIONAL)));
            return this;
        }

        public Builder optionalEverywhere() {
            // Whichever of this and requireEverywhere is called last sets the global rule.
            this.globalRule = new Rule(defaultAuthenticator, Mode.OPTIONAL);
            return this;
        }

        public Builder requireEverywhere() {
            this.globalRule = new Rule(defaultAuthenticator, Mode.REQUIRED);
            return this;
        }

        public Builder challenge(String challenge) {
            // May stay null, and then 401 responses carry no WWW-Authenticate header.
            this.challenge = challenge;
            return this;
        }

        public AuthConfig build() {
            return new AuthConfig(this);
        }
    }
}
