package com.browserstack.v2.instance;

/**
 * Identifies what a {@link TrackedInstance} tracks: an id derived from the target it was created
 * for, and the process and thread that created it.
 */
public class TrackedContext {
    private final String id;
    private final int processId;
    private final int threadId;

    public TrackedContext(String id, int processId, int threadId) {
        this.id = id;
        this.processId = processId;
        this.threadId = threadId;
    }

    public String getId() {
        return id;
    }

    public int getProcessId() {
        return processId;
    }

    public int getThreadId() {
        return threadId;
    }

    @Override
    public String toString() {
        return "TrackedContext{id=" + id + ", processId=" + processId + ", threadId=" + threadId + "}";
    }
}
