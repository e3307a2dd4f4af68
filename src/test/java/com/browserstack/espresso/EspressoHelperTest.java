/*
 * Checks three EspressoHelper and FeatureDetail rules. Hook names map to hook types, with the step
 * names tested before the plain Before and After. A Cucumber result object counts as passed unless
 * its status is FAILED or SKIPPED. A feature source line yields a keyword only for Given, When or
 * Then.
 */
package com.browserstack.espresso;

import com.browserstack.espresso.cucumberModel.FeatureDetail;
import com.browserstack.testOps.Result;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class EspressoHelperTest {

    /** Stands for Cucumber 4's Result, which the helper reads by reflection. */
    public static class CucumberResult {
        /**
         * Values returned unchanged by the getters the helper calls.
         */
        private final String status;
        private final Throwable error;

        CucumberResult(String status, Throwable error) {
            this.status = status;
            this.error = error;
        }

        public String getStatus() {
            return status;
        }

        public Throwable getError() {
            return error;
        }
    }

    @Test
    void stepHookTypesAreCheckedBeforeScenarioHookTypes() {
        // "BeforeStep" also starts with "Before", so getting BEFORE_STEP back shows that the step
        // types are tested first.
        assertEquals("BEFORE_STEP", EspressoHelper.getHookType("BeforeStep"));
        assertEquals("AFTER_STEP", EspressoHelper.getHookType("AfterStep"));
        assertEquals("BEFORE_EACH", EspressoHelper.getHookType("Before"));
        assertEquals("AFTER_EACH", EspressoHelper.getHookType("After"));
        // A hook name matching no known type gives null.
        assertNull(EspressoHelper.getHookType("Around"));
    }

    @Test
    void onlyFailedAndSkippedStatusesChangeThePassedResult() {
        AssertionError error = new AssertionError("boom");
        // FAILED keeps the result's error as the exception, the same object and not a copy.
        Result failed = EspressoHelper.getResultFromCucumberResultObject(new CucumberResult("FAILED", error));
        assertEquals("failed", failed.getResult());
        assertSame(error, failed.getException());
        assertEquals("skipped", EspressoHelper.getResultFromCucumberResultObject(new CucumberResult("SKIPPED", null)).getResult());
        // Statuses other than FAILED and SKIPPED fall through to passed.
        assertEquals("passed", EspressoHelper.getResultFromCucumberResultObject(new CucumberResult("UNDEFINED", null)).getResult());
        // A null result object is also passed, not an error.
        assertEquals("passed", EspressoHelper.getResultFromCucumberResultObject(null).getResult());
    }

    @Test
    void onlyGivenWhenThenLinesGiveAKeyword() {
        FeatureDetail feature = new FeatureDetail();
        feature.setSource("Feature: f\n  Scenario: s\n    given a\n    And b\n");
        // The keyword comes back as written, lower case included.
        assertEquals("given", feature.getKeywordFromSource(3));
        // "And" is not one of Given, When or Then, so it gives an empty string.
        assertEquals("", feature.getKeywordFromSource(4));
        // A line past the end of the source also gives an empty string rather than throwing.
        assertEquals("", feature.getKeywordFromSource(9));
    }
}
