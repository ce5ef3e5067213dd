/*
 * Checks the local-storage steps on the origin of /form.html. Write stores the data under the key
 * given in the selector field, read copies an item into the runner buffer named in the data field,
 * and the delete steps remove one key or all of them.
 */
package actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import josf.action.Status;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LocalStorageManagementTest extends StepTest {

    @BeforeEach
    void openPage() throws Exception {
        expect(Status.INFO, "actions.WebBrowser", "web-navigate", "", "/form.html");
    }

    @Test
    void writesAndReadsAnItem() throws Exception {
        expect(Status.INFO, "actions.LocalStorageManagement", "web-local-storage-write", "user", "Alice");
        assertEquals("Alice", script("return localStorage.getItem('user')"));
        expect(Status.INFO, "actions.LocalStorageManagement", "web-local-storage-read", "user", "stored");
        assertEquals("Alice", runner.getContext().getBuffers().get("stored"));
        // Reading a key that was never written ends in ERROR.
        expect(Status.ERROR, "actions.LocalStorageManagement", "web-local-storage-read", "nothing", "stored");
    }

    @Test
    void deletesOneItemOrAll() throws Exception {
        script("localStorage.setItem('a', '1'); localStorage.setItem('b', '2');");
        // For delete, the key goes in the data field. Of the two items set, only b remains, so the
        // length, which Selenium returns as a Long, is 1.
        expect(Status.INFO, "actions.LocalStorageManagement", "web-local-storage-delete", "", "a");
        assertEquals(1L, script("return localStorage.length"));
        expect(Status.INFO, "actions.LocalStorageManagement", "web-local-storage-delete-all", "", "");
        assertEquals(0L, script("return localStorage.length"));
    }
}
