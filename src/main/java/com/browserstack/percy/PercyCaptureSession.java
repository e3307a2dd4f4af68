package com.browserstack.percy;

import java.util.HashMap;
import java.util.Map;

/**
 * The Percy snapshots taken automatically on one remote session: each gets a name unique within the
 * session, from the test's name, the capture's trigger and a count.
 */
public class PercyCaptureSession {
    private final Map<String, Integer> counts = new HashMap<>();

    /** "testName-trigger-n", n counting that name's snapshots in this session from 1. */
    public synchronized String nextSnapshotName(String testName, String trigger) {
        String base = (testName == null ? "snapshot" : testName) + "-" + trigger;
        int count = counts.merge(base, 1, Integer::sum);
        return base + "-" + count;
    }
}
