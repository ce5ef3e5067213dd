/*
 * Drives keyboard input on a located web element for three sub-actions: typing text, pressing
 * named special keys, and submitting a form. execute reads the two options and empties the field
 * first if asked. It then dispatches on the sub-action id and records one status and message.
 * Typing and key pressing keep a progress counter in instance fields, so a run that stops with an
 * exception and is executed again on the same instance continues after what was already sent.
 * After typing into a cleared field, the value is checked once more and retyped if text reappeared
 * in front of it.
 */
package actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

/**
 * The option names declared here are the exact strings execute passes to getOption, so a rename on
 * one side breaks the lookup; the subActionId values must likewise match the lowercase case labels
 * in execute.
 */
@JosfAction(
        name = "Keyboard",
        icon = "keyboard",
        description = "Simulate keyboard actions.",
        actionPack = "Web browser actions",
        category = "1. Common",
        actionId = "web-keyboard",
        subActions = {
                @JosfSubAction(
                        name = "Type text",
                        subActionId = "web-keyboard-type-text",
                        description = "Type text in textboxes",
                        extendedDescription = "Types text character-by-character into a focused input/textarea element. Object: locator to the input element. Data: the text string to type. Options: 'Clear field' (default true) clears existing value first; 'Interval between keystrokes' (ms, default 1) adds delay per character. Use for filling text fields, search boxes, or any typeable element.",
                        options = {@JosfActionOption(
                                type = Boolean.class,
                                description = "Clears the field before the typing starts",
                                name = "Clear field",
                                initialValue = "true"
                        ),
                                @JosfActionOption(
                                        type = Integer.class,
                                        description = "If set, this many milliseconds will be between each keystroke",
                                        name = "Interval between keystrokes",
                                        initialValue = "1"
                                )
                        },
                        dataFieldOptions = @JosfDataFieldOptions(label = "Value"),
                        objectFieldOptions = @JosfObjectFieldOptions(label = "Location strategy")
                ),
                @JosfSubAction(
                        name = "Type special key",
                        subActionId = "web-keyboard-type-special-key",
                        description = "Use special keys like, tab, enter or escape. For valid keys refer to: https://help.keyboard-docs.example/special-keys",
                        extendedDescription = "Sends special keyboard keys to an element. Object: locator to the target element. Data: space-separated key names in uppercase (e.g. 'TAB ENTER'). Valid keys - Navigation: TAB, ARROW_UP, ARROW_DOWN, ARROW_LEFT, ARROW_RIGHT, PAGE_UP, PAGE_DOWN, HOME, END. Editing: BACK_SPACE, DELETE, INSERT, CLEAR. Control: ENTER, RETURN, ESCAPE, CANCEL, HELP, SPACE. Modifiers: SHIFT, LEFT_SHIFT, CONTROL, LEFT_CONTROL, ALT, META. Function: F1-F12, NUMPAD0-NUMPAD9, MULTIPLY, ADD, SEPARATOR, SUBTRACT, DECIMAL, SEMICOLON, EQUALS, DEVIDE. After first key press, subsequent keys target the active element (focus may shift). Do NOT use Selenium Unicode codes (e.g. \\ue007). Options: 'Clear field' (default false); 'Interval between keystrokes' (ms).",
                        options = {@JosfActionOption(
                                type = Boolean.class,
                                description = "Clears the field before the typing starts",
                                name = "Clear field",
                                initialValue = "false"
                        ),
                                @JosfActionOption(
                                        type = Integer.class,
                                        description = "If set, this many milliseconds will be between each keystroke",
                                        name = "Interval between keystrokes",
                                        initialValue = "1"
                                )
                        },
                        dataFieldOptions = @JosfDataFieldOptions(label = "Special key(s)"),
                        objectFieldOptions = @JosfObjectFieldOptions(label = "Location strategy")
                ),
                @JosfSubAction(
                        name = "Submit",
                        subActionId = "web-keyboard-submit",
                        description = "Submits a form",
                        extendedDescription = "Submits a form by calling .submit() on the element. Object: locator to a form element or any element inside a <form>. Data: not used. Fails if element is not inside a <form> tag. Prefer this over clicking submit buttons when form has no visible submit button.",
                        dataFieldOptions = @JosfDataFieldOptions(hidden = true)
                )
        },
        tags = {"type", "sendKeys", "input"},
        version = 2
)
public class Keyboard extends WebAction {

    // Reference appended to the invalid-keys error message; it repeats the one in the special-key
    // description above, so keep both in step.
    String urlOfPossibleKeys = "https://help.keyboard-docs.example/special-keys";

