/*
 * Implements a web-browser mouse action whose sub-action id picks one of seven behaviours: click,
 * select, double click, hover, drag and drop, context click or highlight. `execute` resolves the
 * object element once, dispatches on the lower-cased id, and passes one shared `StringBuilder` to
 * every helper, which appends its outcome and returns a `Status`. The Select path inspects the tag
 * and type to route to drop-down, radio or checkbox handling. Checkbox and radio clicks go through
 * `clickWithInterceptionMechanism`, which can fall back to the element's label. Both then poll
 * until the selection state settles.
 */
package actions;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;
import josf.action.web.WebObject;
import josf.object.strategy.WebObjectStrategy;
import josf.util.Logger;

import org.openqa.selenium.By;
import org.openqa.selenium.ElementClickInterceptedException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Point;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Action;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.interactions.WheelInput;
import org.openqa.selenium.support.ui.Select;

/**
 * Each `subActionId` declared here must equal a case label in `execute` after lower-casing; an id
 * with no matching case is handled as Click by the default branch. The option names ("Check on
 * current state", "Color", "Duration (ms)") are read back by `getOption` with the exact same
 * strings.
 */
@JosfAction(name = "Mouse", icon = "mouse", description = "Simulate mouse actions.", actionPack = "Web browser actions", category = "1. Common", actionId = "web-mouse", subActions = {
		@JosfSubAction(
				name = "Click", 
				description = "Simulates a left click on an element",
				extendedDescription = "Left-clicks on an element. Waits for element to be clickable first. Falls back to JavaScript click if WebDriver click is intercepted. Object: locator to clickable element. Data: not used. Use for buttons, links, and any clickable elements that are not checkboxes/radios/selects (use Select for those).",
				dataFieldOptions = @JosfDataFieldOptions(hidden = true),
				objectFieldOptions = @JosfObjectFieldOptions(label = "Location strategy"),
				subActionId = "web-mouse-click"
		), 
		@JosfSubAction(
				name = "Select", 
				description = "Toggles checkboxes, selects dropdown values or enables radiobuttons",
				extendedDescription = "Toggles checkboxes, selects dropdown values, or enables radiobuttons. Object: locator to <select>, <input type='checkbox'>, or <input type='radio'> element. Data depends on element type: Checkbox: 'on/true/1' or 'off/false/0'. Radiobutton: the value attribute of the radio option to select. Dropdown: visible text label, or 'index=N', 'value=V', or 'id=ID' for alternate selection. Option 'Check on current state': warns if already in desired state. Fails on non-form elements; use Click for custom components.",
				options = { 
						@JosfActionOption(
								name = "Check on current state", 
								type = Boolean.class, 
								description = "When enabled, this option checks if the element is already selected or not. If this corresponds to the given input, JOSF will trigger a warning for this action.", 
								initialValue = "false") 
						},
				dataFieldOptions = @JosfDataFieldOptions(label = "Value or state"),
				objectFieldOptions = @JosfObjectFieldOptions(label = "Location strategy"),
				subActionId = "web-mouse-select"
		),
		@JosfSubAction(
				name = "Double click", 
				description = "Simulates a double click on an element",
				extendedDescription = "Double-clicks on an element using Actions API. Object: locator to target element. Data: not used. Use for elements that require double-click interaction (e.g. edit-in-place fields).",
				dataFieldOptions = @JosfDataFieldOptions(hidden = true),
				objectFieldOptions = @JosfObjectFieldOptions(label = "Location strategy"),
				subActionId = "web-mouse-double-click"
		),
		@JosfSubAction(
				name = "Hover", 
				description = "Hover over an element",
				extendedDescription = "Moves mouse cursor over an element (hover). Object: locator to target element. Data: not used. Use to trigger CSS :hover states, tooltips, or dropdown menus that appear on hover.",
				dataFieldOptions = @JosfDataFieldOptions(hidden = true),
				objectFieldOptions = @JosfObjectFieldOptions(label = "Location strategy"),
				subActionId = "web-mouse-hover"
		), 
		@JosfSubAction(
				name = "Drag and drop", 
				description = "Drags one element to another element",
				extendedDescription = "Drags element from one location to another. Object: locator to the draggable element (source). Data: either a target locator (same strategy as object) OR pixel offset 'x,y' (e.g. '100,50' or '100,-50'). Use for sortable lists, sliders, or drag-and-drop interfaces.",
				dataFieldOptions = @JosfDataFieldOptions(label = "To location"),
				objectFieldOptions = @JosfObjectFieldOptions(label = "From location"),
				subActionId = "web-mouse-drag-and-drop"
		), 
		@JosfSubAction(
				name = "Context/right click", 
				description = "Simulates a right click on an element",
				extendedDescription = "Right-clicks (context click) on an element. Object: locator to target element. Data: not used. Use to open browser or custom context menus.",
				dataFieldOptions = @JosfDataFieldOptions(hidden = true),
				objectFieldOptions = @JosfObjectFieldOptions(label = "Location strategy"),
				subActionId = "web-mouse-context-right-click"
		),
		@JosfSubAction(
				name = "Highlight", 
				description = "Highlights the given element for a set duration",
				extendedDescription = "Temporarily highlights an element by changing its background color. Object: locator to target element. Data: not used. Options: 'Color' (default 'yellow'), 'Duration (ms)' (default 200). Use for visual debugging or demonstration purposes. Restores original color after duration.",
				options = { 
						@JosfActionOption(
								name = "Color", 
								type = String.class, 
								description = "The highlight color that is used.", 
								initialValue = "yellow"), 
						@JosfActionOption(
								name = "Duration (ms)",
								type = Integer.class, 
								description = "The element will be highlighted for this many milliseconds.", 
								initialValue = "200") 
						},
				dataFieldOptions = @JosfDataFieldOptions(hidden = true),
				objectFieldOptions = @JosfObjectFieldOptions(label = "Location strategy"),
				subActionId = "web-mouse-highlight"
		)
}, tags = {"click", "hover", "dropdown", "combobox", "radiobutton", "check", "checkbox", "uncheck", "drag", "drop"}, version = 2)
public class Mouse extends WebAction {

