package com.browserstack.utils;

/**
 * The Cucumber scenario running on the current thread, as the CLI-mode Cucumber framework records it.
 */
public class CurrentCucumberDataMap {
    public static final ThreadLocal<CucumberContainer> currentCucumberTestData = new InheritableThreadLocal<>();
}
