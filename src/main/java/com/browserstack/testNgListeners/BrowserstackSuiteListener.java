/*
 * Prepares and finishes BrowserStack reporting around each TestNG suite. On start, when
 * BrowserStack is enabled, it stores the suite XML in the shared BrowserStackConfig and passes the
 * suite to a TestNG orchestration handler. It then attaches TestRetryHelper as the retry analyzer
 * through reflection, wraps System.out and System.err for TestOps sessions, and closes the
 * SDK_PRE_TEST timing. On finish, it flushes CLI test events left pending, merges reporter files
 * and closes the SDK_POST_TEST timing. Failures are logged at debug level so they do not stop the
 * suite.
 */
package com.browserstack.testNgListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.utils.TestOrchestrationUtils;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Instant;

import org.testng.IRetryAnalyzer;
import org.testng.ISuite;
import org.testng.ISuiteListener;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

public class BrowserstackSuiteListener implements ISuiteListener {

  private static final Logger logger = BrowserstackLoggerFactory.getLogger(BrowserstackSuiteListener.class);

  public void onStart(ISuite xmlSuite) {
    if (!UtilityMethods.getBrowserstackEnabled()) {
      return;
    }
    BrowserStackConfig config = BrowserStackConfig.getInstance();
    // The suite XML is stored before the listener check below, so it is recorded even when TestNG
    // listeners are disabled.
    config.setTestNGXml(xmlSuite.getXmlSuite().toXml());
    if (config != null && !config.enableTestNGListeners()) {
      return;
    }
    // The suite is handed over only when the active orchestration handler is the TestNG one; any
    // other handler leaves the suite unchanged.
    TestNGOrchestrationHandler testNGHandlerInstance = null;
    if (TestOrchestrationUtils.getInstance().getTestOrchestrationHandler()
        instanceof TestNGOrchestrationHandler) {
      testNGHandlerInstance = (TestNGOrchestrationHandler) TestOrchestrationUtils.getInstance().getTestOrchestrationHandler();
      testNGHandlerInstance.processTestSuite(xmlSuite.getXmlSuite());
    }
    try {
      if (config != null && config.getTestOrchestrationOptions() != null
          && config.getTestOrchestrationOptions().retryTestsOnFailureEnabled()) {
        Method setRetryAnalyzerClassMethod = null;
        // Older TestNG versions lack setRetryAnalyzerClass; fall back to setRetryAnalyzer then
        try {
          setRetryAnalyzerClassMethod = ITestNGMethod.class.getMethod(
              "setRetryAnalyzerClass",
              Class.class);
        } catch (NoSuchMethodException e) {
          // ignore
        }

        // With setRetryAnalyzerClass, TestNG builds the analyzer from the class. With the
        // fallback, each method gets its own new TestRetryHelper instance.
        for (ITestNGMethod testNGMethod : xmlSuite.getAllMethods()) {
          if (setRetryAnalyzerClassMethod != null) {
            setRetryAnalyzerClassMethod.invoke(testNGMethod, TestRetryHelper.class);
          } else {
            ITestNGMethod.class.getMethod(
                "setRetryAnalyzer",
                IRetryAnalyzer.class)
                .invoke(testNGMethod, new TestRetryHelper());
          }
        }
        logger.debug("Set TestRetryHelper as RetryAnalyzer on {} test methods of suite {}",
            xmlSuite.getAllMethods().size(), xmlSuite.getName());
      }
    } catch (Throwable t) {
      logger.debug("Exception in attaching TestRetryHelper as RetryAnalyzer: {}",
          UtilityMethods.getStackTraceAsString(t));
    }
    try {
      // Returning here skips both the stream wrapping and the SDK_PRE_TEST end mark below.
      if (ObservabilityUtilityMethods.shouldSkipEvent("Logs")) {
        return;
      }
      LogReportingAPI.observabilityDebug("[" + Instant.now().toString()
              + "][TEST REPORTING AND ANALYTICS"
              + "] Processing Logs patching stream",
              false,
              false);

      if (config != null) {
        if (config.isTestOpsSession()) {
          PrintStream prevOut = System.out;
          // Each wrapper receives the stream it replaces, and the boolean marks whether it wraps
          // stderr (true) or stdout (false).
          LogReportingAPI stdOutWrapper = new LogReportingAPI(prevOut, false);
          System.setOut(stdOutWrapper);

          PrintStream prevErr = System.err;
          LogReportingAPI stdErrWrapper = new LogReportingAPI(prevErr, true);
          System.setErr(stdErrWrapper);
        }
      }

      // Only a successful pass records SDK_PRE_TEST as succeeded; the catch below records it as
      // failed with the exception message.
      PerformanceTester.end(Events.SDK_PRE_TEST.toString(), Events.SDK_PRE_TEST + ":start",
        Events.SDK_PRE_TEST + ":end", true, null, null, null, null);

    } catch (Throwable t) {
      LogReportingAPI.observabilityDebug("\n"
              + "[" + Instant.now().toString()
              + "][TEST REPORTING AND ANALYTICS"
              + "] Exception in patching log stream : "
              + ObservabilityUtilityMethods.getStackTraceAsString(t)
              + "\n",
              false,
              true);
      PerformanceTester.end(Events.SDK_PRE_TEST.toString(), Events.SDK_PRE_TEST + ":start",
        Events.SDK_PRE_TEST + ":end", false,  t.getMessage(), null, null, null);
    }
  }

