package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubs.ReportingStandIn.Call;
import stubs.ReportingStandIn.Reply;

/**
 * Stands in for the remote browser grid's WebDriver hub ({@code /wd/hub}, W3C protocol: new session,
 * execute script, quit) and for its REST API's session resource ({@code PUT /automate/sessions/<id>.json}),
 * as routes of {@link ReportingStandIn}. No browser runs: a new session (its capabilities'
 * {@code bstack:options} must carry the stand-in's user name and key) gets an id and echoes the
 * browser asked for; a script that is a {@code browserstack_executor: {"action", "arguments"}} command
 * is kept and applied (setSessionName, setSessionStatus), any other script answers null. A REST update
 * (Basic auth with that user and key) sets the name, status and reason it carries. Sessions are served
 * under {@code sessions} of {@code GET /recorded}.
 */
final class WebDriverHub {
    private final String user;
    private final String key;
    private final Map<String, Map<String, Object>> sessions = new LinkedHashMap<>();

    WebDriverHub(String user, String key) {
        this.user = user;
        this.key = key;
    }

    void addRoutes(ReportingStandIn standIn) {
        standIn.route("POST", "/wd/hub/session", this::newSession);
        standIn.route("POST", "/wd/hub/session/([^/]+)/execute/sync", this::executeScript);
        standIn.route("DELETE", "/wd/hub/session/([^/]+)", this::quit);
        standIn.route("PUT", "/automate/sessions/([^/]+)\\.json", this::restUpdate);
    }

    synchronized List<Object> sessions() {
        return new ArrayList<>(sessions.values());
    }

    private static Reply error(int status, String error, String message) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("error", error);
        value.put("message", message);
        value.put("stacktrace", "");
        return value(status, value);
    }

    private static Reply value(int status, Object value) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("value", value);
        return new Reply(status, body);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    private synchronized Reply newSession(Call call) {
        Map<String, Object> requested = map(map(call.body).get("capabilities"));
        Map<String, Object> asked = new LinkedHashMap<>(map(requested.get("alwaysMatch")));
        Object firstMatch = requested.get("firstMatch");
        if (firstMatch instanceof List && !((List<?>) firstMatch).isEmpty()) {
            asked.putAll(map(((List<?>) firstMatch).get(0)));
        }
        Map<String, Object> options = map(asked.get("bstack:options"));
        if (!user.equals(options.get("userName")) || !key.equals(options.get("accessKey"))) {
            return error(401, "session not created", "bstack:options must carry the hub's user name and access key");
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> capabilities = new LinkedHashMap<>();
        capabilities.put("browserName", asked.getOrDefault("browserName", "chrome"));
        capabilities.put("browserVersion", asked.getOrDefault("browserVersion", "131.0"));
        capabilities.put("platformName", asked.getOrDefault("platformName", "linux"));
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("id", id);
        session.put("capabilities", capabilities);
        session.put("name", null);
        session.put("status", null);
        session.put("reason", null);
        session.put("executorCommands", new ArrayList<>());
        session.put("restUpdates", new ArrayList<>());
        session.put("quit", false);
        sessions.put(id, session);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("sessionId", id);
        answer.put("capabilities", capabilities);
        return value(200, answer);
    }

    /** Applies an executor command's or REST update's name, status and reason to the session. */
    private static void apply(Map<String, Object> session, Map<String, Object> fields) {
        for (String field : new String[] {"name", "status", "reason"}) {
            if (fields.containsKey(field)) {
                session.put(field, fields.get(field));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized Reply executeScript(Call call) {
        Map<String, Object> session = sessions.get(call.path.group(1));
        if (session == null || Boolean.TRUE.equals(session.get("quit"))) {
            return error(404, "invalid session id", "no open session " + call.path.group(1));
        }
        Object script = map(call.body).get("script");
        String prefix = "browserstack_executor:";
        if (script instanceof String && ((String) script).startsWith(prefix)) {
            Map<String, Object> command = map(ReportingStandIn.Json.parse(((String) script).substring(prefix.length())));
            ((List<Object>) session.get("executorCommands")).add(command);
            String action = String.valueOf(command.get("action"));
            if (action.equals("setSessionName") || action.equals("setSessionStatus")) {
                apply(session, map(command.get("arguments")));
            }
        }
        return value(200, null);
    }

    private synchronized Reply quit(Call call) {
        Map<String, Object> session = sessions.get(call.path.group(1));
        if (session == null) {
            return error(404, "invalid session id", "no session " + call.path.group(1));
        }
        session.put("quit", true);
        return value(200, null);
    }

    @SuppressWarnings("unchecked")
    private synchronized Reply restUpdate(Call call) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + key).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(call.authorization)) {
            return error(401, "unauthorized", "Basic auth with the hub's user name and access key expected");
        }
        Map<String, Object> session = sessions.get(call.path.group(1));
        if (session == null) {
            return error(404, "not found", "no session " + call.path.group(1));
        }
        ((List<Object>) session.get("restUpdates")).add(call.body);
        apply(session, map(call.body));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("automation_session", session);
        return new Reply(200, answer);
    }
}
