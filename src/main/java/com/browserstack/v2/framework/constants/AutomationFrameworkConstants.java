package com.browserstack.v2.framework.constants;

/**
 * Constants used for tracking states in {@link com.browserstack.v2.framework.AutomationFramework} singleton class.
 */
public class AutomationFrameworkConstants {
    /**
     * Env variable for BrowserStack session platform index
     */
    public static String ENV_BROWSERSTACK_PLATFORM_INDEX = "BROWSERSTACK_PLATFORM_INDEX";

    /**
     * Used to keep track of configured hub url.
     */
    public static String KEY_HUB_URL = "hub_url";

    /**
     * Used to keep track of driver local session id.
     */
    public static String KEY_FRAMEWORK_SESSION_ID = "framework_session_id";

    /**
     * Used to keep track of UUID of test process that owns this driver.
     */
    public static String KEY_OWNER_TEST_UUID = "owner_test_uuid";

    /**
     * Used to keep track of register_stop flag.
     */
    public static String KEY_REGISTER_STOP = "register_stop";

    /**
     * Used to keep track of test sdk bound flag.
     */
    public static String KEY_TEST_BOUND = "test_bound";

    /**
     * Used to keep track of input capabilities used when instance was created.
     */
    public static String KEY_INPUT_CAPABILITIES = "input_capabilities";

    /**
     * Used to keep track of capabilities reported by driver at start of session.
     */
    public static String KEY_CAPABILITIES = "capabilities";

    /**
     * Used to keep track of whether configured the hub is browserstack hub.
     */
    public static String KEY_IS_BROWSERSTACK_HUB = "is_browserstack_hub";

    /**
     * Used to keep track of timestamp at which instance was created.
     */
    public static String KEY_STARTED_AT = "started_at";

    /**
     * Used to keep track of timestamp at which instance was destroyed.
     */
    public static String KEY_ENDED_AT = "ended_at";

    /**
     * Used to keep track of platform index used to create the instance.
     */
    public static String KEY_PLATFORM_INDEX = "platform_index";

    /**
     * Used to keep track of the session id for which the session platform was recorded.
     */
    public static String KEY_SESSION_PLATFORM_SESSION_ID = "session_platform_session_id";

    /**
     * Used to keep track of newSession command.
     */
    public static String COMMAND_NEW_SESSION = "newsession";

    /**
     * Used to keep track of get command.
     */
    public static String COMMAND_GET = "get";

    /**
     * Used to keep track of screenshot command.
     */
    public static String COMMAND_SCREENSHOT = "screenshot";

    /**
     * Used to keep track of W3C execute script command.
     */
    public static String COMMAND_W3C_EXECUTE_SCRIPT = "w3cexecutescript";

    /**
     * Used to keep track of W3C execute script async command.
     */
    public static String COMMAND_W3C_EXECUTE_SCRIPT_ASYNC = "w3cexecutescriptasync";

    /**
     * Used to keep track of quit command.
     */
    public static String COMMAND_QUIT = "quit";
}