	// Upper bound for `subActionClick` to wait for a disabled element to become enabled before
	// reporting ERROR.
	private static final Duration CLICKABLE_TIMEOUT = Duration.ofSeconds(10);
	// After this grace period an enabled but still hidden element is clicked through JavaScript
	// instead of waiting out the full timeout.
	private static final Duration HIDDEN_ELEMENT_GRACE = Duration.ofSeconds(2);
	// Polling step shared by the click wait and `awaitSelectionState`, so a 10 s timeout means
	// roughly 100 checks.
	private static final Duration CLICKABLE_POLL_INTERVAL = Duration.ofMillis(100);
	// How long a checkbox or radio may take to reach the expected selected state after a click
	// before the selection counts as failed.
	private static final Duration SELECTION_SETTLE_TIMEOUT = Duration.ofSeconds(1);

	private Logger logger = Logger.getLogger("[Action] Mouse");


	@Override
	public Mouse execute() {

		// INFO is the default outcome; sub-actions that only run a WebDriver `Actions` chain never
		// change it, so they report INFO unless an exception escapes.
		Status resultStatus = Status.INFO;
		StringBuilder resultMessage = new StringBuilder();
		// The object is resolved once here for every sub-action, even those such as drag and drop,
		// highlight and select that look up the object again themselves.
		WebElement element = getObject().getWebElement();

		// Lower-casing makes the id match case-insensitive, for example "WEB-MOUSE-HOVER" still
		// reaches the hover case.
		switch (getSubActionId().toLowerCase()) {
		case "web-mouse-double-click":

			new Actions(getAUT().getWebDriver()).doubleClick(element).perform();
			resultMessage.append("Double clicked on the element");
			break;

		case "web-mouse-hover":

			new Actions(getAUT().getWebDriver()).moveToElement(element).perform();
			resultMessage.append("Moved to the element");
			break;

		case "web-mouse-drag-and-drop":

			resultStatus = subActionDragAndDrop(resultMessage);
			break;

		case "web-mouse-context-right-click":

			new Actions(getAUT().getWebDriver()).contextClick(element).build().perform();
			resultMessage.append("Context/right clicked on the element");
			break;
		case "web-mouse-select":

			// Routing uses the tag name plus the raw `type` attribute, so only an exact "checkbox"
			// or "radio" attribute value selects those handlers.
			String tagName = element.getTagName();
			String type = element.getDomAttribute("type");
			boolean isSelect = "select".equals(tagName);
			boolean isRadio = "input".equals(tagName) && "radio".equals(type);
			boolean isCheckbox = "input".equals(tagName) && "checkbox".equals(type);

			logger.info(String.format("<%s> object detected", tagName));

			if (isSelect) {
				resultStatus = subActionDropDown(resultMessage);
			} else if (isRadio) {
				resultStatus = subActionRadiobutton(resultMessage);
			} else if (isCheckbox) {
				resultStatus = subActionCheckbox(resultMessage);
			} else {

				// Any other element, for example a `<div>` styled as a dropdown, is rejected here
				// rather than clicked.
				resultStatus = Status.ERROR;
				resultMessage.append("Unable to perform the Select action on this type of element : `" + tagName
						+ "`. This action works only for <select>, <input type=\"checkbox\"> and <input type=\"radio\"> elements. If you are not able to find the correct element, try the 'Click' action.");
			}

			break;
		case "web-mouse-highlight":

			resultStatus = subActionHighlight(resultMessage);
			break;
		case "web-mouse-click":
		default:

			// Unknown sub-action ids land here as well as "web-mouse-click", because the `default`
			// label shares this branch.
			resultStatus = subActionClick(element, resultMessage);
			break;
		}

		// The accumulated message and final status become the action result in a single call,
		// after whichever branch ran.
		setResult(resultStatus, resultMessage.toString());

		return this;
	}

