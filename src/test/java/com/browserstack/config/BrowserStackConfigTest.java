/*
 * Checks that BrowserStackConfig.getInstance() finds browserstack.yml in two ways: by walking up
 * from a working directory two levels below the file, or through the path given by
 * -Dbrowserstack.config. Each case runs this class's main in a child JVM and compares one
 * "|"-joined line of the values read. The env variable and system property the YAML names are set
 * only in that child.
 */
package com.browserstack.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads browserstack.yml through BrowserStackConfig.getInstance() in a fresh JVM, as a run does.
 */
class BrowserStackConfigTest {
    /**
     * The placeholders are filled by the child's SOME_ENV variable and some.prop property.
     * EXPECTED reads maxRetries 9 back as 5 and the abort option as false, with maxFailures 0.
     */
    private static final String YML = String.join("\n",
            "userName: ${SOME_ENV}",
            "accessKey: ${some.prop}",
            "platforms:",
            "  - os: Windows",
            "    osVersion: 11",
            "    browserName: chrome",
            "    browserVersion: latest",
            "    resolution: 1920x1080",
            "testOrchestrationOptions:",
            "  retryTestsOnFailure:",
            "    enabled: true",
            "    maxRetries: 9",
            "  abortBuildOnFailure:",
            "    enabled: true",
            "    maxFailures: 0",
            "");

    /** Prints what the config read, one value a line. */
    public static void main(String[] args) {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        Platform platform = config.getPlatforms().get(0);
        TestOrchestrationOptions options = config.getTestOrchestrationOptions();
        // Joined with "|" so that run() can pick this line out of any other output of the child.
        System.out.println(String.join("|", config.getUserName(), config.getAccessKey(), platform.getOs(),
                platform.getOsVersion(), platform.getBrowser(), platform.getBrowserVersion(),
                String.valueOf(platform.getCapabilities()), String.valueOf(options.retryTestsOnFailureEnabled()),
                String.valueOf(options.getMaxRetries()), String.valueOf(options.abortBuildOnFailureEnabled())));
    }

    /**
     * Starts main in a JVM with this test's class path in workDir, and returns the first output
     * line holding "|". With no such line it returns the whole output, so a failed load shows up
     * in the assertion message.
     */
    private static String run(File workDir, String... jvmArgs) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dsome.prop=key-from-prop"));
        command.addAll(Arrays.asList(jvmArgs));
        command.add(BrowserStackConfigTest.class.getName());
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true);
        // Set only in the child's environment, so ${SOME_ENV} can be resolved only if the loader
        // reads the environment.
        builder.environment().put("SOME_ENV", "user-from-env");
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // No timeout and no exit code check; the outcome is judged from the printed line alone.
        process.waitFor();
        return output.lines().filter(line -> line.contains("|")).findFirst().orElse(output);
    }

    /**
     * resolution, which has no getter of its own, comes back in the capabilities map.
     */
    private static final String EXPECTED =
            "user-from-env|key-from-prop|Windows|11|chrome|latest|{resolution=1920x1080}|true|5|false";

    @Test
    void findsTheFileByWalkingUpFromTheWorkingDirectory(@TempDir Path project) throws Exception {
        Files.writeString(project.resolve("browserstack.yml"), YML);
        // The child runs from project/module/sub, which has no YAML, so the file is found only by
        // going up two directories.
        Path module = Files.createDirectories(project.resolve("module/sub"));
        assertEquals(EXPECTED, run(module.toFile()));
    }

    @Test
    void takesTheFileNamedOnTheCommandLine(@TempDir Path dir) throws Exception {
        Path yml = dir.resolve("custom.yml");
        Files.writeString(yml, YML);
        Path elsewhere = Files.createDirectories(dir.resolve("elsewhere"));
        // The working directory holds no YAML and the file is not named browserstack.yml, so only
        // the property can lead to it.
        assertEquals(EXPECTED, run(elsewhere.toFile(), "-Dbrowserstack.config=" + yml));
    }
}
