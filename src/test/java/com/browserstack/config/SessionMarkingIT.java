package com.browserstack.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ReportingStandIn;

/**
 * J5: the TestNG project under src/test/resources/selenium-project, run with the agent jar, opens a
 * RemoteWebDriver per test on the stand-in hub; each session is named and marked when it quits.
 */
class SessionMarkingIT {
    @TempDir
    Path project;

    @SuppressWarnings("unchecked")
    @Test
    void sessionsAreNamedAndMarkedAtQuit() throws Exception {
        ReportingStandIn standIn = ReportingStandIn.start(0, "user", "key");
        try {
            // Keeps only the jars whose path holds one of these group directories, matching both
            // path separators, so the child gets Selenium, TestNG and what they need, without the
            // test's own libraries.
            String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                    .filter(entry -> entry.matches(".*[/\\\\](org[/\\\\]seleniumhq|io[/\\\\]opentelemetry|com[/\\\\]google[/\\\\]guava|dev[/\\\\]failsafe"
                            + "|net[/\\\\]bytebuddy|org[/\\\\]testng|com[/\\\\]beust|org[/\\\\]slf4j[/\\\\]slf4j-api|org[/\\\\]webjars)[/\\\\].*\\.jar"))
                    .collect(Collectors.joining(File.pathSeparator));
            Path source = Paths.get(getClass().getResource("/selenium-project/sample/SessionSample.java").toURI());
            // A return of 0 from the system compiler means the sample compiled.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", project.resolve("classes").toString(),
                    "-cp", classPath + File.pathSeparator + System.getProperty("agent.jar"), source.toString()));
            Files.writeString(project.resolve("browserstack.yml"), "userName: user\naccessKey: key\nframework: testng\n");
            List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                    "-javaagent:" + System.getProperty("agent.jar"), "-Dbrowserstack.remoteHost=" + standIn.url(),
                    "-Dhub.url=" + standIn.url() + "/wd/hub", "-cp", project.resolve("classes") + File.pathSeparator + classPath,
                    "org.testng.TestNG", "-testclass", "sample.SessionSample"));
            ProcessBuilder builder = new ProcessBuilder(command).directory(project.toFile()).redirectErrorStream(true);
            // Drops this variable so that the child does not inherit it from the environment the
            // tests run in.
            builder.environment().remove("BROWSERSTACK_SDK_ENABLED");
            Process process = builder.start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The exit code is not checked, since a failing test is expected; the output only
            // serves as the failure message.
            process.waitFor();

            List<Map<String, Object>> sessions = (List<Map<String, Object>>) standIn.recorded().get("sessions");
            assertEquals(2, sessions.size(), output);
            Map<String, Object> passed = sessions.get(0);
            Map<String, Object> failed = sessions.get(1);
            assertEquals(Arrays.asList("loginShowsHome", "passed", true), Arrays.asList(passed.get("name"), passed.get("status"), passed.get("quit")));
            List<Map<String, Object>> commands = (List<Map<String, Object>>) failed.get("executorCommands");
            // The failing session got exactly two executor commands, name first and status second.
            assertEquals(Arrays.asList("setSessionName", "setSessionStatus"), commands.stream().map(c -> c.get("action")).collect(Collectors.toList()));
            assertEquals("logoutShowsLogin", ((Map<String, Object>) commands.get(0).get("arguments")).get("name"));
            // The reason is the assertion message of the failing TestNG test.
            assertEquals(Arrays.asList("failed", "title expected [Login] but found [Home]"), Arrays.asList(failed.get("status"), failed.get("reason")));
            // The executor named it after its test; the REST API renamed it after it quit.
            assertEquals("renamed through the REST API", failed.get("name"));
        } finally {
            standIn.stop();
        }
    }
}
