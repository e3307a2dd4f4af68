package com.browserstack;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.cucumberListeners.CucumberJunit6Hooks;
import com.browserstack.espresso.Cucumber4Hooks;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.playwright.PlaywrightHooks;
import com.browserstack.serenityListeners.SerenityHooks;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.RequestUtils;
import com.browserstack.utils.TestOrchestrationUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Paths;
import java.security.ProtectionDomain;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

/**
 * The SDK's start, as {@code -javaagent}: loads the config and, when the SDK is enabled, launches the
 * reporting build (when reporting is on), installs the one transformer that hooks the host
 * libraries, and at JVM exit sends the events left and stops the build.
 */
public class BrowserStackJavaAgent {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(BrowserStackJavaAgent.class);

    /** One host hook: patches the host class it is registered for. */
    @FunctionalInterface
    public interface ClassPatch {
        void patch(CtClass hostClass) throws Exception;
    }

    /**
     * The host hooks, by the host class's name ("org.example.Host"); the transformer applies the
     * entry of each class as it loads. Each hook is one entry here.
     */
    static final Map<String, ClassPatch> HOOKS = new LinkedHashMap<>();

    static {
        PlaywrightHooks.addTo(HOOKS);
        SerenityHooks.addTo(HOOKS);
        // Selenium: a started session is kept for its thread; before it quits, it is processed and marked.
        HOOKS.put("org.openqa.selenium.remote.RemoteWebDriver", host -> {
            host.getDeclaredMethod("startSession").insertAfter("com.browserstack.utils.BrowserStackDriverMap.addDriver(this);");
            host.getDeclaredMethod("quit").insertBefore("com.browserstack.utils.BrowserStackDriverMap.beforeDriverQuit(this);");
        });
        HOOKS.put(Cucumber4Hooks.FEATURE_CLASS, Cucumber4Hooks::patchFeature);
        HOOKS.put(Cucumber4Hooks.EVENT_BUS_CLASS, Cucumber4Hooks::patchEventBus);
        CucumberJunit6Hooks.addTo(HOOKS);
    }

    public static void premain(String args, Instrumentation instrumentation) {
        try {
            if ("false".equalsIgnoreCase(UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_SDK_ENABLED"))) {
                return;
            }
            UtilityMethods.setBrowserstackEnabled(true);
            PerformanceTester.mark(Events.SDK_PRE_TEST + ":start");
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (config.isTestOpsSession()) {
                launchBuild(config);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(BrowserStackJavaAgent::endRun, "sdk-run-end"));
            instrumentation.addTransformer(new HookTransformer(), true);
            SdkCLI.startIfNeeded();
        } catch (Throwable t) {
            // The user's run goes on without the SDK.
            logger.error("The SDK could not start: {}", UtilityMethods.getStackTraceAsString(t));
        }
    }

    /** Starts reporting from code patched in at build time, in a run the agent did not start. */
    public static void startReporting() {
        UtilityMethods.setBrowserstackEnabled(true);
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        if (config.isTestOpsSession()) {
            launchBuild(config);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(BrowserStackJavaAgent::endRun, "sdk-run-end"));
    }

    private static void launchBuild(BrowserStackConfig config) {
        try {
            JSONObject response = RequestUtils.launch(launchRequest(config), config);
            Config.getInstance().setFromLaunchResponse(response);
            if (Config.getInstance().isBuildAndAuthPresent()) {
                logger.info("Reporting build launched: {}", Config.getInstance().getBuildHashedId());
            } else {
                logger.error("The reporting build launch gave no build id and token; nothing is reported");
            }
        } catch (Throwable t) {
            logger.error("The reporting build could not be launched, nothing is reported: {}", t.getMessage());
        }
    }

    private static JSONObject launchRequest(BrowserStackConfig config) {
        JSONObject request = new JSONObject();
        String buildName = config.getBuildName();
        if (UtilityMethods.isNullOrEmpty(buildName)) {
            // Unnamed builds are named after the project folder.
            buildName = Paths.get(System.getProperty("user.dir")).getFileName().toString();
        }
        request.put("name", buildName);
        request.put("project_name", config.getProjectName());
        request.put("build_identifier", config.getBuildIdentifier());
        request.put("started_at", Instant.now().toString());

        JSONObject hostInfo = new JSONObject();
        hostInfo.put("os", System.getProperty("os.name"));
        hostInfo.put("os_version", System.getProperty("os.version"));
        hostInfo.put("arch", System.getProperty("os.arch"));
        hostInfo.put("java_version", System.getProperty("java.version"));
        request.put("host_info", hostInfo);

        JSONObject frameworkDetails = new JSONObject();
        frameworkDetails.put("framework", config.getFramework());
        frameworkDetails.put("framework_versions", new JSONObject(config.getFrameworkVersionMap()));
        frameworkDetails.put("sdk", config.getBrowserstackSDK());
        frameworkDetails.put("language", "java");
        request.put("framework_details", frameworkDetails);
        request.put("product_map", new JSONObject(TestHubUtils.getProductMap()));
        return request;
    }

    /** At JVM exit: the events still waiting are sent, then the build is stopped. */
    private static void endRun() {
        if (!Config.getInstance().isBuildAndAuthPresent()) {
            return;
        }
        try {
            Listener.getInstance().shutdown();
            JSONObject stop = new JSONObject();
            stop.put("finished_at", Instant.now().toString());
            stop.put("test_orchestration", TestOrchestrationUtils.getInstance().getInstrumentationData(null));
            RequestUtils.stop(stop);
        } catch (Throwable t) {
            logger.error("The reporting build could not be stopped: {}", t.getMessage());
        }
    }

    /** Applies the hook registered for a class, if any, as the class loads. */
    static final class HookTransformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                ProtectionDomain protectionDomain, byte[] classfileBuffer) {
            ClassPatch patch = className == null ? null : HOOKS.get(className.replace('/', '.'));
            if (patch == null) {
                return null;
            }
            try {
                ClassPool pool = new ClassPool(true);
                // The host's own loader resolves the host's types; the agent's resolves the SDK's.
                if (loader != null) {
                    pool.appendClassPath(new LoaderClassPath(loader));
                }
                pool.appendClassPath(new LoaderClassPath(BrowserStackJavaAgent.class.getClassLoader()));
                CtClass hostClass = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
                patch.patch(hostClass);
                byte[] patched = hostClass.toBytecode();
                hostClass.detach();
                logger.debug("Hooked {}", className);
                return patched;
            } catch (Throwable t) {
                // The class loads unchanged.
                logger.error("Could not hook {}: {}", className, UtilityMethods.getStackTraceAsString(t));
                return null;
            }
        }
    }
}
