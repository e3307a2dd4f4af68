package com.browserstack.utils;

import com.browserstack.config.PlaywrightCurrentPage;
import com.microsoft.playwright.Page;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Playwright page each thread opened last, as its {@link PlaywrightCurrentPage}, keyed by thread id.
 * The agent calls {@link #addPage} after a browser context creates a page.
 */
public class PlaywrightDriverMap {
    private static final Map<Integer, PlaywrightCurrentPage> playwrightPageMap = new ConcurrentHashMap<>();

    public static void addPage(Page page) {
        if (page != null) {
            playwrightPageMap.put(UtilityMethods.getCurrentThreadId(), new PlaywrightCurrentPage(page));
        }
    }

    public static Map<Integer, PlaywrightCurrentPage> getPlaywrightPageMap() {
        return playwrightPageMap;
    }

    /** The current thread's page as a session, or null. */
    public static PlaywrightCurrentPage getCurrentPage() {
        return playwrightPageMap.get(UtilityMethods.getCurrentThreadId());
    }

    /** The current thread's Playwright page, or null. */
    public static Page getCurrentPlaywrightPage() {
        PlaywrightCurrentPage current = getCurrentPage();
        return current == null ? null : current.getPage();
    }
}
