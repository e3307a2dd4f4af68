package com.browserstack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class of the test classes in a child JVM started with the agent jar (failsafe's
 * {@code agent.jar} property), as a user's run is started. Returns the run's output; a run that
 * does not end with exit code 0 within two minutes fails.
 */
public final class AgentRun {
    private AgentRun() {
    }

    public static String run(File workDir, List<String> jvmArgs, Class<?> main, String... args) throws Exception {
        return run(workDir, jvmArgs, new ArrayList<>(), main, args);
    }

    /** As above, with the jars of the given library classes on the class path too. */
    public static String run(File workDir, List<String> jvmArgs, List<Class<?>> libraries, Class<?> main, String... args) throws Exception {
        List<Class<?>> classes = new ArrayList<>(libraries);
        classes.add(0, main);
        List<String> classPath = new ArrayList<>();
        for (Class<?> library : classes) {
            classPath.add(Paths.get(library.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
        }
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-javaagent:" + System.getProperty("agent.jar"), "-cp", String.join(File.pathSeparator, classPath)));
        command.addAll(jvmArgs);
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true);
        builder.environment().remove("BROWSERSTACK_SDK_ENABLED");
        Process process = builder.start();
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
            process.destroyForcibly();
            throw new AssertionError("The run failed:\n" + new String(output, StandardCharsets.UTF_8));
        }
        return new String(output, StandardCharsets.UTF_8);
    }
}
