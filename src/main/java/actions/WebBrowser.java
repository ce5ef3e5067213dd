/*
 * Implements the Web browser action: execute picks a handler by sub-action id for navigation,
 * tabs, window size, refresh, file upload, running JavaScript into a buffer, and capturing browser
 * network traffic. Each handler appends its outcome to one shared StringBuilder and returns a
 * Status, which execute records as the step result. Network capture is a sequence of steps. Start
 * tracking sets a context flag and installs a Selenium NetworkInterceptor whose filter converts
 * each request/response into JOSF models and stores them in the context. Collect network then
 * searches that list with regex filters and turns the first match into an ApiStep for API actions,
 * and stop tracking removes the interceptor and clears the flag. Apart from the context and
 * driver, the only mutable state kept is the handle of the tab opened by new tab.
 */
package actions;

import io.restassured.http.Method;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import josf.action.DataFieldType;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.BrowserNetwork;
import josf.action.web.BrowserNetworkFilter;
import josf.action.web.HttpRequestFilter;
import josf.action.web.HttpResponseFilter;
import josf.action.web.WebAction;
import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;
import josf.model.apiModelling.components.Body;
import josf.model.apiModelling.components.Cookie;
import josf.model.apiModelling.components.Header;
import josf.model.apiModelling.components.Protocol;
import josf.model.apiModelling.components.authentication.NoAuthentication;
import josf.model.testStep.actionTypes.ApiStep;
import josf.test.ApplicationUnderTestException;
import josf.util.Logger;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WindowType;
import org.openqa.selenium.devtools.NetworkInterceptor;
import org.openqa.selenium.remote.http.Filter;
import org.openqa.selenium.remote.http.HttpRequest;
import org.openqa.selenium.remote.http.HttpResponse;

/**
 * The subActionId values declared here are the keys execute switches on, and option names such as
 * "Maximize" or "Request URL" must equal the strings passed to getOption, so renaming either side
 * breaks the link between a configured step and its handler.
 */
