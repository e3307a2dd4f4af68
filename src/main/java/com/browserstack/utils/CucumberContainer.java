package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One Cucumber scenario run in CLI mode: its feature, scenario, tags and example row, the steps as
 * they start and finish, and the scenario's result. {@link #getMeta()} gives it as bdd_meta_info.
 */
public class CucumberContainer {
    private final String featureName;
    private final String featureDescription;
    private final String featurePath;
    private final String testCaseName;
    private final String scenarioName;
    private final String scenarioKeyword;
    private final List<String> tags;
    private final List<String> examples;
    private final List<Map<String, Object>> steps = new ArrayList<>();
    private String status = "pending";
    private String failureReason;
    private String failureType;

    public CucumberContainer(String featureName, String featureDescription, String featurePath, String testCaseName,
                             String scenarioName, String scenarioKeyword, List<String> tags, List<String> examples) {
        this.featureName = featureName;
        this.featureDescription = featureDescription;
        this.featurePath = featurePath;
        this.testCaseName = testCaseName;
        this.scenarioName = scenarioName;
        this.scenarioKeyword = scenarioKeyword;
        this.tags = tags != null ? new ArrayList<>(tags) : new ArrayList<>();
        this.examples = examples != null ? new ArrayList<>(examples) : new ArrayList<>();
    }

    public String getScenarioName() {
        return scenarioName;
    }

    public String getFeaturePath() {
        return featurePath;
    }

    /**
     * A snapshot of the scenario as bdd_meta_info: feature (name, description, path), scenario (name,
     * keyword), the test case's name, tags, example row ("header : value" per cell), steps and result.
     */
    public synchronized JSONObject getMeta() {
        JSONObject feature = new JSONObject();
        feature.put("name", featureName);
        feature.put("description", featureDescription);
        feature.put("path", featurePath);

        JSONObject scenario = new JSONObject();
        scenario.put("name", scenarioName);
        scenario.put("keyword", scenarioKeyword);

        JSONArray stepList = new JSONArray();
        for (Map<String, Object> step : steps) {
            stepList.add(new JSONObject(step));
        }

        JSONArray tagList = new JSONArray();
        tagList.addAll(tags);
        JSONArray exampleList = new JSONArray();
        exampleList.addAll(examples);

        JSONObject meta = new JSONObject();
        meta.put("feature", feature);
        meta.put("scenario", scenario);
        meta.put("name", testCaseName);
        meta.put("tags", tagList);
        meta.put("examples", exampleList);
        meta.put("steps", stepList);
        meta.put("result", status);
        if (failureReason != null) {
            meta.put("failure_reason", failureReason);
            meta.put("failure_type", failureType);
        }
        return meta;
    }

    public synchronized void addStepData(Map<String, Object> step) {
        steps.add(new LinkedHashMap<>(step));
    }

    /**
     * Merges a finished step into the newest unfinished step with the same id, and works out its
     * duration in milliseconds from started_at and finished_at. An id with no unfinished step is
     * ignored.
     */
    public synchronized void updateStepData(Map<String, Object> update) {
        for (int i = steps.size() - 1; i >= 0; i--) {
            Map<String, Object> step = steps.get(i);
            if (String.valueOf(step.get("id")).equals(String.valueOf(update.get("id"))) && step.get("finished_at") == null) {
                step.putAll(update);
                Object startedAt = step.get("started_at");
                Object finishedAt = step.get("finished_at");
                if (startedAt != null && finishedAt != null) {
                    step.put("duration", Duration.between(Instant.parse(startedAt.toString()),
                            Instant.parse(finishedAt.toString())).toMillis());
                }
                return;
            }
        }
    }

    /**
     * The scenario's final result; an error gives the failure reason and its type (AssertionError
     * when the error's text names it, else UnhandledError).
     */
    public synchronized void updateTestCaseStatus(String status, Throwable error) {
        this.status = status;
        if (error != null) {
            this.failureReason = error.toString();
            this.failureType = error.toString().contains("AssertionError") ? "AssertionError" : "UnhandledError";
        }
    }
}
