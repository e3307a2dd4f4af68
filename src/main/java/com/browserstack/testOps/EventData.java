package com.browserstack.testOps;

import browserstack.shaded.org.json.simple.JSONObject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What a test run and a hook run have in common as the reporting service receives them. The setters
 * return this object so callers can chain them and cast the result back to the concrete type.
 */
public abstract class EventData {
    private String uuid;
    private String name;
    private String filePath;
    private String framework;
    private List<String> scope = new ArrayList<>();
    private List<String> tags = new ArrayList<>();
    private Instant startedAt;
    private Instant finishedAt;
    private Result result;
    private String vcFilePath;

    public EventData setName(String name) {
        this.name = name;
        return this;
    }

    public EventData setUuid() {
        this.uuid = UUID.randomUUID().toString();
        return this;
    }

    public EventData setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public EventData setStartedAt() {
        return setStartedAt(Instant.now());
    }

    public EventData setStartedAt(Instant startedAt) {
        this.startedAt = startedAt != null ? startedAt : Instant.now();
        return this;
    }

    public EventData setFramework(String framework) {
        this.framework = framework;
        return this;
    }

    /** The enclosing names, outermost first, such as the feature a scenario belongs to. */
    public EventData setScope(List<String> scope) {
        this.scope = scope != null ? new ArrayList<>(scope) : new ArrayList<>();
        return this;
    }

    public EventData setTags(List<String> tags) {
        this.tags = tags != null ? new ArrayList<>(tags) : new ArrayList<>();
        return this;
    }

    /** The file's path in version control, where it differs from the file path. */
    public void setVcFilePath(String vcFilePath) {
        this.vcFilePath = vcFilePath;
    }

    public void setFinishedAt() {
        this.finishedAt = Instant.now();
    }

    /** Ends the run with its result; a finish time set before is kept. */
    public void stop(Result result) {
        this.result = result;
        if (finishedAt == null) {
            setFinishedAt();
        }
    }

    public String getName() {
        return name;
    }

    public String uuid() {
        return uuid;
    }

    public String getOrSetUuid() {
        if (uuid == null) {
            setUuid();
        }
        return uuid;
    }

    /** The result word, or null while the run has not stopped. */
    public String getResultStatus() {
        return result == null ? null : result.getResult();
    }

    /** The run as the event body's object: the common keys here, the kind-specific ones added by the subclass. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("uuid", getOrSetUuid());
        json.put("name", name);
        json.put("scopes", new ArrayList<>(scope));
        List<String> fullScope = new ArrayList<>(scope);
        fullScope.add(name);
        json.put("scope", String.join(" - ", fullScope));
        json.put("file_name", filePath);
        json.put("location", filePath);
        json.put("vc_filepath", vcFilePath != null ? vcFilePath : filePath);
        json.put("framework", framework);
        json.put("tags", new ArrayList<>(tags));
        json.put("started_at", startedAt == null ? null : startedAt.toString());
        if (result != null) {
            json.put("finished_at", finishedAt.toString());
            json.put("duration_in_ms", startedAt == null ? null : Duration.between(startedAt, finishedAt).toMillis());
            json.put("result", result.getResult());
            if (result.isFailed()) {
                Throwable exception = result.getException();
                json.put("failure", new ArrayList<>(result.backtrace()));
                json.put("failure_reason", exception == null ? null : String.valueOf(exception.getMessage()));
                json.put("failure_type", exception == null ? null : exception.getClass().getName());
            }
        }
        return json;
    }
}
