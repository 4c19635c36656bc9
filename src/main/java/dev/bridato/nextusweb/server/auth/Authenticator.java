/*
 * Builds request authenticators that return a Principal or null, where null means no usable
 * credentials so anyOf can try the next one. Each factory reads a header or cookie and returns
 * null for absent, empty or malformed input. Otherwise it returns the caller's validator result as
 * is, null included, and lets validator exceptions propagate.
 */
package dev.bridato.nextusweb.server.auth;

import dev.bridato.nextusweb.server.router.Request;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BiFunction;
import java.util.function.Function;

@FunctionalInterface
public interface Authenticator {

    Principal authenticate(Request request) throws Exception;

    static Authenticator apiKey(String headerName, Function<String, Principal> validator) {
        return req -> {
            String key = req.header(headerName);
            if (key == null || key.isEmpty()) return null;
            return validator.apply(key);
        };
    }

    static Authenticator cookie(String cookieName, Function<String, Principal> validator) {
        return req -> {
            String value = req.cookie(cookieName);
            if (value == null || value.isEmpty()) return null;
            return validator.apply(value);
        };
    }

    static Authenticator basic(BiFunction<String, String, Principal> validator) {
        return req -> {
            String header = req.header("Authorization");
            // The scheme match ignores case; 6 covers "Basic" plus its space.
            if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
            String encoded = header.substring(6).trim();
            byte[] decoded;
            try {
                decoded = Base64.getDecoder().decode(encoded);
            } catch (IllegalArgumentException e) {
                return null;
            }
            String creds = new String(decoded, StandardCharsets.UTF_8);
            // Splits at the first colon, so "alice:pa:ss" gives user "alice" and password "pa:ss".
            int colon = creds.indexOf(':');
            if (colon < 0) return null;
            return validator.apply(creds.substring(0, colon), creds.substring(colon + 1));
        };
    }

    static Authenticator bearer(Function<String, Principal> validator) {
        return req -> {
            String header = req.header("Authorization");
            // Same case-insensitive check, with 7 for "Bearer "; only spaces after the scheme
            // leave an empty token and return null.
            if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
            String token = header.substring(7).trim();
            if (token.isEmpty()) return null;
            return validator.apply(token);
        };
    }

    static Authenticator anyOf(Authenticator... authenticators) {
        // The copy keeps later changes to the caller's array out of the chain; array order is
        // priority, the first non-null principal wins, and any exception stops the chain.
        Authenticator[] copy = authenticators.clone();
        return req -> {
            for (Authenticator a : copy) {
                Principal p = a.authenticate(req);
                if (p != null) return p;
            }
            return null;
        };
    }
}
