package dev.bridato.nextusweb.server;

import java.net.URI;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A WebSocket client that queues the text and binary messages it receives. */
public final class WsClient implements WebSocket.Listener {

    /**
     * Holds each whole text message as a String and each binary part as a byte[].
     */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    /**
     * Collects text parts until the part marked last arrives.
     */
    private final StringBuilder text = new StringBuilder();
    /** Completes when the connection ends, with "code reason" or "error". */
    public final CompletableFuture<String> ended = new CompletableFuture<>();
    public WebSocket socket;

    /** Opens {@code url}; headers are name, value pairs. */
    public static WsClient open(String url, String... headers) {
        WsClient client = new WsClient();
        WebSocket.Builder builder = TestServers.CLIENT.newWebSocketBuilder();
        // Headers come as name, value pairs. An odd count throws on the last name.
        for (int i = 0; i < headers.length; i += 2) builder.header(headers[i], headers[i + 1]);
        // join blocks until the handshake ends. A refusal surfaces as a CompletionException.
        client.socket = builder.buildAsync(URI.create(url), client).join();
        return client;
    }

    /** The HTTP status that refused the upgrade to {@code url}. */
    public static int refusal(String url, String... headers) {
        try {
            open(url, headers);
        } catch (CompletionException e) {
            // Only a handshake refusal carries an HTTP status. Any other failure is rethrown.
            if (e.getCause() instanceof WebSocketHandshakeException h) return h.getResponse().statusCode();
            throw e;
        }
        throw new AssertionError("upgrade to " + url + " was accepted");
    }

    /** The next message received: a String or a byte[]. */
    public Object next() throws InterruptedException {
        Object message = received.poll(5, TimeUnit.SECONDS);
        if (message == null) throw new AssertionError("no message within 5 s");
        return message;
    }

    /** The next message, or null when none arrives within {@code millis}. */
    public Object poll(long millis) throws InterruptedException {
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
        text.append(data);
        if (last) {
            received.add(text.toString());
            text.setLength(0);
        }
        // The JDK delivers only as many messages as requested. The inherited onOpen asks for the
        // first, and each callback asks for the next.
        ws.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
        // Binary parts are not joined, so a fragmented message appears as several entries.
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        received.add(bytes);
        ws.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
        ended.complete(code + " " + reason);
        return null;
    }

    @Override
    public void onError(WebSocket ws, Throwable error) {
        // complete is ignored once ended is done, so whichever of close or error comes first is
        // kept.
        ended.complete("error");
    }
}
