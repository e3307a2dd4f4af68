package stubs;

import browserstack.sdk.v1.SDKGrpc;
import browserstack.sdk.v1.Sdk;
import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.jackson.core.type.TypeReference;
import browserstack.shaded.jackson.databind.ObjectMapper;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SDK's companion CLI process: a grpc-java server on 127.0.0.1 implementing the rpcs
 * of {@code shaded/src/main/proto/sdk.proto}.
 *
 * <ul>
 *   <li>StartBinSession opens a bin session and keeps the config it was sent (JSON).</li>
 *   <li>DriverInit answers the capabilities of {@code platforms[platformIndex]} of that config merged
 *       with the user input params, and the hub url it was given; an unknown session or platform
 *       gets success false.</li>
 *   <li>LogCreatedEvent keeps the log entries; StopBinSession ends the session.</li>
 * </ul>
 *
 * <p>
 * Every call is printed as one JSON line {@code {"rpc":..., "request":..., "response":...}} and, with
 * {@code --record <file>}, appended to that file so a run can be checked afterwards (access keys hidden).
 * </p>
 *
 * <p>Start: {@code java -cp <stubs and sdk-shaded-libs jars> stubs.CliStandIn [--record <file>] --port <port>}
 * (SdkCLI appends {@code --port}).</p>
 */
public class CliStandIn extends SDKGrpc.SDKImplBase {
    private static final ObjectMapper mapper = new ObjectMapper();

    private final Map<String, Map<String, Object>> configs = new ConcurrentHashMap<>();
    private final Path recordFile;

