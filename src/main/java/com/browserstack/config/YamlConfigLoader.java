/*
 * Locates and parses the BrowserStack YAML config and collects capabilities passed on the command
 * line, caching each result for the life of the process. Callers share one instance from
 * getInstance. getPropertiesFromCLI builds a map with lowercased keys, and getBrowserStackYmlFile
 * checks that map for an explicit config path. It then tries a system property or environment
 * variable, and finally searches upward from the working directory and from Gradle directories.
 * convertYamlFileToMap reads the chosen file, fills in environment and system-property
 * placeholders, parses it with a SnakeYAML SafeConstructor and merges the result into the caller's
 * map. reset clears all three caches so the next calls recompute them.
 */
package com.browserstack.config;

import browserstack.shaded.commons.exec.util.StringUtils;
import browserstack.shaded.commons.io.IOUtils;

import com.browserstack.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfigLoader {
  private static YamlConfigLoader instance = null;
  /**
   * Cached result of getBrowserStackYmlFile; once it is non-null, later calls return it without
   * searching again.
   */
  private File browserStackYmlFile;
  // Cached contents of the parsed Yaml file
  private Map<String, Object> yamlMap;
  /**
   * Static cache of CLI capabilities shared by every caller; null means not yet computed.
   */
  private static HashMap<String, String> cliProperties = null;

  private YamlConfigLoader() {
  }

  /**
   * Creates the single instance lazily; synchronized so that concurrent first callers receive the
   * same object.
   */
  public static synchronized YamlConfigLoader getInstance() {
    if (instance == null) {
      instance = new YamlConfigLoader();
    }
    return instance;
  }

  /**
   * Clears the cached file, the parsed map and the static CLI map so that the next lookups re-read
   * everything; because cliProperties is static, this affects every caller.
   */
  final synchronized void reset() {
    this.browserStackYmlFile = null;
    this.yamlMap = null;
    cliProperties = null;
  }

  /**
   * Under Maven Surefire (detected by "surefirebooter" in the classpath), reads the surefire
   * properties file named on the process command line. Otherwise, keeps only the system properties
   * whose names match, case-insensitively, any alias in Constants.CLI_CAPS_TO_CONFIG. All keys are
   * lowercased in both cases.
   */
  public static HashMap<String, String> getPropertiesFromCLI() {

    if (cliProperties != null) {
      return cliProperties;
    }

    HashMap<String, String> caps = new HashMap<String, String>();

    try {
      String classpath = JavaProperties.getClassPath();
      if (classpath.contains("surefirebooter")) {
        String[] args = JavaProperties.getProcessCommandLine();
        BufferedReader br = null;
        // Directory taken from the first argument that mentions surefirebooter; a later argument
        // supplies the surefire_ file name within it.
        String dirPath = "";

        // Example: args "/tmp/s/surefirebooter123.jar" then "/tmp/s/surefire_45tmp" set dirPath to
        // "/tmp/s/", then pick "surefire_45tmp", so the file opened is "/tmp/s/surefire_45tmp".
        for (int j = 0; j < args.length; j++) {
          if (dirPath.equals("") && args[j].contains("surefirebooter"))
            dirPath = args[j].split("surefirebooter")[0];
          else {
            // split takes a regex, so on Windows the backslash separator must be doubled to match
            // literally.
            String fileName = File.separator.replace("\\", "\\\\");
            String[] splitName = args[j].split(fileName);
            String surefireFile = splitName[splitName.length - 1];

            if (surefireFile.startsWith("surefire_")) {
              br = new BufferedReader(new FileReader(dirPath + surefireFile));
              break;
            }
          }
        }

        if (br != null) {
          String st;
          while ((st = br.readLine()) != null) {
            // Splits at the first '=' only, so values that contain '=' stay whole; lines with no
            // '=' or with a blank key are skipped.
            String[] keys = st.split("=", 2);
            if (keys.length == 2 && !keys[0].trim().isEmpty()) {
              // testManagementOptions values are re-parsed by parsePropertyValue to undo
              // properties escaping, while other values are kept raw; keys are lowercased, so
              // lookups such as "browserstack.config" must use lowercase.
              String value = keys[0].toLowerCase().startsWith("browserstack.testManagementOptions".toLowerCase()) ? parsePropertyValue(st, keys[1]) : keys[1];
              caps.put(keys[0].toLowerCase(), value);
            }

          }
          br.close();
        }

      } else {
        // get the CLI caps from the system properties
        Properties cliCaps = System.getProperties();
        Set<String> keys = cliCaps.stringPropertyNames();
        for (String key : keys) {
          for (String configKey : Constants.CLI_CAPS_TO_CONFIG.keySet()) {
            List<String> aliases = Constants.CLI_CAPS_TO_CONFIG.get(configKey);
            // convert to lowercase for the comparison
            ArrayList<String> aliasesLowercase = new ArrayList<String>();
            for (String alias : aliases) {
              aliasesLowercase.add(alias.toLowerCase());
            }
            // The key is stored lowercased, but the value keeps its original case.
            if (aliasesLowercase.contains(key.toLowerCase())) {
              caps.put(key.toLowerCase(), cliCaps.getProperty(key));
            }
          }
        }
      }
      // The map is cached only after a full success; on an error, the partial map is returned
      // uncached and the next call tries again.
      cliProperties = caps;
    } catch (Throwable t) {
      System.err.println(String.format("Error in getting CLI caps - %s", t));
      return caps;
    }
    return cliProperties;
  }

  /**
   * Loads the whole raw line as one-entry properties text so that Properties escape rules apply to
   * the value (backslash escapes are undone). Returns the first property's value, or the fallback
   * if the line yields no property or loading fails.
   */
  private static String parsePropertyValue(String line, String fallbackValue) {
    try {
      Properties props = new Properties();
      props.load(new StringReader(line));
      for (Iterator<String> iterator = props.stringPropertyNames().iterator(); iterator.hasNext();) {
        String key = iterator.next();
        return props.getProperty(key);
      }
    } catch (Throwable t) {
      System.err.println(String.format("Error in reading CLI cap value - %s", t));
    }
    return fallbackValue;
  }

  /**
   * Checks sources in order: cliCaps "browserstack.config", then "browserstackconfigfile", then
   * BROWSERSTACK_CONFIG_FILE, then upward searches from user.dir, the Gradle project directory and
   * the Gradle worker temp directory. The first file that exists is cached and returned.
   */
  public File getBrowserStackYmlFile(final HashMap<String, String> cliCaps) {

    if (browserStackYmlFile != null) {
      return browserStackYmlFile;
    }

    try {
      // Fetch Config File Path via CLI Caps
      if (cliCaps.containsKey("browserstack.config")) {
        browserStackYmlFile = new File(cliCaps.get("browserstack.config"));
      } else if (cliCaps.containsKey("browserstackconfigfile")) {
        browserStackYmlFile = new File(cliCaps.get("browserstackconfigfile"));
      }

      // A CLI path that does not exist falls through to the next source instead of failing.
      if (browserStackYmlFile != null && browserStackYmlFile.exists()) {
        return browserStackYmlFile;
      }

      // The system property takes precedence over an environment variable with the same name.
      String yamlPathFromEnv = System.getProperty("BROWSERSTACK_CONFIG_FILE") != null
          ? System.getProperty("BROWSERSTACK_CONFIG_FILE")
          : System.getenv("BROWSERSTACK_CONFIG_FILE");
      if (yamlPathFromEnv != null) {
        browserStackYmlFile = new File(yamlPathFromEnv);
        if (browserStackYmlFile != null && browserStackYmlFile.exists()) {
          return browserStackYmlFile;
        } else {
          System.err.println(String.format(
              "Not able to resolve Yml Path %s, falling back to default browserstack.yml file",
              browserStackYmlFile.getAbsolutePath()));
        }
      }

      // If file path is not resolved via CLI then we will find the file by traversing
      // the file path of current working directory until it reaches the root
      String workDir = JavaProperties.getUserDir();
      browserStackYmlFile = getBrowserStackYmlRecursively(workDir);
      if (browserStackYmlFile != null && browserStackYmlFile.exists()) {
        return browserStackYmlFile;
      }

      String gradlePath = UtilityMethods.getPropertyfromEnvOrSystem("browserstack.gradle.projectDir");
      browserStackYmlFile = getBrowserStackYmlRecursively(gradlePath);
      if (browserStackYmlFile != null && browserStackYmlFile.exists()) {
        return browserStackYmlFile;
      }

      String tempGradlePath = UtilityMethods.getPropertyfromEnvOrSystem("org.gradle.internal.worker.tmpdir");
      browserStackYmlFile = getBrowserStackYmlRecursively(tempGradlePath);
      // The last search result is returned and cached as is, so it can be null or a path that does
      // not exist.
      return browserStackYmlFile;
    } catch (Throwable t) {
      System.err.println(String.format("Error in getting config file - %s.", t));
    }
    return null;
  }

  /**
   * Walks from path up through its parents, checking browserstack.yaml before browserstack.yml in
   * each directory. Example: "/a/b" checks /a/b, then /a, then /. If nothing exists, returns the
   * last candidate checked; returns null when path is null.
   */
  public File getBrowserStackYmlRecursively(String path) {
    File yamlFile = null;
    while (yamlFile == null || !yamlFile.exists()) {
      if (path == null) {
        break;
      }
      yamlFile = new File(path + "/browserstack.yaml");
      if (!yamlFile.exists()) {
        yamlFile = new File(path + "/browserstack.yml");
      }
      // getParent returns null above the root, which ends the loop at the next null check.
      path = new File(path).getParent();
    }

    return yamlFile;
  }

  /**
   * Parses once and caches the result; later calls copy the cached map into injectProps without
   * reading any file, so a different yamlFile is ignored until reset. An empty cached map does not
   * count as cached, so an empty or malformed file is read again on the next call.
   */
  public Map<String, Object> convertYamlFileToMap(final File yamlFile, Map<String, Object> injectProps) {

    if (yamlMap != null && !yamlMap.isEmpty()) {
      injectProps.putAll(yamlMap);
      return injectProps;
    }

    try {
      Map<String, Object> yamlContents;
      String inputString = IOUtils.toString(Files.newInputStream(yamlFile.toPath()));

      // Replace ${ENV_ENVIRON} with values passed via Environment Variables
      inputString = StringUtils.stringSubstitution(inputString, System.getenv(), true).toString();

      // Replace placeholders with defined system props
      inputString = StringUtils.stringSubstitution(inputString, System.getProperties(), true).toString();

      SafeConstructor safeConstructor = getSafeConstructor();

      final Yaml yaml = new Yaml(safeConstructor);
      // load returns null for an empty document, which is turned into an empty map below.
      yamlContents = yaml.load(inputString);

      if (yamlContents != null) {
        yamlMap = new HashMap<>(yamlContents);
      } else {
        yamlMap = new HashMap<>();
      }
      injectProps.putAll(yamlMap);
    } catch (Throwable t) {
      System.err.println(String.format("Malformed browserstack.yml file - %s.", t));
      // On any failure, caches an empty map and returns injectProps unchanged.
      yamlMap = new HashMap<>();
    }
    return injectProps;
  }

  /**
   * Chooses the constructor reflectively: the LoaderOptions variant if it exists, otherwise the
   * no-argument one, so no particular SnakeYAML signature is bound at compile time. Other
   * reflective failures become a RuntimeException, which convertYamlFileToMap catches as a
   * Throwable.
   */
  private static SafeConstructor getSafeConstructor() throws ReflectiveOperationException {
    try {
      return SafeConstructor.class.getConstructor(LoaderOptions.class).newInstance(new LoaderOptions());
    } catch (NoSuchMethodException ignored) {
      // SnakeYAML versions without a LoaderOptions constructor
      return SafeConstructor.class.getConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(
          "Unable to initialise SnakeYAML SafeConstructor for the SnakeYAML version on the classpath", e);
    }
  }

}
