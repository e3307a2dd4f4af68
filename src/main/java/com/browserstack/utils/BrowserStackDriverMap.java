package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * The remote sessions of the run, each as its TestNgCurrentRemoteWebdriver: by the thread that started
 * it (the last one per thread), by session id until it quits, and the one started last on any thread,
 * which a Cucumber-on-TestNG run that keeps one static driver shares between scenario threads. The
 * agent calls {@link #addDriver} after RemoteWebDriver starts a session and {@link #beforeDriverQuit}
 * when it quits.
 */
public class BrowserStackDriverMap {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(BrowserStackDriverMap.class);
    private static final ConcurrentHashMap<Integer, TestNgCurrentRemoteWebdriver> threadDrivers = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, TestNgCurrentRemoteWebdriver> sessionDrivers = new ConcurrentHashMap<>();
    private static volatile TestNgCurrentRemoteWebdriver lastStartedDriver;

    /** Keeps a wrapper for a session the driver just started, for the current thread; starts the accessibility scan window. */
    public static void addDriver(RemoteWebDriver driver) {
        try {
            if (driver == null || driver.getSessionId() == null) {
                return;
            }
            String sessionId = driver.getSessionId().toString();
            TestNgCurrentRemoteWebdriver wrapper = new TestNgCurrentRemoteWebdriver(driver, UtilityMethods.getCurrentThreadId(), sessionId, null, null, null);
            threadDrivers.put(wrapper.getThreadId(), wrapper);
            sessionDrivers.put(sessionId, wrapper);
            lastStartedDriver = wrapper;
            logger.debug("Session {} started on thread {}", sessionId, wrapper.getThreadId());
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
                AccessibilityUtilityMethods.onAccessibilityScanStart(driver, config, null, wrapper);
            }
        } catch (Throwable e) {
            logger.debug("Keeping the started session failed: {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * Before the driver quits: its quit processing, then the session named after its test (when one was
     * given) and marked with its status. The wrapper is dropped first, so a quit from within does not
     * run this again.
     */
    public static void beforeDriverQuit(RemoteWebDriver driver) {
        TestNgCurrentRemoteWebdriver wrapper = null;
        try {
            if (driver == null || driver.getSessionId() == null
                    || (wrapper = sessionDrivers.remove(driver.getSessionId().toString())) == null) {
                return;
            }
            threadDrivers.remove(wrapper.getThreadId(), wrapper);
            if (lastStartedDriver == wrapper) {
                lastStartedDriver = null;
            }
            wrapper.quitSessionProcessing();
        } catch (Throwable e) {
            logger.debug("Quit session processing failed: {}", UtilityMethods.getStackTraceAsString(e));
        }
        if (wrapper == null) {
            return;
        }
        try {
            String testName = wrapper.getTestName();
            if (testName != null && !testName.equals(wrapper.getSessionName()) && BrowserStackConfig.getInstance().shouldPatch()) {
                wrapper.updateSessionName(testName);
            }
            wrapper.updateStatus();
        } catch (Throwable e) {
            logger.debug("Marking the session before quit failed: {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    /** The session the current thread started last and has not quit. */
    public static TestNgCurrentRemoteWebdriver getTestNGCurrentThreadDriver() {
        return threadDrivers.get(UtilityMethods.getCurrentThreadId());
    }

    /** The session started last on any thread and not quit. */
    public static TestNgCurrentRemoteWebdriver getTestNGCucumberCurrentThreadStaticDriver() {
        return lastStartedDriver;
    }

    /** The current thread's session, else the one started last on any thread; null when none is open. */
    public static TestNgCurrentRemoteWebdriver getCurrentActiveDriver() {
        TestNgCurrentRemoteWebdriver driver = getTestNGCurrentThreadDriver();
        return driver != null ? driver : getTestNGCucumberCurrentThreadStaticDriver();
    }

    /** The session name given to the thread's open session, else the name of its test; null when neither. */
    public static String getSessionName(int threadId) {
        TestNgCurrentRemoteWebdriver driver = threadDrivers.get(threadId);
        if (driver == null) {
            return null;
        }
        return driver.getSessionName() != null ? driver.getSessionName() : driver.getTestName();
    }
}
