/*
 * Turns Cucumber plugin events and hook callbacks, delivered through trackEvent, into tracked
 * test-framework instances: one per scenario and one static-hook instance per platform index and
 * thread. FEATURE events register Gherkin sources, SCENARIO PRE builds the scenario instance and
 * its BDD metadata, STEP events add and update step entries in that metadata, and hook states
 * record hook start and finish along with any attachment files. Other states, such as LOG, go
 * through trackFrameworkEvent. Per-thread state (current feature, URI, test case,
 * CurrentCucumberDataMap data and folder monitors) is set at scenario start and cleared at
 * scenario finish, so step events must arrive on the same thread between the two. Finished hooks
 * are buffered per thread id so that later scenario instances can be seeded with them.
 */
package com.browserstack.v2.framework;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.jackson.core.JsonProcessingException;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.cucumberListeners.TestSourcesModelProxy;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.CucumberContainer;
import com.browserstack.utils.CucumberInstanceSupport;
import com.browserstack.utils.CurrentCucumberDataMap;
import com.browserstack.utils.ReflectionUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.framework.utils.FrameworkUtils;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;
import com.browserstack.v2.utils.CustomTagManager;
import com.browserstack.v2.utils.FolderMonitor;
import com.browserstack.v2.utils.GrpcPayloadUtils;

import io.cucumber.core.backend.StaticHookDefinition;
import io.cucumber.messages.types.Examples;
import io.cucumber.messages.types.Feature;
import io.cucumber.messages.types.Scenario;
import io.cucumber.messages.types.TableRow;
import io.cucumber.plugin.event.DataTableArgument;
import io.cucumber.plugin.event.DocStringArgument;
import io.cucumber.plugin.event.HookTestStep;
import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.Result;
import io.cucumber.plugin.event.StepArgument;
import io.cucumber.plugin.event.TestCase;
import io.cucumber.plugin.event.TestCaseFinished;
import io.cucumber.plugin.event.TestCaseStarted;
import io.cucumber.plugin.event.TestSourceRead;
import io.cucumber.plugin.event.TestStepFinished;
import io.cucumber.plugin.event.TestStepStarted;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * {@link TestFramework} implementation for <b>Cucumber on JUnit Platform 6</b> with Playwright.
 */
public class CucumberJunit6Framework extends TestFramework implements CucumberFramework {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(CucumberJunit6Framework.class);

	private static final String currentDirUri;
	static {
		currentDirUri = Paths.get("").toUri().toString();
	}

	/**
	 * Instance data key that holds the CucumberContainer meta map, written at scenario start and
	 * rewritten at scenario finish.
	 */
	public static final String KEY_BDD_META_INFO = "bdd_meta_info";
	/**
	 * Shared by all threads: FEATURE PRE events fill it with source-read events, and scenario and
	 * step handling query it for features, scenario definitions and step keywords by URI.
	 */
	public static final TestSourcesModelProxy testSources = new TestSourcesModelProxy();
	/**
	 * Inheritable, so threads started from a scenario thread see the same feature. It is set in
	 * createScenarioContainer, read by stepId, and removed in handleScenarioFinish.
	 */
	private static final ThreadLocal<Feature> currentFeature = new InheritableThreadLocal<>();
	/**
	 * Feature URI of the running scenario. It is also used for keyword lookups in handleStepStart
	 * and as the fallback feature key in stepId.
	 */
	private static final ThreadLocal<URI> featureUri = new InheritableThreadLocal<>();
	/**
	 * Running test case, needed by stepId to derive the scenario UUID part of each step id.
	 */
	private static final ThreadLocal<TestCase> currentTestCase = new InheritableThreadLocal<>();
	/**
	 * Maps a scenario key ("relative-uri:line") to a random UUID that stays fixed for the life of
	 * the process, so every step of one scenario location shares the same id component.
	 */
	private static final ConcurrentHashMap<String, String> scenarioIds = new ConcurrentHashMap<>();
	/**
	 * Finished hook details keyed by thread id. They are filled after each hook finishes, passed
	 * in when a scenario instance is created, and dropped for the thread when BEFORE_ALL starts on
	 * a fresh static-hook instance.
	 */
	private static final ConcurrentHashMap<Long, List<Object>> bufferedStaticHooks = new ConcurrentHashMap<>();
	/**
	 * Plain ThreadLocal, not inheritable: started before a hook and stopped after AFTER_EACH,
	 * after AFTER_ALL, or when the scenario finishes.
	 */
	private static final ThreadLocal<FolderMonitor> testLevelMonitor = new ThreadLocal<>();
	private static final ThreadLocal<FolderMonitor> buildLevelMonitor = new ThreadLocal<>();

	public CucumberJunit6Framework(List<String> framework,
			Map<String, String> versionMap, String testArgs) {
		super(framework, versionMap, testArgs);
		logger.info(
				"Setting up Cucumber-Junit6 Framework, frameworks={} versions={}",
				framework, versionMap);

		// Classpath check is informational only; any failure is logged and never thrown.
		try {
			// The checks below only produce a log line; nothing here changes how events are
			// tracked.
			BrowserStackConfig cfg = BrowserStackConfig.getInstance();
			Map<String, String> frameworksMap = cfg.getFrameworkVersionMap();
			String detail = String.format(
					"cucumber %s, junit-platform-engine %s, junit-jupiter-api %s, playwright %s",
					frameworksMap.get("cucumber"),
					cfg.getJunitPlatformVersion(),
					cfg.getJunit5Version(),
					frameworksMap.get("playwright"));
			// Only the first failing check is reported. With no cucumber version the message names
			// cucumber-core even if Playwright is also absent.
			String mismatch = null;
			if (UtilityMethods.isNullOrEmpty(frameworksMap.get("cucumber"))) {
				mismatch = "cucumber-core not found on the classpath";
			} else if (!"Junit6".equals(cfg.getJunitPlatformRunnerName())) {
				mismatch = "JUnit Platform 6 not detected";
			} else if (UtilityMethods.isNullOrEmpty(frameworksMap.get("playwright"))) {
				mismatch = "Playwright not found on the classpath";
			}
			if (mismatch == null) {
				logger.info("{}: Cucumber on JUnit Platform 6 with Playwright ({})",
						"cucumber-junit6", detail);
			} else {
				logger.warn("{}: classpath does not match Cucumber on JUnit Platform 6 with Playwright: {} ({})",
						"cucumber-junit6", mismatch, detail);
			}
		} catch (Throwable e) {
			logger.info("{}: classpath check failed: {}",
					"cucumber-junit6", e.toString());
		}
	}

	/**
	 * State names that trackEvent sends down the hook path through resolveHookInstance and
	 * handleHookEvent.
	 */
	public String[] hookEvents = new String[] {
			TestFrameworkState.BEFORE_ALL.name(), TestFrameworkState.BEFORE_EACH.name(),
			TestFrameworkState.BEFORE_STEP.name(),
			TestFrameworkState.AFTER_STEP.name(), TestFrameworkState.AFTER_EACH.name(),
			TestFrameworkState.AFTER_ALL.name() };

	/**
	 * Maps a Cucumber hook type name to a tracked state; for example "BEFORE" gives BEFORE_EACH
	 * and "AFTER_STEP" gives AFTER_STEP. For null or any other name it returns null, which
	 * trackEvent logs and ignores.
	 */
	public static TestFrameworkState hookStateForCucumberHookType(String type) {
		if (type == null) {
			return null;
		}
		switch (type) {
			case "BEFORE":
				return TestFrameworkState.BEFORE_EACH;
			case "AFTER":
				return TestFrameworkState.AFTER_EACH;
			case "BEFORE_ALL":
				return TestFrameworkState.BEFORE_ALL;
			case "AFTER_ALL":
				return TestFrameworkState.AFTER_ALL;
			case "BEFORE_STEP":
				return TestFrameworkState.BEFORE_STEP;
			case "AFTER_STEP":
				return TestFrameworkState.AFTER_STEP;
		}
		return null;
	}

