package dev.bridato.nextusweb.server.websocket;

import dev.bridato.nextusweb.server.json.JsonMapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.concurrent.GlobalEventExecutor;

import tools.jackson.core.JacksonException;

/**
 * A named, thread-safe set of {@link WebSocketSession}s with broadcast convenience methods.
 * <p>
 * Backed by Netty's {@link DefaultChannelGroup}: it gives you the
 * {@link DefaultChannelGroup} batch-write semantics (a single flush to all channels)
 * and automatic pruning when a channel closes.
 */
public final class WebSocketGroup {

    /** Underlying channel group. */
    private final ChannelGroup channels;

    /** Human-readable group name. */
    private final String name;

    /**
     * Creates an anonymous group.
     */
    public WebSocketGroup() {
        // Every anonymous group shares the name "anonymous"; the name is only a label.
        this("anonymous");
    }

    /**
     * Creates a named group.
     *
     * @param name group name
     */
    public WebSocketGroup(String name) {
        this.name = name;
        // Closed channels are pruned automatically by the group.
        this.channels = new DefaultChannelGroup(name, GlobalEventExecutor.INSTANCE);
    }

    /**
     * @return the group name
     */
    public String name() {
        return name;
    }

    /**
     * Adds a session to the group.
     *
     * @param session session to add
     * @return this group for chaining
     */
    public WebSocketGroup add(WebSocketSession session) {
        // Membership is per channel, so adding the same session twice has no effect.
        channels.add(session.channel());
        return this;
    }

    /**
     * Removes a session from the group.
     *
     * @param session session to remove
     * @return this group for chaining
     */
    public WebSocketGroup remove(WebSocketSession session) {
        channels.remove(session.channel());
        return this;
    }

    /**
     * @return current number of active members
     */
    public int size() {
        return channels.size();
    }

    /**
     * Broadcasts a text frame to every active session in a single flush.
     *
     * @param text body
     * @return this group for chaining
     */
    public WebSocketGroup broadcast(String text) {
        // One frame is used for every member; the group handles the reference counts.
        channels.writeAndFlush(new TextWebSocketFrame(text));
        return this;
    }

    /**
     * Broadcasts a JSON-serialised object to every active session.
     *
     * @param value object to serialise (one serialisation total)
     * @return this group for chaining
     */
    public WebSocketGroup broadcastJson(Object value) {
        try {
            // Serialises once for all members; failure throws before anything is written.
            byte[] bytes = JsonMapper.MAPPER.writeValueAsBytes(value);
            channels.writeAndFlush(new TextWebSocketFrame(Unpooled.wrappedBuffer(bytes)));
            return this;
        } catch (JacksonException e) {
            throw new RuntimeException("JSON serialization failed", e);
        }
    }

    /**
     * Broadcasts a binary payload to every active session.
     * <p>
     * The payload is copied into a fresh buffer for each channel so per-channel
     * write/release lifecycles remain independent.
     *
     * @param data bytes
     * @return this group for chaining
     */
    public WebSocketGroup broadcastBinary(byte[] data) {
        for (Channel ch : channels) {
            // Inactive channels are skipped so no buffer is allocated for them.
            if (ch.isActive()) {
                // A separate copy per channel so each write releases its own buffer.
                ByteBuf buf = ch.alloc().buffer(data.length).writeBytes(data);
                ch.writeAndFlush(new BinaryWebSocketFrame(buf));
            }
        }
        return this;
    }

    /**
     * Broadcasts a text frame to every active session except the excluded one.
     *
     * @param exclude session to exclude (e.g. the sender)
     * @param text body
     * @return this group for chaining
     */
    public WebSocketGroup broadcastExcept(WebSocketSession exclude, String text) {
        // A null exclude sends to every active member.
        Channel excludeCh = exclude == null ? null : exclude.channel();
        for (Channel ch : channels) {
            if (ch.isActive() && ch != excludeCh) {
                // A new frame per channel, since each write consumes its frame.
                ch.writeAndFlush(new TextWebSocketFrame(text));
            }
        }
        return this;
    }

    /**
     * Closes all members and clears the group.
     *
     * @return this group for chaining
     */
    public WebSocketGroup closeAll() {
        // Closing members also empties the group through the automatic pruning.
        channels.close();
        return this;
    }
}
