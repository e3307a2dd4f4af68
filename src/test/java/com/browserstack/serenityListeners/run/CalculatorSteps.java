/*
 * Cucumber glue for the calculator feature. A Before hook opens one RemoteWebDriver session per
 * scenario on the URL from -Dhub.url and prints a line. The steps compute a sum in the instance
 * field result, and an AfterAll hook quits every opened session.
 */
package com.browserstack.serenityListeners.run;

import io.cucumber.java.AfterAll;
import io.cucumber.java.Before;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import io.cucumber.java.en.When;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/** The glue of the Serenity run of SerenityIT: each scenario opens a session on the hub named by -Dhub.url. */
public class CalculatorSteps {
    /**
     * Static so that the static quitSessions can reach every driver after all scenarios; each
     * session stays open until then.
     */
    private static final List<RemoteWebDriver> drivers = new ArrayList<>();
    private int result;

    @Before
    public void openCalculator() throws Exception {
        MutableCapabilities capabilities = new MutableCapabilities();
        capabilities.setCapability("browserName", "chrome");
        capabilities.setCapability("bstack:options", Map.of("userName", "it-user", "accessKey", "it-key"));
        drivers.add(new RemoteWebDriver(new URL(System.getProperty("hub.url")), capabilities));
        System.out.println("calculator ready");
    }

    @AfterAll
    public static void quitSessions() {
        drivers.forEach(RemoteWebDriver::quit);
    }

    @Given("a calculator")
    public void aCalculator() {
        result = 0;
    }

    @When("I add {int} and {int}")
    public void add(int a, int b) {
        result = a + b;
    }

    @Then("the result is {int}")
    public void theResultIs(int expected) {
        if (result != expected) {
            // This message is what SerenityIT expects in failure_reason and in the failed
            // session's reason.
            throw new AssertionError("expected " + expected + " but was " + result);
        }
    }
}
