// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.action.web;

public class HttpRequestFilter {

    private final String name;
    private final String url;
    private final String path;
    private final String method;

    public HttpRequestFilter(String name, String url, String path, String method) {
        this.name = name;
        this.url = url;
        this.path = path;
        this.method = method;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getMethod() {
        return method;
    }
}
