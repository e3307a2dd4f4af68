package com.browserstack;

import com.browserstack.config.BrowserStackConfig;

import java.util.Map;

/**
 * The Local connection the run's remote sessions use (browserstackLocal in browserstack.yml), with the
 * identifier its options name. There is none when browserstackLocal is off.
 */
public class LocalFactory {
    private static LocalFactory instance;
    private final String localIdentifier;

    private LocalFactory(String localIdentifier) {
        this.localIdentifier = localIdentifier;
    }

    /** The run's Local connection, or null when browserstackLocal is off. */
    public static synchronized LocalFactory getInstance() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        if (instance == null && Boolean.TRUE.equals(config.getBrowserstackLocal())) {
            Map<String, Object> options = config.getBrowserStackLocalOptions();
            Object identifier = options == null ? null : options.get("localIdentifier");
            instance = new LocalFactory(identifier == null ? null : String.valueOf(identifier));
        }
        return instance;
    }

    /** The identifier of the Local connection, or null when its options name none. */
    public String getLocalIdentifier() {
        return localIdentifier;
    }
}
