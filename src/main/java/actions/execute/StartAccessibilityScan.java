/*
 * Runs an axe-core accessibility scan through Selenium, either over the whole current page or
 * limited to one element, and stores the mapped result as an accessibility report in the test
 * context. execute turns the five comma-separated options into lists and configures a fresh
 * AxeBuilder with every list that has entries. It then dispatches on the sub-action id to a scan
 * method that fills axeResults. An errored axe result turns the outcome into ERROR. The results
 * are then mapped to a report that replaces the one this instance added on its previous run. The
 * builder, the results and the added report are instance state shared between execute and the scan
 * methods, so the builder has to be configured before a scan method runs.
 */
package actions.execute;

import com.deque.html.axecore.results.Results;
import com.deque.html.axecore.selenium.AxeBuilder;

import java.util.Arrays;
import java.util.List;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;
import josf.model.accessibility.AccessibilityMapper;
import josf.model.accessibility.AccessibilityReport;
import josf.test.ApplicationUnderTestException;

import org.openqa.selenium.WebElement;

/**
 * Both sub-actions declare the same five options, because execute reads all of them before it
 * looks at which sub-action is running.
 */
@JosfAction(icon = "accessibility_new", name = "Scan accessibility", description = "All scan related actions are categorised in this action", actionPack = "Accessibility actions", category = "common", actionId = "acc-scan", subActions = {
        @JosfSubAction(name = "Scan web page", subActionId = "acc-scan-web-page", description = "Scans the current web page and stores the report in the context", extendedDescription = "Runs an axe-core accessibility scan on the entire current web page and stores the resulting report in the test context for later verification. Data and object fields are not used. Use Include/Exclude options to narrow the scope via CSS selectors (comma-separated, e.g. '.main-content'), With rules/With tags to restrict which axe rules run (e.g. 'wcag21aa'), and Disable rules to skip specific checks. Choose this sub-action for a full-page scan; use 'Scan web element' when targeting a specific component.", dataFieldOptions = @JosfDataFieldOptions(hidden = true), objectFieldOptions = @JosfObjectFieldOptions(hidden = true), options = {
                @JosfActionOption(name = "Include", description = "CSS selectors to include during analysis, comma separated: \".some-class\", \".some-other-class\", \"#some-id\"", type = String.class, initialValue = ""),
                @JosfActionOption(name = "Exclude", description = "CSS selectors to exclude during analysis, comma separated: \".some-class\", \".some-other-class\", \"#some-id\"", type = String.class, initialValue = ""),
                @JosfActionOption(name = "With rules", description = "Limit the amount of rules to be executed during analysis, comma separated: \"color-contrast\", \"image-alt\"", type = String.class, initialValue = ""),
                @JosfActionOption(name = "With tags", description = "Limit the amount of tags to be executed during analysis, comma separated: \"wcag21aa\", \"best-practice\"", type = String.class, initialValue = ""),
                @JosfActionOption(name = "Disable rules", description = "Disable rules to be executed during analysis, comma separated: \"color-contrast\", \"image-alt\"", type = String.class, initialValue = "")}),
        @JosfSubAction(name = "Scan web element", subActionId = "acc-scan-web-element", description = "Scans the given web element and stores the report in the context", extendedDescription = "Runs an axe-core accessibility scan scoped to a single web element and stores the resulting report in the test context. Data field is not used; the object field must contain a locator/location strategy identifying the target element. Supports the same Include, Exclude, With rules, With tags, and Disable rules options as the full-page scan. Choose this sub-action over 'Scan web page' when you need to isolate accessibility analysis to a specific component.", dataFieldOptions = @JosfDataFieldOptions(hidden = true), objectFieldOptions = @JosfObjectFieldOptions(label = "Location strategy"), options = {
                @JosfActionOption(name = "Include", description = "CSS selectors to include during analysis, comma separated: \".some-class\", \".some-other-class\", \"#some-id\"", type = String.class, initialValue = ""),
                @JosfActionOption(name = "Exclude", description = "CSS selectors to exclude during analysis, comma separated: \".some-class\", \".some-other-class\", \"#some-id\"", type = String.class, initialValue = ""),
                @JosfActionOption(name = "With rules", description = "Limit the amount of rules to be executed during analysis, comma separated: \"color-contrast\", \"image-alt\"", type = String.class, initialValue = ""),
                @JosfActionOption(name = "With tags", description = "Limit the amount of tags to be executed during analysis, comma separated: \"wcag21aa\", \"best-practice\"", type = String.class, initialValue = ""),
                @JosfActionOption(name = "Disable rules", description = "Disable rules to be executed during analysis, comma separated: \"color-contrast\", \"image-alt\"", type = String.class, initialValue = ""),
        }), }, version = 2)
