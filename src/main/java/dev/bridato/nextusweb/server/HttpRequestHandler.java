/*
 * Dispatches each aggregated HTTP request either into an in-place WebSocket upgrade or onto a
 * virtual thread. That thread runs CORS preflight, auth, rate limiting, routing, middleware and
 * the matched handler, then writes one Netty response. Channel auto-read is switched off while a
 * request is handled and switched back on only after a keep-alive response has been flushed, so
 * requests on one connection are processed one at a time. Every HTTP response goes through send,
 * which closes the connection unless the request asked for keep-alive. The WebSocket path rebuilds
 * the pipeline around this handler and replays the upgrade request through it.
 */
package dev.bridato.nextusweb.server;

import dev.bridato.nextusweb.server.auth.AuthGate;
import dev.bridato.nextusweb.server.auth.Principal;
import dev.bridato.nextusweb.server.cores.CorsHandler;
import dev.bridato.nextusweb.server.net.ClientIp;
import dev.bridato.nextusweb.server.net.TrustedProxies;
import dev.bridato.nextusweb.server.ratelimit.RateLimitGate;
import dev.bridato.nextusweb.server.ratelimit.RateLimiter;
import dev.bridato.nextusweb.server.router.Request;
import dev.bridato.nextusweb.server.router.Response;
import dev.bridato.nextusweb.server.router.Router;
import dev.bridato.nextusweb.server.router.exception.BadRequestException;
import dev.bridato.nextusweb.server.websocket.WebSocketConfig;
import dev.bridato.nextusweb.server.websocket.WebSocketFrameHandlerFactory;
import dev.bridato.nextusweb.server.websocket.WebSocketRouter;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

