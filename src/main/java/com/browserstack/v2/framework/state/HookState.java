package com.browserstack.v2.framework.state;

/**
 * Whether a callback comes before (PRE) or after (POST) the framework state it tracks.
 */
public enum HookState {
    PRE,
    POST
}
