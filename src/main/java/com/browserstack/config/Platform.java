/*
 * Each platform map is read once, in the constructor; the getters then only return what it kept,
 * and nothing is set after that.
 */
package com.browserstack.config;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of the {@code platforms} list of browserstack.yml: its os, browser and versions, and any
 * other keys as extra capabilities.
 */
public class Platform {
    private final String os;
    private final String osVersion;
    private final String browser;
    private final String browserVersion;
    private final Map<String, Object> capabilities = new HashMap<>();

    public Platform(Map<String, Object> entry) {
        // The keys are removed from a copy, so the yml's own platforms entry keeps all its keys.
        Map<String, Object> rest = new HashMap<>(entry);
        // Each remove both reads a key and drops it, so a named key never lands in capabilities
        // too; {os: Windows, resolution: 1920x1080} leaves only resolution.
        this.os = stringOrNull(rest.remove("os"));
        this.osVersion = stringOrNull(rest.remove("osVersion"));
        this.browser = stringOrNull(rest.remove("browserName"));
        this.browserVersion = stringOrNull(rest.remove("browserVersion"));
        this.capabilities.putAll(rest);
    }

    /**
     * A numeric yml value such as osVersion 11 becomes "11"; a missing key stays null.
     */
    private static String stringOrNull(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    public String getOs() {
        return os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getBrowser() {
        return browser;
    }

    public String getBrowserVersion() {
        return browserVersion;
    }

    public Map<String, Object> getCapabilities() {
        return capabilities;
    }
}
