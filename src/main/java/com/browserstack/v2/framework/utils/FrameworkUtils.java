package com.browserstack.v2.framework.utils;

import java.net.URI;
import java.util.regex.Pattern;

/**
 * Rules shared by the CLI-mode frameworks and modules.
 */
public class FrameworkUtils {
    private static final Pattern HOOK_STATE = Pattern.compile("^(BEFORE|AFTER)_[A-Z_]+$");

    /**
     * Whether a framework state name names a hook, such as BEFORE_EACH or AFTER_ALL.
     */
    public static boolean matchHookRegex(String stateName) {
        return stateName != null && HOOK_STATE.matcher(stateName).matches();
    }

    /**
     * Whether the url's host is the vendor's own (browserstack.com or one of its subdomains); an
     * url that does not parse is not.
     */
    public static boolean isBrowserstackHubUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            String host = URI.create(url.trim()).getHost();
            if (host == null) {
                return false;
            }
            host = host.toLowerCase();
            return host.equals("browserstack.com") || host.endsWith(".browserstack.com");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
