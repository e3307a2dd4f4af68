package com.browserstack.playwright;

import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;

import java.util.HashMap;
import java.util.Map;

/**
 * Playwright's lifecycle in CLI mode, as the agent's hooks in Playwright report it to the automation
 * framework: a browser about to launch (CREATE PRE; a connect reports it through
 * {@link PlaywrightUtils#mergeCaps}), a page created (CREATE POST), a message from the browser
 * (DISPATCH PRE) and a page about to close (QUIT PRE). Nothing happens while the CLI is not running.
 * The agent's hooks are in {@link PlaywrightHooks}.
 */
public class PlaywrightCliEvents {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PlaywrightCliEvents.class);

    public static void beforeLaunch() {
        Map<String, Object> data = new HashMap<>();
        data.put("hook", HookState.PRE.name());
        data.put("frameworkState", AutomationFrameworkState.CREATE.name());
        track(AutomationFrameworkState.CREATE, HookState.PRE, data);
    }

    public static void pageCreated(Object page) {
        Map<String, Object> data = new HashMap<>();
        data.put("instance", AutomationFramework.getTrackedInstance());
        data.put("page", page);
        track(AutomationFrameworkState.CREATE, HookState.POST, data);
    }

    /** The params of a message from the browser, as JSON text; messages without params are not reported. */
    public static void messageDispatched(String params) {
        if (params == null || !SdkCLI.getInstance().isRunning()) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("params", new JSONObject(params));
        track(AutomationFrameworkState.DISPATCH, HookState.PRE, data);
    }

    public static void beforePageClose(Object page) {
        Map<String, Object> data = new HashMap<>();
        data.put("page", page);
        track(AutomationFrameworkState.QUIT, HookState.PRE, data);
    }

    private static void track(AutomationFrameworkState state, HookState hookState, Map<String, Object> data) {
        try {
            SdkCLI sdk = SdkCLI.getInstance();
            if (sdk.isRunning() && sdk.getAutomationFramework() != null) {
                sdk.getAutomationFramework().trackEvent(state, hookState, data);
            }
        } catch (Throwable e) {
            // Playwright goes on as if nothing was tracked.
            logger.error("Playwright event not tracked: state={} hookState={} exception={}", state, hookState,
                    UtilityMethods.getStackTraceAsString(e));
        }
    }
}