	// Polls the element every 100 ms until it can be clicked. If it is enabled and displayed it
	// gets a native click. If it is enabled but still hidden after 2 s it gets a JavaScript click.
	// If it is still not enabled after 10 s the result is ERROR. For example, an element that is
	// enabled but invisible at 0 ms is clicked by script on the first poll after 2 s.
	private Status subActionClick(WebElement element, StringBuilder resultMessage) {

		Instant start = Instant.now();
		Instant giveUpOnVisibility = start.plus(HIDDEN_ELEMENT_GRACE);
		Instant giveUpOnEnabled = start.plus(CLICKABLE_TIMEOUT);

		while (true) {

			// State is re-read on every pass, so an element that appears or becomes enabled
			// mid-wait is picked up on the next poll.
			boolean isEnabled = element.isEnabled();
			boolean isDisplayed = element.isDisplayed();
			Instant now = Instant.now();

			if (isEnabled && isDisplayed) {

				try {

					element.click();
					resultMessage.append("Successfully clicked");

				} catch (StaleElementReferenceException stale) {

					// `StaleElementReferenceException` is a subclass of `WebDriverException`, so
					// it is caught first and rethrown to keep a detached element out of the
					// JavaScript fallback below.
					throw stale;

				} catch (WebDriverException notClickable) {

					// Element is being displayed, but not clickable (maybe it's overlapped)
					clickByJavascript(element, resultMessage);
				}

				// Reached after either the native click or the script fallback; an exception from
				// the fallback script itself propagates instead.
				return Status.INFO;
			}

			// This check runs before the enabled timeout, so an enabled element is always clicked
			// by script after the grace period rather than timing out.
			if (isEnabled && now.isAfter(giveUpOnVisibility)) {

				clickByJavascript(element, resultMessage);
				return Status.INFO;
			}

			if (now.isAfter(giveUpOnEnabled)) {

				resultMessage.append(String.format("The element did not become %s within %d seconds",
						isEnabled ? "visible" : "enabled", CLICKABLE_TIMEOUT.toSeconds()));
				return Status.ERROR;
			}

			try {
				Thread.sleep(CLICKABLE_POLL_INTERVAL);
			} catch (InterruptedException interrupted) {
				// Restoring the interrupt flag lets callers further up still see the interruption
				// after this method returns ERROR.
				Thread.currentThread().interrupt();
				resultMessage.append("The click was interrupted");
				return Status.ERROR;
			}
		}
	}

	// Dispatches a DOM `click()` through the browser, which ignores overlap and visibility checks
	// that a native WebDriver click enforces.
	private void clickByJavascript(WebElement element, StringBuilder resultMessage) {

		getAUT().getJavascriptExecutor().executeScript("arguments[0].click();", element);
		resultMessage.append("Successfully clicked (by javascript execution)");
	}

