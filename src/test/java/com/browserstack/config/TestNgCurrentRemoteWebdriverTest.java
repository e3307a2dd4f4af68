/*
 * Checks how TestNgCurrentRemoteWebdriver marks a session. The status is sent as one
 * setSessionStatus executor script, only once one is set, with the error messages joined. A null
 * name is stored but not sent. The RemoteWebDriver behind it answers every command in memory and
 * records each script it is asked to execute, and the tests decode those scripts as JSON.
 */
package com.browserstack.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import browserstack.shaded.org.json.JSONObject;

import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.ImmutableCapabilities;
import org.openqa.selenium.remote.DriverCommand;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;

/** The session-marking rules of TestNgCurrentRemoteWebdriver, on a driver whose commands are kept in memory. */
class TestNgCurrentRemoteWebdriverTest {
    /**
     * Each script of an EXECUTE_SCRIPT command, in the order sent; cleared because each test gets
     * a new instance.
     */
    private final List<String> scripts = new ArrayList<>();
    private RemoteWebDriver driver;

    @BeforeEach
    void openSession() {
        // Turned on before the session opens and turned off in reset(), so the flag does not leak
        // into other tests.
        UtilityMethods.setBrowserstackEnabled(true);
        // Every command succeeds. NEW_SESSION gets id s1 and chrome capabilities, and no command
        // reaches a network.
        driver = new RemoteWebDriver(command -> {
            Response response = new Response();
            response.setStatus(0);
            response.setState("success");
            if (DriverCommand.NEW_SESSION.equals(command.getName())) {
                response.setSessionId("s1");
                response.setValue(Map.of("browserName", "chrome"));
            } else if (DriverCommand.EXECUTE_SCRIPT.equals(command.getName())) {
                scripts.add((String) command.getParameters().get("script"));
            }
            return response;
        }, new ImmutableCapabilities("browserName", "chrome"));
    }

    @AfterEach
    void reset() {
        UtilityMethods.setBrowserstackEnabled(false);
    }

    /** The executor command a script sent: the JSON after "browserstack_executor: ". */
    private JSONObject command(int index) {
        String prefix = "browserstack_executor: ";
        // Fails the test if a script is not an executor command, instead of letting the JSON parse
        // fail.
        assertTrue(scripts.get(index).startsWith(prefix));
        return new JSONObject(scripts.get(index).substring(prefix.length()));
    }

    @Test
    void statusIsMarkedOnlyOnceKnownWithTheMessagesJoined() {
        TestNgCurrentRemoteWebdriver wrapper = new TestNgCurrentRemoteWebdriver(driver, 1, "s1", null, "login", null);
        // No status has been set yet, so nothing is sent.
        wrapper.updateStatus();
        assertEquals(List.of(), scripts);

        wrapper.setSessionStatus("failed");
        wrapper.addSessionErrorMessage("first");
        // The quotes test that the reason survives JSON encoding unchanged.
        wrapper.addSessionErrorMessage("second \"quoted\"");
        wrapper.updateStatus();
        assertEquals(1, scripts.size());
        assertEquals("setSessionStatus", command(0).getString("action"));
        assertEquals("failed", command(0).getJSONObject("arguments").getString("status"));
        // Two messages become "first | second \"quoted\"", joined with " | " in the order added.
        assertEquals("first | second \"quoted\"", command(0).getJSONObject("arguments").getString("reason"));
        // The last message of a session is kept for the running platform, by session name.
        assertEquals("second \"quoted\"", BrowserStackConfig.getInstance().getExceptionDetails()
                .get(UtilityMethods.getRunningPlatformIndex()).get("login"));
    }

    @Test
    void aNullNameIsKeptButNotSent() {
        TestNgCurrentRemoteWebdriver wrapper = new TestNgCurrentRemoteWebdriver(driver, 1, "s1", null, "old", new ArrayList<>(Arrays.asList("x")));
        // The null name is kept, as getSessionName shows, but no script is sent for it.
        wrapper.updateSessionName(null);
        assertEquals(null, wrapper.getSessionName());
        wrapper.updateSessionName("new");
        // Only the call with "new" produced a script, so the earlier null produced none.
        assertEquals(1, scripts.size());
        assertEquals("setSessionName", command(0).getString("action"));
        assertEquals("new", command(0).getJSONObject("arguments").getString("name"));
    }
}