    // Index of the next character to type. It outlives a single call so a re-executed type-text
    // run can resume, and it is reset to 0 when typing completes or when the field is cleared.
    private int typedCharacters = 0;
    // Index of the next special key to send, kept across calls like typedCharacters and reset to 0
    // only after the whole key list has been sent.
    private int pressedKeys = 0;

    @Override
    public Keyboard execute() {
        // Stays ERROR when the sub-action id matches no case below, since the switch has no
        // default.
        Status resultStatus = Status.ERROR;
        StringBuilder resultMessage = new StringBuilder();
        WebElement element = getObject().getWebElement();
        Integer interval = getOption("Interval between keystrokes", Integer.class);
        boolean clearField = getOption("Clear field", Boolean.class);
        // Clearing runs before any sub-action, Submit included, whenever the option is true;
        // resetting typedCharacters here means typing after a clear always starts from the first
        // character.
        if (clearField) {
            typedCharacters = 0;
            try {
                // With an interval the value is removed by one BACK_SPACE per character with
                // pauses; with 0 or less, WebElement.clear is tried first and backspacing is the
                // fallback when a value still remains.
                if (interval > 0) {
                    deleteValue(element, interval);
                    resultMessage.append("Cleared field by deleting the value.");
                } else {
                    element.clear();
                    if (fieldValue(element).isEmpty()) {
                        resultMessage.append("Cleared field.");
                    } else {
                        deleteValue(element, interval);
                        resultMessage.append("Cleared field by deleting the value, as clearing it at once did not hold.");
                    }
                }
            } catch (StaleElementReferenceException stale) {
                throw stale;
            } catch (WebDriverException someError) {
                // Any other driver failure while clearing is only noted in the message, and the
                // chosen sub-action still runs.
                resultMessage.append("Unable to clear field");
            }
        }

        switch (getSubActionId().toLowerCase()) {
            case "web-keyboard-submit" -> resultStatus = subActionSubmit(resultMessage, element);
            case "web-keyboard-type-special-key" -> resultStatus = subActionTypeSpecialKey(resultStatus, resultMessage, interval);
            case "web-keyboard-type-text" -> {
                resultStatus = subActionTypeText(resultMessage, element, interval);
                // The retype check runs only after a successful type into a field that was meant
                // to start empty.
                if (clearField && resultStatus == Status.INFO) {
                    retypeIfTheOldValueCameBack(resultMessage, element, interval);
                }
            }
        }
        setResult(resultStatus, resultMessage.toString());
        return this;
    }

    private Status subActionTypeText(StringBuilder resultMessage, WebElement element, Integer interval) {
        String textToType = getData().toString();
        if (interval > 0) {
            // One string per char, e.g. "hello" becomes h, e, l, l, o.
            String[] characters = textToType.split("");
            // Resume check: the field must still end with the characters typed so far. Example:
            // text "hello", typedCharacters 3 and a field ending in "hel" continues with "l" and
            // "o"; any other ending drops the counter to 0 and the whole text is typed again.
            if (typedCharacters > 0 && !fieldEndsWith(element, String.join("", Arrays.copyOf(characters, typedCharacters)))) {
                typedCharacters = 0;
            }
            while (typedCharacters < characters.length) {
                // The pause comes before each keystroke, so the first character is delayed too.
                pause(interval);
                element.sendKeys(characters[typedCharacters]);
                typedCharacters++;
            }
            typedCharacters = 0;
            resultMessage.append("Successfully typed");
        } else {
            // With interval 0 or less the whole string goes in one sendKeys call, and
            // typedCharacters is neither read nor changed.
            element.sendKeys(textToType);
            resultMessage.append("Successfully typed");
        }
        return Status.INFO;
    }

    private Status subActionTypeSpecialKey(Status resultStatus, StringBuilder resultMessage, Integer interval) {
        // Names are separated by single spaces; two spaces in a row yield an empty name, which
        // fails validation. Keys.valueOf is case-sensitive, so "enter" is rejected while "ENTER"
        // is accepted.
        String[] keysToPress = getData().toString().split(" ");
        // Every name is validated before any is sent, so one bad name means no key is pressed at
        // all.
        List<String> invalidKeys = getInvalidSpecialKeys(keysToPress);
        if (invalidKeys.isEmpty()) {
            while (pressedKeys < keysToPress.length) {
                Keys key = Keys.valueOf(keysToPress[pressedKeys]);
                WebElement activeElement;
                // Only the first key goes to the located object; later keys go to whichever
                // element has focus then, so "TAB ENTER" presses ENTER on the element TAB moved
                // focus to. On a resumed run with pressedKeys above 0, even the first remaining
                // key goes to the active element.
                if (pressedKeys == 0) {
                    activeElement = getObject().getWebElement();
                } else {
                    activeElement = getAUT().getWebDriver().switchTo().activeElement();
                }
                activeElement.sendKeys(key);
                // Unlike typing, the pause follows each key.
                if (interval > 0) {
                    pause(interval);
                }
                pressedKeys++;
            }
            pressedKeys = 0;
            resultStatus = Status.INFO;
        } else {
            resultStatus = Status.ERROR;
            resultMessage.append("Invalid special keys found: " + invalidKeys.toString() + ". Refer to this list for valid keys: " + urlOfPossibleKeys);
        }
        return resultStatus;
    }

