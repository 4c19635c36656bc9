/*
 * Checks that a server configured with a PEM certificate and key answers HTTPS requests. The
 * client trusts only that one certificate, loaded into an in-memory keystore. It then fetches
 * /secure and compares the body.
 */
package dev.bridato.nextusweb.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bridato.nextusweb.server.router.Router;
import dev.bridato.nextusweb.server.tls.TlsConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class TlsTest {

    @Test
    void servesHttpsFromPemFiles() throws Exception {
        File cert = new File("src/test/resources/tls/cert.pem");
        Router router = new Router().get("/secure", (req, res) -> res.text("over tls"));
        int port = TestServers.freePort();
        TestServers.start(HttpServer.builder(port, router)
                .withTls(TlsConfig.fromPem(cert, new File("src/test/resources/tls/key.pem"))), port);

        // load(null, null) initialises an empty keystore; entries cannot be added before it is
        // loaded.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream in = new FileInputStream(cert)) {
            // The server's own certificate is the only trusted entry, so the handshake succeeds
            // only if the server presents that certificate chain.
            trusted.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; a null SecureRandom selects the
        // default source.
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpClient client = HttpClient.newBuilder().sslContext(ssl).version(HttpClient.Version.HTTP_1_1).build();

        // The https scheme and the port from freePort make the client complete a TLS handshake
        // before the route can answer.
        HttpResponse<String> res = client.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + "/secure")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals("over tls", res.body());
    }
}
