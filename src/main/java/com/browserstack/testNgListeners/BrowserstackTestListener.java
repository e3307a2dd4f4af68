package com.browserstack.testNgListeners;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.Result;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.TestOrchestrationUtils;
import com.browserstack.utils.TestOwnerThread;
import com.browserstack.utils.UtilityMethods;

import java.util.Collections;

import org.testng.ITestListener;
import org.testng.ITestResult;
import org.testng.SkipException;

/**
 * Per test: skips it once the build was aborted on failure, reports its run in a reporting session
 * (so the lines it prints are logged for it), and hands its final result to TestOrchestrationUtils.
 * A run TestRetryHelper retries ends as a skipped result, which is not final. The remote session the
 * thread opened gets the test's name, its status and failure messages, to be marked when it quits.
 */
public class BrowserstackTestListener implements ITestListener {
  private static final String TEST_DATA = "browserstack.testData";

  public void onTestStart(ITestResult result) {
    if (!shouldAct()) {
      return;
    }
    TestOwnerThread.setOwnerThread();
    if (TestOrchestrationUtils.getInstance().isBuildAbortedOnFailure()) {
      throw new SkipException("Build aborted on failure: abortBuildOnFailure's maxFailures was reached");
    }
    TestNgCurrentRemoteWebdriver driver = BrowserStackDriverMap.getTestNGCurrentThreadDriver();
    if (driver != null) {
      driver.setTestName(result.getMethod().getMethodName());
    }
    if (BrowserStackConfig.getInstance().isTestOpsSession()) {
      String className = result.getMethod().getRealClass().getName();
      TestData testData = new TestData();
      testData.setUuid().setName(result.getMethod().getMethodName())
          .setScope(Collections.singletonList(className))
          .setFilePath(UtilityMethods.getFilePathFromClassName(className)).setFramework("TestNG").setStartedAt();
      result.setAttribute(TEST_DATA, testData);
      CurrentTestMap.addToCurrentTestMapFromThreadId(testData.uuid(), testData);
      Listener.getInstance().testStarted(testData);
    }
  }

  public void onTestSuccess(ITestResult result) {
    if (shouldAct()) {
      finishTestRun(result, Result.passed());
      updateSession(result, "passed");
      TestOrchestrationUtils.getInstance().testPassed();
    }
  }

  public void onTestFailure(ITestResult result) {
    if (shouldAct()) {
      finishTestRun(result, Result.failed(result.getThrowable()));
      updateSession(result, "failed");
      TestOrchestrationUtils.getInstance().testFailed(result.getMethod().getQualifiedName());
    }
  }

  public void onTestSkipped(ITestResult result) {
    if (shouldAct()) {
      finishTestRun(result, result.wasRetried() ? Result.failed(result.getThrowable()) : Result.skipped());
      if (result.wasRetried()) {
        updateSession(result, "failed");
      }
    }
  }

  private static void finishTestRun(ITestResult result, Result outcome) {
    TestData testData = (TestData) result.getAttribute(TEST_DATA);
    if (testData == null) {
      return;
    }
    testData.stop(outcome);
    CurrentTestMap.removeFromCurrentTestMapFromThreadId();
    Listener.getInstance().testFinished(testData);
  }

  /** A session that ran a failed test stays failed; each failure adds its message. */
  private static void updateSession(ITestResult result, String status) {
    TestNgCurrentRemoteWebdriver driver = BrowserStackDriverMap.getTestNGCurrentThreadDriver();
    if (driver == null) {
      return;
    }
    if ("failed".equals(status)) {
      Throwable failure = result.getThrowable();
      driver.setSessionStatus(status);
      driver.addSessionErrorMessage(failure == null ? "" : String.valueOf(failure.getMessage() != null ? failure.getMessage() : failure));
    } else if (!"failed".equals(driver.getSessionStatus())) {
      driver.setSessionStatus(status);
    }
  }

  private static boolean shouldAct() {
    return UtilityMethods.getBrowserstackEnabled() && BrowserStackConfig.getInstance().enableTestNGListeners();
  }
}
