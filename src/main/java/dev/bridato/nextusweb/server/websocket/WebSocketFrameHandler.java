package dev.bridato.nextusweb.server.websocket;

import dev.bridato.nextusweb.server.auth.Principal;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Adapts Netty {@link WebSocketFrame}s onto the user's
 * {@link WebSocketHandler}. One instance per connection.
 * <p>
 * Callbacks are queued and run in order on a virtual thread; reads are paused while
 * the queue is full and resumed once it has drained to a quarter of its capacity.
 */
final class WebSocketFrameHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

    /**
     * Shared by all connections; each drain loop occupies one virtual thread only while its queue
     * is non-empty.
     */
    private static final Executor VT_EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();

    private final WebSocketHandler handler;
    private final String path;
    private final Map<String, String> pathParams;
    private final Principal principal;
    /**
     * maxQueued is clamped to at least 1, and resumeQueued to at least 1, so tiny limits still
     * resume.
     */
    private final int maxQueued;
    private final int resumeQueued;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final AtomicInteger queued = new AtomicInteger();
    private final AtomicBoolean draining = new AtomicBoolean(false);
    private volatile boolean readsPaused = false;

    WebSocketFrameHandler(WebSocketHandler handler, String path, Map<String, String> pathParams,
                          Principal principal, int maxQueued) {
        this.handler = handler;
        this.path = path;
        this.pathParams = pathParams;
        this.principal = principal;
        this.maxQueued = Math.max(1, maxQueued);
        // Example: maxQueued 10 gives resumeQueued 2; maxQueued 3 gives 1.
        this.resumeQueued = Math.max(1, this.maxQueued / 4);
    }

    /**
     * Intercepts the WebSocket handshake completion to create the session and fire onOpen.
     *
     * @param ctx upstream context
     * @param evt event (handshake or idle)
     * @throws Exception when the parent handler fails on other events
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            // The session is stored on the channel before onOpen is queued, so frames arriving
            // next find it and queue their callbacks after onOpen.
            WebSocketSession session = new WebSocketSession(ctx.channel(), path, pathParams, principal);
            ctx.channel().attr(WebSocketSession.SESSION_KEY).set(session);
            submit(ctx, () -> {
                try {
                    handler.onOpen(session);
                } catch (Throwable t) {
                    safeError(session, t);
                }
            });
            return;
        }
        if (evt instanceof IdleStateEvent) {
            // Closing triggers channelInactive, which delivers onClose with code 1006.
            ctx.close();
            return;
        }
        super.userEventTriggered(ctx, evt);
    }

    /**
     * Dispatches an inbound frame to the matching user callback. Errors from user code
     * are routed to {@code onError}.
     *
     * @param ctx upstream context
     * @param frame inbound frame
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {
        WebSocketSession session = ctx.channel().attr(WebSocketSession.SESSION_KEY).get();
        // Frames before the handshake completes, or after channelInactive cleared the session, are
        // dropped.
        if (session == null) return;
        if (frame instanceof TextWebSocketFrame text) {
            // Text and binary payloads are read on the I/O thread because the frame is released
            // when this method returns.
            String content = text.text();
            submit(ctx, () -> {
                try {
                    handler.onMessage(session, content);
                } catch (Throwable t) {
                    safeError(session, t);
                }
            });
        } else if (frame instanceof BinaryWebSocketFrame bin) {
            int readable = bin.content().readableBytes();
            byte[] data = new byte[readable];
            bin.content().getBytes(bin.content().readerIndex(), data);
            submit(ctx, () -> {
                try {
                    handler.onBinary(session, data);
                } catch (Throwable t) {
                    safeError(session, t);
                }
            });
        } else if (frame instanceof CloseWebSocketFrame close) {
            int code = close.statusCode();
            // A null reason is turned into "" so onClose never receives null.
            String reason = close.reasonText() == null ? "" : close.reasonText();
            // Clearing the session makes this the connection's only onClose: channelInactive
            // then finds none.
            ctx.channel().attr(WebSocketSession.SESSION_KEY).set(null);
            // The close frame is echoed as the answer, then the connection ends.
            ctx.writeAndFlush(close.retainedDuplicate()).addListener(ChannelFutureListener.CLOSE);
            submit(ctx, () -> {
                try {
                    handler.onClose(session, code, reason);
                } catch (Throwable t) {
                    safeError(session, t);
                }
            });
        }
    }

    private void submit(ChannelHandlerContext ctx, Runnable task) {
        tasks.add(task);
        // Reads pause once the count reaches maxQueued; tasks already in flight are still queued,
        // so the count can exceed the limit. The lock pairs the count with the paused flag, so a
        // drain that empties the queue meanwhile still finds the pause and resumes reads.
        synchronized (this) {
            if (queued.incrementAndGet() >= maxQueued && !readsPaused) {
                readsPaused = true;
                ctx.channel().config().setAutoRead(false);
            }
        }
        // At most one drain runs per connection, which keeps callbacks in order.
        if (draining.compareAndSet(false, true)) {
            VT_EXECUTOR.execute(() -> drain(ctx));
        }
    }

    private void drain(ChannelHandlerContext ctx) {
        try {
            Runnable task;
            while ((task = tasks.poll()) != null) {
                try {
                    task.run();
                } finally {
                    // Decrements in finally so a throwing task still frees its slot.
                    synchronized (this) {
                        int remaining = queued.decrementAndGet();
                        if (readsPaused && remaining <= resumeQueued) {
                            readsPaused = false;
                            if (ctx.channel().isActive()) {
                                ctx.channel().config().setAutoRead(true);
                                // An explicit read is needed; re-enabling auto-read alone does not
                                // start a read.
                                ctx.read();
                            }
                        }
                    }
                }
            }
        } finally {
            // Rechecks after clearing the flag: a task submitted between the last poll and this
            // point would otherwise wait for the next submit.
            draining.set(false);
            if (!tasks.isEmpty() && draining.compareAndSet(false, true)) {
                VT_EXECUTOR.execute(() -> drain(ctx));
            }
        }
    }

    /**
     * Fires the onClose callback when the connection drops.
     *
     * @param ctx upstream context
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // getAndSet makes the synthetic 1006 close fire once, and stops later frames from
        // dispatching.
        WebSocketSession session = ctx.channel().attr(WebSocketSession.SESSION_KEY).getAndSet(null);
        if (session == null) return;
        submit(ctx, () -> {
            try {
                handler.onClose(session, 1006, "Connection closed");
            } catch (Throwable t) {
                safeError(session, t);
            }
        });
    }

    /**
     * Routes pipeline exceptions to {@code onError} and closes the channel.
     *
     * @param ctx upstream context
     * @param cause failure cause
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        WebSocketSession session = ctx.channel().attr(WebSocketSession.SESSION_KEY).get();
        // onError runs here on the I/O thread, not through the queue, so it may overlap queued
        // callbacks.
        if (session != null) safeError(session, cause);
        ctx.close();
    }

    private void safeError(WebSocketSession session, Throwable cause) {
        try {
            handler.onError(session, cause);
        } catch (Throwable ignored) {
            // never let user error handler kill the channel handler
        }
    }
}
