package com.browserstack.monitoring;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures how long the SDK's phases take: {@link #mark} notes a point in time by name, and
 * {@link #end} takes the time from a start mark to now and writes it to the SDK log.
 */
public class PerformanceTester {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PerformanceTester.class);
    private static final Map<String, Instant> marks = new ConcurrentHashMap<>();

    public static void mark(String markName) {
        marks.put(markName, Instant.now());
    }

    /**
     * Ends the measure of {@code event}: from {@code startMark} (or now, when it was never marked)
     * to {@code endMark}, which is marked now. The last three say which hook, test and platform the
     * measure belongs to, where it belongs to one.
     */
    public static void end(String event, String startMark, String endMark, boolean success, String failure,
                           String hookType, String testName, String platformIndex) {
        Instant end = Instant.now();
        marks.put(endMark, end);
        Instant start = marks.getOrDefault(startMark, end);
        logger.debug("[performance] {} took {} ms, success={}{}{}{}{}", event, Duration.between(start, end).toMillis(), success,
                failure == null ? "" : ", failure=" + failure,
                hookType == null ? "" : ", hook=" + hookType,
                testName == null ? "" : ", test=" + testName,
                platformIndex == null ? "" : ", platform=" + platformIndex);
    }
}
