// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.model.accessibility;

/** One axe rule of a scan, with the list it came from as its state. */
public class Rule {

    private final String id;
    private final String impact;
    private final String state;

    public Rule(String id, String impact, String state) {
        this.id = id;
        this.impact = impact;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public String getImpact() {
        return impact;
    }

    /** "violation", "pass", "incomplete" or "inapplicable". */
    public String getState() {
        return state;
    }
}
