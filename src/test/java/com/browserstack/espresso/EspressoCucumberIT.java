package com.browserstack.espresso;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ReportingStandIn;

/**
 * J7: the Cucumber 4.8.1 project under test resources, run by Cucumber's own command line with the
 * agent (the 4.8.1 jars come from target/cucumber4), reports its scenarios, steps and hooks.
 */
class EspressoCucumberIT {
    @TempDir
    Path project;
    /**
     * Started before and stopped after each test, so each run sees only its own recordings.
     */
    private ReportingStandIn standIn;

    @BeforeEach
    void start() throws Exception {
        // The user and key match the ones written into browserstack.yml by run().
        standIn = ReportingStandIn.start(0, "it-user", "it-key");
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    /**
     * Copies the project, configures and compiles it, then runs Cucumber in it and returns the
     * output, requiring exit code 1.
     */
    private String run() throws Exception {
        Path source = Paths.get(getClass().getResource("/espresso-cucumber4").toURI());
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Files.copy does not create parent directories, so each file's directory is made
                // first.
                Files.createDirectories(project.resolve(source.relativize(file)).getParent());
                Files.copy(file, project.resolve(source.relativize(file)));
            }
        }
        Files.writeString(project.resolve("browserstack.yml"), String.join("\n", "userName: it-user", "accessKey: it-key",
                "buildName: espresso-build", "testObservability: true", "platforms:", "  - deviceName: Pixel 7",
                "    osVersion: \"13.0\"", ""));
        File agentJar = new File(System.getProperty("agent.jar"));
        // The class path is every file in the cucumber4 directory beside the agent jar, in listing
        // order.
        String classPath = Files.list(agentJar.toPath().resolveSibling("cucumber4")).map(Path::toString)
                .collect(Collectors.joining(File.pathSeparator));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath,
                project.resolve("glue/Steps.java").toString(), "-d", project.resolve("classes").toString()));

        // "classes" is relative and resolves against the project, which is the child's working
        // directory.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-javaagent:" + agentJar, "-Dbrowserstack.remoteHost=" + standIn.url(),
                "-cp", classPath + File.pathSeparator + "classes", "cucumber.api.cli.Main", "--glue", "glue",
                "--plugin", "progress", "features"));
        ProcessBuilder builder = new ProcessBuilder(command).directory(project.toFile()).redirectErrorStream(true);
        builder.environment().remove("BROWSERSTACK_SDK_ENABLED");
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The result of waitFor is ignored; exitValue below throws IllegalThreadStateException if
        // the child is still running.
        process.waitFor(120, TimeUnit.SECONDS);
        // Cucumber exits with 1 for the failing scenario.
        assertEquals(1, process.exitValue(), output);
        return output;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> runs(List<Map<String, Object>> events, String type) {
        // Event types starting with "Hook" carry their payload under hook_run; every other type,
        // CBTSessionCreated included, uses test_run.
        String key = type.startsWith("Hook") ? "hook_run" : "test_run";
        // Keeps the events of one type in recorded order and returns their payload maps.
        return events.stream().filter(e -> type.equals(e.get("event_type")))
                .map(e -> (Map<String, Object>) e.get(key)).collect(Collectors.toList());
    }

    /**
     * Returns the value of key from each map in order, null where a map lacks it.
     */
    private static List<Object> values(List<Map<String, Object>> maps, String key) {
        return maps.stream().map(m -> m.get(key)).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    @Test
    void reportsScenariosStepsAndHooks() throws Exception {
        String output = run();
        List<Map<String, Object>> builds = (List<Map<String, Object>>) standIn.recorded().get("builds");
        assertEquals(1, builds.size(), output);
        List<Map<String, Object>> events = (List<Map<String, Object>>) builds.get(0).get("events");
        // Outline runs are named after the scenario with their example row in parentheses.
        List<Object> names = Arrays.asList("Buy one", "Buy many (2,2)", "Buy many (3,4)");
        assertEquals(names, values(runs(events, "TestRunStarted"), "name"));
        List<Map<String, Object>> tests = runs(events, "TestRunFinished");
        assertEquals(names, values(tests, "name"));
        assertEquals(Arrays.asList("passed", "passed", "failed"), values(tests, "result"));
        assertEquals(Arrays.asList(Arrays.asList("@shop"), Arrays.asList("@shop", "@outline"), Arrays.asList("@shop", "@outline")),
                values(tests, "tags"));
        // The plain scenario has no examples; each outline run carries the cells of its row as
        // strings.
        assertEquals(Arrays.asList(null, Arrays.asList("2", "2"), Arrays.asList("3", "4")),
                tests.stream().map(t -> ((Map<String, Object>) t.get("meta")).get("examples")).collect(Collectors.toList()));

        List<Object> hookUuids = new ArrayList<>();
        for (Map<String, Object> test : tests) {
            assertEquals("features/shop.feature", test.get("file_name"));
            Map<String, Object> meta = (Map<String, Object>) test.get("meta");
            assertEquals("Shop", ((Map<String, Object>) meta.get("feature")).get("name"));
            // Strips the example suffix, so "Buy many (2,2)" must have the scenario name "Buy
            // many".
            assertEquals(test.get("name").toString().replaceAll(" \\(.*", ""), ((Map<String, Object>) meta.get("scenario")).get("name"));
            List<Map<String, Object>> steps = (List<Map<String, Object>>) meta.get("steps");
            assertEquals(Arrays.asList("Given", "When", "Then"), values(steps, "keyword"));
            // Only the failed run's last step is failed; the first two steps pass in every run.
            assertEquals(test.get("result").equals("failed") ? Arrays.asList("passed", "passed", "failed")
                    : Arrays.asList("passed", "passed", "passed"), values(steps, "result"));
            hookUuids.addAll((List<Object>) test.get("hooks"));
        }
        // The failure list of the third run's third step, whose first element is the exception
        // text.
        List<Object> failure = (List<Object>) ((List<Map<String, Object>>) ((Map<String, Object>) tests.get(2).get("meta")).get("steps")).get(2).get("failure");
        assertEquals("java.lang.AssertionError: expected 4 apples but had 3", failure.get(0));

        List<Map<String, Object>> hooks = runs(events, "HookRunFinished");
        // Hook uuids in the order the tests list them must match the finished and the started hook
        // events one for one.
        assertEquals(hookUuids, values(hooks, "uuid"));
        assertEquals(values(runs(events, "HookRunStarted"), "uuid"), hookUuids);
        // Each of the three runs has one before and one after hook, giving six names in run order.
        assertEquals(Collections.nCopies(3, Arrays.asList("BEFORE_EACH for Steps.openShop()", "AFTER_EACH for Steps.closeShop()"))
                .stream().flatMap(List::stream).collect(Collectors.toList()), values(hooks, "name"));
        // One CBT session event per test run, in the same order and with the same uuid.
        assertEquals(values(tests, "uuid"), values(runs(events, "CBTSessionCreated"), "uuid"));
    }
}
