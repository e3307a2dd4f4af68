package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.serenityListeners.SerenityEventListener;
import com.browserstack.serenityListeners.SerenityHooks;
import com.browserstack.testOps.Listener;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.time.Instant;

/**
 * Stands in for System.out or System.err: everything is passed on to the stream it wraps, and each
 * complete line printed on a thread with a current test (or hook) is reported as a log event for
 * that test. Lines are collected per thread, so threads printing at once do not mix. In CLI mode each
 * line also reaches the CLI's test framework as a LOG event (level, then message).
 */
public class LogReportingAPI extends PrintStream {
    public static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(LogReportingAPI.class);

    private final boolean isErr;
    private final Charset charset;
    private final ThreadLocal<ByteArrayOutputStream> currentLine = ThreadLocal.withInitial(ByteArrayOutputStream::new);
    // Set while a line is being reported, so output made by the reporting itself is not reported.
    private static final ThreadLocal<Boolean> reporting = ThreadLocal.withInitial(() -> false);

    public LogReportingAPI(PrintStream original, boolean isErr) {
        super(original, true);
        this.isErr = isErr;
        // This stream encodes text in the default charset before passing the bytes on.
        this.charset = Charset.defaultCharset();
    }

    @Override
    public void write(int b) {
        super.write(b);
        collect(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        collect(buf, off, len);
    }

    private void collect(byte[] buf, int off, int len) {
        if (reporting.get()) {
            return;
        }
        ByteArrayOutputStream line = currentLine.get();
        for (int i = off; i < off + len; i++) {
            if (buf[i] == '\n') {
                String text = new String(line.toByteArray(), charset);
                line.reset();
                report(text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
            } else {
                line.write(buf[i]);
            }
        }
    }

    private void report(String message) {
        reportToCli(message);
        String testRunUuid = CurrentTestMap.getTestForCurrentThread();
        String hookRunUuid = CurrentTestMap.getHookForCurrentThread();
        if (testRunUuid == null && hookRunUuid == null) {
            return;
        }
        reporting.set(true);
        try {
            JSONObject log = new JSONObject();
            log.put("kind", "TEST_LOG");
            log.put("timestamp", Instant.now().toString());
            log.put("level", isErr ? "ERROR" : "INFO");
            log.put("message", message);
            log.put("test_run_uuid", testRunUuid);
            log.put("hook_run_uuid", hookRunUuid);
            JSONArray logs = new JSONArray();
            logs.add(log);
            JSONObject event = new JSONObject();
            event.put("event_type", "LogCreated");
            event.put("logs", logs);
            if (SerenityHooks.isSerenityRun()) {
                // Serenity's test run uuid is stamped on the line when its test finishes.
                JSONObject banked = new JSONObject();
                banked.put("requestKind", "LogReportingAPI:LogCreated");
                banked.put("data", event);
                SerenityEventListener.bankDataForTestFinish(banked);
            } else {
                Listener.getInstance().logCreated(event);
            }
        } catch (Throwable e) {
            LOGGER.debug("Could not report a printed line: {}", e.toString());
        } finally {
            reporting.set(false);
        }
    }

    private void reportToCli(String message) {
        TestFramework framework = SdkCLI.getInstance().isRunning() ? SdkCLI.getInstance().getTestFramework() : null;
        if (framework == null) {
            return;
        }
        reporting.set(true);
        try {
            framework.trackEvent(TestFrameworkState.LOG, HookState.PRE, isErr ? "ERROR" : "INFO", message);
        } catch (Throwable e) {
            LOGGER.debug("Could not report a printed line to the CLI: {}", e.toString());
        } finally {
            reporting.set(false);
        }
    }

    /**
     * The SDK's own diagnostics about reporting: written to the SDK log at debug level, or at warn
     * level when {@code isError}; with {@code toConsole} also printed on the console.
     */
    public static void observabilityDebug(String message, boolean toConsole, boolean isError) {
        if (isError) {
            LOGGER.warn(message);
        } else {
            LOGGER.debug(message);
        }
        if (toConsole) {
            System.out.println(message);
        }
    }

    /** Keeps a request to the reporting service and its answer (JSON text) in the SDK log at trace level. */
    public static void logForAutomation(String requestAndResponse) {
        LOGGER.trace("[automation] {}", requestAndResponse);
    }
}
