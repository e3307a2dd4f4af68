package com.browserstack.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fixed values the SDK reads.
 */
public class Constants {
    /** Config keys that a system property (or a Surefire property line) may set, each with its accepted names. */
    public static final Map<String, List<String>> CLI_CAPS_TO_CONFIG = new HashMap<>();

    static {
        CLI_CAPS_TO_CONFIG.put("browserstack.config", Arrays.asList("browserstack.config", "browserstackconfigfile"));
        CLI_CAPS_TO_CONFIG.put("userName", Arrays.asList("browserstack.user", "browserstack.username"));
        CLI_CAPS_TO_CONFIG.put("accessKey", Arrays.asList("browserstack.key", "browserstack.accessKey"));
        CLI_CAPS_TO_CONFIG.put("buildName", Arrays.asList("browserstack.buildName"));
        CLI_CAPS_TO_CONFIG.put("projectName", Arrays.asList("browserstack.projectName"));
        CLI_CAPS_TO_CONFIG.put("buildIdentifier", Arrays.asList("browserstack.buildIdentifier"));
        CLI_CAPS_TO_CONFIG.put("framework", Arrays.asList("browserstack.framework"));
        CLI_CAPS_TO_CONFIG.put("browserstackLocal", Arrays.asList("browserstack.local"));
        CLI_CAPS_TO_CONFIG.put("testObservability", Arrays.asList("browserstack.testObservability"));
        CLI_CAPS_TO_CONFIG.put("accessibility", Arrays.asList("browserstack.accessibility"));
        CLI_CAPS_TO_CONFIG.put("percy", Arrays.asList("browserstack.percy"));
    }

    public static final int DEFAULT_ACCESSIBILITY_POLLING_TIMEOUT = 30;

    /** Connection pool size and idle keep-alive (seconds) of the reporting client, unless testObservabilityOptions set them. */
    public static final int MAX_SOCKETS = 5;
    public static final int KEEP_ALIVE_DURATION = 60;
    /** Connect, read and write timeout of the reporting client, in seconds. */
    public static final Long REQUEST_TIMEOUT = 30L;

    /**
     * The remote-host setting: a base URL (scheme://host[:port]) that every remote URL the SDK calls is
     * sent to instead of its real host (see UtilityMethods.remoteUrl). Unset, each URL keeps its real host.
     */
    public static final String REMOTE_HOST_PROPERTY = "browserstack.remoteHost";
    public static final String REMOTE_HOST_ENV = "BROWSERSTACK_REMOTE_HOST";

    public static final String PLAYWRIGHT_HUB_URL = "wss://cdp.browserstack.com/playwright";

    /** Cucumber step keywords in English; other text in a step description is not a Cucumber step. */
    public static final String[] CUCUMBER_JAVA_STEP_KEYWORDS = {"Given", "When", "Then", "And", "But", "*"};

    /** Where a browser session runs. */
    public enum InfrastructureType {
        BROWSERSTACK_HUB,
        LOCAL_GRID
    }
}
