package actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import josf.action.Status;

import org.junit.jupiter.api.Test;

class KeyboardTest extends StepTest {

    @Test
    void typesTextIntoAFieldOfANavigatedPage() throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/form.html");
        expect(Status.INFO, "actions.Keyboard", "web-keyboard-type-text", "#name", "Alice");
        assertEquals("Alice", script("return document.querySelector('#name').value"));
    }
}
