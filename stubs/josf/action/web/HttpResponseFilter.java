// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.action.web;

public class HttpResponseFilter {

    private final String statusCode;

    public HttpResponseFilter(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
