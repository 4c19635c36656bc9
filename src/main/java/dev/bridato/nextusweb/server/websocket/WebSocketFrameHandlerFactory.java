package dev.bridato.nextusweb.server.websocket;

import dev.bridato.nextusweb.server.auth.Principal;

import io.netty.channel.ChannelHandler;

import java.util.Map;

/**
 * Factory creating the per-connection frame handler with the resolved route metadata.
 */
public final class WebSocketFrameHandlerFactory {

    /**
     * Matches the WebSocketConfig default of 1024.
     */
    private static final int DEFAULT_MAX_QUEUED = 1024;

    private WebSocketFrameHandlerFactory() {
    }

    /**
     * Creates a frame handler for the supplied route.
     *
     * @param handler resolved user handler
     * @param path canonical route path
     * @param pathParams path parameters
     * @return channel handler
     */
    public static ChannelHandler create(WebSocketHandler handler, String path,
                                        Map<String, String> pathParams) {
        // Unauthenticated route: the session's principal is null.
        return create(handler, path, pathParams, null, DEFAULT_MAX_QUEUED);
    }

    /**
     * Creates a frame handler for the supplied route and principal.
     *
     * @param handler resolved user handler
     * @param path canonical route path
     * @param pathParams path parameters
     * @param principal authenticated principal (may be {@code null})
     * @return channel handler
     */
    public static ChannelHandler create(WebSocketHandler handler, String path,
                                        Map<String, String> pathParams,
                                        Principal principal) {
        return create(handler, path, pathParams, principal, DEFAULT_MAX_QUEUED);
    }

    /**
     * Creates a frame handler for the supplied route and principal.
     *
     * @param handler resolved user handler
     * @param path canonical route path
     * @param pathParams path parameters
     * @param principal authenticated principal (may be {@code null})
     * @param maxQueued max queued messages before read backpressure kicks in
     * @return channel handler
     */
    public static ChannelHandler create(WebSocketHandler handler, String path,
                                        Map<String, String> pathParams,
                                        Principal principal, int maxQueued) {
        // One new handler per connection; its queue state must not be shared.
        return new WebSocketFrameHandler(handler, path, pathParams, principal, maxQueued);
    }
}
