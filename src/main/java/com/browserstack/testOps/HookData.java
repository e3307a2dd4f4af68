package com.browserstack.testOps;

import browserstack.shaded.org.json.simple.JSONObject;

/** A hook run (a before or after hook) as sent in HookRunStarted and HookRunFinished. */
public class HookData extends EventData {
    private String hookType;
    private String testRunId;

    /** For example "BEFORE_EACH", "AFTER_STEP" or "BEFORE_ALL". */
    public HookData setHookType(String hookType) {
        this.hookType = hookType;
        return this;
    }

    /** The uuid of the test run the hook ran for. */
    public void setTestRunId(String testRunId) {
        this.testRunId = testRunId;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        json.put("type", "hook");
        json.put("hook_type", hookType);
        json.put("test_run_id", testRunId);
        return json;
    }
}
