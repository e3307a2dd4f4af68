/*
 * Unit checks of PlaywrightUtils: mergeCaps leaving endpoints unchanged, buildPlatformDetailsMap
 * combining a hub message with the endpoint stored by setWsUrl, and the session helpers reading a
 * session JSON.
 */
package com.browserstack.playwright;

import static org.junit.jupiter.api.Assertions.assertEquals;

import browserstack.shaded.org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PlaywrightUtilsTest {

    @Test
    void capsAreMergedOnlyIntoHubEndpointsThatCarryCaps() {
        // A local address with caps and a hub address without caps must both come back unchanged.
        String local = "ws://127.0.0.1:3000/playwright?caps=%7B%7D";
        String noCaps = "wss://cdp.browserstack.com/playwright";
        assertEquals(local, PlaywrightUtils.mergeCaps(local));
        assertEquals(noCaps, PlaywrightUtils.mergeCaps(noCaps));
    }

    @Test
    void platformDetailsComeFromTheHubParamsWithTheBrowserOfTheEndpointCaps() {
        // Must run before buildPlatformDetailsMap, which takes the browser name from these caps.
        PlaywrightUtils.setWsUrl("wss://cdp.browserstack.com/playwright?caps="
                + URLEncoder.encode("{\"browser\":\"chrome\",\"browser_version\":\"120\"}", StandardCharsets.UTF_8));
        String message = "{\"type\":\"Browser\",\"guid\":\"b1\",\"initializer\":{\"version\":\"150.0\",\"name\":\"chromium\"},"
                + "\"bsParams\":{\"sessionId\":\"s1\",\"browserName\":\"chromium\",\"platformDetails\":{\"platformName\":\"Linux\",\"platformVersion\":\"6.1\"}}}";
        // browserName is chrome from the endpoint caps, not chromium from bsParams. browserVersion
        // is the initializer's 150.0, not the caps' 120. The session id and platform come from
        // bsParams.
        Map<String, String> expected = new HashMap<>();
        expected.put("sessionId", "s1");
        expected.put("browserName", "chrome");
        expected.put("platformName", "Linux");
        expected.put("platformVersion", "6.1");
        expected.put("browserVersion", "150.0");
        assertEquals(expected, PlaywrightUtils.buildPlatformDetailsMap(message));
    }

    @Test
    void sessionDetailsPreferTheNestedAutomationSession() {
        // automation_session is a JSON string inside the JSON, so its quotes are escaped twice.
        JSONObject details = new JSONObject("{\"name\":\"top\",\"os\":\"Linux\",\"automation_session\":"
                + "\"{\\\"hashed_id\\\":\\\"abc\\\",\\\"os\\\":\\\"Windows\\\",\\\"browser\\\":\\\"chrome\\\",\\\"browser_version\\\":\\\"null\\\"}\"}");
        assertEquals("abc", PlaywrightUtils.sessionIdFrom(details));
        assertEquals("top", PlaywrightUtils.sessionNameFrom(details));
        // The nested browser_version holds the text null and is left out. That leaves browser and
        // os from the nested session, where Windows wins over the top-level Linux.
        assertEquals(new JSONObject("{\"browser\":\"chrome\",\"os\":\"Windows\"}").toMap(), PlaywrightUtils.sessionPlatformFrom(details).toMap());
    }
}
