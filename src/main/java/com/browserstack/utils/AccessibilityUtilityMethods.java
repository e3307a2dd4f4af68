package com.browserstack.utils;

import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.accessibility.Context;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.TestData;

import java.util.Locale;
import java.util.regex.Pattern;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Accessibility automation: which sessions and browsers are scanned, and the scan window of a test
 * (opened at its start, closed at its end by saving the scan's results for the test through the
 * session's executor command). The window state is the thread's {@link Context}.
 */
public class AccessibilityUtilityMethods {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AccessibilityUtilityMethods.class);
    /** The scanner runs as a Chromium extension: the Chromium browsers, from this major version on. */
    private static final int MIN_BROWSER_MAJOR_VERSION = 94;
    private static final String[] SUPPORTED_BROWSERS = {"chrome", "chromium", "edge"};
    /** Version names the hub resolves to a current release. */
    private static final Pattern VERSION_ALIAS = Pattern.compile("latest(-\\d+)?|beta|dev|canary");

    /** The outcome of {@link #validateBrowserAndVersion}: valid, or why not. */
    public static class BrowserValidationResult {
        public final boolean isValid;
        public final String errorMessage;

        BrowserValidationResult(boolean isValid, String errorMessage) {
            this.isValid = isValid;
            this.errorMessage = errorMessage;
        }
    }

    /** Accessibility is on in the config and the sessions run on the remote grid. */
    public static boolean isAccessibilityAutomationSession(BrowserStackConfig config) {
        return config != null && UtilityMethods.castNullToBoolean(config.getAccessibility())
                && UtilityMethods.castNullToBoolean(config.isBStackAutomationEnabled());
    }

    public static boolean isBrowserSupportedForAccessibility(String browserName) {
        if (UtilityMethods.isNullOrEmpty(browserName)) {
            return false;
        }
        String name = browserName.toLowerCase(Locale.ROOT);
        for (String supported : SUPPORTED_BROWSERS) {
            if (name.contains(supported)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A supported browser at a version the scanner runs on. A missing version is the current one; version
     * names such as "latest" or "latest-2" are valid only on the hub, the one that resolves them.
     */
    public static BrowserValidationResult validateBrowserAndVersion(String browserName, String browserVersion, Constants.InfrastructureType infrastructure) {
        if (!isBrowserSupportedForAccessibility(browserName)) {
            return new BrowserValidationResult(false, "Accessibility automation is not supported on browser " + browserName);
        }
        if (UtilityMethods.isNullOrEmpty(browserVersion)) {
            return new BrowserValidationResult(true, null);
        }
        String version = browserVersion.trim().toLowerCase(Locale.ROOT);
        if (VERSION_ALIAS.matcher(version).matches()) {
            if (infrastructure == Constants.InfrastructureType.BROWSERSTACK_HUB) {
                return new BrowserValidationResult(true, null);
            }
            return new BrowserValidationResult(false, "Browser version " + browserVersion + " cannot be resolved on " + infrastructure);
        }
        String major = version.split("\\.")[0];
        try {
            if (Integer.parseInt(major) >= MIN_BROWSER_MAJOR_VERSION) {
                return new BrowserValidationResult(true, null);
            }
        } catch (NumberFormatException e) {
            return new BrowserValidationResult(false, "Unknown browser version " + browserVersion);
        }
        return new BrowserValidationResult(false, "Accessibility automation needs " + browserName + " " + MIN_BROWSER_MAJOR_VERSION + " or later, not " + browserVersion);
    }

    /**
     * For an accessibility session, turns scanning on in the launch capabilities when their browser
     * ("browser" or "browserName", version "browser_version" or "browserVersion") can be scanned, off
     * otherwise; the thread's context remembers which.
     */
    public static void checkLaunchCapsForAccessibility(JSONObject caps) {
        if (caps == null || !isAccessibilityAutomationSession(BrowserStackConfig.getInstance())) {
            return;
        }
        String browser = caps.optString("browser", caps.optString("browserName", null));
        String version = caps.has("browser_version") ? String.valueOf(caps.get("browser_version")) : caps.optString("browserVersion", null);
        BrowserValidationResult result = validateBrowserAndVersion(browser, version, Constants.InfrastructureType.BROWSERSTACK_HUB);
        if (!result.isValid) {
            logger.warn("Accessibility scanning is off for this session: {}", result.errorMessage);
        }
        caps.put("browserstack.accessibility", result.isValid);
        Context.getContext().setDriverCompatibleForA11y(result.isValid);
    }

    /**
     * Opens the thread's scan window for the test, unless the driver (when known) cannot be scanned.
     */
    public static void onAccessibilityScanStart(RemoteWebDriver driver, BrowserStackConfig config, TestData testData, TestNgCurrentRemoteWebdriver wrapper) {
        try {
            if (!isAccessibilityAutomationSession(config)) {
                return;
            }
            Context context = Context.getContext();
            RemoteWebDriver scanDriver = driver != null ? driver : wrapper != null ? wrapper.getRemoteWebDriver() : null;
            if (scanDriver != null) {
                BrowserValidationResult result = validateDriver(scanDriver);
                context.setDriverCompatibleForA11y(result.isValid);
                if (!result.isValid) {
                    logger.warn("Accessibility scanning is off for this session: {}", result.errorMessage);
                }
            }
            if (context.isDriverRejectedForA11y()) {
                context.setShouldScan(false);
                return;
            }
            context.setShouldScan(true);
            context.setA11yScanStarted(true);
            context.setScanningActive(true);
            logger.debug("Accessibility scan started for test {}", testData == null ? null : testData.getName());
        } catch (Throwable e) {
            logger.debug("Accessibility scan start failed: {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    public static void onAccessibilityScanEnd(BrowserStackConfig config, TestData testData, TestNgCurrentRemoteWebdriver wrapper) {
        onAccessibilityScanEnd(wrapper == null ? null : wrapper.getRemoteWebDriver(), config, testData, wrapper);
    }

    /**
     * Closes the thread's scan window: when it is open and the driver is alive, the scan's results are
     * saved for the test (the given one, else the thread's current test) through the executor command.
     */
    public static void onAccessibilityScanEnd(RemoteWebDriver driver, BrowserStackConfig config, TestData testData, TestNgCurrentRemoteWebdriver wrapper) {
        if (!isAccessibilityAutomationSession(config)) {
            return;
        }
        Context context = Context.getContext();
        try {
            RemoteWebDriver scanDriver = driver != null ? driver : wrapper != null ? wrapper.getRemoteWebDriver() : null;
            if (!context.shouldScan() || context.isDriverRejectedForA11y() || !SeleniumMethodUtils.isDriverAlive(scanDriver)) {
                logger.debug("Accessibility scan end: no open scan window on a live driver");
                return;
            }
            if (!validateDriver(scanDriver).isValid) {
                return;
            }
            JSONObject arguments = new JSONObject();
            arguments.put("testRunUuid", testData != null ? testData.getOrSetUuid() : CurrentTestMap.getTestForCurrentThread());
            arguments.put("testName", testData != null ? testData.getName() : wrapper != null ? wrapper.getTestName() : null);
            arguments.put("pollingTimeout", Context.getAccessibilityConfiguration().getPollingTimeout());
            SeleniumMethodUtils.executeCommand("saveAccessibilityResults", arguments, scanDriver);
        } catch (Throwable e) {
            logger.debug("Accessibility scan end failed: {}", UtilityMethods.getStackTraceAsString(e));
        } finally {
            context.setShouldScan(false);
            context.setA11yScanStarted(false);
            context.resetScanWindow();
        }
    }

    private static BrowserValidationResult validateDriver(RemoteWebDriver driver) {
        Capabilities capabilities = driver.getCapabilities();
        return validateBrowserAndVersion(capabilities.getBrowserName(), capabilities.getBrowserVersion(), Constants.InfrastructureType.BROWSERSTACK_HUB);
    }
}
