package com.browserstack.v2;

import browserstack.sdk.v1.SDKGrpc;
import browserstack.sdk.v1.Sdk;
import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.YamlConfigLoader;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.CucumberJunit6Framework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.module.BaseModule;
import com.browserstack.v2.module.PlaywrightModule;

import io.grpc.ManagedChannel;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * CLI mode: the SDK runs a companion CLI process and talks gRPC to it.
 *
 * <p>
 * {@link #start} launches the command named by the setting {@value #CLI_COMMAND_PROPERTY} (system
 * property, else the environment variable {@value #CLI_COMMAND_ENV}) with {@code --port <port>}
 * appended, connects to that port on 127.0.0.1, opens a bin session with the config, and then creates
 * the frameworks and modules of the run. The bin session and the process end at JVM exit. When the
 * setting is unset or anything of that fails, the CLI is not running and nothing else changes.
 * </p>
 */
public class SdkCLI {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(SdkCLI.class);

    public static final String CLI_COMMAND_PROPERTY = "browserstack.cliCommand";
    public static final String CLI_COMMAND_ENV = "BROWSERSTACK_CLI_COMMAND";
    private static final long START_TIMEOUT_MS = 30000;

    private static final SdkCLI instance = new SdkCLI();

    /**
     * The CLI's stub; set while the CLI is running.
     */
    public SDKGrpc.SDKBlockingStub service;

    private volatile boolean running;
    private volatile String binSessionId;
    private volatile TestFramework testFramework;
    private volatile AutomationFramework automationFramework;
    private final List<BaseModule> modules = new ArrayList<>();
    private Process process;
    private ManagedChannel channel;
    private Thread shutdownHook;

    private SdkCLI() {
    }

    public static SdkCLI getInstance() {
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    public String getBinSessionId() {
        return binSessionId;
    }

    /**
     * The test framework of the run, or null when the CLI is not running.
     */
    public TestFramework getTestFramework() {
        return testFramework;
    }

    /**
     * The automation framework of the run, or null when the CLI is not running.
     */
    public AutomationFramework getAutomationFramework() {
        return automationFramework;
    }

    /**
     * Starts CLI mode when the run is Cucumber on JUnit Platform 6 with Playwright (the classpath
     * CucumberJunit6Framework's constructor checks), with that framework and PlaywrightModule.
     * Never throws.
     */
    public static void startIfNeeded() {
        try {
            BrowserStackConfig cfg = BrowserStackConfig.getInstance();
            Map<String, String> versions = cfg.getFrameworkVersionMap();
            if (UtilityMethods.isNullOrEmpty(versions.get("cucumber"))
                    || !"Junit6".equals(cfg.getJunitPlatformRunnerName())
                    || UtilityMethods.isNullOrEmpty(versions.get("playwright"))) {
                logger.debug("CLI mode not started: the run is not Cucumber on JUnit Platform 6 with Playwright ({})",
                        versions);
                return;
            }
            String testArgs = System.getProperty("sun.java.command", "");
            getInstance().start(
                    () -> new CucumberJunit6Framework(Collections.singletonList("Cucumber-Junit6"), versions, testArgs),
                    () -> new AutomationFramework("playwright", versions.get("playwright")),
                    PlaywrightModule::new);
        } catch (Throwable t) {
            logger.error("CLI mode not started: {}", UtilityMethods.getStackTraceAsString(t));
        }
    }

    /**
     * Starts the CLI, opens the bin session, then creates the frameworks and modules.
     *
     * @return whether the CLI is running
     */
    @SafeVarargs
    public final synchronized boolean start(Supplier<? extends TestFramework> testFrameworkFactory,
                                            Supplier<? extends AutomationFramework> automationFrameworkFactory,
                                            Supplier<? extends BaseModule>... moduleFactories) {
        if (running) {
            return true;
        }
        String command = System.getProperty(CLI_COMMAND_PROPERTY, System.getenv(CLI_COMMAND_ENV));
        if (UtilityMethods.isNullOrEmpty(command) || command.trim().isEmpty()) {
            logger.info("CLI mode off: {} / {} is not set", CLI_COMMAND_PROPERTY, CLI_COMMAND_ENV);
            return false;
        }
        try {
            int port = freePort();
            launch(command.trim(), port);
            waitForPort(port);
            channel = NettyChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
            service = SDKGrpc.newBlockingStub(channel);
            Sdk.StartBinSessionResponse response = service.withDeadlineAfter(START_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .startBinSession(startBinSessionRequest());
            if (response.getBinSessionId().isEmpty()) {
                throw new IllegalStateException("the CLI opened no bin session");
            }
            binSessionId = response.getBinSessionId();
            logger.info("CLI started on port {}, bin session {}", port, binSessionId);
            automationFramework = automationFrameworkFactory.get();
            testFramework = testFrameworkFactory.get();
            for (Supplier<? extends BaseModule> moduleFactory : moduleFactories) {
                BaseModule module = moduleFactory.get();
                modules.add(module);
                logger.debug("CLI module registered: {}", module.getModuleName());
            }
            running = true;
            if (shutdownHook == null) {
                shutdownHook = new Thread(this::stop, "sdk-cli-stop");
                Runtime.getRuntime().addShutdownHook(shutdownHook);
            }
        } catch (Throwable t) {
            logger.warn("CLI mode off: the CLI did not start: {}", t.toString());
            logger.debug("CLI start failure: {}", UtilityMethods.getStackTraceAsString(t));
            stop();
        }
        return running;
    }

    /**
     * Ends the bin session and the CLI process; never throws.
     */
    public synchronized void stop() {
        running = false;
        try {
            if (binSessionId != null && service != null) {
                Sdk.StopBinSessionResponse response = service.withDeadlineAfter(10, TimeUnit.SECONDS)
                        .stopBinSession(Sdk.StopBinSessionRequest.newBuilder().setBinSessionId(binSessionId).build());
                logger.debug("CLI bin session {} stopped: {}", binSessionId, response.getSuccess());
            }
        } catch (Throwable t) {
            logger.debug("CLI bin session stop failed: {}", t.toString());
        }
        if (channel != null) {
            channel.shutdownNow();
        }
        if (process != null) {
            process.destroy();
            try {
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
        channel = null;
        process = null;
        service = null;
        binSessionId = null;
        testFramework = null;
        automationFramework = null;
        modules.clear();
    }

    private void launch(String command, int port) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(command.split("\\s+")));
        args.add("--port");
        args.add(String.valueOf(port));
        process = new ProcessBuilder(args).redirectErrorStream(true).start();
        Process started = process;
        // The CLI's output goes to the SDK's log.
        Thread pump = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    logger.info("[cli] {}", line);
                }
            } catch (Exception ignored) {
                // the process ended
            }
        }, "sdk-cli-output");
        pump.setDaemon(true);
        pump.start();
    }

    private void waitForPort(int port) throws Exception {
        long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
                return;
            } catch (Exception notYet) {
                if (!process.isAlive()) {
                    throw new IllegalStateException("the CLI process exited with " + process.exitValue());
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("the CLI did not listen on port " + port);
                }
                Thread.sleep(100);
            }
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * The bin session request: the config file's path, its contents after substitution and the
     * config properties given on the command line.
     */
    private static Sdk.StartBinSessionRequest startBinSessionRequest() throws Exception {
        HashMap<String, String> cliProperties = YamlConfigLoader.getPropertiesFromCLI();
        YamlConfigLoader loader = YamlConfigLoader.getInstance();
        File ymlFile = loader.getBrowserStackYmlFile(cliProperties);
        Map<String, Object> config = new HashMap<>();
        if (ymlFile != null && ymlFile.exists()) {
            loader.convertYamlFileToMap(ymlFile, config);
        }
        ObjectMapper mapper = new ObjectMapper();
        String sdk = BrowserStackConfig.getInstance().getBrowserstackSDK();
        return Sdk.StartBinSessionRequest.newBuilder()
                .setSdkLanguage("java")
                .setSdkVersion(sdk.substring(sdk.indexOf('/') + 1))
                .setPathToConfig(ymlFile != null && ymlFile.exists() ? ymlFile.getAbsolutePath() : "")
                .setCliArgs(ByteString.copyFrom(mapper.writeValueAsBytes(cliProperties)))
                .setConfig(ByteString.copyFrom(mapper.writeValueAsBytes(config)))
                .build();
    }
}
