// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.web.WebAction;
import josf.model.testStep.WebBrowserFileDownload;

import org.openqa.selenium.StaleElementReferenceException;

/**
 * Does the host's part for a file of steps: each line that is not blank and does not start with #
 * is one step, its fields separated by tabs: the action class, the sub-action id, the object field,
 * the data field, then any number of "option name=value".
 */
public class ExampleRunner {

    private static final int STALE_ELEMENT_ATTEMPTS = 3;

    private final ApplicationUnderTest application;
    private final TestContext context = new TestContext();
    // One instance of each action class for the whole run, as the actions expect.
    private final Map<String, BaseAction> actions = new HashMap<>();

    public ExampleRunner(String baseUrl) {
        application = new ApplicationUnderTest(baseUrl);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: ExampleRunner <base URL> <steps file>");
            System.exit(2);
        }
        ExampleRunner runner = new ExampleRunner(args[0]);
        boolean failed = false;
        int number = 0;
        try {
            for (String line : Files.readAllLines(Path.of(args[1]))) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                Status status;
                String message;
                try {
                    BaseAction action = runner.runStep(line);
                    status = action.getResultStatus();
                    message = action.getResultMessage();
                } catch (ReflectiveOperationException | RuntimeException notRun) {
                    status = Status.ERROR;
                    message = "Unable to run the step: " + notRun;
                }
                failed |= status == Status.FAIL || status == Status.ERROR;
                System.out.printf("%d %s %s%n", ++number, status, message.replaceAll("\\R", " "));
            }
            runner.getContext().getBuffers().forEach((name, value) -> System.out.println(name + " = " + value));
        } finally {
            runner.close();
        }
        System.exit(failed ? 1 : 0);
    }

    /** Creates the action of the step, or takes the one made before, and hands it the step. */
    public BaseAction prepare(String line) throws ReflectiveOperationException {
        String[] fields = line.split("\t", -1);
        BaseAction action = actions.get(fields[0]);
        if (action == null) {
            action = (BaseAction) Class.forName(fields[0]).getDeclaredConstructor().newInstance();
            if (action instanceof WebAction webAction) {
                webAction.setAUT(application);
            }
            actions.put(fields[0], action);
        }
        Map<String, String> options = new HashMap<>();
        for (int i = 4; i < fields.length; i++) {
            int separator = fields[i].indexOf('=');
            options.put(fields[i].substring(0, separator), fields[i].substring(separator + 1));
        }
        action.setStep(field(fields, 1), field(fields, 2), field(fields, 3), options, context);
        return action;
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index] : "";
    }

    /**
     * Runs one step and returns its action, which holds the result. An action that requires a
     * licence is refused: none is held here.
     */
    public BaseAction runStep(String line) throws ReflectiveOperationException {
        BaseAction action = prepare(line);
        if (action.getClass().getAnnotation(JosfAction.class).requiresLicence()) {
            action.setResult(Status.ERROR, "This action requires a licence and none is held here; the step was not executed.");
            return action;
        }
        for (int attempt = 1; ; attempt++) {
            try {
                action.execute();
                return action;
            } catch (StaleElementReferenceException stale) {
                // The page changed under the action; it runs again and resumes where it stopped.
                if (attempt == STALE_ELEMENT_ATTEMPTS) {
                    action.setResult(Status.ERROR, describe(stale));
                    return action;
                }
            } catch (RuntimeException error) {
                action.setResult(Status.ERROR, describe(error));
                return action;
            }
        }
    }

    // The exception's name and the first line of its message (Selenium's go on for many lines).
    private static String describe(RuntimeException error) {
        String message = String.valueOf(error.getMessage()).lines().findFirst().orElse("");
        return error.getClass().getSimpleName() + ": " + message;
    }

    public TestContext getContext() {
        return context;
    }

    public ApplicationUnderTest getApplication() {
        return application;
    }

    /** Quits the browser and deletes every downloaded file whose state asks for it. */
    public void close() throws IOException {
        application.quit();
        for (WebBrowserFileDownload download : context.getFileDownloads()) {
            if (download.isShouldDelete() && download.getFilePath() != null) {
                Files.deleteIfExists(Path.of(download.getFilePath()));
            }
        }
    }
}