@JosfAction(
    name = "Web browser",
    icon = "web_asset",
    description = "Execute different behaviour on the browser or active opened tab.",
    actionPack = "Web browser actions",
    category = "1. Common",
    actionId = "web-browser",
    subActions = {
        @JosfSubAction(
            name = "Navigate",
            subActionId = "web-navigate",
            description = "Opens a webpage. Use a protocol (http://) when visiting pages outside your AUT, otherwise start with a slash, like /maps to open the maps page",
            extendedDescription = "Opens a URL in the current tab. Data: full URL with protocol (e.g. 'https://example.com') for external sites, "
                + "or relative path starting with '/' (e.g. '/dashboard') appended to AUT base URL. Object: not used. "
                + "Use as first step to open pages.",
            objectFieldOptions = @JosfObjectFieldOptions( hidden = true ),
            dataFieldOptions = @JosfDataFieldOptions( label = "URL or path" )
        ),
        @JosfSubAction(
            name = "New tab",
            subActionId = "web-new-tab",
            description = "Opens a new tab in the browser",
            extendedDescription = "Opens a new browser tab and navigates to the given URL. Data: URL or path (same rules as Navigate). "
                + "Object: not used. Focus switches to the new tab automatically.",
            objectFieldOptions = @JosfObjectFieldOptions( hidden = true ),
            dataFieldOptions = @JosfDataFieldOptions( label = "URL or path" )
        ),
        @JosfSubAction(
            name = "Switch to tab",
            subActionId = "web-switch-to-tab",
            description = "Switches to a opened tab based on the index number (starting at 1) or its title in the browser",
            extendedDescription = "Switches focus to another open tab. Data: tab index (1-based integer) or exact page title (string). "
                + "Object: not used. Error if index exceeds number of open tabs or title not found.",
            objectFieldOptions = @JosfObjectFieldOptions( hidden = true ),
            dataFieldOptions = @JosfDataFieldOptions( label = "Index or title" )
        ),
        @JosfSubAction(
            name = "Close tab",
            subActionId = "web-close-tab",
            description = "Closes the current tab in the browser",
            extendedDescription = "Closes the current tab and switches to the previous one. Data: not used. Object: not used. "
                + "If only one tab remains, the browser is closed entirely.",
            objectFieldOptions = @JosfObjectFieldOptions( hidden = true ),
            dataFieldOptions = @JosfDataFieldOptions( hidden = true )
        ),
        @JosfSubAction(
            name = "Resize",
            subActionId = "web-resize",
            description = "Resizes the current browser window",
            extendedDescription = "Resizes the browser window. Data: 'WIDTHxHEIGHT' or 'WIDTH,HEIGHT' (e.g. '1920x1080'), single number for width-only, or 'fullscreen'. "
                + "Option 'Maximize': ignores data and maximizes window. Object: not used. Use for responsive testing or viewport-specific scenarios.",
            options = @JosfActionOption(
                name = "Maximize",
                type = Boolean.class,
                description = "Maximizes the current browser to the current resolution",
                initialValue = "false"
            ),
            objectFieldOptions = @JosfObjectFieldOptions( hidden = true ),
            dataFieldOptions = @JosfDataFieldOptions( label = "Resolution" )
        ),
        @JosfSubAction(
            name = "Refresh",
            subActionId = "web-refresh",
            description = "Refreshes the current tab in the browser",
            extendedDescription = "Refreshes/reloads the current page. Data: not used. Object: not used. "
                + "Use after backend changes or to reset page state.",
            objectFieldOptions = @JosfObjectFieldOptions( hidden = true ),
            dataFieldOptions = @JosfDataFieldOptions( hidden = true )
        ),
        @JosfSubAction(
            name = "Upload file",
            subActionId = "web-upload-file",
            description = "Handles a file uploader object on the web page.",
            extendedDescription = "Uploads a file via an <input type='file'> element. Object: locator to the file input element. "
                + "Data: absolute file path on the system. Temporarily makes hidden file inputs visible for interaction. "
                + "Error if file not found or element is not type='file'.",
            objectFieldOptions = @JosfObjectFieldOptions( label = "File element location strategy" ),
            dataFieldOptions = @JosfDataFieldOptions( label = "File", type = DataFieldType.file )
        ),
        @JosfSubAction(
            name = "Execute JavaScript",
            subActionId = "web-execute-javascript",
            description = "Executes JavaScript and stores the result in a buffer. Use: `bufferName=script`",
            extendedDescription = "Executes custom JavaScript and stores result in a buffer variable. "
                + "Data format: 'bufferName = javascript code' (split on first '='). A single expression stores its value as is "
                + "(e.g. 'top = arguments[0].getBoundingClientRect().top'); with more statements, 'return' the value to store. "
                + "Object (optional): locator to element, accessible as 'arguments[0]' in the script. "
                + "Use for reading computed styles, custom DOM queries, or triggering JS-only functionality. "
                + "This JavaScript executes in a browser context",
            dataFieldOptions = @JosfDataFieldOptions(
                type = DataFieldType.code,
                acceptedFormat = "(.*)=(.*)",
                label = "JavaScript"
            ),
            objectFieldOptions = @JosfObjectFieldOptions( label = "Location strategy" )
        ),
        @JosfSubAction(
            name = "Start network tracking",
            subActionId = "web-start-network-tracking",
            description = "Enables JOSF to store every request-response that the browser makes.",
            extendedDescription = "Enables browser network request/response interception and storage. Data: not used. Object: not used. "
                + "Call before the network activity you want to capture. Use with 'Collect network' to verify API calls made by the browser.",
            objectFieldOptions = @JosfObjectFieldOptions( hidden = true ),
            dataFieldOptions = @JosfDataFieldOptions( hidden = true )
        ),
        @JosfSubAction(
            name = "Stop network tracking",
            subActionId = "web-stop-network-tracking",
            description = "Stops the storage of every request-response that the browser makes.",
            extendedDescription = "Disables browser network tracking. Data: not used. Object: not used. "
                + "Call after capturing all needed network traffic.",
            objectFieldOptions = @JosfObjectFieldOptions( hidden = true ),
            dataFieldOptions = @JosfDataFieldOptions( hidden = true )
        ),
        @JosfSubAction(
            name = "Collect network",
            subActionId = "web-collect-network",
            description = "Finds and stores a network request/response in JOSF for testing",
            extendedDescription = "Finds a specific captured network request/response pair and stores it for API verification. "
                + "Data: not used. Object: not used. Options (all regex): 'Request name' (last URL segment), 'Request path', "
                + "'Request URL', 'Request method', 'Response status code'. Requires 'Start network tracking' to have been called first. "
                + "After collection, use API actions to verify headers, body, status of the found request.",
            options = {
                @JosfActionOption(
                    name = "Request name",
                    type = String.class,
                    description = "Place a filter on the last part of a request URL",
                    initialValue = ""
                ),
                @JosfActionOption(
                    name = "Request path",
                    type = String.class,
                    description = "Place a filter on the path part of the URL",
                    initialValue = ""
                ),
                @JosfActionOption(
                    name = "Request URL",
                    type = String.class,
                    description = "Place a filter on the entire URL, the request is sent to",
                    initialValue = ""
                ),
                @JosfActionOption(
                    name = "Request method",
                    type = String.class,
                    description = "Place a filter on the request method",
                    initialValue = ""
                ),
                @JosfActionOption(
                    name = "Response status code",
                    type = String.class,
                    description = "Place a filter on the response status code",
                    initialValue = ""
                )
            },
            objectFieldOptions = @JosfObjectFieldOptions( hidden = true ),
            dataFieldOptions = @JosfDataFieldOptions( hidden = true )
        )
    },
    tags = {"navigate", "open", "close", "tab", "switch", "iframe", "resize", "refresh", "javascript"},
    version = 2
)
public class WebBrowser extends WebAction {

    private Logger logger = Logger.getLogger("Action: Web browser");

    /** Window handle of the tab opened by an earlier `new-tab` step, so repeated
     *  `new-tab` steps reuse it while it is still open. */
    private String openedTabHandle;

    /** A `return` statement in the script, looked for as a whole word so values
     *  like `returned` don't count. */
    private static final Pattern RETURN = Pattern.compile("\\breturn\\b");

    /** Flips on just before an auto-wrapped expression runs and off again just
     *  after, so a failure inside it can be told apart from a syntax error. */
    private static final String STARTED = "josfExpressionStarted";

