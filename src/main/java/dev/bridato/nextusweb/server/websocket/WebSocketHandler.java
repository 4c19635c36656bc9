package dev.bridato.nextusweb.server.websocket;

/**
 * Callback interface for WebSocket lifecycle events. All methods default to no-ops.
 * <p>
 * <b>Threading model:</b> callbacks of one connection run in order on a virtual thread,
 * not on Netty's I/O thread, so blocking user code does not stall the event loop.
 */
public interface WebSocketHandler {

    /**
     * Fired once the WebSocket handshake has succeeded.
     *
     * @param session per-connection metadata
     * @throws Exception any exception is forwarded to {@link #onError}
     */
    default void onOpen(WebSocketSession session) throws Exception {
    }

    /**
     * Text-frame callback.
     *
     * @param session per-connection metadata
     * @param message text body
     * @throws Exception any exception is forwarded to {@link #onError}
     */
    default void onMessage(WebSocketSession session, String message) throws Exception {
    }

    /**
     * Binary-frame callback.
     *
     * @param session per-connection metadata
     * @param data copy of the frame payload
     * @throws Exception any exception is forwarded to {@link #onError}
     */
    default void onBinary(WebSocketSession session, byte[] data) throws Exception {
    }

    /**
     * Close callback.
     *
     * @param session per-connection metadata
     * @param code WebSocket close status code
     * @param reason closure reason, possibly empty
     * @throws Exception any exception is forwarded to {@link #onError}
     */
    default void onClose(WebSocketSession session, int code, String reason) throws Exception {
    }

    /**
     * Error callback.
     *
     * @param session per-connection metadata
     * @param cause thrown error
     * @throws Exception any exception is swallowed
     */
    default void onError(WebSocketSession session, Throwable cause) throws Exception {
    }
}
