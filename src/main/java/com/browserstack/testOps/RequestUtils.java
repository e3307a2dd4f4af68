/*
 * Sends JSON payloads to a remote collector service over shared, pooled HTTP clients and turns the
 * replies into strings or JSON objects. The public entry points (launch, stop, events, screenshots
 * and the orchestration calls) pick an endpoint path, an event label and an Authorization header.
 * They then go through requestToTestOps or requestToTestOrchestration and finally makeRequest,
 * which builds and executes the call. Three static clients are built once at class load; each
 * applies the agent proxy settings, the same timeouts, a sized connection pool and an optional
 * custom SSL context. Failures surface as RequestException, except where a caller catches them and
 * returns null.
 */
package com.browserstack.testOps;

import browserstack.shaded.okhttp3.Call;
import browserstack.shaded.okhttp3.ConnectionPool;
import browserstack.shaded.okhttp3.Credentials;
import browserstack.shaded.okhttp3.Dispatcher;
import browserstack.shaded.okhttp3.MediaType;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.RequestBody;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.okhttp3.Route;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONAware;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.HttpRequestUtils;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.SslContextFactory;
import com.browserstack.utils.UtilityMethods;

import lombok.SneakyThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

public class RequestUtils {

    /**
     * Static initializers run top to bottom, so these three clients are built while config and
     * logger are still null; getHttpKeepAliveClient and whatever it calls during construction must
     * not touch either field.
     */
    private static final OkHttpClient orchestrationClient = RequestUtils.getHttpKeepAliveClient();
    private static final OkHttpClient testOpsClient = RequestUtils.getHttpKeepAliveClient();
    private static final OkHttpClient screenshotClient = RequestUtils.getHttpKeepAliveClient();
    private static final Config config = Config.getInstance();
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(RequestUtils.class);

    /**
     * Authenticates with basic credentials built from the user name and access key, whereas the
     * other calls send a bearer token and build id read from Config.
     */
    public static JSONObject launch(JSONObject reqObject, BrowserStackConfig browserstackConfig) {
        logger.debug("[ TESTHUB ] Processing Request Kind launchTestSession");
        return requestToTestOpsJson("POST", "launchTestSession", "api/v2/builds", reqObject, Credentials.basic(browserstackConfig.getUserName(), browserstackConfig.getAccessKey()));
    }

    /**
     * On any Throwable the identical PUT is sent once more; if that second attempt also fails, its
     * exception propagates to the caller unchanged.
     */
    public static String stop(JSONObject reqObjectArray) {
        logger.debug("[ TESTHUB ] Processing Request Kind stopBuildUpstream");
        String response;
        try {
            response = requestToTestOpsString("PUT", "stopBuildUpstream", "api/v1/builds/" + config.getBuildHashedId() + "/stop", reqObjectArray, bearerToken(config.getAuthToken()));
        } catch (Throwable e) {
            logger.error("[RequestUtils] Error in stop: {}", e.getMessage(), e);
            LogReportingAPI.observabilityDebug("TEST REPORTING AND ANALYTICS Stop request failed. Retrying.. Exception: " + UtilityMethods.getStackTraceAsString(e), false, true);
            response = requestToTestOpsString("PUT", "stopBuildUpstream", "api/v1/builds/" + config.getBuildHashedId() + "/stop", reqObjectArray, bearerToken(config.getAuthToken()));
        }
        logger.debug("[RequestUtils] stop finished. Response: {}", response);
        return response;
    }

    /**
     * Unlike the other entry points, it writes no debug line before sending.
     */
    public static String events(JSONArray reqObjectArray) {
        return requestToTestOpsString("POST", "Batch", "api/v1/batch", reqObjectArray, bearerToken(config.getAuthToken()));
    }

    /**
     * The screenshots path is what makes requestToTestOps route this call through screenshotClient
     * rather than testOpsClient.
     */
    public static String screenshots(JSONArray reqObjectArray) {
        logger.debug("[ TESTHUB ] Processing Request Kind Screenshot:LogCreated");
        return requestToTestOpsString("POST", "Screenshot:LogCreated", "api/v1/screenshots", reqObjectArray, bearerToken(config.getAuthToken()));
    }