	// Sets the element's inline background colour, waits, then restores the previous inline value.
	// Only the inline `style.backgroundColor` is touched, so colours coming from stylesheets are
	// left alone and return once the inline value is restored.
	private Status subActionHighlight(StringBuilder resultMessage) {

		String highlightColor = getOption("Color", String.class);
		// Unboxed straight into an `int`, so the option must yield a non-null Integer.
		int highlightDuration = getOption("Duration (ms)", Integer.class);
		WebElement element = getObject().getWebElement();
		JavascriptExecutor js = getAUT().getJavascriptExecutor();

		// The script swaps the colour and returns the old inline value in one round trip, so
		// nothing can change between reading and writing it.
		Object originalBackgroundColor = js.executeScript(
				"const previous = arguments[0].style.backgroundColor;" 
				+ "arguments[0].style.backgroundColor = arguments[1];"
				+ "return previous;", 
				element, highlightColor);

		try {
			// Negative durations are clamped to 0 for the sleep only; the result message still
			// reports the configured number.
			Thread.sleep(Duration.ofMillis(Math.max(highlightDuration, 0)));
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		} finally {

			// Runs in `finally`, so the original colour is restored even if the sleep is
			// interrupted. A null previous value is sent as "", which clears the inline style.
			js.executeScript("arguments[0].style.backgroundColor = arguments[1];", 
					element,
					originalBackgroundColor == null ? "" : originalBackgroundColor);
		}

		resultMessage.append(String.format("Element highlighted for %d milliseconds, using the color %s", 
				highlightDuration, highlightColor));
		return Status.INFO;
	}

	// Validates the data and object fields first; each empty field gives ERROR. The data is then
	// read either as a pixel offset or as a drop-target locator. Both paths press on the source,
	// pause 500 ms, move, pause 500 ms and release, giving the page time to register each step.
	private Status subActionDragAndDrop(StringBuilder resultMessage) {

		Status resultStatus = Status.INFO;
		Actions builder = new Actions(getAUT().getWebDriver());
		Action dragAndDropAction = null;

		// Empty data is rejected before the object is resolved, because the data decides between
		// offset and target mode.
		if ("".equals(getData().toString()))  {

			resultStatus = Status.ERROR;
			resultMessage.append("Please provide an object or an offset (x, y) in the data field");

		} else if ("".equals(getObject().getObjectStrategy().getLocation())) {

			resultStatus = Status.ERROR;
			resultMessage.append("Please provide an object to drag");

		} else {

			WebElement draggable = getObject().getWebElement();

			// Accepts "x,y" or "x,-y" with non-negative x. `find` searches anywhere in the
			// whitespace-stripped data, so "100, 50" becomes "100,50" and matches.
			String pattern = "(((\\d+),(\\d+))|((\\d+),-(\\d+)))";
			Pattern offsetPattern = Pattern.compile(pattern);
			Matcher offsetMatcher = offsetPattern.matcher(getData().toString().replaceAll("\\s", ""));

			if (offsetMatcher.find()) { // Offset

				// The numbers are split from the raw data and trimmed, for example "100, -50"
				// gives offsetX 100 and offsetY -50.
				String[] offset = getData().toString().split(",");
				int offsetX = Integer.parseInt(offset[0].trim());
				int offsetY = Integer.parseInt(offset[1].trim());

				dragAndDropAction = builder.clickAndHold(draggable)
						.pause(Duration.ofMillis(500))
						.moveByOffset(offsetX, offsetY)
						.pause(Duration.ofMillis(500))
						.release()
						.build();

			} else {

				// The data is treated as a locator of the same strategy type as the source object,
				// so a CSS source expects a CSS target.
				WebObjectStrategy droppable = newStrategyOfSameType(getObject().getObjectStrategy());
				droppable.setStrategyLocation(getData().toString());

				WebElement dropableObject = new WebObject(getAUT(), droppable, 0).getWebElement();

				// `release(dropableObject)` lets go over the target element itself, not at the
				// last pointer position.
				dragAndDropAction = builder.clickAndHold(draggable)
						.pause(Duration.ofMillis(500))
						.moveToElement(dropableObject)
						.pause(Duration.ofMillis(500))
						.release(dropableObject)
						.build();
			}

			if (dragAndDropAction != null) {
				dragAndDropAction.perform();
			} else {
				resultStatus = Status.ERROR;
			}
		}

		return resultStatus;
	}

	// Creates a fresh strategy of the same concrete class by reflection, which needs an accessible
	// no-argument constructor; otherwise the reflective failure is wrapped in an
	// `IllegalStateException` naming the class.
	private static WebObjectStrategy newStrategyOfSameType(WebObjectStrategy strategy) {
		try {
			return strategy.getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException noDefaultConstructor) {
			throw new IllegalStateException("Unable to create a locator for the drop target of type "
					+ strategy.getClass().getSimpleName(), noDefaultConstructor);
		}
	}

