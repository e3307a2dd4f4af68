/*
 * Holds the state of one Serenity/Cucumber scenario run and turns it into JSON-ready pieces. A
 * container is constructed at scenario start with status "pending". Steps are appended with
 * addStepData and completed by updateStepData as they finish. update, called at scenario end,
 * records the finish time, duration, status, failure details, filtered tags and the formatted
 * example row. getMeta, getFileParams, getFailureParams, getTestMarkers and getCode read that
 * state, so they show final results only after update has run.
 */
package com.browserstack.serenityListeners;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.utils.UtilityMethods;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SerenityContainer {
    private String uuid;
    private Instant startedAt;
    private Instant finishedAt;
    /**
     * Duration in milliseconds as a string; set by update.
     */
    private String duration;
    private String featureName;
    private String featureDescription;
    private String filePath;
    private String scenarioName;
    private List<String> tags;
    private List<Map<String, String>> stepData;
    /**
     * Formatted example row such as "(a= 1, b= 2)"; an empty string until update.
     */
    private String examples = "";
    private String status;
    private String failureReason;
    private String errorMessage;
    /**
     * The message line followed by one line per stack frame, each ending in "\n".
     */
    private ArrayList<String> backtrace;


    /**
     * startedAt defaults to now when null; scenarioType and rerunFile are accepted but not stored.
     */
    public SerenityContainer(Instant startedAt, String uuid, String featureName, String featureDescription, String featurePath, String scenarioType, String scenarioName, String rerunFile) {
        this.uuid = uuid;
        this.startedAt = startedAt != null ? startedAt : Instant.now();
        this.featureName = featureName;
        this.featureDescription = featureDescription;
        this.filePath = featurePath;
        this.scenarioName = scenarioName;
        // A JSONArray serves as the step list, so getMeta can embed it directly as JSON.
        this.stepData = new JSONArray();
        this.status = "pending";
    }

    public String getUUID() {
        return this.uuid;
    }

    public String getName() {
        // The examples are appended only when non-empty and not "()", which is what formatExamples
        // gives for an empty row; for example, "Login (user= a)".
        return this.scenarioName + (examples != null && !examples.isEmpty() && !examples.equals("()") ? " " + examples : "");
    }

    public String getScenarioName() {
        return this.scenarioName;
    }

    public String getFeatureName() {
        return this.featureName;
    }

    public String getStatus() {
        return this.status;
    }

    public ArrayList<String> getTestMarkers() {
        // Start, finish and duration in that order; finish and duration are null until update.
        return new ArrayList<>(Arrays.asList(startedAt.toString(), finishedAt != null ? finishedAt.toString() : null, duration));
    }

    public ArrayList<String> getTags() {
        // Tags stay null until update sets them, so an empty list is returned before then.
        if (this.tags == null) {
            return new ArrayList<>();
        }

        return new ArrayList<>(this.tags);
    }

    public JSONObject getMeta() {
        JSONObject meta = new JSONObject();

        JSONObject feature = new JSONObject();
        feature.put("name", this.featureName);
        // The feature path is always an empty string here; file locations come from getFileParams
        // instead.
        feature.put("path", "");
        feature.put("description", this.featureDescription);

        meta.put("feature", feature);
        meta.put("steps", this.getStepsHash());

        JSONObject scenario = new JSONObject();
        scenario.put("name", scenarioName);
        meta.put("scenario", scenario);

        meta.put("examples", this.examples);
        return meta;
    }

    public List<Map<String, String>> getStepsHash() {
        return stepData;
    }

    public JSONObject getFileParams() {
        JSONObject file_params = new JSONObject();
        file_params.put("file_name", this.filePath);
        file_params.put("location", this.filePath);
        String currentDir = Paths.get(".").toAbsolutePath().normalize().toString();
        String git_dir = UtilityMethods.findGitConfigPath(currentDir);
        // If findGitConfigPath returns "/repo" and filePath is "/repo/features/a.feature", the
        // prefix and the leading separator are removed, giving "features/a.feature"; the result is
        // null when that call returns null.
        file_params.put("vc_filepath", git_dir != null ? this.filePath.replace(git_dir, "").substring(1) : null);
        return file_params;
    }

    public JSONObject getFailureParams() {
        JSONObject failure_params = new JSONObject();
        // Failure fields are added only for status "failed", in any letter case; any other status
        // yields an empty object.
        if (this.status.equalsIgnoreCase("Failed")) {
            ArrayList<JSONObject> failure = new ArrayList<>();
            JSONObject failure_item = new JSONObject();
            failure_item.put("backtrace", this.backtrace);
            failure.add(failure_item);
            failure_params.put("failure", failure);
            failure_params.put("failure_reason", this.failureReason);
            // Reports AssertionError when the exception text contains "AssertionError"; any other
            // text, or a null exception, gives UnhandledError.
            String failure_type = this.errorMessage != null ? this.errorMessage.indexOf("AssertionError") != -1 ? "AssertionError" : "UnhandledError" : "UnhandledError";
            failure_params.put("failure_type", failure_type);
        }
        return failure_params;
    }

    /**
     * Keeps only tags containing "tag:", with that marker removed; for example, "tag:smoke"
     * becomes "smoke", and other entries are dropped.
     */
    private static List<String> filterTags(List<String> tags) {
        List<String> filters = new ArrayList<>();
        for (String tag : tags) {
            if (tag.contains("tag:")) {
                filters.add(tag.replace("tag:", ""));
            }
        }
        return filters;
    }

    /**
     * The TreeMap sorts entries by key so that the output order is stable; for example, {b=2, a=1}
     * becomes "(a= 1, b= 2)", and an empty row gives "()".
     */
    private static String formatExamples(Map<String, String> rowExamples) {
        TreeMap<String, String> map = new TreeMap<String, String>(rowExamples);
        String result = "";
        if (rowExamples != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                result += ((result.length() > 0 ? ", " : "") + entry.getKey() + "= " + entry.getValue());
            }
            if (result.length() >= 2 && result.substring(result.length() - 2, result.length() - 1).equals(", ")) {
                result = result.substring(0, result.length() - 2);
            }
            result = "(" + result + ")";
        }
        return result;
    }

    /**
     * Steps are appended in the order they start; updateStepData searches this order from the end.
     */
    public void addStepData(Map<String, String> step_data) {
        this.stepData.add(step_data);
    }

    /**
     * Searches from newest to oldest for a step with the same keyword plus text that still has
     * result "pending" and no finished_at. Copies every input entry onto that step and stops after
     * the first match; if nothing matches, nothing changes. The input must carry an ISO-8601
     * finished_at for Instant.parse to succeed.
     */
    public void updateStepData(Map<String, String> input) {
        for (int i = stepData.size() - 1; i >= 0; i--) {
            Map<String, String> step_data = stepData.get(i);
            if ((step_data.get("keyword") + step_data.get("text")).equals(input.get("keyword") + input.get("text"))) {
                if (step_data.get("finished_at") == null && step_data.get("result").equals("pending")) {
                    for (String key : input.keySet()) {
                        String value = input.get(key);
                        step_data.put(key, value);
                    }
                    // Example: started_at "2000-01-01T00:00:00Z" and finished_at
                    // "2000-01-01T00:00:01.500Z" give duration "1500".
                    Long duration = java.time.Duration.between(Instant.parse(step_data.get("started_at")), Instant.parse(step_data.get("finished_at"))).toMillis();
                    step_data.put("duration", "" + duration);
                    stepData.set(i, step_data);
                    return;
                }
            }
        }
    }

    /**
     * Called once at scenario end; stackTrace and tags are iterated, so both must be non-null.
     */
    public void update(String message, String exception, StackTraceElement[] stackTrace, String status, String description, Long duration, List<String> tags, Map<String, String> examples, Instant finishedAt) {
        this.finishedAt = (finishedAt != null ? finishedAt : Instant.now());
        // A null duration is derived from the timestamps; for example, a start at 10:00:00 and a
        // finish at 10:00:02 give "2000".
        this.duration = String.valueOf(duration == null ? java.time.Duration.between(this.startedAt, this.finishedAt).toMillis() : duration);
        if (duration != null && this.startedAt == null) {
            this.startedAt = this.finishedAt.minusMillis(duration);
        }
        this.failureReason = message;
        this.errorMessage = exception;

        ArrayList<String> backtrace = new ArrayList<>();
        backtrace.add(message + "\n");
        for (StackTraceElement stackTraceElement : stackTrace) {
            backtrace.add(stackTraceElement.toString() + "\n");
        }
        this.backtrace = backtrace;

        this.status = status;
        this.tags = filterTags(tags);
        this.examples = formatExamples(examples);
    }

    public String getCode() {
        String code = "Scenario: " + this.getScenarioName();
        String tags = "";
        if(this.tags != null) {
            for (String tag : this.tags) {
                tags += (tags.length() > 0 ? " " : "") + "@" + tag;
            }
            code = tags + "\n" + code;
        }
        return code;
    }
}
