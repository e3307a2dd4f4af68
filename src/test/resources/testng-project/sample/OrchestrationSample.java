package sample;

import org.testng.annotations.Test;

/** A tiny user test class: one test always fails, one fails in its first two runs, one prints a line. */
public class OrchestrationSample {
    private static int flakyRuns = 0;

    @Test(priority = 0)
    public void alwaysFails() {
        throw new AssertionError("always fails");
    }

    @Test(priority = 1)
    public void flaky() {
        if (++flakyRuns < 3) {
            throw new AssertionError("flaky run " + flakyRuns);
        }
    }

    @Test(priority = 2)
    public void prints() {
        System.out.println("line printed by a test");
    }
}
