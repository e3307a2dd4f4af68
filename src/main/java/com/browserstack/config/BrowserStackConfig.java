package com.browserstack.config;

import browserstack.shaded.jackson.databind.DeserializationFeature;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The run's settings: browserstack.yml (found by YamlConfigLoader, with ${VAR} substituted), with the
 * config keys that system properties name through Constants.CLI_CAPS_TO_CONFIG laid over it.
 * Built once, on the first getInstance().
 */
public class BrowserStackConfig {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(BrowserStackConfig.class);
    private static BrowserStackConfig instance;

    /**
     * Keys the SDK itself reads; every other top-level key is a capability passed on to the sessions
     * (buildName, projectName and accessibilityOptions are both).
     */
    private static final Set<String> SDK_KEYS = new HashSet<>(Arrays.asList(
            "userName", "accessKey", "buildIdentifier", "framework", "platforms",
            "browserstackLocal", "browserStackLocalOptions", "testObservability", "testObservabilityOptions",
            "accessibility", "percy", "percyCaptureMode", "percyOptions", "proxyHost",
            "proxyPort", "proxyUser", "proxyPassword", "testOrchestrationOptions", "browserstackAutomation",
            "skipSessionStatus", "parallelsPerPlatform", "source"));

    private final Map<String, Object> yml;
    private final List<Platform> platforms = new ArrayList<>();
    private final TestOrchestrationOptions testOrchestrationOptions;
    private final HashMap<Integer, HashMap<String, String>> exceptionDetails = new HashMap<>();
    private String testNGXml;

    BrowserStackConfig(Map<String, Object> yml) {
        this.yml = yml;
        Object platformList = yml.get("platforms");
        if (platformList instanceof List) {
            for (Object entry : (List<?>) platformList) {
                if (entry instanceof Map) {
                    platforms.add(new Platform(castMap(entry)));
                }
            }
        }
        TestOrchestrationOptions options = new TestOrchestrationOptions();
        Object orchestration = yml.get("testOrchestrationOptions");
        if (orchestration instanceof Map) {
            try {
                options = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                        .convertValue(orchestration, TestOrchestrationOptions.class);
            } catch (IllegalArgumentException e) {
                logger.warn("Invalid testOrchestrationOptions in the config file: {}", e.getMessage());
            }
        }
        this.testOrchestrationOptions = options;
    }

    public static synchronized BrowserStackConfig getInstance() {
        if (instance == null) {
            instance = new BrowserStackConfig(load());
        }
        return instance;
    }

    private static Map<String, Object> load() {
        HashMap<String, String> cliCaps = YamlConfigLoader.getPropertiesFromCLI();
        YamlConfigLoader loader = YamlConfigLoader.getInstance();
        Map<String, Object> config = new HashMap<>();
        File ymlFile = loader.getBrowserStackYmlFile(cliCaps);
        if (ymlFile != null && ymlFile.exists()) {
            loader.convertYamlFileToMap(ymlFile, config);
        } else {
            logger.warn("No browserstack.yml found");
        }
        for (Map.Entry<String, List<String>> entry : Constants.CLI_CAPS_TO_CONFIG.entrySet()) {
            for (String alias : entry.getValue()) {
                String value = cliCaps.get(alias.toLowerCase());
                if (value != null) {
                    config.put(entry.getKey(), value);
                }
            }
        }
        return config;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }

