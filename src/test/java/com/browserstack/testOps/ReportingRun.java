/*
 * Reports one failing test by hand, in the listeners' order: start, make current for this thread,
 * print, clear, stop with a failure, then finish.
 */
package com.browserstack.testOps;

import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;

import java.util.Arrays;

/** The child run of ReportingIT: one test reported the way the framework listeners report it. */
public class ReportingRun {
    public static void main(String[] args) {
        // Wrapping System.out in LogReportingAPI turns the println below into the LogCreated event
        // ReportingIT expects.
        System.setOut(new LogReportingAPI(System.out, false));
        TestData test = (TestData) new TestData().setName("adds numbers").setUuid().setFilePath("src/test/java/CalcTest.java")
                .setStartedAt().setFramework("plain").setScope(Arrays.asList("CalcTest"));
        Listener.getInstance().testStarted(test);
        CurrentTestMap.addToCurrentTestMapFromThreadId(test.uuid(), test);
        System.out.println("hello from the test");
        CurrentTestMap.removeFromCurrentTestMapFromThreadId();
        test.stop(Result.failed(new AssertionError("expected 3 but was 4")));
        Listener.getInstance().testFinished(test);
        System.out.println("run complete");
    }
}