    private static String bearerToken(String authToken) {
        return "Bearer " + authToken;
    }

    /**
     * Builds the proxy described by the given settings, or {@code null} when
     * no usable proxy is configured.
     */
    private static Proxy proxyFromSettings(Map<String, Object> proxySettings) {
        // Both host and port must be present; without them the caller falls through to the JVM
        // default proxy selection.
        if (proxySettings == null || proxySettings.get("proxyHost") == null || proxySettings.get("proxyPort") == null) {
            return null;
        }
        // Without the isPacProxy flag the proxy is always treated as HTTP; with it, pacProxyType
        // decides.
        Proxy.Type proxyType = Proxy.Type.HTTP;
        if (proxySettings.get("isPacProxy") != null) {
            // A missing pacProxyType becomes the text "null" here, which matches neither SOCKS nor
            // HTTP, so the method returns null.
            String pacProxyType = String.valueOf(proxySettings.get("pacProxyType"));
            if (pacProxyType.equalsIgnoreCase(Proxy.Type.SOCKS.toString())) {
                proxyType = Proxy.Type.SOCKS;
            } else if (!pacProxyType.equalsIgnoreCase(Proxy.Type.HTTP.toString())) {
                return null;
            }
        }
        try {
            String host = String.valueOf(proxySettings.get("proxyHost"));
            // A port such as "abc" throws NumberFormatException, and a port outside 0 to 65535
            // makes createUnresolved throw; both are IllegalArgumentException and are caught
            // below.
            int port = Integer.parseInt(String.valueOf(proxySettings.get("proxyPort")));
            // The configured host is kept unresolved.
            return new Proxy(proxyType, InetSocketAddress.createUnresolved(host, port));
        } catch (IllegalArgumentException e) {
            // Returning null rather than throwing lets proxy selection fall back to the JVM
            // default selector.
            logger.debug("Ignoring unusable proxy settings: {}", e.toString());
            return null;
        }
    }

