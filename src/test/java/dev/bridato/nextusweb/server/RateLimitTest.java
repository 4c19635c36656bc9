/*
 * Tests rate limiting end to end and unit by unit. A principal-keyed limit runs alongside auth in
 * a live server. Each limiter (fixed window, sliding window, token bucket, leaky bucket) is traced
 * against explicit timestamps. Cleanup must keep the count of a running window. Rule selection and
 * key resolvers are checked last. Timestamps passed to tryAcquire are in nanoseconds, built from
 * the MS constant.
 */
package dev.bridato.nextusweb.server;

import static dev.bridato.nextusweb.server.TestServers.request;
import static dev.bridato.nextusweb.server.TestServers.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bridato.nextusweb.server.auth.AuthConfig;
import dev.bridato.nextusweb.server.auth.AuthGate;
import dev.bridato.nextusweb.server.auth.Authenticator;
import dev.bridato.nextusweb.server.auth.Principal;
import dev.bridato.nextusweb.server.ratelimit.FixedWindowLimiter;
import dev.bridato.nextusweb.server.ratelimit.KeyResolver;
import dev.bridato.nextusweb.server.ratelimit.LeakyBucketLimiter;
import dev.bridato.nextusweb.server.ratelimit.RateLimitConfig;
import dev.bridato.nextusweb.server.ratelimit.RateLimitGate;
import dev.bridato.nextusweb.server.ratelimit.RateLimiter;
import dev.bridato.nextusweb.server.ratelimit.RateLimiter.Result;
import dev.bridato.nextusweb.server.ratelimit.SlidingWindowLimiter;
import dev.bridato.nextusweb.server.ratelimit.TokenBucketLimiter;
import dev.bridato.nextusweb.server.router.Request;
import dev.bridato.nextusweb.server.router.Router;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RateLimitTest {

    /**
     * One millisecond in nanoseconds; tryAcquire takes its time in nanoseconds, so 200 * MS is 200
     * ms.
     */
    private static final long MS = 1_000_000L;

    /**
     * A null token sends no Authorization header at all.
     */
    private static HttpResponse<String> call(String url, String token) throws Exception {
        return send(token == null ? request(url) : request(url).header("Authorization", "Bearer " + token));
    }

    /**
     * Compresses status and rate-limit headers into one string; a missing header shows as "-".
     */
    private static String headers(HttpResponse<?> res) {
        return res.statusCode() + " limit=" + res.headers().firstValue("X-RateLimit-Limit").orElse("-")
                + " remaining=" + res.headers().firstValue("X-RateLimit-Remaining").orElse("-")
                + " retry=" + res.headers().firstValue("Retry-After").orElse("-");
    }

    @Test
    void principalKeyedLimitCountsEachUserAndDeniesBeforeAuthRejects() throws Exception {
        Router router = new Router().get("/api/me", (req, res) -> res.text(req.principal().id()));
        AuthGate auth = new AuthGate(AuthConfig.builder(Authenticator.bearer(Principal::of)).protectPrefix("/api/").build());
        RateLimitGate gate = new RateLimitGate(RateLimitConfig.builder()
                .forPrefix("/api/", new SlidingWindowLimiter(2, 60_000), KeyResolver.principal())
                .build());
        int port = TestServers.freePort();
        String url = TestServers.start(HttpServer.builder(port, router).withAuth(auth).withRateLimitGate(gate), port)
                + "/api/me";

        assertEquals("a", call(url, "a").body());
        // The second call uses the last of two slots: remaining 0, but no Retry-After because it
        // was allowed.
        assertEquals("200 limit=2 remaining=0 retry=-", headers(call(url, "a")));
        // The third call within the 60 000 ms window is denied with Retry-After of 60 seconds.
        assertEquals("429 limit=2 remaining=0 retry=60", headers(call(url, "a")));
        // User b has a count of its own, so it still passes after a is blocked.
        assertEquals("b", call(url, "b").body());

        // Anonymous calls share the IP's bucket: rejected by auth while within it, then limited.
        assertEquals("401 limit=2 remaining=1 retry=-", headers(call(url, null)));
        // The second anonymous call uses the IP's last slot and is still rejected by auth.
        assertEquals(401, call(url, null).statusCode());
        // Once the IP's count is spent the answer becomes 429 instead of 401, so the limit is
        // applied before auth rejects the request.
        assertEquals(429, call(url, null).statusCode());
    }

    @Test
    void fixedWindowResetsWhenTheWindowEnds() {
        // Two requests per 1000 ms window: at 0 and 10 ms remaining drops to 1 then 0. At 200 ms
        // the call is denied with retry 800, which is 1000 minus 200. At 1000 ms a new window
        // starts, and the key "other" always has its own count.
        RateLimiter limiter = new FixedWindowLimiter(2, 1000);
        assertEquals(Result.allow(1, 2), limiter.tryAcquire("k", 0));
        assertEquals(Result.allow(0, 2), limiter.tryAcquire("k", 10 * MS));
        assertEquals(Result.deny(2, 800), limiter.tryAcquire("k", 200 * MS));
        assertEquals(Result.allow(1, 2), limiter.tryAcquire("k", 1000 * MS));
        assertEquals(Result.allow(1, 2), limiter.tryAcquire("other", 1000 * MS));
    }

    @Test
    void slidingWindowWeighsThePreviousWindow() {
        // Ten requests at time 0 fill the window, so the eleventh is denied with a retry of the
        // full 1000 ms.
        RateLimiter limiter = new SlidingWindowLimiter(10, 1000);
        for (int i = 0; i < 10; i++) limiter.tryAcquire("k", 0);
        assertEquals(Result.deny(10, 1000), limiter.tryAcquire("k", 0));
        // 30% into the next window the previous ten weigh 7, leaving room for three.
        assertEquals(Result.allow(2, 10), limiter.tryAcquire("k", 1300 * MS));
        limiter.tryAcquire("k", 1300 * MS);
        assertEquals(Result.allow(0, 10), limiter.tryAcquire("k", 1300 * MS));
        // Ten weighted requests again; the retry of 700 ms matches the time left until the current
        // window ends at 2000 ms.
        assertEquals(Result.deny(10, 700), limiter.tryAcquire("k", 1300 * MS));
    }

    @Test
    void cleanupKeepsTheCountOfAWindowStillRunningPastTheRetention() {
        // Each limiter allows one request per hour-long window, and the first request is stamped 2
        // ms in the past.
        for (RateLimiter limiter : List.of(new FixedWindowLimiter(1, 3_600_000), new SlidingWindowLimiter(1, 3_600_000))) {
            assertEquals(true, limiter.tryAcquire("k", System.nanoTime() - 2 * MS).allowed());
            // Cleanup with MS as its argument must not drop the entry, because its window has not
            // ended; the next request is still denied.
            limiter.cleanup(MS);
            assertEquals(false, limiter.tryAcquire("k", System.nanoTime()).allowed());
        }
    }

    @Test
    void tokenBucketRefillsUpToItsBurst() {
        // Refills four tokens per second up to a burst of two. Two calls at 0 empty the bucket,
        // and the third is denied with retry 250 ms, the time for one token. At 250 ms that one
        // token is back and is spent at once.
        RateLimiter limiter = new TokenBucketLimiter(4, 2);
        assertEquals(Result.allow(1, 2), limiter.tryAcquire("k", 0));
        assertEquals(Result.allow(0, 2), limiter.tryAcquire("k", 0));
        assertEquals(Result.deny(2, 250), limiter.tryAcquire("k", 0));
        assertEquals(Result.allow(0, 2), limiter.tryAcquire("k", 250 * MS));
        // A long pause refills only the burst.
        assertEquals(Result.allow(1, 2), limiter.tryAcquire("k", 10_000 * MS));
        assertEquals(Result.allow(0, 2), limiter.tryAcquire("k", 10_000 * MS));
        // The burst of two taken at 10 000 ms leaves nothing for a third call at the same instant.
        assertEquals(false, limiter.tryAcquire("k", 10_000 * MS).allowed());
    }

    @Test
    void leakyBucketLeaksOnePerInterval() {
        // Leaks ten per second, one per 100 ms, into a capacity of two. Two calls at 0 fill it, so
        // a call at 50 ms is denied. At 100 ms one has leaked and a call fits again, and at 150 ms
        // it is full. By 300 ms two more have leaked, so a call leaves one place free.
        RateLimiter limiter = new LeakyBucketLimiter(10, 2);
        assertEquals(Result.allow(1, 2), limiter.tryAcquire("k", 0));
        assertEquals(Result.allow(0, 2), limiter.tryAcquire("k", 0));
        assertEquals(Result.deny(2, 100), limiter.tryAcquire("k", 50 * MS));
        assertEquals(Result.allow(0, 2), limiter.tryAcquire("k", 100 * MS));
        assertEquals(false, limiter.tryAcquire("k", 150 * MS).allowed());
        assertEquals(Result.allow(1, 2), limiter.tryAcquire("k", 300 * MS));
    }

    @Test
    void rulesAreGlobalPlusExactPathOrLongestPrefix() {
        // One limiter instance backs every rule, because only the names of the selected rules are
        // checked.
        RateLimiter limiter = new FixedWindowLimiter(1, 1000);
        RateLimitConfig config = RateLimitConfig.builder()
                .global(limiter, KeyResolver.clientIp())
                .forPrefix("/api/", limiter, KeyResolver.clientIp())
                .forPrefix("/api/admin/", limiter, KeyResolver.clientIp())
                .forPath("/api/admin/login", limiter, KeyResolver.clientIp())
                .build();
        // The global rule always comes first, plus at most one specific rule: an exact path beats
        // the longest prefix, and a prefix rule is named with a trailing "*".
        assertEquals(List.of("global", "/api/admin/login"), names(config.rulesFor("/api/admin/login")));
        assertEquals(List.of("global", "/api/admin/*"), names(config.rulesFor("/api/admin/users")));
        assertEquals(List.of("global", "/api/*"), names(config.rulesFor("/api/users")));
        // A path with no specific rule gets the global one only.
        assertEquals(List.of("global"), names(config.rulesFor("/home")));
    }

    private static List<String> names(List<RateLimitConfig.Rule> rules) {
        return rules.stream().map(RateLimitConfig.Rule::name).toList();
    }

    @Test
    void keyResolversFallBackToTheIp() {
        DefaultFullHttpRequest raw = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/");
        // The copy is made before headers are set, so anonymous has no API key, no cookie and no
        // principal.
        Request anonymous = new Request(raw.copy(), Map.of());
        raw.headers().set("X-Api-Key", "key1").set("Cookie", "sid=s1");
        Request known = new Request(raw, Map.of());
        known.principal(Principal.of("alice"));

        // The clientIp resolver returns the IP as given, with no prefix.
        assertEquals("1.2.3.4", KeyResolver.clientIp().resolve(known, "1.2.3.4"));
        // The other resolvers prefix their keys with "h:", "c:" or "p:", and fall back to "ip:"
        // plus the IP when their source is missing; the prefixes keep a key from colliding with
        // one from another source that has the same text.
        for (Map.Entry<KeyResolver, String> e : Map.of(
                KeyResolver.header("X-Api-Key"), "h:key1",
                KeyResolver.cookie("sid"), "c:s1",
                KeyResolver.principal(), "p:alice").entrySet()) {
            assertEquals(e.getValue(), e.getKey().resolve(known, "1.2.3.4"));
            assertEquals("ip:1.2.3.4", e.getKey().resolve(anonymous, "1.2.3.4"));
        }
    }
}
