package com.browserstack.v2.framework.state;

/**
 * The states an automation tool reports through {@link com.browserstack.v2.framework.AutomationFramework#trackEvent}:
 * a browser or page being created, a message from the browser being dispatched, a page being closed.
 */
public enum AutomationFrameworkState {
    CREATE,
    DISPATCH,
    QUIT
}
