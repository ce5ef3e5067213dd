package actions;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import josf.action.BaseAction;
import josf.action.Status;
import josf.test.ExampleRunner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.openqa.selenium.WebDriver;

/** Serves src/test/resources/pages on 127.0.0.1 and runs steps as the example runner does. */
public abstract class StepTest {

    static HttpServer server;
    protected static String baseUrl;
    protected ExampleRunner runner;

    @BeforeAll
    static void serve() {
        server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                Path.of("src/test/resources/pages").toAbsolutePath(), SimpleFileServer.OutputLevel.NONE);
        // Answers a POST of JSON with 201 and the JSON it got, under an id.
        server.createContext("/api/users", exchange -> {
            byte[] body = ("{\"id\":1,\"user\":" + new String(exchange.getRequestBody().readAllBytes(), UTF_8) + "}").getBytes(UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServing() {
        server.stop(0);
    }

    @BeforeEach
    void startRunner() {
        runner = new ExampleRunner(baseUrl);
    }

    @AfterEach
    void closeRunner() throws IOException {
        runner.close();
    }

    /** Runs one step, its fields given in the order of a steps-file line. */
    protected BaseAction step(String... fields) throws ReflectiveOperationException {
        return runner.runStep(String.join("\t", fields));
    }

    /** Runs one step and checks that it ends with the status given. */
    protected BaseAction expect(Status status, String... fields) throws ReflectiveOperationException {
        BaseAction action = step(fields);
        assertEquals(status, action.getResultStatus(), action.getResultMessage());
        return action;
    }

    protected WebDriver driver() {
        return runner.getApplication().getWebDriver();
    }

    protected Object script(String script, Object... arguments) {
        return runner.getApplication().getJavascriptExecutor().executeScript(script, arguments);
    }

    /** The value of the first element that the selector matches. */
    protected Object value(String selector) {
        return script("return document.querySelector(arguments[0]).value", selector);
    }
}
