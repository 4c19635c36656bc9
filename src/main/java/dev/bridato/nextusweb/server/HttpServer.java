/*
 * Collects server settings through chained calls on one mutable instance; start then binds a Netty
 * server on the given port and blocks until that server channel closes. start copies each setting
 * into a local before building the channel initializer. Each accepted connection then gets its own
 * pipeline of optional TLS, an optional read timeout, the HTTP codec, a body aggregator and a
 * fresh HttpRequestHandler. The native epoll or kqueue transport is used when available, otherwise
 * NIO.
 */
package dev.bridato.nextusweb.server;

import dev.bridato.nextusweb.server.auth.AuthGate;
import dev.bridato.nextusweb.server.cores.CorsHandler;
import dev.bridato.nextusweb.server.net.TrustedProxies;
import dev.bridato.nextusweb.server.ratelimit.RateLimitGate;
import dev.bridato.nextusweb.server.router.Router;
import dev.bridato.nextusweb.server.tls.TlsConfig;
import dev.bridato.nextusweb.server.websocket.WebSocketConfig;
import dev.bridato.nextusweb.server.websocket.WebSocketRouter;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollIoHandler;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.kqueue.KQueue;
import io.netty.channel.kqueue.KQueueIoHandler;
import io.netty.channel.kqueue.KQueueServerSocketChannel;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class HttpServer {
    /**
     * Upper bound for an aggregated request body, enforced by HttpObjectAggregator before a
     * request reaches the handler.
     */
    private static final int DEFAULT_MAX_HTTP_CONTENT_LENGTH = 1024 * 1024; // 1 MiB
    private static final Duration DEFAULT_HTTP_READ_TIMEOUT = Duration.ofSeconds(30);

    private final int port;
    private final Router router;
    private TlsConfig tls;
    private CorsHandler cors;
    private RateLimitGate gate;
    private AuthGate authGate;
    private WebSocketRouter wsRouter;
    private WebSocketConfig wsConfig;
    /**
     * Ignores X-Forwarded-For by default. Only withTrustedProxies changes it, and that method
     * rejects null.
     */
    private TrustedProxies trustedProxies = TrustedProxies.none();
    private int maxHttpContentLength = DEFAULT_MAX_HTTP_CONTENT_LENGTH;
    private Duration httpReadTimeout = DEFAULT_HTTP_READ_TIMEOUT;

    /**
     * Only the router is required. TLS, CORS, rate limiting and auth are each skipped while their
     * field stays null.
     */
    private HttpServer(int port, Router router) {
        this.port = port;
        this.router = Objects.requireNonNull(router, "router");
    }

    /**
     * Returns the server itself rather than a separate builder, and every configuration call
     * returns that same instance.
     */
    public static HttpServer builder(int port, Router router) {
        return new HttpServer(port, router);
    }

    public HttpServer withTls(TlsConfig tls) {
        this.tls = tls;
        return this;
    }

    public HttpServer withCorsHandler(CorsHandler cors) {
        this.cors = cors;
        return this;
    }

    public HttpServer withRateLimitGate(RateLimitGate gate) {
        this.gate = gate;
        return this;
    }

    public HttpServer withAuth(AuthGate authGate) {
        this.authGate = authGate;
        return this;
    }

    /**
     * Sets the trusted-proxy allowlist used when resolving {@code request.clientIp()} from the
     * {@code X-Forwarded-For} header. Defaults to {@link TrustedProxies#none()} which ignores the
     * header and returns the raw TCP peer address.
     */
    public HttpServer withTrustedProxies(TrustedProxies trustedProxies) {
        this.trustedProxies = Objects.requireNonNull(trustedProxies, "trustedProxies");
        return this;
    }

    /** Caps inbound HTTP body size to {@code bytes}. Default is 1 MiB. */
    public HttpServer maxHttpContentLength(int bytes) {
        // Zero or negative sizes fail immediately rather than when start runs.
        if (bytes <= 0) throw new IllegalArgumentException("maxHttpContentLength must be > 0");
        this.maxHttpContentLength = bytes;
        return this;
    }

    /**
     * Drop HTTP connections that send nothing for this long. Default is 30 seconds. Use
     * {@code Duration.ZERO} or {@code null} to disable.
     */
    public HttpServer httpReadTimeout(Duration timeout) {
        // Stored as given. start treats null, zero and negative durations as no read timeout.
        this.httpReadTimeout = timeout;
        return this;
    }

    /**
     * Enable inline WebSocket upgrade on this server.
     * Both HTTP routes (via {@link Router}) and WebSocket routes serve on the same port —
     * a connection switches over when it sends an upgrade request for a WebSocket route.
     */
    public HttpServer withWebSockets(WebSocketRouter wsRouter) {
        return withWebSockets(wsRouter, WebSocketConfig.defaults());
    }

    public HttpServer withWebSockets(WebSocketRouter wsRouter, WebSocketConfig wsConfig) {
        this.wsRouter = wsRouter;
        this.wsConfig = wsConfig;
        return this;
    }

    /**
     * Blocks the calling thread for the server's lifetime. The finally block shuts down both event
     * loop groups when the server channel closes, and also when bind fails.
     */
    public void start() throws InterruptedException {
        MultiThreadIoEventLoopGroup bossGroup;
        MultiThreadIoEventLoopGroup workerGroup;
        Class<? extends ServerChannel> channelClass;
        if (Epoll.isAvailable()) {
            // The boss group uses one thread to accept connections, while the worker group uses
            // the library's default thread count.
            bossGroup = new MultiThreadIoEventLoopGroup(1, EpollIoHandler.newFactory());
            workerGroup = new MultiThreadIoEventLoopGroup(EpollIoHandler.newFactory());
            channelClass = EpollServerSocketChannel.class;
        } else if (KQueue.isAvailable()) {
            bossGroup = new MultiThreadIoEventLoopGroup(1, KQueueIoHandler.newFactory());
            workerGroup = new MultiThreadIoEventLoopGroup(KQueueIoHandler.newFactory());
            channelClass = KQueueServerSocketChannel.class;
        } else {
            bossGroup = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
            workerGroup = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
            channelClass = NioServerSocketChannel.class;
        }

        // Settings are snapshotted into locals, so the initializer, which runs for each new
        // connection, reads the values captured when start was called.
        final TlsConfig tlsCfg = tls;
        final CorsHandler corsHandler = cors;
        final RateLimitGate rateLimitGate = gate;
        final AuthGate auth = authGate;
        final WebSocketRouter websocketRouter = wsRouter;
        final WebSocketConfig websocketConfig = wsConfig;
        final TrustedProxies proxies = trustedProxies;
        final int maxContent = maxHttpContentLength;
        // Converts to whole seconds with a minimum of one, so 500 ms becomes 1 s and 90 s stays 90
        // s. A result of 0 means no timeout handler is added.
        final long readTimeoutSeconds = httpReadTimeout == null || httpReadTimeout.isZero() || httpReadTimeout.isNegative()
                ? 0L
                : Math.max(1L, httpReadTimeout.toSeconds());
        try {
            // SO_BACKLOG sizes the queue of connections waiting to be accepted, and the child
            // options apply TCP_NODELAY and SO_KEEPALIVE to each accepted connection.
            new ServerBootstrap()
                    .group(bossGroup, workerGroup)
                    .channel(channelClass)
                    .option(ChannelOption.SO_BACKLOG, 8192)
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            ChannelPipeline pipeline = ch.pipeline();
                            if (tlsCfg != null) {
                                // Added first, so every later handler sees decrypted bytes.
                                pipeline.addLast("ssl", tlsCfg.newHandler(ch.alloc()));
                            }
                            if (readTimeoutSeconds > 0) {
                                // Drops the connection if no bytes arrive within the window —
                                // mitigates slow-loris. Removed once the WS upgrade is set up.
                                pipeline.addLast("read-timeout",
                                        new ReadTimeoutHandler(
                                                readTimeoutSeconds,
                                                TimeUnit.SECONDS));
                            }
                            // A new HttpRequestHandler is built per connection. It gets
                            // FullHttpRequest objects from the aggregator here, and looks that
                            // aggregator up again as the replay point during a WebSocket upgrade.
                            pipeline.addLast(new HttpServerCodec())
                                    .addLast(new HttpObjectAggregator(maxContent))
                                    .addLast(new HttpRequestHandler(router, corsHandler, rateLimitGate, auth, proxies,
                                            websocketRouter, websocketConfig));
                        }
                    })
                    .bind(port)
                    .sync()
                    .channel()
                    .closeFuture()
                    .sync();
        } finally {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }
}
