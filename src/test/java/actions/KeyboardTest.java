/*
 * Drives the Keyboard action's type-text, special-key and submit steps on /form.html, which each
 * test opens first, and reads the outcome back from the page by script. Each step is one
 * tab-joined line of fields: the action class, the sub-action id, a selector, the data, and any
 * name=value options.
 */
package actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import josf.action.Status;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KeyboardTest extends StepTest {

    @BeforeEach
    void openForm() throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/form.html");
    }

    @Test
    void typesTextIntoAFieldOfANavigatedPage() throws Exception {
        expect(Status.INFO, "actions.Keyboard", "web-keyboard-type-text", "#name", "Alice");
        assertEquals("Alice", value("#name"));
    }

    @Test
    void clearFieldAndIntervalDecideHowTheTextGoesIn() throws Exception {
        // #name starts out holding "old", so with clearing turned off the text is appended to it.
        // The next step uses the default, which clears first, as its result message reports.
        expect(Status.INFO, "actions.Keyboard", "web-keyboard-type-text", "#name", "Bob", "Clear field=false");
        assertEquals("oldBob", value("#name"));
        var typed = expect(Status.INFO, "actions.Keyboard", "web-keyboard-type-text", "#name", "Alice",
                "Interval between keystrokes=0");
        assertEquals("Cleared field.Successfully typed", typed.getResultMessage());
        assertEquals("Alice", value("#name"));
    }

    @Test
    void specialKeysMoveFocusAndSubmit() throws Exception {
        expect(Status.INFO, "actions.Keyboard", "web-keyboard-type-special-key", "#name", "TAB");
        assertEquals("city", script("return document.activeElement.id"));
        expect(Status.INFO, "actions.Keyboard", "web-keyboard-type-special-key", "#city", "ENTER");
        assertEquals("Submitted", driver().getTitle());
    }

    @Test
    void anInvalidSpecialKeySendsNothing() throws Exception {
        // One bad key name fails the whole step, so ENTER is not sent even though it is valid. The
        // page stays on Form, and the message names the bad key in brackets.
        var invalid = expect(Status.ERROR, "actions.Keyboard", "web-keyboard-type-special-key", "#name", "ENTER tab");
        assertTrue(invalid.getResultMessage().contains("[tab]"), invalid.getResultMessage());
        assertEquals("Form", driver().getTitle());
    }

    @Test
    void submitsTheFormOfAField() throws Exception {
        // #outside ends in ERROR, while #city submits its form and loads the page titled
        // Submitted.
        expect(Status.ERROR, "actions.Keyboard", "web-keyboard-submit", "#outside", "");
        expect(Status.INFO, "actions.Keyboard", "web-keyboard-submit", "#city", "");
        assertEquals("Submitted", driver().getTitle());
    }
}
