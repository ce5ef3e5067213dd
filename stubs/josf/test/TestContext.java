// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import josf.action.web.BrowserNetwork;
import josf.model.accessibility.AccessibilityReport;
import josf.model.testStep.WebBrowserFileDownload;
import josf.model.testStep.actionTypes.ApiStep;

/**
 * What the steps of one test share. The browser's network and download events arrive on other
 * threads, so their collections are thread-safe.
 */
public class TestContext {

    private final Map<String, Object> buffers = new LinkedHashMap<>();
    private final List<AccessibilityReport> accessibilityReports = new ArrayList<>();
    private volatile boolean allowBrowserNetworkTracking;
    private final List<BrowserNetwork> browserNetworkList = new CopyOnWriteArrayList<>();
    private final List<ApiStep> apiResponses = new ArrayList<>();
    private final Map<String, WebBrowserFileDownload> fileDownloads = new ConcurrentHashMap<>();

    public void addBuffer(String name, Object value) {
        buffers.put(name, value);
    }

    public Map<String, Object> getBuffers() {
        return buffers;
    }

    public void addAccessibilityReport(AccessibilityReport report) {
        accessibilityReports.add(report);
    }

    public List<AccessibilityReport> getAccessibilityReports() {
        return accessibilityReports;
    }

    /** The report of the last scan. */
    public AccessibilityReport getAccessibilityReport() throws ApplicationUnderTestException {
        if (accessibilityReports.isEmpty()) {
            throw new ApplicationUnderTestException("No accessibility scan has run yet: scan a page or an element first");
        }
        return accessibilityReports.get(accessibilityReports.size() - 1);
    }

    public boolean isAllowBrowserNetworkTracking() {
        return allowBrowserNetworkTracking;
    }

    public void setAllowBrowserNetworkTracking(boolean allowBrowserNetworkTracking) {
        this.allowBrowserNetworkTracking = allowBrowserNetworkTracking;
    }

    public void addBrowserNetwork(BrowserNetwork network) {
        browserNetworkList.add(network);
    }

    public List<BrowserNetwork> getBrowserNetworkList() {
        return browserNetworkList;
    }

    public void addApiResponse(ApiStep apiStep) {
        apiResponses.add(apiStep);
    }

    public List<ApiStep> getApiResponses() {
        return apiResponses;
    }

    /**
     * Keeps the newest state of each download id. The browser's events are handled on several
     * threads, so an earlier progress event can arrive after the one that finished the download:
     * a done state is the last.
     */
    public void updateFileDownloadState(WebBrowserFileDownload state) {
        fileDownloads.merge(state.getId(), state, (kept, arrived) -> kept.isDone() ? kept : arrived);
    }

    public Collection<WebBrowserFileDownload> getFileDownloads() {
        return fileDownloads.values();
    }
}
