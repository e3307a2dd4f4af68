package com.browserstack.testNgListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.testng.ITestResult;

/**
 * In CLI mode, the TestNG result whose test event is still open on each thread: its TEST PRE event
 * was tracked, its closing events (LOG_REPORT PRE and POST, then TEST POST) not yet.
 */
public class PendingCliTestEvent {
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(PendingCliTestEvent.class);
  private static final Map<Integer, ITestResult> pending = new ConcurrentHashMap<>();

  public static void set(ITestResult result) {
    pending.put(UtilityMethods.getCurrentThreadId(), result);
  }

  /** The calling thread's pending result, or null. */
  public static ITestResult getResult() {
    return pending.get(UtilityMethods.getCurrentThreadId());
  }

  public static void clear() {
    pending.remove(UtilityMethods.getCurrentThreadId());
  }

  /**
   * Closes the events still pending on threads other than the caller's, leaving out {@code current}
   * (the result the caller closes itself; null for none). Each is removed once its events are tracked.
   */
  public static void reportStrandedOnOtherThreads(ITestResult current, String reason) {
    Integer self = UtilityMethods.getCurrentThreadId();
    for (Map.Entry<Integer, ITestResult> entry : pending.entrySet()) {
      ITestResult stranded = entry.getValue();
      if (entry.getKey().equals(self) || stranded == current) {
        continue;
      }
      logger.debug("{}: closing the test event left pending on thread {}", reason, entry.getKey());
      TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
      testFramework.trackEvent(TestFrameworkState.LOG_REPORT, HookState.PRE, stranded);
      testFramework.trackEvent(TestFrameworkState.LOG_REPORT, HookState.POST, stranded);
      testFramework.trackEvent(TestFrameworkState.TEST, HookState.POST, stranded);
      pending.remove(entry.getKey(), stranded);
    }
  }
}
