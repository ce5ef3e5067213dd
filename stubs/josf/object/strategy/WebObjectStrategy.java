// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.object.strategy;

/** Where an object is on the page: a CSS selector. */
public class WebObjectStrategy {

    private String location = "";

    public WebObjectStrategy() {
    }

    public WebObjectStrategy(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setStrategyLocation(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location;
    }
}
