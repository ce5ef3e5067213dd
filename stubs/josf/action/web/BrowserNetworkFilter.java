// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.action.web;

public class BrowserNetworkFilter {

    private final HttpRequestFilter requestFilter;
    private final HttpResponseFilter responseFilter;

    public BrowserNetworkFilter(HttpRequestFilter requestFilter, HttpResponseFilter responseFilter) {
        this.requestFilter = requestFilter;
        this.responseFilter = responseFilter;
    }

    public HttpRequestFilter getRequestFilter() {
        return requestFilter;
    }

    public HttpResponseFilter getResponseFilter() {
        return responseFilter;
    }

    @Override
    public String toString() {
        return String.format("[name: '%s', url: '%s', path: '%s', method: '%s', status code: '%s']",
                requestFilter.getName(), requestFilter.getUrl(), requestFilter.getPath(),
                requestFilter.getMethod(), responseFilter.getStatusCode());
    }
}