    private Status subActionSubmit(StringBuilder resultMessage, WebElement element) {
        String tagName = element.getTagName();
        // The relative XPath matches any form ancestor; findElements returns an empty list rather
        // than throwing when there is none.
        boolean isInForm = !element.findElements(By.xpath("./ancestor::form")).isEmpty();
        if ("form".equals(tagName) || isInForm) {
            element.submit();
            resultMessage.append("Submitted on element of type " + tagName);
            return Status.INFO;
        } else {
            resultMessage.append("The element was not a form or an element within a form.");
            return Status.ERROR;
        }
    }

    private void retypeIfTheOldValueCameBack(StringBuilder resultMessage, WebElement element, Integer interval) {
        String text = getData().toString();
        // Empty text leaves nothing to compare, and text with line breaks is left out, so only
        // single-line values reach the end-of-value check.
        if (text.isEmpty() || text.contains("\n") || text.contains("\r")) {
            return;
        }
        String value;
        try {
            value = fieldValue(element);
        } catch (WebDriverException pageMovedOn) {
            return;
        }
        // A value longer than the text that still ends with it means something sits before the
        // typed text. Example: old value "abc" restored, typed "xyz", value "abcxyz" (6 > 3) leads
        // to six backspaces and one retype.
        if (value.length() > text.length() && value.endsWith(text)) {
            deleteValue(element, interval);
            // A throwaway builder keeps a second "Successfully typed" out of the message;
            // typedCharacters is already 0 here, so the text is typed from its start.
            subActionTypeText(new StringBuilder(), element, interval);
            String retyped = fieldValue(element);
            if (retyped.length() > text.length() && retyped.endsWith(text)) {
                // Both messages start with ". " because they follow "Successfully typed"; only one
                // retry is made.
                resultMessage.append(". The field still holds other text before the typed text, even after deleting it key by key.");
            } else {
                resultMessage.append(". The page put the old value back after clearing; deleted it key by key and typed again.");
            }
        }
    }

    // The length is read once; each BACK_SPACE removes the character before the caret, so the
    // field ends up empty only when the caret sits at the end of the value.
    private static void deleteValue(WebElement element, int interval) {
        int length = fieldValue(element).length();
        for (int i = 0; i < length; i++) {
            element.sendKeys(Keys.BACK_SPACE);
            if (interval > 0) {
                pause(interval);
            }
        }
    }

    private static String fieldValue(WebElement element) {
        // An element without a DOM value property (e.g. a div) yields null, not a WebDriverException.
        String value = element.getDomProperty("value");
        if (value != null) {
            return value;
        }
        // Boolean.parseBoolean returns false for null, so an element reporting no such property
        // counts as not editable and reads as empty.
        if (!Boolean.parseBoolean(element.getDomProperty("isContentEditable"))) {
            return "";
        }
        String text = element.getText();
        return text != null ? text : "";
    }

    // Unlike fieldValue, falls back to the visible text for any element without a value property,
    // editable or not, and treats a null text as not matching.
    private static boolean fieldEndsWith(WebElement element, String typedText) {
        String value = element.getDomProperty("value");
        String content = value != null ? value : element.getText();
        return content != null && content.endsWith(typedText);
    }

    private static void pause(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException interrupted) {
            // Restoring the interrupt flag makes every later Thread.sleep in the same run throw at
            // once, so the remaining pauses are skipped while sending continues.
            Thread.currentThread().interrupt();
        }
    }

    // Returns the invalid names in input order, duplicates included; an empty list means every
    // name maps to a Keys constant.
    private List<String> getInvalidSpecialKeys(String... keys) {
        List<String> invalidKeys = new ArrayList<>();
        for (String keyToPress : Arrays.asList(keys)) {
            try {
                Keys.valueOf(keyToPress);
            } catch (IllegalArgumentException noValidKeyFound) {
                invalidKeys.add(keyToPress);
            }
        }
        return invalidKeys;
    }
}
