/*
 * Checks the file-size verifications against one 3,000-byte file written before each test. Each
 * compares the file's size in kilobytes with an expected size, an optional threshold and, for the
 * less and greater checks, whether equality counts.
 */
package actions.verify;

import java.nio.file.Files;
import java.nio.file.Path;

import actions.StepTest;
import josf.action.Status;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSizeVerificationsTest extends StepTest {

    @TempDir
    Path folder;
    String path;

    // 3,000 bytes: 2 KB in whole kilobytes.
    @BeforeEach
    void writeFile() throws Exception {
        path = "File path=" + Files.write(folder.resolve("file.bin"), new byte[3000]);
    }

    /**
     * Builds one step line with empty selector and data fields, followed by the file path option
     * and the given options, each already in name=value form.
     */
    private void verify(Status status, String subActionId, String... options) throws Exception {
        expect(status, "actions.verify.FileSizeVerifications", subActionId, "", "", path, String.join("\t", options));
    }

    @Test
    void isEqualToWithinTheThreshold() throws Exception {
        // Equal passes within the threshold: 2 against 3 fails on its own, but with a threshold of
        // 1 a difference of 1 is allowed.
        verify(Status.PASS, "files-verify-file-size-equal", "File size (kilobytes)=2");
        verify(Status.FAIL, "files-verify-file-size-equal", "File size (kilobytes)=3");
        verify(Status.PASS, "files-verify-file-size-equal", "File size (kilobytes)=3", "Threshold (kilobytes)=1");
    }

    @Test
    void isLessThanWithTheThresholdAndOrEqualTo() throws Exception {
        // Or equal to is on unless turned off, so 2 against 2 passes. When equality counts, the
        // threshold widens the bound (2 <= 1 + 1 passes). When it does not, the threshold narrows
        // it (2 < 3 - 1 is false, so it fails).
        verify(Status.FAIL, "files-verify-file-size-less-than", "File size (kilobytes)=1");
        verify(Status.PASS, "files-verify-file-size-less-than", "File size (kilobytes)=2");
        verify(Status.PASS, "files-verify-file-size-less-than", "File size (kilobytes)=1", "Threshold (kilobytes)=1");
        verify(Status.FAIL, "files-verify-file-size-less-than", "File size (kilobytes)=3", "Or equal to=false", "Threshold (kilobytes)=1");
        verify(Status.PASS, "files-verify-file-size-less-than", "File size (kilobytes)=3", "Or equal to=false");
    }

    @Test
    void isGreaterThanWithTheThresholdAndOrEqualTo() throws Exception {
        // Greater mirrors less: 2 >= 3 - 1 passes, while 2 > 2 and 2 > 1 + 1 both fail.
        verify(Status.PASS, "files-verify-file-size-greater-than", "File size (kilobytes)=1");
        verify(Status.PASS, "files-verify-file-size-greater-than", "File size (kilobytes)=3", "Threshold (kilobytes)=1");
        verify(Status.FAIL, "files-verify-file-size-greater-than", "File size (kilobytes)=2", "Or equal to=false");
        verify(Status.FAIL, "files-verify-file-size-greater-than", "File size (kilobytes)=1", "Or equal to=false", "Threshold (kilobytes)=1");
    }

    @Test
    void aPathWithNoFileIsAnError() throws Exception {
        // A path with no file is an ERROR rather than a FAIL.
        path = "File path=" + folder.resolve("none.bin");
        verify(Status.ERROR, "files-verify-file-size-equal", "File size (kilobytes)=2");
    }
}