    @Override
    public WebBrowser execute() {
        // Default for an id that matches no case: the step then ends as INFO with an empty
        // message.
        Status resultStatus = Status.INFO;
        StringBuilder resultMessage = new StringBuilder();

        // Switch on the only variable, the subStepType
        switch ( getSubActionId().toLowerCase() ) {
            // Ids are compared after toLowerCase, so every case label must stay all lower case or
            // it can never match.
            case "web-navigate":
                resultStatus = subActionNavigate(resultMessage);
                break;
            case "web-new-tab":
                resultStatus = subActionNewTab(resultMessage);
                break;
            case "web-switch-to-tab":
                resultStatus = subActionSwitchToTab(resultMessage);
                break;
            case "web-close-tab":
                resultStatus = subActionCloseTab(resultMessage);
                break;
            case "web-resize":
                resultStatus = subActionResize(resultMessage);
                break;
            case "web-refresh":
                resultStatus = subActionRefresh(resultMessage);
                break;
            case "web-upload-file":
                resultStatus = subActionUploadFile(resultMessage);
                break;
            case "web-execute-javascript":
                resultStatus = subActionJavaScript(resultMessage);
                break;
            case "web-start-network-tracking":
                resultStatus = subActionNetworkTrackStart(resultMessage);
                break;
            case "web-stop-network-tracking":
                resultStatus = subActionNetworkTrackStop(resultMessage);
                break;
            case "web-collect-network":
                resultStatus = subActionCollectNetwork(resultMessage);
                break;
        }
        // Handlers only append text and return a status; the result is recorded once here, after
        // whichever handler ran.
        setResult( resultStatus, resultMessage.toString() );
        return this;
    }

    // Builds a Selenium HTTP filter that forwards each request to the next handler unchanged and,
    // while tracking is on, converts both sides into JOSF models and appends the pair to the
    // context's browser network list. The response is returned as received either way, so
    // recording does not alter what the browser gets.
    private Filter webdriverNetworkInterceptor() {
        return next -> request -> {
            Date start = new Date();
            HttpResponse response = next.execute(request);
            // The flag is read on every request, so traffic that passes through after tracking is
            // switched off is forwarded but not stored.
            if (getContext().isAllowBrowserNetworkTracking()) { // only store traffic while tracking is enabled
                // Timing spans only next.execute, the round trip, and not the model conversion
                // below; a start at t ms and a response at t+120 ms give timeMs 120.
                long executionTime = new Date().getTime() - start.getTime();

                ApiResponse ourResponse = toResponse(response);
                ourResponse.timeMs = executionTime;

                SendableRequest ourRequest = toRequest(request);

                getContext().addBrowserNetwork( new BrowserNetwork(ourRequest, ourResponse) );
            }
            return response;
        };
    }

    // Enables tracking in two parts: the context flag that the filter checks, and the interceptor
    // attached to the driver. A start while the flag is already set only adds a message, so a
    // second interceptor is never installed.
    private Status subActionNetworkTrackStart(StringBuilder resultMessage) {
        Status resultStatus = Status.INFO;
        if( !getContext().isAllowBrowserNetworkTracking() ){
            // The flag is set before the interceptor exists so requests right after attaching are
            // not skipped; if attaching throws, the catch puts it back to false so the context
            // does not report tracking that isn't happening, and the step is ERROR.
            getContext().setAllowBrowserNetworkTracking( true );
            try {
                getAUT().setInterceptor( new NetworkInterceptor( getAUT().getWebDriver(), webdriverNetworkInterceptor()) );
                logger.info("Added a network interceptor");
                resultMessage.append("Enabled browser network tracking");
            } catch (WebDriverException interceptionAddException) {
                logger.warn("Failed adding an interceptor. Continuing without the interceptor.");
                getContext().setAllowBrowserNetworkTracking( false );
                resultMessage.append("Failed adding an interceptor. " + interceptionAddException.getLocalizedMessage());
                resultStatus = Status.ERROR;
            }
        }
        else resultMessage.append("Network tracking was already enabled.");

        return resultStatus;
    }

    // Detaches the interceptor and clears the flag; this method itself does not clear the recorded
    // list, and stopping when tracking is off is only reported, still as INFO.
    private Status subActionNetworkTrackStop(StringBuilder resultMessage) {
        Status resultStatus = Status.INFO;
        if( getContext().isAllowBrowserNetworkTracking() ){
            getAUT().setInterceptor(null);
            getContext().setAllowBrowserNetworkTracking( false );
            resultMessage.append("Disabled browser network tracking");
        }
        else resultMessage.append("Network tracking was already disabled.");

        return resultStatus;
    }

