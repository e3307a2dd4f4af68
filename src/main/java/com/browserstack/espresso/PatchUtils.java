/*
 * Builds Java source snippets as strings; nothing here runs the snippets. The event snippets refer
 * to a variable named `event`, and the feature snippet calls `this.getGherkinFeature()`,
 * `this.getSource()` and `this.getUri()`, so the text only compiles where those names exist. Each
 * of these snippets collects values into a raw `HashMap` named `data` and hands it to a static
 * `CucumberListener` or `EspressoUtils` method. The five event snippets wrap their body in a
 * try/catch on `Throwable` that passes the error to `UtilityMethods.logExceptionFromPatch`, so a
 * failing snippet logs instead of throwing into the code around it.
 */
package com.browserstack.espresso;

import java.util.HashMap;

/**
 * Utility class to create and return Patch Strings
 */
public class PatchUtils {

    /**
     * Unlike the event snippets, this one has no try/catch and calls no listener; it only declares
     * `data` and fills the feature, its source text and its URI, so whatever code follows the
     * snippet in the same scope must consume `data`.
     */
    public static String getFeatureStartedPatch(){
        StringBuilder patch = new StringBuilder();
        patch.append("java.util.HashMap/*<java.lang.String, java.lang.Object>*/ data = new java.util.HashMap/*<java.lang.String, java.lang.Object>*/();\n");
        patch.append("data.put(\"feature\", this.getGherkinFeature().getFeature());\n" +
                "data.put(\"source\", this.getSource());\n");
        patch.append("data.put(\"featurePath\", this.getUri());\n" );
        return patch.toString();
    }

    public static String getScenarioStartedPatch(){
        StringBuilder patch = new StringBuilder();
        patch.append("try{\n");
        // The tags are copied with an index loop and a cast to `PickleTag` because the raw
        // `getTags()` list yields `Object`; the listener receives the tag names only, not the tag
        // objects.
        patch.append("  if (event instanceof cucumber.api.event.TestCaseStarted) {\n" +
                "    java.util.HashMap/*<java.lang.String, java.lang.Object>*/ data = new java.util.HashMap/*<java.lang.String, java.lang.Object>*/();\n" +
                "    cucumber.api.event.TestCaseStarted testStartedEvent = (cucumber.api.event.TestCaseStarted) event;\n" +
                "    java.util.ArrayList/*<java.lang.String>*/ tagsList = new java.util.ArrayList/*<java.lang.String>*/();\n" +
                "    for (int i = 0; i < testStartedEvent.getTestCase().getTags().size(); i++) {\n" +
                "      gherkin.pickles.PickleTag pickleTag = (gherkin.pickles.PickleTag) testStartedEvent.getTestCase().getTags().get(i);\n" +
                "      tagsList.add(pickleTag.getName());\n" +
                "    }\n" +
                "    data.put(\"featureFile\", testStartedEvent.getTestCase().getUri());\n" +
                "    data.put(\"scenarioName\", testStartedEvent.getTestCase().getName());\n" +
                "    data.put(\"scenarioFile\", testStartedEvent.getTestCase().getUri());\n" +
                "    data.put(\"scenarioLineNumber\", Integer.toString(testStartedEvent.getTestCase().getLine()));\n" +
                "    data.put(\"tagsList\", tagsList);\n" +
                "    com.browserstack.espresso.CucumberListener.scenarioStarted(data);\n" +
                "  }\n");
        patch.append("}");
        // The catch has no trailing newline, so the handler call ends up on the same line as
        // `catch`; only the closing brace adds one.
        patch.append("catch (Throwable e) {");
        patch.append("com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);");
        patch.append("}\n");
        return patch.toString();
    }

    /**
     * Mirrors the started snippet for `TestCaseFinished`, with the same four identity keys, and
     * adds the event's `result` field so `CucumberListener.scenarioFinished` can pair the outcome
     * with the scenario.
     */
    public static String getScenarioFinishedPatch() {
        StringBuilder patch = new StringBuilder();

        patch.append("try{\n");
        patch.append("  if (event instanceof cucumber.api.event.TestCaseFinished) {\n" +
                "    java.util.HashMap/*<java.lang.String, java.lang.Object>*/ data = new java.util.HashMap/*<java.lang.String, java.lang.Object>*/();\n" +
                "    cucumber.api.event.TestCaseFinished testFinishedEvent = (cucumber.api.event.TestCaseFinished) event;\n"
                + "    data.put(\"featureFile\", testFinishedEvent.getTestCase().getUri());\n"
                + "    data.put(\"scenarioName\", testFinishedEvent.getTestCase().getName());\n"
                + "    data.put(\"scenarioFile\", testFinishedEvent.getTestCase().getUri());\n"
                + "    data.put(\"scenarioLineNumber\", Integer.toString(testFinishedEvent.getTestCase().getLine()));\n"
                + "    data.put(\"result\", testFinishedEvent.result);\n"
                + "    com.browserstack.espresso.CucumberListener.scenarioFinished(data);\n  }\n");
        patch.append("}");
        patch.append("catch (Throwable e) {");
        patch.append("com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);");
        patch.append("}\n");
        return patch.toString();
    }