    /**
     * Lower-cases and trims the host, strips IPv6 brackets and canonicalises IPv6 literals so
     * equivalent spellings compare equal. Example: "[::1]" loses its brackets, contains a colon,
     * and becomes "0:0:0:0:0:0:0:1"; " Proxy.Local " becomes "proxy.local"; null becomes "".
     */
    private static String normalizeHost(String host) {
        String normalized = host == null ? "" : host.trim().toLowerCase();
        if (normalized.length() > 1 && normalized.startsWith("[") && normalized.endsWith("]")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        // Only strings containing a colon are passed to InetAddress, so ordinary host names are
        // compared as typed and no DNS lookup is made for them.
        if (normalized.indexOf(':') >= 0) {
            try {
                return InetAddress.getByName(normalized).getHostAddress();
            } catch (UnknownHostException ignored) {
                // Fall back to the lower-cased spelling.
            }
        }
        return normalized;
    }

    /**
     * Acts as the OkHttp proxy authenticator for a 407 reply: it returns the request to retry with
     * credentials, or null to give up and keep the 407.
     */
    private static Request proxyAuthRequest(Map<String, Object> proxySettings, Route route, Response response) {
        try {
        if (proxySettings == null || proxySettings.get("proxyUser") == null || proxySettings.get("proxyPassword") == null) {
            return null;
        }
        // Credentials are only sent when the challenging route's proxy matches the configured one
        // in type, port and normalised host, so a JVM default or other proxy never receives them.
        boolean routesThroughConfiguredProxy = false;
        if (route != null) {
            Proxy challengingRoute = route.proxy();
            Proxy configuredProxy = proxyFromSettings(proxySettings);
            // The configured address can be cast without a check because proxyFromSettings always
            // builds it with InetSocketAddress.createUnresolved.
            if (configuredProxy != null && challengingRoute != null && configuredProxy.type() == challengingRoute.type()
                    && challengingRoute.address() instanceof InetSocketAddress) {
                InetSocketAddress configured = (InetSocketAddress) configuredProxy.address();
                InetSocketAddress challenging = (InetSocketAddress) challengingRoute.address();
                // Example: configured "[::1]" on 3128 and a challenge from "0:0:0:0:0:0:0:1" on
                // 3128 both normalise to the same string and match; port 3129 would not.
                routesThroughConfiguredProxy = challenging.getPort() == configured.getPort()
                        && normalizeHost(challenging.getHostString()).equals(normalizeHost(configured.getHostString()));
            }
        }
        if (!routesThroughConfiguredProxy) {
            logger.debug("Not sending proxy credentials: the 407 came from {}, not the configured agent proxy",
                    route == null ? "an unknown route" : route.proxy());
            return null;
        }
        // A 407 on a request that already carried credentials is not retried.
        if (response.request().header("Proxy-Authorization") != null) {
            return null;
        }
        // String.valueOf is used because the settings map holds Object values.
        String credentials = Credentials.basic(
                String.valueOf(proxySettings.get("proxyUser")),
                String.valueOf(proxySettings.get("proxyPassword")));
        return response.request().newBuilder()
                .header("Proxy-Authorization", credentials)
                .build();
        } catch (RuntimeException e) {
            // Failures keep the original 407 response.
            logger.debug("Proxy authentication failed for {}, not retrying: {}", response.request().url(), e.toString());
            return null;
        }
    }

    /**
     * Example: a null selector, a null or empty result, or a selector that throws all yield a
     * single NO_PROXY, so the caller always receives at least one proxy and connects directly.
     */
    private static List<Proxy> selectProxies(ProxySelector proxySelector, URI uri) {
        try {
            List<Proxy> proxies = proxySelector == null || uri == null ? null : proxySelector.select(uri);
            if (proxies != null && !proxies.isEmpty()) {
                return proxies;
            }
        } catch (RuntimeException e) {
            logger.debug("JVM default proxy selector failed for {}, connecting directly: {}", uri, e.toString());
        }
        return Collections.singletonList(Proxy.NO_PROXY);
    }

    /**
     * When proxySettings is null, BrowserStackConfig.currentProxySettings() is consulted on every
     * select and every 407, so later changes to those settings apply to clients that are already
     * built.
     */
    public static OkHttpClient.Builder withProxySettings(OkHttpClient.Builder builder, HashMap<String, Object> proxySettings) {
        // The JVM default selector is captured once here, before it is replaced on the builder,
        // and serves as the last fallback.
        ProxySelector proxySelector = ProxySelector.getDefault();
        builder.proxySelector(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                try {
                    // Excluded hosts connect directly, before the configured and JVM default proxies.
                    if (UtilityMethods.isProxyExcluded(uri)) {
                        return Collections.singletonList(Proxy.NO_PROXY);
                    }
                    // Precedence: excluded host, then the configured proxy, then the JVM default
                    // selector; any RuntimeException in the first two steps drops through to the
                    // default.
                    Proxy configuredProxy = proxyFromSettings(proxySettings != null ? proxySettings : BrowserStackConfig.currentProxySettings());
                    if (configuredProxy != null) {
                        return Collections.singletonList(configuredProxy);
                    }
                } catch (RuntimeException e) {
                    logger.debug("Agent proxy resolution failed for {}, using the JVM default: {}", uri, e.toString());
                }
                return selectProxies(proxySelector, uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress socketAddress, IOException e) {
            }
        });
        // Uses the same settings source as the selector so the authenticator compares against the
        // proxy that was actually chosen.
        builder.proxyAuthenticator((route, response) -> proxyAuthRequest(
                proxySettings != null ? proxySettings : BrowserStackConfig.currentProxySettings(), route, response));
        return builder;
    }

