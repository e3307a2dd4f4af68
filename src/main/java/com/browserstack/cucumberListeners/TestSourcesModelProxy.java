package com.browserstack.cucumberListeners;

import io.cucumber.gherkin.GherkinParser;
import io.cucumber.messages.types.Background;
import io.cucumber.messages.types.Envelope;
import io.cucumber.messages.types.Examples;
import io.cucumber.messages.types.Feature;
import io.cucumber.messages.types.FeatureChild;
import io.cucumber.messages.types.GherkinDocument;
import io.cucumber.messages.types.Location;
import io.cucumber.messages.types.RuleChild;
import io.cucumber.messages.types.Scenario;
import io.cucumber.messages.types.Step;
import io.cucumber.messages.types.TableRow;
import io.cucumber.plugin.event.TestSourceRead;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Gherkin documents of the feature files Cucumber read, by URI: each source is kept as it is
 * read and parsed on first use, then looked up for its feature, the scenario at a line and the
 * keyword of the step at a line.
 */
public class TestSourcesModelProxy {
    private final Map<URI, TestSourceRead> sources = new ConcurrentHashMap<>();
    private final Map<URI, GherkinDocument> documents = new ConcurrentHashMap<>();

    public void addTestSourceReadEvent(URI uri, TestSourceRead event) {
        sources.put(uri, event);
        documents.remove(uri);
    }

    /** The feature of the file, or null when its source was not read or holds no feature. */
    public Feature getFeature(URI uri) {
        GherkinDocument document = getDocument(uri);
        return document != null ? document.getFeature().orElse(null) : null;
    }

    /**
     * The scenario (or outline) declared at the line, or the outline one of whose example rows is
     * at the line; null when there is none.
     */
    public Scenario getScenarioDefinition(URI uri, int line) {
        for (Scenario scenario : scenarios(getFeature(uri))) {
            if (line(scenario.getLocation()) == line) {
                return scenario;
            }
            for (Examples examples : scenario.getExamples()) {
                for (TableRow row : examples.getTableBody()) {
                    if (line(row.getLocation()) == line) {
                        return scenario;
                    }
                }
            }
        }
        return null;
    }

    /** The keyword ("Given ", "When ", ...) of the step at the line, or null when there is none. */
    public String getKeywordFromSource(URI uri, int line) {
        Feature feature = getFeature(uri);
        List<Step> steps = new ArrayList<>();
        for (Background background : backgrounds(feature)) {
            steps.addAll(background.getSteps());
        }
        for (Scenario scenario : scenarios(feature)) {
            steps.addAll(scenario.getSteps());
        }
        for (Step step : steps) {
            if (line(step.getLocation()) == line) {
                return step.getKeyword();
            }
        }
        return null;
    }

    private GherkinDocument getDocument(URI uri) {
        if (uri == null) {
            return null;
        }
        GherkinDocument document = documents.get(uri);
        if (document == null) {
            TestSourceRead source = sources.get(uri);
            if (source == null) {
                return null;
            }
            Optional<GherkinDocument> parsed = GherkinParser.builder()
                    .includeSource(false)
                    .includePickles(false)
                    .build()
                    .parse(uri.toString(), source.getSource().getBytes(StandardCharsets.UTF_8))
                    .map(Envelope::getGherkinDocument)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .findFirst();
            if (!parsed.isPresent()) {
                return null;
            }
            document = parsed.get();
            documents.put(uri, document);
        }
        return document;
    }

    // Location.getLine() is a Long in the messages library of Cucumber 7 and an Integer in that of
    // Cucumber 8, so it is called by name to work with both.
    private static int line(Location location) {
        try {
            return ((Number) Location.class.getMethod("getLine").invoke(location)).intValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // Children of the feature and of its rules.
    private static List<Scenario> scenarios(Feature feature) {
        List<Scenario> scenarios = new ArrayList<>();
        if (feature == null) {
            return scenarios;
        }
        for (FeatureChild child : feature.getChildren()) {
            child.getScenario().ifPresent(scenarios::add);
            child.getRule().ifPresent(rule -> {
                for (RuleChild ruleChild : rule.getChildren()) {
                    ruleChild.getScenario().ifPresent(scenarios::add);
                }
            });
        }
        return scenarios;
    }

    private static List<Background> backgrounds(Feature feature) {
        List<Background> backgrounds = new ArrayList<>();
        if (feature == null) {
            return backgrounds;
        }
        for (FeatureChild child : feature.getChildren()) {
            child.getBackground().ifPresent(backgrounds::add);
            child.getRule().ifPresent(rule -> {
                for (RuleChild ruleChild : rule.getChildren()) {
                    ruleChild.getBackground().ifPresent(backgrounds::add);
                }
            });
        }
        return backgrounds;
    }
}
