/*
 * Tracks retry and abort-on-failure state for test orchestration, using options read from
 * `BrowserStackConfig` when the single instance is built. Retry counts are kept per thread id, and
 * overloads without an id use the calling thread. `shouldRetry`, `testPassed` and `testFailed`
 * move a thread's count up or clear it. Failed test names, the abort flag and the abort time are
 * static and shared by the whole class, while the retried and retried-passed totals belong to the
 * instance. `getInstrumentationData` adds these totals to counts found in a device config array
 * and reports them with the options as JSON.
 */
package com.browserstack.utils;

import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestOrchestrationOptions;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testNgListeners.TestNGOrchestrationHandler;

import java.time.Instant;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * This class is a singleton responsible for tracking how many times
 * the currently running test has been retried and pass/fail status of tests
 */
public class TestOrchestrationUtils {
    private static TestOrchestrationUtils instance = null;

    // Stores the retry count per thread, since multiple threads may run tests at the same time.
    private final ConcurrentHashMap<String, Integer> retryCounts;

    // Store total tests retried during test session
    private final AtomicInteger retriedTestsCounter;

    // Record retried tests which have passed
    private final AtomicInteger retriedTestsPassedCounter;

    // Store failed test names
    private static final ConcurrentHashMap.KeySetView<String, Boolean> failedTests;

    // Store whether build has been aborted on failure
    private static Boolean buildAborted;

    // Store build aborted timestamp
    private static String buildAbortedTime;

    private TestOrchestrationOptions options;

