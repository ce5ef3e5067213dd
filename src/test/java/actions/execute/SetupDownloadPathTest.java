/*
 * Checks the download-folder setup step. The browser saves downloads into the folder given, the
 * runner's context records each download, and options either empty the folder at start or delete
 * the downloads when the runner closes.
 */
package actions.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Path;

import actions.StepTest;
import josf.action.Status;
import josf.model.testStep.WebBrowserFileDownload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.support.ui.FluentWait;

class SetupDownloadPathTest extends StepTest {

    @Test
    void downloadsGoToTheFolderAndAreRemovedAfterTheTest(@TempDir Path folder) throws Exception {
        Path downloads = folder.resolve("downloads");
        expect(Status.INFO, "actions.execute.SetupDownloadPath", "files-setup-download-path", "", downloads.toString(),
                "Remove after test=true");
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/download.html");
        expect(Status.INFO, "actions.Mouse", "web-mouse-click", "#link", "");
        // The click only starts the download, so the context is polled for up to 10 s until a
        // finished download appears. Until then the lambda returns null, which keeps FluentWait
        // waiting.
        WebBrowserFileDownload download = new FluentWait<>(runner.getContext()).withTimeout(Duration.ofSeconds(10)).until(context -> context.getFileDownloads()
                .stream().filter(WebBrowserFileDownload::isDone).findFirst().orElse(null));
        assertEquals(downloads.resolve("data.txt").toString(), download.getFilePath());
        assertEquals("downloaded\n", Files.readString(downloads.resolve("data.txt")));
        // Closing the runner is what removes the downloaded file when Remove after test is set.
        runner.close();
        assertFalse(Files.exists(downloads.resolve("data.txt")));
    }

    @Test
    void clearsTheFolderOnStartAndRefusesAFileName(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("old.txt"), "old");
        // A path naming a file such as downloads.zip is refused. Clearing on start empties the
        // folder but keeps the folder itself.
        expect(Status.ERROR, "actions.execute.SetupDownloadPath", "files-setup-download-path", "", folder.resolve("downloads.zip").toString());
        expect(Status.INFO, "actions.execute.SetupDownloadPath", "files-setup-download-path", "", folder.toString(),
                "Clear directory on start=true");
        assertTrue(Files.exists(folder));
        assertFalse(Files.exists(folder.resolve("old.txt")));
    }
}
