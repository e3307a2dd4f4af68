/*
 * Starts a reporting server and a Playwright hub server, writes a two-platform browserstack.yml,
 * and runs PlaywrightRun in a child JVM with the agent, pointing it at a private copy of
 * Playwright's driver. Once both servers have stopped, their recordings are checked. The test
 * looks at the caps that arrived on the first hub connection and counts one marker in the copied
 * cli.js. It also reads the CBTSessionCreated events the reporting server received. Finally, it
 * parses the child's debug output for the page evaluations that mark each session passed or
 * failed.
 */
package com.browserstack.playwright;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import browserstack.shaded.org.json.JSONObject;

import com.browserstack.AgentRun;
import com.google.gson.Gson;
import com.microsoft.playwright.Playwright;
import com.microsoft.playwright.impl.driver.Driver;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.PlaywrightHubStandIn;
import stubs.ReportingStandIn;

/**
 * J8: a Playwright run with the agent connects to the hub stand-in through a hub endpoint: the endpoint
 * carries the SDK's caps, each current test gets CBTSessionCreated, and each page is marked as it closes.
 */
class PlaywrightIT {
    @TempDir
    Path project;

    @SuppressWarnings("unchecked")
    @Test
    void connectsWithTheSdkCapsReportsTheSessionsAndMarksThemOnClose() throws Exception {
        // The user name and key here must equal those in browserstack.yml; ReportingIT shows that
        // a different key makes the server refuse the build.
        ReportingStandIn reporting = ReportingStandIn.start(0, "pw-user", "pw-key");
        PlaywrightHubStandIn hub = PlaywrightHubStandIn.start();
        String output;
        try {
            Files.writeString(project.resolve("browserstack.yml"), String.join("\n", "userName: pw-user", "accessKey: pw-key",
                    "buildName: pw-build", "framework: cucumber-junit5", "testObservability: true", "platforms:",
                    "  - { os: Windows, osVersion: 11, browserName: firefox }",
                    "  - { os: OS X, osVersion: Sonoma, browserName: chrome, browserVersion: latest }", ""));
            // -DplatformIndex=1 picks the second platform entry, counting from zero, so the caps
            // checked below are chrome on OS X Sonoma and not firefox on Windows. The trailing
            // endpoint reaches PlaywrightRun as args[0].
            output = AgentRun.run(project.toFile(), Arrays.asList("-Dbrowserstack.remoteHost=" + reporting.url(), "-DplatformIndex=1",
                    "-Dplaywright.cli.dir=" + copyOfTheDriver(), "-Dbrowserstack.logLevel=debug"),
                    Arrays.asList(Playwright.class, Driver.class, Gson.class), PlaywrightRun.class,
                    "wss://cdp.browserstack.com:" + hub.port() + "/playwright");
        } finally {
            // Both servers are stopped in finally so a failing run still frees them; their
            // recordings are read only afterwards.
            hub.stop();
            reporting.stop();
        }

        List<String> connections = hub.connections();
        // There is one connection per test in PlaywrightRun; the child output is the failure
        // message, so a broken run shows its log.
        assertEquals(2, connections.size(), output);
        // Takes the text after ?caps= on the first connection URL and URL-decodes it into JSON; a
        // URL without caps makes the [1] index throw.
        JSONObject caps = new JSONObject(URLDecoder.decode(connections.get(0).split("\\?caps=")[1], StandardCharsets.UTF_8));
        // The merged caps keep the user's own name from the endpoint, take browser chrome from the
        // chosen yml platform over the endpoint's webkit, and take the user and build from
        // browserstack.yml.
        assertEquals(Arrays.asList("pw-user", "pw-build", "chrome", "OS X", "Sonoma", "own name"), Stream.of(
                "browserstack.username", "build", "browser", "os", "os_version", "name").map(caps::get).collect(Collectors.toList()));
        String cliJs = Files.readString(project.resolve("driver/package/cli.js"));
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one is
        // exactly the number of occurrences, even when the text ends with the marker. It must
        // appear once although PlaywrightRun starts a driver process twice.
        assertEquals(1, cliJs.split("bstackOrigOnMessage.apply", -1).length - 1);

        Map<String, Object> build = ((List<Map<String, Object>>) reporting.recorded().get("builds")).get(0);
        List<Map<String, Object>> cbt = ((List<Map<String, Object>>) build.get("events")).stream()
                .filter(e -> "CBTSessionCreated".equals(e.get("event_type"))).map(e -> (Map<String, Object>) e.get("test_run"))
                .collect(Collectors.toList());
        // The uuids are the strings PlaywrightRun put into CurrentTestMap, in run order.
        assertEquals(Arrays.asList("test-passing", "test-failing"), cbt.stream().map(t -> t.get("uuid")).collect(Collectors.toList()));
        Map<String, Object> session = (Map<String, Object>) ((Map<String, Object>) cbt.get(0).get("integrations")).get("browserstack");
        // The platform is this machine's os.name, as answered by the hub, not the yml's OS X.
        assertEquals(Arrays.asList("chrome", System.getProperty("os.name")), Arrays.asList(session.get("browser"), session.get("platform")));
        // Only the shape is checked, digits then a dot then more: 120.0 matches, 120 alone does
        // not.
        assertTrue(String.valueOf(session.get("browser_version")).matches("\\d+\\..+"), String.valueOf(session));

        // Each mark is the JSON after "browserstack_executor: ", which is 23 characters long and
        // explains the offset, reduced to its arguments object.
        List<JSONObject> marks = Arrays.stream(output.split("\n")).filter(line -> line.contains("Evaluated on the page: "))
                .map(line -> new JSONObject(line.substring(line.indexOf("browserstack_executor: ") + 23)).getJSONObject("arguments"))
                .collect(Collectors.toList());
        // The passing page gets an empty reason and the failing one the text given to
        // markCurrentSessionFailed, in the order the pages closed.
        assertEquals(Arrays.asList("passed:", "failed:expected title ok but was test-failing"),
                marks.stream().map(m -> m.get("status") + ":" + m.get("reason")).collect(Collectors.toList()), output);
    }

    /** The hub stand-in's Playwright driver for the run, with a cli.js of its own (node linked). */
    private Path copyOfTheDriver() throws Exception {
        // The directory returned holds both package and node, which are used below.
        Path source = Driver.ensureDriverInstalled(Collections.emptyMap(), false).driverDir();
        Path target = Files.createDirectories(project.resolve("driver"));
        // Files.walk visits a directory before its contents, and Files.copy of a directory creates
        // it empty, so every parent exists before its files are copied. The relative path keeps
        // the package prefix, which puts cli.js at driver/package/cli.js.
        try (Stream<Path> files = Files.walk(source.resolve("package"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, target.resolve(source.relativize(file).toString()));
            }
        }
        // node is linked, not copied, so only package is this test's own copy; the file system
        // must allow symbolic links.
        Files.createSymbolicLink(target.resolve("node"), source.resolve("node"));
        return target;
    }
}
