/*
 * Patches Serenity's step event bus class with SerenityHooks.patchStepEventBus in javassist's
 * default pool. It then scans every declared method for calls into SerenityEventListener to find
 * which overloads received the patch. The found set must equal the listed overloads exactly, so
 * patching one overload more or one fewer fails the test.
 */
package com.browserstack.serenityListeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.Descriptor;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import org.junit.jupiter.api.Test;

/** Which of Serenity's step event bus overloads take the patches. */
class SerenityHooksTest {

    @Test
    void onlyTheOverloadsDoingTheWorkArePatched() throws Exception {
        // ClassPool.getDefault searches this JVM's class path, so Serenity's bus class must be on
        // the test class path.
        CtClass bus = ClassPool.getDefault().get(SerenityHooks.STEP_EVENT_BUS);
        SerenityHooks.patchStepEventBus(bus);
        Set<String> patched = new TreeSet<>();
        // instrument visits every method call in each body; this editor only records and replaces
        // nothing.
        for (CtMethod method : bus.getDeclaredMethods()) {
            method.instrument(new ExprEditor() {
                @Override
                public void edit(MethodCall call) {
                    if (call.getClassName().equals(SerenityEventListener.class.getName())) {
                        // Descriptor.toString renders the parameter list with qualified names,
                        // such as (java.util.Map,java.lang.String). The regex strips each
                        // qualifier, giving exampleStarted(Map,String).
                        patched.add(method.getName() + Descriptor.toString(method.getSignature()).replaceAll("[\\w$]*\\.", ""));
                    }
                }
            });
        }
        // Left alone: the overloads handing over to another one (stepStarted(desc), testFinished(),
        // stepPending(), ...) but testFailed(cause, time), and testStarted(name, class, ...), whose
        // parameters are named otherwise.
        assertEquals(new TreeSet<>(Arrays.asList(
                "exampleStarted(Map)", "exampleStarted(Map,String)", "exampleStarted(Map,String,ZonedDateTime)", "exampleStarted(Map,ZonedDateTime)",
                "stepFailed(StepFailure)", "stepFailed(StepFailure,List,boolean,ZonedDateTime)", "stepFinished()", "stepFinished(List,ZonedDateTime)",
                "stepIgnored()", "stepPending(String)", "stepStarted(ExecutedStepDescription,boolean,ZonedDateTime)",
                "testFailed(Throwable,ZonedDateTime)", "testFinished(TestOutcome)", "testFinished(boolean,ZonedDateTime)",
                "testStarted(String)", "testStarted(String,String)", "testStarted(String,String,ZonedDateTime)", "testStarted(String,ZonedDateTime)")),
                patched);
    }
}
