package com.browserstack.cucumberListeners;

import com.browserstack.BrowserStackJavaAgent;

import javassist.CtMethod;

import java.util.Map;

/**
 * The agent's hooks into Cucumber for CLI mode: as Cucumber sets up its plugins,
 * {@link CucumberJunit6Listener} joins them; around each BeforeAll and AfterAll hook the runner of
 * Cucumber 8 (the Cucumber of JUnit Platform 6) executes, the listener is called with the hook's
 * definition and type and the error it ended with.
 */
public final class CucumberJunit6Hooks {
    private static final String LISTENER = "com.browserstack.cucumberListeners.CucumberJunit6Listener.";

    private CucumberJunit6Hooks() {
    }

    public static void addTo(Map<String, BrowserStackJavaAgent.ClassPatch> hooks) {
        hooks.put("io.cucumber.core.plugin.Plugins", host -> host.getDeclaredConstructors()[0].insertAfter(
                LISTENER + "register(this);"));
        hooks.put("io.cucumber.core.runner.Runner", host -> {
            for (CtMethod method : host.getDeclaredMethods("executeTestRunHook")) {
                // The overload that runs one hook definition and returns its error (null when it passed).
                if (method.getParameterTypes().length == 1) {
                    method.insertBefore(LISTENER + "staticHookStarted($1.getDelegate(), $1.getHookType());");
                    method.insertAfter(LISTENER + "staticHookFinished($1.getDelegate(), $1.getHookType(), $_);");
                }
            }
        });
    }
}