    private String getString(String key) {
        Object value = yml.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private Boolean getBoolean(String key, boolean defaultValue) {
        Object value = yml.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(String.valueOf(value));
    }

    private Map<String, Object> getMap(String key) {
        Object value = yml.get(key);
        return value instanceof Map ? castMap(value) : new HashMap<>();
    }

    public String getUserName() {
        return getString("userName");
    }

    public String getAccessKey() {
        return getString("accessKey");
    }

    public String getBuildName() {
        return getString("buildName");
    }

    public String getProjectName() {
        return getString("projectName");
    }

    public String getBuildIdentifier() {
        return getString("buildIdentifier");
    }

    public String getFramework() {
        return getString("framework");
    }

    public List<Platform> getPlatforms() {
        return platforms;
    }

    public Boolean getBrowserstackLocal() {
        return getBoolean("browserstackLocal", false);
    }

    public Map<String, Object> getBrowserStackLocalOptions() {
        return getMap("browserStackLocalOptions");
    }

    /** Whether sessions run on the remote grid (browserstackAutomation, default true). */
    public Boolean isBStackAutomationEnabled() {
        return getBoolean("browserstackAutomation", true);
    }

    /** Whether test events are reported (testObservability). */
    public boolean isTestOpsSession() {
        return getBoolean("testObservability", false);
    }

    public Map<String, Object> getTestObservabilityOptions() {
        return getMap("testObservabilityOptions");
    }

    public Boolean getAccessibility() {
        return getBoolean("accessibility", false);
    }

    public Boolean getPercy() {
        return getBoolean("percy", false);
    }

    /** Percy's capture mode (percyCaptureMode, default auto), compared with the PercyCaptureMode names. */
    public String getPercyCaptureMode() {
        String mode = getString("percyCaptureMode");
        return mode == null ? "auto" : mode;
    }

    public TestOrchestrationOptions getTestOrchestrationOptions() {
        return testOrchestrationOptions;
    }

    /**
     * The JSON-wire capability name ({@code browserstack.*}) of each SDK capability key that has one;
     * other keys are sent under their own name.
     */
    public static HashMap<String, String> getJsonWireHashMap() {
        HashMap<String, String> jsonWire = new HashMap<>();
        for (String key : Arrays.asList("browserstackSDK", "browserstackAutomation", "testhubBuildUuid", "buildProductMap", "networkLogsOptions")) {
            jsonWire.put(key, "browserstack." + key);
        }
        return jsonWire;
    }

    /** Capabilities passed on to every session: the top-level keys the SDK does not read itself. */
    public Map<String, Object> getCapabilities() {
        Map<String, Object> capabilities = new HashMap<>(yml);
        capabilities.keySet().removeAll(SDK_KEYS);
        return capabilities;
    }

    /** proxyHost, proxyPort, proxyUser and proxyPassword, those that are set. */
    public HashMap<String, Object> getProxySettings() {
        HashMap<String, Object> proxy = new HashMap<>();
        for (String key : Arrays.asList("proxyHost", "proxyPort", "proxyUser", "proxyPassword")) {
            if (yml.get(key) != null) {
                proxy.put(key, yml.get(key));
            }
        }
        return proxy;
    }

    public static HashMap<String, Object> currentProxySettings() {
        return getInstance().getProxySettings();
    }

    /** Whether remote sessions are named and marked: the SDK is on and sessions run on the remote grid. */
    public boolean shouldPatch() {
        return UtilityMethods.getBrowserstackEnabled() && isBStackAutomationEnabled();
    }

    public boolean shouldSkipSessionStatus() {
        return getBoolean("skipSessionStatus", false);
    }

    /** The TestNG listeners act unless the config names a framework other than TestNG. */
    public boolean enableTestNGListeners() {
        return getFramework() == null || getFramework().toLowerCase().contains("testng");
    }

    public void setTestNGXml(String testNGXml) {
        this.testNGXml = testNGXml;
    }

    public String getTestNGXml() {
        return testNGXml;
    }

    /** Per platform index, the error message of each session name, for the sessions that failed. */
    public HashMap<Integer, HashMap<String, String>> getExceptionDetails() {
        return exceptionDetails;
    }

    /** The SDK's name and version, as it introduces itself to the services. */
    public String getBrowserstackSDK() {
        String version = BrowserStackConfig.class.getPackage().getImplementationVersion();
        return "java-sdk/" + (version == null ? "dev" : version);
    }

    /** The versions of the test frameworks found on the class path, by framework. */
    public Map<String, String> getFrameworkVersionMap() {
        String classPath = JavaProperties.getClassPath();
        Map<String, String> versions = new HashMap<>();
        String[][] jars = {{"serenity", "serenity-core"}, {"playwright", "playwright"}, {"cucumber", "cucumber-core"},
                {"testng", "testng"}, {"selenium", "selenium-api"}, {"junit-platform", "junit-platform-engine"}};
        for (String[] jar : jars) {
            String version = UtilityMethods.getJarVersion(classPath, jar[1]);
            if (version != null) {
                versions.put(jar[0], version);
            }
        }
        return versions;
    }

    public String getJunitPlatformVersion() {
        return UtilityMethods.getJarVersion(JavaProperties.getClassPath(), "junit-platform-engine");
    }

    public String getJunit5Version() {
        return UtilityMethods.getJarVersion(JavaProperties.getClassPath(), "junit-jupiter-api");
    }

    /** "Junit6" on JUnit Platform 6 or later, "Junit5" on the 1.x platform, else null. */
    public String getJunitPlatformRunnerName() {
        String version = getJunitPlatformVersion();
        if (version == null) {
            return null;
        }
        return version.startsWith("1.") ? "Junit5" : "Junit6";
    }

    private String frameworkLowerCase() {
        return getFramework() == null ? "" : getFramework().toLowerCase();
    }

    /** A plain JUnit run (framework junit4 or junit5, without Cucumber). */
    public boolean isTHJunitSession() {
        return frameworkLowerCase().startsWith("junit");
    }

    public boolean isTHSupportedCucumberJunit4Session() {
        return frameworkLowerCase().contains("cucumber") && frameworkLowerCase().contains("junit4");
    }

    public boolean isTHSupportedCucumberJunit5Session() {
        return frameworkLowerCase().contains("cucumber") && frameworkLowerCase().contains("junit5");
    }
}