	@Override
	public void trackEvent(TestFrameworkState testFrameworkState, HookState hookState, Object... args) {
		if (testFrameworkState == null || hookState == null) {
			logger.warn("trackEvent: ignored callback testFrameworkState={} hookState={}",
					testFrameworkState, hookState);
			return;
		}
		// True for the FEATURE, SCENARIO and STEP lifecycle events, which are handled here rather
		// than as hooks.
		boolean isStaticHook = TestFrameworkState.FEATURE.equals(testFrameworkState)
				|| TestFrameworkState.SCENARIO.equals(testFrameworkState)
				|| TestFrameworkState.STEP.equals(testFrameworkState);
		boolean isHookState = Arrays.asList(hookEvents).contains(testFrameworkState.name());
		// A state that is neither a lifecycle event nor a hook is handed off whole; no timestamp
		// or argument parsing happens here.
		if (!isStaticHook && !isHookState) {
			trackFrameworkEvent(testFrameworkState, hookState, args);
			return;
		}
		// A STEP callback whose first argument is "STEP_1" is dropped before any logging or state
		// update.
		if (TestFrameworkState.STEP.equals(testFrameworkState)
				&& "STEP_1".equals(argumentAt(args, 0))) {
			return;
		}
		logger.debug("trackEvent: testFrameworkState={} hookState={} argsLength={}",
				testFrameworkState, hookState, args.length);
		try {
			// FEATURE only registers the source with testSources and needs no instance, so it
			// returns before the timestamp and instance are resolved.
			switch (testFrameworkState) {
			case FEATURE:
				handleFeatureEvent(hookState, args);
				return;
			default:
				break;
			}

			// Argument layout: index 3 holds the Cucumber event object and index 4 an optional
			// Instant. When index 4 is missing or not an Instant, the current time is used.
			Instant timestamp = argumentAt(args, 4) instanceof Instant
					? (Instant) argumentAt(args, 4)
					: Instant.now();
			Object currentObj = argumentAt(args, 3);
			TestFrameworkInstance currentInstance;

			if (isHookState) {
				// Hook states get the current scenario instance when one exists, otherwise the
				// per-thread static-hook instance; see resolveHookInstance.
				currentInstance = resolveHookInstance(testFrameworkState);
			} else {
				switch (testFrameworkState) {
				case SCENARIO:
					if (HookState.PRE.equals(hookState)) {
						// Only SCENARIO PRE creates an instance, and it needs the TestCaseStarted
						// event. Without it, nothing is created and no hooks run.
						if (!(currentObj instanceof TestCaseStarted)) {
							logger.error("trackEvent: SCENARIO PRE without a TestCaseStarted event, got={}", currentObj);
							return;
						}
						currentInstance = createScenarioInstance(timestamp, (TestCaseStarted) currentObj);
					} else {
						// SCENARIO POST and STEP events reuse the instance registered for this
						// thread at scenario start.
						currentInstance = getCurrentTestInstance();
					}
					break;
				default:
					currentInstance = getCurrentTestInstance();
				}
			}

			if (currentInstance == null) {
				logger.error("trackEvent: unable to find instance, testFrameworkState={} hookState={}",
						testFrameworkState, hookState);
				return;
			}
			// The instance's state changes before the handlers run, so handlers and runHooks see
			// the new state.
			updateInstanceState(currentInstance, testFrameworkState, hookState);

			if (isHookState) {
				handleHookEvent(currentInstance, testFrameworkState, hookState, args);
			} else {
				switch (testFrameworkState) {
				case SCENARIO:
					if (HookState.POST.equals(hookState)) {
						// Without a TestCaseFinished event the result and metadata are not
						// finalized, but runHooks still fires for the POST state.
						if (!(currentObj instanceof TestCaseFinished)) {
							logger.error("finishScenario: SCENARIO POST without a TestCaseFinished event, got={}", currentObj);
							break;
						}
						finishScenario(currentInstance, (TestCaseFinished) currentObj);
					}
					break;
				case STEP:
					if (HookState.PRE.equals(hookState)) {
						// STEP PRE adds a pending step entry; STEP POST updates that entry through
						// the same step id.
						handleStepStart(timestamp, currentObj);
					} else {
						handleStepFinish(timestamp, currentObj);
					}
					break;
				default:
					break;
				}
			}

			// Listeners get the instance under "testInstance" after this method's own handling has
			// updated it.
			Event event = new Event();
			event.addData("testInstance", currentInstance);
			runHooks(currentInstance, testFrameworkState, hookState, event);
		} catch (Throwable e) {
			logger.error("trackEvent: Exception testFrameworkState={} hookState={} exception={}",
					testFrameworkState, hookState, UtilityMethods.getStackTraceAsString(e));
		}
	}

	/**
	 * Handles callbacks that are neither Cucumber lifecycle events nor hooks (for example LOG).
	 */
	private void trackFrameworkEvent(TestFrameworkState testFrameworkState, HookState hookState, Object[] args) {
		// NONE is explicitly ignored, with a warning.
		if (TestFrameworkState.NONE.equals(testFrameworkState)) {
			logger.warn("trackEvent: ignored callback testFrameworkState={} hookState={} argsLength={}",
					testFrameworkState, hookState, args.length);
			return;
		}
		if (args.length == 0) {
			logger.error("trackEvent: empty args, testFrameworkState={} hookState={}", testFrameworkState, hookState);
			return;
		}
		// The lookup key is process id followed directly by thread id as strings; for example,
		// process 1234 and thread 7 give "12347". The thread's current test instance is the
		// fallback.
		TestFrameworkInstance instance = getTrackedInstance(UtilityMethods.getCurrentProcessId().toString()
				+ UtilityMethods.getCurrentThreadId().toString());
		if (instance == null) {
			instance = getCurrentTestInstance();
		}
		if (instance == null) {
			logger.error("trackEvent: unable to find instance, testFrameworkState={} hookState={} argsLength={}",
					testFrameworkState, hookState, args.length);
			return;
		}
		try {
			updateInstanceState(instance, testFrameworkState, hookState);
			// LOG reads the level from args[0] and the message from args[1]; both are stored as
			// strings through toString().
			if (TestFrameworkState.LOG.equals(testFrameworkState)) {
				logger.info("LOG event received, level={} message={} ", args[0], args[1]);
				addLogEntry(instance, args[0].toString(), args[1].toString());
			}
			Event event = new Event();
			event.addData("testInstance", instance);
			runHooks(instance, testFrameworkState, hookState, event);
		} catch (Exception e) {
			logger.error("trackEvent: Exception testFrameworkState={} hookState={} instance={} exception={}",
					testFrameworkState, hookState, instance.ref(), UtilityMethods.getStackTraceAsString(e));
		}
	}

	/**
	 * Builds one log entry and appends it to the most recently started hook's log list, or to the
	 * test-level logs when no hook has started.
	 */
	private static void addLogEntry(TestFrameworkInstance instance, String level, String message) {
		HashMap<String, Object> logEntry = new HashMap<>();
		// The hook id is added only while the instance's current state name matches the hook
		// pattern.
		if (FrameworkUtils.matchHookRegex(instance.getCurrentTestState().name())) {
			logEntry.put(TestFrameworkConstants.KEY_HOOK_ID,
					instance.getData(TestFrameworkConstants.KEY_HOOK_ID, null));
		}
		logEntry.put("kind", TestFrameworkConstants.KIND_LOG);
		logEntry.put("message", message);
		logEntry.put("level", level);
		logEntry.put("timestamp", LocalDateTime.now().toString());
		// Attach to the most recently started hook, else to the test's own logs.
		HashMap<String, Object> lastHook = null;
		// "test_hook_last_started" holds the state name of the last hook pushed by trackHookEvent.
		// Its list's last element is the newest hook of that kind.
		String lastStarted = (String) getState(instance, "test_hook_last_started", null);
		if (lastStarted != null) {
			HashMap<String, List<HashMap<String, Object>>> hooksStarted =
					(HashMap<String, List<HashMap<String, Object>>>) getState(instance, "test_hooks_started", null);
			if (hooksStarted != null && hooksStarted.containsKey(lastStarted)) {
				List<HashMap<String, Object>> hooks = hooksStarted.get(lastStarted);
				if (!hooks.isEmpty()) {
					lastHook = hooks.get(hooks.size() - 1);
				}
			}
		}
		if (lastHook != null) {
			((List<Object>) lastHook.get(TestFrameworkConstants.KEY_HOOK_LOGS)).add(logEntry);
		} else {
			((List<Object>) getState(instance, TestFrameworkConstants.KEY_TEST_LOGS, new ArrayList<>())).add(logEntry);
		}
	}

