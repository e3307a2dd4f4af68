/*
 * Tests that a Context set up on the test's owner thread is shared with a thread it starts.
 * Resetting from that child returns null and leaves the owner's context in place, while resetting
 * on the owner returns its context, and getContext then gives a different one.
 */
package com.browserstack.accessibility;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.utils.TestOwnerThread;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ContextTest {

    @Test
    void threadsStartedByTheTestSeeItsContextAndResetRemovesOnlyTheCallersOwn() throws Exception {
        // Marks this thread as the owner before any context is fetched, which the assertions after
        // the join rely on.
        TestOwnerThread.setOwnerThread();
        Context owner = Context.getContext();
        owner.setShouldScan(true);

        AtomicReference<Context> seen = new AtomicReference<>();
        AtomicReference<Context> reset = new AtomicReference<>();
        Thread child = new Thread(() -> {
            seen.set(Context.getContext());
            reset.set(Context.resetContext());
        });
        child.start();
        child.join();

        assertSame(owner, seen.get());
        // A child thread's reset yields null, so the child has removed nothing.
        assertNull(reset.get());
        // The owner still sees the same object with its scan flag, so the child's reset left it
        // alone.
        assertSame(owner, Context.getContext());
        assertTrue(Context.getContext().shouldScan());

        // Only the owner's own reset returns its context; the next getContext must hand out a new
        // object.
        assertSame(owner, Context.resetContext());
        assertNotSame(owner, Context.getContext());
    }
}
