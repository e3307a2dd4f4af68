package com.browserstack.v2.module;

import browserstack.sdk.v1.SDKGrpc;

import com.browserstack.v2.SdkCLI;

/**
 * A module adds behaviour to CLI mode by registering observers on the frameworks' states. It talks
 * to the CLI through {@link #service} within the bin session {@link #binSessionId}, both taken from
 * {@link SdkCLI} by {@link #ensureBinSession()}.
 */
public abstract class BaseModule {
    protected SDKGrpc.SDKBlockingStub service;
    protected String binSessionId;

    public abstract String getModuleName();

    /**
     * Makes sure the module has the CLI's stub and bin session.
     *
     * @throws IllegalStateException when the CLI is not running
     */
    protected void ensureBinSession() {
        if (service != null && binSessionId != null) {
            return;
        }
        SdkCLI sdk = SdkCLI.getInstance();
        if (!sdk.isRunning()) {
            throw new IllegalStateException(getModuleName() + ": no bin session, the CLI is not running");
        }
        service = sdk.service;
        binSessionId = sdk.getBinSessionId();
    }
}