    /**
     * The cast assumes the finished step is a `PickleStepTestStep`. For any other step type the
     * cast throws inside the try, and that throw goes to `logExceptionFromPatch` rather than
     * reaching `stepFinished`. Hook steps are reported through the separate hook snippets.
     */
    public static String getStepFinishedPatch() {
        StringBuilder patch = new StringBuilder();

        patch.append("try{\n");
        patch.append("  if (event instanceof cucumber.api.event.TestStepFinished) {\n" +
                "    java.util.HashMap/*<java.lang.String, java.lang.Object>*/ data = new java.util.HashMap/*<java.lang.String, java.lang.Object>*/();\n" +
                "    cucumber.api.event.TestStepFinished testStepFinishedEvent = (cucumber.api.event.TestStepFinished) event;\n" +
                "    data.put(\"pickleStep\", ((cucumber.runner.PickleStepTestStep) testStepFinishedEvent.testStep).getPickleStep());\n" +
                "    data.put(\"stepResult\", testStepFinishedEvent.result);\n" +
                "    data.put(\"testCase\", testStepFinishedEvent.getTestCase());\n" +
                "    com.browserstack.espresso.CucumberListener.stepFinished(data);\n  }\n" );
        patch.append("}");
        patch.append("catch (Throwable e) {");
        patch.append("com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);");
        patch.append("}\n");
        return patch.toString();
    }

    /**
     * Two type checks come first: the event must be a `TestStepStarted`, and its step must be a
     * `HookTestStep`. Because of the second check, ordinary steps produce no call to
     * `hookStarted`.
     */
    public static String getPatchForHookStarted() {
        StringBuilder patch = new StringBuilder();

        patch.append("try{\n");
        patch.append("  if (event instanceof cucumber.api.event.TestStepStarted) {\n" +
                "    cucumber.api.event.TestStepStarted testStepStartedEvent = (cucumber.api.event.TestStepStarted) event;\n" +
                "    if (testStepStartedEvent.testStep instanceof cucumber.api.HookTestStep) {\n" +
                "      cucumber.api.HookTestStep hookTestStep = testStepStartedEvent.testStep;\n" +
                "      java.util.HashMap/*<java.lang.String, java.lang.Object>*/ data = new java.util.HashMap/*<java.lang.String, java.lang.Object>*/();\n" +
                "      data.put(\"hookStep\", hookTestStep);\n" +
                "      data.put(\"testCase\", testStepStartedEvent.getTestCase());\n" +
                "      com.browserstack.espresso.CucumberListener.hookStarted(data);\n" +
                "    }\n  }\n" );
        patch.append("}");
        patch.append("catch (Throwable e) {");
        patch.append("com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);");
        patch.append("}\n");
        return patch.toString();
    }

    /**
     * Same double check as the hook-started snippet, on `TestStepFinished`, and it also passes the
     * step's `result` under `hookResult`.
     */
    public static String getPatchForHookFinished() {
        StringBuilder patch = new StringBuilder();

        patch.append("try{\n");
        patch.append("  if (event instanceof cucumber.api.event.TestStepFinished) {\n" +
                "    cucumber.api.event.TestStepFinished testStepFinishedEvent = (cucumber.api.event.TestStepFinished) event;\n" +
                "    if (testStepFinishedEvent.testStep instanceof cucumber.api.HookTestStep) {\n" +
                "      cucumber.api.HookTestStep hookTestStep = testStepFinishedEvent.testStep;\n" +
                "      java.util.HashMap/*<java.lang.String, java.lang.Object>*/ data = new java.util.HashMap/*<java.lang.String, java.lang.Object>*/();\n" +
                "      data.put(\"hookStep\", hookTestStep);\n" +
                "      data.put(\"hookResult\", testStepFinishedEvent.result);\n" +
                "      data.put(\"testCase\", testStepFinishedEvent.getTestCase());\n" +
                "      com.browserstack.espresso.CucumberListener.hookFinished(data);\n" +
                "    }\n  }\n" );
        patch.append("}");
        patch.append("catch (Throwable e) {");
        patch.append("com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);");
        patch.append("}\n");
        return patch.toString();
    }

    /**
     * Missing map keys become empty strings. The other arguments go in exactly as given, and a
     * null argument prints as the text "null" through `String.format`.
     */
    public static String getPatchForSuiteStart(HashMap<String, String> frameWorkInfo,
                                               String isCucumber,
                                               String projectDirectoryAbsolutePath,
                                               String classNameFilePathMap,
                                               String versionControlInfo) {
        String frameworkVersion = frameWorkInfo.getOrDefault("frameworkVersion", "");
        String frameworkName = frameWorkInfo.getOrDefault("frameworkName", "");
        String sdkVersion = frameWorkInfo.getOrDefault("sdkVersion", "");

        StringBuilder patch = new StringBuilder();
        patch.append("java.util.HashMap/*<java.lang.String, java.lang.Object>*/ data = new java.util.HashMap/*<java.lang.String, java.lang.Object>*/();\n");
        // Each value is pasted between double quotes as a Java string literal, so a value holding
        // a quote, backslash or line break changes the generated source. A plain value such as abc
        // yields `data.put("frameworkVersion", "abc");`.
        patch.append(String.format("data.put(\"frameworkVersion\", \"%s\"); \n", frameworkVersion));
        patch.append(String.format("data.put(\"framework\", \"%s\"); \n", frameworkName));
        patch.append(String.format("data.put(\"isCucumber\", \"%s\"); \n", isCucumber));
        patch.append(String.format("data.put(\"sdkVersion\", \"%s\"); \n", sdkVersion));
        patch.append(String.format("data.put(\"classNameFilePathMap\", \"%s\"); \n", classNameFilePathMap));
        patch.append(String.format("data.put(\"projectDirectoryAbsolutePath\", \"%s\"); \n", projectDirectoryAbsolutePath));
        patch.append(String.format("data.put(\"versionControlInfo\", \"%s\"); \n", versionControlInfo));
        // This call is the only consumer of the map built above.
        patch.append("com.browserstack.utils.EspressoUtils.espressoExecutionStart(data); \n");
        return patch.toString();
    }
}
