/*
 * Runs one of two waiting sub-actions, chosen by sub-action id: a fixed sleep for the milliseconds
 * given in the data field, or a polling loop that checks an element's visibility or its text until
 * the expectation holds or the timeout passes. execute dispatches to subActionTimedPause,
 * waitForObject or waitForText. Each of these appends to one shared StringBuilder and returns a
 * Status, which execute records as the step result. Both polling loops fix their deadline once
 * from getTimeout and call pauseUntilNextPoll between attempts, so the check always runs at least
 * once, even with a deadline already reached.
 */
package actions;

import java.time.Duration;
import java.time.Instant;

import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;

import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;

/**
 * Use explicit wait mechanisms to wait for a certain situation.
 */
@JosfAction(
    name = "Wait",
    icon = "timer",
    description = "Use explicit wait mechanisms to wait for objects or specific text to be present or not.",
    actionPack = "Web browser actions",
    category = "1. Common",
    actionId = "web-wait",
    subActions = {
        @JosfSubAction(
            name = "Timed pause",
            subActionId = "web-wait-timed-pause",
            description = "Waits for a specified time (in milliseconds)",
            extendedDescription = "Pauses execution for a fixed duration. Data: milliseconds as integer (e.g. '5000' for 5 seconds). Object: not used. Use sparingly; prefer 'Wait for object' for dynamic waits. Error if data is not a valid number.",
            dataFieldOptions = @JosfDataFieldOptions(label = "Milliseconds"),
            objectFieldOptions = @JosfObjectFieldOptions(hidden = true))
        ,
        @JosfSubAction(
            name = "Wait for object",
            subActionId = "web-wait-for-object",
            description = "Waits for an object to be present (or not), and when text in the data field is specified, waits for that text to be present",
            extendedDescription = "Waits until an element is present/visible (or not). Optionally waits for specific text content. Object: locator to the element. Data: expected text value (optional; if empty, waits for element presence only). Options: 'Not present' inverts (waits for element to disappear); 'Custom timeout' (ms, minimum 50, default 10000); 'Contains' uses partial text match instead of exact. Checks every 100 milliseconds until timeout. Use for page load synchronization, AJAX content, or disappearing spinners.",
            options = {
                @JosfActionOption(
                    type=java.lang.Boolean.class,
                    description = "Invert the result",
                    name = "Not present",
                    initialValue = "false"
                )
                ,
                @JosfActionOption(
                    type=java.lang.Integer.class,
                    description = "Apply a custom timeout (in milliseconds)",
                    name = "Custom timeout",
                    initialValue = "0"
                )
                ,
                @JosfActionOption(
                    type = java.lang.Boolean.class,
                    description = "Verifies that the actual value contains the expected value",
                    name = "Contains",
                    initialValue = "false"
                )
            },
            dataFieldOptions = @JosfDataFieldOptions(label = "Expected value"),
            objectFieldOptions = @JosfObjectFieldOptions(label = "Location strategy"))
            },
    version = 2,
    tags = {"wait", "pause"}
)
public class Wait extends WebAction {

    // Gap between polls. pauseUntilNextPoll shortens the final sleep so it does not run past the
    // deadline.
    private static final Duration POLL_INTERVAL = Duration.ofMillis(100);

    @Override
    public Wait execute() {
        // Stays ERROR when the sub-action id matches neither case, so an unknown id produces an
        // ERROR result with an empty message.
        Status resultStatus = Status.ERROR;
        // Lowercased so that an id differing only in letter case still matches its case label.
        String subAction = this.getSubActionId().toLowerCase();
        StringBuilder resultMessage = new StringBuilder();
        // Any non-empty data, even whitespace, switches "Wait for object" from a visibility check
        // to a text check.
        boolean hasData = !this.getData().toString().isEmpty();
        switch (subAction) {
            case "web-wait-timed-pause":
                resultStatus = this.subActionTimedPause(resultMessage);
                break;
            case "web-wait-for-object":
                if (hasData) {
                    resultStatus = this.waitForText(resultMessage);
                } else {
                    resultStatus = this.waitForObject(resultMessage);
                }
                break;
            default:
                break;
        }

        this.setResult(resultStatus, resultMessage.toString());
        return this;
    }

