// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.model.testStep;

/** The state of one browser download, by its id. */
public class WebBrowserFileDownload {

    private String id;
    private String fileName;
    private String filePath;
    private String state;
    private boolean done;
    private boolean shouldDelete;
    private Number receivedBytes;
    private Number totalBytes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isShouldDelete() {
        return shouldDelete;
    }

    public void setShouldDelete(boolean shouldDelete) {
        this.shouldDelete = shouldDelete;
    }

    public void setReceivedBytes(Number receivedBytes) {
        this.receivedBytes = receivedBytes;
    }

    public void setTotalBytes(Number totalBytes) {
        this.totalBytes = totalBytes;
    }
}
