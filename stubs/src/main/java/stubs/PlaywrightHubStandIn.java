package stubs;

import com.microsoft.playwright.impl.driver.Driver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the remote Playwright hub ({@code wss://<hub>/playwright?caps=...}): Playwright's own
 * {@code run-server}, from the Playwright driver, on 127.0.0.1 at path /playwright. Each connection gets a
 * real browser, launched with the launch options the client sends (header
 * {@code x-playwright-launch-options}, the browser's executablePath included); the preload
 * {@code playwright-hub.js} adds the hub's session details (bsParams) to each Browser the server announces.
 * Keeps the URL of each connection it served.
 *
 * <p>Start: {@code PlaywrightHubStandIn.start()}; or by hand from an extracted Playwright driver:
 * {@code PWTEST_UNDER_TEST=1 DEBUG=pw:server NODE_OPTIONS="--require playwright-hub.js" node package/cli.js
 * run-server --host 127.0.0.1 --port 0 --path /playwright}.
 */
public final class PlaywrightHubStandIn {
    private static final String SERVING = "serving connection: ";
    private static final String LISTENING = "Listening on ";

    private final Process process;
    private final List<String> connections = Collections.synchronizedList(new ArrayList<>());
    private final CompletableFuture<String> url = new CompletableFuture<>();

    private PlaywrightHubStandIn(Process process) {
        this.process = process;
    }

    public static PlaywrightHubStandIn start() throws IOException {
        Path preload = Files.createTempFile("playwright-hub", ".js");
        preload.toFile().deleteOnExit();
        try (InputStream script = PlaywrightHubStandIn.class.getResourceAsStream("playwright-hub.js")) {
            Files.copy(script, preload, StandardCopyOption.REPLACE_EXISTING);
        }
        ProcessBuilder builder = Driver.ensureDriverInstalled(Collections.emptyMap(), false).createProcessBuilder();
        builder.command().addAll(Arrays.asList("run-server", "--host", "127.0.0.1", "--port", "0", "--path", "/playwright"));
        builder.environment().put("NODE_OPTIONS", "--require " + preload);
        builder.environment().put("DEBUG", "pw:server");
        // The server takes a client's executablePath only under this setting.
        builder.environment().put("PWTEST_UNDER_TEST", "1");
        PlaywrightHubStandIn hub = new PlaywrightHubStandIn(builder.redirectErrorStream(true).start());
        Thread reader = new Thread(hub::readOutput, "playwright-hub-output");
        reader.setDaemon(true);
        reader.start();
        try {
            hub.url.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            hub.stop();
            throw new IOException("The Playwright run-server did not start", e);
        }
        return hub;
    }

    private void readOutput() {
        try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = output.readLine()) != null; ) {
                if (line.startsWith(LISTENING)) {
                    url.complete(line.substring(LISTENING.length()).trim());
                } else if (line.contains(SERVING)) {
                    connections.add(line.substring(line.indexOf(SERVING) + SERVING.length()).trim());
                }
            }
        } catch (IOException ignored) {
            // The server stopped.
        }
        url.completeExceptionally(new IOException("The Playwright run-server ended"));
    }

    /** The server's address, ws://127.0.0.1:port/playwright. */
    public String url() {
        return url.join();
    }

    public int port() {
        return URI.create(url()).getPort();
    }

    /** The path and query of each connection served, in order. */
    public List<String> connections() {
        synchronized (connections) {
            return new ArrayList<>(connections);
        }
    }

    public void stop() {
        process.destroy();
    }
}
