// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.model.accessibility;

import java.util.ArrayList;
import java.util.List;

import com.deque.html.axecore.results.Results;

import josf.test.ApplicationUnderTestException;

/** Maps the results of an axe scan onto the host's accessibility report. */
public class AccessibilityMapper {

    private AccessibilityMapper() {
    }

    /** One rule for each rule of the results, its state after the list it came from. */
    public static AccessibilityReport fromAxe(Results results) throws ApplicationUnderTestException {
        if (results == null) {
            throw new ApplicationUnderTestException("There are no accessibility results to map");
        }
        List<Rule> rules = new ArrayList<>();
        add(rules, results.getViolations(), "violation");
        add(rules, results.getPasses(), "pass");
        add(rules, results.getIncomplete(), "incomplete");
        add(rules, results.getInapplicable(), "inapplicable");
        return new AccessibilityReport(rules);
    }

    // An errored scan leaves its lists empty (null), and gives no rules.
    private static void add(List<Rule> rules, List<com.deque.html.axecore.results.Rule> axeRules, String state) {
        if (axeRules != null) {
            axeRules.forEach(rule -> rules.add(new Rule(rule.getId(), rule.getImpact(), state)));
        }
    }
}
