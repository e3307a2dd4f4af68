package com.browserstack.config;

import browserstack.shaded.commons.lang3.StringUtils;
import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.microsoft.playwright.Browser;
import com.microsoft.playwright.Page;

import java.util.ArrayList;

/**
 * A thread's Playwright page as the remote session it belongs to: the status, name and error messages
 * the session is marked with, sent as the hub's {@code browserstack_executor:} commands evaluated on
 * the page.
 */
public class PlaywrightCurrentPage {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PlaywrightCurrentPage.class);

    private final Page page;
    private String sessionStatus;
    private String sessionName;
    private final ArrayList<String> sessionErrorMessage = new ArrayList<>();

    public PlaywrightCurrentPage(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public void addSessionErrorMessage(String errorMessage) {
        sessionErrorMessage.add(errorMessage);
    }

    /** Names the session; a null name is kept but not sent. */
    public void updateSessionName(String sessionName) {
        this.sessionName = sessionName;
        if (sessionName != null) {
            JSONObject arguments = new JSONObject();
            arguments.put("name", sessionName);
            executeCommand("setSessionName", arguments);
        }
    }

    /**
     * Marks the session with its status, the error messages joined by " | " as the reason. Nothing is
     * sent when sessions are not marked (not on the remote grid, or skipSessionStatus) or no status was
     * recorded.
     */
    public void updateStatus() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        if (!config.shouldPatch() || config.shouldSkipSessionStatus()) {
            return;
        }
        if (sessionStatus == null) {
            logger.debug("No status recorded for the Playwright session {}, nothing marked", sessionName);
            return;
        }
        JSONObject arguments = new JSONObject();
        arguments.put("status", sessionStatus);
        arguments.put("reason", StringUtils.join(sessionErrorMessage, " | "));
        executeCommand("setSessionStatus", arguments);
    }

    /** The version of the browser the page runs in, or null when it cannot be told. */
    public String getBrowserVersionFromPage() {
        try {
            Browser browser = page.context().browser();
            return browser == null ? null : browser.version();
        } catch (Throwable e) {
            return null;
        }
    }

    /** Evaluates the command on the page, as the script's argument; a closed page is left alone, failures are logged. */
    private void executeCommand(String action, JSONObject arguments) {
        if (page == null || page.isClosed()) {
            logger.debug("{}: the page is closed, nothing sent", action);
            return;
        }
        String script = UtilityMethods.executorScript(action, arguments);
        try {
            page.evaluate("_ => {}", script);
            logger.debug("Evaluated on the page: {}", script);
        } catch (Throwable e) {
            logger.debug("{} failed on the page: {}", action, UtilityMethods.getStackTraceAsString(e));
        }
    }
}
