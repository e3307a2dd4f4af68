/*
 * Holds one scenario's name and type and its example rows, keyed by source line number, so that a
 * run of one example row can be labelled with its values.
 */
package com.browserstack.espresso.cucumberModel;

import browserstack.shaded.org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class ScenarioDetail {
    private String name;
    private String type;
    private final HashMap<Integer, ArrayList<String>> examples;

    public ScenarioDetail(){
        examples = new HashMap<>();
    }

    public void setName(String name){
        this.name=name;
    }
    public String getName(){
        return name;
    }

    /**
     * Uses the row stored for that line, joined with commas and no spaces. For example, name
     * "Login" with row ["a","b"] gives "Login (a,b)". Lines with no stored row return the bare
     * name.
     */
    public String getNameWithExamplesFromLineNumber(int exampleLineNumber) {
        ArrayList<String> example = getExampleFromLineNumber(exampleLineNumber);
        if(example == null){
            return name;
        }
        String exampleStr = String.join(",", example);
        return String.format("%s (%s)", name, exampleStr);
    }

    public JSONObject getScenarioDetailForMeta() {
        JSONObject scenarioDetail = new JSONObject();
        scenarioDetail.put("name", getName());
        return scenarioDetail;
    }

    public String getType(){
        return type;
    }

    public void setType(String type){
        this.type = type;
    }

    public void addExample(int lineNumber, ArrayList<String> exampleValue){
        // A second row for the same line number replaces the first.
        this.examples.put(lineNumber, exampleValue);
    }

    public ArrayList<String> getExampleFromLineNumber(int lineNumber){
        return this.examples.getOrDefault(lineNumber, null);
    }
}
