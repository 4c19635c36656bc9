/*
 * Exposes one shared Jackson ObjectMapper built with the default settings.
 */
package dev.bridato.nextusweb.server.json;

import tools.jackson.databind.ObjectMapper;

public final class JsonMapper {
    private JsonMapper() {}

    public static final ObjectMapper MAPPER = tools.jackson.databind.json.JsonMapper.builder()
        .build();
}
