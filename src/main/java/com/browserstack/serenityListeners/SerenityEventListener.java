/*
 * Turns Serenity lifecycle callbacks into test-run events: containers built per test id collect
 * timing, result, failure and step data, are serialised by buildTestRunEvent, and are sent to the
 * test-ops service as TestRunStarted and TestRunFinished. The same callbacks also mark the remote
 * Selenium session's name and status, and open and close accessibility scans for sources that are
 * not cucumber. Static maps keyed by test id (story id plus platform index, as the generated
 * snippets build it) hold state across calls, while thread-locals hold the current test id and
 * TestData. The expected order is testStarted, then emitTestRunStarted, then
 * stepStarted/stepFinished pairs with bankDataForTestFinish at any point, then testFinished, which
 * flushes banked data, emits the finish event, runs fallback session marking and clears per-thread
 * state. The get*Patch methods return Java source snippets that read the host listener's fields
 * and call back into these static methods.
 */
package com.browserstack.serenityListeners;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Every member is static, so all callers share one set of maps, and each method catches its own
 * throwables so that a reporting failure never reaches the test.
 */
public class SerenityEventListener {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(SerenityEventListener.class);

    /**
     * Read once when the class loads; methods that use it check for null before reading session
     * flags.
     */
    private static BrowserStackConfig config = BrowserStackConfig.getInstance();
    /**
     * Set only in the static block; it picks which store banked payloads go to and which
     * TestOutcome/DataTable package names the generated snippets use (net.thucydides.model.domain
     * when true, net.thucydides.core.model when false).
     */
    private static Boolean legacySerenity;

    /**
     * Filled by testStarted and emptied by testFinished; since the key is story id plus platform
     * index, scenarios of one story on one platform reuse the same key one after another.
     */
    private static final HashMap<String, SerenityContainer> containersByTestId = new HashMap();
    /**
     * Buffers step maps for a test id that has no container yet; testFinished copies them into the
     * container it builds when testStarted never ran for that id.
     */
    private static final HashMap<String, ArrayList<Map<String, String>>> stepDataByTestId = new HashMap();
    /**
     * Per-thread store for banked payloads used when legacySerenity is false; testStarted clears
     * it, and so does flushBankedData once it has dispatched the payloads.
     */
    private static final ThreadLocal<ArrayList<JSONObject>> bankedDataForThread = ThreadLocal.withInitial(ArrayList::new);
    /**
     * Store used when legacySerenity is true, keyed by test name plus "-" plus platform index, so
     * the key must be the same at banking time and at flush time.
     */
    private static final HashMap<String, ArrayList<JSONObject>> bankedDataByTestKey = new HashMap();

    /**
     * Lookup is exact and case-sensitive: "Broken" gives "failed" and "Undefined" gives "pending",
     * but "passing" in lower case gives null, which testFinished passes on as the container
     * status.
     */
    private static final HashMap<String, String> resultStatusMap = new HashMap<String, String>() {
        {
            put("Unsuccessful", "failed");
            put("Compromised", "failed");
            put("Broken", "failed");
            put("Failing", "failed");
            put("Aborted", "failed");
            put("Skipped", "skipped");
            put("Ignored", "skipped");
            put("Pending", "skipped");
            put("Passing", "passed");
            put("Undefined", "pending");
        }
    };

    static {
        // legacySerenity is true exactly when isOldSerenityCore returns false, which includes the
        // case where version detection threw.
        legacySerenity = isOldSerenityCore() ? false : true;
    }

    private static final ServiceInterface testOpsService = Listener.getInstance();
    
    private static final ThreadLocal<String> currentTestId = new ThreadLocal<>();

    /**
     * A concurrent set, so add() returning true serves as a once-per-container guard for the start
     * event even when threads race.
     */
    private static final java.util.Set<String> testRunStartedUuids =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Session ids that markSessionContext has already handled; markSessionFromTestFinished checks
     * it to avoid marking twice, and this class only ever adds to it.
     */
    private static final java.util.Set<String> markedSessionIds =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Set by a11yScanStart and removed in a11yScanEnd's finally, so each thread carries at most
     * one open accessibility/observability test.
     */
    private static final ThreadLocal<TestData> currentTestData = new ThreadLocal<>();

