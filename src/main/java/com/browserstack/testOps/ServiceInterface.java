package com.browserstack.testOps;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;

/**
 * The events a run reports. The JSONObject forms take a complete event ({@code event_type} and its
 * body), built by a caller that assembles the payload itself.
 */
public interface ServiceInterface {
    void testStarted(TestData testData);

    void testFinished(TestData testData);

    void testStarted(JSONObject event);

    void testFinished(JSONObject event);

    void hookStarted(HookData hookData);

    void hookFinished(HookData hookData);

    void logCreated(JSONObject event);

    void cbtSessionCreated(JSONObject event);

    /** Screenshot log events; they travel on their own request, apart from the event batches. */
    void onScreenshot(JSONArray screenshots);
}
