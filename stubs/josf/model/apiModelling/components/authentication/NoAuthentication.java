// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.model.apiModelling.components.authentication;

/** A request sent without authentication. */
public class NoAuthentication {
}
