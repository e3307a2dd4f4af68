package com.browserstack.gaugeHub;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.AccessibilityUtilityMethods;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * The SDK's side of a Gauge run (the config's framework names gauge).
 */
public class GaugeEventsHub {

    public static boolean isGaugeRun() {
        String framework = BrowserStackConfig.getInstance().getFramework();
        return framework != null && framework.toLowerCase().contains("gauge");
    }

    /** Gauge quits a scenario's driver without a scan-end event of its own: the scan window closes here. */
    public static void finishAccessibilityScanBeforeQuit(RemoteWebDriver driver) {
        AccessibilityUtilityMethods.onAccessibilityScanEnd(driver, BrowserStackConfig.getInstance(), null, null);
    }
}
