package com.browserstack.v2.framework;

/**
 * Marks a {@link TestFramework} that runs Cucumber scenarios (features, scenarios, steps and hooks
 * rather than plain test methods).
 */
public interface CucumberFramework {
}
