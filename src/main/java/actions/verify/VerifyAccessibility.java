/*
 * Checks the accessibility report held in the test context for rule violations, using one of three
 * checks chosen by sub-action id. execute resets the shared status and message fields and reads
 * the report. It keeps only rules whose state is "violation" and dispatches to a check that sets
 * status and appends to message. A finally block publishes status and message as the result on
 * every path, including when fetching the report throws an ApplicationUnderTestException. Impact
 * levels are ranked by their position in a fixed list, with the most severe first.
 */
package actions.verify;

import java.util.Arrays;
import java.util.List;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;
import josf.model.accessibility.AccessibilityReport;
import josf.model.accessibility.Rule;
import josf.test.ApplicationUnderTestException;

import org.apache.commons.lang3.StringUtils;

@JosfAction(requiresLicence = true, icon = "done_all", name = "Verify accessibility", description = "Perform verifications on an already scanned page", actionPack = "Accessibility actions", category = "common", actionId = "acc-verify", subActions = {
                @JosfSubAction(name = "Verify no accessibility violations", subActionId = "acc-verify-no-violations", description = "Verifies that the performed scan has no violations", extendedDescription = "Verifies that the accessibility report stored in the context contains zero violations of any kind. Data and object fields are not used. Use this sub-action for a strict all-or-nothing assertion; use 'Verify accessibility impact level' if you want to tolerate lower-severity violations.", dataFieldOptions = @JosfDataFieldOptions(hidden = true), objectFieldOptions = @JosfObjectFieldOptions(hidden = true)),
                @JosfSubAction(name = "Verify accessibility rule", subActionId = "acc-verify-rule", description = "Verifies that there are no violations on a specific rule", extendedDescription = "Verifies that the stored accessibility report has no violations for a specific axe-core rule. Data field must contain the rule id (string, case-insensitive, e.g. 'color-contrast', 'image-alt'); object field is not used. Use this sub-action when you need to assert compliance with one particular rule rather than all rules.", dataFieldOptions = @JosfDataFieldOptions(hidden = false, label = "Rule id"), objectFieldOptions = @JosfObjectFieldOptions(hidden = true)),
                @JosfSubAction(name = "Verify accessibility impact level", subActionId = "acc-verify-impact-level", description = "Verifies that there are no violations on the given impact level (or higher)", extendedDescription = "Verifies that the stored accessibility report contains no violations at or above the specified impact level. Data field must be one of: 'critical', 'serious', 'moderate', or 'minor' (case-insensitive); object field is not used. The severity order is critical > serious > moderate > minor, so specifying 'serious' also catches critical violations. Returns an error if the given impact level is not one of the four valid values.", dataFieldOptions = @JosfDataFieldOptions(hidden = false, label = "Impact level"), objectFieldOptions = @JosfObjectFieldOptions(hidden = true)) }, version = 2)
public class VerifyAccessibility extends WebAction {

        private AccessibilityReport report;
        private List<Rule> allViolations;
        // The list order is the severity rank: index 0 is the most severe, so a smaller index
        // means a higher impact.
        private List<String> impactLevels = Arrays.asList("critical", "serious", "moderate", "minor");

        // Shared with the sub-action methods, which set status and append to message; execute
        // publishes both in its finally block.
        Status status;
        StringBuilder message;

        @Override
        public BaseAction execute() {

                // Reset on each run so that a status or message from an earlier execution of this
                // instance doesn't carry over. An unknown sub-action id leaves the status
                // UNDEFINED with an empty message.
                status = Status.UNDEFINED;
                message = new StringBuilder();
                try {
                        // Fetching the report can throw ApplicationUnderTestException, which skips
                        // every check and ends in ERROR.
                        report = getContext().getAccessibilityReport();

                        // Only rules whose state is exactly "violation" count. The filtered list
                        // is built once and shared by all three checks.
                        allViolations = report.getRules().stream().filter(rule -> "violation".equals(rule.getState()))
                                        .toList();

                        String action = getSubActionId();
                        switch (action) {
                        case "acc-verify-no-violations":
                                subActionNoViolations();
                                break;
                        case "acc-verify-rule":
                                // Lowercased here so the data field is case-insensitive. A match
                                // still requires the report's rule id itself to be lower case,
                                // because the two are compared with equals.
                                String rule = getData().toString().toLowerCase();
                                subActionRule(rule);
                                break;
                        case "acc-verify-impact-level":
                                String impactLevel = getData().toString().toLowerCase();
                                subActionImpactLevel(impactLevel);
                                break;
                        default:
                                break;
                        }
                } catch (ApplicationUnderTestException e) {
                        status = Status.ERROR;
                        message.append(e.getLocalizedMessage());
                        // Returning from the catch block still runs the finally block, so the
                        // ERROR status and the exception message are published.
                        return this;
                } finally {
                        // Runs on every exit path, so setResult is called exactly once per
                        // execution with whatever status and message were reached.
                        setResult(status, message.toString());
                }
                return this;
        }

        private void subActionImpactLevel(String impact) {
                // indexOf gives the rank, or -1 for any name outside the list; for example,
                // "serious" becomes 1.
                int expectedImpactLevel = impactLevels.indexOf(impact.toLowerCase());
                if (expectedImpactLevel == -1) {
                        status = Status.ERROR;
                        message.append(String.format(
                                        "The given expected impact level %s is not valid. Please give any of: %s",
                                        impact, impactLevels.toString()));
                        return;
                }

                // Counts violations at the expected rank or more severe. For "serious" (rank 1),
                // critical (0) and serious (1) are counted and moderate (2) is not. A violation
                // whose impact isn't one of the four names gets -1, so it is always counted.
                long numberOfResultsHigherThanExpectedImpactLevel = allViolations.stream()
                                .filter(rule -> impactLevels.indexOf(rule.getImpact()
                                                .toLowerCase()) <= expectedImpactLevel)
                                .count();

                if ((numberOfResultsHigherThanExpectedImpactLevel) == 0) {
                        status = Status.PASS;
                        message.append(String.format("There are no violations found with an impact of %s or greater",
                                        impact));
                } else {
                        status = Status.FAIL;
                        message.append(String.format(
                                        "There are %d violations found with an impact of %s or greater",
                                        numberOfResultsHigherThanExpectedImpactLevel, impact));
                }
        }

        private void subActionRule(String ruleId) {
                // Every violation entry with a matching id adds one, so the count equals the
                // number of such entries in the report.
                long actualNumberOfFoundRules = allViolations.stream()
                                .filter(rule -> ruleId.toLowerCase().equals(rule.getId()))
                                .count();

                if (actualNumberOfFoundRules == 0) {
                        status = Status.PASS;
                        message.append(String.format("There are no violations found on the rule %s", ruleId));
                } else {
                        status = Status.FAIL;
                        message.append(String.format("There are %d violations found on the rule %s",
                                        actualNumberOfFoundRules, ruleId));
                }
        }

        private void subActionNoViolations() {
                // Every rule left after the state filter counts here, whatever its impact.
                long actualNumberOfFoundViolations = allViolations.size();
                if (actualNumberOfFoundViolations == 0) {
                        status = Status.PASS;
                        message.append(String.format("There are no violations found"));
                } else {
                        status = Status.FAIL;
                        // The ids are joined with commas and no spaces, in the report's order, to
                        // list the failing rules in the message.
                        List<String> violatedRules = allViolations.stream().map(rule -> rule.getId()).toList();
                        message.append(String.format("There are %d violations found on the rule(s) %s",
                                        actualNumberOfFoundViolations,
                                        StringUtils.join(violatedRules, ",")));
                }
        }
}