	/**
	 * Returns null instead of throwing for a missing position; for example, an args array of
	 * length 3 gives null for index 4.
	 */
	private static Object argumentAt(Object[] args, int index) {
		return args.length > index ? args[index] : null;
	}

	private void handleFeatureEvent(HookState hookState, Object[] args) {
		// Only PRE registers a source; a POST for a feature does nothing.
		if (!HookState.PRE.equals(hookState)) {
			return;
		}
		Object testSourceRead = argumentAt(args, 3);
		try {
			// A null or non-TestSourceRead argument fails here, and the failure is logged rather
			// than thrown.
			TestSourceRead event = (TestSourceRead) testSourceRead;
			testSources.addTestSourceReadEvent(event.getUri(), event);
		} catch (Exception e) {
			logger.error("registerFeatureSource: Error handling feature start: {}", e.getMessage(), e);
		}
	}

	/**
	 * Chooses the instance for a hook event. Step and per-scenario hooks use the running scenario
	 * instance; all-level hooks, and any hook with no scenario running, use the static-hook
	 * instance for this platform index and thread, created on demand.
	 */
	private TestFrameworkInstance resolveHookInstance(TestFrameworkState testFrameworkState) {
		boolean isAfterAll = TestFrameworkState.AFTER_ALL.equals(testFrameworkState);
		boolean isBeforeAll = TestFrameworkState.BEFORE_ALL.equals(testFrameworkState);
		String contextTarget = getStaticHookTarget();
		TrackedContext context = TrackedInstance.createContext(contextTarget);
		TestFrameworkInstance instance = (TestFrameworkInstance) getInstances().get(context.getId());
		TestFrameworkInstance current = getCurrentTestInstance();

		// For anything but BEFORE_ALL and AFTER_ALL, a current scenario instance wins over the
		// static-hook instance.
		if (!isAfterAll && !isBeforeAll && current != null) {
			return current;
		}
		// A BEFORE_ALL while a different instance is current on this thread discards the thread's
		// buffered hooks and forces a new static-hook instance, replacing the registered one under
		// the same context.
		if (isBeforeAll && current != null && current != instance) {
			// Another instance is current on this thread: drop its buffered hooks and start a fresh static-hook instance.
			bufferedStaticHooks.remove(Thread.currentThread().getId());
			instance = null;
		}
		if (instance == null) {
			instance = new TestFrameworkInstance(context, getTestFrameworks(), getTestFrameworksVersions(),
					testFrameworkState, HookState.PRE);
			setFrameworkSpecificDefaults(instance);
			setState(instance, TestFrameworkConstants.KEY_PLATFORM_INDEX, instance.getPlatformIndex());
			setInstance(context, instance);
			// An AFTER_ALL instance is not registered under the thread, so creating it does not
			// change which instance is current for this thread.
			if (!isAfterAll) {
				setInstanceWithThreadId(context, instance);
			}
			logger.info("resolveHookInstance: created static-hook instance target={} state={} instance={}",
					contextTarget, testFrameworkState, instance.ref());
		}
		return instance;
	}

	/**
	 * Creates and registers the instance for one scenario. The context target joins the scenario
	 * key and platform index; for example, "cucumber-junit6@features/login.feature:12@0".
	 */
	private TestFrameworkInstance createScenarioInstance(Instant timestamp, TestCaseStarted event) {
		// Clearing first keeps custom metadata from the previous scenario on this thread out of
		// the new instance's tags.
		CustomTagManager.clearTestLevelCustomMetadata();
		TestCase testCase = event.getTestCase();
		String contextTarget = "cucumber-junit6@" + scenarioKey(testCase) + "@" + UtilityMethods.getRunningPlatformIndex();
		TrackedContext context = TrackedInstance.createContext(contextTarget);
		TestFrameworkInstance instance = new TestFrameworkInstance(context, getTestFrameworks(),
				getTestFrameworksVersions(), TestFrameworkState.SCENARIO, HookState.PRE);
		// Base entries include the hooks already finished on this thread, taken from
		// bufferedStaticHooks together with any buffered BEFORE_ALL hook.
		Map<String, Object> entries = CucumberInstanceSupport.baseScenarioEntries(
				frameworkName(), frameworkVersion(), timestamp != null ? timestamp.toString() : LocalDateTime.now().toString(),
				CucumberInstanceSupport.hooksFinishedWithBufferedBeforeAll(bufferedStaticHooks));
		entries.put(TestFrameworkConstants.KEY_CUSTOM_TAGS,
				CustomTagManager.deepCopyMetadata(CustomTagManager.getTestLevelCustomMetadata()));
		setInstanceEntries(instance, entries);
		setState(instance, TestFrameworkConstants.KEY_PLATFORM_INDEX, instance.getPlatformIndex());
		setInstance(context, instance);
		// Registering by thread id makes this the instance that getCurrentTestInstance returns for
		// the scenario's later step, hook and POST events.
		setInstanceWithThreadId(context, instance);
		logger.info("createScenarioInstance: contextId={} target={} instance={}", context.getId(), contextTarget, instance.ref());
		// The container is built after registration. It may be null if building it failed, and
		// applyScenarioIdentity is still called with it.
		applyScenarioIdentity(instance, testCase, createScenarioContainer(event, instance));
		return instance;
	}

	/**
	 * Adds the identity entries for a scenario; any failure is logged and the instance keeps its
	 * base entries.
	 */
	private static void applyScenarioIdentity(TestFrameworkInstance instance, TestCase testCase, CucumberContainer container) {
		try {
			setInstanceEntries(instance, CucumberInstanceSupport.scenarioIdentityEntries(
					testCase, scenarioKey(testCase), container));
		} catch (Exception e) {
			logger.error("applyScenarioIdentity: Error loading scenario identity: {}", e.getMessage(), e);
		}
	}

	/**
	 * The result is applied before handleScenarioFinish, because that method clears the per-thread
	 * scenario state in its finally block.
	 */
	private void finishScenario(TestFrameworkInstance instance, TestCaseFinished finished) {
		applyScenarioResult(instance, finished);
		handleScenarioFinish(instance, finished);
	}

	/**
	 * Writes the final status, end time and, for failures, the failure entries, then recaptures
	 * custom tags so that tags added during the scenario are included.
	 */
	private void applyScenarioResult(TestFrameworkInstance instance, TestCaseFinished finished) {
		try {
			String status = CucumberInstanceSupport.translateTestCaseStatus(finished.getResult());
			com.browserstack.testOps.Result result = new com.browserstack.testOps.Result(status,
					finished.getResult().getError(), null);
			Map<String, Object> updates = new HashMap<>();
			updates.put(TestFrameworkConstants.KEY_TEST_RESULT, status);
			updates.put(TestFrameworkConstants.KEY_TEST_ENDED_AT, LocalDateTime.now().toString());
			// A result time is recorded only when the status differs from the default, meaning a
			// real outcome was translated.
			if (!status.equals(TestFrameworkConstants.DEFAULT_TEST_RESULT)) {
				updates.put(TestFrameworkConstants.KEY_TEST_RESULT_AT, LocalDateTime.now().toString());
			}
			if (result.isFailed()) {
				CucumberInstanceSupport.putFailureEntries(updates, result);
			}
			setInstanceEntries(instance, updates);
			applyCustomTags(instance);
		} catch (Exception e) {
			logger.error("loadScenarioResult: Error loading scenario result: {}", e.getMessage(), e);
		}
	}

	private static void applyCustomTags(TestFrameworkInstance instance) {
		Map<String, Object> updates = new HashMap<>();
		updates.put(TestFrameworkConstants.KEY_CUSTOM_TAGS, CustomTagManager.deepCopyMetadata(CustomTagManager.getTestLevelCustomMetadata()));
		setInstanceEntries(instance, updates);
	}

