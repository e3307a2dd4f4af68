/*
 * Checks validateBrowserAndVersion's isValid: firefox is refused; chrome (name case ignored)
 * passes at 120 but not at 93; edge fails with "newest" and passes with "latest-2" on the
 * BrowserStack hub but not on a local grid; and playwright-chromium passes with no version on a
 * local grid.
 */
package com.browserstack.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.config.Constants.InfrastructureType;

import org.junit.jupiter.api.Test;

class AccessibilityUtilityMethodsTest {

    private static boolean valid(String browser, String version, InfrastructureType infrastructure) {
        return AccessibilityUtilityMethods.validateBrowserAndVersion(browser, version, infrastructure).isValid;
    }

    @Test
    void chromiumBrowsersFromTheMinimumVersionAndAliasesOnlyOnTheHub() {
        assertFalse(valid("firefox", "120", InfrastructureType.BROWSERSTACK_HUB));
        assertTrue(valid("Chrome", "120.0", InfrastructureType.BROWSERSTACK_HUB));
        assertFalse(valid("chrome", "93", InfrastructureType.BROWSERSTACK_HUB));
        assertFalse(valid("edge", "newest", InfrastructureType.BROWSERSTACK_HUB));
        assertTrue(valid("edge", "latest-2", InfrastructureType.BROWSERSTACK_HUB));
        assertFalse(valid("edge", "latest-2", InfrastructureType.LOCAL_GRID));
        assertTrue(valid("playwright-chromium", null, InfrastructureType.LOCAL_GRID));
    }
}
