/*
 * Tests the WebBrowser action: navigation, tabs, window size, refresh, file upload, running
 * JavaScript into buffers, and recording network traffic against the local server. The network
 * tests post JSON from the page to /api/users, which echoes the body inside an object with an id.
 * They then read what the runner's context stored: tracked exchanges go in its browser network
 * list and collected ones in its API responses.
 */
package actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import josf.action.Status;
import josf.action.web.BrowserNetwork;
import josf.model.testStep.actionTypes.ApiStep;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.NoSuchSessionException;

class WebBrowserTest extends StepTest {

    /**
     * Tab-separated options for one collect step: the name to store the exchange under, the
     * method, a status regular expression (2\d\d matches any 2xx, such as 201), and the request
     * path.
     */
    private static final String COLLECT_USERS = "Request name=users\tRequest method=POST\tResponse status code=2\\d\\d\tRequest path=/api/users";

    @Test
    void navigatesToAPathOfTheApplicationOrToAnAbsoluteUrl() throws Exception {
        // A path is resolved against the base URL the runner was built with, as the message shows,
        // while a full URL is used as given.
        var navigate = expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/form.html");
        assertEquals("Current page: " + baseUrl + "/form.html", navigate.getResultMessage());
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", baseUrl + "/submitted.html");
        assertEquals("Submitted", driver().getTitle());
    }

    @Test
    void opensSwitchesAndClosesTabs() throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/form.html");
        // Opening a tab also makes it current, so the title is already the new page's.
        expect(Status.INFO, "actions.WebBrowser", "web-new-tab", "", "/submitted.html");
        assertEquals("Submitted", driver().getTitle());
        expect(Status.INFO, "actions.WebBrowser", "web-switch-to-tab", "", "1");
        expect(Status.INFO, "actions.WebBrowser", "web-new-tab", "", "/upload.html");
        // After these steps the window holds two tabs, and the upload page is the current one.
        assertEquals(2, driver().getWindowHandles().size());
        assertEquals("Upload", driver().getTitle());

        // A tab can be chosen by position or by title. A position or title that matches no tab is
        // an ERROR and leaves the current tab in place.
        expect(Status.INFO, "actions.WebBrowser", "web-switch-to-tab", "", "Form");
        assertEquals("Form", driver().getTitle());
        expect(Status.ERROR, "actions.WebBrowser", "web-switch-to-tab", "", "5");
        expect(Status.ERROR, "actions.WebBrowser", "web-switch-to-tab", "", "Nowhere");
        assertEquals("Form", driver().getTitle());

