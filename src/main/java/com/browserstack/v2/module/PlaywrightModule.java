package com.browserstack.v2.module;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.jackson.core.JsonProcessingException;
import browserstack.shaded.jackson.core.type.TypeReference;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.playwright.PlaywrightUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.constants.AutomationFrameworkConstants;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.framework.utils.FrameworkUtils;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.PlaywrightInstance;
import com.browserstack.v2.instance.TestFrameworkInstance;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Playwright Module
 * This module is responsible for registering the Playwright module with the events.
 * It is used to track the lifecycle of the Playwright automation instance.
 *
 * <p>
 * For each new instance of Playwright automation tool, the module will register the instance
 * after page object is available and store the page object in the instance.
 * This is to ensure that the page object is available for the test steps.
 * </p>
 *
 * <p>
 * For each test step, the module will check if the page object is available in the automation framework instance.
 * </p>
 */
public class PlaywrightModule extends BaseModule {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PlaywrightModule.class);
    public static String MODULE_NAME = PlaywrightModule.class.getSimpleName();

    /**
     * Used to keep track of sdk register init flag.
     */
    public static String KEY_REGISTER_INIT = "register_init";

    /**
     * Used to keep track of sdk register start flag.
     */
    public static String KEY_REGISTER_START = "register_start";

    /**
     * Used to keep track of list of all automation sessions run.
     */
    public static String KEY_AUTOMATION_SESSIONS = "automation_sessions";

    /**
     * Used to keep track of list of all non-browserstack automation sessions run.
     */
    public static String KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS = "non_browserstack_automation_sessions";

    /**
     * Used to keep track of whether CBT asked to create a session.
     */
    public static String KEY_CBT_SESSION_CREATED = "cbt_session_created";

    /**
     * Used to keep track of list of browser names created by test sdk.
     */
    public static String KEY_BROWSERS = "test_browsers";

    /**
     * Used to keep track of list of selenium session ids.
     */
    public static String KEY_TEST_SESSIONS = "test_sessions";

    /**
     * Used to keep track of session name of current session.
     */
    public static String KEY_CBT_SESSION_NAME = "cbt_session_name";

    /**
     * Used to keep track of session status of current session.
     */
    public static String KEY_CBT_SESSION_STATUS = "cbt_session_status";

    /**
     * Session names set by this module, keyed by the framework session id.
     * Access-ordered and bounded to 1024 entries.
     */
    private static final Map<String, String> sessionNameCache =
            Collections.synchronizedMap(new LinkedHashMap<String, String>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > 1024;
                }
            });

    public PlaywrightModule() {
        // All hooks are registered with static frameworks, so each construction adds another set
        // of observers.
        AutomationFramework.registerObserver(AutomationFrameworkState.CREATE, HookState.PRE, this::onBeforeLaunch);
        AutomationFramework.registerObserver(AutomationFrameworkState.CREATE, HookState.POST, this::onAfterPageCreation);
        AutomationFramework.registerObserver(AutomationFrameworkState.DISPATCH, HookState.PRE, this::onMessageDispatch);
        TestFramework.registerObserver(TestFrameworkState.TEST, HookState.PRE, this::onBeforeTest);
        TestFramework.registerObserver(TestFrameworkState.STEP, HookState.PRE, this::onBeforeStep);
        TestFramework.registerObserver(TestFrameworkState.STEP, HookState.POST, this::onAfterStep);
        AutomationFramework.registerObserver(AutomationFrameworkState.QUIT, HookState.PRE, this::onBeforePageClose);
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * Called before the Playwright instance is launched.
     * Initializes the driver capabilities through driver_init.
     * @param event The event to track.
     */
    public void onBeforeLaunch(Event event) {
        logger.info("onBeforeLaunch: event={}", event.toString());
        /*
         * Tries to find the automation framework instance for the driver.
         *  If it is a Playwright instance, proceed else return
         * */
        AutomationFrameworkInstance aInstance = AutomationFramework.getTrackedInstance();
        if(!(aInstance instanceof PlaywrightInstance)) {
            logger.debug("onBeforeLaunch: Not a PlaywrightInstance, skipping");
            return;
        }

        Object driverCapabilities =
                SdkCLI.getInstance().getAutomationFramework().getDriverCaps();
        // Capabilities for this thread may already be initialized by an earlier driver_init
        if (driverCapabilities != null) {
            logger.debug("onBeforeLaunch: driverCaps already initialized for thread, skipping duplicate driverInit");
            return;
        }

        Map<String, Object> inputCaps = new HashMap<>();
        inputCaps.put("isPlaywright", true);
        try {
            String hubURL = Constants.PLAYWRIGHT_HUB_URL;

            ensureBinSession();

            SdkCLI sdk = SdkCLI.getInstance();

            ObjectMapper mapper = new ObjectMapper();

            int platformIndex = UtilityMethods.getRunningPlatformIndex();

            // Failures from driver_init are logged and swallowed, so launch goes on without caps.
            // Only failures from the outer setup, such as ensureBinSession, are rethrown as
            // unchecked.
            try {
                String sourceRef = String.valueOf(AutomationFramework.getTrackedInstance().ref());
                String inputCapsString = mapper.writeValueAsString(inputCaps);
                // The request takes bytes from a non-null string, so null becomes an empty
                // payload.
                if (inputCapsString == null)
                    inputCapsString = "";
                Sdk.DriverInitRequest request =
                        Sdk.DriverInitRequest.newBuilder().setBinSessionId(binSessionId)
                                .setPlatformIndex(platformIndex)
                                .setRef(sourceRef)
                                .setUserInputParams(ByteString.copyFrom(inputCapsString.getBytes()))
                                .setHubUrl(hubURL)
                                .setClientWorkerId(String.valueOf(Thread.currentThread().getId()))
                                .build();
                Sdk.DriverInitResponse response = service.driverInit(request);
                if (response.getSuccess()) {
                    // Caps are stored only for a successful response with a non-empty capabilities
                    // payload. The optimal hub url is still taken from any successful response.
                    if (!response.getCapabilities().isEmpty()) {
                        Map<String, Object> caps = mapper.readValue(
                                response.getCapabilities().toStringUtf8(),
                                new TypeReference<Map<String, Object>>() {});
                        sdk.getAutomationFramework().setDriverCaps(platformIndex, caps);
                    }
                    sdk.getAutomationFramework().setOptimalHubUrl(response.getHubUrl());
                }
                logger.debug("[getPlaywrightCapabilities] driver-init-response={} with caps={}", response,
                        sdk.getAutomationFramework().getDriverCaps());
            } catch (Exception e) {
                logger.error("[getPlaywrightCapabilities] driver-init-exception={}", UtilityMethods.getStackTraceAsString(e));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Called after the Playwright instance is created.
     * Used to store the page object in the automation framework instance.
     * Also, it checks if the page object is available in the automation framework instance.
     * @param event The event to track.
     */
    public void onAfterPageCreation(Event event) {
        logger.info("onAfterPageCreation: event={}", event.toString());

        /*
         * Tries to find the automation framework instance for the driver.
         *  If it is a Playwright instance, proceed else return
         */

        AutomationFrameworkInstance aInstance = (AutomationFrameworkInstance) event.getData().getOrDefault("instance", null);

        if(!(aInstance instanceof PlaywrightInstance)) {
            logger.debug("onAfterPageCreation: Not a PlaywrightInstance, skipping");
            return;
        }

        /*
         * Tries to find the page object for the driver.
         * If page is not found, return
         * */
        Object page = event.getData().getOrDefault("page", null);
        if(page == null) {
            logger.debug("Unable to store the page object in instance");
            return;
        }

        /*
         * Stores the page object in the automation framework instance for tracking and context purposes
         * until the lifetime of the automation framework instance.
         */
         aInstance.setDriver(page);
        ((PlaywrightInstance) aInstance).setHubUrl(Constants.PLAYWRIGHT_HUB_URL.replaceAll("(\\.com).*", ".com"));

        /*
         * Stores the hub url and whether it is a BrowserStack hub in the AutomationFramework state.
         * */

        AutomationFramework.setState(
                aInstance, AutomationFrameworkConstants.KEY_HUB_URL, Constants.PLAYWRIGHT_HUB_URL.replaceAll("(\\.com).*", ".com"));

        // The hub check is given the full url, not the cut one stored above.
        AutomationFramework.setState(
                aInstance,AutomationFrameworkConstants.KEY_IS_BROWSERSTACK_HUB,
                FrameworkUtils.isBrowserstackHubUrl(Constants.PLAYWRIGHT_HUB_URL)
        );

        /* Fetch platform-level capabilities from driver_init and set them in instance */
        AutomationFramework.setState(
                aInstance, AutomationFrameworkConstants.KEY_CAPABILITIES, SdkCLI.getInstance().getAutomationFramework().getDriverCaps());

        ObjectMapper mapper = new ObjectMapper();
        try {
            logger.info("Page added successfully to automationFramework={}",mapper.writeValueAsString(aInstance));
            logger.info("Page added successfully ={}",page);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        // Reads the session details off the page to recover a missing session id
        // and, when needed, the session platform. Failures here are non-fatal.
        try {
            Object frameworkSessionId =
                    AutomationFramework.getState(
                            aInstance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, "");
            boolean isBstackHub = Boolean.TRUE.equals(AutomationFramework.getState(
                    aInstance, AutomationFrameworkConstants.KEY_IS_BROWSERSTACK_HUB, false));
            // Recovery of a missing session id only applies to a BrowserStack hub; an id that is
            // null or an empty string both count as missing.
            boolean sessionIdMissing =
                    isBstackHub && (frameworkSessionId == null || frameworkSessionId.toString().isEmpty());
            // The session platform is read when it was not yet recorded for the current session id
            boolean platformMissing = isBrowserStackAutomationOff()
                    && (UtilityMethods.isNullOrEmpty(String.valueOf(AutomationFramework.getState(
                            aInstance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, "")))
                            ? sessionIdMissing
                            : !String.valueOf(AutomationFramework.getState(
                                            aInstance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, ""))
                            .equals(AutomationFramework.getState(
                                    aInstance, AutomationFrameworkConstants.KEY_SESSION_PLATFORM_SESSION_ID, null)));
            // The session details are fetched from the page only when one of the two is missing,
            // so a page that already has both costs no extra call.
            if (sessionIdMissing || platformMissing) {
                // One getSessionDetails fetch serves both the session id and the session platform.
                JSONObject details = PlaywrightUtils.fetchSessionDetails(page);
                if (sessionIdMissing) {
                    String resolvedSessionId = PlaywrightUtils.sessionIdFrom(details);
                    if (!UtilityMethods.isNullOrEmpty(resolvedSessionId)) {
                        ((PlaywrightInstance) aInstance).setSessionId(resolvedSessionId);
                        AutomationFramework.setState(
                                aInstance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, resolvedSessionId);
                        logger.info("onAfterPageCreation: recovered Automate session_id via getSessionDetails fallback (connectOverCDP/PW>=1.60)");
                    } else {
                        logger.debug("onAfterPageCreation: getSessionDetails fallback did not yield a session_id");
                    }
                }
                if (platformMissing) {
                    String sid = String.valueOf(AutomationFramework.getState(
                            aInstance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, ""));
                    JSONObject platform = PlaywrightUtils.sessionPlatformFrom(details);
                    // The platform is recorded only together with a non-empty session id. Storing
                    // the id in the platform session key is what stops later page creations for
                    // the same session from reading the platform again.
                    if (UtilityMethods.isNullOrEmpty(sid) || platform == null) {
                        logger.debug("onAfterPageCreation: session platform read returned nothing");
                    } else {
                        ((PlaywrightInstance) aInstance).setCapabilitiesString(platform.toString());
                        AutomationFramework.setState(
                                aInstance, AutomationFrameworkConstants.KEY_SESSION_PLATFORM_SESSION_ID, sid);
                        logger.debug("onAfterPageCreation: session platform={}", platform.toString());
                    }
                }
            }
        } catch (Throwable t) {
            logger.debug("onAfterPageCreation: unable to read session details (non-fatal): {}", t.toString());
        }
    }

    /**
     * Called before the test case is executed.
     * Used to track the lifecycle of the test case.
     * @param event The event to track.
     */
    public void onBeforeTest(Event event) {
        logger.info("onBeforeTest: event={}", event.toString());
    }

    /**
     * Called before the step is executed.
     * Checks that the page is available in the automation framework instance.
     * @param event The event to track.
     */
    public void onBeforeStep(Event event) {
        logger.info("onBeforeStep: event={}", event.toString());

        /*
         * Tries to find the test framework instance for the driver.
         * If Test framework instance is not found, return
         * */
        TestFrameworkInstance tInstance = SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
        if (tInstance == null) {
            logger.debug("onBeforeStep: Test framework instance not found");
            return;
        }

        AutomationFrameworkInstance aInstance = AutomationFramework.getTrackedInstance();
        if (aInstance == null) {
            logger.debug("onBeforeStep: Automation framework instance not found");
            return;
        }
        if(!(aInstance instanceof PlaywrightInstance)) {
            logger.debug("onBeforeStep: Not a PlaywrightInstance, skipping");
            return;
        }

        Object page = aInstance.getDriver();
        if (page == null) {
            logger.debug("onBeforeStep: Page not found in automation framework instance");
            return;
        }

    }

    /**
     * Called after the step is executed.
     * Accumulates the step result and annotates the session.
     * @param event The event to track.
     */
    public void onAfterStep(Event event) {

        logger.info("onAfterStep: event={}", event.toString());

        /*
         * Tries to find the test framework instance for the driver.
         * If Test framework instance is not found, return
         * */
        TestFrameworkInstance tInstance = SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
        if (tInstance == null) {
            logger.debug("onAfterStep: Test framework instance not found");
            return;
        }

        AutomationFrameworkInstance aInstance = AutomationFramework.getTrackedInstance();
        if (aInstance == null) {
            logger.debug("onAfterStep: Automation framework instance not found");
            return;
        }
        if(!(aInstance instanceof PlaywrightInstance)) {
            logger.debug("onAfterStep: Not a Playwright Instance, skipping");
            return;
        }

        Object page = aInstance.getDriver();
        if (page == null) {
            logger.debug("onAfterStep: Page not found in automation framework instance");
            return;
        }

        String stepResult = (String) TestFramework.getState(tInstance, TestFrameworkConstants.KEY_STEP_RESULT, "");
        String stepFailureReason = (String) TestFramework.getState(tInstance,
                TestFrameworkConstants.KEY_STEP_FAILURE_REASON, "");

        // A step with no recorded result is neither gathered nor annotated.
        if (stepResult == null || stepResult.isEmpty()) {
            return;
        }

        // Accumulate the session status per step
        if ("failed".equalsIgnoreCase(stepResult) && stepFailureReason != null) {
            logger.info("Accumulating step failure: {}", stepFailureReason);
            List<String> accErrors =
                    (List<String>) TestFramework.getState(tInstance,
                            TestFrameworkConstants.KEY_ACCUMULATED_ERROR_MESSAGES, new ArrayList<String>());
            // Newlines are replaced by spaces so that each error stays on one line when the errors
            // are joined at page close.
            accErrors.add(stepFailureReason.replaceAll("\n", " "));
            TestFramework.setState(tInstance, TestFrameworkConstants.KEY_ACCUMULATED_ERROR_MESSAGES, accErrors);
            TestFramework.setState(tInstance, TestFrameworkConstants.KEY_ACCUMULATED_SESSION_STATUS, "failed");
        } else if ("passed".equalsIgnoreCase(stepResult)) {
            String curStatus = (String) TestFramework.getState(tInstance,
                    TestFrameworkConstants.KEY_ACCUMULATED_SESSION_STATUS, null);
            if (curStatus == null) {
                TestFramework.setState(tInstance, TestFrameworkConstants.KEY_ACCUMULATED_SESSION_STATUS, "passed");
            }
        }

        try {
            // Annotation failures are logged at debug level only, so a step never fails because of
            // them.
            if ("failed".equalsIgnoreCase(stepResult)) {
                String reason = stepFailureReason != null ? stepFailureReason : "Step Failed";
                ((PlaywrightInstance) aInstance).annotateSession(reason, "error", page);
            } else if ("passed".equalsIgnoreCase(stepResult)) {
                ((PlaywrightInstance) aInstance).annotateSession("Step Passed", "info", page);
            }
        } catch (Exception e) {
            logger.debug("Failed to annotate step: {}", e.getMessage());
        }
    }

    /**
     * Called before the page is closed.
     * Marks the session name and status.
     * @param event The event to track.
     */
    public void onBeforePageClose(Event event) {
        logger.info("onBeforePageClose: event={}", event.toString());

        /*
         * Tries to find the test framework instance for the driver.
         * If Test framework instance is not found, return
         * */
        TestFrameworkInstance tInstance = SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
        if (tInstance == null) {
            logger.debug("onBeforePageClose: Test framework instance not found");
            return;
        }

        AutomationFrameworkInstance aInstance = AutomationFramework.getTrackedInstance();
        if (aInstance == null) {
            logger.debug("onBeforePageClose: Automation framework instance not found");
            return;
        }
        if(!(aInstance instanceof PlaywrightInstance)) {
            logger.debug("onBeforePageClose: Not a PlaywrightInstance, skipping");
            return;
        }

        /* Retrieve the page of this instance being quit */
        Object page = aInstance.getDriver();
        if (page == null) {
            logger.debug("onBeforePageClose: Page not found in automation framework instance");
            return;
        }

        String sessionName = (String) TestFramework.getState(tInstance, TestFrameworkConstants.KEY_SESSION_NAME, "");

        boolean isCucumberJunit6 = (SdkCLI.getInstance().getTestFramework() != null &&
                SdkCLI.getInstance().getTestFramework().getTestFrameworks().contains("Cucumber-Junit6"));
        String sessionNameKey = null;
        if (isCucumberJunit6) {
            // Reuse the session id stored on the instance as the cache key.
            sessionNameKey = (String) AutomationFramework.getState(aInstance,
                    AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, "");
            // A null result means a user-set name was found, and the check below then skips both
            // marking the name and caching it.
            sessionName = resolveCucumberSessionName(tInstance, sessionName, sessionNameKey, page);
        }

        if (sessionName != null && !sessionName.isEmpty()) {
            aInstance.markSessionName(sessionName, page);
            // Only names set under Cucumber-Junit6 with a non-empty session id are cached. Those
            // are the names that resolveCucumberSessionName compares against at the next close.
            if (!UtilityMethods.isNullOrEmpty(sessionNameKey)) {
                sessionNameCache.put(sessionNameKey, sessionName);
            }
            logger.debug("marked session name for playwright session: {}", sessionName);
        }

        String sessionStatus;
        String errorMessage;
        // Cucumber runs report per-step results, so the status and errors come from the values
        // gathered in onAfterStep. If no step reported, the status defaults to "passed" and the
        // error message is null. Other frameworks use the test result directly.
        if (SdkCLI.getInstance().getTestFramework().getTestFrameworks().contains("Cucumber-TestNG")
                || isCucumberJunit6) {
            sessionStatus = (String) TestFramework.getState(tInstance,
                    TestFrameworkConstants.KEY_ACCUMULATED_SESSION_STATUS, "passed");
            List<String> accErrors = (List<String>) TestFramework.getState(tInstance,
                    TestFrameworkConstants.KEY_ACCUMULATED_ERROR_MESSAGES, new ArrayList<String>());
            // For example, the gathered errors ["a", "b"] give the error message "a; b".
            errorMessage = accErrors.isEmpty() ? null : String.join("; ", accErrors);
        } else {
            sessionStatus = (String) TestFramework.getState(tInstance, TestFrameworkConstants.KEY_TEST_RESULT, "");
            errorMessage = (String) TestFramework.getState(tInstance, TestFrameworkConstants.KEY_TEST_FAILURE_REASON, "");
        }

        // An empty test result marks no status at all.
        if (sessionStatus != null && !sessionStatus.isEmpty()) {
            ((PlaywrightInstance) aInstance).markSessionStatus(errorMessage, sessionStatus, page);
            logger.debug("onBeforePageClose: Marked session status for playwright: {} with error: {}", sessionStatus, errorMessage);
        }
    }

    /**
     * Resolves the session name to set at pageClose for playwright under Cucumber-Junit6.
     * <ul>
     *   <li>A session name read from the page that differs from the name this module
     *       cached for the session is treated as user-set and kept.</li>
     *   <li>Otherwise the Cucumber feature name from bdd_meta_info is prefixed to the given name.</li>
     *   <li>Returns {@code null} when nothing should be set (a user name was found).</li>
     * </ul>
     * Non-fatal: any failure returns the given name.
     */
    private static String resolveCucumberSessionName(TestFrameworkInstance tInstance,
                                                     String payloadName,
                                                     String sessionKey,
                                                     Object page) {
        try {
            JSONObject details = PlaywrightUtils.fetchSessionDetails(page);
            String userSetName = PlaywrightUtils.sessionNameFrom(details);

            // A page name that differs from the cached name for this session was not set by this
            // module, so it is kept and null is returned. A null key or a missing cache entry
            // makes any non-empty page name count as user-set.
            if (!UtilityMethods.isNullOrEmpty(userSetName) && !userSetName.equals(sessionNameCache.get(sessionKey))) {
                logger.debug("cucumber-junit6: keeping user-set session name '{}'", userSetName);
                return null;
            }

            // Auto-set: derive the Cucumber feature name from bdd_meta_info
            Object bddMetaInfo = TestFramework.getState(tInstance, "bdd_meta_info", null);
            Object feature = (bddMetaInfo instanceof Map) ? ((Map<?, ?>) bddMetaInfo).get("feature") : null;
            Object featureName = (feature instanceof Map) ? ((Map<?, ?>) feature).get("name") : null;
            String featureNameString = (featureName != null) ? String.valueOf(featureName) : null;

            // If either the feature name or the payload name is missing, the payload name is
            // returned as is, so the result is never "name - " or " - name".
            if (UtilityMethods.isNullOrEmpty(featureNameString) || UtilityMethods.isNullOrEmpty(payloadName)) {
                return payloadName; // nothing to combine
            }
            // For example, feature "Login" and payload "valid user" give "Login - valid user".
            return featureNameString + " - " + payloadName;
        } catch (Throwable t) {
            logger.debug("cucumber-junit6 session name fallback (non-fatal): {}", t.toString());
            return payloadName;
        }
    }

    /**
     * Called before the message is dispatched.
     * @param event The event to track.
     */
    public void onMessageDispatch(Event event) {
        logger.info("onMessageDispatch: event={}", event.toString());
        AutomationFrameworkInstance aInstance = AutomationFramework.getTrackedInstance();
        if (aInstance == null) {
            logger.debug("onMessageDispatch: Automation framework instance not found");
            return;
        }

        // Check if it's a Playwright instance
        if(!(aInstance instanceof PlaywrightInstance)) {
            logger.debug("onMessageDispatch: Not a PlaywrightInstance, skipping");
            return;
        }

        JSONObject params = (JSONObject) event.getData().getOrDefault("params", null);
        logger.debug("onMessageDispatch: params received={}", params);

        if (params == null || params.isEmpty()) {
            logger.debug("onMessageDispatch: params not found");
            return;
        }

        // Get BrowserStack params from the message
        JSONObject browserstackParams = null;
        // The params carried in the message are preferred. The details file written for Playwright
        // is read only when the message has neither key, and any failure to read it leaves the
        // params null.
        if(params.keySet().contains("bsParams")) {
            browserstackParams = (JSONObject) params.get("bsParams");
        } else if(params.has("bStackParams")) {
            browserstackParams = (JSONObject) params.get("bStackParams");
        } else {
            String path = PlaywrightUtils.getPlaywrightDetailsPath();
            try {
                String contents = new String(Files.readAllBytes(Paths.get(path)));
                JSONObject json = new JSONObject(contents);
                if (json.has("bStackParams")) {
                    browserstackParams = (JSONObject) json.get("bStackParams");
                }
                logger.debug("bStackParams found from modified JS file {}", path);
            } catch (Throwable e) {
                logger.debug(String.format("Error fetching playwright details from modified JS file: %s %s", path, UtilityMethods.getStackTraceAsString(e)));
            }
        }

        if (browserstackParams == null) {
            logger.debug("onMessageDispatch: browserstackParams not found");
            return;
        }

        // Get session ID from the message
        String sessionId = (String) browserstackParams.get("sessionId");
        // Without a session id, the platform is not read either, since it is tied to the session.
        if (sessionId == null || sessionId.isEmpty()) {
            logger.debug("onMessageDispatch: missing sessionId, unable to set it to automation framework instance");
            return;
        } else {
        /* Update the session id in the automation framework instance */
        ((PlaywrightInstance) aInstance).setSessionId(sessionId);
        AutomationFramework.setState(aInstance,
                AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, sessionId);

        // Extract the session platform from the message params and store it as the
        // capabilities string. Failures here are non-fatal.
        try {
            // The session platform is taken from the message only under Cucumber-Junit6 with
            // BrowserStack automation off; otherwise the capabilities string is left as it is.
            if (!isBrowserStackAutomationOff()) return;
            HashMap<String, String> platformDetails = PlaywrightUtils.buildPlatformDetailsMap(params.toString());
            JSONObject sessionPlatform = PlaywrightUtils.sessionPlatformFromConnectDetails(platformDetails);
            if (sessionPlatform == null) return;
            ((PlaywrightInstance) aInstance).setCapabilitiesString(sessionPlatform.toString());
            logger.debug("onMessageDispatch: session platform={}", sessionPlatform.toString());
        } catch (Throwable t) {
            logger.debug("onMessageDispatch: unable to resolve session platform (non-fatal): {}", t.toString());
        }
        }
    }

    /**
     * True under Cucumber-Junit6 when BrowserStack automation is disabled or no
     * platforms are configured; gates the session-platform read.
     */
    private static boolean isBrowserStackAutomationOff() {
        boolean isCucumberJunit6 = (SdkCLI.getInstance().getTestFramework() != null &&
                SdkCLI.getInstance().getTestFramework().getTestFrameworks().contains("Cucumber-Junit6"));
        if (!isCucumberJunit6) return false;
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        // A missing config counts as automation on. Automation counts as off when the enabled flag
        // is false or null, or when the platforms list is null or empty.
        return config != null
                && (!Boolean.TRUE.equals(config.isBStackAutomationEnabled())
                || config.getPlatforms() == null
                || config.getPlatforms().isEmpty());
    }
}
