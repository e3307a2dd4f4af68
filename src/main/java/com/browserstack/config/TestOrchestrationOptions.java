/*
 * Holds two test orchestration settings, retry on failure and abort build on failure, each as a
 * nested object bound to the "retryTestsOnFailure" and "abortBuildOnFailure" JSON properties. The
 * outer class creates both nested objects with defaults and ignores null replacements, so its
 * delegate accessors can read them without null checks. Each nested setter first records the raw
 * value in a userConfig map and then stores a normalised value, so the supplied input and the
 * effective setting can differ.
 */
package com.browserstack.config;

import browserstack.shaded.jackson.annotation.JsonProperty;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.util.HashMap;

public class TestOrchestrationOptions {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(TestOrchestrationOptions.class);

    @JsonProperty("retryTestsOnFailure")
    private RetryTestsOnFailure retryTestsOnFailure;

    @JsonProperty("abortBuildOnFailure")
    private AbortBuildOnFailure abortBuildOnFailure;

    /**
     * Both nested objects exist from construction, so the delegate methods below never dereference
     * a null field.
     */
    public TestOrchestrationOptions() {
        retryTestsOnFailure = new RetryTestsOnFailure();
        abortBuildOnFailure = new AbortBuildOnFailure();
    }

    public RetryTestsOnFailure getRetryTestsOnFailure() {
        return retryTestsOnFailure;
    }

    public void setRetryTestsOnFailure(RetryTestsOnFailure retryTestsOnFailure) {
        // A null argument is ignored and the current object, the default one if never replaced, is
        // kept.
        if (retryTestsOnFailure != null) {
            this.retryTestsOnFailure = retryTestsOnFailure;
        }
    }

    /**
     * This is the raw flag; unlike abortBuildOnFailureEnabled, no count check applies here.
     */
    public Boolean retryTestsOnFailureEnabled() {
        return retryTestsOnFailure.getEnabled();
    }

    public Integer getMaxRetries() {
        return retryTestsOnFailure.getMaxRetries();
    }

    public AbortBuildOnFailure getAbortBuildOnFailure() {
        return abortBuildOnFailure;
    }

    public void setAbortBuildOnFailure(AbortBuildOnFailure abortBuildOnFailure) {
        if (abortBuildOnFailure != null) {
            this.abortBuildOnFailure = abortBuildOnFailure;
        }
    }

    public Boolean abortBuildOnFailureEnabled() {
        return abortBuildOnFailure.getEnabled();
    }

    public Integer getMaxFailures() {
        return abortBuildOnFailure.getMaxFailures();
    }

    public static class AbortBuildOnFailure {
        @JsonProperty("enabled")
        private Boolean enabled;

        @JsonProperty("maxFailures")
        private Integer maxFailures;

        /**
         * Raw values passed to the setters, keyed by property name, kept even when null or
         * rejected.
         */
        private HashMap<String, Object> userConfig;

        public AbortBuildOnFailure() {
            this.enabled = Boolean.FALSE;
            this.maxFailures = 0;
            this.userConfig = new HashMap<>();
        }

        public Boolean getEnabled() {
            // Both conditions are needed, so enabling alone is not enough with the default limit
            // of 0: enabled true with maxFailures 3 gives TRUE, and enabled true with maxFailures
            // 0 gives FALSE.
            if (enabled && maxFailures > 0) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }

        public void setEnabled(Boolean enabled) {
            // Recorded before conversion, so userConfig keeps a null that the stored field does
            // not.
            userConfig.put("enabled", enabled);
            this.enabled = UtilityMethods.castNullToBoolean(enabled);
        }

        public Integer getMaxFailures() {
            return maxFailures;
        }

        public void setMaxFailures(Integer maxFailures) {
            userConfig.put("maxFailures", maxFailures);
            // Null, zero and negative values are logged and reset to 0, which makes getEnabled
            // report FALSE.
            if (maxFailures != null && maxFailures > 0)
                this.maxFailures = maxFailures;
            else {
                LOGGER.warn("Invalid value entered for maxFailures. Please enter a number greater than 0.");
                this.maxFailures = 0;
            }
        }

        public HashMap<String, Object> getUserConfig() {
            return userConfig;
        }
    }

    public static class RetryTestsOnFailure {

        @JsonProperty("enabled")
        private Boolean enabled;

        @JsonProperty("maxRetries")
        private Integer maxRetries;

        private HashMap<String, Object> userConfig;

        public RetryTestsOnFailure() {
            this.enabled = Boolean.FALSE;
            // The default of 1 matches the lower bound that setMaxRetries enforces.
            this.maxRetries = 1;
            this.userConfig = new HashMap<>();
        }

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            userConfig.put("enabled", enabled);
            this.enabled = UtilityMethods.castNullToBoolean(enabled);
        }

        public Integer getMaxRetries() {
            return maxRetries;
        }

        public void setMaxRetries(Integer maxRetries) {
            userConfig.put("maxRetries", maxRetries);

            Boolean invalidValue = Boolean.FALSE;
            // Clamps to the range 1 to 5: null, 0 and -2 become 1, 9 becomes 5, and 3 stays 3; a
            // warning is logged only for clamped values.
            if (maxRetries == null || maxRetries <= 0) {
                invalidValue = Boolean.TRUE;
                this.maxRetries = 1;
            } else if (maxRetries > 5) {
                invalidValue = Boolean.TRUE;
                this.maxRetries = 5;
            } else {
                this.maxRetries = maxRetries;
            }

            if (invalidValue) {
                LOGGER.warn("Invalid value entered for maxRetries. Please enter a number between 1 to 5.");
            }
        }

        public HashMap<String, Object> getUserConfig() {
            return userConfig;
        }
    }
}
