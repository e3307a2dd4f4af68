package com.browserstack.espresso;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.JavaProperties;
import com.browserstack.utils.UtilityMethods;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javassist.CtClass;
import javassist.CtMethod;

/**
 * Puts PatchUtils' patch strings into Cucumber 4 as its classes load, where a device build compiles
 * them in. The values a device build writes into the patches (framework, project directory, class
 * files, version control, feature files) are worked out here from the project directory.
 */
public final class Cucumber4Hooks {
    /** Reads a feature: its sendTestSourceRead starts the feature. */
    public static final String FEATURE_CLASS = "cucumber.runtime.model.CucumberFeature";
    /** Every event of the run goes through its send(Event event). */
    public static final String EVENT_BUS_CLASS = "cucumber.runner.AbstractEventBus";

    static final String FRAMEWORK = "Espresso-Cucumber-Junit4";
    private static final List<String> SKIPPED_FOLDERS = Arrays.asList("target", "build", "node_modules");

    private Cucumber4Hooks() {
    }

    public static void patchFeature(CtClass feature) throws Exception {
        String projectDirectory = System.getProperty("user.dir");
        JSONArray featureFiles = new JSONArray();
        featureFiles.addAll(projectFiles(projectDirectory, ".feature").values());
        feature.getDeclaredMethod("sendTestSourceRead").insertBefore("{ try {\n"
                + PatchUtils.getFeatureStartedPatch()
                + "data.put(\"featureFiles\", \"" + javaLiteral(featureFiles.toJSONString()) + "\");\n"
                + "com.browserstack.espresso.CucumberListener.featureStarted(data);\n"
                + "} catch (Throwable e) { com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); } }");
    }

    /**
     * The suite start runs on TestRunStarted. With --threads each runner's own bus passes its events on
     * to the shared bus on the same thread, so only the shared bus reports them.
     */
    public static void patchEventBus(CtClass bus) throws Exception {
        String projectDirectory = System.getProperty("user.dir");
        HashMap<String, String> frameworkInfo = new HashMap<>();
        frameworkInfo.put("frameworkName", FRAMEWORK);
        frameworkInfo.put("frameworkVersion", Objects.toString(UtilityMethods.getJarVersion(JavaProperties.getClassPath(), "cucumber-core"), ""));
        frameworkInfo.put("sdkVersion", BrowserStackConfig.getInstance().getBrowserstackSDK());
        JSONObject versionControl = new JSONObject();
        versionControl.put("root", UtilityMethods.findGitConfigPath(projectDirectory));
        String suiteStart = PatchUtils.getPatchForSuiteStart(frameworkInfo, "true", javaLiteral(projectDirectory),
                javaLiteral(new JSONObject(projectFiles(projectDirectory, ".java")).toJSONString()),
                javaLiteral(versionControl.toJSONString()));

        CtMethod send = bus.getDeclaredMethod("send", new CtClass[]{bus.getClassPool().get("cucumber.api.event.Event")});
        send.insertBefore("if (!getClass().getName().endsWith(\"$LocalEventBus\")) {\n"
                + "if (event instanceof cucumber.api.event.TestRunStarted) { try {\n" + suiteStart
                + "} catch (Throwable e) { com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); } }\n"
                + PatchUtils.getScenarioStartedPatch()
                + PatchUtils.getPatchForHookStarted()
                + PatchUtils.getStepFinishedPatch()
                + PatchUtils.getPatchForHookFinished()
                + PatchUtils.getScenarioFinishedPatch()
                + "}");
    }

    /**
     * The project's files with that extension, outside hidden and build folders: absolute path by
     * class name (for .java, the path below a "java" folder) or by the path itself.
     */
    static HashMap<String, String> projectFiles(String projectDirectory, String extension) throws IOException {
        HashMap<String, String> files = new HashMap<>();
        Files.walkFileTree(Paths.get(projectDirectory), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                String name = String.valueOf(dir.getFileName());
                boolean skip = !dir.toString().equals(projectDirectory) && (name.startsWith(".") || SKIPPED_FOLDERS.contains(name));
                return skip ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                String path = file.toAbsolutePath().toString();
                if (path.endsWith(extension)) {
                    files.put(".java".equals(extension) ? className(projectDirectory, path) : path, path);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException e) {
                return FileVisitResult.CONTINUE;
            }
        });
        return files;
    }

    /** The class a source file holds: its path below the last "java" folder, else below the project. */
    private static String className(String projectDirectory, String path) {
        String relative = Paths.get(projectDirectory).toAbsolutePath().relativize(Paths.get(path)).toString();
        List<String> parts = Arrays.asList(relative.substring(0, relative.length() - ".java".length())
                .split(UtilityMethods.getFileSeparatorRegex()));
        return String.join(".", parts.subList(parts.lastIndexOf("java") + 1, parts.size()));
    }

    /** The text as it must be written between double quotes in Java source. */
    static String javaLiteral(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
