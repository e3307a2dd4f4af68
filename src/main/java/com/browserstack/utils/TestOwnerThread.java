package com.browserstack.utils;

/**
 * Remembers, for threads started while a test runs, the id of the test's own thread, so per-test
 * state (such as the accessibility context) can be shared with the threads the test starts.
 */
public class TestOwnerThread {
    private static final InheritableThreadLocal<Integer> OWNER_THREAD_ID = new InheritableThreadLocal<>();

    /** Marks the calling thread as the owner of the test it runs; threads it starts inherit its id. */
    public static void setOwnerThread() {
        OWNER_THREAD_ID.set(UtilityMethods.getCurrentThreadId());
    }

    /** The owner's thread id when the calling thread was started by another thread, else null. */
    public static Integer getInheritedOwnerThreadId() {
        Integer owner = OWNER_THREAD_ID.get();
        return owner == null || owner.equals(UtilityMethods.getCurrentThreadId()) ? null : owner;
    }
}
