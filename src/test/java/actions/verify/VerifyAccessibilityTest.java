/*
 * Checks the accessibility verifications, which judge the report left by an earlier scan. They
 * check for no violations at all, for no violation of one rule, and for no violations at or above
 * an impact level.
 */
package actions.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import actions.StepTest;
import josf.action.BaseAction;
import josf.action.Status;

import org.junit.jupiter.api.Test;

/** The action requires a licence, which the runner refuses: these tests start behind that check. */
class VerifyAccessibilityTest extends StepTest {

    /**
     * Builds the action from a line holding the class, the sub-action, an empty selector and the
     * data, runs it, and checks its status without going through runStep.
     */
    private BaseAction verify(Status status, String subActionId, String data) throws Exception {
        BaseAction action = runner.prepare(String.join("\t", "actions.verify.VerifyAccessibility", subActionId, "", data));
        action.execute();
        assertEquals(status, action.getResultStatus(), action.getResultMessage());
        return action;
    }

    private void scan(String page) throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", page);
        expect(Status.INFO, "actions.execute.StartAccessibilityScan", "acc-scan-web-page", "", "");
    }

    @Test
    void theRunnerRefusesTheActionForWantOfALicence() throws Exception {
        // Run through runStep, the step is stopped before it executes and ends in ERROR with this
        // message.
        var refused = expect(Status.ERROR, "actions.verify.VerifyAccessibility", "acc-verify-no-violations", "", "");
        assertEquals("This action requires a licence and none is held here; the step was not executed.", refused.getResultMessage());
    }

    @Test
    void noViolationsFailsNamingTheRulesAndPassesOnACleanPage() throws Exception {
        scan("/a11y.html");
        // The message counts the violated rules and lists their ids, separated by commas. After
        // /clean.html is scanned, the report has no violations, so the step passes.
        var failed = verify(Status.FAIL, "acc-verify-no-violations", "");
        assertEquals("There are 2 violations found on the rule(s) html-has-lang,image-alt", failed.getResultMessage());
        scan("/clean.html");
        verify(Status.PASS, "acc-verify-no-violations", "");
    }

    @Test
    void verifiesOneRuleInAnyCase() throws Exception {
        scan("/a11y.html");
        // The rule id matches in any case, and a rule with no violation on this page passes.
        verify(Status.FAIL, "acc-verify-rule", "IMAGE-ALT");
        verify(Status.PASS, "acc-verify-rule", "color-contrast");
    }

    @Test
    void countsViolationsAtAnImpactOrAbove() throws Exception {
        // Before any scan there is no report, so the step is an ERROR. An impact name it does not
        // know is also an ERROR.
        verify(Status.ERROR, "acc-verify-impact-level", "critical");
        scan("/a11y.html");
        // Counts include the higher levels: one violation is critical, and lowering the bar to
        // serious adds one serious violation, making 2.
        assertEquals("There are 1 violations found with an impact of critical or greater",
                verify(Status.FAIL, "acc-verify-impact-level", "critical").getResultMessage());
        assertEquals("There are 2 violations found with an impact of serious or greater",
                verify(Status.FAIL, "acc-verify-impact-level", "serious").getResultMessage());
        verify(Status.ERROR, "acc-verify-impact-level", "huge");
    }
}