  public void onFinish(ISuite suite) {
    try {
      if (!UtilityMethods.getBrowserstackEnabled()) {
        return;
      }
      BrowserStackConfig config = BrowserStackConfig.getInstance();
      // Unlike onStart, a null config still runs the teardown here.
      if (config == null || config.enableTestNGListeners()) {
        // Safety net: flush a test event still pending on this thread,
        // then report those stranded on other threads.
        try {
          SdkCLI sdkCLI = SdkCLI.getInstance();

          ITestResult stranded = PendingCliTestEvent.getResult();
          if (stranded != null) {
            logger.debug("suite onFinish safety net: flushing leftover pending test "
                + "event (LOG_REPORT + TEST POST)");
            // Both LOG_REPORT hooks are sent first and the TEST POST hook last, so the pending
            // test is completed the same way as a normal finish.
            sdkCLI.getTestFramework().trackEvent(TestFrameworkState.LOG_REPORT, HookState.PRE, stranded);
            sdkCLI.getTestFramework().trackEvent(TestFrameworkState.LOG_REPORT, HookState.POST, stranded);
            sdkCLI.getTestFramework().trackEvent(TestFrameworkState.TEST, HookState.POST, stranded);
            // Clearing afterwards stops the same result from being flushed a second time.
            PendingCliTestEvent.clear();
          }

          PendingCliTestEvent.reportStrandedOnOtherThreads(null, "suite onFinish safety net");
        } catch (Throwable t) {
          // Never disrupt normal suite-finish teardown
          logger.debug("suite onFinish safety net failed: {}", t.getMessage());
        }

        // Failures in the safety net are caught separately, so reporter merging and post-test
        // timing still happen after them.
        UtilityMethods.mergeReporterFiles(true);

        PerformanceTester.end(Events.SDK_POST_TEST.toString(), Events.SDK_POST_TEST + ":start",
          Events.SDK_POST_TEST + ":end", true, null, null, null, null);
      }
    } catch (Exception e) {
      // Only Exception is caught here, so an Error thrown outside the inner try escapes onFinish.
      logger.debug("Exception on Finishing TestNG with error: {}", e.getMessage());
      PerformanceTester.end(Events.SDK_POST_TEST.toString(), Events.SDK_POST_TEST + ":start",
        Events.SDK_POST_TEST + ":end", false, e.getMessage(), null, null, null);
    }
  }
}