    public CliStandIn(Path recordFile) {
        this.recordFile = recordFile;
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        Path record = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else if ("--record".equals(args[i])) {
                record = Paths.get(args[++i]);
            }
        }
        Server server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                .addService(new CliStandIn(record)).build().start();
        System.out.println("CLI stand-in listening on 127.0.0.1:" + server.getPort());
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        server.awaitTermination();
    }

    @Override
    public void startBinSession(Sdk.StartBinSessionRequest request,
                                StreamObserver<Sdk.StartBinSessionResponse> observer) {
        String id = UUID.randomUUID().toString();
        Map<String, Object> config = readMap(request.getConfig());
        configs.put(id, config);
        Map<String, Object> logged = new LinkedHashMap<>();
        logged.put("sdkLanguage", request.getSdkLanguage());
        logged.put("sdkVersion", request.getSdkVersion());
        logged.put("pathToConfig", request.getPathToConfig());
        logged.put("cliArgs", masked(readMap(request.getCliArgs())));
        logged.put("config", masked(config));
        record("StartBinSession", logged, Map.of("binSessionId", id));
        reply(observer, Sdk.StartBinSessionResponse.newBuilder().setBinSessionId(id)
                .setConfig(request.getConfig()).build());
    }

    @Override
    public void driverInit(Sdk.DriverInitRequest request, StreamObserver<Sdk.DriverInitResponse> observer) {
        Map<String, Object> userInput = readMap(request.getUserInputParams());
        Map<String, Object> caps = null;
        Map<String, Object> config = configs.get(request.getBinSessionId());
        Object platforms = config == null ? null : config.get("platforms");
        int index = request.getPlatformIndex();
        if (platforms instanceof List && index >= 0 && index < ((List<?>) platforms).size()
                && ((List<?>) platforms).get(index) instanceof Map) {
            caps = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) ((List<?>) platforms).get(index)).entrySet()) {
                caps.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            caps.putAll(userInput);
        }
        Map<String, Object> logged = new LinkedHashMap<>();
        logged.put("binSessionId", request.getBinSessionId());
        logged.put("platformIndex", index);
        logged.put("ref", request.getRef());
        logged.put("userInputParams", userInput);
        logged.put("hubUrl", request.getHubUrl());
        logged.put("clientWorkerId", request.getClientWorkerId());
        Sdk.DriverInitResponse.Builder response = Sdk.DriverInitResponse.newBuilder().setSuccess(caps != null);
        if (caps != null) {
            response.setCapabilities(ByteString.copyFrom(json(caps), StandardCharsets.UTF_8))
                    .setHubUrl(request.getHubUrl());
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", caps != null);
        answer.put("capabilities", caps);
        answer.put("hubUrl", response.getHubUrl());
        record("DriverInit", logged, answer);
        reply(observer, response.build());
    }

    @Override
    public void logCreatedEvent(Sdk.LogCreatedEventRequest request,
                                StreamObserver<Sdk.LogCreatedEventResponse> observer) {
        List<Map<String, Object>> logs = new ArrayList<>();
        for (Sdk.LogCreatedEventRequest.LogEntry entry : request.getLogsList()) {
            Map<String, Object> log = new LinkedHashMap<>();
            log.put("testFrameworkName", entry.getTestFrameworkName());
            log.put("testFrameworkVersion", entry.getTestFrameworkVersion());
            log.put("testFrameworkState", entry.getTestFrameworkState());
            log.put("uuid", entry.getUuid());
            log.put("kind", entry.getKind());
            log.put("message", entry.getMessage().toStringUtf8());
            log.put("timestamp", entry.getTimestamp());
            log.put("level", entry.getLevel());
            log.put("fileName", entry.getFileName());
            log.put("fileSize", entry.getFileSize());
            log.put("filePath", entry.getFilePath());
            logs.add(log);
        }
        boolean known = configs.containsKey(request.getBinSessionId());
        Map<String, Object> logged = new LinkedHashMap<>();
        logged.put("binSessionId", request.getBinSessionId());
        logged.put("platformIndex", request.getPlatformIndex());
        logged.put("threadId", request.getExecutionContext().getThreadId());
        logged.put("processId", request.getExecutionContext().getProcessId());
        logged.put("clientWorkerId", request.getClientWorkerId());
        logged.put("logs", logs);
        record("LogCreatedEvent", logged, Map.of("success", known));
        reply(observer, Sdk.LogCreatedEventResponse.newBuilder().setSuccess(known).build());
    }

    @Override
    public void stopBinSession(Sdk.StopBinSessionRequest request,
                               StreamObserver<Sdk.StopBinSessionResponse> observer) {
        boolean known = configs.remove(request.getBinSessionId()) != null;
        record("StopBinSession", Map.of("binSessionId", request.getBinSessionId()), Map.of("success", known));
        reply(observer, Sdk.StopBinSessionResponse.newBuilder().setSuccess(known).build());
    }

    private static <T> void reply(StreamObserver<T> observer, T response) {
        observer.onNext(response);
        observer.onCompleted();
    }

    /**
     * JSON bytes as a map; empty or unreadable bytes give an empty map.
     */
    private static Map<String, Object> readMap(ByteString bytes) {
        if (bytes.isEmpty()) {
            return new LinkedHashMap<>();
        }
        try {
            return mapper.readValue(bytes.toStringUtf8(), new TypeReference<LinkedHashMap<String, Object>>() {});
        } catch (IOException e) {
            System.out.println("CLI stand-in: not a JSON object: " + bytes.toStringUtf8());
            return new LinkedHashMap<>();
        }
    }

    /**
     * A copy for the record in which the values of top-level keys naming a key (accessKey,
     * browserstack.key) are hidden.
     */
    private static Map<String, Object> masked(Map<String, Object> map) {
        Map<String, Object> copy = new LinkedHashMap<>(map);
        copy.replaceAll((key, value) -> key.toLowerCase().endsWith("key") && value != null ? "***" : value);
        return copy;
    }

    private synchronized void record(String rpc, Object request, Object response) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("rpc", rpc);
        line.put("request", request);
        line.put("response", response);
        String text = json(line);
        System.out.println(text);
        if (recordFile != null) {
            try {
                Files.writeString(recordFile, text + System.lineSeparator(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.out.println("CLI stand-in: cannot record to " + recordFile + ": " + e);
            }
        }
    }

    private static String json(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
