package com.browserstack.cucumberListeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CLI mode (J9): the project under cucumber-junit6/ runs on cucumber-junit-platform-engine under JUnit
 * Platform 6 with Playwright (Debian chromium), in a child JVM with the agent and the CLI stand-in.
 */
class CucumberJunit6IT {
    /**
     * Used both for the child JVM and inside the CLI command the agent is told to start.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";

    @Test
    void scenariosReachTheCliAndMarkTheirSessions(@TempDir Path work) throws Exception {
        Path project = Paths.get(CucumberJunit6IT.class.getResource("/cucumber-junit6").toURI());
        List<String> classPath = new ArrayList<>();
        // All jars in the cucumber-junit6 directory beside the agent jar make up the project's
        // libraries.
        try (Stream<Path> jars = Files.list(Paths.get(System.getProperty("agent.jar")).resolveSibling("cucumber-junit6"))) {
            jars.forEach(jar -> classPath.add(jar.toString()));
        }
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Matched by path substring with "/" separators; only the Playwright and Gson jars are
            // taken from the test class path.
            if (entry.contains("com/microsoft/playwright") || entry.contains("com/google/code/gson")) {
                classPath.add(entry);
            }
        }
        String libraries = String.join(File.pathSeparator, classPath);
        Path classes = Files.createDirectories(work.resolve("classes"));
        // The glue is compiled into work/classes, which is then put ahead of the libraries on the
        // child's class path.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
                "-cp", libraries, project.resolve("glue/Steps.java").toString()));

        Path record = work.resolve("cli.jsonl");
        // user.home points at the temp directory to keep the run's files out of the real home.
        // Debug logging is needed for the log lines asserted at the end, and the cliCommand starts
        // stubs.CliStandIn with this test's class path instead of a real CLI.
        ProcessBuilder builder = new ProcessBuilder(JAVA, "-javaagent:" + System.getProperty("agent.jar"),
                "-cp", classes + File.pathSeparator + libraries,
                "-Duser.home=" + work, "-Dbrowserstack.logLevel=debug",
                "-Dbrowserstack.config=" + project.resolve("browserstack.yml"),
                "-Dbrowserstack.cliCommand=" + JAVA + " -cp " + System.getProperty("java.class.path")
                        + " stubs.CliStandIn --record " + record,
                "org.junit.platform.console.ConsoleLauncher", "execute", "--disable-banner",
                "--select-directory=" + project.resolve("features"), "--config=cucumber.glue=glue")
                .directory(work.toFile()).redirectErrorStream(true);
        builder.environment().remove("BROWSERSTACK_SDK_ENABLED");
        // The index must reach the CLI, where the DriverInit check looks for "platformIndex":1.
        builder.environment().put("BROWSERSTACK_PLATFORM_INDEX", "1");
        builder.environment().put("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD", "1");
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Only requires the run to end within 120 seconds; the exit code is not asserted.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);

        String cli = Files.readString(record);
        assertTrue(cli.contains("{\"rpc\":\"DriverInit\",\"request\":{") && cli.contains("\"platformIndex\":1,")
                && cli.contains("\"browserName\":\"playwright-webkit\""), cli);
        // Takes the first LogCreatedEvent line, or the whole record when there is none, so the
        // next assertion prints what was recorded.
        String attachment = cli.lines().filter(line -> line.startsWith("{\"rpc\":\"LogCreatedEvent\"")).findFirst().orElse(cli);
        assertTrue(attachment.contains("\"testFrameworkState\":\"BEFORE_ALL\"") && attachment.contains("\"kind\":\"TEST_ATTACHMENT\"")
                && attachment.contains("\"fileName\":\"run-notes.txt\""), attachment);

        List<JSONObject> metas = new ArrayList<>();
        // 14 is the length of "bdd_meta_info=", so the substring starts right at the JSON.
        for (String line : output.lines().filter(line -> line.contains("Scenario finished: bdd_meta_info=")).collect(Collectors.toList())) {
            metas.add((JSONObject) new JSONParser().parse(line.substring(line.indexOf("bdd_meta_info=") + 14)));
        }
        assertEquals(2, metas.size(), output);
        for (JSONObject meta : metas) {
            assertEquals("Shop", ((JSONObject) meta.get("feature")).get("name"));
        }
        String failing = "java.lang.AssertionError: title was hello";
        // Scenarios are expected in feature order, passing before failing, each with its step
        // results; only the failed step carries the error text.
        assertEquals(Arrays.asList("passing:Given passed,Then passed", "failing:Given passed,Then failed " + failing),
                metas.stream().map(CucumberJunit6IT::scenarioAndSteps).collect(Collectors.toList()));
        assertTrue(output.contains("LOG event received, level=INFO message=showing hello"), output);
        // Both sessions must be named "Shop - " plus the scenario, and must get a status; the
        // passing one's error reads null.
        assertTrue(output.contains("marked session name for playwright session: Shop - passing")
                && output.contains("Marked session status for playwright: passed with error: null")
                && output.contains("marked session name for playwright session: Shop - failing")
                && output.contains("Marked session status for playwright: failed with error: " + failing), output);
    }

    /**
     * Formats one scenario's meta as "name:keyword result[ reason],...", for example
     * "failing:Given passed,Then failed java.lang.AssertionError: title was hello". Keywords are
     * trimmed so any spaces around them do not reach the string.
     */
    private static String scenarioAndSteps(JSONObject meta) {
        List<String> steps = new ArrayList<>();
        for (Object step : (List<?>) meta.get("steps")) {
            JSONObject s = (JSONObject) step;
            steps.add(String.valueOf(s.get("keyword")).trim() + " " + s.get("result")
                    + (s.get("failure_reason") != null ? " " + s.get("failure_reason") : ""));
        }
        return ((JSONObject) meta.get("scenario")).get("name") + ":" + String.join(",", steps);
    }
}
