package com.browserstack.utils;

import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.TestFrameworkState;

import io.cucumber.plugin.event.Result;
import io.cucumber.plugin.event.TestCase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The entries the CLI-mode Cucumber framework keeps on its scenario instances, and the translation
 * of Cucumber's results into the SDK's.
 */
public class CucumberInstanceSupport {

    /**
     * A Cucumber status as the SDK reports it: passed, failed (also ambiguous and undefined steps),
     * skipped (also unused steps) or pending; a missing result is the default test result.
     */
    public static String translateTestCaseStatus(Result result) {
        if (result == null || result.getStatus() == null) {
            return TestFrameworkConstants.DEFAULT_TEST_RESULT;
        }
        switch (result.getStatus()) {
            case PASSED:
                return "passed";
            case FAILED:
            case AMBIGUOUS:
            case UNDEFINED:
                return "failed";
            case SKIPPED:
            case UNUSED:
                return "skipped";
            default:
                return "pending";
        }
    }

    /**
     * The result of a finished hook: a Cucumber result translated, the SDK's own result as it is,
     * anything else (no result) null.
     */
    public static String resolveHookResult(Object result) {
        if (result instanceof Result) {
            return translateTestCaseStatus((Result) result);
        }
        if (result instanceof com.browserstack.testOps.Result) {
            return ((com.browserstack.testOps.Result) result).getResult();
        }
        return null;
    }

    /** The failure reason and type of a failed scenario. */
    public static void putFailureEntries(Map<String, Object> updates, com.browserstack.testOps.Result result) {
        Throwable exception = result.getException();
        String reason = exception != null ? exception.toString() : "failed";
        updates.put(TestFrameworkConstants.KEY_TEST_FAILURE_REASON, reason);
        updates.put(TestFrameworkConstants.KEY_TEST_FAILURE_TYPE,
                reason.contains("AssertionError") ? "AssertionError" : "UnhandledError");
    }

    /**
     * The entries a new scenario instance starts with: framework name and version, a fresh uuid, the
     * default result, the start time, no logs, no started hooks, and the finished hooks given.
     */
    public static Map<String, Object> baseScenarioEntries(String frameworkName, String frameworkVersion, String startedAt,
                                                          HashMap<String, List<HashMap<String, Object>>> hooksFinished) {
        Map<String, Object> entries = new HashMap<>();
        entries.put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, frameworkName);
        entries.put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, frameworkVersion);
        entries.put(TestFrameworkConstants.KEY_TEST_LOGS, new ArrayList<HashMap<String, Object>>());
        entries.put("test_hooks_started", new HashMap<String, List<HashMap<String, Object>>>());
        entries.put("test_hooks_finished", hooksFinished);
        entries.put(TestFrameworkConstants.KEY_TEST_UUID, UUID.randomUUID().toString());
        entries.put(TestFrameworkConstants.KEY_TEST_RESULT, TestFrameworkConstants.DEFAULT_TEST_RESULT);
        entries.put(TestFrameworkConstants.KEY_TEST_STARTED_AT, startedAt);
        return entries;
    }

    /**
     * What identifies a scenario: its name, its feature file's path, its location (the scenario key,
     * relative feature URI and line) and its tags.
     */
    public static Map<String, Object> scenarioIdentityEntries(TestCase testCase, String scenarioKey, CucumberContainer container) {
        Map<String, Object> entries = new HashMap<>();
        entries.put(TestFrameworkConstants.KEY_TEST_NAME, testCase.getName());
        entries.put(TestFrameworkConstants.KEY_TEST_FILE_PATH, container.getFeaturePath());
        entries.put(TestFrameworkConstants.KEY_TEST_LOCATION, scenarioKey);
        entries.put(TestFrameworkConstants.KEY_TEST_TAGS, new ArrayList<>(testCase.getTags()));
        return entries;
    }

    /**
     * Keeps a finished BEFORE_ALL or AFTER_ALL hook for the current thread; other hooks belong to
     * their scenario only and are not kept.
     */
    public static void bufferStaticHook(ConcurrentHashMap<Long, List<Object>> buffer, TestFrameworkState state,
                                        HashMap<String, Object> hookDetails) {
        if (TestFrameworkState.BEFORE_ALL.equals(state) || TestFrameworkState.AFTER_ALL.equals(state)) {
            buffer.computeIfAbsent(Thread.currentThread().getId(), id -> new CopyOnWriteArrayList<>()).add(hookDetails);
        }
    }

    /**
     * The finished hooks a scenario starts with: the BEFORE_ALL hooks kept for the current thread,
     * under BEFORE_ALL; empty when there are none.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, List<HashMap<String, Object>>> hooksFinishedWithBufferedBeforeAll(
            ConcurrentHashMap<Long, List<Object>> buffer) {
        HashMap<String, List<HashMap<String, Object>>> hooksFinished = new HashMap<>();
        List<HashMap<String, Object>> beforeAll = new ArrayList<>();
        for (Object hook : buffer.getOrDefault(Thread.currentThread().getId(), new ArrayList<>())) {
            if (hook instanceof HashMap && TestFrameworkState.BEFORE_ALL.name().equals(((HashMap<String, Object>) hook).get("key"))) {
                beforeAll.add((HashMap<String, Object>) hook);
            }
        }
        if (!beforeAll.isEmpty()) {
            hooksFinished.put(TestFrameworkState.BEFORE_ALL.name(), beforeAll);
        }
        return hooksFinished;
    }

    /** The framework named for Cucumber among the run's frameworks, else the default name. */
    public static String resolveFrameworkName(List<String> frameworks, String defaultName) {
        if (frameworks != null) {
            for (String framework : frameworks) {
                if (framework != null && framework.toLowerCase().contains("cucumber")) {
                    return framework;
                }
            }
        }
        return defaultName;
    }

    /** The version of the first of the names that has one in the version map, else an empty string. */
    public static String resolveFrameworkVersion(Map<String, String> versions, List<String> names) {
        if (versions != null) {
            for (String name : names) {
                String version = name != null ? versions.get(name) : null;
                if (!UtilityMethods.isNullOrEmpty(version)) {
                    return version;
                }
            }
        }
        return "";
    }
}
