package com.browserstack.v2.instance;

import browserstack.shaded.org.json.JSONObject;

import com.browserstack.utils.UtilityMethods;

import com.microsoft.playwright.Page;

/**
 * A Playwright browser session. The remote session is named, marked and annotated through the
 * {@code browserstack_executor:} command, evaluated on the page as the argument of a script that
 * does nothing in the page itself.
 */
public class PlaywrightInstance extends AutomationFrameworkInstance {
    private volatile String hubUrl;
    private volatile String sessionId;
    private volatile String capabilitiesString;

    public PlaywrightInstance(TrackedContext context, String frameworkName, String frameworkVersion) {
        super(context, frameworkName, frameworkVersion);
    }

    public String getHubUrl() {
        return hubUrl;
    }

    public void setHubUrl(String hubUrl) {
        this.hubUrl = hubUrl;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getCapabilitiesString() {
        return capabilitiesString;
    }

    public void setCapabilitiesString(String capabilitiesString) {
        this.capabilitiesString = capabilitiesString;
    }

    @Override
    public void markSessionName(String sessionName, Object page) {
        executeOnPage(page, "setSessionName", new JSONObject().put("name", sessionName));
    }

    /**
     * Marks the session status; the reason is only sent when there is one.
     */
    public void markSessionStatus(String reason, String status, Object page) {
        JSONObject arguments = new JSONObject().put("status", status);
        if (reason != null && !reason.isEmpty()) {
            arguments.put("reason", reason);
        }
        executeOnPage(page, "setSessionStatus", arguments);
    }

    /**
     * Adds an annotation with the given level (for example "info" or "error") to the session.
     */
    public void annotateSession(String data, String level, Object page) {
        executeOnPage(page, "annotate", new JSONObject().put("data", data).put("level", level));
    }

    private static Object executeOnPage(Object page, String action, JSONObject arguments) {
        return ((Page) page).evaluate("_ => {}", UtilityMethods.executorScript(action, arguments));
    }
}
