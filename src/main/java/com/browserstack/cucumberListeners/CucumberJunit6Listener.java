package com.browserstack.cucumberListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.CucumberJunit6Framework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.TestFrameworkInstance;

import io.cucumber.core.backend.StaticHookDefinition;
import io.cucumber.core.plugin.Plugins;
import io.cucumber.plugin.ConcurrentEventListener;
import io.cucumber.plugin.event.EventPublisher;
import io.cucumber.plugin.event.HookTestStep;
import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.Result;
import io.cucumber.plugin.event.Status;
import io.cucumber.plugin.event.TestCaseFinished;
import io.cucumber.plugin.event.TestCaseStarted;
import io.cucumber.plugin.event.TestSourceRead;
import io.cucumber.plugin.event.TestStep;
import io.cucumber.plugin.event.TestStepFinished;
import io.cucumber.plugin.event.TestStepStarted;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

/**
 * Feeds a Cucumber run on JUnit Platform 6 to the CLI-mode test framework. The agent adds this
 * plugin to every Cucumber run while the CLI runs ({@link #register}) and calls
 * {@link #staticHookStarted} / {@link #staticHookFinished} around each BeforeAll and AfterAll hook,
 * which Cucumber reports to no plugin.
 *
 * <p>Arguments of {@link TestFramework#trackEvent} are positional, as {@link CucumberJunit6Framework}
 * reads them: 0 the test step, static hook definition or test case, 1 its result, 3 the Cucumber
 * event, 4 the event's Instant.</p>
 */
public class CucumberJunit6Listener implements ConcurrentEventListener {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(CucumberJunit6Listener.class);

    /** Called by the agent as Cucumber sets up its plugins. */
    public static void register(Plugins plugins) {
        if (SdkCLI.getInstance().isRunning() && SdkCLI.getInstance().getTestFramework() instanceof CucumberJunit6Framework) {
            plugins.addPlugin(new CucumberJunit6Listener());
            logger.debug("Cucumber plugin added for CLI mode");
        }
    }

    @Override
    public void setEventPublisher(EventPublisher publisher) {
        // Lines the scenarios print reach the framework as LOG events (the SDK's own log goes to
        // System.err and stays out).
        if (!(System.out instanceof LogReportingAPI)) {
            System.setOut(new LogReportingAPI(System.out, false));
        }
        publisher.registerHandlerFor(TestSourceRead.class, event ->
                track(TestFrameworkState.FEATURE, HookState.PRE, null, null, event, event.getInstant()));
        publisher.registerHandlerFor(TestCaseStarted.class, event ->
                track(TestFrameworkState.SCENARIO, HookState.PRE, event.getTestCase(), null, event, event.getInstant()));
        publisher.registerHandlerFor(TestStepStarted.class, event ->
                trackStep(HookState.PRE, event.getTestStep(), null, event, event.getInstant()));
        publisher.registerHandlerFor(TestStepFinished.class, event ->
                trackStep(HookState.POST, event.getTestStep(), event.getResult(), event, event.getInstant()));
        publisher.registerHandlerFor(TestCaseFinished.class, event -> {
            track(TestFrameworkState.SCENARIO, HookState.POST, event.getTestCase(), event.getResult(), event, event.getInstant());
            TestFramework framework = SdkCLI.getInstance().getTestFramework();
            TestFrameworkInstance instance = framework != null ? framework.getCurrentTestInstance() : null;
            if (instance != null) {
                logger.info("Scenario finished: {}={}", CucumberJunit6Framework.KEY_BDD_META_INFO,
                        TestFramework.getState(instance, CucumberJunit6Framework.KEY_BDD_META_INFO, null));
            }
        });
    }

    // Pickle steps are STEP events; hook steps the hook state of their hook type.
    private static void trackStep(HookState hookState, TestStep step, Result result, Object event, Instant instant) {
        TestFrameworkState state = null;
        if (step instanceof PickleStepTestStep) {
            state = TestFrameworkState.STEP;
        } else if (step instanceof HookTestStep) {
            state = CucumberJunit6Framework.hookStateForCucumberHookType(((HookTestStep) step).getHookType().name());
        }
        track(state, hookState, step, result, event, instant);
    }

    /**
     * Called by the agent before a BeforeAll or AfterAll hook runs, with the hook's type as Cucumber
     * gives it (an Optional of BEFORE_ALL or AFTER_ALL).
     */
    public static void staticHookStarted(StaticHookDefinition definition, Object hookType) {
        track(staticHookState(hookType), HookState.PRE, definition, null, null, Instant.now());
    }

    /** Called by the agent after a BeforeAll or AfterAll hook ran, with the error it ended with, if any. */
    public static void staticHookFinished(StaticHookDefinition definition, Object hookType, Throwable failure) {
        Result result = new Result(failure == null ? Status.PASSED : Status.FAILED, Duration.ZERO, failure);
        track(staticHookState(hookType), HookState.POST, definition, result, null, Instant.now());
    }

    private static TestFrameworkState staticHookState(Object hookType) {
        Object type = hookType instanceof Optional ? ((Optional<?>) hookType).orElse(null) : hookType;
        return CucumberJunit6Framework.hookStateForCucumberHookType(type != null ? type.toString() : null);
    }

    private static void track(TestFrameworkState state, HookState hookState, Object source, Object result,
                              Object event, Instant instant) {
        try {
            TestFramework framework = SdkCLI.getInstance().getTestFramework();
            if (framework != null) {
                framework.trackEvent(state, hookState, source, result, null, event, instant);
            }
        } catch (Throwable e) {
            logger.error("Cucumber event not tracked: state={} hookState={} exception={}", state, hookState,
                    UtilityMethods.getStackTraceAsString(e));
        }
    }
}
