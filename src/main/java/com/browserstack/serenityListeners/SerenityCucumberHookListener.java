/*
 * Reports Cucumber hook steps run under Serenity as hook events to the test-ops listener.
 * hookStarted ignores non-hook steps, sessions without test ops or build and auth details, and
 * threads with no started test run. Otherwise, it builds a HookData, sends it, stores it by thread
 * id and registers it with CurrentTestMap. hookFinished removes that thread's entry, maps the
 * Cucumber result to a status, stops and sends the hook, and always detaches it from
 * CurrentTestMap. Start and finish must come in pairs on the same thread, and every Throwable is
 * logged at debug level rather than propagated.
 */
package com.browserstack.serenityListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.HookData;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.Result;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.ReflectionUtils;
import com.browserstack.utils.UtilityMethods;

import io.cucumber.plugin.event.HookTestStep;
import io.cucumber.plugin.event.TestStepFinished;
import io.cucumber.plugin.event.TestStepStarted;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerenityCucumberHookListener {

  private static final Logger logger = BrowserstackLoggerFactory.getLogger(SerenityCucumberHookListener.class);
  private static final ServiceInterface listener = Listener.getInstance();
  /**
   * At most one open hook per thread; a second start on the same thread before its finish
   * overwrites the first.
   */
  private static final Map<Integer, HookData> hookDataByThread = new ConcurrentHashMap<>();

  public static void hookStarted(TestStepStarted event) {
    try {
      if (event == null || !(event.getTestStep() instanceof HookTestStep)) {
        return;
      }

      BrowserStackConfig config = BrowserStackConfig.getInstance();
      if (config == null || !config.isTestOpsSession() || !Config.getInstance().isBuildAndAuthPresent()) {
        return;
      }

      String currentTest = CurrentTestMap.getTestForCurrentThread();
      if (!SerenityEventListener.isTestRunStarted(currentTest)) {
        return;
      }

      HookTestStep hookStep = (HookTestStep) event.getTestStep();
      // Cucumber BEFORE and AFTER become BEFORE_EACH and AFTER_EACH; other types, such as
      // BEFORE_STEP, pass through unchanged.
      String hookType = hookStep.getHookType().name();
      if (hookType.equals("BEFORE")) {
        hookType = "BEFORE_EACH";
      } else if (hookType.equals("AFTER")) {
        hookType = "AFTER_EACH";
      }

      String scenario = SerenityEventListener.getCurrentFeatureName();

      HookData hookData = (HookData) new HookData()
        .setHookType(hookType)
        .setName(resolveHookName(hookStep, hookType))
        .setUuid()
        .setStartedAt(event.getInstant())
        .setFramework("Serenity")
        .setScope(scenario == null ? null : Arrays.asList(scenario));
      hookData.setTestRunId(currentTest);

      listener.hookStarted(hookData);

      // Stored only after the listener call succeeds; if anything earlier throws, nothing is
      // stored and the matching hookFinished returns early.
      hookDataByThread.put(UtilityMethods.getCurrentThreadId(), hookData);
      CurrentTestMap.addHookToCurrentThread(hookData.uuid());
    } catch (Throwable t) {
      logger.debug("Serenity cucumber hookStarted skipped: " + t);
    }
  }

  public static void hookFinished(TestStepFinished event) {
    try {
      if (event == null || !(event.getTestStep() instanceof HookTestStep)) {
        return;
      }

      Integer threadId = UtilityMethods.getCurrentThreadId();
      HookData hookData = hookDataByThread.remove(threadId);
      // No entry means the start was filtered out or failed, so the finish is ignored and
      // CurrentTestMap is left untouched.
      if (hookData == null) {
        return;
      }

      try {
        Throwable error = event.getResult() == null ? null : event.getResult().getError();
        String status;
        // A null result counts as passed; any status other than PASSED or FAILED, such as SKIPPED
        // or UNDEFINED, is reported as skipped.
        if (event.getResult() == null) {
          status = "passed";
        } else {
          switch (event.getResult().getStatus()) {
            case PASSED:
              status = "passed";
              break;
            case FAILED:
              status = "failed";
              break;
            default:
              status = "skipped";
              break;
          }
        }
        Result result = new Result(status, error, null);
        hookData.stop(result);
        listener.hookFinished(hookData);
      } finally {
        // Runs even if stop or the listener call throws, so the thread's hook registration is
        // always released.
        CurrentTestMap.removeHookFromCurrentThread();
      }
    } catch (Throwable t) {
      logger.debug("Serenity cucumber hookFinished skipped: " + t);
    }
  }

  /**
   * Follows the field chain definitionMatch, hookDefinition, delegate, method in Cucumber's
   * objects to get the Java method name, such as "setUp". A missing field or a non-Method value
   * falls back to the hook type string.
   */
  private static String resolveHookName(HookTestStep hookStep, String hookType) {
    try {
      Object definitionMatch = ReflectionUtils.getDeclaredField("definitionMatch", hookStep);
      Object hookDefinition = ReflectionUtils.getDeclaredField("hookDefinition", definitionMatch);
      Object delegate = ReflectionUtils.getDeclaredField("delegate", hookDefinition);
      Object method = ReflectionUtils.getFieldFromSuperClass("method", delegate);
      if (method instanceof Method) {
        return ((Method) method).getName();
      }
    } catch (Throwable t) {
      logger.debug("Serenity cucumber hook name unresolved, using hook type: " + t);
    }
    return hookType;
  }
}