    // Reads the five regex options, finds the first recorded pair that satisfies all of them, and
    // stores it as a sent ApiStep so API actions can check it. A miss gives FAIL, not ERROR, with
    // the filter text from the exception as message.
    private Status subActionCollectNetwork(StringBuilder resultMessage) {
        Status resultStatus = Status.INFO;

        // Collect data
        String requestName = getOption("Request name", String.class);
        String requestUrl = getOption("Request URL", String.class);
        String requestPath = getOption("Request path", String.class);
        String requestMethod = getOption("Request method", String.class);
        String responseStatusCode = getOption("Response status code", String.class);

        // Options left at their initial empty value act as wildcards in findNetwork.
        BrowserNetworkFilter filter = new BrowserNetworkFilter(
                new HttpRequestFilter(requestName, requestUrl, requestPath, requestMethod),
                new HttpResponseFilter(responseStatusCode)
        );

        // Pairs reach this list only through the filter while tracking was on, so without an
        // earlier start tracking step the search below finds nothing and fails.
        List<BrowserNetwork> completeList = getContext().getBrowserNetworkList();
        try {
            BrowserNetwork foundNetwork = findNetwork(completeList, filter);

            // hasBeenSent is set because the pair already went over the wire; request and response
            // are taken straight from the recording.
            ApiStep pair = new ApiStep();
            pair.hasBeenSent = true;
            pair.sentRequest = foundNetwork.getRequest();
            pair.response = foundNetwork.getResponse();

            getContext().addApiResponse(pair);
            resultMessage.append("Found the network and transformed it to an API request/response pair. Use API actions to verify data on this pair.");
        }
        catch (ApplicationUnderTestException e) {
            resultStatus = Status.FAIL;
            resultMessage.append(e.getMessage());
        }
        return resultStatus;
    }

    // Returns the earliest pair in list order for which every non-empty filter value matches, else
    // throws ApplicationUnderTestException naming the filter. Pattern.matches must cover the whole
    // input: a method filter 'GET|POST' matches 'POST', 'GE' does not match 'GET', and '2\d\d'
    // matches status 200.
    private BrowserNetwork findNetwork(List<BrowserNetwork> browserNetworkList, BrowserNetworkFilter filter) throws ApplicationUnderTestException {
        Optional<BrowserNetwork> foundNetwork = browserNetworkList.stream().filter(network -> {
            // All: empty values in the filter are ignored.
            String expectedName = filter.getRequestFilter().getName();
            boolean matchesName = true;
            String expectedMethod = filter.getRequestFilter().getMethod();
            boolean matchesMethod = true;
            String expectedPath = filter.getRequestFilter().getPath();
            boolean matchesPath = true;
            String expectedUrl = filter.getRequestFilter().getUrl();
            boolean matchesUrl = true;
            String expectedStatusCode = filter.getResponseFilter().getStatusCode();
            boolean matchesStatusCode = true;

            // prepare request url
            String url = String.format("%s://%s%s", network.getRequest().scheme, network.getRequest().baseUrl, network.getRequest().path);
            // encode the url before parsing it
            URI uri = URI.create( URLEncoder.encode(url, StandardCharsets.UTF_8) );

            if (! "".equals(expectedName) ) { //if this option has been used in filtering
                matchesName = false;
                // The lookbehind splits just after each '/', keeping the slash on the preceding
                // piece; for a path like /api/users the pieces are '/', 'api/' and 'users', and
                // the last piece is what the name filter must match.
                String[] parts = uri.getPath().split("(?<=/)");
                if (parts.length > 0) {
                    String uriName = parts[parts.length - 1];
                    // @todo cannot quote everything here, some expressions are intended as regex
                    Pattern.compile(expectedName);
                    matchesName = Pattern.matches(expectedName, uriName);
                }
            }

            if (! "".equals(expectedMethod) ) { //if this option has been used in filtering
                // Compared with the enum name of the recorded method, such as GET or POST, so the
                // filter is case-sensitive unless the regex says otherwise.
                matchesMethod = Pattern.matches(expectedMethod, network.getRequest().method.toString());
            }
            if (! "".equals(expectedUrl) ) { //if this option has been used in filtering
                matchesUrl = Pattern.matches( expectedUrl , url);
            }
            if (! "".equals(expectedPath) ) {
                try {
                    // The recorded path is URL-encoded and parsed, and the path filter is matched
                    // against what URI.getPath yields for that encoded form.
                    String path = URLEncoder.encode(network.getRequest().path, StandardCharsets.UTF_8.toString());
                    matchesPath = Pattern.matches(expectedPath, URI.create( path ).getPath() );
                } catch (UnsupportedEncodingException ignore) { } // UTF-8 is always supported
            }
            if (! "".equals(expectedStatusCode) ) { //if this option has been used in filtering
                // The status code is matched as its decimal string, so 404 is tested as '404'.
                matchesStatusCode = Pattern.matches(expectedStatusCode, String.valueOf(network.getResponse().statusCode) );
            }

            if( matchesName && matchesMethod && matchesPath && matchesUrl && matchesStatusCode )
                return true;

            return false;
        }).findFirst();

        if( foundNetwork.isPresent() )
            return foundNetwork.get();
        else
            throw new ApplicationUnderTestException("The web browser network has not been found " +
                "with the filter " + filter.toString());
    }

