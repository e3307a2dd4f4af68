package com.browserstack.utils;

import com.browserstack.testOps.TestData;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which test run, and which hook run, is current on each thread, so that what happens on the
 * thread (printed lines, browser sessions) is reported for that test. Threads are keyed by their id.
 */
public class CurrentTestMap {
    private static final Map<Integer, String> testByThread = new ConcurrentHashMap<>();
    private static final Map<Integer, TestData> testDataByThread = new ConcurrentHashMap<>();
    private static final Map<Integer, String> hookByThread = new ConcurrentHashMap<>();

    public static void addToCurrentTestMap(int threadId, String testRunUuid) {
        testByThread.put(threadId, testRunUuid);
    }

    /** Makes the test current on the calling thread and keeps its data with it. */
    public static void addToCurrentTestMapFromThreadId(String testRunUuid, TestData testData) {
        Integer threadId = UtilityMethods.getCurrentThreadId();
        testByThread.put(threadId, testRunUuid);
        testDataByThread.put(threadId, testData);
    }

    /** The uuid of the calling thread's current test run, or null. */
    public static String getTestForCurrentThread() {
        return testByThread.get(UtilityMethods.getCurrentThreadId());
    }

    public static void removeFromCurrentTestMap(int threadId) {
        testByThread.remove(threadId);
        testDataByThread.remove(threadId);
    }

    public static void removeFromCurrentTestMapFromThreadId() {
        removeFromCurrentTestMap(UtilityMethods.getCurrentThreadId());
    }

    public static void addHookToCurrentThread(String hookRunUuid) {
        hookByThread.put(UtilityMethods.getCurrentThreadId(), hookRunUuid);
    }

    /** The uuid of the calling thread's running hook, or null. */
    public static String getHookForCurrentThread() {
        return hookByThread.get(UtilityMethods.getCurrentThreadId());
    }

    public static void removeHookFromCurrentThread() {
        hookByThread.remove(UtilityMethods.getCurrentThreadId());
    }

    /**
     * The name of the test Serenity (4 and later) is running on this thread, read from its step
     * event bus; with no Serenity test running, the name of the test data kept for the thread, or
     * null.
     */
    public static String getSerenity4CurrentTestName() {
        try {
            Class<?> busClass = Class.forName("net.thucydides.core.steps.StepEventBus", false, Thread.currentThread().getContextClassLoader());
            Object bus = busClass.getMethod("getParallelEventBus").invoke(null);
            // Asked for a listener it has none of, the bus prints a stack trace (the parallel
            // Cucumber reporter's buses are the features' ones).
            Object listener = Boolean.TRUE.equals(invoke(bus, "isBaseStepListenerRegistered"))
                    ? busClass.getMethod("getBaseStepListener").invoke(bus) : null;
            Object outcome = listener == null ? null : invoke(listener, "getCurrentTestOutcome");
            Object name = outcome == null ? null : invoke(outcome, "getName");
            if (name != null) {
                return name.toString();
            }
        } catch (Throwable ignored) {
            // Not a Serenity run, or no test started on this thread.
        }
        TestData testData = testDataByThread.get(UtilityMethods.getCurrentThreadId());
        return testData == null ? null : testData.getName();
    }

    private static Object invoke(Object target, String methodName) throws Exception {
        Method method = target.getClass().getMethod(methodName);
        return method.invoke(target);
    }
}
