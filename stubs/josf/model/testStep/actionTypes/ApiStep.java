// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.model.testStep.actionTypes;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;

/** An API request/response pair that later API actions verify. */
public class ApiStep {
    public boolean hasBeenSent;
    public SendableRequest sentRequest;
    public ApiResponse response;
}
