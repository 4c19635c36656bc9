package dev.bridato.nextusweb.server.net;

import io.netty.util.NetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decides whether a TCP peer IP belongs to a trusted proxy/load-balancer.
 *
 * <p>Forwarding headers ({@code X-Forwarded-For}, {@code X-Real-IP},
 * {@code Forwarded}) must only be honored when the TCP peer is a proxy you
 * control. Otherwise any client can spoof its source IP and bypass rate
 * limiting (and make logs lie).</p>
 *
 * <pre>{@code
 * TrustedProxies proxies = TrustedProxies.of("10.0.0.0/8", "172.16.0.0/12");
 * if (proxies.isTrusted(peerIp)) { ... use forwarded IP ... }
 * }</pre>
 */
public final class TrustedProxies {

    /**
     * Shared singletons: NONE has no CIDRs, so isTrusted always returns false unless trustAll is
     * set.
     */
    private static final TrustedProxies NONE = new TrustedProxies(List.of(), false);
    private static final TrustedProxies ALL  = new TrustedProxies(List.of(), true);

    private final List<Cidr> cidrs;
    private final boolean trustAll;

    private TrustedProxies(List<Cidr> cidrs, boolean trustAll) {
        this.cidrs = cidrs;
        this.trustAll = trustAll;
    }

    /** Trust no proxies (forwarded headers are never used). Safe default. */
    public static TrustedProxies none() { return NONE; }

    /** Trust every peer. Only for fully internal deployments — never behind a public edge. */
    public static TrustedProxies all() { return ALL; }

    /**
     * Builds a whitelist from CIDR strings. Supports IPv4 and IPv6.
     *
     * @param cidrs e.g. {@code "10.0.0.0/8"}, {@code "127.0.0.1"},
     *              {@code "::1/128"}, {@code "fc00::/7"}
     * @throws IllegalArgumentException if a CIDR string is malformed
     */
    public static TrustedProxies of(String... cidrs) {
        List<Cidr> parsed = new ArrayList<>(cidrs.length);
        for (String spec : cidrs) {
            parsed.add(Cidr.parse(spec));
        }
        // The list is copied immutably, so the instance cannot change after construction. Any
        // malformed entry aborts the whole call.
        return new TrustedProxies(List.copyOf(parsed), false);
    }

    /**
     * @param ip the raw TCP peer IP (literal, no port)
     * @return {@code true} if forwarded headers from this peer may be trusted
     */
    public boolean isTrusted(String ip) {
        if (trustAll) return true;
        // An empty CIDR list trusts no peer; this happens when of() is called with no arguments.
        if (ip == null || cidrs.isEmpty()) return false;

        // Only IP literals parse, so hostnames yield null and are rejected. This also means no DNS
        // lookup takes place.
        byte[] addr = NetUtil.createByteArrayFromIpAddressString(ip);
        if (addr == null) return false; // not a literal IP -> don't trust

        for (Cidr cidr : cidrs) {
            if (cidr.contains(addr)) return true;
        }
        return false;
    }

    /**
     * A single CIDR block: a binary base address plus a prefix length.
     * Addresses of a different length (IPv4 vs. IPv6) never match.
     */
    private record Cidr(byte[] base, int prefixBits) {

        static Cidr parse(String spec) {
            if (spec == null || spec.isBlank()) {
                throw new IllegalArgumentException("Empty CIDR specification");
            }
            String trimmed = spec.trim();
            int slash = trimmed.indexOf('/');
            String ipPart = slash >= 0 ? trimmed.substring(0, slash) : trimmed;

            byte[] base = NetUtil.createByteArrayFromIpAddressString(ipPart);
            if (base == null) {
                throw new IllegalArgumentException("Not a valid IP address: " + ipPart);
            }

            // 4 bytes gives 32 bits for IPv4; 16 bytes gives 128 bits for IPv6.
            int maxBits = base.length * 8;
            int prefixBits = maxBits; // default: exact match
            if (slash >= 0) {
                try {
                    prefixBits = Integer.parseInt(trimmed.substring(slash + 1).trim());
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid CIDR prefix in: " + spec, e);
                }
                if (prefixBits < 0 || prefixBits > maxBits) {
                    throw new IllegalArgumentException("CIDR prefix out of range in: " + spec);
                }
            }
            return new Cidr(base, prefixBits);
        }

        /**
         * Compares whole bytes first, then the leading bits of the next byte. Example: with /12,
         * one full byte is compared, then a 4-bit mask of 0xF0.
         */
        boolean contains(byte[] addr) {
            if (addr.length != base.length) {
                return false; // v4 vs v6 mismatch
            }
            int fullBytes = prefixBits / 8;
            for (int i = 0; i < fullBytes; i++) {
                if (addr[i] != base[i]) return false;
            }
            int remainingBits = prefixBits % 8;
            if (remainingBits != 0) {
                // The & 0xFF drops the bits shifted above bit 7. Example: remainingBits=3 gives
                // 0xE0. Byte values are masked so sign extension cannot matter.
                int mask = (0xFF << (8 - remainingBits)) & 0xFF;
                if ((addr[fullBytes] & mask) != (base[fullBytes] & mask)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Overridden because a record's default equals would compare the array by reference.
         */
        @Override public boolean equals(Object o) {
            return o instanceof Cidr c && prefixBits == c.prefixBits && Arrays.equals(base, c.base);
        }

        @Override public int hashCode() { return 31 * Arrays.hashCode(base) + prefixBits; }

        @Override public String toString() {
            return "Cidr[base=" + Arrays.toString(base) + ", prefixBits=" + prefixBits + "]";
        }
    }
}