	// Checkbox --------------------------------------------------------------------
	/**
	 * Subaction (from Select) that checks on/off of a checkbox element of type
	 * <input type="checkbox">.
	 * 
	 * @param resultMessage The results message
	 */
	private Status subActionCheckbox(StringBuilder resultMessage) {

		Status resultStatus = Status.INFO;
		WebElement checkbox = getObject().getWebElement();
		String testData = getData().toString();
		// Unboxed straight into a boolean, so the option must resolve to a non-null Boolean.
		boolean validateCurrentState = getOption("Check on current state", Boolean.class);

		try {

			// Throws `IllegalArgumentException` for any value outside the six accepted words,
			// which the catch below turns into ERROR.
			final boolean mustEnableCheckbox = mustEnableCheckbox(testData);

			if (mustEnableCheckbox) {

				// Only clicks when the current state differs from the wanted one. When it already
				// matches and state checking is off, the result stays INFO with no message.
				if (checkbox.isSelected()) {

					if (validateCurrentState) {

						resultMessage.append("Checkbox already on");
						resultStatus = Status.WARNING;
					}
				} else {

					// Passing the wanted state lets the click helper confirm the toggle actually
					// happened.
					resultStatus = clickWithInterceptionMechanism(resultMessage, checkbox, mustEnableCheckbox);
				}
			} else {

				if (checkbox.isSelected()) {

					resultStatus = clickWithInterceptionMechanism(resultMessage, checkbox, mustEnableCheckbox);
				} else if (validateCurrentState) {
					resultMessage.append("Checkbox already off");
					resultStatus = Status.WARNING;
				}
			}
		} catch (IllegalArgumentException noGoodTestData) {

			resultStatus = Status.ERROR;
			resultMessage.append("Unknown value: " + testData + ". Allowed values are: 'on, true or 1' or 'off, false or 0'");
		}

		return resultStatus;
	}

	// Clicks the input and verifies its state. When the click is intercepted (for example by a
	// custom-styled overlay), it looks up the element whose `for` attribute equals the input's id,
	// scrolls by that element's page coordinates and clicks it. An input without an id cannot be
	// matched to a label and yields ERROR.
	private Status clickWithInterceptionMechanism(StringBuilder resultMessage, WebElement checkbox, boolean expectToBeSelected) {

		Status resultStatus;

		try {

			resultStatus = clickOnInputElement(resultMessage, checkbox, expectToBeSelected);

		} catch (ElementClickInterceptedException hidden) {

			String id = checkbox.getDomAttribute("id");

			if (id != null && id.length() > 0) {

				// Click the label belonging to the input element instead
				checkbox = checkbox.findElement(By.xpath(String.format("./ancestor::*//*[@for=%s]", xpathLiteral(id))));
				Point coordinates = checkbox.getLocation();
				new Actions(getAUT().getWebDriver()).scrollFromOrigin(WheelInput.ScrollOrigin.fromViewport(), coordinates.getX(),
						coordinates.getY()).perform();
				// `checkbox` now refers to the label. `clickOnInputElement` sees its `for`
				// attribute and waits on the input it points to instead of the label.
				resultStatus = clickOnInputElement(resultMessage, checkbox, expectToBeSelected);

			} else {

				// No id to find a label with
				resultStatus = Status.ERROR;
				resultMessage.append("Unable to perform the Select action on this type of element : `"
						+ checkbox.getTagName()
						+ "`. This action works only for <select>, <input type=\"checkbox\"> and <input type=\"radio\"> elements. If you are not able to find the correct element, try the 'Click' action.");
			}
		}

		return resultStatus;
	}

	/**
	 * Quotes a value as an XPath string literal.
	 */
	private static String xpathLiteral(String value) {
		if (!value.contains("'")) {
			return "'" + value + "'";
		}
		if (!value.contains("\"")) {
			return "\"" + value + "\"";
		}
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}

	/**
	 * Determine if a checkbox should be enabled/disabled based on the input data.
	 * 
	 * @param testData The input data
	 * @return <code>true</code> if the checkbox should be enabled; <code>false</code>
	 *         otherwise
	 */
	private boolean mustEnableCheckbox(String testData) {

		// Matching is case-insensitive through `toLowerCase`, so "ON" and "True" are accepted but
		// surrounding spaces are not.
		switch (testData.toLowerCase()) {
		case "1":
		case "on":
		case "true":
			return true;
		case "0":
		case "off":
		case "false":
			return false;
		default:
			// Not expected
			throw new IllegalArgumentException();
		}
	}

