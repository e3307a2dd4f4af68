/*
 * Copies a calculator feature into a temporary project, writes browserstack.yml, and runs it in a
 * child JVM with the agent under each of two command line runners. The events recorded by the
 * ReportingStandIn server are checked for scenario names, results, tags, steps and failure
 * details. For Serenity's own runner, the test also checks hook runs and the hook's printed line.
 * It also checks the remote sessions CalculatorSteps opens against the same server's /wd/hub.
 */
package com.browserstack.serenityListeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.ReportingStandIn;

/**
 * J6: a Serenity + Cucumber project run with Serenity's command line runner and the agent reports
 * its scenarios (each outline row on its own), steps, hooks and printed lines, and names and marks
 * the remote session each scenario opens on the stand-in hub.
 */
class SerenityIT {
    @TempDir
    File project;
    /**
     * Started before and stopped after each runner's invocation, so recorded() holds only that
     * invocation's build.
     */
    private ReportingStandIn standIn;

    @BeforeEach
    void start() throws Exception {
        standIn = ReportingStandIn.start(0, "it-user", "it-key");
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    /** Serenity's own command line (its SerenityReporter), and Cucumber's with the parallel reporter Serenity advises for JUnit 5. */
    @SuppressWarnings("unchecked")
    @ParameterizedTest
    @ValueSource(strings = {"net.serenitybdd.cucumber.cli.Main", "io.cucumber.core.cli.Main --plugin io.cucumber.core.plugin.SerenityReporterParallel"})
    void reportsScenariosStepsAndHooks(String runner) throws Exception {
        String output = runProject(runner);
        // Only the first build is read; one run reports one build.
        List<Map<String, Object>> events = (List<Map<String, Object>>) ((List<Map<String, Object>>) standIn.recorded().get("builds")).get(0).get("events");
        List<Map<String, Object>> started = runs(events, "TestRunStarted", "test_run");
        List<Map<String, Object>> finished = runs(events, "TestRunFinished", "test_run");
        // TestRunStarted names both outline rows alike, while TestRunFinished appends each row's
        // values, such as (a= 1, b= 1, sum= 2).
        assertEquals(Arrays.asList("Adding two numbers", "A wrong sum", "Adding from a table", "Adding from a table"), values(started, "name"), output);
        assertEquals(Arrays.asList("Adding two numbers", "A wrong sum", "Adding from a table (a= 1, b= 1, sum= 2)",
                "Adding from a table (a= 2, b= 5, sum= 7)"), values(finished, "name"));
        // Started and finished runs pair up by uuid, in the same order.
        assertEquals(values(started, "uuid"), values(finished, "uuid"));
        assertEquals(Arrays.asList("passed", "failed", "passed", "passed"), values(finished, "result"));
        assertEquals(Arrays.asList("calc", "smoke"), finished.get(0).get("tags"));
        assertEquals(Arrays.asList("calc", "smoke"), started.get(0).get("tags"));
        // file_name is the path inside the project directory with a leading slash.
        assertEquals("/src/test/resources/features/calculator.feature", finished.get(1).get("file_name"));
        // scopes holds calculator, the same prefix that names the sessions below.
        assertEquals(Arrays.asList("calculator"), finished.get(1).get("scopes"));

        Map<String, Object> failing = finished.get(1);
        assertEquals("AssertionError", failing.get("failure_type"));
        // failure_reason is the throwable's toString, class name then message, as thrown by
        // CalculatorSteps.theResultIs.
        assertEquals("java.lang.AssertionError: expected 5 but was 4", failing.get("failure_reason"));
        List<Map<String, Object>> steps = (List<Map<String, Object>>) ((Map<String, Object>) failing.get("meta")).get("steps");
        // The failing step is the Then: 2 + 2 gives 4 against the expected 5.
        assertEquals(Arrays.asList("Given a calculator passed", "When I add 2 and 2 passed", "Then the result is 5 failed"),
                steps.stream().map(s -> s.get("keyword") + " " + s.get("text") + " " + s.get("result")).collect(Collectors.toList()));
        steps.forEach(step -> assertNotNull(step.get("duration")));
        if (runner.contains("Parallel")) {
            // That reporter plays Serenity's events when the whole run has finished: hooks, printed lines and sessions are past.
            return;
        }

        List<Map<String, Object>> hooksStarted = runs(events, "HookRunStarted", "hook_run");
        List<Map<String, Object>> hooksFinished = runs(events, "HookRunFinished", "hook_run");
        // Each hook run carries the uuid of the test it ran for, one per scenario, in order.
        assertEquals(values(started, "uuid"), values(hooksStarted, "test_run_id"));
        assertEquals(values(hooksStarted, "uuid"), values(hooksFinished, "uuid"));
        // distinct collapses the four identical hook runs into one line.
        assertEquals(Arrays.asList("openCalculator BEFORE_EACH passed"),
                hooksFinished.stream().map(h -> h.get("name") + " " + h.get("hook_type") + " " + h.get("result")).distinct().collect(Collectors.toList()));

        // The hook's printed line (Selenium prints some of its own on the first session).
        List<Map<String, Object>> logs = events.stream().filter(e -> "LogCreated".equals(e.get("event_type")))
                .map(e -> ((List<Map<String, Object>>) e.get("logs")).get(0))
                .filter(log -> "calculator ready".equals(log.get("message"))).collect(Collectors.toList());
        // The printed line is tied to both the test run and its hook run.
        assertEquals(values(started, "uuid"), values(logs, "test_run_uuid"));
        assertEquals(values(hooksStarted, "uuid"), values(logs, "hook_run_uuid"));

        // Each scenario's session, named and marked when its test finished, and named in the test run's integrations.
        List<Map<String, Object>> sessions = (List<Map<String, Object>>) standIn.recorded().get("sessions");
        // There is one session per scenario, each outline row included, in creation order. Names
        // are the feature and scenario without the row values.
        assertEquals(Arrays.asList("calculator - Adding two numbers passed", "calculator - A wrong sum failed",
                "calculator - Adding from a table passed", "calculator - Adding from a table passed"),
                sessions.stream().map(s -> s.get("name") + " " + s.get("status")).collect(Collectors.toList()));
        assertEquals("java.lang.AssertionError: expected 5 but was 4", sessions.get(1).get("reason"));
        // The session ids the server recorded equal, in order, the session_id each finished test
        // run carries under integrations.
        assertEquals(values(sessions, "id"), finished.stream().map(f -> ((Map<String, Object>) ((Map<String, Object>) f.get("integrations"))
                .get("browserstack")).get("session_id")).collect(Collectors.toList()));
    }

    /** Runs the project as its user would: a Cucumber command line with a Serenity reporter, with the agent. */
    private String runProject(String runner) throws Exception {
        Path features = project.toPath().resolve("src/test/resources/features");
        Files.createDirectories(features);
        // Files.copy fails if the target already exists, which the fresh TempDir rules out.
        Files.copy(SerenityIT.class.getResourceAsStream("/serenity/calculator.feature"), features.resolve("calculator.feature"));
        Files.writeString(project.toPath().resolve("browserstack.yml"), String.join("\n",
                "userName: it-user", "accessKey: it-key", "buildName: serenity-build", "framework: serenity",
                "testObservability: true", ""));
        // The child uses java from this JVM's java.home, the jar named by the agent.jar property
        // and the filtered class path. It also gets -Dhub.url, which CalculatorSteps reads for its
        // RemoteWebDriver.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-javaagent:" + System.getProperty("agent.jar"), "-cp", userClassPath(),
                "-Dbrowserstack.remoteHost=" + standIn.url(), "-Dhub.url=" + standIn.url() + "/wd/hub"));
        // The runner is split on spaces, so the second variant becomes the main class followed by
        // --plugin and its reporter class.
        command.addAll(Arrays.asList(runner.split(" ")));
        command.addAll(Arrays.asList("--glue", "com.browserstack.serenityListeners.run", "src/test/resources/features"));
        // Standard error is merged into standard output, so one read captures both; reading to the
        // end before waiting keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).directory(project).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(120, TimeUnit.SECONDS);
        // The run fails: one scenario fails.
        assertEquals(1, process.exitValue(), output);
        return output;
    }

    /** The test class path without the SDK's own classes, which the user's run gets from the agent jar only. */
    private static String userClassPath() {
        // For example, a/target/classes is dropped while a/target/test-classes stays, as do the
        // framework jars.
        return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.endsWith("target" + File.separator + "classes") && !entry.contains("sdk-shaded-libs"))
                .collect(Collectors.joining(File.pathSeparator));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> runs(List<Map<String, Object>> events, String type, String key) {
        // Picks events of one type in recorded order and unwraps the object under key; an event
        // lacking that key gives a null entry.
        return events.stream().filter(e -> type.equals(e.get("event_type"))).map(e -> (Map<String, Object>) e.get(key))
                .collect(Collectors.toList());
    }

    private static List<Object> values(List<Map<String, Object>> runs, String key) {
        // Missing keys give null entries, so each list keeps its input's length for the order
        // checks.
        return runs.stream().map(r -> r.get(key)).collect(Collectors.toList());
    }
}
