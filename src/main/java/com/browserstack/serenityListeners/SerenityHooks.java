package com.browserstack.serenityListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.Map;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * The agent's hooks into Serenity: SerenityEventListener's patch strings go into Serenity's step
 * event bus, and the reporters of serenity-cucumber and Serenity's driver facade call the other
 * entry points of SerenityEventListener and SerenityCucumberHookListener.
 */
public class SerenityHooks {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(SerenityHooks.class);

    static final String STEP_EVENT_BUS = "net.thucydides.core.steps.StepEventBus";
    private static final String LISTENER = "com.browserstack.serenityListeners.SerenityEventListener";
    private static final String HOOK_LISTENER = "com.browserstack.serenityListeners.SerenityCucumberHookListener";
    private static final String ON_ERROR = " catch (java.lang.Throwable e) { com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"Serenity hook: \" + e); }";

    /** Set once Serenity's step event bus is hooked: the run is a Serenity run. */
    private static volatile boolean serenityRun;

    public static boolean isSerenityRun() {
        return serenityRun;
    }

    public static void addTo(Map<String, BrowserStackJavaAgent.ClassPatch> hooks) {
        hooks.put(STEP_EVENT_BUS, SerenityHooks::patchStepEventBus);
        hooks.put("io.cucumber.core.plugin.SerenityReporter", SerenityHooks::patchCucumberReporter);
        hooks.put("io.cucumber.core.plugin.SerenityReporterParallel", SerenityHooks::patchCucumberReporter);
        hooks.put("net.thucydides.core.webdriver.WebDriverFacade", SerenityHooks::patchWebDriverFacade);
    }

