/*
 * Turns Cucumber lifecycle events, each passed as a map of arguments, into TestData and HookData
 * records and reports them through the shared Listener. featureStarted reads the feature object by
 * reflection into a FeatureDetail registered with EspressoHelper. scenarioStarted selects the
 * current feature and stores a TestData under a feature, scenario and line key. stepFinished
 * appends step entries to that test's meta, and scenarioFinished adds feature, scenario, example
 * and hook data, stops the test, reports it and drops it. Hook events are matched by hook type and
 * code location, and all of this state lives in inheritable thread locals here and in
 * EspressoHelper.
 */
package com.browserstack.espresso;

import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.espresso.cucumberModel.FeatureDetail;
import com.browserstack.espresso.cucumberModel.ScenarioDetail;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.HookData;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.Result;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.EspressoUtils;
import com.browserstack.utils.UtilityMethods;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class CucumberListener {
    private static final ServiceInterface LISTENER = Listener.getInstance();
    /**
     * Paths from the latest featureStarted on this thread; threads created afterwards start with
     * the same list.
     */
    private static final ThreadLocal<ArrayList<String>> FEATURE_FILES = new InheritableThreadLocal<>();
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(BrowserStackJavaAgent.class);

    /**
     * featureFiles is expected to be a JSON array string; when it is missing or malformed the
     * error is logged and the empty or partly filled list is still stored.
     */
    public static void setFeatureFileList(HashMap<String, Object> args) {
        ArrayList<String> filePaths = new ArrayList<>();
        try {
            String featureFiles = (String) args.getOrDefault("featureFiles", null);
            JSONArray jsonArray = (JSONArray) new JSONParser().parse(featureFiles);

            for (Object featureFilePath : jsonArray) {
                filePaths.add((String) featureFilePath);
            }
        } catch (Throwable t) {
            LOGGER.error("Got exception while setting featureFile list: " + UtilityMethods.getStackTraceAsString(t));
        }
        FEATURE_FILES.set(filePaths);
    }

    public static ArrayList<String> getFeatureFiles() {
        return FEATURE_FILES.get();
    }

    public static ScenarioDetail getScenarioDetail(Object scenarioObject) {
        ScenarioDetail scenarioDetail = new ScenarioDetail();
        // The name is read before the try, so a reflection failure here only yields a null name.
        scenarioDetail.setName((String) EspressoHelper.callNoArgsMethod("getName", scenarioObject));

        try {
            // The runtime class name decides the type; only outlines collect example rows.
            if (scenarioObject.getClass().toString().endsWith("ScenarioOutline")) {
                scenarioDetail.setType("ScenarioOutline");
                Object examplesObj = EspressoHelper.callNoArgsMethod("getExamples", scenarioObject);
                List examples = (List) examplesObj;
                if (examples == null || examples.isEmpty()) return scenarioDetail;

                // Only the first Examples block is read, and its table body rows become the
                // examples.
                List<Object> exampleTableRows = (List<Object>) EspressoHelper.callNoArgsMethod("getTableBody", examples.get(0));
                if (exampleTableRows == null) return scenarioDetail;

                for (Object row : exampleTableRows) {
                    List<Object> cells;
                    ArrayList<String> cellValues = new ArrayList<>();
                    if ((cells = (List<Object>) EspressoHelper.callNoArgsMethod("getCells", row)) != null) {
                        for (Object cell : cells) {
                            String cellValue;
                            if ((cellValue = (String) EspressoHelper.callNoArgsMethod("getValue", cell)) != null) {
                                cellValues.add(cellValue);
                            }
                        }
                    }
                    scenarioDetail.addExample((Integer) EspressoHelper.callNoArgsMethod("getLine", EspressoHelper.callNoArgsMethod("getLocation", row)), cellValues);
                }
            } else if (scenarioObject.getClass().toString().endsWith("Scenario")) {
                scenarioDetail.setType("Scenario");
            }
        } catch (Throwable t) {
            LOGGER.error("Got exception while getting scenario details: " + UtilityMethods.getStackTraceAsString(t));
        }
        return scenarioDetail;
    }

    public static void featureStarted(HashMap<String, Object> args) {
        try {
            LOGGER.info("featureStarted called: " + Arrays.toString(args.keySet().toArray()));
            setFeatureFileList(args);

            FeatureDetail featureDetail = new FeatureDetail();
            // A missing featurePath falls back to an empty URI, which is then resolved against the
            // feature file list.
            URI featurePathUri = (URI) args.getOrDefault("featurePath", new URI(""));

            featureDetail.setFeaturePathFromShortPath(featurePathUri.toString(), getFeatureFiles());
            featureDetail.setSource((String) args.getOrDefault("source", ""));

            // With no feature object, callNoArgsMethod returns null, so the name and description
            // are null and no scenarios are added.
            Object feature = args.getOrDefault("feature", null);
            featureDetail.setName((String) EspressoHelper.callNoArgsMethod("getName", feature));
            featureDetail.setFeatureDescription((String) EspressoHelper.callNoArgsMethod("getDescription", feature));

            List scenarioObjects;
            Object scenarioList;
            if ((scenarioList = EspressoHelper.callNoArgsMethod("getChildren", feature)) != null) {
                scenarioObjects = (List) scenarioList;
                for (Object scenarioObject : scenarioObjects) {
                    featureDetail.addScenarioDetail(getScenarioDetail(scenarioObject));
                }
            }
            // The detail is registered even when it has no scenarios, so setCurrentFeatureData can
            // still find it by path.
            EspressoHelper.addFeatureDetail(featureDetail);
        } catch (Throwable t) {
            LOGGER.error("Got exception while fetching feature details for featureStarted: " + UtilityMethods.getStackTraceAsString(t));
        }
    }

    public static void scenarioStarted(HashMap<String, Object> args) {
        try {
            LOGGER.info("scenarioStarted called: " + Arrays.toString(args.keySet().toArray()));
            // Must run first, because the scenario key, the scope and the file path below all come
            // from the current feature.
            EspressoHelper.setCurrentFeatureData(args);
            FeatureDetail featureDetail = EspressoHelper.currentFeatureData.get();
            String scenarioName = (String) args.getOrDefault("scenarioName", "");
            String scenarioNameWithExample = scenarioName;
            String scenarioLineNumber = (String) args.getOrDefault("scenarioLineNumber", "");
            ArrayList<String> tagsList = (ArrayList<String>) args.getOrDefault("tagsList", new ArrayList<String>());
            BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();

            ScenarioDetail scenarioDetail;
            // A known scenario gets its example-specific name chosen by line number; an empty or
            // non-numeric scenarioLineNumber throws NumberFormatException, which the outer catch
            // logs, and then no test is started.
            if ((scenarioDetail = featureDetail.getScenarioDetailsFromScenarioName(scenarioName)) != null) {
                scenarioNameWithExample = scenarioDetail.getNameWithExamplesFromLineNumber(Integer.valueOf(scenarioLineNumber));
            }
            String filePath = EspressoUtils.getRelativeFilePathFromAbsolutePath(featureDetail.getFeaturePath());
            TestData testData = (TestData) new TestData()
                    .setName(scenarioNameWithExample)
                    .setUuid()
                    .setFilePath(filePath)
                    .setStartedAt()
                    .setFramework("Espresso-Cucumber-Junit4")
                    .setScope(Collections.singletonList(featureDetail.getName()))
                    .setTags(tagsList);

            EspressoUtils.setParamsForAndroid(scenarioName, featureDetail, testData, browserStackConfig);
            EspressoUtils.sendCBTEventData(testData.uuid(), browserStackConfig);
            // Stored before testStarted so that stepFinished and scenarioFinished can find it
            // under the same key.
            EspressoHelper.storeTestData(args, testData);

            LISTENER.testStarted(testData);
        } catch (Throwable t) {
            LOGGER.error("Got exception while getting scenario details for scenarioStarted: " + UtilityMethods.getStackTraceAsString(t));
        }
    }

    /**
     * Has no try block, so a missing TestData, duration or step text throws to the caller.
     */
    public static void stepFinished(HashMap<String, Object> args) {
        LOGGER.info("stepFinished called: " + Arrays.toString(args.keySet().toArray()));
        Object pickleStep = args.get("pickleStep");
        Object testCase = args.get("testCase");
        Object resultObject = args.get("stepResult");
        // Writes scenarioName and scenarioLineNumber into args from the test case; getTestData
        // builds its key from these.
        EspressoHelper.addDataToEventData(args, testCase);
        Result result = EspressoHelper.getResultFromCucumberResultObject(resultObject);

        TestData testData = EspressoHelper.getTestData(args);

        JsonNode tempNode = EspressoHelper.objectMapper.valueToTree(resultObject);
        // The value is treated as nanoseconds: the start is back-dated by it and the stored
        // duration is in milliseconds, so 2,500,000,000 gives "2500" and a start 2.5 s before
        // finish.
        long duration = tempNode.get("duration").asLong();

        Instant finishedAt = Instant.now();
        Instant startedAt = finishedAt.minusNanos(duration);

        JSONObject stepData = new JSONObject();

        stepData.put("duration", String.valueOf((duration / 1000000L)));
        stepData.put("result", result.getResult());
        stepData.put("started_at", startedAt.toString());
        stepData.put("finished_at", finishedAt.toString());
        stepData.put("id", UUID.randomUUID().toString());
        stepData.put("text", EspressoHelper.objectMapper.valueToTree(pickleStep).get("text").asText());
        stepData.put("keyword", EspressoHelper.getKeyword(pickleStep));

        // Only failed steps carry a backtrace.
        if (result.getResult().equals("failed")) {
            stepData.put("failure", result.backtrace());
        }

        // Existing meta is copied and the new step is appended to any earlier steps, so the order
        // of calls is kept.
        JSONObject meta = testData.getMeta() != null ? new JSONObject(testData.getMeta()) : new JSONObject();
        JSONArray stepsArray = meta.containsKey("steps") ? (JSONArray) meta.get("steps") : new JSONArray();
        stepsArray.add(stepData);
        meta.put("steps", stepsArray);

        testData.setMeta(meta);
    }

    /**
     * Does not call addDataToEventData, so args must already hold scenarioName and
     * scenarioLineNumber to find the stored test.
     */
    public static void scenarioFinished(HashMap<String, Object> args) {
        LOGGER.info("scenarioFinished called: " + Arrays.toString(args.keySet().toArray()));

        TestData testData = EspressoHelper.getTestData(args);
        Object scenarioResult = args.getOrDefault("result", null);
        // A null result maps to passed.
        Result result = EspressoHelper.getResultFromCucumberResultObject(scenarioResult);

        // Meta and hook ids are attached before stop and testFinished so the report includes them.
        testData.setMeta(generateMetaForTestScenario(args, testData));
        testData.setHooks(EspressoHelper.getHooksListOfCurrentScenario(args));

        testData.stop(result);
        LISTENER.testFinished(testData);

        // Removal comes after reporting and frees the key for a later run of the same scenario.
        EspressoHelper.removeTestData(args);
    }

    public static void hookStarted(HashMap<String, Object> args) {
        LOGGER.info("hookStarted called: " + Arrays.toString(args.keySet().toArray()));
        FeatureDetail featureDetail = EspressoHelper.currentFeatureData.get();

        Object hookStep;
        // Events without a hookStep are ignored before any state changes.
        if ((hookStep = args.getOrDefault("hookStep", null)) == null) {
            return;
        }

        EspressoHelper.addDataToEventData(args, args.get("testCase"));

        JsonNode tempNode = EspressoHelper.objectMapper.valueToTree(hookStep);
        String stepSource = tempNode.get("codeLocation").asText();
        String hookType = tempNode.get("hookType").asText();
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        Config testOps = Config.getInstance();

        try {
            // Outside a TestOps session, or without build and auth data, hooks are not recorded,
            // so the matching hookFinished later finds nothing to report.
            if (browserStackConfig == null || !browserStackConfig.isTestOpsSession() || !testOps.isBuildAndAuthPresent()) {
                return;
            }

            String hookLabel;
            // Types that match no Before or After pattern are skipped.
            if ((hookLabel = EspressoHelper.getHookType(hookType)) == null) {
                return;
            }

            // For example, "BEFORE_EACH for " followed by the hook's code location.
            String hookName = String.format("%s for %s", hookLabel, stepSource);
            String filePath = EspressoUtils.getRelativeFilePathFromAbsolutePath(featureDetail.getFeaturePath());

            HookData hookData = (HookData) new HookData()
                    .setHookType(hookLabel)
                    .setName(hookName)
                    .setUuid()
                    .setFilePath(filePath)
                    .setStartedAt()
                    .setFramework("Espresso-Cucumber-Junit4")
                    .setScope(Collections.singletonList(featureDetail.getName()));

            EspressoUtils.setParamsForAndroid("", featureDetail, hookData, null);
            EspressoHelper.storeHookData(args, hookData);

            LISTENER.hookStarted(hookData);
        } catch (Throwable t) {
            LOGGER.error("Got exception while setting hookStarted: " + UtilityMethods.getStackTraceAsString(t));
        }
    }

    public static void hookFinished(HashMap<String, Object> args) {
        LOGGER.info("hookFinished called: " + Arrays.toString(args.keySet().toArray()));
        Object hookResultObject = args.getOrDefault("hookResult", null);

        EspressoHelper.addDataToEventData(args, args.get("testCase"));

        Result result = EspressoHelper.getResultFromCucumberResultObject(hookResultObject);
        HookData hookData;

        // Looked up by hook type plus code location; hooks skipped in hookStarted are not found,
        // and nothing is reported.
        if ((hookData = EspressoHelper.getHookData(args)) == null) {
            return;
        }

        hookData.stop(result);
        LISTENER.hookFinished(hookData);
    }

    /**
     * Expects the scenario name to exist in the current feature, because scenarioDetail is used
     * without a null check; the examples entry is looked up by line number.
     */
    public static JSONObject generateMetaForTestScenario(HashMap<String, Object> args, TestData testData) {
        JSONObject meta = testData.getMeta() != null ? new JSONObject(testData.getMeta()) : new JSONObject();
        FeatureDetail featureDetail = EspressoHelper.currentFeatureData.get();
        String scenarioName = (String) args.getOrDefault("scenarioName", "");
        String scenarioLineNumber = (String) args.getOrDefault("scenarioLineNumber", "");
        ScenarioDetail scenarioDetail = featureDetail.getScenarioDetailsFromScenarioName(scenarioName);
        meta.put("feature", featureDetail.getFeatureDetailForMeta());
        meta.put("scenario", scenarioDetail.getScenarioDetailForMeta());
        meta.put("examples", scenarioDetail.getExampleFromLineNumber(Integer.valueOf(scenarioLineNumber)));

        return meta;
    }
}
