package com.browserstack.utils;

import browserstack.shaded.okhttp3.Credentials;
import browserstack.shaded.okhttp3.MediaType;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.RequestBody;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.concurrent.TimeUnit;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WrapsDriver;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Names and marks a remote session: on a live driver through the hub's {@code browserstack_executor:}
 * script command, without one through the REST API by session id.
 */
public class SeleniumMethodUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(SeleniumMethodUtils.class);
    private static final String SESSIONS_API = "https://api.browserstack.com/automate/sessions/";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpClient restClient;

    /** The remote driver behind the object: itself, or the driver a wrapper (WrapsDriver) holds; else null. */
    public static RemoteWebDriver castToRemoteDriver(Object driver) {
        Object current = driver;
        // Wrappers may wrap wrappers (a decorated driver inside a framework's facade).
        for (int depth = 0; depth < 5 && current != null; depth++) {
            if (current instanceof RemoteWebDriver) {
                return (RemoteWebDriver) current;
            }
            if (!(current instanceof WrapsDriver)) {
                break;
            }
            WebDriver wrapped = ((WrapsDriver) current).getWrappedDriver();
            current = wrapped == current ? null : wrapped;
        }
        return null;
    }

    /** A driver is alive while it holds a session: quit clears the session id. */
    public static boolean isDriverAlive(RemoteWebDriver driver) {
        return driver != null && driver.getSessionId() != null;
    }

    public static void markSessionName(String sessionName, RemoteWebDriver driver) {
        JSONObject arguments = new JSONObject();
        arguments.put("name", sessionName);
        executeCommand("setSessionName", arguments, driver);
    }

    public static void markSessionStatus(String status, String reason, RemoteWebDriver driver) {
        JSONObject arguments = new JSONObject();
        arguments.put("status", status);
        arguments.put("reason", reason == null ? "" : reason);
        executeCommand("setSessionStatus", arguments, driver);
    }

    /** Sends an executor command ({"action", "arguments"}) as a script on the driver's session; failures are logged, never thrown. */
    static void executeCommand(String action, JSONObject arguments, RemoteWebDriver driver) {
        if (!isDriverAlive(driver)) {
            logger.debug("{}: no live driver, nothing marked", action);
            return;
        }
        try {
            driver.executeScript(UtilityMethods.executorScript(action, arguments));
            logger.debug("{} sent for session {}: {}", action, driver.getSessionId(), arguments);
        } catch (Throwable e) {
            logger.debug("{} failed for session {}: {}", action, driver.getSessionId(), UtilityMethods.getStackTraceAsString(e));
        }
    }

    public static void markSessionNameRestApi(String sessionId, String sessionName) {
        JSONObject body = new JSONObject();
        body.put("name", sessionName);
        updateSessionRestApi(sessionId, body);
    }

    public static void markSessionStatusRestApi(String sessionId, String reason, String status) {
        JSONObject body = new JSONObject();
        body.put("status", status);
        body.put("reason", reason == null ? "" : reason);
        updateSessionRestApi(sessionId, body);
    }

    /** PUT of the body to the session's REST resource (at the remote-host setting), with the config's user and key. */
    private static void updateSessionRestApi(String sessionId, JSONObject body) {
        if (UtilityMethods.isNullOrEmpty(sessionId)) {
            logger.debug("REST session update skipped: no session id");
            return;
        }
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        Request request = new Request.Builder()
                .url(UtilityMethods.remoteUrl(SESSIONS_API + sessionId + ".json"))
                .header("Authorization", Credentials.basic(String.valueOf(config.getUserName()), String.valueOf(config.getAccessKey())))
                .put(RequestBody.create(JSON, body.toString()))
                .build();
        try (Response response = getRestClient().newCall(request).execute()) {
            logger.debug("REST session update {} for {}: {}", body, sessionId, response.code());
        } catch (Throwable e) {
            logger.debug("REST session update failed for {}: {}", sessionId, UtilityMethods.getStackTraceAsString(e));
        }
    }

    private static synchronized OkHttpClient getRestClient() {
        if (restClient == null) {
            restClient = new OkHttpClient.Builder()
                    .connectTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.SECONDS)
                    .build();
        }
        return restClient;
    }
}
