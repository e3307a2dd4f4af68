package com.browserstack.percy;

/**
 * The values of the config's percyCaptureMode (BrowserStackConfig.getPercyCaptureMode() returns the
 * string as written).
 */
public final class PercyCaptureMode {
    /** A snapshot at the end of each test case. */
    public static final String TESTCASE = "testcase";

    private PercyCaptureMode() {
    }
}
