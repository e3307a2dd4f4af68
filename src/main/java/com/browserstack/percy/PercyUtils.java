/*
 * Each call builds one JSON request from the current thread's driver wrapper and posts it to
 * Percy's automateScreenshot endpoint. The wrapper's PercyCaptureSession names the snapshot, so
 * names count up per test and trigger within a session. Any failure ends in a debug log and never
 * reaches the caller.
 */
package com.browserstack.percy;

import browserstack.shaded.okhttp3.MediaType;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.RequestBody;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;

import java.util.concurrent.TimeUnit;

import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Automatic Percy snapshots of remote sessions, taken by the local Percy CLI server (the address Percy
 * gives its child processes in PERCY_SERVER_ADDRESS, default http://localhost:5338).
 */
public class PercyUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PercyUtils.class);
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client serves every capture; a capture call waits at most 60 seconds per read for
     * Percy's reply.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build();

    /** Asks Percy for a snapshot of the current thread's session, named after its test and the trigger. */
    public static void autoCapturePercy(String trigger) {
        try {
            TestNgCurrentRemoteWebdriver wrapper = BrowserStackDriverMap.getCurrentActiveDriver();
            // A missing or dead driver, or no Percy session, returns before any request is sent or
            // any snapshot number is taken.
            if (wrapper == null || wrapper.getPercySession() == null || !SeleniumMethodUtils.isDriverAlive(wrapper.getRemoteWebDriver())) {
                logger.debug("Percy {} capture skipped: no open Percy session on this thread", trigger);
                return;
            }
            RemoteWebDriver driver = wrapper.getRemoteWebDriver();
            // When both names are null, nextSnapshotName falls back to "snapshot".
            String testName = wrapper.getTestName() != null ? wrapper.getTestName() : wrapper.getSessionName();
            JSONObject body = new JSONObject();
            body.put("client_info", BrowserStackConfig.getInstance().getBrowserstackSDK());
            body.put("environment_info", "selenium-java");
            body.put("sessionId", wrapper.getSessionId());
            CommandExecutor executor = driver.getCommandExecutor();
            // The server address is only read from an HTTP executor; for other executors the body
            // has no commandExecutorUrl.
            if (executor instanceof HttpCommandExecutor) {
                body.put("commandExecutorUrl", ((HttpCommandExecutor) executor).getAddressOfRemoteServer().toString());
            }
            body.put("capabilities", driver.getCapabilities().asMap());
            // The count rises even if the request below fails; for example, a second capture of
            // test "login" with trigger "testcase" is named "login-testcase-2".
            body.put("snapshotName", wrapper.getPercySession().nextSnapshotName(testName, trigger));
            body.put("options", new JSONObject());
            String server = UtilityMethods.getPropertyfromEnvOrSystem("PERCY_SERVER_ADDRESS");
            Request request = new Request.Builder()
                    .url((UtilityMethods.isNullOrEmpty(server) ? "http://localhost:5338" : server) + "/percy/automateScreenshot")
                    .post(RequestBody.create(JSON, body.toString()))
                    .build();
            // Closing the response frees its connection; only the status code is read.
            try (Response response = client.newCall(request).execute()) {
                logger.debug("Percy {} capture for session {}: {}", trigger, wrapper.getSessionId(), response.code());
            }
        } catch (Throwable e) {
            // Throwable is caught so that a failed capture never fails the test.
            logger.debug("Percy {} capture failed: {}", trigger, UtilityMethods.getStackTraceAsString(e));
        }
    }
}
