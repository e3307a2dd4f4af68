package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.Listener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;

/** Helpers of the reporting (observability) side. */
public class ObservabilityUtilityMethods {

    public static String getStackTraceAsString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Sends the events collected so far now, before the caller goes on (a test starts, or the
     * browser session of {@code driver} ends), so the service has them in that order. Does nothing
     * outside a reporting session.
     */
    public static void sendSync(Object driver, BrowserStackConfig config) {
        if (config == null || !config.isTestOpsSession() || !Config.getInstance().isBuildAndAuthPresent()) {
            return;
        }
        Listener.getInstance().sendPending();
    }

    /**
     * Whether the user turned off reporting of this kind of event ("Logs", for example) by naming
     * it in {@code testObservabilityOptions.skipEvents} of the config.
     */
    public static boolean shouldSkipEvent(String eventKind) {
        try {
            Map options = BrowserStackConfig.getInstance().getTestObservabilityOptions();
            Object skipEvents = options == null ? null : options.get("skipEvents");
            if (skipEvents instanceof Collection) {
                for (Object skipped : (Collection<?>) skipEvents) {
                    if (String.valueOf(skipped).equalsIgnoreCase(eventKind)) {
                        return true;
                    }
                }
            } else if (skipEvents != null) {
                for (String skipped : skipEvents.toString().split(",")) {
                    if (skipped.trim().equalsIgnoreCase(eventKind)) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
            // No usable option means nothing is skipped.
        }
        return false;
    }
}
