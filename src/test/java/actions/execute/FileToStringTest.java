/*
 * Checks the FileToString action, which reads a file into the runner buffer named in the selector
 * field, either as text in a chosen encoding or as Base64 of its raw bytes.
 */
package actions.execute;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import actions.StepTest;
import josf.action.Status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileToStringTest extends StepTest {

    @TempDir
    Path folder;

    private Object buffer(String name) {
        return runner.getContext().getBuffers().get(name);
    }

    @Test
    void readsTextInItsEncodingWithoutTheByteOrderMark() throws Exception {
        // The UTF-8 file starts with a byte order mark, and the Latin-1 file stores é as a single
        // byte. Both must read back as the same plain "café", with the mark dropped.
        Path utf8 = Files.writeString(folder.resolve("utf8.txt"), "\uFEFFcafé", UTF_8);
        Path latin1 = Files.writeString(folder.resolve("latin1.txt"), "café", ISO_8859_1);
        expect(Status.INFO, "actions.execute.FileToString", "files-file-to-string-content", "utf", utf8.toString());
        expect(Status.INFO, "actions.execute.FileToString", "files-file-to-string-content", "latin", latin1.toString(),
                "Encoding=ISO-8859-1");
        assertEquals("café", buffer("utf"));
        assertEquals("café", buffer("latin"));
        // A missing file and an unknown encoding name both end in ERROR.
        expect(Status.ERROR, "actions.execute.FileToString", "files-file-to-string-content", "none", folder.resolve("none.txt").toString());
        expect(Status.ERROR, "actions.execute.FileToString", "files-file-to-string-content", "bad", utf8.toString(), "Encoding=nope");
    }

    @Test
    void readsBytesAsBase64() throws Exception {
        Path bytes = Files.write(folder.resolve("bytes.bin"), new byte[] {0, 1, 2, 3});
        expect(Status.INFO, "actions.execute.FileToString", "files-file-to-base64", "encoded", bytes.toString());
        // Bytes 00 01 02 split into the 6-bit groups 0, 0, 4, 2, giving AAEC. The lone 03 gives 0
        // and 48, giving Aw, padded with ==.
        assertEquals("AAECAw==", buffer("encoded"));
        expect(Status.ERROR, "actions.execute.FileToString", "files-file-to-base64", "none", folder.resolve("none.bin").toString());
    }
}
