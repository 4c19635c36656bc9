/*
 * Tests how a request's client IP is resolved from the TCP peer and X-Forwarded-For. Resolution is
 * checked end to end through a running server and directly through ClientIp.resolve. The direct
 * checks cover trusted and untrusted peers and multi-hop chains. A last test checks IPv4 and IPv6
 * CIDR matching in TrustedProxies, including malformed specs that must be refused.
 */
package dev.bridato.nextusweb.server;

import static dev.bridato.nextusweb.server.TestServers.request;
import static dev.bridato.nextusweb.server.TestServers.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bridato.nextusweb.server.net.ClientIp;
import dev.bridato.nextusweb.server.net.TrustedProxies;
import dev.bridato.nextusweb.server.router.Router;

import org.junit.jupiter.api.Test;

class ClientIpTest {

    private static String clientIpSeenBy(TrustedProxies proxies) throws Exception {
        Router router = new Router().get("/ip", (req, res) -> res.text(req.clientIp()));
        int port = TestServers.freePort();
        String base = TestServers.start(HttpServer.builder(port, router).withTrustedProxies(proxies), port);
        return send(request(base + "/ip").header("X-Forwarded-For", "9.9.9.9")).body();
    }

    @Test
    void forwardedForIsHonouredOnlyBehindATrustedProxy() throws Exception {
        assertEquals("9.9.9.9", clientIpSeenBy(TrustedProxies.of("127.0.0.1")));
        assertEquals("127.0.0.1", clientIpSeenBy(TrustedProxies.none()));
    }

    @Test
    void chainIsReadFromTheRightSkippingTrustedHops() {
        TrustedProxies loopback = TrustedProxies.of("127.0.0.1");
        assertEquals("9.9.9.9", ClientIp.resolve("127.0.0.1", "1.1.1.1, 9.9.9.9", loopback));
        assertEquals("127.0.0.1", ClientIp.resolve("127.0.0.1", null, loopback));
        assertEquals("1.1.1.1", ClientIp.resolve("127.0.0.1", "1.1.1.1, 10.0.0.5",
                TrustedProxies.of("127.0.0.1", "10.0.0.0/8")));
        assertEquals("8.8.8.8", ClientIp.resolve("8.8.8.8", "9.9.9.9", loopback));
    }

    @Test
    void cidrsMatchIpv4AndIpv6PrefixesAndRejectMalformedSpecs() {
        TrustedProxies proxies = TrustedProxies.of("172.16.0.0/12", "fc00::/7");
        assertTrue(proxies.isTrusted("172.31.255.1"));
        assertFalse(proxies.isTrusted("172.32.0.1"));
        assertTrue(proxies.isTrusted("fd12::1"));
        assertFalse(proxies.isTrusted("fe80::1"));
        // A string that is not an IP is simply not trusted rather than an error.
        assertFalse(proxies.isTrusted("not-an-ip"));

        // A prefix length over 32 for IPv4, an address with three octets and a non-numeric prefix
        // each throw IllegalArgumentException when the set is built.
        assertThrows(IllegalArgumentException.class, () -> TrustedProxies.of("10.0.0.0/33"));
        assertThrows(IllegalArgumentException.class, () -> TrustedProxies.of("10.0.0/8"));
        assertThrows(IllegalArgumentException.class, () -> TrustedProxies.of("10.0.0.0/x"));
    }
}
