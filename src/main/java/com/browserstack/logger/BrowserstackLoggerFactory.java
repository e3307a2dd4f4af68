package com.browserstack.logger;

import browserstack.shaded.org.slf4j.Logger;
import browserstack.shaded.org.slf4j.LoggerFactory;

/**
 * Hands out the SDK's loggers: the relocated slf4j, bound to the relocated slf4j-simple, so they never
 * clash with the logging of the user's project. The level comes from the setting
 * {@code browserstack.logLevel} (system property, or the environment variable BROWSERSTACK_LOG_LEVEL),
 * default info.
 */
public class BrowserstackLoggerFactory {
    private static final String SIMPLE_LOGGER = "browserstack.shaded.org.slf4j.simpleLogger.";

    static {
        String level = System.getProperty("browserstack.logLevel", System.getenv("BROWSERSTACK_LOG_LEVEL"));
        if (System.getProperty(SIMPLE_LOGGER + "defaultLogLevel") == null) {
            System.setProperty(SIMPLE_LOGGER + "defaultLogLevel", level == null ? "info" : level.toLowerCase());
        }
    }

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