	/**
	 * First {@code Feature:} line of the source file, else a title derived from the file name.
	 */
	private static String resolveFeatureName(URI uri) {
		try {
			// Paths.get(uri) throws for non-file schemes such as classpath:, and for a null URI;
			// both fall through to deriving the name from the file name.
			for (String line : Files.readAllLines(Paths.get(uri))) {
				String trimmed = line.trim();
				if (trimmed.startsWith("Feature:")) {
					String name = trimmed.substring("Feature:".length()).trim();
					if (!name.isEmpty()) {
						return name;
					}
				}
			}
		} catch (Throwable ignored) {
			// file unreadable or bad URI -- fall through to the filename derivation
		}
		String raw = (uri != null && uri.getPath() != null && !uri.getPath().isEmpty())
				? uri.getPath() : (uri != null ? uri.toString() : "Feature");
		// Both separators are checked, so Windows-style paths also lose their directories.
		int slash = Math.max(raw.lastIndexOf('/'), raw.lastIndexOf('\\'));
		String name = slash >= 0 ? raw.substring(slash + 1) : raw;
		if (name.endsWith(".feature")) {
			name = name.substring(0, name.length() - ".feature".length());
		}
		return name;
	}

	/**
	 * Path of the feature file taken from its URI ({@code file://} and {@code classpath:} alike),
	 * or an empty string.
	 */
	private static String resolveFeaturePath(URI uri) {
		if (uri == null) {
			return "";
		}
		String path = uri.getPath();
		if (path != null && !path.isEmpty()) {
			return path;
		}
		// Opaque URIs have no path. For example, "classpath:features/a.feature" has the
		// scheme-specific part "features/a.feature", which becomes "/features/a.feature".
		String scheme = uri.getSchemeSpecificPart();
		if (scheme == null || scheme.isEmpty()) {
			return "";
		}
		return scheme.startsWith("/") ? scheme : ("/" + scheme);
	}

	/**
	 * Resolve the scenario's Gherkin metadata (feature/scenario fields, tags and examples)
	 * from {@link TestSourcesModelProxy}. If that lookup fails, including with a
	 * {@link LinkageError}, a minimal {@code bdd_meta_info} is built from the TestCase
	 * and the feature file instead.
	 */
	private CucumberContainer createScenarioContainer(TestCaseStarted event, TestFrameworkInstance instance) {
		CucumberContainer meta;
		// Earlier data on the thread is removed first, so a failure below leaves no stale
		// container for the step handlers.
		CurrentCucumberDataMap.currentCucumberTestData.remove();
		try {
			URI uri = event.getTestCase().getUri();
			// These thread locals must be set before any step event, because stepId and the
			// keyword lookup in handleStepStart read them.
			featureUri.set(uri);
			currentTestCase.set(event.getTestCase());
			List<String> tags = new ArrayList<>(currentTestCase.get().getTags());
			String name = currentTestCase.get().getName();
			try {
				currentFeature.set(testSources.getFeature(featureUri.get()));
				Feature feature = currentFeature.get();
				String featureName = feature.getName();
				String description = feature.getDescription();
				// The scenario definition is found by the test case's line in the feature source.
				Scenario stepsDefinitions = testSources.getScenarioDefinition(featureUri.get(),
						currentTestCase.get().getLocation().getLine());
				String path = resolveFeaturePath(featureUri.get());
				String scenarioName = stepsDefinitions.getName();
				String featureKeyword = stepsDefinitions.getKeyword();
				TestCase testCase = currentTestCase.get();
				// Each pickle of a scenario outline is located at its example row's line. The
				// Examples table with a body row on that line is the one that produced this test
				// case.
				Optional<Examples> matchingExample = stepsDefinitions.getExamples().stream()
						.filter(examples -> examples.getTableBody().stream().anyMatch(row -> row.getLocation().getLine().longValue() == testCase.getLocation().getLine()))
						.findFirst();
				List<String> exampleList;
				if (!matchingExample.isPresent()) {
					exampleList = Collections.emptyList();
				} else {
					Examples examples = matchingExample.get();
					Optional<TableRow> matchingRow = examples.getTableBody().stream()
							.filter(row -> row.getLocation().getLine().longValue() == testCase.getLocation().getLine())
							.findFirst();
					if (!matchingRow.isPresent()) {
						exampleList = Collections.emptyList();
					} else {
						TableRow row = matchingRow.get();
						// Header cells are paired with the row's cells by position. For example,
						// header [user, pass] and row [ann, x] give ["user : ann", "pass : x"].
						exampleList = IntStream.range(0, examples.getTableHeader().get().getCells().size())
								.mapToObj(i -> {
									String key = examples.getTableHeader().get().getCells().get(i).getValue();
									String value = row.getCells().get(i).getValue();
									return key + " : " + value;
								})
								.collect(Collectors.toList());
					}
				}
				meta = new CucumberContainer(featureName, description, path, name, scenarioName, featureKeyword, tags,
						exampleList);
			} catch (LinkageError | Exception e) {
				// Source lookup failed -- build a minimal bdd_meta_info from the TestCase name instead of null.
				logger.warn("Gherkin source parse unavailable ({}); attaching minimal bdd_meta_info from TestCase API for scenario '{}'",
						e.toString(), name);
				String featureName = resolveFeatureName(featureUri.get());
				String path = resolveFeaturePath(featureUri.get());
				// In the fallback, both the scenario name and the test case name come from the
				// TestCase, the keyword is "Scenario", and the description and examples are empty.
				meta = new CucumberContainer(featureName, "", path, name, name, "Scenario", tags, new ArrayList<>());
			}
			// Stored per thread so that step and scenario-finish handlers can add to the same
			// container.
			CurrentCucumberDataMap.currentCucumberTestData.set(meta);
			instance.updateData(TestFrameworkConstants.KEY_TEST_TAGS, tags);
			instance.updateData(KEY_BDD_META_INFO, meta.getMeta());
			return meta;
		} catch (Exception e) {
			logger.error("handleScenarioStart: Error handling scenario start: {}", e.getMessage(), e);
			// Returning null leaves no container on the thread, so later step events for this
			// scenario record no step entries.
			return null;
		}
	}

	/**
	 * Finalize the scenario status in its BDD metadata and clear the per-scenario thread state
	 * and attachment monitors.
	 */
	private void handleScenarioFinish(TestFrameworkInstance instance, TestCaseFinished event) {
		try {
			CucumberContainer meta = CurrentCucumberDataMap.currentCucumberTestData.get();
			if (meta != null) {
				// The status is translated the same way applyScenarioResult translates it, so the
				// metadata and the instance agree.
				String status = CucumberInstanceSupport.translateTestCaseStatus(event.getResult());
				meta.updateTestCaseStatus(status, event.getResult().getError());
				instance.updateData(KEY_BDD_META_INFO, meta.getMeta());
			}
		} catch (Throwable e) {
			logger.error("handleScenarioFinish: Error handling scenario finish: {}", e.getMessage(), e);
		} finally {
			currentFeature.remove();
			featureUri.remove();
			currentTestCase.remove();
			CurrentCucumberDataMap.currentCucumberTestData.remove();
			FolderMonitor.stopQuietly(testLevelMonitor.get());
			FolderMonitor.stopQuietly(buildLevelMonitor.get());
			testLevelMonitor.remove();
			buildLevelMonitor.remove();
		}
	}

	/**
	 * Joins cells with tabs and rows with newlines and skips empty rows. For example,
	 * [[a,b],[c,d]] gives "a\tb\nc\td\n".
	 */
	private static String dataTableToText(DataTableArgument dataTable) {
		List<List<String>> cells = dataTable.cells();
		StringBuilder examples = new StringBuilder();
		for (List<String> row : cells) {
			if (!row.isEmpty()) {
				for (int i = 0; i < row.size(); i++) {
					if (i == row.size() - 1) {
						examples.append(row.get(i));
					} else {
						examples.append(row.get(i));
						examples.append('\t');
					}
				}
				examples.append('\n');
			}
		}
		return examples.toString();
	}

