package com.browserstack.testOps;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Collects the run's events and sends them in batches: when {@link #BATCH_SIZE} are waiting, every
 * {@link #BATCH_INTERVAL_MS} otherwise, and all that are left at {@link #shutdown()}. Events are
 * dropped while no build was launched (no build id and token), so a failed launch sends nothing.
 */
public class Listener implements ServiceInterface {
    static final int BATCH_SIZE = 100;
    static final long BATCH_INTERVAL_MS = 2000;

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(Listener.class);
    private static final Listener instance = new Listener();

    private final ConcurrentLinkedQueue<JSONObject> pending = new ConcurrentLinkedQueue<>();
    // One sender thread keeps batches and screenshot uploads in the order they were handed over.
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "reporting-sender");
        thread.setDaemon(true);
        return thread;
    });

    private Listener() {
        sender.scheduleWithFixedDelay(this::sendPending, BATCH_INTERVAL_MS, BATCH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public static Listener getInstance() {
        return instance;
    }

    @Override
    public void testStarted(TestData testData) {
        add(event("TestRunStarted", "test_run", testData.toJson()));
    }

    @Override
    public void testFinished(TestData testData) {
        add(event("TestRunFinished", "test_run", testData.toJson()));
    }

    @Override
    public void testStarted(JSONObject event) {
        add(event);
    }

    @Override
    public void testFinished(JSONObject event) {
        add(event);
    }

    @Override
    public void hookStarted(HookData hookData) {
        add(event("HookRunStarted", "hook_run", hookData.toJson()));
    }

    @Override
    public void hookFinished(HookData hookData) {
        add(event("HookRunFinished", "hook_run", hookData.toJson()));
    }

    @Override
    public void logCreated(JSONObject event) {
        add(event);
    }

    @Override
    public void cbtSessionCreated(JSONObject event) {
        add(event);
    }

    @Override
    public void onScreenshot(JSONArray screenshots) {
        if (!Config.getInstance().isBuildAndAuthPresent() || screenshots == null || screenshots.isEmpty()) {
            return;
        }
        try {
            sender.execute(() -> {
                try {
                    RequestUtils.screenshots(screenshots);
                } catch (Throwable e) {
                    LogReportingAPI.observabilityDebug("Sending screenshots failed: " + ObservabilityUtilityMethods.getStackTraceAsString(e), false, true);
                }
            });
        } catch (Throwable e) {
            // The sender is shut down: the run is ending and the screenshot is dropped.
            logger.debug("Screenshot dropped after shutdown: {}", e.toString());
        }
    }

    private static JSONObject event(String eventType, String key, JSONObject body) {
        JSONObject event = new JSONObject();
        event.put("event_type", eventType);
        event.put(key, body);
        return event;
    }

    private void add(JSONObject event) {
        if (event == null || !Config.getInstance().isBuildAndAuthPresent()) {
            logger.debug("No reporting build, event not sent: {}", event == null ? null : event.get("event_type"));
            return;
        }
        pending.add(event);
        if (pending.size() >= BATCH_SIZE) {
            try {
                sender.execute(this::sendPending);
            } catch (Throwable e) {
                // After shutdown the caller's thread sends it.
                sendPending();
            }
        }
    }

    /** Sends everything waiting now, on the calling thread, and returns when it is sent. */
    public synchronized void sendPending() {
        while (!pending.isEmpty()) {
            JSONArray batch = new JSONArray();
            JSONObject event;
            while (batch.size() < BATCH_SIZE && (event = pending.poll()) != null) {
                batch.add(event);
            }
            try {
                RequestUtils.events(batch);
            } catch (Throwable e) {
                // A failed batch is not retried; the next batches still go out.
                LogReportingAPI.observabilityDebug("Sending a batch of " + batch.size() + " events failed: " + ObservabilityUtilityMethods.getStackTraceAsString(e), false, true);
            }
        }
    }

    /** Ends the batching at the run's end: waits for queued uploads, then sends what is left. */
    public void shutdown() {
        sender.shutdown();
        try {
            sender.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        sendPending();
    }
}
