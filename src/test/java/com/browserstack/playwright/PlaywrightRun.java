package com.browserstack.playwright;

import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.UtilityMethods;
import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * A user's Playwright run, started by PlaywrightIT in a child JVM with the agent: two tests connect to
 * the hub (args[0]) with their own caps, each made current the way the listeners do it; the second
 * records a failure before its page closes. A second Playwright instance starts a second driver process.
 */
public class PlaywrightRun {
    public static void main(String[] args) {
        Map<String, String> env = Collections.singletonMap("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD", "1");
        String endpoint = args[0] + "?caps=" + URLEncoder.encode("{\"name\":\"own name\",\"browser\":\"webkit\"}", StandardCharsets.UTF_8);
        // The hub stand-in launches the browser with the options the client sends.
        BrowserType.ConnectOptions options = new BrowserType.ConnectOptions().setHeaders(Collections.singletonMap("x-playwright-launch-options",
                "{\"executablePath\":\"/usr/bin/chromium\",\"args\":[\"--no-sandbox\",\"--disable-gpu\",\"--disable-background-networking\","
                        + "\"--disable-component-update\",\"--disable-sync\"]}"));
        try (Playwright playwright = Playwright.create(new Playwright.CreateOptions().setEnv(env))) {
            for (String test : new String[] {"test-passing", "test-failing"}) {
                CurrentTestMap.addToCurrentTestMap(UtilityMethods.getCurrentThreadId(), test);
                Browser browser = playwright.chromium().connect(endpoint, options);
                Page page = browser.newPage();
                page.setContent("<title>" + test + "</title>");
                if (test.equals("test-failing")) {
                    PlaywrightUtils.markCurrentSessionFailed("expected title ok but was " + page.title());
                }
                page.close();
                browser.close();
            }
        }
        Playwright.create(new Playwright.CreateOptions().setEnv(env)).close();
        System.out.println("run complete");
    }
}
