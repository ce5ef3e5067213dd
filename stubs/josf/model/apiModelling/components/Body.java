// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.model.apiModelling.components;

public class Body {
    public String contentType = "";
    public String content = "";
}