	@Override
	public Object newStepData(String stepText, String status, String errorMessage) {
		return new StepData(stepText, status, errorMessage);
	}

	/**
	 * Immutable step report whose text, status and error message feed the step-related instance
	 * state.
	 */
	public static class StepData {
		private final String stepText;
		private final String status;
		private final String errorMessage;

		public StepData(String stepText, String status, String errorMessage) {
			this.stepText = stepText;
			this.status = status;
			this.errorMessage = errorMessage;
		}

		public String getStepText() {
			return stepText;
		}

		public String getStatus() {
			return status;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}

	/**
	 * Accepts either a StepData or a Cucumber TestStepStarted. Only the latter adds a step entry
	 * to the container, and only for pickle steps, not hook steps.
	 */
	private void handleStepStart(Instant timestamp, Object testStepStartedData) {
		try {
			String status = null;
			String errorMessage = null;
			String displayName = null;
			String currentStep = null;
			if (testStepStartedData instanceof StepData) {
				StepData stepData = (StepData) testStepStartedData;
				status = stepData.getStatus();
				errorMessage = stepData.getErrorMessage();
				displayName = stepData.getStepText();
			} else {
				// Without a StepData, the session name falls back to the scenario name from the
				// thread's container.
				CucumberContainer meta = CurrentCucumberDataMap.currentCucumberTestData.get();
				if (meta != null) {
					displayName = meta.getScenarioName();
				}
			}
			if (testStepStartedData instanceof TestStepStarted) {
				TestStepStarted event = (TestStepStarted) testStepStartedData;
				CucumberContainer meta = CurrentCucumberDataMap.currentCucumberTestData.get();
				if (event.getTestStep() instanceof PickleStepTestStep) {
					PickleStepTestStep step = (PickleStepTestStep) event.getTestStep();
					// UNDEFINED is also used when the source has no keyword for the step's line.
					String keyword = "UNDEFINED";
					try {
						// The Gherkin source model may fail to link (LinkageError); the step is then
						// reported with the UNDEFINED keyword.
						keyword = Optional.ofNullable(
								testSources.getKeywordFromSource(featureUri.get(), step.getStep().getLine()))
								.orElse("UNDEFINED");
					} catch (LinkageError | Exception e) {
						logger.debug("handleStepStart: gherkin keyword lookup unavailable ({}); reporting step with UNDEFINED keyword",
								e.toString());
					}
					String stepArgument = "";
					StepArgument argument = step.getStep().getArgument();
					if (argument instanceof DataTableArgument) {
						stepArgument = dataTableToText((DataTableArgument) argument);
					} else if (argument instanceof DocStringArgument) {
						stepArgument = ((DocStringArgument) argument).getContent();
					}
					currentStep = step.getStep().getText();
					if (meta != null) {
						Map<String, Object> stepsMap = new HashMap<>();
						// Built the same way at step finish, so updateStepData can find this
						// entry.
						stepsMap.put("id", stepId(step));
						stepsMap.put("keyword", keyword);
						stepsMap.put("text", step.getStep().getText());
						// An empty argument is stored as null rather than as an empty string.
						stepsMap.put("step_argument", stepArgument.equals("") ? null : stepArgument);
						stepsMap.put("started_at", timestamp.toString());
						stepsMap.put("finished_at", null);
						stepsMap.put("duration", null);
						// Starts as pending with no finish time or duration; handleStepFinish
						// later fills in the result and finish time.
						stepsMap.put("result", "pending");
						meta.addStepData(stepsMap);
					}
				}
			}
			TestFrameworkInstance instance = getCurrentTestInstance();
			if (instance != null) {
				setState(instance, TestFrameworkConstants.KEY_SESSION_NAME, displayName);
				// A TestStepStarted carries no status, so the step result becomes "unknown" until
				// the step finishes.
				setState(instance, TestFrameworkConstants.KEY_STEP_RESULT, status != null ? status.toLowerCase() : "unknown");
				setState(instance, TestFrameworkConstants.KEY_STEP_FAILURE_REASON, errorMessage);
				// The step end key is written with the start timestamp here and overwritten at
				// step finish.
				setState(instance, TestFrameworkConstants.KEY_STEP_ENDED_AT, timestamp.toString());
				if (currentStep != null) {
					setState(instance, TestFrameworkConstants.KEY_STEP_NAME, currentStep);
				}
			}
		} catch (Exception e) {
			logger.error("handleStepStart: Error handling step start: {}", e.getMessage(), e);
		}
	}

	private void handleStepFinish(Instant timestamp, Object testStepFinishedData) {
		try {
			String status = null;
			String errorMessage = null;
			String currentStep = null;
			if (testStepFinishedData == null) {
				logger.debug("No instance provided for step finish handling");
				return;
			}
			// The page is looked up only to log its absence; step handling goes on without it.
			Object page = AutomationFramework.getTrackedInstance() != null
					? AutomationFramework.getTrackedInstance().getDriver() : null;
			if (page == null) {
				logger.debug("No driver/page available for step finish handling");
			}
			if (testStepFinishedData instanceof TestStepFinished) {
				TestStepFinished event = (TestStepFinished) testStepFinishedData;
				CucumberContainer meta = CurrentCucumberDataMap.currentCucumberTestData.get();
				if (event.getTestStep() instanceof PickleStepTestStep) {
					PickleStepTestStep step = (PickleStepTestStep) event.getTestStep();
					if (meta != null) {
						Map<String, Object> stepsMap = new HashMap<>();
						stepsMap.put("id", stepId(step));
						stepsMap.put("finished_at", timestamp.toString());
						// Translated with the same mapping as the scenario status.
						stepsMap.put("result", CucumberInstanceSupport.translateTestCaseStatus(event.getResult()));
						Throwable error = event.getResult().getError();
						if (error != null) {
							// The failure type comes from the error's string form. For example,
							// "java.lang.AssertionError: expected 1" gives AssertionError, and
							// "java.lang.NullPointerException" gives UnhandledError.
							stepsMap.put("failure_reason", error.toString() != null ? error.toString()
									: error.getMessage().replaceAll("\n", " "));
							stepsMap.put("failure_type",
									error.toString().indexOf("AssertionError") != -1 ? "AssertionError" : "UnhandledError");
						}
						// Status, error and step name are set only when a container exists, so a
						// TestStepFinished without metadata leaves the step result as "unknown".
						status = CucumberInstanceSupport.translateTestCaseStatus(event.getResult());
						errorMessage = error != null ? error.toString() : null;
						currentStep = step.getStep().getText();
						meta.updateStepData(stepsMap);
					}
				}
			} else if (testStepFinishedData instanceof StepData) {
				StepData stepData = (StepData) testStepFinishedData;
				status = stepData.getStatus();
				errorMessage = stepData.getErrorMessage();
			} else {
				logger.debug("Instance is neither TestStepFinished nor StepData, cannot extract step details");
			}
			TestFrameworkInstance instance = getCurrentTestInstance();
			if (instance != null) {
				// Lower-cased for storage; for example, "PASSED" is stored as "passed".
				setState(instance, TestFrameworkConstants.KEY_STEP_RESULT, status != null ? status.toLowerCase() : "unknown");
				setState(instance, TestFrameworkConstants.KEY_STEP_FAILURE_REASON, errorMessage);
				setState(instance, TestFrameworkConstants.KEY_STEP_ENDED_AT, timestamp.toString());
				if (currentStep != null) {
					setState(instance, TestFrameworkConstants.KEY_STEP_NAME, currentStep);
				}
			}
		} catch (Exception e) {
			logger.error("handleStepFinish: Error handling step finish: {}", e.getMessage(), e);
		}
	}

	private static String relativeUri(TestCase testCase) {
		String uri = testCase.getUri().toString();
		// URIs outside the working directory are returned whole.
		if (uri.startsWith(currentDirUri)) {
			return uri.substring(currentDirUri.length());
		}
		return uri;
	}

