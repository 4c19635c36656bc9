package dev.bridato.nextusweb.server.tls;

import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;

import java.io.File;
import java.io.InputStream;
import java.util.Objects;

import javax.net.ssl.SSLException;

/**
 * TLS configuration for the HTTPS listener.
 * <p>
 * Wraps a Netty {@link SslContext} so the rest of the server only deals with this type.
 */
public final class TlsConfig {

    /** Netty SSL context used by the listener pipeline. */
    private final SslContext sslContext;

    private TlsConfig(SslContext sslContext) {
        this.sslContext = Objects.requireNonNull(sslContext, "sslContext");
    }

    /**
     * Builds a TLS configuration from PEM files.
     *
     * @param certificateChain PEM certificate chain file
     * @param privateKey PEM private key file
     * @return TLS configuration
     */
    public static TlsConfig fromPem(File certificateChain, File privateKey) {
        // Delegates with a null password, which is what the builder takes for an unencrypted
        // private key.
        return fromPem(certificateChain, privateKey, null);
    }

    /**
     * Builds a TLS configuration from PEM files.
     *
     * @param certificateChain PEM certificate chain file
     * @param privateKey PEM private key file
     * @param keyPassword optional key password
     * @return TLS configuration
     */
    public static TlsConfig fromPem(File certificateChain, File privateKey, String keyPassword) {
        // Fails fast with the parameter name before Netty is asked to read anything.
        Objects.requireNonNull(certificateChain, "certificateChain");
        Objects.requireNonNull(privateKey, "privateKey");
        try {
            // The context is built eagerly, so unreadable files or a key that does not match the
            // chain fail here rather than on the first handshake.
            return new TlsConfig(SslContextBuilder.forServer(certificateChain, privateKey, keyPassword).build());
        } catch (SSLException | RuntimeException e) {
            // Checked SSLException and runtime parse failures are folded into one unchecked type,
            // so callers see a single failure mode at startup.
            throw new IllegalStateException("Failed to initialise TLS from PEM files", e);
        }
    }

    /**
     * Builds a TLS configuration from PEM streams.
     *
     * @param certificateChain PEM certificate chain stream
     * @param privateKey PEM private key stream
     * @param keyPassword optional key password
     * @return TLS configuration
     */
    public static TlsConfig fromPem(InputStream certificateChain, InputStream privateKey, String keyPassword) {
        Objects.requireNonNull(certificateChain, "certificateChain");
        Objects.requireNonNull(privateKey, "privateKey");
        try {
            // The streams are consumed by the builder; they cannot be reused for a second call.
            return new TlsConfig(SslContextBuilder.forServer(certificateChain, privateKey, keyPassword).build());
        } catch (SSLException | RuntimeException e) {
            // Same folding of checked and runtime failures as the file variant, with a message
            // naming streams.
            throw new IllegalStateException("Failed to initialise TLS from PEM streams", e);
        }
    }

    /**
     * Wraps an existing Netty {@link SslContext}.
     *
     * @param sslContext existing SSL context
     * @return TLS configuration
     */
    public static TlsConfig fromSslContext(SslContext sslContext) {
        // Null is rejected by the constructor, not here.
        return new TlsConfig(sslContext);
    }

    /**
     * Builds a TLS handler for a channel.
     *
     * @param alloc allocator
     * @return TLS handler
     */
    public SslHandler newHandler(ByteBufAllocator alloc) {
        // Each call yields a new handler; one handler must not be shared between channels.
        return sslContext.newHandler(alloc);
    }

    /**
     * Returns the wrapped SSL context.
     *
     * @return SSL context
     */
    public SslContext sslContext() {
        return sslContext;
    }
}
