/*
 * TestNG class that opens a RemoteWebDriver before each test on the hub URL given by the hub.url
 * property, using chrome and bstack:options credentials. After each test it quits the driver and
 * remembers that session's id. After the class, the last id is renamed through
 * SeleniumMethodUtils.markSessionNameRestApi. One test passes with an empty body; the other always
 * fails.
 */
package sample;

import com.browserstack.utils.SeleniumMethodUtils;

import java.net.URL;
import java.util.Map;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** Each test runs on its own remote session on the hub named by -Dhub.url. */
public class SessionSample {
    private RemoteWebDriver driver;
    private String lastSessionId;

    @BeforeMethod
    public void openSession() throws Exception {
        MutableCapabilities capabilities = new MutableCapabilities();
        capabilities.setCapability("browserName", "chrome");
        capabilities.setCapability("bstack:options", Map.of("userName", "user", "accessKey", "key"));
        driver = new RemoteWebDriver(new URL(System.getProperty("hub.url")), capabilities);
    }

    @Test
    public void loginShowsHome() {
    }

    @Test
    public void logoutShowsLogin() {
        // The two literals always differ, so this test fails with the message "title".
        Assert.assertEquals("Home", "Login", "title");
    }

    @AfterMethod
    public void quitSession() {
        // The id is read before quit, while the session is still open.
        lastSessionId = driver.getSessionId().toString();
        driver.quit();
    }

    /** A session that has quit can still be renamed through the REST API. */
    @AfterClass
    public void renameTheLastSession() {
        SeleniumMethodUtils.markSessionNameRestApi(lastSessionId, "renamed through the REST API");
    }
}
