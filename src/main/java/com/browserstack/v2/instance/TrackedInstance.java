package com.browserstack.v2.instance;

import com.browserstack.utils.UtilityMethods;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Something a framework tracks (a test, a browser page) together with the state kept for it.
 * State values may be null: a key set to null reads back as null, not as the default.
 */
public abstract class TrackedInstance {
    private final TrackedContext context;
    private final Map<String, Object> data = Collections.synchronizedMap(new HashMap<>());

    protected TrackedInstance(TrackedContext context) {
        this.context = context;
    }

    /**
     * A context for the target on the current process and thread. The id depends only on the
     * target, so the same target always gives the same id.
     */
    public static TrackedContext createContext(String target) {
        String id = UUID.nameUUIDFromBytes(String.valueOf(target).getBytes(StandardCharsets.UTF_8)).toString();
        return new TrackedContext(id, UtilityMethods.getCurrentProcessId(), UtilityMethods.getCurrentThreadId());
    }

    public TrackedContext getContext() {
        return context;
    }

    public String ref() {
        return context.getId();
    }

    public Object getData(String key, Object defaultValue) {
        return data.getOrDefault(key, defaultValue);
    }

    public void updateData(String key, Object value) {
        data.put(key, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{ref=" + ref() + "}";
    }
}