        // Closing a tab moves to a remaining one. Closing the last tab ends the WebDriver session,
        // so any further call throws NoSuchSessionException.
        expect(Status.INFO, "actions.WebBrowser", "web-close-tab", "", "");
        assertEquals(1, driver().getWindowHandles().size());
        assertEquals("Upload", driver().getTitle());
        expect(Status.INFO, "actions.WebBrowser", "web-close-tab", "", "");
        assertThrows(NoSuchSessionException.class, () -> driver().getTitle());
    }

    @Test
    void resizesTheWindow() throws Exception {
        // Data may be WIDTHxHEIGHT or WIDTH,HEIGHT. A lone number sets only the width, so 900
        // turns 700x500 into 900x500. Maximize needs no data, and text that is not a size is an
        // ERROR.
        expect(Status.INFO, "actions.WebBrowser", "web-resize", "", "800x600");
        assertEquals(new Dimension(800, 600), driver().manage().window().getSize());
        expect(Status.INFO, "actions.WebBrowser", "web-resize", "", "700,500");
        assertEquals(new Dimension(700, 500), driver().manage().window().getSize());
        expect(Status.INFO, "actions.WebBrowser", "web-resize", "", "900");
        assertEquals(new Dimension(900, 500), driver().manage().window().getSize());
        expect(Status.INFO, "actions.WebBrowser", "web-resize", "", "", "Maximize=true");
        expect(Status.ERROR, "actions.WebBrowser", "web-resize", "", "big");
    }

    @Test
    void refreshReloadsThePage() throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/form.html");
        // A global set by script lasts only until the page reloads, so afterwards it reads back as
        // null.
        script("window.kept = 1");
        expect(Status.INFO, "actions.WebBrowser", "web-refresh", "", "");
        assertNull(script("return window.kept"));
    }

    @Test
    void uploadsAFileIntoAHiddenFileInput(@TempDir Path folder) throws Exception {
        Path file = Files.writeString(folder.resolve("report.txt"), "report");
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/upload.html");
        // The data is a local file path sent to the file input. Both a path with no file and the
        // #text element end in ERROR.
        expect(Status.INFO, "actions.WebBrowser", "web-upload-file", "#file", file.toString());
        assertEquals("report.txt", script("return document.querySelector('#file').files[0].name"));
        expect(Status.ERROR, "actions.WebBrowser", "web-upload-file", "#file", folder.resolve("none.txt").toString());
        expect(Status.ERROR, "actions.WebBrowser", "web-upload-file", "#text", file.toString());
    }

    @Test
    void executesJavaScriptIntoABuffer() throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/submitted.html");
        // Data takes the form buffer = script. A bare expression returns its value, a body with
        // its own return also works, and the selector's element is passed as arguments[0]. Whole
        // numbers come back as Long, and a syntax error is an ERROR.
        expect(Status.INFO, "actions.WebBrowser", "web-execute-javascript", "", "answer = 6 * 7");
        expect(Status.INFO, "actions.WebBrowser", "web-execute-javascript", "p", "text = arguments[0].textContent");
        expect(Status.INFO, "actions.WebBrowser", "web-execute-javascript", "", "sum = let a = 1; a += 2; return a;");
        assertEquals(42L, runner.getContext().getBuffers().get("answer"));
        assertEquals("Submitted", runner.getContext().getBuffers().get("text"));
        assertEquals(3L, runner.getContext().getBuffers().get("sum"));
        expect(Status.ERROR, "actions.WebBrowser", "web-execute-javascript", "", "broken = (1 +");
    }

    /**
     * Posts {name} as JSON from inside the page, so the browser itself makes the request, and
     * returns the response body as text.
     */
    private Object postUser(String name) {
        return script("return fetch('/api/users', {method: 'POST', headers: {'Content-Type': 'application/json'},"
                + " body: JSON.stringify({name: arguments[0]})}).then(response => response.text())", name);
    }

    @Test
    void tracksTheNetworkWhileTrackingIsOn() throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/form.html");
        expect(Status.INFO, "actions.WebBrowser", "web-start-network-tracking", "", "");
        assertEquals("{\"id\":1,\"user\":{\"name\":\"Alice\"}}", postUser("Alice"));
        BrowserNetwork network = runner.getContext().getBrowserNetworkList().stream()
                .filter(exchange -> exchange.getRequest().path.equals("/api/users")).findFirst().orElseThrow();
        assertEquals("POST", network.getRequest().method.name());
        assertEquals("{\"name\":\"Alice\"}", network.getRequest().body.content);
        assertTrue(network.getRequest().headers.stream().anyMatch(header -> header.value.equals("application/json")));
        assertEquals(201, network.getResponse().statusCode);
        assertEquals("{\"id\":1,\"user\":{\"name\":\"Alice\"}}", network.getResponse().body.content);

        // Once tracking has stopped, a further request adds nothing to the list.
        expect(Status.INFO, "actions.WebBrowser", "web-stop-network-tracking", "", "");
        int stored = runner.getContext().getBrowserNetworkList().size();
        postUser("Bob");
        assertEquals(stored, runner.getContext().getBrowserNetworkList().size());
    }

    @Test
    void collectsAStoredExchangeByItsFilter() throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/form.html");
        expect(Status.INFO, "actions.WebBrowser", "web-start-network-tracking", "", "");
        postUser("Alice");
        expect(Status.INFO, "actions.WebBrowser", "web-collect-network", "", "", COLLECT_USERS);
        // A collected exchange is stored as the sent request paired with its response, here as the
        // first API response.
        ApiStep pair = runner.getContext().getApiResponses().get(0);
        assertEquals("/api/users", pair.sentRequest.path);
        assertEquals(201, pair.response.statusCode);
        // The path option is also a regular expression, so /api/.* finds the same exchange. A
        // method that no exchange has gives FAIL, and the message names that method.
        expect(Status.INFO, "actions.WebBrowser", "web-collect-network", "", "", "Request path=/api/.*");

        var missing = expect(Status.FAIL, "actions.WebBrowser", "web-collect-network", "", "", "Request method=DELETE");
        assertTrue(missing.getResultMessage().contains("DELETE"), missing.getResultMessage());
    }
}