    /**
     * All three values are in seconds and are applied to the same builder that is returned.
     */
    public static OkHttpClient.Builder withRequestTimeouts(OkHttpClient.Builder builder, long connectTimeoutSeconds, long readTimeoutSeconds, long writeTimeoutSeconds) {
        builder.connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS);
        return builder;
    }

    /**
     * Builds one client from the current config; each call creates a separate pool and dispatcher,
     * so the three static clients share no connections.
     */
    private static OkHttpClient getHttpKeepAliveClient() {
        BrowserStackConfig browserstackConfig = BrowserStackConfig.getInstance();
        Map observabilityOptions = browserstackConfig.getTestObservabilityOptions();
        int maxSockets = Constants.MAX_SOCKETS;
        int keepAliveDuration = Constants.KEEP_ALIVE_DURATION;
        // A missing value keeps the default, and a non-Integer value or null options map is caught
        // and logged. Because maxSockets is assigned first, a bad keepAliveDuration still keeps a
        // valid maxSockets override.
        try {
            Integer maxSocketsTemp = (Integer) observabilityOptions.get("maxSockets");
            maxSockets = Optional.ofNullable(maxSocketsTemp).orElse(Constants.MAX_SOCKETS);
            Integer keepAliveDurationTemp = (Integer) observabilityOptions.get("keepAliveDuration");
            keepAliveDuration = Optional.ofNullable(keepAliveDurationTemp).orElse(Constants.KEEP_ALIVE_DURATION);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][TEST REPORTING AND ANALYTICS] Error occurred in setting the maxSockets and keepAliveDuration " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, false);
        }
        // Example: maxSockets 10 caps the dispatcher at 10 requests and lets the pool keep up to
        // 10 idle connections for keepAliveDuration seconds each.
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(maxSockets);
        // Proxy settings come from the config instance at build time, so the selector does not
        // fall back to currentProxySettings unless these are null.
        OkHttpClient.Builder builder = withProxySettings(new OkHttpClient.Builder(), browserstackConfig.getProxySettings());
        withRequestTimeouts(builder, Constants.REQUEST_TIMEOUT.intValue(), Constants.REQUEST_TIMEOUT.intValue(), Constants.REQUEST_TIMEOUT.intValue())
                .connectionPool(new ConnectionPool(maxSockets, keepAliveDuration, TimeUnit.SECONDS))
                .dispatcher(dispatcher);
        // The socket factory is replaced only when both the context and its trust manager exist;
        // otherwise the platform default TLS setup stays.
        SSLContext sslContext = SslContextFactory.buildIfConfigured();
        X509TrustManager trustManager = SslContextFactory.getTrustManager();
        if (sslContext != null && trustManager != null) {
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        }
        return builder.build();
    }

    /**
     * Lombok's SneakyThrows lets the checked exception from getBytes("UTF-8") escape without a
     * throws clause; a null bodyJson fails here before the try block.
     */
    @SneakyThrows
    public static Response requestToTestOps(String method, String event, String
            batchType, JSONAware bodyJson, String authorization) {
        logger.debug("[requestToTestOps] Sending {} request: {} {} with request size {}", "TEST REPORTING AND ANALYTICS", method, batchType, bodyJson.toJSONString().getBytes("UTF-8").length);

        OkHttpClient okHttpClient;
        Response response = null;
        try {
            // Screenshot uploads get their own client, so they use a separate pool and dispatcher
            // from batch, launch and stop traffic.
            if (Objects.equals(batchType, "api/v1/screenshots")) {
                okHttpClient = screenshotClient;
            } else {
                okHttpClient = testOpsClient;
            }
            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-BSTACK-TESTOPS", "true");

            response = makeRequest(okHttpClient, method, event, UtilityMethods.remoteUrl("https://collector-observability.browserstack.com"), batchType, bodyJson, authorization, headers);

            logger.debug("requestToTestOps: Response code: {}", response.code());
            if(!response.isSuccessful()) {
                logger.debug("[{}] Non-200 Response {} with error {}", "TEST REPORTING AND ANALYTICS", response.code(), response.message());
                // Any status outside the 2xx range becomes a RequestException. The catch below
                // rethrows it unchanged, while other exceptions are wrapped with the "REQUEST"
                // kind.
                throw RequestException.non200(response);
            }
        } catch(RequestException e) {
            throw e;
        } catch (Exception e) {
            throw new RequestException(e.getMessage(), e, "REQUEST");
        }
        return response;
    }

    /**
     * Same flow as requestToTestOps but always uses orchestrationClient and sends a User-Agent
     * header instead of X-BSTACK-TESTOPS.
     */
    @SneakyThrows
    public static Response requestToTestOrchestration(String method, String event, String
            batchType, JSONAware bodyJson, String authorization) {
        logger.debug("[requestToTestOrchestration] Sending test orchestration request: {} {} with request size {}", method, batchType, bodyJson.toJSONString().getBytes("UTF-8").length);

        Response response = null;
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("User-Agent", BrowserStackConfig.getInstance().getBrowserstackSDK());

            response = makeRequest(orchestrationClient, method, event, UtilityMethods.remoteUrl("https://collector-observability.browserstack.com"), batchType, bodyJson, authorization, headers);

            logger.debug("[requestToTestOrchestration]: Response code: {}", response.code());
            if (!response.isSuccessful()) {
                logger.debug("[requestToTestOrchestration] Non-200 Response {}", response.code());
                throw RequestException.non200(response);
            }
        } catch(RequestException e) {
            throw e;
        } catch (Exception e) {
            throw new RequestException(e.getMessage(), e, "REQUEST");
        }
        return response;
    }

    /**
     * Executes the call synchronously on the calling thread and returns the response without
     * checking its status; callers decide what counts as failure.
     */
    @SneakyThrows
    public static Response makeRequest(OkHttpClient okHttpClient, String method, String event, String domain, String
            batchType, JSONAware bodyJson, String authorization, Map<String, String> headers) {
        Response response = null;
        try {
            String endpoint = domain + "/" + batchType;

            logger.debug("[makeRequest] Sending request: {} {} with request size {}", method, endpoint, bodyJson.toJSONString().getBytes("UTF-8").length);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            // The body is serialised a second time here, after the size log above, and is built
            // even for GET, where it is then discarded.
            RequestBody body = RequestBody.create(JSON, bodyJson.toJSONString());

            Request.Builder requestBuilder = new Request.Builder()
                    .url(endpoint)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", authorization)
                    .addHeader( "Accept", "application/json");

            // The extra headers are added after the defaults with addHeader, so a caller-supplied
            // name such as Accept adds a second value rather than replacing the first.
            if(!UtilityMethods.isNullOrEmpty(headers)) {
                for (String key : headers.keySet()) {
                    requestBuilder.addHeader(key, headers.get(key));
                }

            }

            // OkHttp rejects a request body on GET, so GET requests send the JSON only through the
            // automation log, never over the wire.
            if(method.equals("GET")) {
                requestBuilder.method(method, null);
            } else {
                requestBuilder.method(method, body);
            }

            Request request = requestBuilder.build();

            Call call = okHttpClient.newCall(request);

            response = call.execute();
            logger.debug("[makeRequest]: Response code: {}", response.code());
            // Automation logging is best-effort: its failures are only traced, and the response is
            // still returned.
            try {
                JSONObject params = buildAutomationLogParams(request, response, bodyJson, method);
                LogReportingAPI.logForAutomation(params.toJSONString());
            } catch(Exception e) {
                logger.trace("Error while logging automation logs for TRA requests: {}", UtilityMethods.getStackTraceAsString(e));
            }
        } catch (Exception e) {
            throw new RequestException(e.getMessage(), e, "REQUEST");
        }
        return response;
    }

    /**
     * Both helpers inherit requestToTestOps' behaviour of throwing RequestException on non-2xx
     * replies before any parsing happens.
     */
    public static String requestToTestOpsString(String method, String event, String
            batchType, JSONAware bodyJson, String authorization) {
        return HttpRequestUtils.parseResponseString(requestToTestOps(method, event, batchType, bodyJson, authorization));
    }

    public static JSONObject requestToTestOpsJson(String method, String event, String
            batchType, JSONAware bodyJson, String authorization) {
        return HttpRequestUtils.parseResponseJson(requestToTestOps(method, event, batchType, bodyJson, authorization));
    }

    /**
     * Returns null for a missing body, unparsable text, or JSON whose top level is not an object,
     * since the cast then throws and is caught.
     */
    public static JSONObject responseToJSON(Response response) {
        try {
            if (response.body() == null) {
                return null;
            }
            // string() consumes the body, so the response body cannot be read again after this
            // call.
            String responseString = response.body().string();
            JSONParser parser = new JSONParser();
            return (JSONObject) parser.parse(responseString);
        } catch (Exception e) {
            logger.debug("responseToJSON: Exception in parse json response " + UtilityMethods.getStackTraceAsString(e));
            return null;
        }
    }

    /**
     * Unlike postCollectBuildData, failures here propagate to the caller as RequestException.
     */
    public static JSONObject testOrchestrationSplitTests(JSONObject splitTestRequest) {
        logger.debug("Processing Request Kind testOrchestrationSplitTests");
        return HttpRequestUtils.parseResponseJson(requestToTestOrchestration("POST", "testOrchestrationSplitTests", "testorchestration/api/v1/split-tests", splitTestRequest, bearerToken(config.getAuthToken())));
    }

    /**
     * Any failure, including a non-2xx reply, is logged and turned into a null return.
     */
    public static JSONObject postCollectBuildData(String endpoint, JSONObject collectBuildDataRequest) {
        logger.debug("Processing Request Kind postCollectBuildData");
        try {
            return HttpRequestUtils.parseResponseJson(requestToTestOrchestration("POST", "postCollectBuildData", endpoint, collectBuildDataRequest, bearerToken(config.getAuthToken())));
        } catch (Exception e) {
            logger.error("Exception in postCollectBuildData: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * The request is sent as GET, so orderedTestRequest reaches only the automation log, not the
     * server.
     */
    public static JSONObject getTestOrchestrationOrderedTests(String endpoint, JSONObject orderedTestRequest) {
        logger.debug("Processing Request Kind testOrchestrationOrderedTests");
        JSONObject response = HttpRequestUtils.parseResponseJson(requestToTestOrchestration("GET", "testOrchestrationSplitTests", endpoint, orderedTestRequest, bearerToken(config.getAuthToken())));
        logger.debug("Received response for ordered tests - endpoint: {}, response: {} ", endpoint,  response == null ? "null" : response.toJSONString());
        return response;
    }

    /**
     * Produces an object of the form
     * {"request":{headers,method,json,endpoint},"response":{body,statusCode}}; a null json is
     * recorded as an empty array.
     */
    public static JSONObject buildAutomationLogParams(Request req, Response res, JSONAware json, String method) {
        JSONObject params = new JSONObject();

        JSONObject obj = new JSONObject();
        JSONObject headers = new JSONObject();
        if(req.headers() != null) {
            for (String name : req.headers().names()) {
                // For a header name that occurs more than once, req.header returns only the last
                // value.
                headers.put(name, req.header(name));
            }
        }
        obj.put("headers", headers);
        obj.put("method", method);
        obj.put("json", (json != null ? json : new JSONArray()));
        obj.put("endpoint", req.url().toString());

        JSONObject objRes = new JSONObject();
        String body = "";
        if(res.body() != null) {
            try {
                // peekBody copies the body without consuming it, so the caller can still read the
                // response afterwards; on an IOException the body is logged as an empty string.
                body = res.peekBody(Long.MAX_VALUE).string();
            } catch (IOException e) {
                logger.debug(String.format("Failed to read response body while building automation log params. Error : %s", e));
            }
        }
        objRes.put("body", body);
        objRes.put("statusCode", res.code());

        params.put("request", obj);
        params.put("response", objRes);

        return params;
    }
}
