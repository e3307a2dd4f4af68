/*
 * Runs SdkCLI end to end in a child JVM. The first test writes a two-platform browserstack.yml
 * into a temp directory and launches this class's main there, with browserstack.cliCommand
 * pointing at stubs.CliStandIn and a record file. It then checks the RESULT line main prints and
 * the order of the rpcs recorded. main registers a STEP PRE observer, starts the SDK with
 * StepFramework, asks for a driver init of platform 1 and fires STEP PRE. The second test checks
 * that start returns false and leaves every getter null when the command property is unset or
 * names a process that fails.
 */
package com.browserstack.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.com.google.protobuf.ByteString;

import com.browserstack.config.Constants;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SdkCLI against the CLI stand-in (stubs.CliStandIn), run in a fresh JVM with its own browserstack.yml.
 */
class SdkCLITest {
    /**
     * The running JVM's java binary, so the child and the CLI process use the same runtime.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * The same classpath is passed on, so the child finds this test class and the stubs classes.
     */
    private static final String CP = System.getProperty("java.class.path");

    /** A framework whose callbacks make the thread's instance and run the observers. */
    static class StepFramework extends TestFramework {
        StepFramework() {
            super(List.of("step-test"), Map.of(), "");
        }

        @Override
        public void trackEvent(TestFrameworkState state, HookState hookState, Object... args) {
            // A fresh context and instance on every call; binding it to the current thread before
            // runHooks is what lets main find the observed instance equal to
            // getCurrentTestInstance.
            TrackedContext context = TrackedInstance.createContext("step-test");
            TestFrameworkInstance instance = new TestFrameworkInstance(context, getTestFrameworks(),
                    getTestFrameworksVersions(), state, hookState);
            setInstanceWithThreadId(context, instance);
            Event event = new Event();
            // The observer registered in main reads this key.
            event.addData("testInstance", instance);
            runHooks(instance, state, hookState, event);
        }

        @Override
        public Object newStepData(String stepText, String status, String errorMessage) {
            return null;
        }
    }

    /** Starts CLI mode, does a driver init for platform 1 and fires STEP PRE; prints what it saw. */
    public static void main(String[] args) {
        List<Object> seen = new ArrayList<>();
        // Registered before start, so the observer is in place when the framework fires events.
        TestFramework.registerObserver(TestFrameworkState.STEP, HookState.PRE,
                event -> seen.add(event.getData().get("testInstance")));
        SdkCLI sdk = SdkCLI.getInstance();
        sdk.start(StepFramework::new, () -> new AutomationFramework("playwright", "1.49.0"));
        // Index 1 is the second platform in the yml (0-based); CliStandIn answers that platform's
        // entries merged with the user input params, which gives the webkit capabilities plus
        // isPlaywright expected in the test.
        Sdk.DriverInitResponse response = sdk.service.driverInit(Sdk.DriverInitRequest.newBuilder()
                .setBinSessionId(sdk.getBinSessionId()).setPlatformIndex(1).setRef("ref-1")
                .setUserInputParams(ByteString.copyFromUtf8("{\"isPlaywright\":true}"))
                .setHubUrl(Constants.PLAYWRIGHT_HUB_URL).build());
        sdk.getTestFramework().trackEvent(TestFrameworkState.STEP, HookState.PRE);
        // Fields in order: running, non-empty bin session id, capabilities JSON, hub URL, and
        // whether the observer saw exactly the current test instance.
        System.out.println("RESULT " + sdk.isRunning() + "|" + !sdk.getBinSessionId().isEmpty() + "|"
                + response.getCapabilities().toStringUtf8() + "|" + response.getHubUrl() + "|"
                + seen.equals(List.of(sdk.getTestFramework().getCurrentTestInstance())));
    }

    @Test
    void startsAgainstTheStandInAndEndsTheBinSessionAtExit(@TempDir Path project) throws Exception {
        Files.writeString(project.resolve("browserstack.yml"), String.join("\n",
                "userName: user",
                "platforms:",
                "  - { os: Windows, osVersion: 11, browserName: chrome }",
                "  - { os: OS X, osVersion: Sonoma, browserName: playwright-webkit, browserVersion: latest }",
                ""));
        Path record = project.resolve("cli.jsonl");
        // The -D option comes before the main class name, so it is a property of the child JVM.
        // Its working directory is the folder holding browserstack.yml.
        Process process = new ProcessBuilder(JAVA, "-cp", CP,
                "-Dbrowserstack.cliCommand=" + JAVA + " -cp " + CP + " stubs.CliStandIn --record " + record,
                SdkCLITest.class.getName()).directory(project.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe; stderr is
        // merged into it.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();

        // Without a RESULT line the whole output becomes the compared value, so a failure shows
        // what the child printed.
        String result = output.lines().filter(line -> line.startsWith("RESULT ")).findFirst().orElse(output);
        assertEquals("RESULT true|true|{\"os\":\"OS X\",\"osVersion\":\"Sonoma\",\"browserName\":\"playwright-webkit\","
                + "\"browserVersion\":\"latest\",\"isPlaywright\":true}|" + Constants.PLAYWRIGHT_HUB_URL + "|true", result);
        List<String> rpcs = new ArrayList<>();
        for (String line : Files.readAllLines(record)) {
            // Each record line begins {"rpc":" (8 characters), so the text from index 8 to the
            // next quote is the rpc name, for example StartBinSession.
            rpcs.add(line.substring(8, line.indexOf('"', 8)));
        }
        // StopBinSession is recorded although main never asks for it: the SDK ends the bin session
        // when the child JVM exits.
        assertEquals(List.of("StartBinSession", "DriverInit", "StopBinSession"), rpcs);
    }

    @Test
    void staysOffWhenTheCommandIsUnsetOrTheProcessFails() {
        // Throws so the test fails if start ever asks for a framework without a running CLI.
        Supplier<TestFramework> framework = () -> {
            throw new AssertionError("no framework without the CLI");
        };
        SdkCLI sdk = SdkCLI.getInstance();
        // No command property is set yet, so start must refuse.
        assertFalse(sdk.start(framework, () -> null));
        try {
            // A main class that does not exist makes the CLI process fail right away.
            System.setProperty(SdkCLI.CLI_COMMAND_PROPERTY, JAVA + " -cp " + CP + " no.such.Main");
            assertFalse(sdk.start(framework, () -> null));
        } finally {
            // Cleared so the property cannot leak into later tests in this JVM.
            System.clearProperty(SdkCLI.CLI_COMMAND_PROPERTY);
        }
        assertFalse(sdk.isRunning());
        assertNull(sdk.getTestFramework());
        assertNull(sdk.getAutomationFramework());
        assertNull(sdk.getBinSessionId());
    }
}
