// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.action;

public enum Status {
    PASS, FAIL, INFO, WARNING, ERROR, UNDEFINED
}
