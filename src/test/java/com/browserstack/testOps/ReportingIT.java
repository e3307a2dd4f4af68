/*
 * Writes a browserstack.yml with the given access key and runs ReportingRun in a child JVM with
 * the agent, against a fresh ReportingStandIn server per test. With the right key, the server must
 * record one build holding the test's start, its printed line and its failed finish, in that
 * order, plus one stop. With a wrong key, the child still finishes, and the server records only a
 * refused build creation.
 */
package com.browserstack.testOps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.AgentRun;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ReportingStandIn;

/** J2: a run with the agent against the reporting stand-in launches, reports and stops one build. */
class ReportingIT {
    @TempDir
    File project;
    private ReportingStandIn standIn;

    @BeforeEach
    void start() throws Exception {
        standIn = ReportingStandIn.start(0, "it-user", "it-key");
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    /**
     * Only the key varies between the tests; the user name always matches the server's it-user.
     */
    private String run(String accessKey) throws Exception {
        Files.writeString(project.toPath().resolve("browserstack.yml"), String.join("\n",
                "userName: it-user", "accessKey: " + accessKey, "buildName: it-build", "projectName: it-project",
                "testObservability: true", ""));
        // The child's output is returned so a test can look for its printed lines.
        return AgentRun.run(project, Arrays.asList("-Dbrowserstack.remoteHost=" + standIn.url()), ReportingRun.class);
    }

    @SuppressWarnings("unchecked")
    @Test
    void launchesReportsAndStopsTheBuild() throws Exception {
        run("it-key");
        List<Map<String, Object>> builds = (List<Map<String, Object>>) standIn.recorded().get("builds");
        assertEquals(1, builds.size());
        Map<String, Object> build = builds.get(0);
        assertEquals("it-build", ((Map<String, Object>) build.get("launch")).get("name"));
        List<Map<String, Object>> events = (List<Map<String, Object>>) build.get("events");
        // The LogCreated sits between start and finish because ReportingRun prints while its test
        // is current.
        assertEquals(Arrays.asList("TestRunStarted", "LogCreated", "TestRunFinished"),
                events.stream().map(e -> e.get("event_type")).collect(Collectors.toList()));
        Map<String, Object> log = ((List<Map<String, Object>>) events.get(1).get("logs")).get(0);
        Map<String, Object> finished = (Map<String, Object>) events.get(2).get("test_run");
        assertEquals("hello from the test", log.get("message"));
        // The log is tied to the test through the uuid ReportingRun placed in CurrentTestMap.
        assertEquals(finished.get("uuid"), log.get("test_run_uuid"));
        assertEquals("failed", finished.get("result"));
        // Here failure_reason is the AssertionError's message alone.
        assertEquals("expected 3 but was 4", finished.get("failure_reason"));
        List<Map<String, Object>> stops = (List<Map<String, Object>>) build.get("stops");
        assertEquals(1, stops.size());
        // Only the presence of test_orchestration is checked, since this yml sets no orchestration
        // options.
        assertTrue(stops.get(0).containsKey("test_orchestration"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void aWrongKeyIsRefusedAndTheRunGoesOnWithoutReporting() throws Exception {
        String output = run("wrong-key");
        // run complete shows the child went on to its end despite the refusal.
        assertTrue(output.contains("run complete"), output);
        Map<String, Object> recorded = standIn.recorded();
        assertEquals(0, ((List<Object>) recorded.get("builds")).size());
        // Only the build creation call reaches the server's rejected list.
        assertEquals(Arrays.asList("POST /api/v2/builds"), ((List<Map<String, Object>>) recorded.get("rejected")).stream()
                .map(r -> r.get("method") + " " + r.get("path")).collect(Collectors.toList()));
    }
}
