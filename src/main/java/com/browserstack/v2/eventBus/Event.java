package com.browserstack.v2.eventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * What an observer of a framework state receives: named values the tracking framework put in
 * (for example "testInstance", "instance", "page", "params"). Values may be null.
 */
public class Event {
    private final Map<String, Object> data = new HashMap<>();

    public void addData(String key, Object value) {
        data.put(key, value);
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Event{data=" + data.keySet() + "}";
    }
}
