/*
 * Holds the status, headers and body that a handler builds for one HTTP reply, and every setter
 * returns this so calls can chain. Setting a body through text or json also replaces Content-Type,
 * so an earlier header call for it is overwritten.
 */
package dev.bridato.nextusweb.server.router;

import dev.bridato.nextusweb.server.json.JsonMapper;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.util.CharsetUtil;

import tools.jackson.core.JacksonException;

/**
 * Pending response. Handlers set the status, headers and body;
 * the body is empty and the status 200 by default.
 */
public final class Response {

    private int status = 200;
    private final HttpHeaders headers = new DefaultHttpHeaders();
    private byte[] body = new byte[0];

    public Response status(int s) {
        this.status = s;
        return this;
    }

    public Response header(String name, String value) {
        // set replaces any earlier value for the name, so repeated calls keep only the last one.
        headers.set(name, value);
        return this;
    }

    public Response text(String s) {
        this.body = s.getBytes(CharsetUtil.UTF_8);
        headers.set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=utf-8");
        return this;
    }

    public Response json(String json) {
        this.body = json.getBytes(CharsetUtil.UTF_8);
        headers.set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
        return this;
    }

    /** Serialize the given POJO via the shared Jackson mapper. */
    public Response json(Object value) {
        try {
            // If serialization throws, the body and content type stay as they were, because both
            // are assigned only after it succeeds.
            this.body = JsonMapper.MAPPER.writeValueAsBytes(value);
            headers.set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
            return this;
        } catch (JacksonException e) {
            throw new RuntimeException("JSON serialization failed", e);
        }
    }

    public int status() { return status; }
    public HttpHeaders headers() { return headers; }
    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] body() { return body; }
}
