package com.browserstack.v2.framework;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A test framework run in CLI mode. The framework's callbacks arrive at {@link #trackEvent};
 * the implementation keeps one {@link TestFrameworkInstance} per tracked context (a scenario, the
 * static hooks of a thread), binds the one in progress to its thread, keeps its state, and then
 * runs the observers registered for the state and hook.
 */
public abstract class TestFramework {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestFramework.class);

    // Observers are static: every registration adds one, for every framework of the run.
    private static final Map<String, List<Consumer<Event>>> observers = new ConcurrentHashMap<>();

    private final List<String> testFrameworks;
    private final Map<String, String> testFrameworksVersions;
    private final String testArgs;
    private final Map<String, TrackedInstance> instances = new ConcurrentHashMap<>();
    // Keyed by process id followed by thread id.
    private final Map<String, TestFrameworkInstance> threadInstances = new ConcurrentHashMap<>();

    /**
     * The bin session of the CLI at the time the framework was created.
     */
    protected String binSessionId;

    public TestFramework(List<String> testFrameworks, Map<String, String> testFrameworksVersions, String testArgs) {
        this.testFrameworks = testFrameworks;
        this.testFrameworksVersions = testFrameworksVersions;
        this.testArgs = testArgs;
        this.binSessionId = SdkCLI.getInstance().getBinSessionId();
    }

    /**
     * Tracks one callback of the test framework; the arguments are positional and depend on the
     * framework and state.
     */
    public abstract void trackEvent(TestFrameworkState testFrameworkState, HookState hookState, Object... args);

    /**
     * A step described by its text, status and error message, for frameworks whose steps are not
     * framework events.
     */
    public abstract Object newStepData(String stepText, String status, String errorMessage);

    public static void registerObserver(TestFrameworkState testFrameworkState, HookState hookState,
                                        Consumer<Event> observer) {
        observers.computeIfAbsent(key(testFrameworkState, hookState), k -> new CopyOnWriteArrayList<>()).add(observer);
    }

    /**
     * Runs the observers registered for the state and hook, in registration order. An observer
     * that throws is logged and the others still run.
     */
    public void runHooks(TestFrameworkInstance instance, TestFrameworkState testFrameworkState, HookState hookState,
                         Event event) {
        for (Consumer<Event> observer : observers.getOrDefault(key(testFrameworkState, hookState), List.of())) {
            try {
                observer.accept(event);
            } catch (Throwable e) {
                logger.error("runHooks: observer failed, testFrameworkState={} hookState={} instance={} exception={}",
                        testFrameworkState, hookState, instance != null ? instance.ref() : null,
                        UtilityMethods.getStackTraceAsString(e));
            }
        }
    }

    public List<String> getTestFrameworks() {
        return testFrameworks;
    }

    public Map<String, String> getTestFrameworksVersions() {
        return testFrameworksVersions;
    }

    /**
     * Instances by context id.
     */
    public Map<String, TrackedInstance> getInstances() {
        return instances;
    }

    public void setInstance(TrackedContext context, TestFrameworkInstance instance) {
        instances.put(context.getId(), instance);
    }

    /**
     * Binds the instance to the process and thread of its context; it is then the current test
     * instance of that thread.
     */
    public void setInstanceWithThreadId(TrackedContext context, TestFrameworkInstance instance) {
        threadInstances.put(threadKey(context.getProcessId(), context.getThreadId()), instance);
    }

    /**
     * The instance bound to a thread, by process id followed by thread id.
     */
    public TestFrameworkInstance getTrackedInstance(String threadKey) {
        return threadInstances.get(threadKey);
    }

    public TestFrameworkInstance getCurrentTestInstance() {
        return getTrackedInstance(threadKey(UtilityMethods.getCurrentProcessId(), UtilityMethods.getCurrentThreadId()));
    }

    public void updateInstanceState(TestFrameworkInstance instance, TestFrameworkState testFrameworkState,
                                    HookState hookState) {
        instance.setCurrentState(testFrameworkState, hookState);
    }

    public static Object getState(TestFrameworkInstance instance, String key, Object defaultValue) {
        return instance.getData(key, defaultValue);
    }

    public static void setState(TestFrameworkInstance instance, String key, Object value) {
        instance.updateData(key, value);
    }

    public static void setInstanceEntries(TestFrameworkInstance instance, Map<String, Object> entries) {
        entries.forEach(instance::updateData);
    }

    private static String key(TestFrameworkState testFrameworkState, HookState hookState) {
        return testFrameworkState + "." + hookState;
    }

    private static String threadKey(Object processId, Object threadId) {
        return String.valueOf(processId) + threadId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{frameworks=" + testFrameworks + ", versions=" + testFrameworksVersions
                + ", testArgs=" + testArgs + "}";
    }
}
