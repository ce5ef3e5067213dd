/*
 * Checks the string-to-file step, which writes the text in the selector field to the path in the
 * data field.
 */
package actions.execute;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import actions.StepTest;
import josf.action.Status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WriteFileTest extends StepTest {

    @Test
    void writesTextInItsEncodingIntoNewFolders(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("new/folders/out.txt");
        // Missing parent folders are created. The second write replaces the first, so only café
        // remains, in Latin-1 as asked.
        expect(Status.INFO, "actions.execute.WriteFile", "files-string-to-file", "first", file.toString());
        expect(Status.INFO, "actions.execute.WriteFile", "files-string-to-file", "café", file.toString(), "Encoding=ISO-8859-1");
        assertEquals("café", Files.readString(file, ISO_8859_1));
        Path refused = folder.resolve("refused/out.txt");
        // An unknown encoding is an ERROR and is caught before any folder is made.
        expect(Status.ERROR, "actions.execute.WriteFile", "files-string-to-file", "text", refused.toString(), "Encoding=nope");
        assertFalse(Files.exists(refused.getParent()));
    }
}
