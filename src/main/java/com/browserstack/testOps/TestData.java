package com.browserstack.testOps;

import browserstack.shaded.org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A test run (a test method or a scenario) as sent in TestRunStarted and TestRunFinished. */
public class TestData extends EventData {
    private JSONObject meta;
    private List<String> hooks = new ArrayList<>();

    public JSONObject getMeta() {
        return meta;
    }

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    /** The uuids of the hook runs that belong to this test. */
    public void setHooks(ArrayList<String> hooks) {
        this.hooks = hooks != null ? hooks : new ArrayList<>();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        json.put("meta", meta);
        json.put("hooks", new ArrayList<>(hooks));
        return json;
    }
}