	// Radiobutton -------------------------------------------------------------
	/**
	 * Subaction that checks if a radiobutton is selected. If the radiobutton is
	 * not selected, then select it. In order to find the corresponding radiobutton,
	 * the method checks the property <code>value</code> of the elements.
	 * 
	 * @param resultMessage The results message
	 */
	private Status subActionRadiobutton(StringBuilder resultMessage) {

		// Matches radios by their DOM `value` property, compared with the data case-insensitively;
		// the first match wins. A matching radio is clicked even when already selected unless
		// state checking is on, and the click helper then confirms it ends up selected.
		Status resultStatus;

		boolean validateCurrentState = getOption("Check on current state", Boolean.class);
		String testData = getData().toString();

		// `getWebElements` returns every element the locator matches, so the locator should cover
		// the whole radio group, not a single button.
		Optional<WebElement> optionalRadioButton = getObject().getWebElements().stream()
				.filter(element -> testData.equalsIgnoreCase(element.getDomProperty("value")))
				.findFirst();

		// If the radiobutton is found
		if (optionalRadioButton.isPresent()) {

			WebElement radioButton = optionalRadioButton.get();

			if (validateCurrentState && radioButton.isSelected()) {
				resultMessage.append("Checkbox already on");
				resultStatus = Status.WARNING;
			} else {
				resultStatus = clickWithInterceptionMechanism(resultMessage, radioButton, true);
			}

		} else {

			// If not found
			resultStatus = Status.ERROR;
			resultMessage.append(String.format("Unable to find a radiobutton with the value `%s`", testData));

			// Appending all radiobutton `value` options 
			// (if there is any radiobutton without a `value` property, 
			//	this will reveal itself in the /possible values/ string)
			try {
				// The locator is queried again here, and a radio lacking a `value` property
				// appears as null in the list.
				List<String> possibleValues = getObject().getWebElements().stream()
						.map(element -> element.getDomProperty("value")).collect(Collectors.toList());

				if (!possibleValues.isEmpty()) {
					resultMessage.append("Possible values are: " + possibleValues);
				} else {
					resultMessage.append("This action only works for radiobuttons that have a value property. Try using the Click sub-action.");
				}

			} catch (WebDriverException notFound) {
				resultMessage.append("Unable to collect possible values");
			}
		}

		return resultStatus;
	}

	// Performs one click, then decides which element's state to poll. A clicked `<label>` with a
	// `for` attribute is mapped to the element carrying that id; otherwise the clicked element
	// itself is checked. INFO results only when that element reaches the expected state within the
	// settle timeout.
	private Status clickOnInputElement(StringBuilder resultMessage, WebElement webElement, boolean expectToBeSelected) {

		webElement.click();

		// When both label and input element is present, then we are waiting that the state of the input element is changed.
		// Otherwise, we are waiting that the clicked element is in the given `expectToBeSelected` state.
		WebElement stateElement = webElement;
		String forAttr = webElement.getDomAttribute("for");
		if (forAttr != null && forAttr.length() > 0) {
			stateElement = webElement.findElement(By.xpath(String.format("./ancestor::*//*[@id=%s]", xpathLiteral(forAttr))));
		}

		if (awaitSelectionState(stateElement, expectToBeSelected)) {

			resultMessage.append("Selection performed");
			return Status.INFO;
		}

		resultMessage.append("Selection not performed");
		return Status.ERROR;
	}

	// Returns true immediately if the element is already in the wanted state. Otherwise it
	// re-checks every 100 ms for up to 1 s, and returns false on timeout or interruption.
	private boolean awaitSelectionState(WebElement element, boolean expectToBeSelected) {

		Instant giveUp = Instant.now().plus(SELECTION_SETTLE_TIMEOUT);

		while (element.isSelected() != expectToBeSelected) {

			if (Instant.now().isAfter(giveUp)) {
				return false;
			} 
			try {
				Thread.sleep(CLICKABLE_POLL_INTERVAL);
			} catch (InterruptedException interrupted) {
				Thread.currentThread().interrupt();
				return false;
			} 
		}

		return true;
	}

