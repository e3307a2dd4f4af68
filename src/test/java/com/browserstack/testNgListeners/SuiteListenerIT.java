/*
 * Compiles OrchestrationSample once against the TestNG jars found on this JVM's class path. Each
 * test then runs it through TestNG's command line in a child JVM with the agent, using its own
 * directory and browserstack.yml. Tests compare TestNG's summary line and, where reporting is on,
 * the build the shared ReportingStandIn server recorded. One server and one TempDir serve all
 * tests, so builds are told apart by name.
 */
package com.browserstack.testNgListeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ReportingStandIn;

/**
 * Runs the tiny TestNG project under src/test/resources/testng-project with the agent jar, as a user
 * runs it, against the reporting stand-in.
 */
class SuiteListenerIT {
    /**
     * runTestNg returns the first output line starting with this prefix.
     */
    private static final String SUMMARY = "Total tests run:";

    @TempDir
    static Path project;
    private static ReportingStandIn standIn;
    private static String testngClassPath;

    @BeforeAll
    static void compileTheProject() throws Exception {
        standIn = ReportingStandIn.start(0, "user", "key");
        // Keeps jars named testng-, jcommander-, slf4j-api- or jquery- plus a version and .jar,
        // preceded by / or \, so both path separator styles match.
        testngClassPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> entry.matches(".*[/\\\\](testng|jcommander|slf4j-api|jquery)-[^/\\\\]*\\.jar"))
                .collect(Collectors.joining(File.pathSeparator));
        Path source = Paths.get(SuiteListenerIT.class.getResource("/testng-project/sample/OrchestrationSample.java").toURI());
        // The compiler returns 0 on success; null streams send its messages to the standard
        // streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", project.resolve("classes").toString(), "-cp", testngClassPath, source.toString()));
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    /** Runs the project's tests with the given browserstack.yml lines; returns TestNG's summary line. */
    private static String runTestNg(String buildName, String orchestrationOptions, String... env) throws Exception {
        // Each build name gets its own working directory, and so its own test-output, under the
        // shared TempDir.
        Path dir = Files.createDirectories(project.resolve(buildName));
        Files.writeString(dir.resolve("browserstack.yml"), String.join("\n", "userName: user", "accessKey: key",
                "buildName: " + buildName, "framework: testng", "testObservability: true",
                "testOrchestrationOptions:", orchestrationOptions, ""));
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-javaagent:" + System.getProperty("agent.jar"), "-Dbrowserstack.remoteHost=" + standIn.url(),
                "-cp", project.resolve("classes") + File.pathSeparator + testngClassPath,
                "org.testng.TestNG", "-testclass", "sample.OrchestrationSample"));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        // Removed so a value in this JVM's environment cannot reach the child; only the pairs
        // passed in env are set.
        builder.environment().remove("BROWSERSTACK_SDK_ENABLED");
        // env is read in name, value pairs; an odd count makes env[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < env.length; i += 2) {
            builder.environment().put(env[i], env[i + 1]);
        }
        Process process = builder.start();
        // All output is read before waitFor, which has no time limit here.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        // Without a summary line the whole output is returned, so the failing assertion prints it.
        return output.lines().filter(line -> line.startsWith(SUMMARY)).findFirst().orElse(output);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> builds(String buildName) {
        // Builds are matched by launch name because every test reports to the same server.
        return ((List<Map<String, Object>>) standIn.recorded().get("builds")).stream()
                .filter(build -> buildName.equals(((Map<String, Object>) build.get("launch")).get("name")))
                .collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void retriesFailedTestsAndReportsTheCountsAndPrintedLines() throws Exception {
        // The counts fit, for example, one test passing at once, one failing twice and passing on
        // its second retry, and one failing all three tries. That gives 1 + 3 + 3 = 7 runs and 2 +
        // 2 = 4 retries, with 2 tests retried and 1 passing on retry.
        assertEquals(SUMMARY + " 7, Passes: 2, Failures: 1, Skips: 0, Retries: 4",
                runTestNg("retry", "  retryTestsOnFailure: { enabled: true, maxRetries: 2 }"));
        Map<String, Object> build = builds("retry").get(0);
        Map<String, Object> stop = (Map<String, Object>) ((List<Object>) build.get("stops")).get(0);
        Map<String, Object> retry = (Map<String, Object>) ((Map<String, Object>) stop.get("test_orchestration"))
                .get("retryTestsOnFailure");
        // Compared as Long, the type the recorded numbers come back as.
        assertEquals(2L, retry.get("testsRetried"));
        assertEquals(1L, retry.get("retriedTestsPassed"));
        assertTrue(((List<Map<String, Object>>) build.get("events")).stream()
                .filter(event -> "LogCreated".equals(event.get("event_type")))
                .flatMap(event -> ((List<Map<String, Object>>) event.get("logs")).stream())
                .anyMatch(log -> "line printed by a test".equals(log.get("message"))));
    }

    @Test
    void skipsTheRemainingTestsOnceMaxFailuresIsReached() throws Exception {
        // With maxFailures 1, the first failure leaves the other two tests skipped rather than
        // run.
        assertEquals(SUMMARY + " 3, Passes: 0, Failures: 1, Skips: 2",
                runTestNg("abort", "  abortBuildOnFailure: { enabled: true, maxFailures: 1 }"));
        // The suite listener's mergeReporterFiles(true) merged TestNG's JUnit reports at exit.
        assertTrue(Files.readString(project.resolve("abort/test-output/merged-junit-report.xml"))
                .contains("<testsuites errors=\"0\" failures=\"1\" skipped=\"2\" tests=\"3\">"));
    }

    @Test
    void runsAsPlainTestNgWithTheSdkDisabled() throws Exception {
        // With the SDK off, nothing retries: the same three tests give one pass and two failures,
        // and no build is recorded.
        assertEquals(SUMMARY + " 3, Passes: 1, Failures: 2, Skips: 0",
                runTestNg("disabled", "  retryTestsOnFailure: { enabled: true, maxRetries: 2 }",
                        "BROWSERSTACK_SDK_ENABLED", "false"));
        assertTrue(builds("disabled").isEmpty());
    }
}
