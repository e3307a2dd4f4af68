package com.browserstack.utils;

import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Small helpers shared by the listeners and the agent.
 */
public class UtilityMethods {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(UtilityMethods.class);
    private static volatile boolean browserstackEnabled = false;
    private static final AtomicBoolean reporterMergeScheduled = new AtomicBoolean(false);

    public static Boolean castNullToBoolean(Boolean value) {
        return value != null && value;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    /** The value of a setting: the environment variable of that name, else the system property. */
    public static String getPropertyfromEnvOrSystem(String name) {
        String value = System.getenv(name);
        return value != null ? value : System.getProperty(name);
    }

    /** Whether the SDK runs: the agent started it and the setting BROWSERSTACK_SDK_ENABLED is not false. */
    public static boolean getBrowserstackEnabled() {
        return browserstackEnabled && !"false".equalsIgnoreCase(getPropertyfromEnvOrSystem("BROWSERSTACK_SDK_ENABLED"));
    }

    public static void setBrowserstackEnabled(boolean enabled) {
        browserstackEnabled = enabled;
    }

    public static Integer getCurrentThreadId() {
        return (int) Thread.currentThread().getId();
    }

    public static Integer getCurrentProcessId() {
        return (int) ProcessHandle.current().pid();
    }

    /** The index into the config's platforms that this process runs (BROWSERSTACK_PLATFORM_INDEX), default 0. */
    public static Integer getRunningPlatformIndex() {
        String index = getPropertyfromEnvOrSystem("BROWSERSTACK_PLATFORM_INDEX");
        try {
            return isNullOrEmpty(index) ? 0 : Integer.parseInt(index.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** Called from the code patched into host classes, which must never fail the host. */
    public static void logExceptionFromPatch(Throwable throwable) {
        logger.debug("Exception in patched code: {}", getStackTraceAsString(throwable));
    }

    /** The file separator as it must be written inside a quoted string. */
    public static String getFileSeparatorRegex() {
        return File.separator.equals("\\") ? "\\\\" : File.separator;
    }

    /** The version in the name of the class path's jar of that artifact (artifact-1.2.3.jar), else null. */
    public static String getJarVersion(String classPath, String artifactId) {
        if (classPath == null) {
            return null;
        }
        Pattern jar = Pattern.compile("(?:^|[/\\\\])" + Pattern.quote(artifactId) + "-(\\d[^/\\\\]*?)\\.jar$");
        for (String entry : classPath.split(File.pathSeparator)) {
            Matcher matcher = jar.matcher(entry);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    private static int compareVersions(String left, String right) {
        String[] a = left.split("[.-]");
        String[] b = right.split("[.-]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? leadingNumber(a[i]) : 0;
            int y = i < b.length ? leadingNumber(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        Matcher matcher = Pattern.compile("^\\d+").matcher(part);
        return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
    }

    /** Whether version is later than the other. */
    public static boolean isComparableVersionLarge(String version, String other) {
        return compareVersions(version, other) > 0;
    }

    /** Whether version is earlier than the other. */
    public static boolean isComparableVersionSmall(String version, String other) {
        return compareVersions(version, other) < 0;
    }

    /**
     * The first file under the folder whose path ends with the given relative path, else null. A
     * relative path without the file's extension matches too (Serenity's story paths name a
     * feature file that way).
     */
    public static String findFileMatcher(String folder, String relativePath) {
        if (folder == null || isNullOrEmpty(relativePath)) {
            return null;
        }
        Path suffix = Paths.get(relativePath).normalize();
        try (Stream<Path> files = Files.walk(Paths.get(folder))) {
            Optional<Path> match = files.filter(path -> Files.isRegularFile(path) && (path.endsWith(suffix)
                    || path.resolveSibling(path.getFileName().toString().replaceFirst("\\.[^.]*$", "")).endsWith(suffix))).findFirst();
            return match.map(path -> path.toAbsolutePath().toString()).orElse(null);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The root of the git work tree holding the folder (the nearest parent with a .git), else null. */
    public static String findGitConfigPath(String folder) {
        File current = folder == null ? null : new File(folder).getAbsoluteFile();
        while (current != null) {
            if (new File(current, ".git").exists()) {
                return current.getPath();
            }
            current = current.getParentFile();
        }
        return null;
    }

    /** The source file of a class under the working directory, else its package path. */
    public static String getFilePathFromClassName(String className) {
        String relative = className.replaceAll("\\$.*", "").replace('.', File.separatorChar) + ".java";
        String found = findFileMatcher(System.getProperty("user.dir"), relative);
        return found != null ? found : relative;
    }

    /**
     * Whether a host is excluded from the proxy by the JVM's http.nonProxyHosts or the NO_PROXY
     * setting (exact names, "*" wildcards, and ".domain" suffixes).
     */
    public static boolean isProxyExcluded(URI uri) {
        String host = uri == null ? null : uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        String nonProxyHosts = System.getProperty("http.nonProxyHosts", "");
        String noProxy = getPropertyfromEnvOrSystem("NO_PROXY");
        if (noProxy == null) {
            noProxy = getPropertyfromEnvOrSystem("no_proxy");
        }
        String all = nonProxyHosts.replace('|', ',') + "," + (noProxy == null ? "" : noProxy);
        for (String rule : all.split(",")) {
            rule = rule.trim().toLowerCase();
            if (rule.isEmpty()) {
                continue;
            }
            if (rule.equals("*") || rule.equals(host)
                    || (rule.startsWith(".") && host.endsWith(rule))
                    || (rule.contains("*") && host.matches(rule.replace(".", "\\.").replace("*", ".*")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A remote URL as the SDK calls it: when the remote-host setting is set (system property
     * browserstack.remoteHost, else the environment variable BROWSERSTACK_REMOTE_HOST), the URL's scheme,
     * host and port are replaced by the setting's (ws/wss kept for web sockets; a port the URL names
     * itself is kept, so a hub on another local port can be reached), path and query kept; otherwise the
     * URL is unchanged.
     */
    public static String remoteUrl(String url) {
        String remoteHost = System.getProperty(Constants.REMOTE_HOST_PROPERTY, System.getenv(Constants.REMOTE_HOST_ENV));
        if (isNullOrEmpty(remoteHost) || isNullOrEmpty(url)) {
            return url;
        }
        URI base = URI.create(remoteHost.trim());
        URI original = URI.create(url);
        String scheme = base.getScheme();
        if (original.getScheme() != null && original.getScheme().startsWith("ws")) {
            scheme = "https".equals(scheme) ? "wss" : "ws";
        }
        String path = original.getRawPath() == null ? "" : original.getRawPath();
        String query = original.getRawQuery() == null ? "" : "?" + original.getRawQuery();
        String authority = original.getPort() == -1 ? base.getRawAuthority() : base.getHost() + ":" + original.getPort();
        return scheme + "://" + authority + path + query;
    }

    /**
     * Merges the JUnit XML files TestNG's JUnitReportReporter writes per test class
     * (test-output/junitreports/TEST-*.xml under the working directory) into one report,
     * test-output/merged-junit-report.xml, with the summed counts. TestNG's reporters write after the
     * last suite finished, so with {@code afterReporters} the merge runs once, at JVM exit.
     */
    public static void mergeReporterFiles(boolean afterReporters) {
        if (afterReporters) {
            if (reporterMergeScheduled.compareAndSet(false, true)) {
                Runtime.getRuntime().addShutdownHook(new Thread(() -> mergeReporterFiles(false), "sdk-report-merge"));
            }
            return;
        }
        Path outputDir = Paths.get(System.getProperty("user.dir"), "test-output");
        Path reportsDir = outputDir.resolve("junitreports");
        if (!Files.isDirectory(reportsDir)) {
            return;
        }
        try (Stream<Path> files = Files.list(reportsDir)) {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document merged = builder.newDocument();
            Element root = merged.createElement("testsuites");
            merged.appendChild(root);
            String[] counts = {"tests", "failures", "errors", "skipped"};
            long[] totals = new long[counts.length];
            for (Path file : (Iterable<Path>) files.filter(path -> path.getFileName().toString().matches("TEST-.*\\.xml")).sorted()::iterator) {
                Element suite = builder.parse(file.toFile()).getDocumentElement();
                for (int i = 0; i < counts.length; i++) {
                    String value = suite.getAttribute(counts[i]);
                    totals[i] += value.isEmpty() ? 0 : Long.parseLong(value);
                }
                root.appendChild(merged.importNode(suite, true));
            }
            for (int i = 0; i < counts.length; i++) {
                root.setAttribute(counts[i], String.valueOf(totals[i]));
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(merged), new StreamResult(outputDir.resolve("merged-junit-report.xml").toFile()));
        } catch (Exception e) {
            logger.debug("Could not merge the report files: {}", getStackTraceAsString(e));
        }
    }

    /** The script text of an executor command: the prefix, then {"action", "arguments"}. */
    public static String executorScript(String action, JSONObject arguments) {
        JSONObject command = new JSONObject();
        command.put("action", action);
        command.put("arguments", arguments);
        return "browserstack_executor: " + command;
    }
}
