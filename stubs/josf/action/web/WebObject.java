// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.action.web;

import java.util.List;

import josf.object.strategy.WebObjectStrategy;
import josf.test.ApplicationUnderTest;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/** The elements of the page that a strategy locates, and which of them is meant. */
public class WebObject {

    private final ApplicationUnderTest aut;
    private final WebObjectStrategy strategy;
    private final int index;

    public WebObject(ApplicationUnderTest aut, WebObjectStrategy strategy, int index) {
        this.aut = aut;
        this.strategy = strategy;
        this.index = index;
    }

    public WebObjectStrategy getObjectStrategy() {
        return strategy;
    }

    public List<WebElement> getWebElements() {
        return aut.getWebDriver().findElements(By.cssSelector(strategy.getLocation()));
    }

    /** The match at the index; IndexOutOfBoundsException when there is none. */
    public WebElement getWebElement() {
        return getWebElements().get(index);
    }
}
