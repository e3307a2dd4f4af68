/*
 * Holds one parsed feature: its name, description, resolved file path and raw source text, plus
 * the scenarios added to it. It looks up step keywords by line in that source, picks the full path
 * that matches a short path, and finds scenarios by name.
 */
package com.browserstack.espresso.cucumberModel;

import browserstack.shaded.org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeatureDetail {
    private final List<ScenarioDetail> scenarioDetails;

    private String name;
    private String featurePath;
    private String featureDescription;

    private String source;
    private final static List<String> GHERKIN_KEYWORDS = Arrays.asList("given", "when", "then");


    public FeatureDetail(){
        scenarioDetails = new ArrayList<>();
    }

    public String getKeywordFromSource(int scenarioLineNumber) {
        String[] sources = source.split("\n");
        if(sources.length > scenarioLineNumber-1) {
            String stepLineSource = sources[scenarioLineNumber - 1].trim();
            String[] stepLineSplit = stepLineSource.split(" ");

            String featureKeyword = stepLineSplit[0];
            if(GHERKIN_KEYWORDS.contains(featureKeyword.toLowerCase())) {
                return featureKeyword;
            }
        }
        return "";
    }

    public JSONObject getFeatureDetailForMeta(){
        JSONObject featureDetail = new JSONObject();
        featureDetail.put("name", getName());
        featureDetail.put("description", getFeatureDescription());
        return featureDetail;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public List<ScenarioDetail> getScenarioDetailList(){
        // Returns the live list, so changes made through it change this feature.
        return scenarioDetails;
    }

    public void addScenarioDetail(ScenarioDetail scenarioDetails){
        this.scenarioDetails.add(scenarioDetails);
    }

    public String getName(){
        return name;
    }
    public void setName(String name){
        this.name = name;
    }

    public String getFeaturePath(){
        return featurePath;
    }

    /**
     * `replace` removes every "file:" in the short path, then the first candidate that ends with
     * the rest wins. For example, "file:features/a.feature" matches "/proj/features/a.feature". If
     * nothing matches, the path is set to "", not null.
     */
    public void setFeaturePathFromShortPath(String shortFilePath, ArrayList<String> possibleFilePaths){
        String featureFileName = shortFilePath.replace("file:", "");

        String featureFilePath = possibleFilePaths.stream()
                .filter(filePath -> filePath.endsWith(featureFileName)).findFirst()
                .orElse("");
        featurePath = featureFilePath;
    }

    public String getFeatureDescription(){
        return featureDescription;
    }

    public void setFeatureDescription(String featureDescription){
        this.featureDescription = featureDescription;
    }

    /**
     * Matches names exactly. With duplicate names, the scenario added first is returned; with no
     * match, the result is null.
     */
    public ScenarioDetail getScenarioDetailsFromScenarioName(String name){
        return this.scenarioDetails
                .stream().filter(scenarioDetail -> scenarioDetail.getName().equals(name))
                .findFirst()
                .orElse(null);
    }
}
