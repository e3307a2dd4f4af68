package com.browserstack.monitoring;

/** The phases of a run whose duration is measured. */
public enum Events {
    SDK_PRE_TEST,
    SDK_POST_TEST,
    SDK_AUTOMATE_IDLE_TIMEOUT
}
