// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.action.web;

import josf.action.BaseAction;
import josf.object.strategy.WebObjectStrategy;
import josf.test.ApplicationUnderTest;

/** The base of actions that drive the application under test, a browser. */
public abstract class WebAction extends BaseAction {

    private ApplicationUnderTest aut;

    public void setAUT(ApplicationUnderTest aut) {
        this.aut = aut;
    }

    public ApplicationUnderTest getAUT() {
        return aut;
    }

    /** The object field as a web object, with no strategy when the field is empty. */
    @Override
    public WebObject getObject() {
        String location = super.getObject().toString();
        return new WebObject(aut, location.isEmpty() ? null : new WebObjectStrategy(location), 0);
    }
}
