package com.browserstack.monitoring;

/** How a measured method is timed: SINGLE takes its start and end around one call. */
public enum Stage {
    SINGLE
}
