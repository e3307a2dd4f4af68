/*
 * Connects Playwright sessions to BrowserStack reporting through three cooperating paths. First,
 * it appends a Node hook to Playwright's cli.js so that wire messages carrying bStackParams are
 * written as JSON files into a shared temp directory. Second, it turns Playwright wire messages
 * into platform-details maps, keeps them per test run UUID alongside a last-writer-wins fallback,
 * and sends them as CBTSessionCreated events. Third, it builds the caps merged into a wsEndpoint
 * and keeps the merged URL in an inheritable thread-local, which getCapsFromWsEndpoint and
 * getCloudProvider read back later. The session-marking helpers act on the PlaywrightCurrentPage
 * registered for the calling thread, so they only take effect on the thread that owns the page.
 */
package com.browserstack.playwright;

import browserstack.shaded.com.google.common.io.Files;
import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.LocalFactory;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.Platform;
import com.browserstack.config.PlaywrightCurrentPage;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.Listener;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.PlaywrightDriverMap;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.Page;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Almost every method here catches Throwable and only logs or returns a neutral value, so a
 * failure in this instrumentation does not surface in the user's test; the annotation silences the
 * lint rule against that pattern.
 */
@SuppressWarnings("PMD.AvoidCatchingThrowable")
public class PlaywrightUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PlaywrightUtils.class);
    /**
     * The holder is inheritable, so a thread created after setWsUrl starts with the parent's
     * merged endpoint, while threads that already exist keep their own value.
     */
    private static final ThreadLocal<String> wsUrlHolder = new InheritableThreadLocal<>();
    /**
     * Set by playwrightProcCreateMethodInvoked and read by shouldModifyPlaywrightCoreJSFile; both
     * flags are plain static booleans with no synchronization.
     */
    private static boolean playwrightProcCreated = false;
    /**
     * Becomes true only after cli.js has been written back successfully.
     * rewritePlaywrightCoreJSFile does not check it itself, so callers gate on
     * shouldModifyPlaywrightCoreJSFile to avoid appending the hook block a second time.
     */
    private static boolean coreJsRewritten = false;

    // Platform details per test run UUID (for parallel execution)
    private static final ConcurrentHashMap<String, HashMap<String, String>> platformDetailsByTest =
            new ConcurrentHashMap<>();
    // Last-writer-wins fallback for callers that don't have a test run UUID available
    public static HashMap<String, String> finalPlatformDetails = new HashMap<>();

    /**
     * Records that the Playwright driver process has been created, which is the precondition for
     * the core-file rewrite to be allowed.
     */
    public static void playwrightProcCreateMethodInvoked() {
        playwrightProcCreated = true;
    }

    /**
     * True only in the window after process creation and before the first successful rewrite, so
     * the hook is appended at most once per JVM when callers respect it.
     */
    public static boolean shouldModifyPlaywrightCoreJSFile() {
        return playwrightProcCreated && !coreJsRewritten;
    }

    /**
     * Resolves the "package" folder under workingDir (for example "/tmp/pw" gives
     * "/tmp/pw/package") and passes it to the rewrite; any error is logged at debug level and
     * swallowed.
     */
    public static void setPlaywrightPackageDir(String workingDir) {
        try {
            String packageDirPath = Paths.get(workingDir, "package").toString();
            logger.debug("Playwright package path discovered: " + packageDirPath);
            rewritePlaywrightCoreJSFile(packageDirPath);
        } catch (Throwable ex) {
            logger.debug("Unable to modify playwright core: " + UtilityMethods.getStackTraceAsString(ex));
        }
    }

    /**
     * Replaces every occurrence of the platform file separator with the value from
     * UtilityMethods.getFileSeparatorRegex. The details-file path and the require path written
     * into the Node hook both go through this, so they are normalized the same way.
     */
    public static String updatePathForOS(String path) {
        return path.replace(System.getProperty("file.separator"), UtilityMethods.getFileSeparatorRegex());
    }

    /**
     * Get PlaywrightCurrentPage for the current thread.
     * Returns null if no Playwright session exists for this thread.
     */
    private static PlaywrightCurrentPage getCurrentThreadPlaywrightPage() {
        try {
            // The lookup key is the thread id narrowed to int. A missing map entry, or a value
            // that is not a PlaywrightCurrentPage, ends up as null, so callers treat "no page" and
            // "lookup failed" the same way.
            return (PlaywrightCurrentPage) PlaywrightDriverMap.getPlaywrightPageMap().get((int) Thread.currentThread().getId());
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Update the session name for the current thread's Playwright session.
     * Does NOT call updateStatus() — caller is responsible for that.
     *
     * @param sessionName the session name to set
     */
    public static void markCurrentSessionName(String sessionName) {
        // A null page or an empty name is a silent no-op. Only the name changes here; nothing
        // reaches the cloud until a later updateStatus call.
        try {
            PlaywrightCurrentPage page = getCurrentThreadPlaywrightPage();
            if (page == null) return;
            if (UtilityMethods.isNullOrEmpty(sessionName)) return;
            page.updateSessionName(sessionName);
        } catch (Throwable ex) {
            logger.debug("[PW-mark] markCurrentSessionName failed: " + UtilityMethods.getStackTraceAsString(ex));
        }
    }

    /**
     * Mark the current thread's Playwright session as failed (without flushing to cloud API).
     *
     * @param errorMessage optional error message to add to the session's errorMessages list
     */
    public static void markCurrentSessionFailed(String errorMessage) {
        // Sets "failed" unconditionally, so it overwrites an earlier "passed", whereas the passed
        // helpers never downgrade a recorded status. Each call with a non-empty message appends
        // one more entry to the page's error list.
        try {
            PlaywrightCurrentPage page = getCurrentThreadPlaywrightPage();
            if (page == null) return;
            page.setSessionStatus("failed");
            if (!UtilityMethods.isNullOrEmpty(errorMessage)) {
                page.addSessionErrorMessage(errorMessage);
            }
        } catch (Throwable ex) {
            logger.debug("[PW-mark] markCurrentSessionFailed failed: " + UtilityMethods.getStackTraceAsString(ex));
        }
    }

    /**
     * Mark the current thread's Playwright session as failed AND flush to cloud API.
     *
     * @param errorMessage optional error message
     */
    public static void markCurrentSessionFailedAndFlush(String errorMessage) {
        // Same marking as markCurrentSessionFailed, followed by updateStatus, which pushes the
        // accumulated status and messages in the same call.
        try {
            PlaywrightCurrentPage page = getCurrentThreadPlaywrightPage();
            if (page == null) return;
            page.setSessionStatus("failed");
            if (!UtilityMethods.isNullOrEmpty(errorMessage)) {
                page.addSessionErrorMessage(errorMessage);
            }
            page.updateStatus();
        } catch (Throwable ex) {
            logger.debug("[PW-mark] markCurrentSessionFailedAndFlush failed: " + UtilityMethods.getStackTraceAsString(ex));
        }
    }

    /**
     * Mark the current thread's Playwright session as passed AND flush to cloud API,
     * unless a status has already been recorded.
     */
    public static void markCurrentSessionPassedAndFlush() {
        // updateStatus is called even when a status already exists, so a previously recorded
        // "failed" is flushed again rather than being replaced.
        try {
            PlaywrightCurrentPage page = getCurrentThreadPlaywrightPage();
            if (page == null) return;
            // Idempotent: if already failed, do NOT overwrite to passed
            if (page.getSessionStatus() == null) {
                page.setSessionStatus("passed");
            }
            page.updateStatus();
        } catch (Throwable ex) {
            logger.debug("[PW-mark] markCurrentSessionPassedAndFlush failed: " + UtilityMethods.getStackTraceAsString(ex));
        }
    }

    /**
     * On session close: set the name from BrowserStackDriverMap, mark passed if no status was recorded,
     * and flush to cloud API. Only runs for Cucumber and Gauge frameworks, and never for TestNG.
     */
    public static void markCurrentSessionOnClose() {
        // A missing config or framework name stops here, before any page lookup, so non-configured
        // runs never touch session state.
        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (config == null || config.getFramework() == null) return;

            String fw = config.getFramework().toLowerCase();
            // The filter works on substrings of the lowercased framework name. For example, a name
            // that contains both "cucumber" and "testng" passes this check and is then rejected by
            // the TestNG check below.
            if (!fw.contains("cucumber") && !fw.contains("gauge")) return;

            // Skip TestNG
            if (fw.contains("testng")) return;

            PlaywrightCurrentPage page = getCurrentThreadPlaywrightPage();
            if (page == null) return;

            // The name comes from BrowserStackDriverMap under the same int-narrowed thread id used
            // for the page lookup; an empty name leaves the page's current name unchanged.
            String sessionName = BrowserStackDriverMap.getSessionName((int) Thread.currentThread().getId());
            if (!UtilityMethods.isNullOrEmpty(sessionName)) {
                page.updateSessionName(sessionName);
            }

            // A status set earlier by one of the mark helpers wins; "passed" is only a default for
            // sessions that nothing else has marked.
            if (page.getSessionStatus() == null) {
                page.setSessionStatus("passed");
            }

            page.updateStatus();
        } catch (Throwable ex) {
            logger.debug("[PW-mark] markCurrentSessionOnClose failed: " + UtilityMethods.getStackTraceAsString(ex));
        }
    }

    /**
     * The directory is shared through the system property bstackPwDir, so the first call creates
     * it and every later call, including getPlaywrightDetailsPath, reuses it. deleteOnExit on a
     * directory only removes it if it is empty when the JVM exits.
     */
    public static String getPlaywrightTempDir() {
        String pwTempDir = System.getProperty("bstackPwDir");
        if(UtilityMethods.isNullOrEmpty(pwTempDir)) {
            File directory = Files.createTempDir();
            directory.deleteOnExit();
            pwTempDir = directory.getAbsolutePath();
            System.setProperty("bstackPwDir", pwTempDir);
            logger.debug("Playwright temp directory created at: " + pwTempDir);
        }

        return pwTempDir;
    }

    /**
     * Builds the path that the Node hook writes to: platformDetails_<pid>_<tid>.json in the shared
     * temp directory; for example, pid 4242 and thread 17 give platformDetails_4242_17.json. The
     * hook takes both numbers from BSTACK_JAVA_PROCESS_ID and BSTACK_JAVA_THREAD_ID, so the names
     * only match when those variables carry this JVM's pid and thread id.
     */
    public static String getPlaywrightDetailsPath() {
        UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID");
        try {
            // Repeats getPlaywrightTempDir's create-once logic so the path always points into the
            // same bstackPwDir directory that the hook was given.
            String pwTempDir = System.getProperty("bstackPwDir");
            if(UtilityMethods.isNullOrEmpty(pwTempDir)) {
                File directory = Files.createTempDir();
                directory.deleteOnExit();
                pwTempDir = directory.getAbsolutePath();
                System.setProperty("bstackPwDir", pwTempDir);
                logger.debug("[junit5] Playwright details directory created at: " + pwTempDir);
            }
            Integer pid = UtilityMethods.getCurrentProcessId();
            String tid = String.valueOf(UtilityMethods.getCurrentThreadId());
            String format = String.format("platformDetails_%s_%s.json", pid, tid);
            String platformDetailsPath = Paths.get(pwTempDir).resolve(format).toString();
            // On any failure the method returns an empty string instead of a path, so callers must
            // check for "" before reading the file.
            return updatePathForOS(platformDetailsPath);
        } catch (Throwable ex) {
            logger.error("Unable to create playwright directory file: " + UtilityMethods.getStackTraceAsString(ex));
        }
        return "";
    }

    /**
     * Reports true only when PlaywrightDriverMap has a current page for this context; it does not
     * look at config or wsEndpoint.
     */
    public static boolean isPlaywrightSession() {
        return PlaywrightDriverMap.getCurrentPlaywrightPage() != null;
    }

    /**
     * Reads cli.js, appends a self-contained hook block when crConnection.js exists, and writes
     * the whole file back. Without a detected Playwright version nothing is touched and the
     * rewrite flag stays false.
     */
    public static void rewritePlaywrightCoreJSFile(String playwrightDir) {
        try {
            String pwVersion = (String) BrowserStackConfig.getInstance().getFrameworkVersionMap().get("playwright");
            if(UtilityMethods.isNullOrEmpty(pwVersion)) {
                logger.debug("Unable to detect playwright version, can not set platform details for playwright");
                return;
            }
            // The layout is chosen from the version: when isComparableVersionLarge accepts
            // pwVersion against "1.42.0", cli.js sits directly under playwrightDir; otherwise it
            // is under lib/cli.
            String cliFilePath = (UtilityMethods.isComparableVersionLarge(pwVersion, "1.42.0")) ?
                Paths.get(playwrightDir, "cli.js").toAbsolutePath().toString() :
                Paths.get(playwrightDir, "lib", "cli", "cli.js").toAbsolutePath().toString() ;
            if(java.nio.file.Files.exists(Paths.get(cliFilePath))) {
                logger.debug(String.format("Transform %s from playwright core package", cliFilePath));
                // Both the read here and the getBytes call at write time use the platform default
                // charset, so the original content goes through the same encoding in both
                // directions.
                String fileContent = new String(java.nio.file.Files.readAllBytes(Paths.get(cliFilePath)));
                String pwPlatformDetailsDir = getPlaywrightTempDir().toString();
                Path crConnectionPath = Paths.get(playwrightDir).resolve("lib").resolve("server").resolve("chromium").resolve("crConnection.js");
                // The directory is inserted into a single-quoted JS string literal, so each
                // backslash is doubled; for example C:\tmp\x becomes C:\\tmp\\x in the source,
                // which Node reads back as C:\tmp\x.
                pwPlatformDetailsDir = pwPlatformDetailsDir.replace("\\","\\\\");

                // The CRConnection hook is only injected when crConnection.js exists; newer bundled
                // Playwright layouts don't ship it, and cli.js is then left unmodified.
                if (java.nio.file.Files.exists(crConnectionPath)) {
                    // The require path is only passed through updatePathForOS, not the backslash
                    // doubling applied to the temp dir, before being placed inside quotes.
                    String crConnectionFileForScript = updatePathForOS(crConnectionPath.toAbsolutePath().toString());

                    StringBuilder codeToModifyFile = new StringBuilder();

                    // The outer JS try wraps the whole injected block, so an error while
                    // installing the hook is logged to the console and the rest of cli.js keeps
                    // running.
                    codeToModifyFile.append("try {\n");

                    // The require is guarded by its own try/catch so a failed require just skips the hook.
                    codeToModifyFile.append("var bstackCrConn;\n");
                    // If the require throws, bstackCrConn stays undefined and the guard that
                    // follows skips the property override entirely.
                    codeToModifyFile.append(String.format(
                        "try { bstackCrConn = require('%s').CRConnection; } catch (bstackErr) { try { console.debug('BrowserStack Automation: CRConnection require failed despite crConnection.js being present; platform-details _onMessage hook skipped (session linking falls back to getSessionDetails): ' + bstackErr); } catch (bstackLogErr) {} }\n",
                        crConnectionFileForScript));
                    // The prototype check keeps defineProperty from running on a non-function
                    // export.
                    codeToModifyFile.append("if (bstackCrConn && bstackCrConn.prototype) {\n");

                    // Capture the original _onMessage outside the getter body, so the wrapper
                    // is not re-captured on every getter invocation.
                    codeToModifyFile.append("var bstackOrigOnMessage = bstackCrConn.prototype._onMessage;\n");

                    // Object.defineProperty intercepts the _onMessage getter so messages that carry
                    // bStackParams are written to the Playwright temp directory.
                    codeToModifyFile.append("Object.defineProperty(bstackCrConn.prototype, '_onMessage', {\n    get: function () {\n");
                    // Every read of _onMessage returns a fresh wrapper that may write the message
                    // to disk and then calls the captured original with the same this and
                    // arguments, so the connection's own message handling always runs.
                    codeToModifyFile.append("        return function _onMessage(message) {\n");
                    codeToModifyFile.append("            try {\n");
                    // Only messages that carry bStackParams are written; every other message goes
                    // straight to the original handler.
                    codeToModifyFile.append("                if (message && message.bStackParams) {\n");
                    codeToModifyFile.append("                    const path = require('path');\n");
                    codeToModifyFile.append(String.format("                    const processId = process.pid;\n"));
                    // Without the environment variables both ids fall back to '0', giving the file
                    // name platformDetails_0_0.json.
                    codeToModifyFile.append("                    const javaThreadId = process.env.BSTACK_JAVA_THREAD_ID || '0';\n");
                    codeToModifyFile.append("                    const javaProcessId = process.env.BSTACK_JAVA_PROCESS_ID || '0';\n");
                    // The directory is fixed into cli.js when the rewrite runs, so the hook keeps
                    // writing there even if bstackPwDir changes later in this JVM.
                    codeToModifyFile.append(String.format("const basePwDir = '%s';\n", pwPlatformDetailsDir));
                    codeToModifyFile.append("                    const fileName = `platformDetails_${javaProcessId}_${javaThreadId}.json`;\n");
                    codeToModifyFile.append("                    const detailsPath = path.join(basePwDir, fileName);\n");
                    // writeFileSync replaces the file each time, so for a given pid and thread
                    // pair the file holds only the latest message with bStackParams.
                    codeToModifyFile.append("                    require('fs').writeFileSync(detailsPath, JSON.stringify(message));\n");
                    codeToModifyFile.append("                }\n");
                    // A failed write is logged and does not stop delegation to the original
                    // handler.
                    codeToModifyFile.append("            } catch (error) {\n");
                    codeToModifyFile.append("                console.error('BrowserStack Automation might not work as expected. Error writing message to file:', error);\n");
                    codeToModifyFile.append("            }\n");
                    codeToModifyFile.append("            return bstackOrigOnMessage.apply(this, arguments);\n");
                    codeToModifyFile.append("        };\n    }\n");
                    codeToModifyFile.append("});\n");
                    codeToModifyFile.append("}\n");

                    codeToModifyFile.append("} catch (bstackHookErr) {\n");
                    codeToModifyFile.append("    console.error('BrowserStack Automation might not work as expected. Error installing CRConnection hook:', bstackHookErr);\n");
                    codeToModifyFile.append("}\n");

                    // The block is appended after the existing content, so it runs after the
                    // module's own top-level code each time cli.js is loaded.
                    fileContent = fileContent + "\n" + codeToModifyFile;
                } else {
                    // In this branch the file is still written back, with unchanged content, and
                    // coreJsRewritten still becomes true.
                    logger.debug("SDK-7796: crConnection.js absent (PW>=1.60 bundled layout) \u2014 skipping CRConnection _onMessage injection to avoid hanging driver init; session-linking handled via getSessionDetails fallback.");
                }

                try {
                    java.nio.file.Files.write(Paths.get(cliFilePath), fileContent.getBytes());
                    logger.debug("File rewriting done");
                    logger.debug("Platform details written to directory: " + pwPlatformDetailsDir);
                    // The flag flips only after the write succeeds, so a failed write leaves the
                    // rewrite allowed on a later call.
                    coreJsRewritten = true;
                } catch (Throwable ex) {
                    // The wrapping exception is caught by the outer handler and logged at error
                    // level; it never leaves this method.
                    throw new Exception("Unable to re-write file: " + UtilityMethods.getStackTraceAsString(ex));
                }
            } else {
                logger.debug("Playwright core file not found, cannot set platform details for Playwright");
            }
        } catch (Throwable ex) {
            logger.error("Unable to re-write file: " + UtilityMethods.getStackTraceAsString(ex));
        }
    }

    /**
     * Build a platform-details map for Playwright CBT messages. Messages carrying {@code bsParams} or
     * {@code bStackParams} are read from those params; otherwise the caps from the wsEndpoint are used.
     *
     * @param message Serialized Playwright wire message
     * @return Normalized CBT payload map or {@code null} if no usable details available
     */
    public static HashMap<String, String> buildPlatformDetailsMap(String message) {
        // The page is looked up once here and used only to prefer the browser version reported by
        // the page itself.
        PlaywrightCurrentPage pwPage = PlaywrightDriverMap.getCurrentPage();
        HashMap<String, String> browserStackPlatformDetails = new HashMap<>();
        String sessionId = "";
        String platformName = "";
        String platformVersion = "";
        String browserVersion = "";

        // A message that is not a JSON object makes the org.json constructor throw.
        // sendPlatformDetails catches that, while createAndSetPlatformDetails lets it propagate.
        JSONObject playwrightMessage = new JSONObject(message);

        // bStackParams is the key the injected hook filters on; bsParams is the other accepted
        // source. When both are present, bStackParams wins.
        boolean hasFalconParams = playwrightMessage.keySet().contains("bStackParams");
        boolean hasPatchedParams = playwrightMessage.keySet().contains("bsParams");
        JSONObject cloudCapsFromWsEndpoint = getCapsFromWsEndpoint();

        // Messages without either params key are dropped in patch mode. Otherwise the platform is
        // taken from the caps in this thread's wsEndpoint, and null is returned if no endpoint is
        // set.
        if (!hasPatchedParams && !hasFalconParams) {
            BrowserStackConfig guardCfg = BrowserStackConfig.getInstance();
            if (guardCfg != null && guardCfg.shouldPatch()) {
                String gType = playwrightMessage.has("type") ? playwrightMessage.get("type").toString() : "?";
                String gGuid = playwrightMessage.has("guid") ? playwrightMessage.get("guid").toString() : "?";
                logger.debug("Skipping CBT for non-BrowserStack-params Playwright message in BrowserStack mode "
                        + "(likely an internal default Browser). type={}, guid={}", gType, gGuid);
                return null;
            }
            if (cloudCapsFromWsEndpoint == null) {
                logger.debug("Couldn't determine platform for local-grid session (wsEndpoint not visible on current thread).");
                return null;
            }
            logger.trace("Couldn't find platform related details in playwrightMessage: " + message);
            // In this fallback the session id is always an empty string, and the OS and browser
            // come straight from the endpoint's browser, os and os_version caps.
            browserStackPlatformDetails.put("sessionId", sessionId);
            browserStackPlatformDetails.put("browserName", (String) cloudCapsFromWsEndpoint.get("browser"));
            browserStackPlatformDetails.put("platformName", (String) cloudCapsFromWsEndpoint.get("os"));
            browserStackPlatformDetails.put("platformVersion", (String) cloudCapsFromWsEndpoint.get("os_version"));
            // The browser version reported by the page takes precedence over the browser_version
            // cap.
            browserStackPlatformDetails.put("browserVersion", pwPage != null && pwPage.getBrowserVersionFromPage() != null ? pwPage.getBrowserVersionFromPage() : (String) cloudCapsFromWsEndpoint.get("browser_version"));
            return browserStackPlatformDetails;
        }

        // Read sessionId + platformDetails from bsParams or bStackParams
        JSONObject bsParams = hasFalconParams
                ? (JSONObject) playwrightMessage.get("bStackParams")
                : (JSONObject) playwrightMessage.get("bsParams");

        // Without a params object there is no session id to report, so no map is built.
        if (bsParams == null) {
            logger.debug("buildPlatformDetailsMap: bsParams/bStackParams present but null \u2014 skipping CBT.");
            return null;
        }

        // org.json get throws when a key is absent, so sessionId, browserName and platformDetails
        // must all be present in the params object; platformName and platformVersion stay "" when
        // platformDetails is null.
        sessionId = (String) bsParams.get("sessionId");
        String pwName = (String) bsParams.get("browserName");
        JSONObject platformDetails = (JSONObject) bsParams.get("platformDetails");
        if (platformDetails != null) {
            platformName = (String) platformDetails.get("platformName");
            platformVersion = (String) platformDetails.get("platformVersion");
        }

        // Only the bStackParams path uses the page, then the endpoint caps, for the browser
        // version; if neither has one, browserVersion stays "".
        if (hasFalconParams) {
            // Prefer the browser version from the page itself, then the wsEndpoint caps
            if (pwPage != null && pwPage.getBrowserVersionFromPage() != null) {
                browserVersion = pwPage.getBrowserVersionFromPage();
            } else if (cloudCapsFromWsEndpoint != null) {
                browserVersion = (String) cloudCapsFromWsEndpoint.get("browser_version");
            }
        } else {
            // Read browser version, and name when missing, from the initializer
            JSONObject initializer = (JSONObject) playwrightMessage.get("initializer");
            // In the bsParams path the message must contain an initializer key for get to succeed.
            // For example, {"name":"chromium","version":"120.0"} with an empty browserName gives
            // the name chromium and the version 120.0.
            if (initializer != null) {
                browserVersion = initializer.has("version") ? (String) initializer.get("version") : browserVersion;
                pwName = UtilityMethods.isNullOrEmpty(pwName) && initializer.has("name") ? (String) initializer.get("name") : pwName;
            }
        }

        // The browser from the wsEndpoint caps, when present, overrides the browser name
        String browserFromCaps = null;
        // The endpoint's browser cap, or browserName if browser is absent, replaces any name taken
        // from the message; for example, caps with "browser":"chrome" force browserName to chrome.
        if (cloudCapsFromWsEndpoint != null) {
            Object b = cloudCapsFromWsEndpoint.has("browser") ? cloudCapsFromWsEndpoint.get("browser") : null;
            if (b == null && cloudCapsFromWsEndpoint.has("browserName")) {
                b = cloudCapsFromWsEndpoint.get("browserName");
            }
            if (b != null) browserFromCaps = String.valueOf(b);
        }
        final String BROWSER_FROM_CAPS = browserFromCaps;
        if (!UtilityMethods.isNullOrEmpty(BROWSER_FROM_CAPS)) {
            pwName = BROWSER_FROM_CAPS;
        }

        // When this path is reached, all five keys are set; a value that could not be found is an
        // empty string rather than a missing key.
        browserStackPlatformDetails.put("sessionId", sessionId);
        browserStackPlatformDetails.put("browserName", pwName);
        browserStackPlatformDetails.put("platformName", platformName);
        browserStackPlatformDetails.put("platformVersion", platformVersion);
        browserStackPlatformDetails.put("browserVersion", browserVersion);
        return browserStackPlatformDetails;
    }

    /** Executor command that asks for the session details. */
    private static final String EXECUTOR_ACTION_GET_SESSION_DETAILS =
        "browserstack_executor: {\"action\":\"getSessionDetails\"}";

    /**
     * Fire the {@code getSessionDetails} executor action on the given page and return the
     * session details. Returns {@code null} if the object isn't a Page, the result is empty
     * or not JSON, or the call fails.
     */
    public static JSONObject fetchSessionDetails(Object pwPageObj) {
        // Anything that is not a Playwright Page returns null without a remote call.
        if (!(pwPageObj instanceof Page)) return null;
        try {
            Page page = (Page) pwPageObj;
            // The executor command is passed as the argument to a function that ignores it;
            // whatever evaluate returns is treated as the session details.
            Object details = page.evaluate("_ => {}", EXECUTOR_ACTION_GET_SESSION_DETAILS);
            if (details == null) return null;
            // A Map result is wrapped directly. Any other result must be text whose trimmed form
            // starts with "{"; for example, "  {\"hashed_id\":\"x\"}" parses, while "ok" returns
            // null.
            if (details instanceof Map) {
                return new JSONObject((Map) details);
            }
            String s = details.toString();
            return UtilityMethods.isNullOrEmpty(s) || !s.trim().startsWith("{")
                ? null
                : new JSONObject(s);
        } catch (Throwable ex) {
            logger.debug("fetchSessionDetails: unable to fetch session details via executor (non-fatal): "
                + ex.toString());
            return null;
        }
    }

    /**
     * Extract {@code hashed_id} from a {@code getSessionDetails} payload, preferring the
     * top-level value and falling back to the one inside {@code automation_session}.
     */
    public static String sessionIdFrom(JSONObject details) {
        // For example, {"hashed_id":null,"automation_session":{"hashed_id":"abc"}} returns "abc",
        // because a JSON null at the top level counts as absent.
        String top = getStringValue(details, "hashed_id");
        return top != null ? top : getStringValue(getAutomationSession(details), "hashed_id");
    }

    /** Extract the session {@code name} from a {@code getSessionDetails} payload. */
    public static String sessionNameFrom(JSONObject details) {
        // Uses the same fallback as sessionIdFrom: a top-level name wins, otherwise the name under
        // automation_session is used.
        String top = getStringValue(details, "name");
        return top != null ? top : getStringValue(getAutomationSession(details), "name");
    }

    /**
     * Extract the {@code os/os_version/browser/browser_version} block from a
     * {@code getSessionDetails} payload. Uses {@code automation_session} when present, else the
     * top level; returns {@code null} if none of the fields are set.
     */
    public static JSONObject sessionPlatformFrom(JSONObject details) {
        // When automation_session exists, only its fields are read and the top-level os or browser
        // values are ignored, even if the nested object lacks them.
        JSONObject nested = getAutomationSession(details);
        JSONObject src = nested != null ? nested : details;
        if (src == null) return null;
        JSONObject p = new JSONObject();
        String[] fields = {"os", "os_version", "browser", "browser_version"};
        for (String f : fields) putIfPresent(p, f, getStringValue(src, f));
        // Only non-empty values are copied, so a payload with only "browser":"chrome" returns
        // {"browser":"chrome"}, and one with none of the four fields returns null.
        return p.isEmpty() ? null : p;
    }

    /**
     * Build the normalized {@code os} / {@code os_version} / {@code browser} /
     * {@code browser_version} block from a platform-details map. Returns {@code null} if
     * the map is null or none of the fields are set.
     */
    public static JSONObject sessionPlatformFromConnectDetails(Map<String, String> connectDetails) {
        // Renames the keys written by buildPlatformDetailsMap to the getSessionDetails style, so
        // both sources produce the same os, os_version, browser and browser_version shape.
        if (connectDetails == null) return null;
        JSONObject p = new JSONObject();
        putIfPresent(p, "os", connectDetails.get("platformName"));
        putIfPresent(p, "os_version", connectDetails.get("platformVersion"));
        putIfPresent(p, "browser", connectDetails.get("browserName"));
        putIfPresent(p, "browser_version", connectDetails.get("browserVersion"));
        return p.isEmpty() ? null : p;
    }

    /**
     * automation_session may be a nested object or a JSON string. A string that starts with "{"
     * but is not valid JSON makes the constructor throw out of the caller.
     */
    private static JSONObject getAutomationSession(JSONObject details) {
        if (details == null) return null;
        Object nested = details.opt("automation_session");
        if (nested instanceof JSONObject) return (JSONObject) nested;
        if (nested instanceof String && ((String) nested).trim().startsWith("{"))
            return new JSONObject((String) nested);
        return null;
    }

    /**
     * A missing key, a JSON null, an empty string and the literal text "null" all become null; any
     * other value is stringified, so 42 becomes "42".
     */
    private static String getStringValue(JSONObject src, String key) {
        if (src == null) return null;
        Object v = src.opt(key);
        if (v == null || JSONObject.NULL.equals(v)) return null;
        String s = String.valueOf(v);
        return UtilityMethods.isNullOrEmpty(s) || "null".equals(s) ? null : s;
    }

    /**
     * Skips empty values and the literal "null", which keeps the resulting block free of
     * placeholder fields.
     */
    private static void putIfPresent(JSONObject dst, String key, String value) {
        if (!UtilityMethods.isNullOrEmpty(value) && !"null".equals(value)) dst.put(key, value);
    }

    /**
     * Create and set platform details for Playwright sessions.
     * Delegates map construction to buildPlatformDetailsMap() and assigns finalPlatformDetails.
     *
     * @param message Serialized Playwright wire message
     */
    public static void createAndSetPlatformDetails(String message) {
        // A null result keeps the previous fallback, so a message without usable details never
        // clears earlier data.
        HashMap<String, String> platformDetails = buildPlatformDetailsMap(message);
        if (platformDetails != null) {
            finalPlatformDetails = platformDetails;
        }
    }

    /**
     * Store platform details for a specific test (for parallel execution).
     * Also updates finalPlatformDetails.
     *
     * @param testRunUuid The test run UUID
     * @param platformDetails The platform details for this test
     */
    public static void storePlatformDetailsForTest(String testRunUuid, HashMap<String, String> platformDetails) {
        // ConcurrentHashMap rejects null keys and values, so the guard avoids the
        // NullPointerException that put would throw.
        if (testRunUuid == null || platformDetails == null) {
            return;
        }
        platformDetailsByTest.put(testRunUuid, platformDetails);
        // The fallback is updated too, so callers without a UUID see the most recently stored
        // details from any thread.
        finalPlatformDetails = platformDetails;
    }

    /**
     * Get platform details for a specific test (for parallel execution).
     *
     * @param testRunUuid The test run UUID
     * @return Platform details for the test, or finalPlatformDetails as fallback
     */
    public static HashMap<String, String> getPlatformDetailsForTest(String testRunUuid) {
        // A null UUID or an unknown UUID both fall back to finalPlatformDetails, which starts as
        // an empty map rather than null.
        if (testRunUuid != null) {
            HashMap<String, String> details = platformDetailsByTest.get(testRunUuid);
            if (details != null) {
                return details;
            }
        }
        // Fallback to shared finalPlatformDetails
        return finalPlatformDetails;
    }

    /**
     * Build the integrations block, keyed by cloud provider, from the platform details.
     * Returns null if nothing could be built.
     */
    private static browserstack.shaded.org.json.simple.JSONObject buildCloudProviderInfo(HashMap<String, String> platformDetails, BrowserStackConfig config) {
        // Produces {<provider>: {capabilities:{}, product:"automate", session_id, browser,
        // platform, platform_version, browser_version}}. An empty details map still yields this
        // block, with empty strings.
        browserstack.shaded.org.json.simple.JSONObject cloudProviderInfo = new browserstack.shaded.org.json.simple.JSONObject();
        browserstack.shaded.org.json.simple.JSONObject integrations = new browserstack.shaded.org.json.simple.JSONObject();
        try {
            cloudProviderInfo.put("capabilities", new browserstack.shaded.org.json.simple.JSONObject());
            cloudProviderInfo.put("product", "automate");
            // getOrDefault only replaces absent keys; a key that is present with a null value
            // stays null in the payload.
            cloudProviderInfo.put("session_id", platformDetails.getOrDefault("sessionId", ""));
            cloudProviderInfo.put("browser", platformDetails.getOrDefault("browserName", ""));
            cloudProviderInfo.put("platform", platformDetails.getOrDefault("platformName", ""));
            cloudProviderInfo.put("platform_version", platformDetails.getOrDefault("platformVersion", ""));
            cloudProviderInfo.put("browser_version", platformDetails.getOrDefault("browserVersion", ""));
            // The outer key is the result of getCloudProvider, "browserstack" or "local_grid",
            // which depends on the current thread's wsEndpoint.
            integrations.put(getCloudProvider(config), cloudProviderInfo);
        } catch (Throwable ex) {
            // Any exception while filling the block, such as null platformDetails, leaves
            // integrations empty, so the method returns null below.
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating platform details : " + ObservabilityUtilityMethods.getStackTraceAsString(ex) + "\n", false, true);
        }
        if (integrations.isEmpty()) {
            logger.debug("No cloud provider details found, unable to send CBT Info");
            return null;
        }
        return integrations;
    }

    /**
     * Get cloud provider info for the current test.
     * Uses the test UUID from the current thread; if not set, falls back to finalPlatformDetails.
     *
     * @return Cloud provider info object
     */
    public static browserstack.shaded.org.json.simple.JSONObject getCloudProviderInfo() {
        // The UUID comes from CurrentTestMap for the calling thread; with no UUID, the shared
        // fallback details are used.
        String testRunUuid = CurrentTestMap.getTestForCurrentThread();
        if (testRunUuid == null) {
            logger.debug("getCloudProviderInfo() called without test_run_uuid \u2014 falling back to last-writer-wins finalPlatformDetails. Under PPP>1 this may attribute CBT to the wrong session. See SDK-4973-followup.");
        }
        return getCloudProviderInfo(testRunUuid);
    }

    @SuppressWarnings("unchecked")
    public static browserstack.shaded.org.json.simple.JSONObject getCloudProviderInfo(String testRunUuid) {
        // Every call rebuilds the block, so the provider key reflects this thread's wsEndpoint at
        // the time of the call.
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        return buildCloudProviderInfo(getPlatformDetailsForTest(testRunUuid), browserStackConfig);
    }

    /**
     * Parse the Playwright wire message to extract session params, build platform
     * details, and send a CBTSessionCreated event via the Listener.
     */
    public static void sendPlatformDetails(String message) {
        // Steps run in this order: build the map, store it (under the UUID or as the fallback),
        // build integrations, then send. An early exit at any step skips only the steps after it.
        try {
            BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
            String testRunUuid = CurrentTestMap.getTestForCurrentThread();

            // A null map means the message had no usable platform, and in that case nothing is
            // stored.
            HashMap<String, String> browserStackPlatformDetails = buildPlatformDetailsMap(message);
            if (browserStackPlatformDetails == null) {
                logger.debug("sendPlatformDetails: Could not build platform details (no caps).");
                return;
            }

            // Without a test run UUID only the last-writer-wins fallback is updated
            if (testRunUuid == null) {
                // Without a test UUID the details are still kept, as the fallback, but no event is
                // sent.
                finalPlatformDetails = browserStackPlatformDetails;
                logger.debug("sendPlatformDetails: Can't send CBT info, test is not found");
                return;
            }
            // Storing before sending means getCloudProviderInfo for this test already sees the
            // details, even if a later step returns early.
            storePlatformDetailsForTest(testRunUuid, browserStackPlatformDetails);

            browserstack.shaded.org.json.simple.JSONObject integrations = buildCloudProviderInfo(browserStackPlatformDetails, browserStackConfig);

            browserstack.shaded.org.json.simple.JSONObject testRun = new browserstack.shaded.org.json.simple.JSONObject();
            if (integrations == null) {
                logger.debug("No cloud provider details found, unable to send CBT Info");
                return;
            }
            testRun.put("integrations", integrations);
            // The event ties the integrations block to the current test run UUID.
            testRun.put("uuid", testRunUuid);

            browserstack.shaded.org.json.simple.JSONObject cbtEvent = new browserstack.shaded.org.json.simple.JSONObject();
            // The event type CBTSessionCreated is placed next to test_run in the payload passed to
            // the Listener.
            cbtEvent.put("event_type", "CBTSessionCreated");
            cbtEvent.put("test_run", testRun);

            if (browserStackConfig == null) return;
            // The event is handed to the Listener singleton; any exception there is caught below
            // and logged at error level.
            Listener.getInstance().cbtSessionCreated(cbtEvent);
        } catch (Throwable ex) {
            logger.error("Unable to parse params from playwright message : " + UtilityMethods.getStackTraceAsString(ex));
        }
    }



    /**
     * obj must be a BrowserContext, otherwise the cast throws. The search covers every context of
     * the owning browser, not just obj, and returns from the first context that has pages: its
     * about:blank page if there is one, otherwise its first page.
     */
    public static Page getCurrentPage(Object obj) {
        BrowserContext browserContext = (BrowserContext) obj;
        List<BrowserContext> contexts = browserContext.browser().contexts();
        if (!contexts.isEmpty()) {
            for (BrowserContext context : contexts) {
                if (!context.pages().isEmpty()) {
                    for (Page page : context.pages()) {
                        if ("about:blank".equals(page.url())) {
                            logger.debug("valid page found with about:blank url");
                            return page;
                        }
                    }
                    return context.pages().get(0);
                }
            }
        }
        // Reached only when no context of the browser has a page.
        logger.error("No context or page found");
        return null;
    }

    /**
     * Expects an endpoint of the form <base>?caps=<url-encoded JSON>. Endpoints without caps, and
     * bases that fail the host check, are returned unchanged.
     */
    public static String mergeCaps(String playwrightWsEndpoint) {
        try {
            JSONObject playwrightCaps = getPlaywrightCaps();
            String[] wsEndpointArray = playwrightWsEndpoint.split("\\?caps=");
            if (wsEndpointArray.length < 2) {
                logger.debug("Can't determine cdp endpoint from wsEndpoint: " + playwrightWsEndpoint);
                return playwrightWsEndpoint;
            }
            String finalWsEndpoint = wsEndpointArray[0];
            if (!finalWsEndpoint.contains("browserstack.com")) {
                logger.debug("Skipping adding browserstackSDK caps as not browserstack url " + finalWsEndpoint);
                return playwrightWsEndpoint;
            }
            // The caps portion is URL-decoded and parsed as a JSON object; invalid JSON is caught
            // below, and the original endpoint is returned.
            String wsCaps = URLDecoder.decode(wsEndpointArray[1], "utf-8");
            JSONObject capsObject = new JSONObject(wsCaps);

            // The SDK caps are applied over the user's caps, so any key present in both takes the
            // SDK's value.
            for (String key : playwrightCaps.keySet()) {
                capsObject.put(key, (Object) playwrightCaps.get(key));
            }

            // The nested network-logs options are flattened after the merge, so they apply to the
            // combined caps.
            mergeNetworkLogsOptions(capsObject);

            String encodedWsCaps = URLEncoder.encode(capsObject.toString(), "utf-8");
            finalWsEndpoint += ("?caps=" + encodedWsCaps);
            logger.debug("Final wsEndpoint is  " + finalWsEndpoint);
            // The thread-local is updated only on this success path; every early return leaves the
            // previously stored endpoint in place.
            setWsUrl(finalWsEndpoint);
            return finalWsEndpoint;
        } catch (Exception ex) {
            logger.debug("exception in merging Playwright caps: " + UtilityMethods.getStackTraceAsString(ex));
        }
        return playwrightWsEndpoint;
    }

    public static void setWsUrl ( String wsUrl) {
        wsUrlHolder.set(wsUrl);
    }

    public static String getWsUrl() {
        return wsUrlHolder.get();
    }

    /**
     * Returns the caps JSON from this thread's merged endpoint, or null when no endpoint is set,
     * there is no caps part, or it does not parse.
     */
    public static JSONObject getCapsFromWsEndpoint() {
        String wsEndPoint = getWsUrl();
        if (wsEndPoint == null) return null;
        try {
            String[] wsEndpointArray = wsEndPoint.split("\\?caps=");
            if (wsEndpointArray.length < 2) throw new Exception("Can't determine cdp endpoint from wsEndpoint");
            String wsCaps = URLDecoder.decode(wsEndpointArray[1], "utf-8");
            JSONObject capsObject = new JSONObject(wsCaps);
            return capsObject;
        } catch (Throwable e) {
            logger.debug("Unable to get caps from finalWsUrl: " + wsEndPoint + " Stacktrace: " + UtilityMethods.getStackTraceAsString(e));
        }
        return null;
    }

    /**
     * Without a stored endpoint, the decision depends only on shouldPatch. With an endpoint, a
     * base containing "browserstack" or shouldPatch gives "browserstack", and a null config always
     * gives "local_grid".
     */
    public static String getCloudProvider(BrowserStackConfig bsConfig) {
        String finalWsUrl = getWsUrl();
        if (finalWsUrl == null) {
            return (bsConfig != null && bsConfig.shouldPatch()) ? "browserstack" : "local_grid";
        }
        String[] wsEndpointArray = finalWsUrl.split("\\?caps=");
        if (bsConfig != null && (wsEndpointArray[0].contains("browserstack") || bsConfig.shouldPatch())) return "browserstack";
        else return "local_grid";
    }

    /**
     * Accepts either an org.json object or a Map; any other type, including null, returns null so
     * the caller can try the next source.
     */
    private static JSONObject toJsonObject (Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map) value);
        }
        return null;
    }

    /**
     * Looks for the options under "networkLogsOptions", then under its JSON-wire alias, then
     * inside bstack:options, and uses the first one found.
     */
    private static void mergeNetworkLogsOptions (JSONObject capsObject) {
        HashMap jsonWireHashMap = BrowserStackConfig.getJsonWireHashMap();
        JSONObject networkLogsObject = toJsonObject(capsObject.opt("networkLogsOptions"));
        if (networkLogsObject == null) {
            String serializedKey = (String) jsonWireHashMap.get("networkLogsOptions");
            if (serializedKey != null) {
                networkLogsObject = toJsonObject(capsObject.opt(serializedKey));
            }
        }
        JSONObject bstackOptions = toJsonObject(capsObject.opt("bstack:options"));
        if (networkLogsObject == null && bstackOptions != null) {
            networkLogsObject = toJsonObject(bstackOptions.opt("networkLogsOptions"));
        }
        if (networkLogsObject == null) {
            return;
        }
        // Flatten into dotted browserstack.networkLogsOptions.* keys
        for (String key : networkLogsObject.keySet()) {
            // For example, {"networkLogsOptions":{"x":1}} becomes
            // "browserstack.networkLogsOptions.x":1. A copy nested inside bstack:options is left
            // in place, while the top-level key and its alias are removed.
            capsObject.put("browserstack.networkLogsOptions." + key, networkLogsObject.get(key));
        }
        capsObject.remove("networkLogsOptions");
        String serializedKey = (String) jsonWireHashMap.get("networkLogsOptions");
        if (serializedKey != null) {
            capsObject.remove(serializedKey);
        }
    }

    /**
     * Runs the accessibility check on the caps before flattening the network-logs options;
     * getPlaywrightCaps uses this for both the CLI mode and the config mode.
     */
    private static void applyLaunchCapsOptions(JSONObject capsObject) {
        AccessibilityUtilityMethods.checkLaunchCapsForAccessibility(capsObject);
        mergeNetworkLogsOptions(capsObject);
    }

    /**
     * Function to set the accessibilityOptions in the playwright cdpUrl
     * */
    public static void setAccessibilityOptions(JSONObject capsObject, String capabilityKey, Object capabilityObject) {

        BrowserStackConfig.getInstance();
        final HashMap jsonWireHashMap = BrowserStackConfig.getJsonWireHashMap();
        // keys works as a path stack. For capabilityKey "accessibilityOptions" and value
        // {"a":1,"includeIssueType":{"b":true}}, it writes "accessibilityOptions.a" and
        // "accessibilityOptions.includeIssueType.b", each renamed through the JSON-wire map when
        // it has an entry. Only includeIssueType is expanded a level deeper.
        final List<String> keys = new ArrayList<>(Collections.singletonList(capabilityKey));
        ((HashMap<String, Object>)capabilityObject).forEach((key, value) -> {
            keys.add(key);
            if (Objects.equals(key, "includeIssueType")) {
                ((HashMap<String, Object>)value).forEach((k, v) -> {
                    keys.add(k);
                    final String cap = String.join(".", keys);
                    final String jsonCap = jsonWireHashMap.containsKey(cap) ? (String)jsonWireHashMap.get(cap) : cap;
                    capsObject.put(jsonCap, v);
                    // Pops the inner key, leaving the stack at capabilityKey plus the current
                    // outer key.
                    keys.remove(keys.size() - 1);
                });
            } else {
                final String cap = String.join(".", keys);
                final String jsonCap = jsonWireHashMap.containsKey(cap) ? (String)jsonWireHashMap.get(cap) : cap;
                capsObject.put(jsonCap, value);
            }
            // Pops the outer key so the next entry starts again from capabilityKey alone.
            keys.remove(keys.size() - 1);
        });
    }

    /**
     * Returns caps in one of three modes: the CLI driver caps when the SDK CLI is running, caps
     * built from config when automation is enabled, and otherwise a minimal set of SDK marker
     * caps.
     */
    public static JSONObject getPlaywrightCaps() {
        JSONObject caps = new JSONObject();

        SdkCLI sdkCli = SdkCLI.getInstance();

        // live test
        if (sdkCli.isRunning()) {
            HashMap eventData = new HashMap();
            eventData.put("hook", "PRE");
            eventData.put("frameworkState", "CREATE");
            // The CREATE PRE event is tracked before the caps are read, so getDriverCaps is read
            // only after the framework has been told a driver is being created.
            sdkCli.getAutomationFramework().trackEvent(AutomationFrameworkState.CREATE, HookState.PRE, eventData);
            Object Capabilities = sdkCli.getAutomationFramework().getDriverCaps();
            // A LinkedHashMap result is wrapped; any other result is cast to JSONObject, which
            // throws for other types, and mergeCaps would catch that.
            if (Capabilities instanceof LinkedHashMap) {
                JSONObject driverCaps = new JSONObject((LinkedHashMap)Capabilities);
                applyLaunchCapsOptions(driverCaps);
                return driverCaps;
            }
            JSONObject driverCaps = (JSONObject) Capabilities;
            applyLaunchCapsOptions(driverCaps);
            return driverCaps;
        }

        // CallBack Mode
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        if (browserStackConfig.isBStackAutomationEnabled()) {
            caps.put("browserstack.username", browserStackConfig.getUserName());
            caps.put("browserstack.accessKey", browserStackConfig.getAccessKey());
            caps.put("browserstack.testhubBuildUuid",
                    Config.getInstance().getBuildHashedId());
            caps.put("browserstack.buildProductMap",
                    new HashMap<>(TestHubUtils.getProductMap()));
            // A build identifier that is null or the literal text "null" in any case is left out.
            if (browserStackConfig.getBuildIdentifier() != null &&
                    !browserStackConfig.getBuildIdentifier().equalsIgnoreCase("null"))
                    caps.put("browserstack.buildIdentifier", browserStackConfig.getBuildIdentifier());

            if (UtilityMethods.castNullToBoolean(browserStackConfig.getBrowserstackLocal())) {
                caps.put("browserstack.local", browserStackConfig.getBrowserstackLocal());

                if ((LocalFactory.getInstance() != null && LocalFactory.getInstance().getLocalIdentifier() != null) ||
                        (browserStackConfig.getBrowserStackLocalOptions() != null && browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier") != null)) {
                    // The identifier is always read from the local options, even when the check
                    // passed because of LocalFactory's identifier.
                    caps.put("browserstack.localIdentifier", browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier"));
                }
            }

            // Each global capability is renamed through the JSON-wire map. buildName and
            // projectName are also written under "build" and "project", and Booleans, maps and
            // lists keep their structure while other values become strings.
            browserStackConfig.getCapabilities().forEach((key, value) -> {
                HashMap jsonWireHashMap = BrowserStackConfig.getJsonWireHashMap();
                String capsValue = jsonWireHashMap.containsKey(key) ? (String) jsonWireHashMap.get(key) : key;
                if (Objects.equals(capsValue, "buildName")) {
                    caps.put("build", value.toString());
                    caps.put(capsValue, value.toString());
                } else if (Objects.equals(capsValue, "projectName")) {
                    caps.put("project", value.toString());
                    caps.put(capsValue, value.toString());
                } else if (Objects.equals(capsValue, "accessibilityOptions") && value instanceof HashMap) {
                    setAccessibilityOptions(caps, capsValue, value);
                } else if (value instanceof Boolean) {
                    caps.put(capsValue, value);
                } else if (value instanceof HashMap) {
                    HashMap<String,Object> capsMap = (HashMap<String,Object>) value;
                    caps.put(capsValue, new JSONObject(capsMap));
                } else if (value instanceof ArrayList) {
                    caps.put(capsValue, value);
                } else {
                    caps.put(capsValue, value.toString());
                }
            });

            // The environment variable wins over the system property, and "0" is used when neither
            // is set. A non-numeric or out-of-range index throws out of this method, which
            // mergeCaps then catches.
            String platformIndex = System.getenv("platformIndex") != null ? System.getenv("platformIndex") : System.getProperty("platformIndex");
            if(platformIndex == null)
                platformIndex = "0";// Handled in case of simple run without platformIndex
            if (browserStackConfig.getPlatforms() != null && !browserStackConfig.getPlatforms().isEmpty()) {
                Platform platform = (Platform) browserStackConfig.getPlatforms().get(Integer.parseInt(platformIndex));
                if (platform.getOs() != null) caps.put("os", platform.getOs());
                if (platform.getOsVersion() != null) caps.put("os_version", platform.getOsVersion());

                // The browser is written under both "browser" and "browserName", while os and
                // os_version are only written when set.
                caps.put("browser", platform.getBrowser());
                caps.put("browserName", platform.getBrowser());
                caps.put("browser_version", platform.getBrowserVersion());
                // Platform capabilities are applied after the global ones, so a key present in
                // both ends up with the platform's value.
                platform.getCapabilities().forEach((key, value) -> {
                    HashMap jsonWireHashMap = BrowserStackConfig.getJsonWireHashMap();
                    String capsValue = jsonWireHashMap.containsKey(key) ? (String) jsonWireHashMap.get(key) : key;
                    if (value instanceof Boolean) {
                        caps.put(capsValue, value);
                    } else if (value instanceof HashMap) {
                        HashMap<String,Object> capsMap = (HashMap<String,Object>) value;
                        caps.put(capsValue, new JSONObject(capsMap));
                    } else if (value instanceof ArrayList) {
                        caps.put(capsValue, value);
                    } else {
                        caps.put(capsValue, value.toString());
                    }
                });
            }
        } else {
            // In this mode only the SDK marker, the automation flag set to false, the build UUID
            // and the product map are sent, and the network-logs and accessibility processing
            // below is skipped.
            HashMap jsonWireHashMap = BrowserStackConfig.getJsonWireHashMap();
            caps.put((String) jsonWireHashMap.get("browserstackSDK"),
                    browserStackConfig.getBrowserstackSDK());
            caps.put((String) jsonWireHashMap.get("browserstackAutomation"),
                    false);
            caps.put((String) jsonWireHashMap.get("testhubBuildUuid"),
                    Config.getInstance().getBuildHashedId());
            caps.put((String) jsonWireHashMap.get("buildProductMap"),
                    new HashMap<>(TestHubUtils.getProductMap()));
            return caps;
        }

        // Only the config-built caps reach this point; the CLI mode has already applied the same
        // processing, and the minimal mode has already returned.
        applyLaunchCapsOptions(caps);
        logger.debug("Final Playwright caps created: " + caps);
        return caps;
    }

    /**
     * Function to check if the platform is supported for accessibility
     */
    public static boolean isPlatformSupportedForAccessibility() {
        // Support is checked only against the CLI driver caps; when the CLI is not running the
        // answer is false, with no fallback to config.
        try {
            // Check if CLI is running - if not, return false
            SdkCLI sdkCli = SdkCLI.getInstance();
            if (!sdkCli.isRunning()) {
                logger.debug("isPlatformSupportedForAccessibility: CLI is not running");
                return false;
            }

            // Get driver capabilities from CLI
            Object capabilitiesObj = sdkCli.getAutomationFramework().getDriverCaps();
            if (capabilitiesObj == null) {
                logger.debug("isPlatformSupportedForAccessibility: Driver caps is null");
                return false;
            }

            JSONObject capabilities;
            if (capabilitiesObj instanceof LinkedHashMap) {
                capabilities = new JSONObject((LinkedHashMap) capabilitiesObj);
            } else if (capabilitiesObj instanceof JSONObject) {
                capabilities = (JSONObject) capabilitiesObj;
            } else {
                logger.debug("isPlatformSupportedForAccessibility: Driver caps type not supported: " + capabilitiesObj.getClass().getName());
                return false;
            }

            // Extract browser name (try 'browser' key first, then 'browserName')
            String browserName = null;
            // The browser cap is preferred over browserName; an empty value in either counts as
            // missing.
            if (capabilities.has("browser")) {
                browserName = capabilities.optString("browser");
            } else if (capabilities.has("browserName")) {
                browserName = capabilities.optString("browserName");
            }

            // If browser name not found, return false
            if (UtilityMethods.isNullOrEmpty(browserName)) {
                logger.debug("isPlatformSupportedForAccessibility: Browser name not found in caps, returning false");
                return false;
            }

            // Check if browser is supported
            if (!AccessibilityUtilityMethods.isBrowserSupportedForAccessibility(browserName)) {
                logger.debug("isPlatformSupportedForAccessibility: browser not supported for accessibility: " + browserName);
                return false;
            }

            // Extract browser version (try 'browser_version' key first, then 'browserVersion')
            String browserVersion = null;
            // browser_version is preferred over browserVersion.
            if (capabilities.has("browser_version")) {
                Object versionObj = capabilities.get("browser_version");
                if (versionObj instanceof Number) {
                    // Preserve full precision for numeric versions like 12.5 (avoid truncation to "12")
                    browserVersion = String.valueOf((Number) versionObj);
                } else {
                    browserVersion = capabilities.optString("browser_version");
                }
            } else if (capabilities.has("browserVersion")) {
                Object versionObj = capabilities.get("browserVersion");
                if (versionObj instanceof Number) {
                    // Preserve full precision for numeric versions like 12.5 (avoid truncation to "12")
                    browserVersion = String.valueOf((Number) versionObj);
                } else {
                    browserVersion = capabilities.optString("browserVersion");
                }
            }

            // If browser version not found, return false
            if (UtilityMethods.isNullOrEmpty(browserVersion)) {
                logger.debug("isPlatformSupportedForAccessibility: Browser version not found in caps, returning false");
                return false;
            }

            // Validate browser and version using centralized validation
            AccessibilityUtilityMethods.BrowserValidationResult validationResult =
                AccessibilityUtilityMethods.validateBrowserAndVersion(
                    browserName,
                    browserVersion,
                    Constants.InfrastructureType.BROWSERSTACK_HUB
                );

            // The final answer comes from validateBrowserAndVersion for the hub infrastructure
            // type; on failure its error message is logged at debug level.
            if (validationResult.isValid) {
                return true;
            } else {
                logger.debug("isPlatformSupportedForAccessibility: {}", validationResult.errorMessage);
                return false;
            }
        } catch (Throwable e) {
            logger.error("isPlatformSupportedForAccessibility: Error checking browser compatibility: " + UtilityMethods.getStackTraceAsString(e));
            return false;
        }
    }
}