public class StartAccessibilityScan extends WebAction {
    // Each call to execute starts a new builder, so options applied on an earlier run don't stay.
    private AxeBuilder axeBuilder;
    // Filled by whichever scan method runs, then read by execute to detect an axe error and to
    // build the report.
    private Results axeResults;

    // The report this instance last placed in the context. It is kept so that running the same
    // action again swaps in the new report instead of adding a second one. It stays null until the
    // first report has been added.
    private AccessibilityReport addedReport;

    @Override
    public BaseAction execute() {
        /** Retrieve all the user-friendly defined user options **/
        List<String> includeOptions = toList(getOption("Include", String.class));
        List<String> excludeOptions = toList(getOption("Exclude", String.class));
        List<String> withRulesOptions = toList(getOption("With rules", String.class));
        List<String> withTagsOptions = toList(getOption("With tags", String.class));
        List<String> disableRulesOptions = toList(getOption("Disable rules", String.class));

        /** Configuring the Axe builder accordingly given the optional user inputs **/
        axeBuilder = new AxeBuilder();
        // Each option is applied only when it has entries, so an empty option leaves axe-core's
        // own default for that setting unchanged instead of passing it an empty list.
        if (!includeOptions.isEmpty()) {
            axeBuilder.include(includeOptions);
        }
        if (!excludeOptions.isEmpty()) {
            axeBuilder.exclude(excludeOptions);
        }
        if (!withRulesOptions.isEmpty()) {
            axeBuilder.withOnlyRules(withRulesOptions);
        }
        if (!withTagsOptions.isEmpty()) {
            axeBuilder.withTags(withTagsOptions);
        }
        if (!disableRulesOptions.isEmpty()) {
            axeBuilder.disableRules(disableRulesOptions);
        }

        /** Determine the sub action that needs to be executed **/
        String action = getSubActionId();
        // The sub-action id decides which scan fills axeResults: the page scan analyzes the whole
        // document, and the element scan analyzes only the resolved element.
        switch (action) {
        case "acc-scan-web-page":
            subActionScanWebPage();
            break;
        case "acc-scan-web-element":
            subActionScanWebElement();
            break;
        default:
            break;
        }
        // This check runs after the scan method has set its INFO result, so an errored axe run
        // replaces that INFO with ERROR. The report is still mapped and stored below.
        if (axeResults.isErrored()) {
            setResult(Status.ERROR, String.format("%s: %s", axeResults.getError(), axeResults.getErrorMessage()));
        }
        /** Add the accessibility report to the test context **/
        try {
            // The mapping happens before the old report is removed, so if fromAxe throws, the
            // report from this instance's previous run stays in the context.
            AccessibilityReport report = AccessibilityMapper.fromAxe(axeResults);
            if (addedReport != null) {
                // Removes only the report this same instance added earlier; reports added by other
                // actions stay in the context.
                getContext().getAccessibilityReports().remove(addedReport);
            }
            getContext().addAccessibilityReport(report);
            addedReport = report;
        } catch (ApplicationUnderTestException e) {
            // A mapping failure overrides any earlier INFO or ERROR result with the exception's
            // message.
            setResult(Status.ERROR, e.getLocalizedMessage());
        }

        return this;
    }

    private void subActionScanWebPage() {
        // Analyzes whatever page is currently loaded in the application-under-test's WebDriver,
        // using the options configured in execute.
        axeResults = axeBuilder.analyze(getAUT().getWebDriver());

        setResult(Status.INFO, "The scan has been executed.");
    }

    private void subActionScanWebElement() {
        // Resolves the target element from the location strategy given in the object field before
        // the scan starts.
        WebElement element = getObject().getWebElement();

        axeResults = axeBuilder.analyze(getAUT().getWebDriver(), element);

        setResult(Status.INFO, "The scan has been executed.");
    }

    // Turns a comma-separated option into a list after stripping every double quote and the spaces
    // around each entry. For example, "\".main p\", \"#nav\"" becomes [".main p", "#nav"]. A
    // trailing comma adds no entry, because String.split drops trailing empty strings.
    private List<String> toList(String option) {
        // An empty option gives an empty list, which execute treats as "not set" and skips.
        if (option.length() == 0) {
            return Arrays.asList();
        }
        option = option.replace("\"", "");
        return Arrays.asList(option.trim().split("\\s*,\\s*"));
    }

}
