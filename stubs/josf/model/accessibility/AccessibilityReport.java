// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.model.accessibility;

import java.util.List;

/** The result of one accessibility scan. */
public class AccessibilityReport {

    private final List<Rule> rules;

    public AccessibilityReport(List<Rule> rules) {
        this.rules = rules;
    }

    public List<Rule> getRules() {
        return rules;
    }
}
