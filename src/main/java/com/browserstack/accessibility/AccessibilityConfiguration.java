package com.browserstack.accessibility;

/**
 * The accessibility settings shared by every scan context.
 */
public class AccessibilityConfiguration {
    /** How long, in seconds, a scan's results are polled for. */
    private final int pollingTimeout;

    public AccessibilityConfiguration(int pollingTimeout) {
        this.pollingTimeout = pollingTimeout;
    }

    public int getPollingTimeout() {
        return pollingTimeout;
    }
}
