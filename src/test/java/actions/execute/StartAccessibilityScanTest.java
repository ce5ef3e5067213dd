/*
 * Checks the accessibility scan steps on /a11y.html. Scanning the page or one element leaves a
 * single report in the runner's context, each of whose rules carries a state such as violation,
 * pass or inapplicable, and options narrow which rules and elements are checked.
 */
package actions.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import actions.StepTest;
import josf.action.Status;
import josf.model.accessibility.Rule;

import org.junit.jupiter.api.Test;

class StartAccessibilityScanTest extends StepTest {

    /**
     * Fails unless exactly one report exists, so every test also shows that a new scan replaced
     * the old report. It returns the ids of the rules in the given state.
     */
    private List<String> rules(String state) {
        assertEquals(1, runner.getContext().getAccessibilityReports().size());
        return runner.getContext().getAccessibilityReports().get(0).getRules().stream()
                .filter(rule -> rule.getState().equals(state)).map(Rule::getId).toList();
    }

    @Test
    void scansThePageIntoAReport() throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/a11y.html");
        expect(Status.INFO, "actions.execute.StartAccessibilityScan", "acc-scan-web-page", "", "");
        assertTrue(rules("violation").containsAll(List.of("image-alt", "html-has-lang")), rules("violation").toString());
        assertTrue(rules("pass").contains("document-title"), rules("pass").toString());
        assertTrue(rules("inapplicable").contains("video-caption"), rules("inapplicable").toString());
    }

    @Test
    void scansOneElementAndReplacesItsOwnReport() throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/a11y.html");
        expect(Status.INFO, "actions.execute.StartAccessibilityScan", "acc-scan-web-page", "", "");
        // Scanning only #clean after the page scan leaves just its own report, which has no
        // violations.
        expect(Status.INFO, "actions.execute.StartAccessibilityScan", "acc-scan-web-element", "#clean", "");
        assertEquals(List.of(), rules("violation"));
    }

    // One action runs every scan, so each scan must leave the options of the one before behind.
    private List<String> scanWith(String option, String state) throws Exception {
        expect(Status.INFO, "actions.execute.StartAccessibilityScan", "acc-scan-web-page", "", "", option);
        return rules(state);
    }

    @Test
    void optionsNarrowTheScan() throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/a11y.html");
        // The full scan finds image-alt and html-has-lang, and each option below is judged against
        // that pair. For example, excluding #picture drops image-alt, and including only main img
        // leaves html-has-lang out.
        assertEquals(List.of("image-alt"), scanWith("With rules=image-alt", "violation"));
        assertEquals(List.of("html-has-lang"), scanWith("Exclude=#picture", "violation"));
        assertEquals(List.of("image-alt"), scanWith("Include=main img", "violation"));
        // A selector may be given in quotes, and Disable rules takes a comma list that may contain
        // spaces.
        assertEquals(List.of(), scanWith("Include=\"#clean\"", "violation"));
        assertEquals(List.of("image-alt"), scanWith("Disable rules=html-has-lang, region", "violation"));
        // Limiting the scan to the wcag2a tag keeps page-has-heading-one out of the passed rules.
        assertFalse(scanWith("With tags=wcag2a", "pass").contains("page-has-heading-one"));
    }
}
