// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.test;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.devtools.NetworkInterceptor;

/**
 * The web application under test: its base URL, and the browser that shows it, headless Chromium
 * from Debian's chromium and chromium-driver, started on first use.
 */
public class ApplicationUnderTest {

    private final String path;
    private WebDriver webDriver;
    private NetworkInterceptor interceptor;

    public ApplicationUnderTest(String path) {
        this.path = path;
    }

    /** The base URL that relative paths are joined to. */
    public String getPath() {
        return path;
    }

    public WebDriver getWebDriver() {
        if (webDriver == null) {
            ChromeOptions options = new ChromeOptions();
            options.setBinary("/usr/bin/chromium");
            try {
                options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
                        "--disable-background-networking", "--disable-component-update", "--disable-sync",
                        "--user-data-dir=" + Files.createTempDirectory("chromium-profile"));
            } catch (IOException noProfile) {
                throw new UncheckedIOException(noProfile);
            }
            ChromeDriverService service = new ChromeDriverService.Builder()
                    .usingDriverExecutable(new File("/usr/bin/chromedriver")).build();
            webDriver = new ChromeDriver(service, options);
        }
        return webDriver;
    }

    public JavascriptExecutor getJavascriptExecutor() {
        return (JavascriptExecutor) getWebDriver();
    }

    /** Closes the interceptor held so far and keeps the given one; null stops interception. */
    public void setInterceptor(NetworkInterceptor interceptor) {
        if (this.interceptor != null) {
            this.interceptor.close();
        }
        this.interceptor = interceptor;
    }

    /** Ends the browser, if one was started. */
    public void quit() {
        if (webDriver != null) {
            webDriver.quit();
            webDriver = null;
        }
    }
}
