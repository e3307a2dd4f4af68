/*
 * Drives CucumberJunit6Framework.trackEvent through one feature, scenario and step, and their
 * ends, using real Cucumber event objects wrapped around proxy-made TestCase, Step and
 * PickleStepTestStep. It then reads the state stored on the current test instance. The feature
 * source goes in first through TestSourceRead, because the keywords and the example row asserted
 * later can only come from that text. The checks cover the step result, the BDD meta info and the
 * test file path.
 */
package com.browserstack.v2.framework;

import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.TestFrameworkInstance;

import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.Result;
import io.cucumber.plugin.event.Status;
import io.cucumber.plugin.event.Step;
import io.cucumber.plugin.event.TestCase;
import io.cucumber.plugin.event.TestCaseFinished;
import io.cucumber.plugin.event.TestCaseStarted;
import io.cucumber.plugin.event.TestSourceRead;
import io.cucumber.plugin.event.TestStepFinished;
import io.cucumber.plugin.event.TestStepStarted;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CucumberJunit6FrameworkTest {
    /**
     * Only the path part of this URI is expected as the test file path at the end.
     */
    private static final URI FEATURE = URI.create("file:///project/features/login.feature");
    private static final String SOURCE = "Feature: Login\n"
            + "  Scenario Outline: sign in\n"
            + "    Given user <user> signs in\n"
            + "    Examples:\n"
            + "      | user | pw |\n"
            + "      | bob  | x  |\n";

    // An interface of Cucumber's event API answering each getter from the map.
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        // hashCode and equals answer by identity so the proxies behave as distinct objects. Every
        // other getter returns the map entry for its method name, or null when it has none.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                        : method.getName().equals("equals") ? proxy == args[0] : answers.get(method.getName()));
    }

    /** An outline row run: its example row by header, the step's keyword from the source, a failed step's result. */
    @Test
    void outlineRowWithFailingStep() {
        // Built with one framework name and a cucumber version of 8.1.0.
        CucumberJunit6Framework framework = new CucumberJunit6Framework(
                Collections.singletonList("Cucumber-Junit6"), Collections.singletonMap("cucumber", "8.1.0"), "");
        Instant now = Instant.now();
        TestCase testCase = stub(TestCase.class, Map.of("getUri", FEATURE, "getName", "sign in",
                "getTags", List.of("@smoke"), "getLocation", new io.cucumber.plugin.event.Location(6, 7)));
        Step step = stub(Step.class, Map.of("getText", "user bob signs in", "getLine", 3));
        PickleStepTestStep testStep = stub(PickleStepTestStep.class, Map.of("getStep", step));

        framework.trackEvent(TestFrameworkState.FEATURE, HookState.PRE, null, null, null, new TestSourceRead(now, FEATURE, SOURCE));
        framework.trackEvent(TestFrameworkState.SCENARIO, HookState.PRE, null, null, null, new TestCaseStarted(now, testCase), now);
        framework.trackEvent(TestFrameworkState.STEP, HookState.PRE, null, null, null,
                new TestStepStarted(now, testCase, testStep), now);
        framework.trackEvent(TestFrameworkState.STEP, HookState.POST, null, null, null, new TestStepFinished(now, testCase,
                testStep, new Result(Status.FAILED, Duration.ZERO, new AssertionError("no bob"))), now);
        // After the failed step's POST event, the status is stored in lower case under
        // KEY_STEP_RESULT.
        assertEquals("failed", TestFramework.getState(framework.getCurrentTestInstance(), TestFrameworkConstants.KEY_STEP_RESULT, null));

        Result failed = new Result(Status.FAILED, Duration.ZERO, new AssertionError("no bob"));
        framework.trackEvent(TestFrameworkState.SCENARIO, HookState.POST, null, null, null, new TestCaseFinished(now, testCase, failed), now);

        TestFrameworkInstance instance = framework.getCurrentTestInstance();
        Map<String, Object> meta = (Map<String, Object>) TestFramework.getState(instance, CucumberJunit6Framework.KEY_BDD_META_INFO, null);
        // The header row paired with row 6 gives one "name : value" entry per column.
        assertEquals(Arrays.asList("user : bob", "pw : x"), meta.get("examples"));
        assertEquals("Scenario Outline", ((Map<String, Object>) meta.get("scenario")).get("keyword"));
        Map<String, Object> stepMeta = ((List<Map<String, Object>>) meta.get("steps")).get(0);
        assertEquals("Given ", stepMeta.get("keyword"));
        assertEquals("failed", stepMeta.get("result"));
        // The failure type is the simple class name of the step's error.
        assertEquals("AssertionError", stepMeta.get("failure_type"));
        // The scenario result comes from the TestCaseFinished event's FAILED status.
        assertEquals("failed", meta.get("result"));
        assertEquals("/project/features/login.feature", TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_FILE_PATH, null));
    }
}
