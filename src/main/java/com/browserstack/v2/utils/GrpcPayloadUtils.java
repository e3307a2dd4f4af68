package com.browserstack.v2.utils;

import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.jackson.core.JsonProcessingException;
import browserstack.shaded.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;

/**
 * Turns values into the byte payloads of the CLI protocol.
 */
public class GrpcPayloadUtils {

    /**
     * A log message as bytes: none gives an empty payload, text is sent as its UTF-8 bytes, and
     * anything else as its JSON.
     */
    public static ByteString toLogMessageBytes(Object message, ObjectMapper mapper) throws JsonProcessingException {
        if (message == null) {
            return ByteString.EMPTY;
        }
        if (message instanceof String) {
            return ByteString.copyFrom((String) message, StandardCharsets.UTF_8);
        }
        return ByteString.copyFrom(mapper.writeValueAsBytes(message));
    }
}
