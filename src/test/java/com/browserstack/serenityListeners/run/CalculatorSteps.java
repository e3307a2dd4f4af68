package com.browserstack.serenityListeners.run;

import io.cucumber.java.Before;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import io.cucumber.java.en.When;

/** The glue of the Serenity run of SerenityIT. */
public class CalculatorSteps {
    private int result;

    @Before
    public void openCalculator() {
        System.out.println("calculator ready");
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
            throw new AssertionError("expected " + expected + " but was " + result);
        }
    }
}
