/*
 * Configures a Chromium browser through DevTools to save downloads into the directory named in the
 * data field, and registers listeners that report each download's start and progress into the test
 * context. execute validates the path, creates the directory when it is absent and requires a
 * DevTools session. It then optionally empties the directory, sends the download behaviour and
 * attaches two listeners. The listeners fire later, on each browser download event. Each builds a
 * fresh WebBrowserFileDownload keyed by the download guid and passes it to
 * updateFileDownloadState, where start and progress records for the same download come together.
 */
package actions.execute;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import josf.action.BaseAction;
import josf.action.DataFieldType;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;
import josf.model.testStep.WebBrowserFileDownload;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.devtools.DevTools;
import org.openqa.selenium.devtools.HasDevTools;
import org.openqa.selenium.devtools.v152.browser.Browser;

/**
 * Sets the browser download path to a local directory.
 */
@JosfAction(
    name = "Setup downloads",
    icon = "download",
    description = "A setup step which JOSF will use to place file downloads.",
    actionId = "files-setup-download-path",
    subActions = @JosfSubAction(
        name = "Setup file download path",
        subActionId = "files-setup-download-path",
        description = "Select a folder, in which downloaded files are placed. Use '${getProjectPath()}/file-repository' (or a subfolder of that) to place them in the Files section of JOSF",
        extendedDescription = "Configures the browser download directory to the folder path in the data field using the Chrome DevTools Protocol. " +
                "Data field: absolute folder path; use '${getProjectPath()}/file-repository' to store files in JOSF's Files section. " +
                "Object field: not used. Options: 'Clear directory on start' (default: false) empties the folder before the test; " +
                "'Remove after test' (default: false) deletes downloaded files after the test. " +
                "Only works on Chromium-based browsers (Chrome, Edge). " +
                "Must be run before triggering any download or using WaitForDownloadComplete.",
        objectFieldOptions = @JosfObjectFieldOptions(hidden = true),
        dataFieldOptions = @JosfDataFieldOptions(label = "Download folder", type = DataFieldType.folder),
        options = {
            @JosfActionOption (
                name = "Clear directory on start",
                description = "Clears the directory at the start of this action",
                type = java.lang.Boolean.class,
                initialValue = "false"
            )
            ,
            @JosfActionOption (
                name = "Remove after test",
                description = "Removes downloaded files at the end of the test",
                type = java.lang.Boolean.class,
                initialValue = "false"
            )
        }
    ),
    category = "1. Common",
    actionPack = "File actions",
    version = 2
)
public class SetupDownloadPath extends WebAction {

    @Override
    public BaseAction execute() {

        
        WebDriver driver = this.getAUT().getWebDriver();
        // Yields an empty Optional when the driver offers no DevTools session; that case is
        // rejected below, after the directory work.
        Optional<DevTools> possibleDevTools = ((HasDevTools)driver).maybeGetDevTools();

        Path directory = Paths.get(this.getData().toString());
        boolean clearAtstart = this.getOption("Clear directory on start", Boolean.class);
        boolean removeAfterTest = this.getOption("Remove after test", Boolean.class);

        // Any extension on the last name segment is treated as a file path: "/tmp/downloads"
        // passes, but "/tmp/report.pdf" is rejected, and so is a folder named like "data.v2".
        if (!FilenameUtils.getExtension(directory.toString()).isBlank()) {
            this.setResult(Status.ERROR, "The given path is not a directory");
            return this;
        }

        // create a directory when it doesn't exist
        if (!directory.toFile().exists()) {
            try {
                // Also creates missing parent folders. Because this runs before the DevTools
                // check, the folder can exist even when the step then fails on a non-Chromium
                // browser.
                Files.createDirectories(directory);
            } catch (IOException e) {
                this.setResult(Status.ERROR, "Unable to create a directory at " + directory.toString());
                return this;
            }
        }

        if (!possibleDevTools.isPresent()) {
            this.setResult(Status.ERROR, "This action only works on modern Chromium based (Chrome, Edge) browsers");
            return this;
        }

        if (clearAtstart) {
            try {
                // Deletes the folder's contents but keeps the folder itself, so earlier downloads
                // cannot be mistaken for new ones.
                FileUtils.cleanDirectory(directory.toFile());
            } catch (IOException e) {
                this.setResult(Status.ERROR, "Cleaning the given directory failed: " + e.getMessage());
                return this;
            }
        }

        DevTools devTools = possibleDevTools.get();

        // set download behaviour
        devTools.send(
            Browser.setDownloadBehavior(Browser.SetDownloadBehaviorBehavior.ALLOW,
                Optional.empty(), Optional.of(directory.toAbsolutePath().toString()),
                Optional.of(true)));


        // Records each new download as STARTING with zero bytes and the browser's suggested file
        // name. The "Remove after test" value captured at setup is copied onto every record.
        devTools.addListener(Browser.downloadWillBegin(), event -> {
            WebBrowserFileDownload state = new WebBrowserFileDownload();
            state.setDone(false);
            state.setId(event.getGuid());
            state.setFileName(event.getSuggestedFilename());
            state.setShouldDelete(removeAfterTest);
            state.setReceivedBytes(0);
            state.setTotalBytes(0);
            state.setState("STARTING");
            this.getContext().updateFileDownloadState(state);
        });


        // A progress record replaces the byte counts and state for the same guid but carries no
        // file name. That name comes only from the start record.
        devTools.addListener(Browser.downloadProgress(), progress -> {
            WebBrowserFileDownload state = new WebBrowserFileDownload();

            Optional<String> doneFilePath = progress.getFilePath();
            if (doneFilePath.isPresent()) {
                state.setFilePath(doneFilePath.get());
            }
            
            // Completion is judged solely by whether the event carries a file path, not by the
            // state name stored below.
            state.setDone(doneFilePath.isPresent());
            state.setId(progress.getGuid());
            state.setReceivedBytes(progress.getReceivedBytes());
            state.setTotalBytes(progress.getTotalBytes());
            state.setShouldDelete(removeAfterTest);
            state.setState(progress.getState().name());
           this.getContext().updateFileDownloadState(state);
        });

        // Success means only that the behaviour was sent and the listeners attached. Download
        // outcomes arrive later through the listeners.
        this.setResult(Status.INFO, String.format("Download path has been set to '%s'", directory));
        return this;
    }
}