    // Copies what Selenium's HttpRequest exposes into a SendableRequest: scheme, host as baseUrl,
    // URI path, method, every header, and cookies parsed from the cookie header. Fields the
    // request doesn't carry get neutral values (empty basePath and parameters, HTTP protocol, no
    // authentication, empty Body) so API actions receive a complete object.
    private SendableRequest toRequest(HttpRequest request) {
        // From selenium's webdriver so many details are lost on both request and on response.
        // We only have the details here, such as cookies. They are not accompanied by expiry date nor anything. Just the cookie name and value, that's it.

        SendableRequest sentRequest = new SendableRequest();
        
        URI uri = URI.create(request.getUri());
        sentRequest.scheme = uri.getScheme();
        sentRequest.baseUrl = uri.getHost();
        sentRequest.basePath = "";
        sentRequest.path = uri.getPath();
        // Method.valueOf needs the Selenium method name to also be a RestAssured Method constant;
        // a name without one throws IllegalArgumentException inside the filter.
        sentRequest.method = Method.valueOf(request.getMethod().toString());
        sentRequest.headers = new ArrayList<>();
        request.getHeaderNames().forEach(headerName -> {
            Header myHeader = new Header();
            myHeader.key = headerName;
            myHeader.value = request.getHeader(headerName);
            sentRequest.headers.add( myHeader );
        });
        sentRequest.cookies = new ArrayList<>();
        String cookies = request.getHeader("cookie");
        if( cookies != null )
            Stream.of( cookies.split("; ") ).forEach(c -> {
                String[] cookieKV = c.split("=", 2);
                Cookie myCookie = new Cookie();
                myCookie.name = cookieKV[0];
                myCookie.value = (cookieKV.length > 1 ? cookieKV[1] : "");
                sentRequest.cookies.add(myCookie);
            });
        sentRequest.parameters = new ArrayList<>();
        sentRequest.protocol = Protocol.HTTP;
        sentRequest.authorization = new NoAuthentication();
        sentRequest.body = new Body();

        // GET requests keep the empty Body; for other methods the content type defaults to an
        // empty string and the body is read from the request content using its declared encoding.
        if( !Method.GET.equals( sentRequest.method ) ) {
            String contentType = request.getHeader("content-type");
            sentRequest.body.contentType = (contentType == null ? "" : contentType);
            sentRequest.body.content = getContentFromInputStream( request.getContent().get(), request.getContentEncoding() );
        }
        return sentRequest;
    }

    // Mirrors toRequest for the response: headers, cookies taken from a 'cookie' header, status
    // code and body, which is read for every response whatever its method or status.
    private ApiResponse toResponse(HttpResponse response) {
        ApiResponse receivedResponse = new ApiResponse();
        receivedResponse.headers = new ArrayList<>();
        response.getHeaderNames().forEach(headerName -> {
            Header myHeader = new Header();
            myHeader.key = headerName;
            myHeader.value = response.getHeader(headerName);
            receivedResponse.headers.add( myHeader );
        });
        receivedResponse.cookies = new ArrayList<>();
        String cookies = response.getHeader("cookie");
        if( cookies != null )
            Stream.of( cookies.split("; ") ).forEach(c -> {
                String[] cookieKV = c.split("=", 2);
                Cookie myCookie = new Cookie();
                myCookie.name = cookieKV[0];
                myCookie.value = cookieKV[1];
                receivedResponse.cookies.add(myCookie);
            });
        receivedResponse.statusCode = response.getStatus();
        receivedResponse.body = new Body();
        String contentType = response.getHeader("content-type");
        receivedResponse.body.contentType = (contentType == null ? "" : contentType);
        receivedResponse.body.content = getContentFromInputStream( response.getContent().get(), response.getContentEncoding() );
        return receivedResponse;
    }