    // The handler of the framework that runs; created on first use
    private Object testOrchestrationHandler;

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestOrchestrationUtils.class);
    private final ObjectMapper objectMapper;

    static {
        // Static state is set when the class loads, so failure tracking begins empty and not
        // aborted even before `getInstance` runs.
        failedTests = ConcurrentHashMap.newKeySet();
        buildAborted = false;
        buildAbortedTime = null;
    }

    /**
     * Builds the instance on first call, and that first call also reads the orchestration options.
     */
    public static TestOrchestrationUtils getInstance() {
        if (instance == null) {
            instance = new TestOrchestrationUtils();
        }
        return instance;
    }

    private TestOrchestrationUtils() {

        this.retriedTestsCounter = new AtomicInteger(0);
        this.retriedTestsPassedCounter = new AtomicInteger(0);
        this.retryCounts = new ConcurrentHashMap<>();

        // The options are read once here. Whenever they are null, `shouldRetry`, `isTestRerun` and
        // the report's enabled flags treat both features as off, and `testPassed` and `testFailed`
        // return at once.
        this.options = BrowserStackConfig.getInstance().getTestOrchestrationOptions();
        this.objectMapper = new ObjectMapper();
    }

    /**
     * The orchestration handler of the framework that runs: TestNG's when the TestNG listeners act,
     * else null.
     */
    public Object getTestOrchestrationHandler() {
        if (testOrchestrationHandler == null && BrowserStackConfig.getInstance().enableTestNGListeners()) {
            testOrchestrationHandler = new TestNGOrchestrationHandler();
        }
        return testOrchestrationHandler;
    }

    public void setRetryCount(Integer number) {
        // The key is the thread id as a string, so the threadless overloads and the `String`
        // overloads share the same entries.
        setRetryCount(UtilityMethods.getCurrentThreadId().toString(), number);
    }

    public void setRetryCount(String threadId, Integer number) {
        retryCounts.put(threadId, number);
    }

    public Integer getCurrentTestRetryCount() {
        return getCurrentTestRetryCount(UtilityMethods.getCurrentThreadId().toString());
    }

    public Integer getCurrentTestRetryCount(String threadId) {
        // A thread with no entry counts as 0, so a cleared count and a never-set count look the
        // same.
        return retryCounts.getOrDefault(threadId, 0);
    }

    public void resetRetryCount() {
        resetRetryCount(UtilityMethods.getCurrentThreadId().toString());
    }

    public void resetRetryCount(String threadId) {
        retryCounts.remove(threadId);
    }

    public void incrementRetriedTestsCount() {
        retriedTestsCounter.incrementAndGet();
    }

    public Integer getRetriedTestsCount() {
        return retriedTestsCounter.get();
    }

    public void incrementRetriedTestsPassedCount() {
        retriedTestsPassedCounter.incrementAndGet();
    }

    public Integer getRetriedTestsPassedCount() {
        return retriedTestsPassedCounter.get();
    }

    public Integer getTestFailureCount() {
        return failedTests.size();
    }

    public void recordTestFailure(String testName) {
        // The set would ignore a duplicate anyway; the check keeps the debug line to the first
        // failure of each name. As a result, the failure count counts distinct test names.
        if (!failedTests.contains(testName)) {
            logger.debug("Recording test failure: " + testName);
            failedTests.add(testName);
        }

    }

    public Boolean isTestFailureRecorded(String testName) {
        if (failedTests.contains(testName)) {
            return true;
        }
        return false;
    }

    public void setBuildAbortedOnFailure() {
        buildAborted = true;
        // Only the first abort stamps the time, so later calls keep the original moment.
        if (buildAbortedTime == null) {
            buildAbortedTime = Instant.now().toString();
        }
    }

    public Boolean isBuildAbortedOnFailure() {
        return buildAborted;
    }

    /**
     * Returns true and raises the thread's count while it is below `maxRetries`. With `maxRetries`
     * 2: count 0 adds one to the retried total and becomes 1 (true); count 1 becomes 2 (true);
     * count 2 is not below 2, so the count is cleared and the call returns false.
     */
    public boolean shouldRetry(String threadId) {
        if (this.options == null) {
            return false;
        }

        if (!this.options.retryTestsOnFailureEnabled()) {
            return false;
        }

        Integer currentTestRetryCount = getCurrentTestRetryCount(threadId);
        boolean shouldRetry = currentTestRetryCount < this.options.getMaxRetries();

        logger.debug("shouldRetry: " + shouldRetry);

        if (!shouldRetry) {
            resetRetryCount(threadId);
            return false;
        }

        // Increment retriedTestsCount only for the first time
        if (currentTestRetryCount == 0) {
            incrementRetriedTestsCount();
        }

        setRetryCount(threadId, currentTestRetryCount + 1);
        return true;
    }

    /**
     * A pass counts toward `retriedTestsPassed` only when the thread's count is above 0, that is,
     * when the pass came on a retry; the count is then cleared for the next test.
     */
    public void testPassed(String threadId) {
        if (this.options == null) {
            return;
        }

        if (!this.options.retryTestsOnFailureEnabled()) {
            return;
        }

        if (getCurrentTestRetryCount(threadId) > 0) {
            incrementRetriedTestsPassedCount();
            resetRetryCount(threadId);
        }
    }

    public void testPassed() {
        testPassed(UtilityMethods.getCurrentThreadId().toString());
    }

    /**
     * Unlike `testPassed`, this does not return early when retry is off, so abort-on-failure still
     * works without retries.
     */
    public void testFailed(String threadId, String testName) {
        if (this.options == null) {
            return;
        }

        Integer currentTestRetryCount = getCurrentTestRetryCount(threadId);

        // Increment retriedTestsCount only for first retry session
        if (this.options.retryTestsOnFailureEnabled() && currentTestRetryCount == 1) {
            incrementRetriedTestsCount();
        }
        // A failure is final once retries are off or the count has reached `maxRetries`. Only then
        // is the count cleared and the failure counted toward aborting.
        if (!this.options.retryTestsOnFailureEnabled() || (currentTestRetryCount >= this.options.getMaxRetries())) {
            resetRetryCount(threadId);

            if (this.options.abortBuildOnFailureEnabled()) {
                // Do not record test failures if build is already to be aborted
                if (!isBuildAbortedOnFailure()) {
                    recordTestFailure(testName);
                }

                Integer failureCount = getTestFailureCount();

                // With `maxFailures` 3, the third distinct failed name sets the abort flag. After
                // that, new names are no longer recorded, so the count stays where it was.
                if (failureCount >= this.options.getMaxFailures()) {
                    setBuildAbortedOnFailure();

                    String debugMessage = "Failure count: " + failureCount +
                            " reached allowed max failure count: " + this.options.getMaxFailures() +
                            ". Skipping tests ...";

                    logger.debug(debugMessage);
                }
            }
        }
    }

    public void testFailed(String testName) {
        testFailed(UtilityMethods.getCurrentThreadId().toString(), testName);
    }

    /**
     * True only for the calling thread, and only while retry is on and its count is above 0,
     * meaning the current run is a retry.
     */
    public Boolean isTestRerun() {
        if (this.options == null || !this.options.retryTestsOnFailureEnabled()) {
            return false;
        }
        if (getCurrentTestRetryCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Gives only the two retry totals, under the same keys that `getInstrumentationData` reads
     * back from each device's `testOrchestration` entry.
     */
    public HashMap<String, Integer> getDataToSave() {
        HashMap<String, Integer> dataToSave = new HashMap<>();
        dataToSave.put("testsRetried", getRetriedTestsCount());
        dataToSave.put("retriedTestsPassed", getRetriedTestsPassedCount());
        return dataToSave;
    }

    public JSONObject getInstrumentationData(JSONArray config) {
        logger.trace("getInstrumentationData: invoked");

        Integer testsRetried = getRetriedTestsCount();
        Integer retriedTestsPassed = getRetriedTestsPassedCount();

        // Add count from config data
        try {
            // Each element must be a JSON object whose `testOrchestration` entry holds both counts
            // as `Long`. An element without them throws, which ends the loop but keeps the sums
            // already added. For example, a local count of 1 plus devices with 2 and 3 gives 6.
            if (config != null && !config.isEmpty()) {
                for (Object aDevice : config) {
                    JSONObject device = (JSONObject) aDevice;
                    JSONObject orchestrationData = (JSONObject) device.get("testOrchestration");
                    testsRetried += ((Long) orchestrationData.get("testsRetried")).intValue();
                    retriedTestsPassed += ((Long) orchestrationData.get("retriedTestsPassed")).intValue();

                }
            }
        } catch (Exception e) {
            logger.debug(
                    "Exception in getting testOrchestration instrumentation data: " +
                            UtilityMethods.getStackTraceAsString(e));
        }

        try {
            JSONObject testOrchestration = new JSONObject();
            JSONObject retryTestsOnFailure = new JSONObject();
            JSONObject abortBuildOnFailure = new JSONObject();

            if (this.options == null) {
                retryTestsOnFailure.put("enabled", false);
                abortBuildOnFailure.put("enabled", false);
                testOrchestration.put("retryTestsOnFailure", retryTestsOnFailure);
                testOrchestration.put("abortBuildOnFailure", abortBuildOnFailure);
                return testOrchestration;
            }

            // When retry is on, the options object is converted to JSON through Jackson, and the
            // summed counts are added to it. When retry is off, only its `userConfig` is reported.
            if (this.options.retryTestsOnFailureEnabled()) {
                retryTestsOnFailure = this.objectMapper.convertValue(this.options.getRetryTestsOnFailure(),
                        JSONObject.class);

                retryTestsOnFailure.put("testsRetried", testsRetried);
                retryTestsOnFailure.put("retriedTestsPassed", retriedTestsPassed);
            } else {
                retryTestsOnFailure.put("userConfig", this.options.getRetryTestsOnFailure().getUserConfig());
            }

            retryTestsOnFailure.put("enabled", this.options.retryTestsOnFailureEnabled());

            testOrchestration.put("retryTestsOnFailure", retryTestsOnFailure);

            // `buildCompletedTime` is the time of this call, while `buildAbortedTime` stays null
            // unless an abort happened.
            if (this.options.abortBuildOnFailureEnabled()) {
                abortBuildOnFailure = this.objectMapper.convertValue(this.options.getAbortBuildOnFailure(),
                        JSONObject.class);
                abortBuildOnFailure.put("buildAbortedOnFailure", isBuildAbortedOnFailure());
                abortBuildOnFailure.put("buildAbortedTime", buildAbortedTime);
                abortBuildOnFailure.put("buildCompletedTime", Instant.now().toString());

            } else {
                abortBuildOnFailure.put("userConfig", this.options.getAbortBuildOnFailure().getUserConfig());
            }

            abortBuildOnFailure.put("enabled", this.options.abortBuildOnFailureEnabled());

            testOrchestration.put("abortBuildOnFailure", abortBuildOnFailure);

            return testOrchestration;
        } catch (Exception e) {
            logger.debug(
                    "Exception in collating testOrchestration instrumentation data: " +
                            UtilityMethods.getStackTraceAsString(e));
            // Any error while building the report yields an empty object, not a partial one.
            return new JSONObject();
        }
    }

}