	/**
	 * Sub action - Select from drop down list, <select> element.
	 * 
	 * @param resultMessage - The results message.
	 */
	private Status subActionDropDown(StringBuilder resultMessage) {

		Status resultStatus = Status.INFO;
		String testData = getData().toString();
		WebElement element = getObject().getWebElement();
		Select selectElement = new Select(element);
		// Below pattern contains two capture groups: the selection type at the first one and the value to look for at the second one.
		String typeValuePattern = "(.*)=(.*)";
		Pattern pattern = Pattern.compile(typeValuePattern);
		Matcher match = pattern.matcher(testData);
		boolean validateCurrentState = getOption("Check on current state", Boolean.class);
		// Visible texts of the options selected before any change; the state check compares the
		// data against these texts.
		List<String> currentSelectedOptions = selectElement.getAllSelectedOptions().stream()
				.map(WebElement::getText)
				.collect(Collectors.toList());

		List<String> allOptionsText = selectElement.getOptions().stream()
				.map(WebElement::getText)
				.collect(Collectors.toList());

		// Options with no value property are left out, so the error hint below only offers values
		// that exist.
		List<String> allOptionsValue = selectElement.getOptions().stream()
				.map(option -> option.getDomProperty("value"))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());

		String type = "label"; // Default strategy
		if (match.find()) { // Given strategy
			type = match.group(1);
			testData = match.group(2);
		}

		// Opens the list before selecting, mirroring what a user would do.
		element.click();

		// This early return skips the closing click at the end of the method.
		if (validateCurrentState && currentSelectedOptions.contains(testData)) {

			resultMessage.append("Option already selected");
			return Status.WARNING;

		} else {

			boolean optionFound = false;

			//type is either the actual type or the default type ("label")
			switch (type) {
			case "label":
				if (allOptionsText.contains(testData)) {
					selectElement.selectByVisibleText(testData);
					optionFound = true;
				}

				break;
			case "index":
				try {
					// A non-numeric index such as "index=two" jumps to the catch, which sets
					// ERROR. Because `optionFound` stays false, the not-found message is appended
					// as well.
					int requestedIndex = Integer.parseInt(testData);
					// With no option selected, selectedIndex is -1, which no requested index equals.
					int selectedIndex = selectElement.getAllSelectedOptions().stream().findFirst()
							.map(option -> Integer.parseInt(option.getDomProperty("index"))).orElse(-1);

					if (!validateCurrentState || requestedIndex != selectedIndex) {
						// The bounds check keeps the index below the option count, for example
						// with 3 options index 2 is accepted and 3 falls through to the not-found
						// error.
						if (requestedIndex + 1 <= selectElement.getOptions().size()) {
							selectElement.selectByIndex(requestedIndex);
							optionFound = true;
							// This `break` leaves the whole switch from inside the try, skipping
							// the break after the catch.
							break;
						}
					} else {
						resultMessage.append("Option already selected");
						return Status.WARNING;
					}

				} catch (NumberFormatException notANumber) {
					resultStatus = Status.ERROR;
					resultMessage.append("The given index `" + testData + "` should be a number");
				}
				break;
			case "value":
				if (allOptionsValue.contains(testData)) {
					selectElement.selectByValue(testData);
					optionFound = true;
				}
				break;
			case "id":
			// The type text is used as an attribute name, so "data-key=x" selects the first option
			// whose `data-key` attribute equals "x", chosen by its position in the list.
			default:
				List<WebElement> selectableOptions = selectElement.getOptions();
				int optionIndex=0;
				for (WebElement option : selectableOptions) {
					if (testData.equals(option.getDomAttribute(type))) {
						selectElement.selectByIndex(optionIndex);
						optionFound = true;
						break;
					}
					optionIndex += 1;
				}

				break;
			}

			if (!optionFound) {
				resultStatus = Status.ERROR;
				// Builds a hint like "value=a, value=b" from the captured values so the user can
				// retry with the value strategy.
				String possibleValues = "value=" + String.join(", value=", allOptionsValue);
				resultMessage.append("Option to select is not present. Possible options are: " + allOptionsText.toString()
						+ ", or use the option's value: " + possibleValues);
			}
		}

		// Runs for both success and error results. A WebDriver failure here is only logged and
		// leaves the status unchanged.
		try {
			// Click the drop down menu again to close it
			element.click();
		} catch (WebDriverException objectNotfound) {
			logger.warn("Tried to close the select element, but element was not found.");
		}

		return resultStatus;
	}
}
