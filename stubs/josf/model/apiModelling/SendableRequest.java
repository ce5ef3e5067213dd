// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.model.apiModelling;

import java.util.List;

import io.restassured.http.Method;
import josf.model.apiModelling.components.Body;
import josf.model.apiModelling.components.Cookie;
import josf.model.apiModelling.components.Header;
import josf.model.apiModelling.components.Protocol;
import josf.model.apiModelling.components.authentication.NoAuthentication;

/** An HTTP request as the host models it. */
public class SendableRequest {
    public String scheme;
    public String baseUrl;
    public String basePath;
    public String path;
    public Method method;
    public List<Header> headers;
    public List<Cookie> cookies;
    public List<Header> parameters;
    public Protocol protocol;
    public NoAuthentication authorization;
    public Body body;
}
