package com.browserstack.testOps;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a test or hook run: "passed", "failed" or "skipped", with the exception and its
 * backtrace for a failure.
 */
public class Result {
    private final String result;
    private final Throwable exception;
    private final List<String> backtrace;

    /**
     * A null backtrace is taken from the exception's stack trace, so callers that only have the
     * exception still send one.
     */
    public Result(String result, Throwable exception, List<String> backtrace) {
        this.result = result;
        this.exception = exception;
        this.backtrace = backtrace != null ? backtrace : backtraceOf(exception);
    }

    public static Result passed() {
        return new Result("passed", null, null);
    }

    public static Result failed(Throwable exception) {
        return new Result("failed", exception, null);
    }

    public static Result skipped() {
        return new Result("skipped", null, null);
    }

    private static List<String> backtraceOf(Throwable exception) {
        List<String> lines = new ArrayList<>();
        if (exception == null) {
            return lines;
        }
        lines.add(exception.toString());
        for (StackTraceElement element : exception.getStackTrace()) {
            lines.add("at " + element);
        }
        return lines;
    }

    public String getResult() {
        return result;
    }

    public Throwable getException() {
        return exception;
    }

    public List<String> backtrace() {
        return backtrace;
    }

    public boolean isFailed() {
        return "failed".equals(result);
    }
}