    /**
     * Each patch goes into every overload of its method that does the work itself (not the ones
     * handing over to another overload, which would report twice); an overload with a ZonedDateTime
     * parameter gets the patch form that passes the time on. An overload whose parameters are not
     * named as the patch expects cannot take it and is left as it is. serenity-cucumber's parallel
     * reporter replays a failed scenario's end as testFailed with its time, never testFinished: that
     * overload (which hands over to the one without time) sends the test's finish.
     */
    static void patchStepEventBus(CtClass bus) throws Exception {
        for (CtMethod method : bus.getDeclaredMethods()) {
            if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers()) || handsOverToOverload(method) && !method.getName().equals("testFailed")) {
                continue;
            }
            boolean withTime = hasTimeParameter(method);
            switch (method.getName()) {
                case "testStarted":
                    insert(method, true, SerenityEventListener.getTestStartedPatch(withTime));
                    insert(method, false, SerenityEventListener.getA11yScanStartAfterPatch());
                    break;
                case "testFinished":
                    insert(method, true, a11yScanEndCall());
                    // The parallel reporter's test run has not started at its test case's start (see testRunStartedCall).
                    insert(method, false, testRunStartedCall());
                    // After the listeners have finished the outcome (duration, result), and after
                    // the driver facade's quit marked the session.
                    insert(method, false, SerenityEventListener.getTestFinishedPatch(withTime));
                    break;
                case "testFailed":
                    if (withTime) {
                        insert(method, false, testRunStartedCall());
                        insert(method, false, SerenityEventListener.getTestFinishedPatch(true).replace("finishTime", timeParameter(method)));
                    }
                    break;
                case "exampleStarted":
                    insert(method, false, exampleStartedCall(timeParameter(method)));
                    break;
                case "stepStarted":
                    insert(method, true, SerenityEventListener.getStepMethodPatch("START", withTime));
                    break;
                case "stepFinished":
                    insert(method, true, SerenityEventListener.getStepMethodPatch("FINISH", withTime));
                    break;
                case "stepFailed":
                    insert(method, true, SerenityEventListener.getStepMethodPatch("FAILED", withTime));
                    break;
                case "stepIgnored":
                    insert(method, true, SerenityEventListener.getStepMethodPatch("IGNORED", withTime));
                    break;
                case "stepPending":
                    insert(method, true, SerenityEventListener.getStepMethodPatch("PENDING", withTime));
                    break;
                default:
                    break;
            }
        }
        serenityRun = true;
    }

    /**
     * Serenity starts a scenario outline as one test and each further example row with
     * exampleStarted only; the row gets its own test run as testStarted would give it.
     */
    private static String exampleStartedCall(String time) {
        return "try {\n"
                + "    if(this.testSource != null && this.testSource.equalsIgnoreCase(\"cucumber\") && this.storyUnderTest != null) {\n"
                + "        java.lang.String testId = this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex();\n"
                + "        if(" + LISTENER + ".getCurrentSerenityContainerInstance(testId) == null) {\n"
                + "            " + LISTENER + ".testStarted(testId, this.getBaseStepListener().getCurrentTestOutcome().getName(), "
                + "this.storyUnderTest.getId(), this.storyUnderTest.getNarrative(), this.storyUnderTest.getPath(), " + time + ");\n"
                + "        }\n"
                + "    }\n"
                + "}" + ON_ERROR + "\n";
    }

    /**
     * The test run's start with the outcome's tags, where the test case's start did not send it:
     * serenity-cucumber's parallel reporter plays a scenario's events on the bus, with the times
     * they happened, only when the whole run has finished.
     */
    private static String testRunStartedCall() {
        return "try { java.util.ArrayList tags = new java.util.ArrayList(); java.lang.Object[] all = this.getBaseStepListener().getCurrentTestOutcome().getAllTags().toArray();"
                + " for (int i = 0; i < all.length; i++) { tags.add(all[i].toString()); } " + LISTENER + ".emitTestRunStarted(tags); }" + ON_ERROR;
    }

    /** For tests from other sources than Cucumber: the accessibility scan end and the test's finish. */
    private static String a11yScanEndCall() {
        return "try {\n"
                + "    if(this.testSource == null || !this.testSource.equalsIgnoreCase(\"cucumber\")) {\n"
                + "        " + LISTENER + ".a11yScanEnd("
                + "net.thucydides.core.webdriver.ThucydidesWebDriverSupport.isDriverInstantiated() ? (java.lang.Object) net.thucydides.core.webdriver.ThucydidesWebDriverSupport.getProxiedDriver() : null, "
                + "this.getBaseStepListener().getCurrentTestOutcome().getResult().getAdjective(), "
                + "this.getBaseStepListener().getCurrentTestOutcome().getName(), "
                + "this.storyUnderTest == null ? null : this.storyUnderTest.getName());\n"
                + "    }\n"
                + "}" + ON_ERROR + "\n";
    }

    /**
     * serenity-cucumber's reporters (the plain and the parallel one): the run's start wraps the
     * console streams, a test case's start sends the test run's start with the case's tags, and the
     * hook steps are reported as hook runs.
     */
    static void patchCucumberReporter(CtClass reporter) throws Exception {
        reporter.getDeclaredMethod("handleTestRunStarted").insertBefore(
                "try { " + LISTENER + ".testStoryStarted(); }" + ON_ERROR);
        reporter.getDeclaredMethod("handleTestCaseStarted").insertAfter(
                "try { " + LISTENER + ".emitTestRunStarted($1.getTestCase().getTags()); }" + ON_ERROR);
        reporter.getDeclaredMethod("handleTestStepStarted").insertBefore(
                "try { " + HOOK_LISTENER + ".hookStarted($1); }" + ON_ERROR);
        reporter.getDeclaredMethod("handleTestStepFinished").insertBefore(
                "try { " + HOOK_LISTENER + ".hookFinished($1); }" + ON_ERROR);
    }

    /**
     * Before Serenity quits a driver it opened: the session is named after the current test and
     * marked with its result, or, with no test current, its session id is kept for marking later.
     */
    static void patchWebDriverFacade(CtClass facade) throws Exception {
        facade.getDeclaredMethod("quit").insertBefore(
                "try {\n"
                + "    if(this.proxiedWebDriver != null) {\n"
                + "        " + LISTENER + ".markSessionContext("
                + "net.thucydides.core.steps.StepEventBus.getParallelEventBus().getBaseStepListener().getCurrentTestOutcome().getName(), "
                + "net.thucydides.core.steps.StepEventBus.getParallelEventBus().getBaseStepListener().getCurrentTestOutcome().getStoryTitle(), "
                + "net.thucydides.core.steps.StepEventBus.getParallelEventBus().getBaseStepListener().getCurrentTestOutcome().getResult().getAdjective(), "
                + "net.thucydides.core.steps.StepEventBus.getParallelEventBus().getBaseStepListener().getCurrentTestOutcome().getErrorMessage(), "
                + "this.proxiedWebDriver);\n"
                + "    }\n"
                + "}" + ON_ERROR);
    }

    private static void insert(CtMethod method, boolean before, String source) {
        try {
            if (before) {
                method.insertBefore(source);
            } else {
                method.insertAfter(source);
            }
        } catch (CannotCompileException e) {
            LOGGER.debug("Serenity {}{} left as it is: {}", method.getName(), method.getSignature(), e.getMessage());
        }
    }

    private static boolean hasTimeParameter(CtMethod method) throws Exception {
        return !timeParameter(method).equals("null");
    }

    /** The method's ZonedDateTime parameter as Javassist names it ("$2"), else "null". */
    private static String timeParameter(CtMethod method) throws Exception {
        CtClass[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i].getName().equals("java.time.ZonedDateTime")) {
                return "$" + (i + 1);
            }
        }
        return "null";
    }

    private static boolean handsOverToOverload(CtMethod method) throws CannotCompileException {
        boolean[] found = {false};
        method.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall call) {
                if (call.getMethodName().equals(method.getName()) && call.getClassName().equals(method.getDeclaringClass().getName())) {
                    found[0] = true;
                }
            }
        });
        return found[0];
    }
}
