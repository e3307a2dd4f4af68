package com.browserstack.v2.framework;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.PlaywrightInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The automation tool (Playwright) run in CLI mode. Its lifecycle arrives at {@link #trackEvent}:
 * each browser launch or connect (CREATE PRE) starts a new instance tracked for the thread, and the
 * observers registered for the state and hook run with the event data and that instance. The
 * driver capabilities the CLI worked out are kept per platform index.
 */
public class AutomationFramework {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AutomationFramework.class);

    // Observers are static: every registration adds one.
    private static final Map<String, List<Consumer<Event>>> observers = new ConcurrentHashMap<>();
    private static final ThreadLocal<AutomationFrameworkInstance> trackedInstance = new ThreadLocal<>();

    private final String frameworkName;
    private final String frameworkVersion;
    private final Map<Integer, Object> driverCaps = new ConcurrentHashMap<>();
    private volatile String optimalHubUrl;

    public AutomationFramework(String frameworkName, String frameworkVersion) {
        this.frameworkName = frameworkName;
        this.frameworkVersion = frameworkVersion;
    }

    public static void registerObserver(AutomationFrameworkState state, HookState hookState, Consumer<Event> observer) {
        observers.computeIfAbsent(key(state, hookState), k -> new CopyOnWriteArrayList<>()).add(observer);
    }

    /**
     * The instance the current thread works with, or null before its first launch.
     */
    public static AutomationFrameworkInstance getTrackedInstance() {
        return trackedInstance.get();
    }

    public static Object getState(AutomationFrameworkInstance instance, String key, Object defaultValue) {
        return instance.getData(key, defaultValue);
    }

    public static void setState(AutomationFrameworkInstance instance, String key, Object value) {
        instance.updateData(key, value);
    }

    /**
     * Capabilities of the running platform, or null before driver init answered for it.
     */
    public Object getDriverCaps() {
        return driverCaps.get(UtilityMethods.getRunningPlatformIndex());
    }

    public void setDriverCaps(int platformIndex, Object caps) {
        driverCaps.put(platformIndex, caps);
    }

    public void setOptimalHubUrl(String optimalHubUrl) {
        this.optimalHubUrl = optimalHubUrl;
    }

    /**
     * Tracks one lifecycle callback. CREATE PRE starts a new instance for the thread; an
     * {@code instance} passed in the data becomes the thread's instance. The observers get the data
     * with {@code instance} set to the thread's instance when the data had none. An observer that
     * throws is logged and the others still run.
     */
    public void trackEvent(AutomationFrameworkState state, HookState hookState, Map<String, Object> data) {
        if (AutomationFrameworkState.CREATE.equals(state) && HookState.PRE.equals(hookState)) {
            trackedInstance.set(newInstance());
        }
        if (data != null && data.get("instance") instanceof AutomationFrameworkInstance) {
            trackedInstance.set((AutomationFrameworkInstance) data.get("instance"));
        }
        AutomationFrameworkInstance instance = trackedInstance.get();
        if (instance != null) {
            instance.setCurrentState(state, hookState);
        }
        Event event = new Event();
        if (data != null) {
            data.forEach(event::addData);
        }
        if (event.getData().get("instance") == null) {
            event.addData("instance", instance);
        }
        logger.debug("trackEvent: state={} hookState={} instance={}", state, hookState, instance);
        for (Consumer<Event> observer : observers.getOrDefault(key(state, hookState), List.of())) {
            try {
                observer.accept(event);
            } catch (Throwable e) {
                logger.error("trackEvent: observer failed, state={} hookState={} exception={}",
                        state, hookState, UtilityMethods.getStackTraceAsString(e));
            }
        }
    }

    private AutomationFrameworkInstance newInstance() {
        TrackedContext context = TrackedInstance.createContext(frameworkName + "@" + UUID.randomUUID());
        if ("playwright".equalsIgnoreCase(frameworkName)) {
            return new PlaywrightInstance(context, frameworkName, frameworkVersion);
        }
        logger.debug("newInstance: no instance kind for framework {}", frameworkName);
        return null;
    }

    private static String key(AutomationFrameworkState state, HookState hookState) {
        return state + "." + hookState;
    }

    @Override
    public String toString() {
        return "AutomationFramework{name=" + frameworkName + ", version=" + frameworkVersion
                + ", optimalHubUrl=" + optimalHubUrl + "}";
    }
}
