package com.browserstack.testOps;

import browserstack.shaded.org.json.simple.JSONObject;

/**
 * The reporting build this run belongs to: the build id and the token the service issued when the
 * build was launched. Both stay null when the launch failed, and nothing is reported then.
 */
public class Config {
    private static final Config instance = new Config();

    private volatile String buildHashedId;
    private volatile String authToken;

    private Config() {
    }

    public static Config getInstance() {
        return instance;
    }

    /** Takes the build id and token from the launch answer; a null answer leaves both unset. */
    public void setFromLaunchResponse(JSONObject response) {
        if (response == null) {
            return;
        }
        Object id = response.get("build_hashed_id");
        Object token = response.get("auth_token");
        this.buildHashedId = id == null ? null : id.toString();
        this.authToken = token == null ? null : token.toString();
    }

    public String getBuildHashedId() {
        return buildHashedId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public boolean isBuildAndAuthPresent() {
        return buildHashedId != null && !buildHashedId.isEmpty() && authToken != null && !authToken.isEmpty();
    }
}
