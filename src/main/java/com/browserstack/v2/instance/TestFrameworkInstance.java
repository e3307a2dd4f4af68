/*
 * Holds one tracked test's framework names and versions, the platform index read when the instance
 * is built, and the framework state and hook it is currently in. The framework moves it on through
 * setCurrentState, while keyed state data lives in the TrackedInstance base.
 */
package com.browserstack.v2.instance;

import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;

import java.util.List;
import java.util.Map;

/**
 * A test (or the static hooks of a run) tracked by a {@link com.browserstack.v2.framework.TestFramework},
 * with the framework state it is in and the platform it runs on.
 */
public class TestFrameworkInstance extends TrackedInstance {
    private final List<String> testFrameworks;
    private final Map<String, String> testFrameworksVersions;
    private final int platformIndex;
    private volatile TestFrameworkState currentTestState;
    private volatile HookState currentHookState;

    public TestFrameworkInstance(TrackedContext context, List<String> testFrameworks,
                                 Map<String, String> testFrameworksVersions,
                                 TestFrameworkState testFrameworkState, HookState hookState) {
        super(context);
        this.testFrameworks = testFrameworks;
        this.testFrameworksVersions = testFrameworksVersions;
        // Read once in the constructor and kept in a final field, so later changes to the running
        // platform do not affect this instance.
        this.platformIndex = UtilityMethods.getRunningPlatformIndex();
        this.currentTestState = testFrameworkState;
        this.currentHookState = hookState;
    }

    public int getPlatformIndex() {
        return platformIndex;
    }

    public TestFrameworkState getCurrentTestState() {
        return currentTestState;
    }

    /**
     * Replaces the state and hook pair that the constructor set, once for each tracked callback.
     */
    public void setCurrentState(TestFrameworkState testFrameworkState, HookState hookState) {
        this.currentTestState = testFrameworkState;
        this.currentHookState = hookState;
    }

    @Override
    public String toString() {
        // Prints the state as state and hook joined by a dot, for example SCENARIO.PRE, the same
        // form as the observer keys in TestFramework.
        return "TestFrameworkInstance{ref=" + ref() + ", frameworks=" + testFrameworks + ", versions="
                + testFrameworksVersions + ", state=" + currentTestState + "." + currentHookState + "}";
    }
}
