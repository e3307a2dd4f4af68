/*
 * Cucumber glue for a browser run. The BeforeAll hook writes a file into an attachment folder
 * under the user's home, chosen by BROWSERSTACK_PLATFORM_INDEX, and creates one shared Playwright.
 * Each scenario launches its own chromium from /usr/bin/chromium and closes it afterwards. The
 * steps set the page title and then check it. AfterAll closes Playwright.
 */
package glue;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import io.cucumber.java.After;
import io.cucumber.java.AfterAll;
import io.cucumber.java.Before;
import io.cucumber.java.BeforeAll;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/** The user's steps: a Debian chromium per scenario, a file attached by the BeforeAll hook. */
public class Steps {
    /**
     * Static because the static BeforeAll and AfterAll hooks create and close it, while each
     * scenario's instance launches from it.
     */
    static Playwright playwright;
    Browser browser;
    Page page;

    @BeforeAll
    public static void attach() throws Exception {
        // If the variable is unset, the string concatenation yields a folder named
        // UploadedAttachments-null.
        Path dir = Paths.get(System.getProperty("user.home"), ".browserstack",
                "UploadedAttachments-" + System.getenv("BROWSERSTACK_PLATFORM_INDEX"), "TestLevel");
        Files.createDirectories(dir);
        Files.write(dir.resolve("run-notes.txt"), "attached".getBytes());
        playwright = Playwright.create();
    }

    @AfterAll
    public static void end() {
        playwright.close();
    }

    @Before
    public void open() {
        // The system chromium is launched headless and without a sandbox.
        browser = playwright.chromium().launch(new BrowserType.LaunchOptions()
                .setExecutablePath(Paths.get("/usr/bin/chromium"))
                .setArgs(Arrays.asList("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                        "--disable-component-update", "--disable-sync")));
        page = browser.newPage();
    }

    @After
    public void close() {
        page.close();
        browser.close();
    }

    @Given("a page titled {string}")
    public void show(String title) {
        System.out.println("showing " + title);
        // The title element makes page.title() return the given text for the Then step.
        page.setContent("<title>" + title + "</title>");
    }

    @Then("the title is {string}")
    public void title(String title) {
        if (!page.title().equals(title)) {
            throw new AssertionError("title was " + page.title());
        }
    }
}
