package com.browserstack.testNgListeners;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.RequestUtils;
import com.browserstack.utils.UtilityMethods;

import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

/**
 * Test orchestration for TestNG suites: tells the orchestration service which test files each
 * suite of the build runs, for the platform this process runs.
 */
public class TestNGOrchestrationHandler {
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestNGOrchestrationHandler.class);

  /** Sends the suite's test files to the service; does nothing without a reporting build. */
  public void processTestSuite(XmlSuite suite) {
    Config config = Config.getInstance();
    if (!config.isBuildAndAuthPresent()) {
      return;
    }
    JSONArray tests = new JSONArray();
    for (XmlTest test : suite.getTests()) {
      for (XmlClass xmlClass : test.getXmlClasses()) {
        JSONObject entry = new JSONObject();
        entry.put("filePath", UtilityMethods.getFilePathFromClassName(xmlClass.getName()));
        entry.put("className", xmlClass.getName());
        tests.add(entry);
      }
    }
    JSONObject request = new JSONObject();
    request.put("framework", "TestNG");
    request.put("suiteName", suite.getName());
    request.put("platformIndex", UtilityMethods.getRunningPlatformIndex());
    request.put("tests", tests);
    logger.debug("Sending {} test files of suite {} to test orchestration", tests.size(), suite.getName());
    RequestUtils.postCollectBuildData(
        "testorchestration/api/v1/builds/" + config.getBuildHashedId() + "/collect-build-data", request);
  }
}
