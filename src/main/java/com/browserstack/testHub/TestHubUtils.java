package com.browserstack.testHub;

import com.browserstack.config.BrowserStackConfig;

import java.util.HashMap;
import java.util.Map;

/** What the run's build is made of, as told to the reporting service and to the remote sessions. */
public class TestHubUtils {

    /** Which products the run uses, by product: each true when the config turns it on. */
    public static Map<String, Boolean> getProductMap() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        Map<String, Boolean> products = new HashMap<>();
        products.put("observability", config.isTestOpsSession());
        products.put("accessibility", config.getAccessibility());
        products.put("percy", config.getPercy());
        products.put("automate", config.isBStackAutomationEnabled());
        return products;
    }
}