    /**
     * Converts an inputstream into a string.
     * @param inputStream the response body in bytes
     * @param charset the encoding with which the bytes encode the string
     * @return converted string
     */
    private String getContentFromInputStream(InputStream inputStream, Charset charset) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token; an empty stream has no token and yields an empty string.
        Scanner scanner = new Scanner(inputStream, charset).useDelimiter("\\A");
        String content = (scanner.hasNext() ? scanner.next() : "");
        // Closing the scanner also closes the stream it reads from.
        scanner.close();
        return content;
    }

    // Sends a resolved file path to a file input by sendKeys. The path is resolved first, so a
    // missing file fails before the page is touched. The element's type is then checked by script,
    // and its inline display is forced to block during sendKeys and restored afterwards.
    private Status subActionUploadFile(StringBuilder resultMessage){
        WebElement element = getObject().getWebElement();
        JavascriptExecutor js = (JavascriptExecutor) getAUT().getWebDriver();

        Status resultStatus = Status.INFO;

        try {
            // toRealPath resolves relative parts and symlinks against the file system and throws
            // NoSuchFileException when the file doesn't exist, which the first catch turns into
            // the not-found message.
            Path filePath = Paths.get( String.valueOf( getData() ) ).toRealPath();

            // temporarily make the input visible and try to upload the file, then set it to the original state.
            String fileInput = js.executeScript("return arguments[0].type === 'file'", element).toString();
            if ( fileInput != "true" )
                throw new IllegalArgumentException();

            // Only the inline style.display is saved; when the element is hidden by a stylesheet
            // this reads as empty, and writing that empty string back removes the inline value so
            // the stylesheet rule applies again.
            String currentDisplay = js.executeScript("return arguments[0].style.display", element).toString();
            js.executeScript("return arguments[0].style.display = 'block'", element); //temporarily make the elem visible
            try {
                element.sendKeys( String.valueOf( filePath ) );
            } finally {
                // regardless of js exception, apply the current display
                try {
                    // This runs whether or not sendKeys succeeded. A failure here is ignored, so a
                    // completed upload is still reported.
                    js.executeScript("return arguments[0].style.display = '" + currentDisplay + "'", element); //set back to the current style
                } catch (Throwable ignore) { }
            }

            resultMessage.append("File uploaded successfully.");
        }
        catch( NoSuchFileException ex ) {
            resultStatus = Status.ERROR;
            resultMessage.append( "Unable to upload file. File '" + getData().toString() +  "' was not found." );
        }
        catch( IllegalArgumentException ex ) {
            resultStatus = Status.ERROR;
            resultMessage.append( "Unable to upload file. Object is not an input of type 'file'." );
        }
        catch ( Exception ex ){
            // Any other failure, such as sendKeys being rejected, lands here with a generic
            // message; the finally block has already tried to restore the display.
            resultStatus = Status.ERROR;
            resultMessage.append( "File upload was unsuccessful." );
        }


        return resultStatus;
    }

    // Splits the data at its first '=' into a buffer name and a script, evaluates the script, with
    // the located element as arguments[0] when an object strategy is set, and stores the value in
    // the context buffer. 'top = arguments[0].getBoundingClientRect().top' gives buffer 'top' and
    // script 'arguments[0].getBoundingClientRect().top'.
    private Status subActionJavaScript(StringBuilder resultMessage) {
        Status resultStatus = Status.INFO;
        try {
            JavascriptExecutor js = (JavascriptExecutor) getAUT().getWebDriver();
            String flatData = getData().toString().trim();
            int separator = flatData.indexOf('=');
            // With no '=' the whole data becomes the buffer name and the script is empty, which
            // executeForValue then runs as an empty script.
            String bufferName = (separator < 0 ? flatData : flatData.substring(0, separator)).trim();
            String script = (separator < 0 ? "" : flatData.substring(separator + 1)).trim();

            Object eval;
            // An empty strategy string counts as no object, so the script then runs without
            // arguments.
            if( getObject().getObjectStrategy() != null &&
                getObject().getObjectStrategy().toString().length() > 0) {
                logger.info("Using an object: " + getObject().getObjectStrategy().toString());
                eval = executeForValue(js, script, getObject().getWebElement());
            }
            else{
                logger.info("Not using an object");
                eval = executeForValue(js, script);
            }
            // addBuffer is called even when the script produced no value, passing null.
            getContext().addBuffer(bufferName, eval);
            resultStatus = Status.INFO;
            resultMessage.append( String.format("buffer `%s` set to `%s`", bufferName, eval) );
            // The hint is added only when nothing came back and the script contains no whole-word
            // return, the case where a multi-statement script ran bare and its last value was
            // discarded.
            if (eval == null && !RETURN.matcher(script).find()) {
                resultMessage.append(". The script returned no value: with more than one statement,"
                    + " `return` the value to store.");
            }
        }
        catch (RuntimeException error){
            // Any RuntimeException, including JavascriptException and failures locating the
            // element, becomes ERROR with the driver's message appended after the syntax hint.
            resultStatus = Status.ERROR;
            resultMessage.append("An error occurred during the execution of this JavaScript. Make sure you follow the correct syntax, found in the JOSF-docs.\n");
            resultMessage.append( error.getMessage() );
        }
        return resultStatus;
    }

    /**
     * Evaluates a script for its value. A lone expression is kept from executing
     * twice: if wrapping it in a `return` turns out to be invalid, it runs bare.
     */
    static Object executeForValue(JavascriptExecutor js, String script, Object... arguments) {
        // Trailing semicolons are dropped because the expression goes inside parentheses, where
        // ';' is a syntax error; 'document.title;;' becomes 'document.title'.
        String expression = script.strip();
        while (expression.endsWith(";")) { // a bare expression followed by `;` runs fine too
            expression = expression.substring(0, expression.length() - 1).strip();
        }
        // An empty script skips the wrapped attempt and goes straight to the bare run at the end.
        if (!expression.isEmpty()) {
            try {
                // The expression becomes a parenthesised initialiser between setting and deleting
                // a window flag; the newline before ')' keeps a trailing // comment from
                // swallowing the parenthesis. A script such as 'var a = 1; return a' is a syntax
                // error in this form, so it never starts and the flag is never set.
                return js.executeScript(
                    "window['" + STARTED + "'] = true;\n"
                        + "var josfExpressionValue = (" + expression + "\n);\n"
                        + "delete window['" + STARTED + "'];\n"
                        + "return josfExpressionValue;", arguments);
            } catch (JavascriptException error) {
                // The flag stays behind when the wrapped expression throws, so this tells a
                // failure inside the expression apart from a syntax error.
                var started = js.executeScript("var started = window['" + STARTED
                    + "'] === true; delete window['" + STARTED + "']; return started;");
                // A flag still set means the expression started and threw at run time, so that
                // error is rethrown rather than running the script a second time; a clear flag
                // means the wrapped form failed to parse and the script is retried unwrapped
                // below.
                if (Boolean.TRUE.equals(started)) {
                    throw error;
                }
            }
        }
        // Reached for empty input or a wrapped form that didn't parse; here the script runs as a
        // function body, so it needs its own return to produce a value.
        return js.executeScript(script, arguments);
    }


    // Reloads the current tab and reports the URL the driver shows afterwards, which can differ
    // from before if the page redirects.
    private Status subActionRefresh(StringBuilder resultMessage) {
        getAUT().getWebDriver().navigate().refresh();

        resultMessage.append( String.format("Current URL: %s", getAUT().getWebDriver().getCurrentUrl()) );
        return Status.INFO;
    }

    // Either maximizes (option set, data ignored) or parses the data into a target size. After
    // lowercasing and removing whitespace it accepts 'WxH', 'W,H', a bare width that keeps the
    // current height, or 'fullscreen', which maximizes instead of setting a size; anything else is
    // ERROR with a format hint.
    private Status subActionResize(StringBuilder resultMessage) {
        Status resultStatus = Status.INFO;

        if( getOption("Maximize", Boolean.class) ){
            getAUT().getWebDriver().manage().window().maximize();

            String currentResolution = getAUT().getWebDriver().manage().window().getSize().toString();
            resultMessage.append( String.format("Maximized browser to %s (width x height)", currentResolution) );
        }
        else {
            int width = 0, height = 0;

            var windowSize = getAUT().getWebDriver().manage().window();
            Dimension currentWindowSize = windowSize.getSize();

            // ' 1920 X 1080 ' becomes '1920x1080', which the first branch turns into width 1920
            // and height 1080.
            String requestedDimensions = getData().toString().toLowerCase().replaceAll("\\s", ""); //lower case and no spaces
            boolean executeResize = true;

            if( requestedDimensions.matches("\\d+x\\d+") ) {
                width = Integer.parseInt(requestedDimensions.split("x")[0]);
                height = Integer.parseInt(requestedDimensions.split("x")[1]);
            }
            else if( requestedDimensions.matches("\\d+,\\d+") ) {
                width = Integer.parseInt(requestedDimensions.split(",")[0]);
                height = Integer.parseInt(requestedDimensions.split(",")[1]);
            }
            else if( getData().toString().matches("\\d+") ) {
                // Reached only when the raw data is digits alone; width comes from the normalised
                // string and height from the current window, so '1024' on a 1280x800 window gives
                // 1024x800.
                width = Integer.parseInt(requestedDimensions);
                height = currentWindowSize.height;
            }
            else if( requestedDimensions.equals("fullscreen") ) {
                // fullscreen maximizes and reads the resulting size back; executeResize is cleared
                // so neither setSize nor the tolerance check follows.
                getAUT().getWebDriver().manage().window().maximize();
                width = getAUT().getWebDriver().manage().window().getSize().width;
                height = getAUT().getWebDriver().manage().window().getSize().height;
                executeResize = false;
            }
            else {
                executeResize = false;
                resultStatus = Status.ERROR;
                resultMessage.append("Provide a desired resolution like: 1200x1600");
            }

            if( executeResize ){
                Dimension preferredDimension = new Dimension(width, height);
                getAUT().getWebDriver().manage().window().setSize(preferredDimension);

                // Allow for a small difference in body window and size of window (could be scrollbars/menubar/toolbars/...)
                if( Math.abs( getAUT().getWebDriver().manage().window().getSize().width - preferredDimension.width) > 2  ||
                        Math.abs( getAUT().getWebDriver().manage().window().getSize().height - preferredDimension.height) > 2 ){
                    // The check allows up to 2 pixels either way: asking for 1200x800 and getting
                    // 1199x800 passes, while 1190x800 is reported with the old, requested and
                    // actual sizes as ERROR.
                    resultMessage.append(
                            "Unable to set window size from Width " + currentWindowSize.width + " to " + preferredDimension.width + " and Height " + currentWindowSize.height + " to " + preferredDimension.height +
                                    ". Current dimension: " + getAUT().getWebDriver().manage().window().getSize().width + " x " + getAUT().getWebDriver().manage().window().getSize().height
                    );
                    resultStatus = Status.ERROR;
                }
            }
        }

        return resultStatus;
    }

    // Closes the current tab and moves focus to a neighbour, or quits the driver when it is the
    // last tab. The neighbour comes from the handle set read before closing: the one before the
    // closed tab in that order, or the second when the closed tab was first. With handles [A, B,
    // C], closing A focuses B, and closing C also focuses B.
    private Status subActionCloseTab(StringBuilder resultMessage) {
        try {
            Set<String> handles = getAUT().getWebDriver().getWindowHandles();
            String currentHandle = getAUT().getWebDriver().getWindowHandle();

            if (handles.size() == 1) { // if there is only one tab, it does not count as closing the tab, it is the same as closing the browser.
                // quit ends the whole driver session rather than closing one window.
                getAUT().getWebDriver().quit();
                resultMessage.append("Closed the browser");
                return Status.INFO;
            } else if (handles.size() > 1) {
                getAUT().getWebDriver().close();
                // switch focus. After closing, switch to either the previous or the next one. If the tab was the first, then switch to the next one.
                List<String> handleList = new ArrayList<>(handles);
                // If the current handle is not in the list, indexOf gives -1 and the second handle
                // is used, as for the first tab.
                int indexOfActiveHandle = handleList.indexOf(currentHandle);

                String newHandle = handleList.get((indexOfActiveHandle > 0 ? indexOfActiveHandle - 1 : 1));
                getAUT().getWebDriver().switchTo().window(newHandle);

                resultMessage.append("Closed the tab");
                return Status.INFO;
            } else {
                resultMessage.append("No window to close");
                return Status.ERROR;
            }
        } catch (NoSuchWindowException exception) {
            // getWindowHandle and close throw this when the current window no longer exists.
            resultMessage.append("No window to close");
            return Status.ERROR;
        }
    }

    // Switches by 1-based index when the data parses as an int, otherwise by exact page title.
    // Title search visits tabs in handle order and stops at the first exact match, leaving focus
    // there; with no match focus returns to the tab that was active. In index mode '2' selects
    // tabs.get(1), while '0', a negative number or one above the tab count is ERROR.
    private Status subActionSwitchToTab(StringBuilder resultMessage) {
        Status resultStatus = Status.INFO;
        WebDriver driver = getAUT().getWebDriver();
        List<String> tabs = new ArrayList<>(driver.getWindowHandles());

        // Two ways to go about it.
        // First:   the user provides an index
        // Second:  the user provides a title and we test each tab until a match is found.
        if( !testDataIsANumber() ) {
            boolean switched = false;
            String current = driver.getWindowHandle();
            String expectedTitle = getData().toString();

            // Each visited tab really becomes the focused one, so the search moves focus as it
            // goes; that is why the starting handle is kept.
            for(String tab : tabs) {
                driver.switchTo().window(tab);
                if( expectedTitle.equals(driver.getTitle()) ) {
                    switched = true;
                    break;
                }
            }
            if( !switched ) {
                // Switch back to the original tab if a matching tab was not found.
                driver.switchTo().window(current);
                resultStatus = Status.ERROR;
                resultMessage.append( String.format("Unable to switch to tab with title %s. There are only %s tab(s) present.", expectedTitle, tabs.size()) );
            }
            return resultStatus;
        }
        else {
            // First check with the data is an int,
            // then check if the value of the int can be used on the current opened tab list.
            int index = Integer.parseInt( getData().toString() );
            if(index >= 1 && index <= tabs.size()) {
                getAUT().getWebDriver().switchTo().window( tabs.get(index - 1) );
                resultMessage.append( String.format("Switched to tab number %s", index) );
            }
            else{
                resultStatus = Status.ERROR;
                resultMessage.append( String.format("Unable to switch to tab number %s. There are only %s tab(s) present.", index, tabs.size()) );
            }
        }

        return resultStatus;
    }
    // Anything Integer.parseInt accepts counts, including '-1' and '+2', so a tab whose title is
    // itself such a number can only be addressed by index.
    private boolean testDataIsANumber(){
        try {
            Integer.parseInt(getData().toString());
            return true;
        }
        catch(NumberFormatException ignore){ return false; }
    }

    // Switches to the tab remembered from an earlier new-tab step if it still exists, else opens a
    // fresh tab and remembers it, then navigates there by the Navigate rules. Two new-tab steps in
    // a row therefore load both pages in the same tab. Both messages go into the same builder.
    private Status subActionNewTab(StringBuilder resultMessage) {
        WebDriver driver = getAUT().getWebDriver();
        // Reuse the tab opened by an earlier `new-tab` step while it is still open;
        // otherwise open a fresh one and remember its handle.
        if (openedTabHandle != null && driver.getWindowHandles().contains(openedTabHandle)) {
            driver.switchTo().window(openedTabHandle);
        } else {
            driver.switchTo().newWindow(WindowType.TAB);
            // After newWindow the driver's focus is on the new tab, so the handle read here is
            // that tab's.
            openedTabHandle = driver.getWindowHandle();
        }

        resultMessage.append("A new tab has opened");

        return subActionNavigate(resultMessage);
    }

    // Takes the target from the object strategy when one is set, else from the data. An absolute
    // URI (one with a scheme) is opened as is; anything else is appended as plain text to the AUT
    // path, so base X with '/maps' gives X/maps and a relative path needs its own leading '/'. An
    // empty target loads nothing and returns INFO with no message.
    private Status subActionNavigate(StringBuilder resultMessage){
        String page = (getObject().getObjectStrategy() != null ? getObject().getObjectStrategy().toString() : getData().toString() );

        if (page.length() > 0) {
            try {
                // Parsing the AUT path can also throw URISyntaxException, so a malformed base path
                // gives the same Incorrect path error.
                URI uriAUT = new URI(getAUT().getPath()); // base path of the AUT
                URI uri = new URI(page);
                if( uri.isAbsolute() )
                    page = uri.toString();
                else
                    page = String.join("", uriAUT.toString(), page);

                getAUT().getWebDriver().get(page);
            } catch (URISyntaxException noGoodPath) {
                resultMessage.append(String.format("Incorrect path: %s", noGoodPath.getMessage()));
                return Status.ERROR;
            }
            // Read from the driver after loading, so the reported URL reflects where the browser
            // ended up rather than the string requested.
            resultMessage.append(String.format("Current page: %s", getAUT().getWebDriver().getCurrentUrl()));
        }
        return Status.INFO;
    }


}
