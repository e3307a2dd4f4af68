/*
 * Wraps one RemoteWebDriver together with the session and test state tracked for it: owning thread
 * id, session id, statuses, names, collected error messages and an optional Percy capture session.
 * Most setters only store values, while updateStatus and updateSessionName push the status and the
 * name to the remote session through SeleniumMethodUtils. At the end of a session,
 * quitSessionProcessing finishes Percy capture, ends accessibility scans and sends the
 * observability sync, and quitWebDriver closes the driver. Error messages are keyed in the global
 * exception details by the current session name, so the name should be set before errors are added
 * if they must be attributed to it.
 */
package com.browserstack.config;

import browserstack.shaded.commons.lang3.StringUtils;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.gaugeHub.GaugeEventsHub;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.percy.PercyCaptureSession;
import com.browserstack.percy.PercyUtils;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.HashMap;

import org.openqa.selenium.remote.RemoteWebDriver;

public class TestNgCurrentRemoteWebdriver {

    private RemoteWebDriver remoteWebDriver;
    private Integer threadId;
    private String sessionId;
    private String sessionStatus;
    /**
     * Only sessionStatus is sent by updateStatus; testStatus is stored and returned but not read
     * by any other method here.
     */
    private String testStatus;
    private String testName;
    private String sessionName;
    /**
     * The constructor replaces a null argument with an empty list, but setSessionErrorMessage can
     * store null later, which updateStatus treats as an empty message.
     */
    private ArrayList<String> sessionErrorMessage;
    /**
     * Created only when Percy is enabled in the global config at construction time; otherwise it
     * stays null and getPercySession returns null.
     */
    private PercyCaptureSession percySession;
    /**
     * Starts true and changes only through setSDKEnabled.
     */
    private boolean sdkEnabled = true;

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestNgCurrentRemoteWebdriver.class);

        public TestNgCurrentRemoteWebdriver(RemoteWebDriver remoteWebDriver, Integer threadId, String sessionId, String sessionStatus, String sessionName, ArrayList<String> sessionErrorMessage){
        this.remoteWebDriver = remoteWebDriver;
        this.threadId = threadId;
        this.sessionId = sessionId;
        this.sessionStatus = sessionStatus;
        this.sessionName = sessionName;
        if(sessionErrorMessage==null)
            this.sessionErrorMessage = new ArrayList<>();
        else
            this.sessionErrorMessage = sessionErrorMessage;
        if(BrowserStackConfig.getInstance().getPercy()){
            this.percySession = new PercyCaptureSession();
        }
    }

    /**
     * Returns whether SDK automation is enabled for this driver.
     */
    public boolean isSDKEnabled() {
        return sdkEnabled;
    }

    /**
     * Sets the SDK enabled flag for this driver.
     */
    public void setSDKEnabled(boolean sdkEnabled) {
        this.sdkEnabled = sdkEnabled;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public ArrayList<String> getSessionErrorMessage() {
        return sessionErrorMessage;
    }

    public void setSessionErrorMessage(ArrayList<String> sessionErrorMessage) {
        this.sessionErrorMessage = sessionErrorMessage;
    }

    public void updateStatus() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        logger.debug("Updating session status for sessionId: {}, sessionStatus: {}, sessionErrorMessage: {} {}", sessionId, sessionStatus, sessionErrorMessage, !config.shouldPatch() || config.shouldSkipSessionStatus());
        // Marking is skipped entirely unless patching is on and session status marking is not
        // switched off.
        if (!config.shouldPatch() || config.shouldSkipSessionStatus()) {
            return;
        }

        // Do not mark an in_progress status for java-generic framework;
        // TestClient.finish() will write the final state.
        if(sessionStatus != null && sessionStatus.equalsIgnoreCase("in_progress") && "java-generic".equalsIgnoreCase(config.getFramework())) {
            logger.debug("Skipping markSessionStatus call - TestClient.finish() will write final status for session: {}", sessionId);
            return;
        }

        // When sessionStatus is null for java-generic, default to "passed".
        if (sessionStatus == null && "java-generic".equalsIgnoreCase(config.getFramework())) {
            logger.debug("Defaulting sessionStatus to 'passed' for java-generic session {} (SDK-5349)", sessionId);
            // Assigning the field, not a local, makes the default persist, so later calls and
            // getSessionStatus also see "passed".
            sessionStatus = "passed";
        }

        // Skip marking when there is no session status.
        if (sessionStatus == null || sessionStatus.equalsIgnoreCase("null")) {
            // The literal string "null" in any case also counts as missing, so a stringified null
            // status never reaches markSessionStatus.
            logger.debug("updateStatus() called with null sessionStatus for sessionId: {}. Skipping markSessionStatus call.", sessionId);
            return;
        }

        // Messages are joined with " | ", so a list of "a" and "b" becomes "a | b"; a null list
        // gives an empty string.
        String errorMessage = sessionErrorMessage != null ? StringUtils.join(sessionErrorMessage, " | ") : "";
        SeleniumMethodUtils.markSessionStatus(sessionStatus, errorMessage, remoteWebDriver);
    }

    public void updateSessionName(String sessionName) {
        logger.debug("Updating session name to: {}", sessionName);
        this.sessionName = sessionName;

        // The field is updated even for null, but only a non-null name is pushed to the remote
        // session.
        if (sessionName != null) {
            SeleniumMethodUtils.markSessionName(sessionName, remoteWebDriver);
        }
    }

    /**
     * Annotated for measurement under the SDK_AUTOMATE_IDLE_TIMEOUT event and delegates the work
     * to the static quitDriver.
     */
    @Measured(event = Events.SDK_AUTOMATE_IDLE_TIMEOUT, stage = Stage.SINGLE)
    public void quitWebDriver() {
        quitDriver(this);
    }

    private static final void quitDriver(TestNgCurrentRemoteWebdriver wrapper) {
        // A driver without a session id is treated as already quit, so quit() is called only for a
        // driver that still has a session; any Throwable from quit is logged at debug and
        // swallowed so the caller continues.
        if (wrapper.remoteWebDriver != null && wrapper.remoteWebDriver.getSessionId() != null) {
            try {
                wrapper.remoteWebDriver.quit();
            } catch (Throwable e) {
                logger.debug("quitWebDriver: Exception while quiting the driver: " + UtilityMethods.getStackTraceAsString(e));
            }
        } else {
            logger.debug("quitWebDriver: remoteWebDriver is null, nothing to quit.");
        }
    }

    public RemoteWebDriver getRemoteWebDriver(){
        return remoteWebDriver;
    }

    public PercyCaptureSession getPercySession(){
        return percySession;
    }

    public void addSessionErrorMessage(String errorMessage){
        logger.debug("[addSessionErrorMessage] errorMessage: " + errorMessage);
        // The message is appended to the local list first; recording it in the config's exception
        // details is best-effort, with every Throwable swallowed.
        sessionErrorMessage.add(errorMessage);
        try {
            Integer runningPlatformIndex = UtilityMethods.getRunningPlatformIndex();
            // Creates the per-platform map on first use; inside it, entries are keyed by the
            // current session name, so a later error under the same name overwrites the earlier
            // one there while the local list keeps both.
            if ((runningPlatformIndex != null) && BrowserStackConfig.getInstance().getExceptionDetails().get(runningPlatformIndex) == null) {
                BrowserStackConfig.getInstance().getExceptionDetails().put(runningPlatformIndex, new HashMap<>());
            }
            BrowserStackConfig.getInstance().getExceptionDetails().get(runningPlatformIndex).put(getSessionName(), errorMessage);
        }catch (Throwable e){}
    }

    /**
     * Runs end-of-session work in order: Percy testcase capture for cucumber, then the
     * accessibility scan end, then the observability sync, which runs last whatever branch was
     * taken.
     */
    public void quitSessionProcessing(){
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        logger.debug("Quit Session Processing for Framework {}" ,config.getFramework());
        // if capture mode was set to testcase then capture a screenshot for cucumber frameworks.
        if (config.getPercy() && config.getPercyCaptureMode().equals(PercyCaptureMode.TESTCASE)) {
            // Only framework names containing "cucumber" get the testcase capture here, e.g. Percy
            // on with mode TESTCASE and a cucumber framework name triggers
            // autoCapturePercy("testcase").
            if (null != config.getFramework() && config.getFramework().contains("cucumber")) {
                PercyUtils.autoCapturePercy("testcase");
            }
        }
        // JUnit TH sessions, and cucumber or serenity sessions with accessibility automation, take
        // this branch; Gauge runs are checked only when it does not match.
        if(config!=null && (config.isTHJunitSession() || ((config.getFramework().contains("cucumber")|| config.getFramework().contains("serenity")) && AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)))){
            // The driver-based onAccessibilityScanEnd overload serves JUnit TH and supported
            // cucumber JUnit 4/5 sessions; other cucumber or serenity sessions pass this wrapper
            // instead.
            if(config.isTHJunitSession() || config.isTHSupportedCucumberJunit5Session() || config.isTHSupportedCucumberJunit4Session()) {
                AccessibilityUtilityMethods.onAccessibilityScanEnd(getRemoteWebDriver(), BrowserStackConfig.getInstance(), null, null);
            }else{
                AccessibilityUtilityMethods.onAccessibilityScanEnd(BrowserStackConfig.getInstance(), null, this);
            }
        } else if (GaugeEventsHub.isGaugeRun() && AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
            // For Gauge, the scan is finished against the wrapped driver before it quits.
            GaugeEventsHub.finishAccessibilityScanBeforeQuit(getRemoteWebDriver());
        }
        ObservabilityUtilityMethods.sendSync(this, config);
    }

    public void setRemoteWebDriver(RemoteWebDriver remoteWebDriver){
        this.remoteWebDriver = remoteWebDriver;
    }

    public Integer getThreadId(){
        return threadId;
    }

    public void setThreadId(Integer threadId){
        this.threadId = threadId;
    }

    public String getSessionId(){
        return sessionId;
    }

    public void setSessionId(String sessionId){
        this.sessionId = sessionId;
    }

    public String getTestStatus(){
        return testStatus;
    }

    public void setTestStatus(String testStatus){
        this.testStatus = testStatus;
    }

    public String getSessionStatus(){
        return sessionStatus;
    }

    public void setSessionStatus(String sessionStatus){
        this.sessionStatus = sessionStatus;
    }

    /**
     * Liveness is decided by SeleniumMethodUtils for the currently wrapped driver; no state in
     * this object changes.
     */
    public boolean isDriverAlive() {
        return SeleniumMethodUtils.isDriverAlive(getRemoteWebDriver());
    }

    public void setTestName(String testName){
        this.testName = testName;
    }
    public String getTestName(){
        return testName;
    }

}