    /**
     * Prefers the "serenity" entry of the configured framework version map and otherwise reads the
     * serenity-core jar version from the classpath, then returns the result of comparing that
     * version with "3.9.8". When both sources are null it returns false without comparing, and any
     * throwable is logged and also gives false.
     */
    private static Boolean isOldSerenityCore() {
        try {
            String classPath = JavaProperties.getClassPath();
            String serenitySDKVersion = config.getFrameworkVersionMap().get("serenity");

            if ((serenitySDKVersion != null || classPath != null) &&
                    UtilityMethods.isComparableVersionSmall(serenitySDKVersion != null ? serenitySDKVersion : UtilityMethods.getJarVersion(classPath, "serenity-core"), "3.9.8")) {
                // return old implementation
                return true;
            }
            // return new implementation
            return false;
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] Exception in detecting serenity-core version : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
            // return new implementation
            return false;
        }
    }

    /**
     * Returns null before testStarted has run for the id or after testFinished has removed it.
     */
    public static SerenityContainer getCurrentSerenityContainerInstance(String testId) {
        return containersByTestId.get(testId);
    }

    /**
     * Only in test-ops sessions, wraps System.out and System.err in LogReportingAPI streams; the
     * boolean passed is false for the out wrapper and true for the err wrapper, and each wrapper
     * receives the stream that was current when this ran.
     */
    public static void testStoryStarted() {
        try {
            if (config == null || config.isTestOpsSession() == false) {
                return;
            }

            LogReportingAPI obsSOut = new LogReportingAPI(System.out, false);
            System.setOut(obsSOut);

            LogReportingAPI obsSErr = new LogReportingAPI(System.err, true);
            System.setErr(obsSErr);

        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] Exception in patching log stream : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Creates a fresh container with a new UUID for the test id, makes it the thread's current
     * test, resets the step buffer and this thread's banked list, maps the thread to the container
     * UUID, and triggers an upload; any error is only logged.
     */
    public static void testStarted(String testId, String scenario, String storyId, String storyNarrative, String storyPath, ZonedDateTime startTime) {
        try {
            // Searches from the normalised working directory and strips that prefix, so with the
            // working directory at /w/p a match at /w/p/src/f.feature becomes /src/f.feature; when
            // nothing matches, the given storyPath is kept.
            String absStoryPath = UtilityMethods.findFileMatcher(Paths.get(".").toAbsolutePath().normalize().toString(), storyPath);
            if (absStoryPath != null) {
                absStoryPath = absStoryPath.replace(Paths.get(".").toAbsolutePath().normalize().toString(), "");
                storyPath = absStoryPath;
            }

            // The story id becomes the scopes value and the narrative becomes the feature name;
            // the scenario title serves as both scenario name and test name.
            SerenityContainer currentTest = new SerenityContainer(
                    startTime != null ? startTime.toInstant() : null,
                    UUID.randomUUID().toString(),
                    storyId, // scopes
                    storyNarrative, // feature name
                    storyPath,// file path
                    scenario, // scenario name
                    scenario, //name
                    "Scenario" // scope name
            );

            // Replaces whatever container the previous scenario of the same story left under this
            // key.
            containersByTestId.put(testId, currentTest);
            currentTestId.set(testId);
            // Also drops any steps buffered earlier under this key, so only this scenario's steps
            // can collect here.
            stepDataByTestId.put(testId, new ArrayList());
            // Clears this thread's banked payloads so that data banked for an earlier test is not
            // flushed under this test's UUID.
            bankedDataForThread.get().clear();
            // The mapping uses the thread id cast to int; testFinished's finally removes it using
            // the same cast.
            CurrentTestMap.addToCurrentTestMap((int) Thread.currentThread().getId(), currentTest.getUUID());

            TestNgCurrentRemoteWebdriver driver = BrowserStackDriverMap.getCurrentActiveDriver();
            // Trigger upload as soon as testStart happens
            ObservabilityUtilityMethods.sendSync(driver, config);

        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] Exception in populating data for Test Start : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Sends TestRunStarted for the calling thread's current container, and only when that
     * container exists, when observability or accessibility is on, and when build and auth are
     * present.
     */
    public static void emitTestRunStarted(List<String> tags) {
        try {
            String testId = currentTestId.get();
            if (testId == null) return; // no active test context; skip silently
            SerenityContainer currentTest = containersByTestId.get(testId);
            if (currentTest == null) return; // testStarted not yet fired; skip silently
            if (config == null) return;
            boolean observabilityActive = config.isTestOpsSession() || com.browserstack.utils.AccessibilityUtilityMethods.isAccessibilityAutomationSession(config);
            if (!observabilityActive || !com.browserstack.testOps.Config.getInstance().isBuildAndAuthPresent()) return;
            JSONObject data = buildTestRunEvent(currentTest, "TestRunStarted");
            Object tr = data.get("test_run");
            // Each tag is reduced to plain tag text: "@smoke" becomes "smoke", which gains "tag:"
            // and ends as "smoke"; "@tag:x" becomes "x"; "@owner:bob" has a colon but no "tag:",
            // so it is dropped.
            if (tr instanceof JSONObject && tags != null) {
                JSONObject testRun = (JSONObject) tr;
                List<String> cleaned = new ArrayList<>();
                for (String t : tags) {
                    if (t == null) continue;
                    String s = t.startsWith("@") ? t.substring(1) : t;
                    if (s.indexOf(':') < 0) s = "tag:" + s;
                    if (s.contains("tag:")) cleaned.add(s.replace("tag:", ""));
                }
                // Replaces the container tags that buildTestRunEvent put in; when tags is null,
                // those container tags stay.
                testRun.put("tags", cleaned);
            }
            // A repeated call for the same container sends nothing; if the send throws, the UUID
            // is taken out again so a later call can retry, and the rethrow reaches the outer
            // catch, which logs it.
            if (testRunStartedUuids.add(currentTest.getUUID())) {
                try {
                    testOpsService.testStarted(data);
                } catch (Throwable e) {
                    testRunStartedUuids.remove(currentTest.getUUID());
                    throw e;
                }
            }
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] Exception in populating data for Test Start event : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * True only when the given string is one of the container UUIDs whose start event went out;
     * null gives false.
     */
    @SuppressWarnings("unused")
    static boolean isTestRunStarted(String testId) {
        return testId != null && testRunStartedUuids.contains(testId);
    }

    @SuppressWarnings("unused")
    static String getCurrentFeatureName() {
        String testId = currentTestId.get();
        if (testId == null) return null;
        SerenityContainer container = containersByTestId.get(testId);
        if (container == null) return null;
        if (!testRunStartedUuids.contains(container.getUUID())) return null;
        return container.getFeatureName();
    }

    /**
     * Used for sources that are not cucumber: it opens a TestData record for the thread when
     * either accessibility or observability with build/auth is active, and starts a scan only for
     * accessibility sessions.
     */
    public static void a11yScanStart(String scenarioName, List<String> a11yTagsRaw) {
        try {
            if (config == null) return;
            boolean accessibility = com.browserstack.utils.AccessibilityUtilityMethods.isAccessibilityAutomationSession(config);
            boolean observability = config.isTestOpsSession() && com.browserstack.testOps.Config.getInstance().isBuildAndAuthPresent();
            if (!accessibility && !observability) return;
            ArrayList<String> stripped = new ArrayList<>();
            if (a11yTagsRaw != null) {
                for (String t : a11yTagsRaw) {
                    if (t == null) continue;
                    String s = t;
                    int idx = t.indexOf(':');
                    // Keeps the text after the first colon when something follows it:
                    // "feature:Login" gives "Login", "a:b:c" gives "b:c", and "smoke:" and "smoke"
                    // stay as they are.
                    if (idx >= 0 && idx < s.length() - 1) {
                        s = s.substring(idx + 1);
                    }
                    stripped.add(s);
                }
            }
            // TestData gets a name, a new UUID, a start time and the tags; the value returned by
            // the chained setters is cast back to TestData.
            TestData atm = (TestData) new TestData()
                    .setName(scenarioName)
                    .setUuid()
                    .setStartedAt()
                    .setFramework("serenity")
                    .setTags(stripped);
            currentTestData.set(atm);
            // Registers the record for the calling thread so that other code can find the active
            // TestData by thread.
            CurrentTestMap.addToCurrentTestMapFromThreadId(atm.getOrSetUuid(), atm);
            if (accessibility) {
                LOGGER.debug("Serenity accessibility scan start for test: {}", scenarioName);
                com.browserstack.utils.AccessibilityUtilityMethods.onAccessibilityScanStart(null, config, atm, null);
            }
        } catch (Throwable e) {
            LOGGER.debug("Serenity accessibility scan start skipped: " + e);
        }
    }

    /**
     * Does nothing when the thread has no open TestData; otherwise it ends the accessibility scan,
     * and then in finally reports the test as finished to observability and clears the thread's
     * state, even if the scan end threw.
     */
    public static void a11yScanEnd(Object driverObj, String outcome, String scenarioName, String featureName) {
        TestData data = currentTestData.get();
        if (data == null) return;
        try {
            if (config != null
                    && com.browserstack.utils.AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
                LOGGER.debug("Serenity accessibility scan end for test: {}", data.getName());
                RemoteWebDriver driver = SeleniumMethodUtils.castToRemoteDriver(driverObj);
                com.browserstack.utils.AccessibilityUtilityMethods.onAccessibilityScanEnd(driver, config, data, null);
            }
        } catch (Throwable e) {
            LOGGER.debug("Serenity accessibility scan end skipped: " + e);
        } finally {
            try {
                if (config != null && config.isTestOpsSession() && com.browserstack.testOps.Config.getInstance().isBuildAndAuthPresent()) {
                    // A scenario name fills in the record's name only when that name is empty.
                    if (!UtilityMethods.isNullOrEmpty(scenarioName) && UtilityMethods.isNullOrEmpty(data.getName())) {
                        data.setName(scenarioName);
                    }
                    if (!UtilityMethods.isNullOrEmpty(featureName)) {
                        data.setScope(new ArrayList<>(Arrays.asList(featureName)));
                    }
                    data.setFinishedAt();
                    // A null outcome is treated as "", which falls through to passed; matching
                    // ignores case, so "FAILING" gives failed, while "Undefined" gives passed here
                    // although resultStatusMap maps it to pending.
                    String statusLower = outcome == null ? "" : outcome;
                    data.stop(statusLower.equalsIgnoreCase("failing") || statusLower.equalsIgnoreCase("compromised")
                            || statusLower.equalsIgnoreCase("broken") || statusLower.equalsIgnoreCase("aborted")
                            || statusLower.equalsIgnoreCase("unsuccessful")
                            ? new com.browserstack.testOps.Result("failed", null, new ArrayList<>())
                            : statusLower.equalsIgnoreCase("skipped") || statusLower.equalsIgnoreCase("ignored")
                            || statusLower.equalsIgnoreCase("pending")
                            ? com.browserstack.testOps.Result.skipped()
                            : com.browserstack.testOps.Result.passed());
                    LOGGER.debug("Serenity observability testFinished for test: {} result: {}", data.getName(), data.getResultStatus());
                    testOpsService.testFinished(data);
                }
            } catch (Throwable e) {
                LOGGER.debug("Serenity observability testFinished failed: " + e);
            } finally {
                // Runs whatever happened before it, so the next test on this thread cannot pick up
                // this record.
                currentTestData.remove();
                try {
                    CurrentTestMap.removeFromCurrentTestMapFromThreadId();
                } catch (Throwable e2) {
                    LOGGER.debug("Serenity a11y cleanup: removeFromCurrentTestMap failed: " + e2);
                }
            }
        }
    }

    /**
     * Main session-marking path: a "Test outcome unavailable" outcome only records the driver's
     * session id for later lookup. Any other outcome names the session "testName - outcome" and
     * sets its status, using the live driver first and a stored session id over REST second. A
     * null outcome or result throws and ends in the outer catch, which logs it.
     */
    public static void markSessionContext(String outcome, String testName, String result, String errMess, Object driverObj) {
        try {
            String serenity4CurrentThreadDriver = null;

            LOGGER.debug("Updating session name : " + testName + " - " + outcome + ":" + SeleniumMethodUtils.castToRemoteDriver(driverObj));
            if(outcome.equalsIgnoreCase("Test outcome unavailable")) {
                if (SeleniumMethodUtils.castToRemoteDriver(driverObj) != null) {
                    LOGGER.debug("Adding driver for thread id " + UtilityMethods.getCurrentThreadId());
                    try {
                        ObservabilitySeleniumUtilityMethods.addToSerenityDriver4DriverId(SeleniumMethodUtils.castToRemoteDriver(driverObj).getSessionId().toString());
                    } catch (Throwable e) {
                        LOGGER.debug("Error in getting id: " + e);
                    }
                }
                return;
            }
            else {
                // The stored session id is looked up only when driverObj cannot be cast to a
                // RemoteWebDriver.
                if (SeleniumMethodUtils.castToRemoteDriver(driverObj) == null) {
                    LOGGER.debug("Getting driver for thread id " + UtilityMethods.getCurrentThreadId());
                    serenity4CurrentThreadDriver = ObservabilitySeleniumUtilityMethods.getSerenity4DriverId();
                }

                LOGGER.debug("Updating session name : " + testName + " - " + outcome + ":" + SeleniumMethodUtils.castToRemoteDriver(driverObj) + " : " + serenity4CurrentThreadDriver);

                if (SeleniumMethodUtils.isDriverAlive(SeleniumMethodUtils.castToRemoteDriver(driverObj))) {
                    SeleniumMethodUtils.markSessionName(testName + " - " + outcome, SeleniumMethodUtils.castToRemoteDriver(driverObj));
                } else if (serenity4CurrentThreadDriver != null) {
                    SeleniumMethodUtils.markSessionNameRestApi(serenity4CurrentThreadDriver, testName + " - " + outcome);
                } else {
                    LOGGER.debug("Serenity session marking: no live driver and no sessionId resolved; session name not marked");
                }

                LOGGER.debug("Updating session status : " + result + " : " + SeleniumMethodUtils.castToRemoteDriver(driverObj));

                // "passing" (any case) marks passed with an empty reason, and failing,
                // compromised, broken or aborted mark failed with errMess; anything else, such as
                // "Unsuccessful", leaves the status as it is.
                if (result.equalsIgnoreCase("passing")) {
                    if (SeleniumMethodUtils.isDriverAlive(SeleniumMethodUtils.castToRemoteDriver(driverObj))) {
                        SeleniumMethodUtils.markSessionStatus("passed", "", SeleniumMethodUtils.castToRemoteDriver(driverObj));
                    } else if (serenity4CurrentThreadDriver != null) {
                        SeleniumMethodUtils.markSessionStatusRestApi(serenity4CurrentThreadDriver, "", "passed");
                    } else {
                        LOGGER.debug("Serenity session marking: no live driver and no sessionId resolved; 'passed' status not marked");
                    }
                } else if (result.equalsIgnoreCase("failing") || result.equalsIgnoreCase("compromised") || result.equalsIgnoreCase("broken") || result.equalsIgnoreCase("aborted")) {
                    if (SeleniumMethodUtils.isDriverAlive(SeleniumMethodUtils.castToRemoteDriver(driverObj))) {
                        SeleniumMethodUtils.markSessionStatus("failed", errMess, SeleniumMethodUtils.castToRemoteDriver(driverObj));
                    } else if (serenity4CurrentThreadDriver != null) {
                        SeleniumMethodUtils.markSessionStatusRestApi(serenity4CurrentThreadDriver, errMess, "failed");
                    } else {
                        LOGGER.debug("Serenity session marking: no live driver and no sessionId resolved; 'failed' status not marked");
                    }
                } else {
                    LOGGER.debug("Serenity session marking: status '" + result + "' is not pass/fail; status not marked");
                }
            }

            try {
                // The recorded id is the stored session id when one was looked up, and otherwise
                // the driver's own id; it is recorded even when the result was not pass or fail,
                // so the fallback also leaves that session alone.
                String markedId = serenity4CurrentThreadDriver;
                if (markedId == null) {
                    RemoteWebDriver markedDriver = SeleniumMethodUtils.castToRemoteDriver(driverObj);
                    if (markedDriver != null && markedDriver.getSessionId() != null) {
                        markedId = markedDriver.getSessionId().toString();
                    }
                }
                if (markedId != null) {
                    markedSessionIds.add(markedId);
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable e) {
            LOGGER.error("Error in setting test context " + e);
        }
    }

    /**
     * Fallback marking that runs from testFinished. It maps the result to a status, looks for a
     * driver in the argument, then the thread's driver, then the static cucumber driver, and looks
     * for a session id from that driver or the stored one. It returns early when nothing resolves
     * or when the primary path already marked the session, and it wraps each marking call on its
     * own so that one failure does not stop the others.
     */
    public static void markSessionFromTestFinished(String outcome, String testName, String result, String errMess, TestNgCurrentRemoteWebdriver resolvedWebdriver) {
        try {
            if (config == null) return;
            if (outcome == null) outcome = "";
            if (testName == null) testName = "";
            if (errMess == null) errMess = "";

            // An exact map hit wins, so "Passing" gives passed, but "Skipped" and "Pending" also
            // give "skipped" and go on to marking. Without a hit, "passing", "failing" and similar
            // words in any case are matched; anything else, such as "ignored" in lower case, stays
            // null.
            String resultNormalized = result == null ? null : resultStatusMap.get(result);
            if (resultNormalized == null && result != null) {
                if (result.equalsIgnoreCase("passing")) {
                    resultNormalized = "passed";
                } else if (result.equalsIgnoreCase("failing") || result.equalsIgnoreCase("compromised") || result.equalsIgnoreCase("broken") || result.equalsIgnoreCase("aborted")) {
                    resultNormalized = "failed";
                }
            }
            if (resultNormalized == null) {
                LOGGER.debug("Serenity testFinished marking: status '{}' is not pass/fail (skip/pending/ignored); not marking", result);
                return;
            }

            // Falls through the driver sources in order, and each lookup's exception is swallowed
            // so that the next source is still tried.
            TestNgCurrentRemoteWebdriver webdriverToUse = resolvedWebdriver;
            if (webdriverToUse == null) {
                try { webdriverToUse = BrowserStackDriverMap.getTestNGCurrentThreadDriver(); } catch (Throwable ignored) {}
            }
            if (webdriverToUse == null) {
                try { webdriverToUse = BrowserStackDriverMap.getTestNGCucumberCurrentThreadStaticDriver(); } catch (Throwable ignored) {}
            }
            RemoteWebDriver remoteDriver = null;
            String sessionId = null;
            if (webdriverToUse != null) {
                try { remoteDriver = webdriverToUse.getRemoteWebDriver(); } catch (Throwable ignored) {}
                try { sessionId = webdriverToUse.getSessionId(); } catch (Throwable ignored) {}
            }
            // The session id stored by markSessionContext is used only when the resolved driver
            // gave none.
            if (sessionId == null) {
                try { sessionId = ObservabilitySeleniumUtilityMethods.getSerenity4DriverId(); } catch (Throwable ignored) {}
            }
            if (remoteDriver == null && sessionId == null) {
                LOGGER.debug("Serenity testFinished marking: no driver and no sessionId resolved from any source; leaving session unmarked (status={})", resultNormalized);
                return;
            }
            // The check needs a session id; with only a driver and no id, marking goes ahead.
            if (sessionId != null && markedSessionIds.contains(sessionId)) {
                LOGGER.debug("Serenity testFinished marking: session {} already marked by primary path; skipping fallback", sessionId);
                return;
            }

            boolean driverAlive = false;
            try { driverAlive = SeleniumMethodUtils.isDriverAlive(SeleniumMethodUtils.castToRemoteDriver(remoteDriver)); } catch (Throwable ignored) {}

            String sessionName = testName + " - " + outcome;
            // A failure reason is sent only with status failed; every other status sends "".
            String failureReason = "failed".equals(resultNormalized) ? errMess : "";

            if (driverAlive) {
                try { SeleniumMethodUtils.markSessionName(sessionName, SeleniumMethodUtils.castToRemoteDriver(remoteDriver)); } catch (Throwable t) { LOGGER.debug("Serenity testFinished marking: live-driver markSessionName failed: " + t); }
                try { SeleniumMethodUtils.markSessionStatus(resultNormalized, failureReason, SeleniumMethodUtils.castToRemoteDriver(remoteDriver)); } catch (Throwable t) { LOGGER.debug("Serenity testFinished marking: live-driver markSessionStatus failed: " + t); }
            } else {
                LOGGER.debug("Serenity testFinished marking: driver not alive; marking via REST API (sessionId={})", sessionId);
            }

            // REST marking runs whenever a session id is known, even after live-driver marking, so
            // a live session with an id gets both sets of calls.
            if (sessionId != null) {
                try { SeleniumMethodUtils.markSessionNameRestApi(sessionId, sessionName); } catch (Throwable t) { LOGGER.debug("Serenity testFinished marking: REST markSessionName failed for sessionId=" + sessionId + ": " + t); }
                try { SeleniumMethodUtils.markSessionStatusRestApi(sessionId, failureReason, resultNormalized); } catch (Throwable t) { LOGGER.debug("Serenity testFinished marking: REST markSessionStatus failed for sessionId=" + sessionId + ": " + t); }
            } else {
                LOGGER.debug("Serenity testFinished marking: no sessionId resolved; cannot mark via REST API");
            }
            LOGGER.debug("Serenity testFinished marking: sessionId={} status={} driverAlive={} resolvedDriver={}", sessionId, resultNormalized, driverAlive, webdriverToUse != null);
        } catch (Throwable e) {
            LOGGER.debug("Serenity testFinished marking failed: " + e);
        }
    }

    /**
     * Completes the test for its id. It updates the container from testStarted, or builds one with
     * the given duration and the buffered steps, then sends TestRunFinished when reporting is
     * active, flushes banked data and removes the container. The finally block always runs
     * fallback marking and clears the thread id, the start guard and the thread-to-test mapping,
     * each in its own try.
     */
    public static void testFinished(String testId, String scenario, String result, String storyId, String storyNarrative, String storyPath,
                                    String errorMessage, String errorName, StackTraceElement[] stackTrace,
                                    String startTime, Long duration, List<String> tags, Map<String, String> examples,
                                    ZonedDateTime finishTime) {

        SerenityContainer currentTest = null;

        try {
            currentTest = containersByTestId.get(testId);
            if(currentTest != null) {
                // The status is the exact-match value from resultStatusMap, so an adjective
                // missing from the map sets a null status; in this path the duration argument is
                // null.
                currentTest.update(
                        errorMessage, errorName, stackTrace, resultStatusMap.get(result), startTime, null, tags, examples, finishTime != null ? finishTime.toInstant() : null
                );
            }
            else {
                String absStoryPath = UtilityMethods.findFileMatcher(Paths.get(".").toAbsolutePath().normalize().toString(), storyPath);
                if (absStoryPath != null) {
                    absStoryPath = absStoryPath.replace(Paths.get(".").toAbsolutePath().normalize().toString(), "");
                    storyPath = absStoryPath;
                }

                containersByTestId.put(testId, currentTest);
                // This container has no start instant, so its timing comes from the startTime and
                // duration passed to update below.
                currentTest = new SerenityContainer(null,
                        UUID.randomUUID().toString(),
                        storyId, // scopes
                        storyNarrative, // feature name
                        storyPath,// file path
                        scenario, // scenario name
                        scenario, // name
                        "Scenario"// scope name
                );
                currentTest.update(
                        errorMessage, errorName, stackTrace, resultStatusMap.get(result), startTime, duration, tags, examples, finishTime != null ? finishTime.toInstant() : null
                );

                // Copies the steps that stepStarted and stepFinished buffered while no container
                // existed for this id.
                ArrayList<Map<String, String>> stepDataArray = stepDataByTestId.get(testId);
                if(stepDataArray != null) {
                    for(Map<String, String> stepData: stepDataArray) {
                        currentTest.addStepData(stepData);
                    }
                }
            }

            if(config != null
                    && (config.isTestOpsSession() || com.browserstack.utils.AccessibilityUtilityMethods.isAccessibilityAutomationSession(config))
                    && com.browserstack.testOps.Config.getInstance().isBuildAndAuthPresent()) {
                // Built before clearTestLevelCustomMetadata below, so this test's custom metadata
                // is still present when the event copies it.
                JSONObject data = buildTestRunEvent(currentTest, "TestRunFinished");
                testOpsService.testFinished(data);
            }

            // Per-test custom_metadata isolation.
            // Reset the test-level metadata map so the next test in the same ThreadLocal starts clean.
            try {
                // Cleared after the finish event so that the next test on this thread starts with
                // no test-level metadata.
                com.browserstack.v2.utils.CustomTagManager.clearTestLevelCustomMetadata();
            } catch (Throwable t) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] [SDK-6445] Skipped Serenity custom_metadata reset : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
            }

            // Attaches this container's UUID to every banked log or screenshot before dispatching
            // them, and must run before the container is removed.
            flushBankedData(currentTest);

            containersByTestId.remove(testId);
            // Leaves an empty buffer in place so that stepStarted and stepFinished for this id
            // find a list instead of null.
            stepDataByTestId.put(testId, new ArrayList());

            TestNgCurrentRemoteWebdriver driver = BrowserStackDriverMap.getCurrentActiveDriver();
            // Trigger upload as soon as testFinished happened
            ObservabilityUtilityMethods.sendSync(driver, config);

        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] Exception in populating data for Test Finish : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        } finally {
            try {
                TestNgCurrentRemoteWebdriver fallbackDriver = null;
                try { fallbackDriver = BrowserStackDriverMap.getCurrentActiveDriver(); } catch (Throwable ignored) {}
                // The arguments are passed in an unusual order: the scenario goes in as the
                // outcome and the story id as the test name, so the fallback names the session
                // "storyId - scenario".
                markSessionFromTestFinished(scenario, storyId, result, errorMessage, fallbackDriver);
            } catch (Throwable t) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] Serenity testFinished marking fallback failed : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
            }
            try {
                currentTestId.remove();
            } catch (Throwable t) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] Serenity testFinished cleanup (currentUniqueTestId) failed : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
            }
            try {
                if (currentTest != null) {
                    // Lets a later container with its own UUID send its start event; it has no
                    // effect when no container was found or built.
                    testRunStartedUuids.remove(currentTest.getUUID());
                }
            } catch (Throwable t) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] Serenity testFinished cleanup (testRunStartedUuids) failed : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
            }
            try {
                CurrentTestMap.removeFromCurrentTestMap((int) Thread.currentThread().getId());
            } catch (Throwable t) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] Serenity testFinished cleanup (CurrentTestMap) failed : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
            }
        }

    }

    /**
     * Records a step as pending, with a fresh id and a start time. Descriptions containing "({"
     * are ignored, and so is any step whose first word is not a known step keyword; a null
     * description throws and is logged.
     */
    public static void stepStarted(String testId, String stepDescription, ZonedDateTime startTime) {
        try {
            if(stepDescription.contains("({")) return;

            SerenityContainer currentTest = containersByTestId.get(testId);

            Map<String, String> stepData = new HashMap();
            stepData.put("id", UUID.randomUUID().toString());
            stepData.put("keyword", stepDescription.split(" ")[0]);

            if(!Arrays.asList(Constants.CUCUMBER_JAVA_STEP_KEYWORDS).contains(stepData.get("keyword"))) {
                return;
            }

            // Every occurrence of the keyword followed by a space is removed: "Given a user Bob"
            // gives text "a user Bob", and "And x And y" gives "x y".
            stepData.put("text", stepDescription.replace(stepData.get("keyword") + " ", ""));
            // Without a start time the current instant is used, which keeps started_at parseable
            // for the duration computed in stepFinished.
            stepData.put("started_at", startTime != null ? startTime.toInstant().toString() : Instant.now().toString());
            stepData.put("finished_at", null);
            stepData.put("duration", null);
            stepData.put("result", "pending");

            // The step goes into the container when one exists; otherwise it is buffered under the
            // test id, and the list is created if needed.
            if(currentTest != null) {
                currentTest.addStepData(stepData);
            }

            else {
                if(stepDataByTestId.get(testId) == null) {
                    stepDataByTestId.put(testId, new ArrayList<Map<String, String>>());
                }
                stepDataByTestId.get(testId).add(stepData);
            }

        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] Exception in populating data for Step Start : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Builds the finishing half of a step, with result failed, skipped or passed, and either hands
     * it to the container or merges it into the matching buffered step. In the buffered case the
     * step is matched by keyword plus text.
     */
    public static void stepFinished(String testId, String stepDescription, Throwable failure, String message, boolean isPending, boolean isSkipped, ZonedDateTime finishTime) {
        try {
            if(stepDescription.contains("({")) return;

            SerenityContainer currentTest = containersByTestId.get(testId);

            Map<String, String> stepData = new HashMap();
            stepData.put("keyword", stepDescription.split(" ")[0]);

            if(!Arrays.asList(Constants.CUCUMBER_JAVA_STEP_KEYWORDS).contains(stepData.get("keyword"))) {
                return;
            }

            stepData.put("text", stepDescription.replace(stepData.get("keyword") + " ", ""));
            stepData.put("finished_at", finishTime != null ? finishTime.toInstant().toString() : Instant.now().toString());

            if(failure != null) {
                // The reason is the throwable's toString, and failure_type is "AssertionError"
                // only when that string contains the word, otherwise "UnhandledError".
                stepData.put("failure_reason", failure.toString() != null ? failure.toString() : failure.getMessage().replaceAll("\n", " "));
                stepData.put("failure_type", failure.toString().indexOf("AssertionError") != -1 ? "AssertionError" : "UnhandledError");
                stepData.put("result","failed");
            }
            else if(isPending || isSkipped) {
                stepData.put("result","skipped");
                if(message != null) {
                    stepData.put("failure_reason", message);
                }
            }
            else {
                stepData.put("result", "passed");
            }

            if(currentTest != null) {
                currentTest.updateStepData(stepData);
            } else {
                ArrayList<Map<String, String>> stepDataArray = stepDataByTestId.get(testId);

                // find the latest pending step which matches this finished one before putting the step data
                for(int j=stepDataArray.size() - 1;j>=0;j--) {
                    Map<String, String> currentStepData = stepDataArray.get(j);
                    String currentStepName = currentStepData.get("keyword") + currentStepData.get("text");
                    String finishedStepName = stepData.get("keyword") + stepData.get("text");
                    if(currentStepName.equals(finishedStepName) && currentStepData.get("finished_at") == null && currentStepData.get("result").equals("pending")) {
                        for(String key: stepData.keySet()) {
                            currentStepData.put(key, stepData.get(key));
                        }
                        currentStepData.put("duration", Duration.between(Instant.parse(currentStepData.get("started_at")), Instant.parse(currentStepData.get("finished_at"))).toMillis() + "");
                        stepDataArray.set(j, currentStepData);
                        stepDataByTestId.put(testId, stepDataArray);
                        return;
                    }
                }
            }

        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] Exception in populating data for Step Finish : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }

    }

    /**
     * Holds a log or screenshot payload until the test finishes, because the test-run UUID is
     * attached only when flushBankedData runs.
     */
    public static void bankDataForTestFinish(JSONObject data) {
        if(!legacySerenity) {
            bankedDataForThread.get().add(data);
            return;
        }
        // The key is the current test name, "-" and the platform index, for example "Login
        // works-0"; flushBankedData rebuilds it from the container's scenario name.
        String key = CurrentTestMap.getSerenity4CurrentTestName() + "-" + UtilityMethods.getRunningPlatformIndex();

        if(bankedDataByTestKey.get(key) == null) {
            bankedDataByTestKey.put(key, new ArrayList());
        }
        ArrayList<JSONObject> currentDataForThread = bankedDataByTestKey.get(key);
        currentDataForThread.add(data);
        bankedDataByTestKey.put(key, currentDataForThread);
    }

    /**
     * Sends each banked payload with its first log stamped with the container UUID:
     * "Screenshot:LogCreated" goes out wrapped in a JSONArray, "LogReportingAPI:LogCreated" as an
     * object, and any other kind is not sent. The store is reset afterwards.
     */
    private static void flushBankedData(SerenityContainer currentTest) {
        String uuid = currentTest.getUUID();
        String key = null;
        ArrayList<JSONObject> currentDataForThread = null;
        if(legacySerenity) {
            // When the scenario name differs from the name used at banking time, nothing is found
            // and the method returns without sending anything.
            key = currentTest.getScenarioName() + "-" + UtilityMethods.getRunningPlatformIndex();
            currentDataForThread = bankedDataByTestKey.get(key);
        }
        else {
            currentDataForThread = bankedDataForThread.get();
        }
        if(currentDataForThread == null) {
            return;
        }
        for(int i=0;i<currentDataForThread.size();i++) {
            JSONObject currentData = (JSONObject) currentDataForThread.get(i);
            try {
                JSONObject data = new JSONObject((Map) currentData.get("data"));
                ArrayList<JSONObject> logs = (ArrayList<JSONObject>) data.get("logs");
                // Only the first log of each payload is kept; further entries are dropped and
                // payloads with no logs are skipped.
                if(logs.size() > 0) {
                    JSONObject log = logs.get(0);
                    log.put("test_run_uuid", uuid);
                    logs.clear();
                    logs.add(log);
                    data.put("logs", logs);
                    // data pending can contain screenshot or log created
                    if(currentData.get("requestKind").toString().equals("Screenshot:LogCreated")) {
                        JSONArray dataArray = new JSONArray();
                        dataArray.add(data);
                        String jsonString = dataArray.toJSONString();
                        testOpsService.onScreenshot(dataArray);
                    }
                    else if(currentData.get("requestKind").toString().equals("LogReportingAPI:LogCreated")) {
                        String jsonString = data.toJSONString();
                        testOpsService.logCreated(data);
                    }
                }
            } catch(Throwable e) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] Exception in batching banked data : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
            }
        }

        // The legacy key gets a fresh list, while the per-thread list is cleared where it is.
        if(legacySerenity) {
            bankedDataByTestKey.put(key, new ArrayList());
        }
        else {
            bankedDataForThread.get().clear();
        }
    }

    /**
     * Builds the envelope {event_type, test_run} from the container. Test markers 0, 1 and 2
     * supply started_at, finished_at and duration_in_ms. Failure fields are added for any event
     * name containing "Finished", and the code body only for "TestRunFinished". If anything
     * throws, the envelope is returned without test_run.
     */
    private static JSONObject buildTestRunEvent(SerenityContainer testContainer, String eventType) {
        JSONObject data = new JSONObject();
        try {
            data.put("event_type", eventType);
            JSONObject testRun = new JSONObject();
            testRun.put("framework", "Serenity");
            testRun.put("uuid", testContainer.getUUID());
            testRun.put("name", testContainer.getName());
            // Scope is set to the test name, the same value as name, while scopes holds the
            // feature name as a one-element list.
            testRun.put("scope", testContainer.getName());
            testRun.put("scopes", Arrays.asList(testContainer.getFeatureName()));

            testRun.put("file_name", testContainer.getFileParams().get("file_name"));
            testRun.put("location", testContainer.getFileParams().get("location"));
            testRun.put("vc_filepath", testContainer.getFileParams().get("vc_filepath"));

            testRun.put("result", testContainer.getStatus());

            testRun.put("started_at", testContainer.getTestMarkers().get(0));
            testRun.put("finished_at", testContainer.getTestMarkers().get(1));
            testRun.put("duration_in_ms", testContainer.getTestMarkers().get(2));

            testRun.put("tags", testContainer.getTags());
            testRun.put("meta", testContainer.getMeta());

            if(eventType.contains("Finished")) {
                testRun.put("failure", testContainer.getFailureParams().get("failure"));
                testRun.put("failure_reason", testContainer.getFailureParams().get("failure_reason"));
                testRun.put("failure_type", testContainer.getFailureParams().get("failure_type"));
            }

            if(eventType.equalsIgnoreCase("TestRunFinished")) {
                JSONObject bodyData = new JSONObject();
                bodyData.put("lang", "java");
                bodyData.put("code", testContainer.getCode());
                testRun.put("body", bodyData);
            }
            // This key is built the same way as the banking key, and it is passed to the
            // integrations lookup only when legacySerenity is true.
            String key = CurrentTestMap.getSerenity4CurrentTestName() + "-" + UtilityMethods.getRunningPlatformIndex();
            testRun.put("integrations", ObservabilitySeleniumUtilityMethods.getIntegrationsData(null, legacySerenity ? key : null));

            // Per-test custom_metadata isolation.
            try {
                java.util.Map<String, Object> meta = com.browserstack.v2.utils.CustomTagManager.getTestLevelCustomMetadata();
                if (meta != null && !meta.isEmpty()) {
                    // A deep copy is stored so that clearing the metadata in testFinished does not
                    // change an event that has already been built.
                    testRun.put("custom_metadata", com.browserstack.v2.utils.CustomTagManager.deepCopyMetadata(meta));
                }
            } catch (Throwable t) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] [SDK-6445] Skipped Serenity custom_metadata : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
            }

            data.put("test_run", testRun);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] EXCEPTION IN DATA POPULATION : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
        return data;
    }

    /**
     * Returns Java source to be placed in the host listener; it refers to this.testSource,
     * this.storyUnderTest and testName, so it only compiles where these exist. For cucumber
     * sources it calls testStarted, with the story id plus platform index as test id, or with ""
     * and no index when there is no story. shouldIncludeTime picks between a startTime variable
     * and the literal null.
     */
    public static String getTestStartedPatch(Boolean shouldIncludeTime) {
        StringBuilder patch = new StringBuilder();
        patch.append("try {\n");
        patch.append("    if(this.testSource != null && this.testSource.equalsIgnoreCase(\"cucumber\")) {\n");
        patch.append("        com.browserstack.serenityListeners.SerenityEventListener.testStarted(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), testName, this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getNarrative(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getPath(), " + (shouldIncludeTime ? "startTime" : "null") + ");\n");
        patch.append("    }\n");
        patch.append("} catch (java.lang.Throwable e) {\n");
        patch.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        patch.append("}\n");
        return patch.toString();
    }

    /**
     * Used only for sources that are null or not cucumber, so it does not overlap with the
     * cucumber path of getTestStartedPatch.
     */
    public static String getA11yScanStartAfterPatch() {
        // Builds code that reads the current test outcome's tags and passes them,
        // with the test name, to SerenityEventListener.a11yScanStart for non-cucumber sources.
        StringBuilder patch = new StringBuilder();
        patch.append("try {\n");
        patch.append("    if(this.testSource == null || !this.testSource.equalsIgnoreCase(\"cucumber\")) {\n");
        // Generic parameters appear only inside comments, so the generated code uses raw types.
        patch.append("        java.util.ArrayList/*<java.lang.String>*/ a11yTags = new java.util.ArrayList/*<java.lang.String>*/();\n");
        // The TestOutcome package name in the snippet follows legacySerenity.
        if (legacySerenity) {
            patch.append("        net.thucydides.model.domain.TestOutcome a11yOutcome = this.getBaseStepListener() == null ? null : this.getBaseStepListener().getCurrentTestOutcome();\n");
        } else {
            patch.append("        net.thucydides.core.model.TestOutcome a11yOutcome = this.getBaseStepListener() == null ? null : this.getBaseStepListener().getCurrentTestOutcome();\n");
        }
        patch.append("        if(a11yOutcome != null && a11yOutcome.getAllTags() != null) {\n");
        patch.append("            java.lang.Object[] a11yTagsArray = a11yOutcome.getAllTags().toArray();\n");
        patch.append("            for(int i=0;i<a11yTagsArray.length;i++) { a11yTags.add(a11yTagsArray[i].toString()); }\n");
        patch.append("        }\n");
        patch.append("        com.browserstack.serenityListeners.SerenityEventListener.a11yScanStart(testName, a11yTags);\n");
        patch.append("    }\n");
        patch.append("} catch (java.lang.Throwable e) {\n");
        patch.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        patch.append("}\n");
        return patch.toString();
    }

    /**
     * Generates source that reads the current TestOutcome's tags, example row, failure stack and
     * timing, and passes them to testFinished for cucumber sources. Its test id comes from the
     * user story id plus platform index, which has to equal the storyUnderTest id used at start
     * for testFinished to find the container.
     */
    public static String getTestFinishedPatch(Boolean shouldIncludeTime) {
        StringBuilder patch = new StringBuilder();
        patch.append("try {\n");
        
        // get testOutcome
        
        if(legacySerenity) {
            patch.append("    net.thucydides.model.domain.TestOutcome testOutcome = this.getBaseStepListener().getCurrentTestOutcome();\n");
        }
        else {
            patch.append("    net.thucydides.core.model.TestOutcome testOutcome = this.getBaseStepListener().getCurrentTestOutcome();\n");
        }
        
        // get tags
        patch.append("    java.util.ArrayList/*<java.lang.String>*/ testTags = new java.util.ArrayList/*<java.lang.String>*/();\n");
        // No null check is generated here, so a missing outcome throws inside the snippet and ends
        // in its catch.
        patch.append("    java.lang.Object[] testTagsArray = testOutcome.getAllTags().toArray();\n");
        patch.append("    for(int i=0;i<testTagsArray.length;i++) {\n");
        patch.append("        testTags.add(testTagsArray[i].toString());\n");
        patch.append("    }\n");
        
        // get datatable
        
        if(legacySerenity) {
            patch.append("    net.thucydides.model.domain.DataTable dataTable = testOutcome.getDataTable();\n");
        }
        else {
            patch.append("    net.thucydides.core.model.DataTable dataTable = testOutcome.getDataTable();\n");
        }
        
        // get examples
        
        patch.append("    int last = testOutcome.getTestSteps().size() - 1;\n");
        patch.append("    java.util.Map/*<java.lang.String,java.lang.String>*/ examplesMap = new java.util.HashMap/*<java.lang.String,java.lang.String>*/();\n");
        patch.append("    if(dataTable != null) {\n");
        
        if(legacySerenity) {
            patch.append("      net.thucydides.model.domain.DataTable.RowValueAccessor row = dataTable.row(last);\n");
        }
        else {
            patch.append("      net.thucydides.core.model.DataTable.RowValueAccessor row = dataTable.row(last);\n");
        }
        
        patch.append("      examplesMap = row.toStringMap();\n");
        patch.append("    }\n");
        
        // get failure stacktrace
        
        patch.append("    StackTraceElement[] failureStacktrace = new StackTraceElement[0];\n");
        patch.append("    if(testOutcome.getTestFailureCause() != null) {\n");
        patch.append("        failureStacktrace = testOutcome.getTestFailureCause().getStackTrace();\n");
        patch.append("    }\n");
        
        // call testFinished
        
        patch.append("    if(this.testSource.equalsIgnoreCase(\"cucumber\")) com.browserstack.serenityListeners.SerenityEventListener.testFinished(testOutcome.getUserStory().getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), testOutcome.getTitle(), testOutcome.getResult().getAdjective(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getNarrative(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getPath(), testOutcome.getErrorMessage(), testOutcome.getTestFailureErrorType(), failureStacktrace, testOutcome.getStartedAt(), testOutcome.getDuration(), testTags, examplesMap, " + (shouldIncludeTime ? "finishTime" : "null") + ");\n");
        patch.append("} catch (java.lang.Throwable e) {\n");
        patch.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        patch.append("}\n");
        return patch.toString();
    }

    /**
     * Template START generates a stepStarted call, and FINISH, FAILED, IGNORED and PENDING
     * generate stepFinished calls; any other template leaves the cucumber block empty. Only START
     * and FINISH honour shouldIncludeTime, using the variables startTime and time respectively.
     */
    public static String getStepMethodPatch(String template, Boolean shouldIncludeTime) {
        StringBuilder patch = new StringBuilder();
        patch.append("try {\n");
        patch.append("if(this.testSource.equalsIgnoreCase(\"cucumber\")) {\n");
        if(template.equals("START")) {
            patch.append("      com.browserstack.serenityListeners.SerenityEventListener.stepStarted(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), stepDescription.getName(), " + (shouldIncludeTime ? "startTime" : "null") + ");\n");
        }
        else if(template.equals("FINISH")) {
            // The finished step's description comes from the top of stepStack; for buffered
            // matching it must equal the name that stepStarted received.
            patch.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), (java.lang.Throwable)null, (java.lang.String)null, false, false, " + (shouldIncludeTime ? "time" : "null") + ");\n");
        }
        else if(template.equals("FAILED")) {
            // Passes the failure's exception, which stepFinished turns into a failed result with
            // reason and type.
            patch.append(
                    "      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), failure.getException(), (java.lang.String)null, false, false, null);\n");
        }
        else if(template.equals("IGNORED")) {
            // Sets the skipped flag with no message, so stepFinished records "skipped" without a
            // failure reason.
            patch.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), (java.lang.Throwable)null, (java.lang.String)null, false, true, null);\n");
        }
        else if(template.equals("PENDING")) {
            // Sets the pending flag and passes message, which becomes the step's failure_reason
            // when it is not null.
            patch.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), (java.lang.Throwable)null, message, true, false, null);\n");
        }
        patch.append("}\n");
        patch.append("} catch (java.lang.Throwable e) {\n");
        patch.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        patch.append("}\n");
        return patch.toString();
    }


}
