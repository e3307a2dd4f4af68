package com.browserstack.v2.utils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Watches one folder for files that appear in it after {@link #start()}. The folder is polled at the
 * given interval while running, and looked at again whenever the new files are asked for; each new
 * file is reported once.
 */
public class FolderMonitor {
    private final File folder;
    private final long pollIntervalMs;
    private final Set<Path> known = new HashSet<>();
    private final Set<Path> unreported = new LinkedHashSet<>();
    private ScheduledExecutorService poller;

    public FolderMonitor(String folder, long pollIntervalMs) {
        this.folder = new File(folder);
        this.pollIntervalMs = pollIntervalMs;
    }

    /**
     * Files present now count as old; polling starts.
     */
    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        known.clear();
        unreported.clear();
        known.addAll(currentFiles());
        poller = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "folder-monitor-" + folder.getName());
            thread.setDaemon(true);
            return thread;
        });
        poller.scheduleWithFixedDelay(this::scan, pollIntervalMs, pollIntervalMs, TimeUnit.MILLISECONDS);
    }

    public synchronized boolean isRunning() {
        return poller != null && !poller.isShutdown();
    }

    /**
     * The files that appeared since start and were not reported by an earlier call.
     */
    public synchronized List<Path> getNewFilesSinceStart() {
        scan();
        List<Path> files = new ArrayList<>(unreported);
        unreported.clear();
        return files;
    }

    public synchronized void stop() {
        if (poller != null) {
            poller.shutdownNow();
        }
    }

    /**
     * Stops the monitor if there is one; never throws.
     */
    public static void stopQuietly(FolderMonitor monitor) {
        try {
            if (monitor != null) {
                monitor.stop();
            }
        } catch (Throwable ignored) {
            // stopping is best effort
        }
    }

    private synchronized void scan() {
        for (Path file : currentFiles()) {
            if (known.add(file)) {
                unreported.add(file);
            }
        }
    }

    private List<Path> currentFiles() {
        List<Path> files = new ArrayList<>();
        File[] entries = folder.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isFile()) {
                    files.add(entry.toPath());
                }
            }
        }
        return files;
    }
}
