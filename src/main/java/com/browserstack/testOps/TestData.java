package com.browserstack.testOps;

import browserstack.shaded.org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A test run (a test method or a scenario) as sent in TestRunStarted and TestRunFinished. */
public class TestData extends EventData {
    private JSONObject meta;
    private List<String> hooks = new ArrayList<>();
    private String identifier;
    private JSONObject integrations;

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

    /** What selects the test for a rerun where its name does not. */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /** The remote session the test ran in, by cloud provider. */
    public void setIntegrations(JSONObject integrations) {
        this.integrations = integrations;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        json.put("meta", meta);
        json.put("hooks", new ArrayList<>(hooks));
        if (identifier != null) {
            json.put("identifier", identifier);
        }
        if (integrations != null) {
            json.put("integrations", integrations);
        }
        return json;
    }
}