public final class HttpRequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private static final System.Logger LOG = System.getLogger(HttpRequestHandler.class.getName());

    /**
     * Shared by every handler instance. Each request gets its own virtual thread, so blocking
     * router handlers and gates never run on the Netty event loop.
     */
    private static final Executor VT_EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();

    private final Router router;
    private final CorsHandler cors;
    private final RateLimitGate rateLimit;
    private final AuthGate authGate;
    private final TrustedProxies trustedProxies;
    private final WebSocketRouter wsRouter;
    private final WebSocketConfig wsConfig;

    /**
     * With a null wsRouter, channelRead0 never attempts an upgrade, so this constructor gives an
     * HTTP-only handler.
     */
    public HttpRequestHandler(Router router,
                              CorsHandler cors,
                              RateLimitGate rateLimit,
                              AuthGate authGate,
                              TrustedProxies trustedProxies) {
        this(router, cors, rateLimit, authGate, trustedProxies, null, null);
    }

    public HttpRequestHandler(Router router,
                              CorsHandler cors,
                              RateLimitGate rateLimit,
                              AuthGate authGate,
                              TrustedProxies trustedProxies,
                              WebSocketRouter wsRouter,
                              WebSocketConfig wsConfig) {
        this.router = router;
        this.cors = cors;
        this.rateLimit = rateLimit;
        this.authGate = authGate;
        // A null list falls back to TrustedProxies.none(), so resolveClientIp always passes a
        // non-null list to ClientIp.
        this.trustedProxies = trustedProxies == null ? TrustedProxies.none() : trustedProxies;
        this.wsRouter = wsRouter;
        this.wsConfig = wsConfig;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
        // Cheap WS-upgrade sniff before the auto-read dance.
        if (wsRouter != null && isWebSocketUpgrade(req)) {
            // A false result means no WebSocket route matched the path, and the upgrade request
            // then falls through to ordinary HTTP dispatch below.
            if (handleWebSocketUpgrade(ctx, req)) {
                return;
            }
        }

        // Stops reading further requests on this connection until send has flushed the response.
        // Only the keep-alive branch of send turns reading back on; a closing response leaves it
        // off.
        ctx.channel().config().setAutoRead(false);
        // SimpleChannelInboundHandler releases the message once channelRead0 returns, so this
        // extra reference keeps the buffer alive for the virtual thread. The finally block drops
        // that reference even if handle throws.
        req.retain();
        VT_EXECUTOR.execute(() -> {
            try {
                handle(ctx, req);
            } finally {
                req.release();
            }
        });
    }

    /**
     * True only for a GET whose Upgrade header is websocket in any case and whose Connection
     * header lists an upgrade token. For example, "keep-alive, Upgrade" splits into "keep-alive"
     * and " Upgrade", and the trimmed second token matches.
     */
    private static boolean isWebSocketUpgrade(FullHttpRequest req) {
        if (req.method() != HttpMethod.GET) return false;
        String upgrade = req.headers().get(HttpHeaderNames.UPGRADE);
        if (upgrade == null || !"websocket".equalsIgnoreCase(upgrade)) return false;
        String connection = req.headers().get(HttpHeaderNames.CONNECTION);
        if (connection == null) return false;
        // Connection header may be comma-separated, e.g. "keep-alive, Upgrade".
        for (String token : connection.split(",")) {
            if ("upgrade".equalsIgnoreCase(token.trim())) return true;
        }
        return false;
    }

    /**
     * @return {@code true} if the request was handled (either rejected or upgrade introduced),
     *         {@code false} if no WebSocket route matches and normal HTTP dispatch should proceed.
     */
    private boolean handleWebSocketUpgrade(ChannelHandlerContext ctx, FullHttpRequest req) {
        // Only the path is routed, so "/chat?room=1" resolves as "/chat". A null resolution
        // returns false before the channel is touched.
        String path = new QueryStringDecoder(req.uri()).path();
        WebSocketRouter.Resolution resolution = wsRouter.resolve(path);
        if (resolution == null) return false;

        // 1. Origin allowlist.
        String origin = req.headers().get(HttpHeaderNames.ORIGIN);
        // The pipeline is still plain HTTP here, so rejections are a bodyless status response
        // followed by a close.
        if (!wsConfig.isOriginAllowed(origin)) {
            sendStatusAndClose(ctx, HttpResponseStatus.FORBIDDEN);
            return true;
        }

        // 2. Auth gate (run on the upgrade GET before the 101 is sent).
        Principal principal = null;
        if (authGate != null) {
            // The auth gate gets an ordinary Request with the WebSocket route's path params and
            // the resolved client IP. A non-null Response means reject, and only its status code
            // is sent back.
            Request upgradeReq = new Request(req, resolution.pathParams());
            upgradeReq.clientIp(resolveClientIp(ctx, req));
            Response rejection = authGate.authenticate(upgradeReq, path);
            if (rejection != null) {
                sendStatusAndClose(ctx, HttpResponseStatus.valueOf(rejection.status()));
                return true;
            }
            // The principal the gate attached to the request is handed to the frame handler, which
            // keeps it for the connection.
            principal = upgradeReq.principal();
        }

        // 3. Rebuild the channel pipeline for WebSocket frames.
        WebSocketServerProtocolConfig protoCfg = WebSocketServerProtocolConfig.newBuilder()
                // The handshake matches the whole request URI, query string included; the router
                // already resolved its path.
                .websocketPath(req.uri())
                .checkStartsWith(wsConfig.checkStartsWith())
                .subprotocols(wsConfig.subprotocolsCsv())
                .maxFramePayloadLength(wsConfig.maxFramePayloadLength())
                .allowExtensions(wsConfig.compression())
                // Close frames reach the frame handler, which hands them to onClose and answers.
                .handleCloseFrames(false)
                .build();

        // Every handler below is inserted ahead of this one, so after the upgrade, incoming data
        // is decoded by the WebSocket handlers before it could reach this handler.
        ChannelPipeline pipeline = ctx.pipeline();
        // Capture the current handler's name — we insert ahead of it so incoming bytes
        // reach WS frame handlers before our HTTP dispatcher sees them again.
        String myName = ctx.name();

        // Drop read-timeout — WebSocket connections are long-lived by design.
        // Use idle-timeout instead.
        if (pipeline.get("read-timeout") != null) {
            // Removed by name, so this relies on HttpServer registering the timeout handler as
            // "read-timeout".
            pipeline.remove("read-timeout");
        }
        if (wsConfig.idleTimeout() != null) {
            // Converts to whole seconds with a minimum of one, so 1500 ms and 200 ms both become 1
            // s. The handler raises an all-idle event after that long with neither reads nor
            // writes.
            long secs = Math.max(1L, wsConfig.idleTimeout().toSeconds());
            pipeline.addBefore(myName, "ws-idle",
                    new IdleStateHandler(0, 0, secs, TimeUnit.SECONDS));
        }
        if (wsConfig.compression()) {
            pipeline.addBefore(myName, "ws-deflate", new WebSocketServerCompressionHandler());
        }
        // The compression handler is placed before the protocol handler. The aggregator after it
        // joins continuation frames, up to maxAggregatedMessageSize, before the frame handler sees
        // a whole message.
        pipeline.addBefore(myName, "ws-proto", new WebSocketServerProtocolHandler(protoCfg));
        pipeline.addBefore(myName, "ws-aggregator",
                new WebSocketFrameAggregator(wsConfig.maxAggregatedMessageSize()));

        // The frame handler receives the matched path, the path params, the principal and
        // maxQueuedMessages along with the route's handler.
        pipeline.addBefore(myName, "ws-frames", WebSocketFrameHandlerFactory.create(
                resolution.handler(),
                path,
                resolution.pathParams(),
                principal,
                wsConfig.maxQueuedMessages()));

        // Netty's WebSocketServerProtocolHandler performs the 101 handshake when it reads the
        // upgrade GET. Re-fire it from the HttpObjectAggregator (falling back to the first
        // context if missing) so it passes through the newly added WS handlers, and retain
        // it because the downstream handlers will release it.
        ChannelHandlerContext anchor = pipeline.context(HttpObjectAggregator.class);
        // Replaying from the aggregator's context sends the request forward through every handler
        // added after it, including ws-proto, which answers the handshake. Auto-read is never
        // switched off on this path.
        if (anchor == null) anchor = pipeline.firstContext();
        // The extra reference is the one the downstream handlers consume, while
        // SimpleChannelInboundHandler still releases its own after this method returns.
        anchor.fireChannelRead(req.retain());
        return true;
    }

    private void handle(ChannelHandlerContext ctx, FullHttpRequest raw) {
        // Read once up front and used by every normal response. The fallback in the outer catch
        // always closes the connection instead.
        boolean keepAlive = HttpUtil.isKeepAlive(raw);
        try {
            String origin = raw.headers().get(HttpHeaderNames.ORIGIN);
            // Preflights are answered before routing, auth and rate limiting, so they never count
            // against a limit or need credentials.
            if (cors != null && cors.isPreflight(raw.method(), raw.headers())) {
                send(ctx, cors.handlePreflight(origin, raw.headers()), keepAlive);
                return;
            }

            String path = new QueryStringDecoder(raw.uri()).path();
            String clientIp = resolveClientIp(ctx, raw);
            // Only a Match carries path params. MethodNotAllowed and NotFound still get a Request
            // with an empty map, so auth and rate limiting apply to them too.
            Router.Resolution resolution = router.resolve(raw.method(), path);
            Map<String, String> params =
                    resolution instanceof Router.Resolution.Match m ? m.pathParams() : Map.of();
            Request request = new Request(raw, params);
            request.clientIp(clientIp);

            // Auth gate: runs before middleware, never on CORS preflight (already returned above).
            // It runs before the rate-limit check so KeyResolver.principal() sees the principal;
            // its rejection is sent only once the request is within its rate limit.
            Response rejection = authGate == null ? null : authGate.authenticate(request, path);

            // Stays null when there is no gate or the gate returns no result, and later
            // applyHeaders calls receive that null.
            RateLimiter.Result rlResult = null;
            if (rateLimit != null) {
                rlResult = rateLimit.check(request, path, clientIp);
                // A denied request gets 429 with the limiter's headers and CORS headers. Neither
                // the auth rejection nor the handler runs.
                if (rlResult != null && !rlResult.allowed()) {
                    Response res = new Response()
                            .status(429)
                            .json("{\"error\":\"Too Many Requests\"}");
                    RateLimitGate.applyHeaders(rlResult, res);
                    if (cors != null) cors.applyHeaders(origin, res);
                    send(ctx, res, keepAlive);
                    return;
                }
            }

            if (rejection != null) {
                // The auth rejection is sent with the same rate-limit and CORS headers a normal
                // response would carry.
                RateLimitGate.applyHeaders(rlResult, rejection);
                if (cors != null) cors.applyHeaders(origin, rejection);
                send(ctx, rejection, keepAlive);
                return;
            }

            Response res = new Response();
            switch (resolution) {
                case Router.Resolution.Match m -> {
                    try {
                        // Middlewares run in the router's order against the same Response, then
                        // the handler runs. An exception from any of them skips the rest and
                        // replaces the status and body.
                        for (BiConsumer<Request, Response> mw : router.middlewares()) {
                            mw.accept(request, res);
                        }
                        m.handler().handle(request, res);
                    } catch (BadRequestException e) {
                        // A null message is replaced with "Bad Request", since Map.of rejects null
                        // values.
                        res.status(400).json(Map.of("error",
                                e.getMessage() == null ? "Bad Request" : e.getMessage()));
                    } catch (Exception e) {
                        // The failure is logged with method and path, while the client sees only a
                        // generic 500 body.
                        LOG.log(System.Logger.Level.ERROR, "Handler failed for " + raw.method() + " " + path, e);
                        res.status(500).json("{\"error\":\"Internal Server Error\"}");
                    }
                }
                case Router.Resolution.MethodNotAllowed mna -> {
                    // Allowed methods are sorted by name, so {POST, GET} yields "GET, POST" in
                    // both the Allow header and the JSON body.
                    String allow = mna.allowedMethods().stream()
                            .map(HttpMethod::name)
                            .sorted()
                            .collect(Collectors.joining(", "));
                    res.status(405)
                            .header(HttpHeaderNames.ALLOW.toString(), allow)
                            .json(Map.of(
                                    "error", "Method Not Allowed",
                                    "allowed", allow));
                }
                case Router.Resolution.NotFound nf -> res.status(404).json("{\"error\":\"Not Found\"}");

            }

            RateLimitGate.applyHeaders(rlResult, res);
            if (cors != null) cors.applyHeaders(origin, res);
            send(ctx, res, keepAlive);
        } catch (Throwable t) {
            // Reached when something outside the inner try fails, such as the router, a gate or
            // send itself. A 500 is attempted with keep-alive off so the connection closes, and if
            // that also throws, the channel is closed directly.
            LOG.log(System.Logger.Level.ERROR, "Unexpected failure while handling request", t);
            try {
                send(ctx, new Response().status(500).json("{\"error\":\"Internal Server Error\"}"), false);
            } catch (Throwable ignored) {
                ctx.close();
            }
        }
    }

    private String resolveClientIp(ChannelHandlerContext ctx, FullHttpRequest raw) {
        SocketAddress addr = ctx.channel().remoteAddress();
        // A remote address that is not an InetSocketAddress, or one without a resolved address,
        // yields "unknown" as the socket IP.
        String socketIp = addr instanceof InetSocketAddress isa && isa.getAddress() != null
                ? isa.getAddress().getHostAddress()
                : "unknown";
        String xff = raw.headers().get("X-Forwarded-For");
        // ClientIp receives the socket IP, the raw X-Forwarded-For value and the trusted proxy
        // list, and picks the address to report.
        return ClientIp.resolve(socketIp, xff, trustedProxies);
    }

    /**
     * Copies the Response status, headers and body into a Netty response. Content-Length is set
     * from the body bytes and replaces any value copied from res.headers().
     */
    private void send(ChannelHandlerContext ctx, Response res, boolean keepAlive) {
        FullHttpResponse nettyRes = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1,
                HttpResponseStatus.valueOf(res.status()),
                Unpooled.wrappedBuffer(res.body()));
        nettyRes.headers().add(res.headers());
        nettyRes.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, res.body().length);

        if (keepAlive) {
            nettyRes.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
            // The listener runs whether or not the write succeeded, and lets the next request on
            // the connection be read.
            ctx.writeAndFlush(nettyRes).addListener(f -> resumeReading(ctx));
        } else {
            nettyRes.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
            // Auto-read stays off, and the connection closes once the write completes.
            ctx.writeAndFlush(nettyRes).addListener(ChannelFutureListener.CLOSE);
        }
    }

    private static void resumeReading(ChannelHandlerContext ctx) {
        // Skipped once the channel has closed, since a closed connection has nothing left to read.
        if (ctx.channel().isActive()) {
            ctx.channel().config().setAutoRead(true);
            ctx.read();
        }
    }

    /**
     * Used only on the upgrade path: a bodyless response with Content-Length 0, after which the
     * connection is closed.
     */
    private static void sendStatusAndClose(ChannelHandlerContext ctx, HttpResponseStatus status) {
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
        res.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, 0);
        ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Any exception reaching this handler closes the connection without sending a response.
        ctx.close();
    }
}