	private static String scenarioKey(TestCase testCase) {
		// Example: "features/login.feature:12". Outline rows have different lines, so they get
		// different keys.
		return relativeUri(testCase) + ":" + testCase.getLocation().getLine();
	}

	private static String scenarioId(TestCase testCase) {
		// computeIfAbsent makes concurrent callers with the same key receive one UUID.
		return scenarioIds.computeIfAbsent(scenarioKey(testCase), key -> UUID.randomUUID().toString());
	}

	private static String stepId(PickleStepTestStep step) {
		Feature feature = currentFeature.get();
		// When no feature was resolved, the URI string is used instead, or "null" when no URI is
		// set.
		String featureKey = feature != null ? feature.getName() : String.valueOf(featureUri.get());
		return featureKey + scenarioId(currentTestCase.get()) + step.getStep().getText() + step.getStep().getLine();
	}

	/**
	 * One static-hook target per platform index and thread, so hooks on different worker threads
	 * never share an instance.
	 */
	private static String getStaticHookTarget() {
		return "cucumber-junit6-static-hooks@" + UtilityMethods.getRunningPlatformIndex()
				+ "@" + UtilityMethods.getCurrentThreadId();
	}

	/**
	 * Seeds a new static-hook instance with framework name and version, empty log and hook maps
	 * for trackHookEvent to fill, a fresh UUID, the default result and a start time.
	 */
	private void setFrameworkSpecificDefaults(TestFrameworkInstance instance) {
		String frameworkName = frameworkName();
		String frameworkVersion = frameworkVersion();
		Map<String, Object> defaultEntries = new HashMap<String, Object>() {
			{
				put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, frameworkName);
				put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, frameworkVersion);
				put(TestFrameworkConstants.KEY_TEST_LOGS, new ArrayList<HashMap<String, Object>>());
				put("test_hooks_started", new HashMap<>());
				put("test_hooks_finished", new HashMap<>());
				put(TestFrameworkConstants.KEY_TEST_UUID, UUID.randomUUID().toString());
				put(TestFrameworkConstants.KEY_TEST_RESULT, TestFrameworkConstants.DEFAULT_TEST_RESULT);
				put(TestFrameworkConstants.KEY_TEST_STARTED_AT, LocalDateTime.now().toString());
			}
		};
		setInstanceEntries(instance, defaultEntries);
	}

	private String frameworkName() {
		// "Cucumber-Junit6" is the fallback name passed to the resolver.
		return CucumberInstanceSupport.resolveFrameworkName(getTestFrameworks(), "Cucumber-Junit6");
	}

	private String frameworkVersion() {
		// Candidates are passed in order: the resolved framework name, "cucumber", then every
		// configured framework name.
		List<String> frameworks = new ArrayList<>();
		frameworks.add(frameworkName());
		frameworks.add("cucumber");
		if (getTestFrameworks() != null) {
			frameworks.addAll(getTestFrameworks());
		}
		return CucumberInstanceSupport.resolveFrameworkVersion(getTestFrameworksVersions(), frameworks);
	}

	/**
	 * Starts the attachment monitors before a hook and collects the attachments after it,
	 * then records the hook.
	 */
	private void handleHookEvent(TestFrameworkInstance instance, TestFrameworkState testFrameworkState,
			HookState hookState, Object[] args) {
		List<Path> testLevelAttachments = new ArrayList<>();
		List<Path> buildLevelAttachments = new ArrayList<>();
		// Example: with platform index 0, the base is "~/.browserstack/UploadedAttachments-0",
		// holding the TestLevel, BuildLevel and HookLevel folders.
		Path bsAttachmentBasePath = Paths.get(System.getProperty("user.home"), ".browserstack",
				"UploadedAttachments-" + UtilityMethods.getRunningPlatformIndex());
		if (HookState.PRE.equals(hookState)) {
			instance.updateData(TestFrameworkConstants.KEY_HOOK_ID, UUID.randomUUID().toString());
			startAttachmentMonitors(instance, bsAttachmentBasePath);
		} else {
			collectHookAttachments(instance, testFrameworkState, bsAttachmentBasePath, testLevelAttachments,
					buildLevelAttachments);
		}
		trackHookEvent(instance, testFrameworkState, hookState, testLevelAttachments, buildLevelAttachments, args);
	}

	/**
	 * Records a hook's start or finish on the instance. The hook method is resolved reflectively
	 * from the static hook definition or the hook test step.
	 */
	public void trackHookEvent(TestFrameworkInstance instance, TestFrameworkState testFrameworkState,
			HookState hookState, List<Path> testLevelAttachments,
			List<Path> buildLevelAttachments, Object... args) {
        // args[0] is the hook source (a StaticHookDefinition or HookTestStep) and args[1] is its
        // result.
        final String frameworkState = testFrameworkState.name();
        Object hookTestStep = argumentAt(args, 0);
        Object testStepResult = argumentAt(args, 1);

        // Started and finished hooks are lists keyed by state name. The started list works as a
        // stack that each POST pops.
        HashMap<String, List<HashMap<String, Object>>> testHooksStarted =
                (HashMap<String, List<HashMap<String, Object>>>) TestFramework.getState(instance,
                        "test_hooks_started", new HashMap<>());
        if (!testHooksStarted.containsKey(frameworkState))
            testHooksStarted.putIfAbsent(frameworkState, new ArrayList<>());

        HashMap<String, List<HashMap<String, Object>>> testHooksFinished =
                (HashMap<String, List<HashMap<String, Object>>>) TestFramework.getState(instance,
                        "test_hooks_finished", new HashMap<>());
        if (!testHooksFinished.containsKey(frameworkState))
            testHooksFinished.putIfAbsent(frameworkState, new ArrayList<>());

        HashMap<String, Object> setDict = new HashMap<>();
        setDict.put("test_hooks_started", testHooksStarted);
        setDict.put("test_hooks_finished", testHooksFinished);

        String hookName;
        String filePath;
        Method hookMethod = resolveHookMethod(hookTestStep);

        // An unresolved hook method returns before anything is written back, so neither a start
        // nor a finish is recorded for this call.
        if (hookMethod == null) {
            logger.warn("trackHookEvent: unable to resolve hook method, testFrameworkState={} hookState={} source={}",
                    testFrameworkState, hookState, hookTestStep);
            return;
        }

        hookName = hookMethod.getName();
        String hookDeclaringClass = hookMethod.getDeclaringClass().getName();
        filePath = UtilityMethods.getFilePathFromClassName(hookDeclaringClass);

        // PRE pushes a new entry that carries the hook id set by handleHookEvent, the default
        // result and an empty log list.
        if (HookState.PRE.equals(hookState)) {
            HashMap<String, Object> testCaseHook = new HashMap<String, Object>() {{
                put("key", frameworkState);
                put(TestFrameworkConstants.KEY_HOOK_ID,
                        instance.getData(TestFrameworkConstants.KEY_HOOK_ID, ""));
                put(TestFrameworkConstants.KEY_HOOK_RESULT, TestFrameworkConstants.DEFAULT_HOOK_RESULT);
                put(TestFrameworkConstants.KEY_EVENT_STARTED_AT, LocalDateTime.now().toString());
                put(TestFrameworkConstants.KEY_HOOK_LOGS, new ArrayList<HashMap<String, Object>>());
                put(TestFrameworkConstants.KEY_HOOK_NAME, hookName);
                put(TestFrameworkConstants.KEY_CUSTOM_TAGS,
                        CustomTagManager.deepCopyMetadata(CustomTagManager.getTestLevelCustomMetadata()));
                put(TestFrameworkConstants.KEY_TEST_FILE_PATH, filePath);
                put(TestFrameworkConstants.KEY_TEST_LOCATION, filePath);
            }};
            testHooksStarted.get(frameworkState).add(testCaseHook);

            // addLogEntry uses this to route later LOG events into this hook's logs.
            setDict.put("test_hook_last_started", frameworkState);
        } else {
            // POST pops the newest started entry of the same state, so repeated hooks of one kind
            // pair up last-in first-out. An empty list means nothing is finished.
            List<HashMap<String, Object>> hookList =
                    testHooksStarted.getOrDefault(frameworkState, new ArrayList<>());
            if (!hookList.isEmpty()) {
                final HashMap<String, Object> hookDetails = hookList.remove(hookList.size() - 1);

                String status = CucumberInstanceSupport.resolveHookResult(testStepResult);
                // The stored result changes only when the resolved status is non-null and not the
                // default.
                if (status != null && !status.equals(TestFrameworkConstants.DEFAULT_HOOK_RESULT)) {
                    hookDetails.put(TestFrameworkConstants.KEY_HOOK_RESULT, status);
                }
                // Failures in per-scenario and per-step hooks are added to the session's error
                // list. For example, hook "setUp" failing with IllegalStateException "x" adds
                // "setUp: java.lang.IllegalStateException: x" and marks the session failed.
                if ("failed".equalsIgnoreCase(status) && isPerStepHook(testFrameworkState)) {
                    Throwable failure = (testStepResult instanceof Result) ? ((Result) testStepResult).getError()
                            : (testStepResult instanceof com.browserstack.testOps.Result)
                                    ? ((com.browserstack.testOps.Result) testStepResult).getException() : null;
                    // The list is copied before appending, and the copy is stored back as a new
                    // value.
                    List<String> errorMessages = new ArrayList<>((List<String>) getState(instance,
                            TestFrameworkConstants.KEY_ACCUMULATED_ERROR_MESSAGES, new ArrayList<>()));
                    errorMessages.add((hookName + ": " + (failure != null ? failure.toString() : "hook failed"))
                            .replaceAll("\n", " "));
                    setState(instance, TestFrameworkConstants.KEY_ACCUMULATED_ERROR_MESSAGES, errorMessages);
                    setState(instance, TestFrameworkConstants.KEY_ACCUMULATED_SESSION_STATUS, "failed");
                }
                hookDetails.put(TestFrameworkConstants.KEY_CUSTOM_TAGS,
                        CustomTagManager.deepCopyMetadata(CustomTagManager.getTestLevelCustomMetadata()));
                hookDetails.put(TestFrameworkConstants.KEY_EVENT_ENDED_AT, LocalDateTime.now().toString());
                // Attachment entries are added before sending, and a failed send is only logged,
                // so the hook is still recorded as finished.
                addAttachmentLogs(hookDetails, testLevelAttachments, buildLevelAttachments);
                try {
                    sendLogCreatedEvent(instance, testFrameworkState, hookDetails);
                } catch (Exception e) {
                    logger.warn("trackHookEvent: attachment log send failed for hook {}: {}",
                            frameworkState, e.getMessage());
                }
                testHooksFinished.get(frameworkState).add(hookDetails);
                setDict.put("test_hook_last_finished", frameworkState);

                // Buffer the finished hook so later scenario instances can be seeded with it.
                CucumberInstanceSupport.bufferStaticHook(bufferedStaticHooks, testFrameworkState, hookDetails);
            }
        }
        // The hook maps and last-started or last-finished markers are written back in one call.
        setInstanceEntries(instance, setDict);
        logger.debug("trackHookEvent: state={}.{} framework={} hooksStarted={} hooksFinished={}",
                frameworkState, hookState, "Cucumber-Junit6",
                testHooksStarted.get(frameworkState), testHooksFinished.get(frameworkState));
    }

    /**
     * Finds the Java method behind a hook. A StaticHookDefinition holds it in a "method" field up
     * its class chain; a HookTestStep needs the chain definitionMatch, hookDefinition, delegate,
     * method. Other inputs and any reflection failure give null.
     */
    private static Method resolveHookMethod(Object hookTestStep) {
        try {
            if (hookTestStep instanceof StaticHookDefinition) {
                return (Method) ReflectionUtils.getFieldFromSuperClass("method", hookTestStep);
            } else if (hookTestStep instanceof HookTestStep) {
                Object definitionMatch = ReflectionUtils.getDeclaredField("definitionMatch", hookTestStep);
                Object hookDefinition = ReflectionUtils.getDeclaredField("hookDefinition", definitionMatch);
                Object delegate = ReflectionUtils.getDeclaredField("delegate", hookDefinition);
                return (Method) ReflectionUtils.getFieldFromSuperClass("method", delegate);
            }
        } catch (Throwable e) {
            logger.error("resolveHookMethod: unable to reflect hook method from {}: {}",
                    hookTestStep, e.getMessage());
            return null;
        }
        return null;
    }

    /**
     * True for per-scenario and per-step hooks; only BEFORE_ALL and AFTER_ALL are outside this
     * set.
     */
    private static boolean isPerStepHook(TestFrameworkState state) {
        return TestFrameworkState.BEFORE_EACH.equals(state) || TestFrameworkState.AFTER_EACH.equals(state)
                || TestFrameworkState.BEFORE_STEP.equals(state) || TestFrameworkState.AFTER_STEP.equals(state);
    }
	private void collectHookAttachments(TestFrameworkInstance instance, TestFrameworkState testFrameworkState,
			Path bsAttachmentBasePath, List<Path> testAttachments, List<Path> buildAttachments) {
		// Only these saved lists survive into the caller's lists after the finally block.
		List<Path> savedTestAttachments = new ArrayList<>();
		List<Path> savedBuildAttachments = new ArrayList<>();
		try {
			FolderMonitor buildMon = buildLevelMonitor.get();
			FolderMonitor testMon = testLevelMonitor.get();
			// Files the monitors detected since they started are added first.
			if (buildMon != null) {
				buildAttachments.addAll(buildMon.getNewFilesSinceStart());
			}
			if (testMon != null) {
				testAttachments.addAll(testMon.getNewFilesSinceStart());
			}
			// Files in the TestLevel folder modified at or after the hook's recorded start are
			// also added when not already listed. A start of 0 means no start was recorded, so the
			// scan is skipped.
			long startMs = ((Number) instance.getData("hookAttachStartMs", 0L)).longValue();
			if (startMs > 0) {
				java.io.File testDir = bsAttachmentBasePath.resolve("TestLevel").toFile();
				java.io.File[] files = testDir.isDirectory() ? testDir.listFiles() : null;
				if (files != null) {
					for (java.io.File f : files) {
						if (f.isFile() && f.lastModified() >= startMs && !testAttachments.contains(f.toPath())) {
							testAttachments.add(f.toPath());
						}
					}
				}
			}
			// Only all-level hooks have their files moved into HookLevel. For per-scenario and
			// per-step hooks nothing is saved, so both caller lists end up empty.
			if (!isPerStepHook(testFrameworkState)) {
				Path hookBase = bsAttachmentBasePath.resolve("HookLevel");
				try {
					Files.createDirectories(hookBase);
					savedTestAttachments.addAll(migrateAttachments(testAttachments, hookBase));
					Path buildHookBase = hookBase.resolve("BuildLevelHookEvent");
					Files.createDirectories(buildHookBase);
					savedBuildAttachments.addAll(migrateAttachments(buildAttachments, buildHookBase));
				} catch (IOException e) {
					logger.error("Attachment migration failed: {}", e.getMessage());
				}
			}
		} catch (Throwable e) {
			logger.error("collectHookAttachments: failed to collect hook attachments: {}", e.getMessage());
		} finally {
			// The caller's lists are replaced with the moved target paths, so the caller sees the
			// new locations or nothing.
			testAttachments.clear();
			testAttachments.addAll(savedTestAttachments);
			buildAttachments.clear();
			buildAttachments.addAll(savedBuildAttachments);
			// Monitors are stopped and cleared after AFTER_EACH and AFTER_ALL, so the next hook's
			// PRE starts fresh ones.
			if (TestFrameworkState.AFTER_EACH.equals(testFrameworkState)
					|| TestFrameworkState.AFTER_ALL.equals(testFrameworkState)) {
				FolderMonitor.stopQuietly(testLevelMonitor.get());
				FolderMonitor.stopQuietly(buildLevelMonitor.get());
				testLevelMonitor.remove();
				buildLevelMonitor.remove();
			}
		}
	}

	/**
	 * Starts the TestLevel and BuildLevel monitors if they are missing or stopped, creating the
	 * folders as needed, then records the hook start time in the instance.
	 */
	private static void startAttachmentMonitors(TestFrameworkInstance instance, Path bsAttachmentBasePath) {
		try {
			if (testLevelMonitor.get() == null || !testLevelMonitor.get().isRunning()) {
				Path attachDir = bsAttachmentBasePath.resolve("TestLevel");
				if (!Files.exists(attachDir)) {
					Files.createDirectories(attachDir);
				}
				// Each monitor polls its folder with an interval argument of 1000.
				testLevelMonitor.set(new FolderMonitor(attachDir.toString(), 1000L));
				testLevelMonitor.get().start();
			}
			if (buildLevelMonitor.get() == null || !buildLevelMonitor.get().isRunning()) {
				Path attachDir = bsAttachmentBasePath.resolve("BuildLevel");
				if (!Files.exists(attachDir)) {
					Files.createDirectories(attachDir);
				}
				buildLevelMonitor.set(new FolderMonitor(attachDir.toString(), 1000L));
				buildLevelMonitor.get().start();
			}
			// getNewFilesSinceStart is called on both monitors and its result discarded before the
			// start time is recorded.
			if (testLevelMonitor.get() != null) {
				testLevelMonitor.get().getNewFilesSinceStart();
			}
			if (buildLevelMonitor.get() != null) {
				buildLevelMonitor.get().getNewFilesSinceStart();
			}
			// collectHookAttachments compares file modification times against this value.
			instance.updateData("hookAttachStartMs", System.currentTimeMillis());
		} catch (Throwable e) {
			logger.error("startAttachmentMonitors: failed to start folder monitors: {}", e.getMessage());
		}
	}

	/**
	 * Moves each file into baseDir under the same name and returns only the moved targets.
	 * Files.move without options fails when the target exists; such a file is logged and left out.
	 */
	private static List<Path> migrateAttachments(List<Path> sourceFiles, Path baseDir) {
		List<Path> movedFiles = new ArrayList<>();
		sourceFiles.forEach(source -> {
			final Path target = baseDir.resolve(source.getFileName());
			try {
				Files.move(source, target);
				movedFiles.add(target);
			} catch (IOException e) {
				logger.error("Attachment migration failed for {}: {}", source, e.getMessage());
			}
		});
		return movedFiles;
	}

	public void sendLogCreatedEvent(TestFrameworkInstance instance, TestFrameworkState testFrameworkState,
	        HashMap<String, Object> hookDetails) {
	    SdkCLI sdk = SdkCLI.getInstance();
	    final TrackedContext context = instance.getContext();
	    // Only the hook's "logs" list is sent; with no entries, no request is built.
	    final List<HashMap<String, Object>> logEvents = (List<HashMap<String, Object>>) hookDetails.getOrDefault("logs", new ArrayList<>());
	    if (logEvents.isEmpty()) {
	        logger.info("sendLogCreatedEvent: No Log Events to send");
	        return;
	    }
	    ObjectMapper objectMapper = new ObjectMapper();
	    Sdk.LogCreatedEventRequest.Builder logEventRequestBuilder;
	    Sdk.ExecutionContext.Builder sdkContext = Sdk.ExecutionContext.newBuilder();
	    // The execution context carries the thread and process ids of the instance's context, not
	    // those of the calling thread.
	    sdkContext.setThreadId(Integer.toString(context.getThreadId()))
	            .setProcessId(Long.toString((long) context.getProcessId()));

	    // binSessionId comes from the inherited framework state. The worker id is the id of the
	    // thread making this call.
	    logEventRequestBuilder = Sdk.LogCreatedEventRequest.newBuilder()
	            .setBinSessionId(binSessionId).setPlatformIndex(instance.getPlatformIndex())
	            .setExecutionContext(sdkContext.build())
	            .setClientWorkerId(String.valueOf(Thread.currentThread().getId()));
	    for (HashMap<String, Object> event : logEvents) {
	        try {
	            // Only TEST_ATTACHMENT entries become log entries; other kinds in the list are
	            // skipped.
	            if (event.get("kind").toString().equals("TEST_ATTACHMENT")) {
	                // Each entry uses the hook id as its UUID and copies the file name, size and
	                // path that addAttachmentLogs stored.
	                final Sdk.LogCreatedEventRequest.LogEntry.Builder logEntryBuilder = Sdk.LogCreatedEventRequest.LogEntry.newBuilder()
	                        .setTestFrameworkName(getState(instance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, "").toString())
	                        .setTestFrameworkVersion(getState(instance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, "").toString())
	                        .setTestFrameworkState(testFrameworkState.name())
	                        .setUuid(hookDetails.get(TestFrameworkConstants.KEY_HOOK_ID).toString())
	                        .setMessage(GrpcPayloadUtils.toLogMessageBytes(event.get("message"), objectMapper))
	                        .setKind(event.get("kind").toString())
	                        .setTimestamp(event.get("timestamp").toString())
	                        .setLevel(event.get("level").toString())
	                        .setFileName(event.get("fileName").toString())
	                        .setFileSize(((Long) event.get("fileSize")).longValue())
	                        .setFilePath(event.get("filePath").toString());
	                logEventRequestBuilder.addLogs(logEntryBuilder);
	            }
	        } catch (JsonProcessingException e) {
	            logger.info("sendLogCreatedEvent: Error processing grpc request: event={}, error={}", hookDetails, e.getMessage());
	            throw new RuntimeException(e);
	        }
	    }
	    Sdk.LogCreatedEventResponse logCreatedEventResponse = null;
	    try {
	        // One request carries all attachment entries for the hook.
	        logCreatedEventResponse = sdk.service.logCreatedEvent(logEventRequestBuilder.build());
	        logger.info("sendLogCreatedEvent: event={}, response={}", hookDetails, logCreatedEventResponse);
	    } catch (Exception e) {
	        logger.info("sendLogCreatedEvent: Error Sending grpc call: hook={}, error={}", hookDetails, e.getMessage());
	        throw new RuntimeException(e);
	    }
	}
	
	/**
	 * Appends one TEST_ATTACHMENT entry for each existing file: test files carry hook_run_uuid and
	 * level "", build files carry build_run_uuid and level "BuildLevel". Paths that are no longer
	 * files are skipped.
	 */
	private static void addAttachmentLogs(HashMap<String, Object> hookContainer, List<Path> testAttachments, List<Path> buildAttachments) {
        List<HashMap<String, Object>> logs = (List<HashMap<String, Object>>) hookContainer.getOrDefault("logs", new ArrayList<>());

        for (Path path : testAttachments) {
            File file = path.toFile();
            if (file.isFile()) {
                HashMap<String, Object> attachment = new HashMap<>();
                attachment.put("kind", "TEST_ATTACHMENT");
                // The timestamp is the file's last-modified time, not the time the hook finished.
                attachment.put("timestamp", Instant.ofEpochMilli(file.lastModified()).toString());
                attachment.put("hook_run_uuid", hookContainer.get(TestFrameworkConstants.KEY_HOOK_ID));
                attachment.put("fileName", file.getName());
                attachment.put("fileSize", file.length());
                attachment.put("attachmentType", "MANUAL_UPLOAD");
                attachment.put("level", "");
                attachment.put("filePath", file.getAbsolutePath());
                logs.add(attachment);
            }
        }

        for (Path path : buildAttachments) {
            File file = path.toFile();
            if (file.isFile()) {
                HashMap<String, Object> attachment = new HashMap<>();
                attachment.put("kind", "TEST_ATTACHMENT");
                attachment.put("timestamp", Instant.ofEpochMilli(file.lastModified()).toString());
                attachment.put("build_run_uuid", hookContainer.get(TestFrameworkConstants.KEY_HOOK_ID));
                attachment.put("fileName", file.getName());
                attachment.put("fileSize", file.length());
                attachment.put("attachmentType", "MANUAL_UPLOAD");
                attachment.put("level", "BuildLevel");
                attachment.put("filePath", file.getAbsolutePath());
                logs.add(attachment);
            }
        }

        // Stored back so that a list newly created here becomes the hook's "logs" entry.
        hookContainer.put("logs", logs);
    }
}
