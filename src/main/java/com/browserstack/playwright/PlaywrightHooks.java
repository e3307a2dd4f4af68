package com.browserstack.playwright;

import com.browserstack.BrowserStackJavaAgent;

import java.util.Map;

/**
 * The agent's hooks into Playwright Java's implementation classes (callback mode): a connect's hub
 * endpoint is merged with the SDK's capabilities and sent through the remote-host setting; before the
 * driver process is created its cli.js is rewritten once; each Browser the driver announces reaches
 * {@link PlaywrightUtils#sendPlatformDetails}; a page a context creates becomes the thread's page; the
 * thread's session is marked before a page or browser closes.
 */
public final class PlaywrightHooks {
    private static final String UTILS = "com.browserstack.playwright.PlaywrightUtils.";
    private static final String IMPL = "com.microsoft.playwright.impl.";

    private PlaywrightHooks() {
    }

    public static void addTo(Map<String, BrowserStackJavaAgent.ClassPatch> hooks) {
        hooks.put(IMPL + "BrowserTypeImpl", host -> host.getDeclaredMethod("connect").insertBefore(
                "$1 = com.browserstack.utils.UtilityMethods.remoteUrl(" + UTILS + "mergeCaps($1));"));
        hooks.put(IMPL + "driver.Driver", host -> host.getDeclaredMethod("createProcessBuilder").insertBefore(
                UTILS + "playwrightProcCreateMethodInvoked();"
                        + "if (" + UTILS + "shouldModifyPlaywrightCoreJSFile()) { " + UTILS + "setPlaywrightPackageDir(driverDir().toString()); }"));
        hooks.put(IMPL + "Connection", host -> host.getDeclaredMethod("createRemoteObject").insertBefore(
                "if (\"Browser\".equals($2.get(\"type\").getAsString())) { " + UTILS + "sendPlatformDetails($2.toString()); }"));
        hooks.put(IMPL + "BrowserContextImpl", host -> host.getDeclaredMethod("newPageImpl").insertAfter(
                "com.browserstack.utils.PlaywrightDriverMap.addPage($_);"));
        hooks.put(IMPL + "PageImpl", host -> host.getDeclaredMethod("close").insertBefore(UTILS + "markCurrentSessionOnClose();"));
        hooks.put(IMPL + "BrowserImpl", host -> host.getDeclaredMethod("close").insertBefore(UTILS + "markCurrentSessionOnClose();"));
    }
}
