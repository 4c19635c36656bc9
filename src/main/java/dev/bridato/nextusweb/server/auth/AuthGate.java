/*
 * Decides per request whether to let it through: authenticate returns null to continue, or a ready
 * Response to send instead.
 */
package dev.bridato.nextusweb.server.auth;

import dev.bridato.nextusweb.server.router.Request;
import dev.bridato.nextusweb.server.router.Response;

public final class AuthGate {

    private final AuthConfig config;

    public AuthGate(AuthConfig config) {
        this.config = config;
    }

    public Response authenticate(Request req, String path) {
        AuthConfig.Rule rule = config.ruleFor(path);
        // No rule for the path means no authentication at all.
        if (rule == null) return null;

        Principal principal;
        try {
            principal = rule.authenticator().authenticate(req);
        } catch (Exception e) {
            return new Response().status(500).json("{\"error\":\"Authentication error\"}");
        }

        if (principal != null) {
            req.principal(principal);
            return null;
        }
        // Optional routes proceed without a principal when credentials are missing or rejected.
        if (rule.mode() == AuthConfig.Mode.OPTIONAL) {
            return null;
        }

        Response res = new Response()
                .status(401)
                .json("{\"error\":\"Unauthorized\"}");
        if (config.challenge() != null) {
            res.header("WWW-Authenticate", config.challenge());
        }
        return res;
    }
}
