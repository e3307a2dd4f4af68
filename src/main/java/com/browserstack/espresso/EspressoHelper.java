/*
 * Keeps per-thread Cucumber run state for CucumberListener: the registered FeatureDetail list, the
 * current feature, TestData keyed by feature name, scenario name and line, and HookData both
 * listed per scenario and indexed by hook type and code location. Keys are built from args entries
 * that addDataToEventData fills from the Cucumber test case, so the scenario name and line must be
 * present before the store and get calls. Cucumber objects are read through reflection and a
 * lenient ObjectMapper, and their statuses and hook types are mapped to result and hook labels.
 */
package com.browserstack.espresso;

import browserstack.shaded.jackson.databind.DeserializationFeature;
import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.jackson.databind.SerializationFeature;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.espresso.cucumberModel.FeatureDetail;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.HookData;
import com.browserstack.testOps.Result;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.UtilityMethods;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

public class EspressoHelper {
    /**
     * Every FeatureDetail registered on this thread, in registration order.
     */
    private static final ThreadLocal<ArrayList<FeatureDetail>> FEATURE_DETAILS = new InheritableThreadLocal<>();
    /**
     * For each scenario key, the hooks started for it in order; scenarioFinished reads their ids.
     */
    private static final ThreadLocal<HashMap<String, ArrayList<HookData>>> HOOK_DATA_BY_SCENARIO = new InheritableThreadLocal<>();
    private static final ThreadLocal<HashMap<String, TestData>> TEST_DATA_BY_SCENARIO = new InheritableThreadLocal<>();
    /**
     * Hook type plus code location mapped to the latest HookData, used by hookFinished to find the
     * started hook.
     */
    private static final ThreadLocal<HashMap<String, HookData>> HOOK_DATA_BY_NAME = new InheritableThreadLocal<>();

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(BrowserStackJavaAgent.class);

    /**
     * Null until setCurrentFeatureData finds a match; scenarioKey and getKeyword dereference it.
     */
    public static ThreadLocal<FeatureDetail> currentFeatureData = new InheritableThreadLocal<>();

