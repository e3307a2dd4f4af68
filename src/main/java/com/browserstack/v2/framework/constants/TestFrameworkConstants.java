package com.browserstack.v2.framework.constants;

/**
 * Keys and default values of the state kept on a {@link com.browserstack.v2.instance.TestFrameworkInstance}
 * through {@link com.browserstack.v2.framework.TestFramework}.
 */
public class TestFrameworkConstants {
    /**
     * Result of a test that has not finished yet.
     */
    public static String DEFAULT_TEST_RESULT = "pending";

    /**
     * Result of a hook that has not finished yet.
     */
    public static String DEFAULT_HOOK_RESULT = "pending";

    /**
     * Kind of a log line printed by a test or hook.
     */
    public static String KIND_LOG = "TEST_LOG";

    /**
     * Used to keep track of the test framework name.
     */
    public static String KEY_TEST_FRAMEWORK_NAME = "test_framework_name";

    /**
     * Used to keep track of the test framework version.
     */
    public static String KEY_TEST_FRAMEWORK_VERSION = "test_framework_version";

    /**
     * Used to keep track of the platform index the test runs on.
     */
    public static String KEY_PLATFORM_INDEX = "platform_index";

    /**
     * Used to keep track of the UUID of the test.
     */
    public static String KEY_TEST_UUID = "test_uuid";

    /**
     * Used to keep track of the test's tags.
     */
    public static String KEY_TEST_TAGS = "test_tags";

    /**
     * Used to keep track of the custom metadata set for the test.
     */
    public static String KEY_CUSTOM_TAGS = "custom_metadata";

    /**
     * Used to keep track of the file path of the test.
     */
    public static String KEY_TEST_FILE_PATH = "test_file_path";

    /**
     * Used to keep track of the location of the test.
     */
    public static String KEY_TEST_LOCATION = "test_location";

    /**
     * Used to keep track of the time the test started.
     */
    public static String KEY_TEST_STARTED_AT = "test_started_at";

    /**
     * Used to keep track of the time the test ended.
     */
    public static String KEY_TEST_ENDED_AT = "test_ended_at";

    /**
     * Used to keep track of the time the test result was known.
     */
    public static String KEY_TEST_RESULT_AT = "test_result_at";

    /**
     * Used to keep track of the test result.
     */
    public static String KEY_TEST_RESULT = "test_result";

    /**
     * Used to keep track of the test failure reason.
     */
    public static String KEY_TEST_FAILURE_REASON = "test_failure_reason";

    /**
     * Used to keep track of the log lines of the test.
     */
    public static String KEY_TEST_LOGS = "test_logs";

    /**
     * Used to keep track of the session name to set for the test.
     */
    public static String KEY_SESSION_NAME = "session_name";

    /**
     * Used to keep track of the name of the current step.
     */
    public static String KEY_STEP_NAME = "step_name";

    /**
     * Used to keep track of the result of the current step.
     */
    public static String KEY_STEP_RESULT = "step_result";

    /**
     * Used to keep track of the failure reason of the current step.
     */
    public static String KEY_STEP_FAILURE_REASON = "step_failure_reason";

    /**
     * Used to keep track of the time the current step ended.
     */
    public static String KEY_STEP_ENDED_AT = "step_ended_at";

    /**
     * Used to keep track of the session status gathered over the steps.
     */
    public static String KEY_ACCUMULATED_SESSION_STATUS = "accumulated_session_status";

    /**
     * Used to keep track of the error messages gathered over the steps.
     */
    public static String KEY_ACCUMULATED_ERROR_MESSAGES = "accumulated_error_messages";

    /**
     * Used to keep track of the id of the current hook.
     */
    public static String KEY_HOOK_ID = "hook_id";

    /**
     * Used to keep track of the name of a hook.
     */
    public static String KEY_HOOK_NAME = "hook_name";

    /**
     * Used to keep track of the result of a hook.
     */
    public static String KEY_HOOK_RESULT = "hook_result";

    /**
     * Used to keep track of the logs of a hook; attachment logs are added to the same list.
     */
    public static String KEY_HOOK_LOGS = "logs";

    /**
     * Used to keep track of the time an event started.
     */
    public static String KEY_EVENT_STARTED_AT = "started_at";

    /**
     * Used to keep track of the time an event ended.
     */
    public static String KEY_EVENT_ENDED_AT = "ended_at";
}
