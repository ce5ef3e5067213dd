// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.action.web;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;

/** One request that the browser made, with the response it got. */
public class BrowserNetwork {

    private final SendableRequest request;
    private final ApiResponse response;

    public BrowserNetwork(SendableRequest request, ApiResponse response) {
        this.request = request;
        this.response = response;
    }

    public SendableRequest getRequest() {
        return request;
    }

    public ApiResponse getResponse() {
        return response;
    }
}