    /**
     * Lenient settings let valueToTree serialise arbitrary Cucumber objects without failing on
     * empty beans or self references.
     */
    public static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.FAIL_ON_SELF_REFERENCES, false)
            .configure(SerializationFeature.FAIL_ON_UNWRAPPED_TYPE_IDENTIFIERS, false);

    public static void addFeatureDetail(FeatureDetail featureDetail) {
        ArrayList<FeatureDetail> featureDetails = Optional.ofNullable(FEATURE_DETAILS.get()).orElse(new ArrayList<>());
        featureDetails.add(featureDetail);
        FEATURE_DETAILS.set(featureDetails);
    }

    public static void setCurrentFeatureData(HashMap<String, Object> args) {
        // Strips "file:" and takes the first feature whose path contains the rest; an empty value
        // matches the first feature, and no match leaves the previous current feature in place.
        String featureRelativePath = ((String) args.getOrDefault("scenarioFile", "")).replace("file:", "");
        ArrayList<FeatureDetail> featureDetails = Optional.ofNullable(FEATURE_DETAILS.get()).orElse(new ArrayList<>());

        for (FeatureDetail featureDetail : featureDetails) {
            if (featureDetail.getFeaturePath().contains(featureRelativePath)) {
                currentFeatureData.set(featureDetail);
                break;
            }
        }
    }

    private static String scenarioKey(HashMap<String, Object> args) {
        FeatureDetail featureDetail = currentFeatureData.get();
        String scenarioName = (String) args.getOrDefault("scenarioName", "");
        String scenarioLineNumber = (String) args.getOrDefault("scenarioLineNumber", "");
        // The parts are joined with no separator: feature "Login", scenario "Valid user" and line
        // "12" give "LoginValid user12".
        return featureDetail.getName() + scenarioName + scenarioLineNumber;
    }

    public static void storeTestData(HashMap<String, Object> args, TestData testData) {
        //key=feature name+scenario name+line_no
        HashMap<String, TestData> testDataByScenario;
        if ((testDataByScenario = TEST_DATA_BY_SCENARIO.get()) == null) {
            testDataByScenario = new HashMap<>();
        }
        testDataByScenario.put(scenarioKey(args), testData);
        TEST_DATA_BY_SCENARIO.set(testDataByScenario);
    }

    public static void removeTestData(HashMap<String, Object> args){
        HashMap<String, TestData> testDataHashMap;
        if ((testDataHashMap = TEST_DATA_BY_SCENARIO.get()) != null) {
            testDataHashMap.remove(scenarioKey(args));
        }
        TEST_DATA_BY_SCENARIO.set(testDataHashMap);
    }

    public static TestData getTestData(HashMap<String, Object> args) {
        HashMap<String, TestData> testDataByScenario;
        testDataByScenario = TEST_DATA_BY_SCENARIO.get();
        // Throws if no test was stored on this thread yet, and returns null for an unknown key.
        return testDataByScenario.get(scenarioKey(args));
    }

    public static void storeHookData(HashMap<String, Object> args, HookData hookData) {
        String key = scenarioKey(args);
        HashMap<String, ArrayList<HookData>> hookDataByScenario;
        ArrayList<HookData> hookDataList;

        // Each hook goes into two places: the per-scenario list for hook ids and the name index
        // for hookFinished.
        hookDataByScenario = Optional.ofNullable(HOOK_DATA_BY_SCENARIO.get()).orElse(new HashMap<String, ArrayList<HookData>>());
        hookDataList = hookDataByScenario.getOrDefault(key, new ArrayList<HookData>());
        hookDataList.add(hookData);
        hookDataByScenario.put(key, hookDataList);
        HOOK_DATA_BY_SCENARIO.set(hookDataByScenario);

        HashMap<String, HookData> hookDataHashMap;
        hookDataHashMap = Optional.ofNullable(HOOK_DATA_BY_NAME.get()).orElse(new HashMap<String, HookData>());
        // A second hook with the same type and location replaces the earlier one in the index,
        // while the list keeps both.
        hookDataHashMap.put(uniqueHookName(args), hookData);
        HOOK_DATA_BY_NAME.set(hookDataHashMap);
    }

    public static String uniqueHookName(HashMap<String, Object> args) {
        Object hookStep = args.getOrDefault("hookStep", null);
        JsonNode tempNode = objectMapper.valueToTree(hookStep);
        String stepSource = tempNode.get("codeLocation").asText();
        String hookType = tempNode.get("hookType").asText();

        // Concatenates the serialised hook type and code location; hookStep must serialise with
        // both fields or this throws.
        return hookType + stepSource;
    }

    public static HookData getHookData(HashMap<String, Object> args) {
        HashMap<String, HookData> hookDataHashMap;
        hookDataHashMap = Optional.ofNullable(HOOK_DATA_BY_NAME.get()).orElse(new HashMap<String, HookData>());
        return hookDataHashMap.getOrDefault(uniqueHookName(args), null);
    }

    /**
     * Returns hook ids in start order, or an empty list when nothing was stored for this scenario.
     */
    public static ArrayList<String> getHooksListOfCurrentScenario(HashMap<String, Object> args) {
        ArrayList<String> hookDataListOUIDs = new ArrayList<>();
        HashMap<String, ArrayList<HookData>> hookDataByScenario;
        ArrayList<HookData> hookDataList;
        if ((hookDataByScenario = HOOK_DATA_BY_SCENARIO.get()) == null) {
            return hookDataListOUIDs;
        }
        hookDataList = hookDataByScenario.get(scenarioKey(args));
        if (hookDataList == null) {
            return hookDataListOUIDs;
        }
        hookDataList.forEach((hookData) -> {
            hookDataListOUIDs.add(hookData.uuid());
        });
        return hookDataListOUIDs;
    }

    public static void addDataToEventData(HashMap<String, Object> args, Object scenario) {
        JsonNode tempNode = objectMapper.valueToTree(scenario);
        // Overwrites any existing entries; the serialised object must have "name" and "line"
        // fields.
        args.put("scenarioName", tempNode.get("name").asText());
        args.put("scenarioLineNumber", tempNode.get("line").asText());
    }

    public static String getHookType(String hookType) {
        // The step variants are checked first because "BeforeStep" also contains "Before";
        // "BeforeStep" gives BEFORE_STEP, not BEFORE_EACH.
        if (hookType.contains("BeforeStep")) {
            return "BEFORE_STEP";
        } else if (hookType.contains("AfterStep")) {
            return "AFTER_STEP";
        } else if (hookType.contains("Before")) {
            return "BEFORE_EACH";
        } else if (hookType.contains("After")) {
            return "AFTER_EACH";
        }
        return null;
    }

    public static String getKeyword(Object step) {
        try {
            JsonNode tempNode = objectMapper.valueToTree(step);
            JsonNode locations = tempNode.get("locations");
            // Returns the first non-empty keyword found in the current feature's source at one of
            // the step's lines, and "" when none is found or on error.
            for (JsonNode location : locations) {
                int line = location.get("line").asInt();
                String keyword;
                if (!UtilityMethods.isNullOrEmpty((keyword = currentFeatureData.get().getKeywordFromSource(line)))) {
                    return keyword;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Got exception while getting keywork from source: " + UtilityMethods.getStackTraceAsString(e));
        }
        return "";
    }

    public static Object callNoArgsMethod(String name, Object object) {
        try {
            // Only public no-argument methods are found; any failure, including a null object, is
            // logged and gives null.
            Class cls = object.getClass();
            Method method = cls.getMethod(name);
            return method.invoke(object);
        } catch (Throwable e) {
            LOGGER.error("Got exception to get callNoArgsMethod: " + UtilityMethods.getStackTraceAsString(e));
        }
        return null;
    }

    public static Result getResultFromCucumberResultObject(Object resultObject) {
        if (resultObject != null) {
            // toString lets the status be an enum or a string; a null object, a null status or any
            // status besides FAILED and SKIPPED counts as passed.
            String status = Optional.ofNullable(callNoArgsMethod("getStatus", resultObject)).orElse("").toString();
            switch (status) {
                case "FAILED":
                    Object error = callNoArgsMethod("getError", resultObject);
                    return Result.failed((Throwable) error);
                case "SKIPPED":
                    return Result.skipped();
            }
        }
        return Result.passed();
    }
}
