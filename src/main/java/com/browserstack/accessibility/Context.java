package com.browserstack.accessibility;

import com.browserstack.config.Constants;
import com.browserstack.utils.TestOwnerThread;
import com.browserstack.utils.UtilityMethods;

import java.util.concurrent.ConcurrentHashMap;

public class Context
{
    /**
     * Keyed by thread id; a context is created lazily on first lookup and stays until resetContext
     * removes it.
     */
    private static ConcurrentHashMap<Integer, Context> contexts = new ConcurrentHashMap<>();
    /**
     * Shared by every thread and every context; replacing it takes effect for all of them at once.
     */
    private static AccessibilityConfiguration accessibilityConfiguration = new AccessibilityConfiguration(Constants.DEFAULT_ACCESSIBILITY_POLLING_TIMEOUT);
    private boolean shouldScan = false;
    private boolean a11yScanStarted = false;
    /*To be used for SDK events.*/
    private Boolean scanningActive = null;
    /** Nesting depth of compose actions; non-zero while inside one. */
    private int composeActionDepth = 0;
    /*To be used for Runtime Accessibility Hooks. These track the current hook window state.*/
    /** Non-null while inside a Runtime Accessibility hook window (set by openHookWindow/closeHookWindow). */
    private String hookRunUuid = null;
    /** The hook type of the currently active hook window (e.g. "BEFORE_SCENARIO"). Null when not in a hook window. */
    private String hookType = null;
    /** The hook name of the current hook window. Null when not in a hook window. */
    private String hookName = null;
    /** False when the driver is known to be incompatible with accessibility scanning. Null = unknown/not yet checked. */
    private Boolean driverCompatibleForA11y = null;

    /**
     * A context under the current thread's own id wins over the owner's, so a child thread that
     * already made its own context never sees the owner's state again.
     */
    public static Context getContext() {
        //1st Priority: Check if context exists in this thread or not
        Integer currentThreadId = UtilityMethods.getCurrentThreadId();
        Context context = null;
        //get the context for current thread where it is invoked
        if ((context = contexts.get(currentThreadId)) != null) {
            return context;
        }

        //2nd Priority: Check if inherited thread id exists
        Integer inheritedOwnerThreadId = null;
        // A thread with no context of its own shares the owner thread's context object, so flags
        // set here are visible to the owner.
        if ((inheritedOwnerThreadId = TestOwnerThread.getInheritedOwnerThreadId()) != null) {
            if ((context = contexts.get(inheritedOwnerThreadId)) != null) {
                return context;
            }
        }
        //get the context for current thread id
        return contexts.computeIfAbsent(currentThreadId,id -> new Context());
    }

    /**
     * Removes only the current thread's own entry; a context reached through the inherited owner
     * id stays in place. Returns null when none existed.
     */
    public static Context resetContext() {
        return contexts.remove(UtilityMethods.getCurrentThreadId());
    }

    public static AccessibilityConfiguration getAccessibilityConfiguration() {
        return Context.accessibilityConfiguration;
    }

    public static void setAccessibilityConfiguration(AccessibilityConfiguration accessibilityConfiguration) {
        Context.accessibilityConfiguration = accessibilityConfiguration;
    }

    public boolean shouldScan() {
        return shouldScan;
    }

    public void setShouldScan(boolean shouldScan) {
        this.shouldScan = shouldScan;
    }

    public boolean isA11yScanStarted() {
        return a11yScanStarted;
    }

    public void setA11yScanStarted(boolean a11yScanStarted) {
        this.a11yScanStarted = a11yScanStarted;
    }

    /** Returns true only for the outermost action (depth was 0 before increment); nested calls return false. */
    public boolean enterComposeAction() {
        // Post-increment compares the old depth, so the first call sees 0 and returns true; depth
        // 0 to 1 is true, 1 to 2 is false.
        return composeActionDepth++ == 0;
    }

    /**
     * Clamped at zero so an unmatched exit cannot push the depth negative and make the next enter
     * report a nested call.
     */
    public void exitComposeAction() {
        if (composeActionDepth > 0) {
            composeActionDepth--;
        }
    }

    public int getComposeActionDepth() {
        return composeActionDepth;
    }

    /** Null until resolved for the current scan window. */
    public Boolean getScanningActive() {
        return scanningActive;
    }

    public void setScanningActive(Boolean scanningActive) {
        this.scanningActive = scanningActive;
    }

    /**
     * Clears only the scanning flag; shouldScan, a11yScanStarted and the hook window are left as
     * they are.
     */
    public void resetScanWindow() {
        this.scanningActive = null;
    }

    /*Hook window management.*/

    /**
     * Opens a Runtime Accessibility hook window.
     *
     * @param hookRunUuid The UUID for this hook run
     * @param hookType    The hook type (e.g. "BEFORE_SCENARIO")
     * @param hookName    The hook name
     */
    public void openHookWindow(String hookRunUuid, String hookType, String hookName) {
        this.hookRunUuid = hookRunUuid;
        this.hookType = hookType;
        this.hookName = hookName;
    }

    /**
     * Closes the current Runtime Accessibility hook window.
     */
    public void closeHookWindow() {
        this.hookRunUuid = null;
        this.hookType = null;
        this.hookName = null;
    }

    public String getHookRunUuid() {
        return hookRunUuid;
    }

    public String getHookType() {
        return hookType;
    }

    public String getHookName() {
        return hookName;
    }

    /**
     * Returns true if currently inside a Runtime Accessibility hook window.
     * This is a simple flag check — no I/O, no HTTP calls.
     */
    public boolean isInHookWindow() {
        // An empty UUID counts as outside a hook window, even though openHookWindow stores it as
        // given.
        return !UtilityMethods.isNullOrEmpty(hookRunUuid);
    }

    /**
     * Returns true if currently inside a Before* hook (e.g., BEFORE_SCENARIO, BEFORE_TEST, BEFORE_ALL).
     */
    public boolean isInBeforeHookWindow() {
        return isInHookWindow() && hookType != null && hookType.startsWith("BEFORE_");
    }

    /**
     * Records whether the runtime driver is compatible with accessibility scanning.
     *
     * <p>A value of {@code false} means the driver is known to be incompatible.
     * A value of {@code null} means compatibility is unknown.
     *
     * @param mode true, false or null
     */
    public void setDriverCompatibleForA11y(Boolean mode) {
        this.driverCompatibleForA11y = mode;
    }

    /**
     * Returns true when {@link #setDriverCompatibleForA11y} has been called with
     * {@code false}, meaning the current driver has been confirmed incompatible
     * with accessibility scanning.
     *
     * <p>Returns false both when compatibility is true and when it is null
     * (not yet checked).
     */
    public boolean isDriverRejectedForA11y() {
        // Boolean comparison keeps null as "not rejected" and avoids unboxing a null.
        return driverCompatibleForA11y != null && !driverCompatibleForA11y;
    }
}
