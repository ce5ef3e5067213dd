// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.model.apiModelling.components;

import java.util.List;

/** An HTTP response as the host models it. */
public class ApiResponse {
    public long timeMs;
    public int statusCode;
    public List<Header> headers;
    public List<Cookie> cookies;
    public Body body;
}
