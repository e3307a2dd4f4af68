/*
 * Cucumber 4 glue that counts apples in one field: Given sets it to 0, When adds the count, and
 * Then throws an AssertionError on a mismatch. The Before and After hooks do nothing.
 */
package glue;

import cucumber.api.java.After;
import cucumber.api.java.Before;
import cucumber.api.java.en.Given;
import cucumber.api.java.en.Then;
import cucumber.api.java.en.When;

public class Steps {
    private int apples;

    @Before
    public void openShop() {
    }

    @After
    public void closeShop() {
    }

    @Given("an empty basket")
    public void emptyBasket() {
        apples = 0;
    }

    @When("I buy {int} apples")
    public void buy(int count) {
        apples += count;
    }

    @Then("I have {int} apples")
    public void have(int count) {
        if (apples != count) {
            throw new AssertionError("expected " + count + " apples but had " + apples);
        }
    }
}
