// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.test;

/** A step could not be carried out on the application under test. */
public class ApplicationUnderTestException extends Exception {

    public ApplicationUnderTestException(String message) {
        super(message);
    }
}
