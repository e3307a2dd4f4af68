package com.browserstack.testOps;

import browserstack.shaded.okhttp3.Response;

/**
 * A request to the reporting service that failed: the request could not be made, or the service
 * answered with a status outside 2xx. The kind says which ("REQUEST" or "NON_200").
 */
public class RequestException extends RuntimeException {
    private final String kind;

    public RequestException(String message, Throwable cause, String kind) {
        super(message, cause);
        this.kind = kind;
    }

    /**
     * Reads the answer's body into the message and closes the response, which the caller never
     * gets back.
     */
    public static RequestException non200(Response response) {
        String body = "";
        try {
            if (response.body() != null) {
                body = response.body().string();
            }
        } catch (Exception ignored) {
            // The status line alone still says what failed.
        } finally {
            response.close();
        }
        return new RequestException(response.code() + " " + response.message() + " from " + response.request().url()
                + (body.isEmpty() ? "" : ": " + body), null, "NON_200");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + kind + "]: " + getMessage();
    }
}