    /**
     * Waits until the object is displayed, or not displayed when inverted.
     *
     * @param resultMessage the message to set as a result of this call.
     * @return status after this call
     */
    private Status waitForObject(StringBuilder resultMessage) {
        // Without "Not present" the loop waits for isDisplayed to become true. With it, the loop
        // waits for isDisplayed to become false.
        boolean objectNotPresent = this.getOption("Not present", Boolean.class);
        boolean expectation = !objectNotPresent;
        // Deadline is computed once before polling; for example, a custom timeout of 0 gives now
        // plus 10000 ms.
        Instant untill = Instant.now().plus(Duration.ofMillis(getTimeout()));
        int retryCount = 0;
        boolean expectationMet;
        do {
            retryCount++;
            boolean isDisplayed;
            try {
                isDisplayed = this.getObject().getWebElement().isDisplayed();
            } catch (NoSuchElementException | StaleElementReferenceException | IndexOutOfBoundsException | NullPointerException notFound) {
                isDisplayed = false;
            }
            expectationMet = isDisplayed == expectation;
        } while (!expectationMet && pauseUntilNextPoll(untill));

        if (expectationMet) {
            String message = objectNotPresent ? "Object is not displayed" : "Object is displayed";
            resultMessage.append("#" + retryCount + ": " + message + ", as expected.");
        } else {
            // The placeholder turns the sentence around: it is empty when waiting for
            // disappearance, since the object stayed displayed, and "not" when waiting for
            // appearance.
            String messageNot = objectNotPresent ? "" : "not";
            resultMessage.append(String.format("Object was %s displayed within the timeout (checked %d times).", messageNot, retryCount));
        }
        // INFO only when the expectation was met. A timeout or an interrupted sleep ends the loop
        // unmet and gives ERROR.
        return expectationMet ? Status.INFO : Status.ERROR;
    }

    /**
     * @return The configured timeout in milliseconds (at least 50); if not set, 10000 milliseconds.
     */
    private int getTimeout() {
        int customTimeout = this.getOption("Custom timeout", Integer.class);
        // Positive values below 50 are raised to 50, and zero or negative values fall back to
        // 10000; for example, 20 gives 50, 3000 gives 3000 and 0 gives 10000.
        return customTimeout > 0 ? Math.max(customTimeout, 50) : 10000;
    }

    // Returns false once the deadline has passed or the sleep is interrupted, which ends the
    // caller's loop. Otherwise it sleeps at most POLL_INTERVAL and returns true; for example, with
    // 30 ms left it sleeps 30 ms.
    private boolean pauseUntilNextPoll(Instant untill) {
        long remainingMs = Duration.between(Instant.now(), untill).toMillis();
        if (remainingMs <= 0) {
            return false;
        }
        try {
            Thread.sleep(Math.min(POLL_INTERVAL.toMillis(), remainingMs));
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so code further up can still
            // see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // Polls the element's text and compares it with the data field through passesExpectation until
    // the comparison, or its inverse under "Not present", holds.
    private Status waitForText(StringBuilder resultMessage) {
        boolean expectationMet = false;
        String valueAttribute = "value";
        String expectation = this.getData().toString();
        boolean textNotPresent = this.getOption("Not present", Boolean.class);
        Instant untill = Instant.now().plus(Duration.ofMillis(getTimeout()));

        String actual = null;

        // loop the do-statement until true or timed out
        do {
            try {
                WebElement element = this.getObject().getWebElement();
                String value = element.getDomAttribute(valueAttribute);
                // An element without a value attribute, such as a plain text element, is judged by
                // its rendered text instead.
                actual = value != null ? value : element.getText();

                // The != acts as an exclusive-or: under "Not present" a match counts as failure
                // and a mismatch as success. For example, expected "Done", actual "Loading" and
                // Not present true give false != true, which is met.
                expectationMet = passesExpectation(expectation, actual) != textNotPresent;

            } catch (NoSuchElementException | StaleElementReferenceException | IndexOutOfBoundsException | NullPointerException notVisible) {
                // An element that cannot be read meets the expectation only when waiting for the
                // text to be absent.
                expectationMet = textNotPresent;
            }

        } while (!expectationMet && pauseUntilNextPoll(untill));

        if (expectationMet) {
            resultMessage.append(textNotPresent ? "Text is not displayed" : "Text is displayed.");
        }

        // actual keeps the last value that was read successfully. It stays null only if no attempt
        // could read the element, and then no comparison is reported.
        if (actual != null) {
            resultMessage.append("Expectation: [" + expectation + "] Actual: [" + actual + "]");
        }

        return expectationMet ? Status.INFO : Status.ERROR;
    }

    // Reads the "Contains" option on every call. It uses a substring match when the option is set
    // and exact equality otherwise; a null actual passes only against a null expectation.
    private boolean passesExpectation(String expectation, String actual) {
        boolean resultStatus = false;
        boolean useFuzzy = this.getOption("Contains", Boolean.class );
        if (actual == null) {
            resultStatus = expectation == null;
        } else {
            if (useFuzzy) {
                resultStatus = actual.contains(expectation);
            } else {
                resultStatus = actual.equals(expectation);
            }
        }
        return resultStatus;
    }

    private Status subActionTimedPause(StringBuilder resultMessage) {
        try {
            // The data must be a plain integer: "5000" sleeps five seconds, while "5s" throws
            // NumberFormatException and yields ERROR. Zero or a negative number skips the sleep
            // but still reports INFO.
            int timeOut = Integer.parseInt(this.getData().toString());
            if (timeOut > 0) {
                Thread.sleep(Duration.ofMillis(timeOut));
            }
            resultMessage.append(String.format("Waited %s milliseconds", timeOut));
            return Status.INFO;
        } catch (NumberFormatException nan) {
            resultMessage.append(String.format("The given data `%s` is not a number", this.getData().toString()));
            return Status.ERROR;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            resultMessage.append("The pause was interrupted");
            return Status.ERROR;
        }
    }
}
