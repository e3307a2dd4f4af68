package com.browserstack.utils;

import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.okhttp3.ResponseBody;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Reads the body of a successful answer; each method reads and closes the response. */
public class HttpRequestUtils {

    /** The body as text; an answer without a body gives "". */
    public static String parseResponseString(Response response) {
        try (ResponseBody body = response.body()) {
            return body == null ? "" : body.string();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            response.close();
        }
    }

    /** The body as a JSON object; an empty body gives null, anything else that is not an object throws. */
    public static JSONObject parseResponseJson(Response response) {
        String text = parseResponseString(response);
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            Object parsed = new JSONParser().parse(text);
            if (!(parsed instanceof JSONObject)) {
                throw new IllegalStateException("Expected a JSON object from " + response.request().url() + " but got: " + text);
            }
            return (JSONObject) parsed;
        } catch (ParseException e) {
            throw new IllegalStateException("Unreadable JSON from " + response.request().url() + ": " + text, e);
        }
    }
}
