package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Platform;
import com.browserstack.espresso.cucumberModel.FeatureDetail;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.EventData;
import com.browserstack.testOps.HookData;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.TestData;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Espresso side of a Cucumber run: what the suite-start patch records about the run, and the
 * fields of a test or hook run that come from it.
 */
public class EspressoUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(EspressoUtils.class);

    /** The run as the suite-start patch describes it; the JSON values are kept parsed. */
    private static final Map<String, Object> EXECUTION = new ConcurrentHashMap<>();

    /**
     * Called by the suite-start patch with its string values. Without the agent in this JVM nothing has
     * started reporting yet, so it is started here.
     */
    public static void espressoExecutionStart(HashMap<String, Object> data) {
        try {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Object value = entry.getValue();
                if (entry.getKey().equals("classNameFilePathMap") || entry.getKey().equals("versionControlInfo")) {
                    value = UtilityMethods.isNullOrEmpty((String) value) ? new JSONObject() : new JSONParser().parse((String) value);
                }
                if (value != null) {
                    EXECUTION.put(entry.getKey(), value);
                }
            }
            logger.debug("Espresso execution started: {} {}", EXECUTION.get("framework"), EXECUTION.get("frameworkVersion"));
            if (!UtilityMethods.getBrowserstackEnabled()) {
                BrowserStackJavaAgent.startReporting();
            }
        } catch (Throwable t) {
            logger.error("Could not record the Espresso execution start: {}", UtilityMethods.getStackTraceAsString(t));
        }
    }

    /** The path relative to the project directory; a path outside it, or before the start, is kept. */
    public static String getRelativeFilePathFromAbsolutePath(String absolutePath) {
        return relativePath((String) EXECUTION.get("projectDirectoryAbsolutePath"), absolutePath);
    }

    public static void setParamsForAndroid(String scenarioName, FeatureDetail featureDetail, TestData testData, BrowserStackConfig config) {
        setFileParams(featureDetail, testData);
        if (!UtilityMethods.isNullOrEmpty(scenarioName)) {
            // The bare scenario name, shared by every row of an outline, selects the scenario on a device.
            testData.setIdentifier(featureDetail.getName() + " - " + scenarioName);
        }
        JSONObject integrations = config == null ? null : getIntegrations(config);
        if (integrations != null) {
            testData.setIntegrations(integrations);
        }
    }

    public static void setParamsForAndroid(String scenarioName, FeatureDetail featureDetail, HookData hookData, BrowserStackConfig config) {
        setFileParams(featureDetail, hookData);
    }

    /** Sends the CBTSessionCreated event: the device session's platform, for the test run. */
    public static void sendCBTEventData(String testRunUuid, BrowserStackConfig config) {
        JSONObject integrations = config == null ? null : getIntegrations(config);
        if (integrations == null || testRunUuid == null) {
            logger.debug("No platform details for test run {}, no CBT event sent", testRunUuid);
            return;
        }
        JSONObject testRun = new JSONObject();
        testRun.put("uuid", testRunUuid);
        testRun.put("integrations", integrations);
        JSONObject event = new JSONObject();
        event.put("event_type", "CBTSessionCreated");
        event.put("test_run", testRun);
        Listener.getInstance().cbtSessionCreated(event);
    }

    /** The feature file's path in version control, relative to the root the start recorded. */
    private static void setFileParams(FeatureDetail featureDetail, EventData data) {
        Object versionControl = EXECUTION.get("versionControlInfo");
        Object root = versionControl instanceof Map ? ((Map<?, ?>) versionControl).get("root") : null;
        String featurePath = featureDetail.getFeaturePath();
        if (root != null && !UtilityMethods.isNullOrEmpty(featurePath)) {
            data.setVcFilePath(relativePath(root.toString(), featurePath));
        }
    }

    /** The running platform of the config as an app session, or null when the config names none. */
    private static JSONObject getIntegrations(BrowserStackConfig config) {
        List<Platform> platforms = config.getPlatforms();
        int index = UtilityMethods.getRunningPlatformIndex();
        if (platforms == null || index < 0 || index >= platforms.size()) {
            return null;
        }
        Platform platform = platforms.get(index);
        Map<String, Object> capabilities = platform.getCapabilities();
        JSONObject session = new JSONObject();
        session.put("product", "app-automate");
        session.put("capabilities", new JSONObject(capabilities));
        session.put("platform", platform.getOs() != null ? platform.getOs() : capabilities.getOrDefault("platformName", "android"));
        session.put("platform_version", platform.getOsVersion() != null ? platform.getOsVersion() : capabilities.get("platformVersion"));
        session.put("device", capabilities.get("deviceName"));
        JSONObject integrations = new JSONObject();
        integrations.put("browserstack", session);
        return integrations;
    }

    private static String relativePath(String directory, String absolutePath) {
        if (UtilityMethods.isNullOrEmpty(directory) || UtilityMethods.isNullOrEmpty(absolutePath)) {
            return absolutePath;
        }
        Path base = Paths.get(directory).toAbsolutePath().normalize();
        Path path = Paths.get(absolutePath).toAbsolutePath().normalize();
        return path.startsWith(base) ? base.relativize(path).toString() : absolutePath;
    }
}
