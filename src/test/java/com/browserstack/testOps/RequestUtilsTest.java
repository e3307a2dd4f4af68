/*
 * Tests RequestUtils.withProxySettings and requestToTestOps against a loopback HttpServer that
 * each test starts through serve, which records every request's target and Proxy-Authorization
 * header in seen. A test builds a settings map with proxy(), sends one GET through get() and
 * compares the status and the seen list. An absolute target in seen means the server was used as a
 * proxy; a bare path means it was reached directly. tearDown stops the server and clears the two
 * system properties the tests set, so every test must call serve first, or server is still null
 * when tearDown runs.
 */
package com.browserstack.testOps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONArray;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** RequestUtils' proxy rules and its handling of answers outside 2xx. */
class RequestUtilsTest {
    /** What the server saw: per request, "<request target> auth=<Proxy-Authorization>". */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    /** A loopback server that answers every request with the status; as a proxy it sees absolute targets. */
    private String serve(int status) throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestURI() + " auth=" + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
        System.clearProperty("http.nonProxyHosts");
        System.clearProperty("browserstack.remoteHost");
    }

    /**
     * A null hostPort leaves out proxyHost and proxyPort, so the client falls back to the JVM's
     * ProxySelector, which aProxyTheJvmChoseGetsNoCredentials relies on; the port is stored as a
     * String, not a number.
     */
    private static HashMap<String, Object> proxy(String hostPort, boolean withCredentials) {
        HashMap<String, Object> settings = new HashMap<>();
        if (hostPort != null) {
            settings.put("proxyHost", hostPort.split(":")[0]);
            settings.put("proxyPort", hostPort.split(":")[1]);
        }
        if (withCredentials) {
            settings.put("proxyUser", "proxy-user");
            settings.put("proxyPassword", "proxy-pass");
        }
        return settings;
    }

    private static int get(HashMap<String, Object> settings, String url) throws IOException {
        // A new client per call, so proxy settings never carry over between requests.
        OkHttpClient client = RequestUtils.withProxySettings(new OkHttpClient.Builder(), settings).build();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.code();
        }
    }

    @Test
    void theConfiguredProxyCarriesTheRequestAndGetsCredentialsOnlyOnce() throws IOException {
        // The 407 makes the client try proxy authentication.
        String proxy = serve(407);
        assertEquals(407, get(proxy(proxy, true), "http://reporting.invalid/api"));
        // The first attempt goes without credentials, and after the 407 one retry carries Basic
        // credentials from the settings; the second 407 is returned as is, so no third request
        // arrives.
        assertEquals(List.of("http://reporting.invalid/api auth=null",
                "http://reporting.invalid/api auth=Basic cHJveHktdXNlcjpwcm94eS1wYXNz"), seen);
    }

    @Test
    void aProxyTheJvmChoseGetsNoCredentials() throws IOException {
        String proxy = serve(407);
        // Kept so the finally block can restore it; otherwise the selector would stay installed
        // for every later test in the JVM.
        ProxySelector jvmDefault = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI is sent to the loopback server, which therefore acts as the proxy.
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getAddress().getPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            assertEquals(407, get(proxy(null, true), "http://reporting.invalid/api"));
        } finally {
            ProxySelector.setDefault(jvmDefault);
        }
        // Exactly one request without credentials: the user and password from the settings go only
        // to a configured proxy, not to one the JVM chose.
        assertEquals(List.of("http://reporting.invalid/api auth=null"), seen);
    }

    @Test
    void anExcludedHostIsReachedDirectly() throws IOException {
        String target = serve(204);
        System.setProperty("http.nonProxyHosts", "127.0.0.1");
        // The configured proxy port is closed: only a direct connection reaches the target.
        assertEquals(204, get(proxy("127.0.0.1:1", false), "http://" + target + "/api"));
        // A bare path rather than an absolute URL shows the server was reached as the target, not
        // as a proxy.
        assertEquals(List.of("/api auth=null"), seen);
    }

    @Test
    void anAnswerOutside2xxBecomesARequestException() throws IOException {
        // requestToTestOps builds its URL on this host, so the batch request reaches the server,
        // which answers 500.
        System.setProperty("browserstack.remoteHost", "http://" + serve(500));
        assertThrows(RequestException.class,
                () -> RequestUtils.requestToTestOps("POST", "Batch", "api/v1/batch", new JSONArray(), "Bearer token"));
        // The endpoint is appended to the remote host as /api/v1/batch, and no proxy credentials
        // are sent.
        assertEquals(List.of("/api/v1/batch auth=null"), seen);
    }
}
