package com.browserstack.v2.instance;

import browserstack.shaded.jackson.annotation.JsonIgnore;

import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;

/**
 * A browser session of an automation tool tracked by {@link com.browserstack.v2.framework.AutomationFramework},
 * holding its driver (for Playwright, the page) once one exists.
 */
public abstract class AutomationFrameworkInstance extends TrackedInstance {
    private final String frameworkName;
    private final String frameworkVersion;
    private volatile Object driver;
    private volatile AutomationFrameworkState currentState;
    private volatile HookState currentHookState;

    protected AutomationFrameworkInstance(TrackedContext context, String frameworkName, String frameworkVersion) {
        super(context);
        this.frameworkName = frameworkName;
        this.frameworkVersion = frameworkVersion;
    }

    public String getFrameworkName() {
        return frameworkName;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    // The driver is left out when the instance is written as JSON: a page is no plain value.
    @JsonIgnore
    public Object getDriver() {
        return driver;
    }

    public void setDriver(Object driver) {
        this.driver = driver;
    }

    public AutomationFrameworkState getCurrentState() {
        return currentState;
    }

    public HookState getCurrentHookState() {
        return currentHookState;
    }

    public void setCurrentState(AutomationFrameworkState state, HookState hookState) {
        this.currentState = state;
        this.currentHookState = hookState;
    }

    /**
     * Sets the name of the remote session the driver belongs to.
     */
    public abstract void markSessionName(String sessionName, Object driver);
}
