package dev.bridato.nextusweb.server.websocket;

import dev.bridato.nextusweb.server.auth.Principal;
import dev.bridato.nextusweb.server.json.JsonMapper;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.AttributeKey;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import tools.jackson.core.JacksonException;

/**
 * Per-connection metadata exposed to {@link WebSocketHandler}.
 * <p>
 * All send methods dispatch to the channel's event loop and are safe to call from
 * any thread. Use {@link #attribute(String, Object)} / {@link #attribute(String)}
 * as a thread-safe per-session bag.
 */
public final class WebSocketSession {

    /** Channel attribute key holding this session. */
    static final AttributeKey<WebSocketSession> SESSION_KEY = AttributeKey.valueOf("nexusweb.ws.session");

    /** Underlying Netty channel. */
    private final Channel channel;

    /** Stable per-session UUID. */
    private final String id;

    /** Mount path of the handler that accepted the connection. */
    private final String path;

    /** Path variables captured at upgrade time. */
    private final Map<String, String> pathParams;

    /** Authenticated subject, or {@code null} when the route is not authenticated. */
    private final Principal principal;

    /** Per-session attribute bag, safe for use across the connection lifetime. */
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    WebSocketSession(Channel channel, String path, Map<String, String> pathParams, Principal principal) {
        this.channel = channel;
        // A random id, fixed for the session's lifetime.
        this.id = UUID.randomUUID().toString();
        this.path = path;
        this.pathParams = pathParams;
        this.principal = principal;
    }

    /**
     * @return stable per-session id
     */
    public String id() {
        return id;
    }

    /**
     * @return path the handler is mounted at
     */
    public String path() {
        return path;
    }

    /**
     * Returns a captured path parameter.
     *
     * @param name parameter name
     * @return value or null
     */
    public String pathParam(String name) {
        return pathParams.get(name);
    }

    /**
     * @return authenticated subject or null
     */
    public Principal principal() {
        return principal;
    }

    /**
     * @return true while the channel is open
     */
    public boolean isOpen() {
        return channel.isActive();
    }

    /**
     * @return remote IP literal, the address's string form for other address types, or null
     */
    public String remoteAddress() {
        SocketAddress addr = channel.remoteAddress();
        if (addr instanceof InetSocketAddress inet) {
            // Returns the bare IP without port; an unresolved address would have no InetAddress
            // here.
            return inet.getAddress().getHostAddress();
        }
        return addr == null ? null : addr.toString();
    }

    /**
     * @return underlying channel (advanced access)
     */
    public Channel channel() {
        return channel;
    }

    /**
     * Stores an attribute on the session; a null value removes it.
     *
     * @param name attribute name
     * @param value attribute value
     * @return this session for chaining
     */
    public WebSocketSession attribute(String name, Object value) {
        // A null value removes the entry, since ConcurrentHashMap does not accept null values.
        if (value == null) attributes.remove(name);
        else attributes.put(name, value);
        return this;
    }

    /**
     * Retrieves an attribute.
     *
     * @param name attribute name
     * @param <T> expected type
     * @return value or null
     */
    @SuppressWarnings("unchecked")
    public <T> T attribute(String name) {
        return (T) attributes.get(name);
    }

    /**
     * Sends a text frame. Returns the underlying {@link ChannelFuture} so callers
     * may attach listeners if they care about delivery confirmation; the call never
     * blocks the caller's thread.
     *
     * @param text text body
     * @return channel future for the write
     */
    public ChannelFuture send(String text) {
        // A closed channel reports success, so the future does not confirm delivery.
        if (!channel.isActive()) return channel.newSucceededFuture();
        return channel.writeAndFlush(new TextWebSocketFrame(text));
    }

    /**
     * Serialises an object with Jackson and sends it as a text frame. The serialised
     * bytes are copied into a buffer from the channel's allocator.
     *
     * @param value object to serialise
     * @return channel future for the write
     */
    public ChannelFuture sendJson(Object value) {
        try {
            // Serialisation runs before the activity check, so a JSON error throws even on a
            // closed channel.
            byte[] bytes = JsonMapper.MAPPER.writeValueAsBytes(value);
            if (!channel.isActive()) return channel.newSucceededFuture();
            var buf = channel.alloc().buffer(bytes.length).writeBytes(bytes);
            return channel.writeAndFlush(new TextWebSocketFrame(true, 0, buf));
        } catch (JacksonException e) {
            throw new RuntimeException("JSON serialization failed", e);
        }
    }

    /**
     * Sends a binary frame.
     *
     * @param data bytes (copied - caller may mutate afterwards)
     * @return channel future for the write
     */
    public ChannelFuture sendBinary(byte[] data) {
        if (!channel.isActive()) return channel.newSucceededFuture();
        var buf = channel.alloc().buffer(data.length).writeBytes(data);
        return channel.writeAndFlush(new BinaryWebSocketFrame(buf));
    }

    /**
     * Sends a ping frame (keep-alive).
     *
     * @return channel future for the write
     */
    public ChannelFuture ping() {
        if (!channel.isActive()) return channel.newSucceededFuture();
        return channel.writeAndFlush(new PingWebSocketFrame());
    }

    /**
     * Closes the connection with status code 1000 (normal closure) and an empty reason.
     *
     * @return channel future that completes when the close frame is flushed
     */
    public ChannelFuture close() {
        // 1000 is the normal-closure status code.
        return close(1000, "");
    }

    /**
     * Closes the connection with the supplied status code and reason.
     *
     * @param code close status code
     * @param reason close reason
     * @return channel future for the close-flush
     */
    public ChannelFuture close(int code, String reason) {
        if (!channel.isActive()) return channel.newSucceededFuture();
        // The channel closes only after the close frame is flushed.
        return channel.writeAndFlush(new CloseWebSocketFrame(code, reason))
                .addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Sends a text frame on the given channel, encoding the text as UTF-8.
     *
     * @param channel target channel
     * @param text text payload
     * @return channel future for the write
     */
    static ChannelFuture sendRaw(Channel channel, String text) {
        if (!channel.isActive()) return channel.newSucceededFuture();
        // The buffer starts with the allocator's default capacity and grows as the UTF-8 bytes are
        // written.
        var buf = channel.alloc().buffer();
        buf.writeCharSequence(text, CharsetUtil.UTF_8);
        return channel.writeAndFlush(new TextWebSocketFrame(true, 0, buf));
    }

    /**
     * Sends a binary frame on the given channel.
     *
     * @param channel target channel
     * @param data payload bytes
     * @return channel future for the write
     */
    static ChannelFuture sendRawBinary(Channel channel, byte[] data) {
        if (!channel.isActive()) return channel.newSucceededFuture();
        var buf = channel.alloc().buffer(data.length).writeBytes(data);
        return channel.writeAndFlush(new BinaryWebSocketFrame(buf));
    }
}
