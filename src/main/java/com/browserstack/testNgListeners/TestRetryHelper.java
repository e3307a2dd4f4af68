package com.browserstack.testNgListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.TestOrchestrationUtils;
import com.browserstack.utils.UtilityMethods;

import org.testng.IRetryAnalyzer;
import org.testng.ITestResult;

/**
 * The retry analyzer BrowserstackSuiteListener and TestRetryListener attach: TestNG asks it after each
 * failed run, and TestOrchestrationUtils decides from the thread's retry count and retryTestsOnFailure.
 */
public class TestRetryHelper implements IRetryAnalyzer {
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestRetryHelper.class);

  public boolean retry(ITestResult result) {
    boolean retry = TestOrchestrationUtils.getInstance()
        .shouldRetry(UtilityMethods.getCurrentThreadId().toString());
    logger.debug("Retry {} after failure: {}", result.getMethod().getQualifiedName(), retry);
    return retry;
  }
}
