/*
 * Checks the Wait action: a fixed pause, and waits on /wait.html for an element to appear, to
 * reach a text, or to disappear, each bounded by a timeout.
 */
package actions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import josf.action.Status;

import org.junit.jupiter.api.Test;

class WaitTest extends StepTest {

    @Test
    void timedPauseWaitsTheGivenMilliseconds() throws Exception {
        long start = System.nanoTime();
        // The data is the pause in milliseconds, so 300 must block for at least 300,000,000 ns.
        // Data that is not a number is an ERROR.
        expect(Status.INFO, "actions.Wait", "web-wait-timed-pause", "", "300");
        assertTrue(System.nanoTime() - start >= 300_000_000L);
        expect(Status.ERROR, "actions.Wait", "web-wait-timed-pause", "", "abc");
    }

    @Test
    void waitsForAnObjectToShowUp() throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/wait.html");
        expect(Status.INFO, "actions.Wait", "web-wait-for-object", "#late", "");
    }

    @Test
    void waitsForTextExactlyOrInPart() throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/wait.html");
        // With Contains, the part "Ready" is enough. Without it the full text is needed: "Ready to
        // go" passes, while "Ready" alone times out after 300 ms.
        expect(Status.INFO, "actions.Wait", "web-wait-for-object", "#status", "Ready", "Contains=true");
        expect(Status.INFO, "actions.Wait", "web-wait-for-object", "#status", "Ready to go");
        expect(Status.ERROR, "actions.Wait", "web-wait-for-object", "#status", "Ready", "Custom timeout=300");
    }

    @Test
    void waitsForAnObjectToGoAway() throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/wait.html");
        expect(Status.INFO, "actions.Wait", "web-wait-for-object", "#leaving", "", "Not present=true");
    }

    @Test
    void anObjectThatNeverComesEndsAfterTheCustomTimeout() throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/wait.html");
        long start = System.nanoTime();
        // The lower bound shows the 500 ms custom timeout was waited out, and the 5 s upper bound
        // shows the step did not run far past it.
        var missing = expect(Status.ERROR, "actions.Wait", "web-wait-for-object", "#never", "", "Custom timeout=500");
        long elapsed = System.nanoTime() - start;
        assertTrue(elapsed >= 500_000_000L && elapsed < 5_000_000_000L, missing.getResultMessage());
    }
}
