/*
 * Sets TestRetryHelper as the retry analyzer on each TestNG test annotation, but only when
 * BrowserStack is enabled, TestNG listeners are enabled and retry-on-failure is turned on in the
 * orchestration options.
 */
package com.browserstack.testNgListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.testng.IAnnotationTransformer;
import org.testng.annotations.ITestAnnotation;

@Deprecated
public class TestRetryListener implements IAnnotationTransformer {
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestRetryListener.class);
  public void transform(ITestAnnotation annotation, Class testClass,
      Constructor testConstructor, Method testMethod) {
    // The config is read again for every annotation, and a null config leaves the annotation
    // unchanged.
    BrowserStackConfig config = BrowserStackConfig.getInstance();
    if (UtilityMethods.getBrowserstackEnabled() && config != null && config.enableTestNGListeners()
        && config.getTestOrchestrationOptions() != null && config.getTestOrchestrationOptions().retryTestsOnFailureEnabled()){
      logger.debug("Setting TestRetryHelper as RetryAnalyzer");
      // The class is passed rather than an instance, so TestNG creates the analyzer itself.
      annotation.setRetryAnalyzer(TestRetryHelper.class);
    }
  }
}
