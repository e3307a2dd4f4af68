package com.browserstack.v2.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom metadata of the test running on the current thread; each thread starts with an empty map.
 */
public class CustomTagManager {
    private static final ThreadLocal<Map<String, Object>> testLevelCustomMetadata =
            ThreadLocal.withInitial(LinkedHashMap::new);

    public static Map<String, Object> getTestLevelCustomMetadata() {
        return testLevelCustomMetadata.get();
    }

    /**
     * Resets the current thread's metadata, so the next test on the thread starts clean.
     */
    public static void clearTestLevelCustomMetadata() {
        testLevelCustomMetadata.remove();
    }

    /**
     * A copy in which nested maps and collections are copied as well, so later changes to the
     * source do not show in the copy. A null source gives an empty map.
     */
    public static Map<String, Object> deepCopyMetadata(Map<String, Object> metadata) {
        Map<String, Object> copy = new LinkedHashMap<>();
        if (metadata != null) {
            metadata.forEach((key, value) -> copy.put(key, deepCopy(value)));
        }
        return copy;
    }

    private static Object deepCopy(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, nested) -> copy.put(key, deepCopy(nested)));
            return copy;
        }
        if (value instanceof Collection) {
            List<Object> copy = new ArrayList<>();
            for (Object nested : (Collection<?>) value) {
                copy.add(deepCopy(nested));
            }
            return copy;
        }
        return value;
    }
}
