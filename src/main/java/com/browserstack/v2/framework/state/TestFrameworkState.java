package com.browserstack.v2.framework.state;

/**
 * The states a test framework reports through {@link com.browserstack.v2.framework.TestFramework#trackEvent}.
 * The hook states are named {@code BEFORE_*} / {@code AFTER_*}.
 */
public enum TestFrameworkState {
    NONE,
    FEATURE,
    SCENARIO,
    TEST,
    STEP,
    LOG,
    LOG_REPORT,
    BEFORE_ALL,
    BEFORE_EACH,
    BEFORE_STEP,
    AFTER_STEP,
    AFTER_EACH,
    AFTER_ALL
}
