/*
 * Exercises the Mouse action on /mouse.html: clicks, dropdown and checkbox selection, pointer
 * events, drag and drop, and highlighting, each judged by page state read back through script. The
 * page logs each mouse event in #events as "type:id " with a trailing space, and events() reads
 * that log so tests can check which events fired and in what order.
 */
package actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import josf.action.Status;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MouseTest extends StepTest {

    @BeforeEach
    void openPage() throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/mouse.html");
    }

    private String events() {
        return script("return document.querySelector('#events').textContent").toString();
    }

    @Test
    void clickRunsTheButtonsHandler() throws Exception {
        expect(Status.INFO, "actions.Mouse", "web-mouse-click", "#button", "");
        assertEquals("Clicked", script("return document.querySelector('#button').textContent"));
    }

    @Test
    void selectsFromADropdownByLabelValueAndIndex() throws Exception {
        // Plain data picks the option by its visible text, while the value= and index= prefixes
        // pick by value attribute and by zero-based position. A label that no option has ends in
        // ERROR.
        expect(Status.INFO, "actions.Mouse", "web-mouse-select", "#fruit", "Banana");
        assertEquals("b", value("#fruit"));
        expect(Status.INFO, "actions.Mouse", "web-mouse-select", "#fruit", "value=c");
        assertEquals("c", value("#fruit"));
        expect(Status.INFO, "actions.Mouse", "web-mouse-select", "#fruit", "index=0");
        assertEquals("a", value("#fruit"));
        expect(Status.ERROR, "actions.Mouse", "web-mouse-select", "#fruit", "Durian");
        // The opening click lands below the options of this list, so none is selected.
        expect(Status.INFO, "actions.Mouse", "web-mouse-select", "#basket", "index=1");
        assertEquals("Banana", script("return document.querySelector('#basket').selectedOptions[0].text"));
    }

    @Test
    void selectsCheckboxStatesAndRadios() throws Exception {
        // On a checkbox the data is on or off. Asking for the state it already has gives WARNING
        // when Check on current state is set, and a word like maybe is an ERROR.
        expect(Status.INFO, "actions.Mouse", "web-mouse-select", "#agree", "on");
        assertEquals(true, script("return document.querySelector('#agree').checked"));
        expect(Status.WARNING, "actions.Mouse", "web-mouse-select", "#agree", "on", "Check on current state=true");
        expect(Status.INFO, "actions.Mouse", "web-mouse-select", "#agree", "off");
        assertEquals(false, script("return document.querySelector('#agree').checked"));
        expect(Status.ERROR, "actions.Mouse", "web-mouse-select", "#agree", "maybe");
        // A radio group is found by its shared name, and the data is the value of the button to
        // check. Selecting on for #source ends in ERROR.
        expect(Status.INFO, "actions.Mouse", "web-mouse-select", "[name=size]", "large");
        assertEquals("large", value("[name=size]:checked"));
        expect(Status.ERROR, "actions.Mouse", "web-mouse-select", "#source", "on");
    }

    @Test
    void doubleClickHoverAndContextClickFireTheirEvents() throws Exception {
        expect(Status.INFO, "actions.Mouse", "web-mouse-double-click", "#area", "");
        expect(Status.INFO, "actions.Mouse", "web-mouse-hover", "#area", "");
        expect(Status.INFO, "actions.Mouse", "web-mouse-context-right-click", "#area", "");
        String events = events();
        // Each of the three steps must have left its event in the log, whatever else the page
        // recorded.
        for (String event : List.of("dblclick:area", "mouseover:area", "contextmenu:area")) {
            assertTrue(events.contains(event), events);
        }
    }

    @Test
    void dragsOntoATargetAndByAnOffset() throws Exception {
        // The data is either a target selector or an x,y pixel offset. Here the offset is worked
        // out from the two bounding rectangles and rounded, so a target 120 px right and 40 px
        // down gives "120,40" and the second drag lands on the same target.
        expect(Status.INFO, "actions.Mouse", "web-mouse-drag-and-drop", "#source", "#target");
        assertTrue(events().endsWith("mousedown:source mouseup:target "), events());
        String offset = script("const source = document.querySelector('#source').getBoundingClientRect();"
                + "const target = document.querySelector('#target').getBoundingClientRect();"
                + "return Math.round(target.x - source.x) + ',' + Math.round(target.y - source.y);").toString();
        expect(Status.INFO, "actions.Mouse", "web-mouse-drag-and-drop", "#source", offset);
        assertTrue(events().endsWith("mousedown:source mouseup:target mousedown:source mouseup:target "), events());
        // Empty data names neither a target nor an offset, so the drag ends in ERROR.
        expect(Status.ERROR, "actions.Mouse", "web-mouse-drag-and-drop", "#source", "");
    }

    @Test
    void highlightChangesTheBackgroundForAWhileAndRestoresIt() throws Exception {
        // The step blocks for its duration, so at least 400 ms must pass. Afterwards the page's
        // colors array holds the highlight colour followed by the restored original background.
        long start = System.nanoTime();
        expect(Status.INFO, "actions.Mouse", "web-mouse-highlight", "#area", "", "Color=red", "Duration (ms)=400");
        assertTrue(System.nanoTime() - start >= 400_000_000L);
        assertEquals(List.of("red", "rgb(1, 2, 3)"), script("return colors"));
    }
}
