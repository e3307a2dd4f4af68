package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.Platform;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * What a test run event says about the Selenium session its test ran on.
 */
public class ObservabilitySeleniumUtilityMethods {
    /** The session id Serenity 4 last handed over on each thread, for marking once its driver is gone. */
    private static final ConcurrentHashMap<Integer, String> serenity4DriverIds = new ConcurrentHashMap<>();
    /** Integrations data by the key a caller looked it up under, for the lookups after the session quit. */
    private static final ConcurrentHashMap<String, JSONObject> integrationsByKey = new ConcurrentHashMap<>();

    public static void addToSerenityDriver4DriverId(String sessionId) {
        if (sessionId != null) {
            serenity4DriverIds.put(UtilityMethods.getCurrentThreadId(), sessionId);
        }
    }

    public static String getSerenity4DriverId() {
        return serenity4DriverIds.get(UtilityMethods.getCurrentThreadId());
    }

    /**
     * The "integrations" block of a test run: the session's cloud provider ("browserstack" when sessions
     * are patched, else "local_grid") with its session id, capabilities, browser and platform. The driver
     * is the given one, else the thread's open session. With a key, what is found is kept under it, and
     * when no session is open any more the block kept under the key is returned; without either, an empty
     * block.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject getIntegrationsData(RemoteWebDriver driver, String key) {
        if (driver == null) {
            TestNgCurrentRemoteWebdriver current = BrowserStackDriverMap.getCurrentActiveDriver();
            driver = current == null ? null : current.getRemoteWebDriver();
        }
        if (!SeleniumMethodUtils.isDriverAlive(driver)) {
            JSONObject kept = key == null ? null : integrationsByKey.get(key);
            return kept != null ? kept : new JSONObject();
        }
        Capabilities capabilities = driver.getCapabilities();
        JSONObject session = new JSONObject();
        session.put("product", "automate");
        session.put("session_id", driver.getSessionId().toString());
        JSONObject capabilityValues = new JSONObject();
        // Enum values (Selenium's Platform) go as their text: json-simple would write them unquoted.
        capabilities.asMap().forEach((name, value) -> capabilityValues.put(name, value instanceof Enum ? value.toString() : value));
        session.put("capabilities", capabilityValues);
        session.put("browser", capabilities.getBrowserName());
        session.put("browser_version", capabilities.getBrowserVersion());
        Platform platform = capabilities.getPlatformName();
        session.put("platform", platform == null ? "" : platform.toString());
        Object platformVersion = capabilities.getCapability("platformVersion");
        session.put("platform_version", platformVersion == null ? "" : platformVersion.toString());
        JSONObject integrations = new JSONObject();
        integrations.put(BrowserStackConfig.getInstance().shouldPatch() ? "browserstack" : "local_grid", session);
        if (key != null) {
            integrationsByKey.put(key, integrations);
        }
        return integrations;
    }
}
