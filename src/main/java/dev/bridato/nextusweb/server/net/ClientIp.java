package dev.bridato.nextusweb.server.net;

/**
 * Resolves the client IP of a request from the TCP peer and the {@code X-Forwarded-For} header.
 */
public final class ClientIp {

    private ClientIp() {}

    /**
     * The header counts only when the TCP peer is a trusted proxy. Its chain is then read from the
     * right, trusted hops are skipped, and the first untrusted address is the client. Example: with
     * "10.0.0.0/8" trusted, "1.1.1.1, 10.0.0.5" gives "1.1.1.1".
     *
     * @param socketIp the raw TCP peer IP
     * @param xForwardedFor the {@code X-Forwarded-For} header value, or {@code null}
     * @param trustedProxies the proxies whose forwarded headers are honoured
     * @return the resolved client IP
     */
    public static String resolve(String socketIp, String xForwardedFor, TrustedProxies trustedProxies) {
        // Without the header, or from an untrusted peer, the socket address stands. A direct
        // client's own header never replaces it.
        if (xForwardedFor == null || !trustedProxies.isTrusted(socketIp)) return socketIp;
        String client = socketIp;
        String[] hops = xForwardedFor.split(",");
        for (int i = hops.length - 1; i >= 0; i--) {
            String hop = hops[i].trim();
            // Empty entries from doubled or trailing commas are skipped.
            if (hop.isEmpty()) continue;
            // When every hop is trusted, the leftmost one is the client.
            client = hop;
            // The break comes after the assignment, so the first untrusted hop from the right is
            // what gets returned.
            if (!trustedProxies.isTrusted(hop)) break;
        }
        return client;
    }
}
