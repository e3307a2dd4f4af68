/*
 * Serves every request through one context: dispatch tries the registered routes in the order they
 * were added, and the first whose method and whole path match handles it, so the split-tests
 * routes must come before the catch-all testorchestration route. Handlers lock the instance while
 * they read and change the recorded builds, tokens and splits, and recorded() takes its snapshot
 * under the same lock.
 */
package stubs;

import browserstack.shaded.jackson.databind.DeserializationFeature;
import browserstack.shaded.jackson.databind.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the test-reporting service the SDK reports to (the collector: build launch, event
 * batches, screenshots, build stop, test orchestration), on 127.0.0.1 only. The launch must carry
 * Basic auth with the user name and access key the stand-in was started with (401 otherwise) and
 * gets a build id and a token; later calls must carry that token as Bearer auth. Everything received
 * is kept and served as JSON on {@code GET /recorded}.
 *
 * <p>Start: {@code java -cp stubs/target/classes:shaded/target/sdk-shaded-libs-1.0.0-SNAPSHOT.jar stubs.ReportingStandIn [port] [user] [key]}
 * (defaults 8080, user, key). More services are added as routes in {@link #addRoutes()}.
 * The WebDriver hub and the REST API's session resource are such routes ({@link WebDriverHub}).
 */
public class ReportingStandIn {

    /** One received request; {@code path} holds the groups of the route's pattern. */
    public static final class Call {
        public final String method;
        public final Matcher path;
        public final String authorization;
        public final Object body;

        Call(String method, Matcher path, String authorization, Object body) {
            this.method = method;
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }
    }

    /** An answer: status and JSON body. */
    public static final class Reply {
        final int status;
        final Object body;

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    @FunctionalInterface
    public interface Handler {
        Reply handle(Call call);
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final String user;
    private final String key;
    private final List<Route> routes = new ArrayList<>();

    // What was received, guarded by this.
    private final Map<String, Map<String, Object>> builds = new LinkedHashMap<>();
    private final Map<String, String> buildIdByToken = new LinkedHashMap<>();
    private final List<Object> rejected = new ArrayList<>();
    private final List<Object> orchestration = new ArrayList<>();
    private final Map<String, Object> orderedTests = new LinkedHashMap<>();
    private WebDriverHub hub;

    private ReportingStandIn(int port, String user, String key) throws IOException {
        this.user = user;
        this.key = key;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::dispatch);
        addRoutes();
    }

    public static ReportingStandIn start(int port, String user, String key) throws IOException {
        ReportingStandIn standIn = new ReportingStandIn(port, user, key);
        standIn.server.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        ReportingStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "user", args.length > 2 ? args[2] : "key");
        System.out.println("Reporting stand-in on " + standIn.url() + " (what it received: GET " + standIn.url() + "/recorded)");
    }

    /** The base URL, to give the SDK as its remote-host setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void route(String method, String pathPattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathPattern), handler));
    }

    private void addRoutes() {
        route("GET", "/recorded", call -> new Reply(200, recorded()));
        route("POST", "/api/v2/builds", this::launch);
        route("POST", "/api/v1/batch", call -> append(call, "events"));
        route("POST", "/api/v1/screenshots", call -> append(call, "screenshots"));
        route("PUT", "/api/v1/builds/([^/]+)/stop", this::stopBuild);
        route("POST", "/testorchestration/api/v1/split-tests", this::splitTests);
        route("GET", "/testorchestration/api/v1/split-tests/([^/]+)", this::getOrderedTests);
        route("POST", "/testorchestration/.*", call -> recordOrchestration(call, null));
        hub = new WebDriverHub(user, key);
        hub.addRoutes(this);
    }

    private synchronized Reply launch(Call call) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + key).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(call.authorization)) {
            return reject(call);
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        String token = UUID.randomUUID().toString();
        Map<String, Object> build = new LinkedHashMap<>();
        build.put("id", id);
        build.put("launch", call.body);
        build.put("events", new ArrayList<>());
        build.put("screenshots", new ArrayList<>());
        build.put("stops", new ArrayList<>());
        builds.put(id, build);
        buildIdByToken.put(token, id);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("build_hashed_id", id);
        answer.put("auth_token", token);
        return new Reply(200, answer);
    }

    /** The build whose token the call carries, or null. */
    private Map<String, Object> buildOf(Call call) {
        String auth = call.authorization;
        String id = auth != null && auth.startsWith("Bearer ") ? buildIdByToken.get(auth.substring(7)) : null;
        return id == null ? null : builds.get(id);
    }

    private Reply reject(Call call) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("method", call.method);
        entry.put("path", call.path.group());
        rejected.add(entry);
        return new Reply(401, message("unauthorized"));
    }

    @SuppressWarnings("unchecked")
    private synchronized Reply append(Call call, String kind) {
        Map<String, Object> build = buildOf(call);
        if (build == null) {
            return reject(call);
        }
        if (!(call.body instanceof List)) {
            return new Reply(400, message("expected a JSON array"));
        }
        ((List<Object>) build.get(kind)).addAll((List<Object>) call.body);
        return new Reply(200, message("received " + ((List<Object>) call.body).size()));
    }

    @SuppressWarnings("unchecked")
    private synchronized Reply stopBuild(Call call) {
        Map<String, Object> build = buildOf(call);
        if (build == null || !build.get("id").equals(call.path.group(1))) {
            return reject(call);
        }
        ((List<Object>) build.get("stops")).add(call.body);
        return new Reply(200, message("stopped " + build.get("id")));
    }

    private synchronized Reply recordOrchestration(Call call, Object answer) {
        Map<String, Object> build = buildOf(call);
        if (build == null) {
            return reject(call);
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("build", build.get("id"));
        entry.put("path", call.path.group());
        entry.put("request", call.body);
        orchestration.add(entry);
        return new Reply(200, answer != null ? answer : message("recorded"));
    }

    /**
     * Orders the tests of the request ({@code tests}: names or file paths, or objects with
     * {@code name} / {@code filePath}): those that failed in a run this stand-in recorded come first,
     * the rest keep their order. The answer also names where it can be fetched again.
     */
    @SuppressWarnings("unchecked")
    private synchronized Reply splitTests(Call call) {
        if (buildOf(call) == null) {
            return reject(call);
        }
        Object tests = call.body instanceof Map ? ((Map<String, Object>) call.body).get("tests") : null;
        if (!(tests instanceof List)) {
            return new Reply(400, message("expected an object with a tests array"));
        }
        Set<Object> failed = failedTests();
        List<Object> first = new ArrayList<>();
        List<Object> rest = new ArrayList<>();
        for (Object test : (List<Object>) tests) {
            Object[] names = test instanceof Map
                    ? new Object[] {((Map<String, Object>) test).get("name"), ((Map<String, Object>) test).get("filePath")}
                    : new Object[] {test};
            boolean hasFailed = false;
            for (Object name : names) {
                hasFailed |= name != null && failed.contains(name);
            }
            (hasFailed ? first : rest).add(test);
        }
        first.addAll(rest);
        String id = UUID.randomUUID().toString();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", id);
        answer.put("tests", first);
        answer.put("result_url", "testorchestration/api/v1/split-tests/" + id);
        orderedTests.put(id, answer);
        return recordOrchestration(call, answer);
    }

    private synchronized Reply getOrderedTests(Call call) {
        if (buildOf(call) == null) {
            return reject(call);
        }
        Object answer = orderedTests.get(call.path.group(1));
        return answer == null ? new Reply(404, message("no such split")) : new Reply(200, answer);
    }

    /** Names and file paths of the tests whose last recorded finish, in any build, failed. */
    @SuppressWarnings("unchecked")
    private Set<Object> failedTests() {
        Set<Object> failed = new HashSet<>();
        for (Map<String, Object> build : builds.values()) {
            for (Object event : (List<Object>) build.get("events")) {
                Map<String, Object> e = (Map<String, Object>) event;
                Object run = e.get("test_run");
                if ("TestRunFinished".equals(e.get("event_type")) && run instanceof Map
                        && "failed".equals(((Map<String, Object>) run).get("result"))) {
                    failed.add(((Map<String, Object>) run).get("name"));
                    failed.add(((Map<String, Object>) run).get("file_name"));
                }
            }
        }
        return failed;
    }

    /** Everything received so far. */
    public synchronized Map<String, Object> recorded() {
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("builds", new ArrayList<>(builds.values()));
        all.put("rejected", rejected);
        all.put("orchestration", orchestration);
        all.put("sessions", hub.sessions());
        return all;
    }

    private static Map<String, Object> message(String text) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message", text);
        return body;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            reply = new Reply(404, message("no route for " + exchange.getRequestMethod() + " " + path));
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    Object body = text.trim().isEmpty() ? null : Json.parse(text);
                    reply = route.handler.handle(new Call(exchange.getRequestMethod(), matcher,
                            exchange.getRequestHeaders().getFirst("Authorization"), body));
                    break;
                }
            }
        } catch (RuntimeException e) {
            reply = new Reply(400, message(String.valueOf(e.getMessage())));
        }
        byte[] out = Json.write(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** JSON through the relocated Jackson: objects become LinkedHashMaps, arrays ArrayLists, whole numbers Long. */
    public static final class Json {
        private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

        public static Object parse(String text) {
            try {
                return MAPPER.readValue(text, Object.class);
            } catch (IOException e) {
                throw new IllegalArgumentException("not JSON: " + e.getMessage(), e);
            }
        }

        public static String write(Object value) {
            try {
                return MAPPER.writeValueAsString(value);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
