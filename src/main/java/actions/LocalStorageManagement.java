/*
 * Runs browser window.localStorage operations through the application's JavaScript executor, one
 * script per sub-action. execute picks the operation from the lowercased sub-action id, takes the
 * storage key from either the data field or the object strategy, and records a single status and
 * message. Only Read touches framework state, copying a found value into a named context buffer
 * for later actions.
 */
package actions;

import josf.action.JosfAction;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;

/**
 * The subActionId values must be lowercase to match the case labels in execute, which lowercases
 * the id before switching.
 */
@JosfAction(
        name = "Local storage",
        actionId = "web-local-storage",
        icon = "storage",
        description = "Handles browser local storage.",
        actionPack = "Web browser actions",
        category = "1. Common",
        subActions = {@JosfSubAction(
                name = "Delete",
                subActionId = "web-local-storage-delete",
                description = "Deletes a local storage.",
                extendedDescription = "Deletes a specific localStorage item by key. Data: the localStorage key name to remove. Object: not used. Executes window.localStorage.removeItem(). Use to clear cached settings or tokens.",
                dataFieldOptions = @JosfDataFieldOptions(label = "Storage name"),
                objectFieldOptions = @JosfObjectFieldOptions(hidden = true)
        ),
                @JosfSubAction(
                        name = "Delete all",
                        subActionId = "web-local-storage-delete-all",
                        description = "Delete all local storage.",
                        extendedDescription = "Clears all localStorage items for the current origin. Data: not used. Object: not used. Executes window.localStorage.clear(). Use to fully reset client-side storage.",
                        dataFieldOptions = @JosfDataFieldOptions(hidden = true),
                        objectFieldOptions = @JosfObjectFieldOptions(hidden = true)
                ),
                @JosfSubAction(
                        name = "Read",
                        subActionId = "web-local-storage-read",
                        description = "Reads a value from local storage into a context buffer.",
                        extendedDescription = "Reads a value from localStorage by key and stores it in the context buffer. Object: the localStorage key name to read. Data: the name of the context buffer variable to assign the retrieved value to. Executes window.localStorage.getItem(). Use to retrieve cached settings, tokens, or previously stored data for use in subsequent actions.",
                        dataFieldOptions = @JosfDataFieldOptions(label = "Buffer name"),
                        objectFieldOptions = @JosfObjectFieldOptions(label = "Storage key")
                ),
                @JosfSubAction(
                        name = "Write",
                        subActionId = "web-local-storage-write",
                        description = "Writes a value to local storage.",
                        extendedDescription = "Writes a value to localStorage under the specified key. Object: the localStorage key name to write to. Data: the value to store. Executes window.localStorage.setItem(). Use to set or update client-side storage values for testing or state management.",
                        dataFieldOptions = @JosfDataFieldOptions(label = "Value"),
                        objectFieldOptions = @JosfObjectFieldOptions(label = "Storage key")
                )},
        tags = "storage",
        version = 2
)
public class LocalStorageManagement extends WebAction {

    @Override
    public LocalStorageManagement execute() {
        // Kept as ERROR with an empty message when the id matches no case.
        Status resultStatus = Status.ERROR;
        String subAction = getSubActionId().toLowerCase();
        StringBuilder resultMessage = new StringBuilder();
        switch (subAction) {
            // Delete takes the key from the data field, whereas Read and Write take it from the
            // object strategy and use the data field as buffer name or value.
            case "web-local-storage-delete":
                // Removing a key that does not exist, or clearing an empty store, still reports
                // INFO, because the Web Storage calls simply do nothing then.
                resultStatus = delete(getData().toString());
                resultMessage.append("Local storage item deleted");
                break;
            case "web-local-storage-delete-all":
                resultStatus = deleteAll();
                resultMessage.append("All local storage items deleted");
                break;
            case "web-local-storage-read":
                resultStatus = read(getObject().getObjectStrategy().toString(), getData().toString(), resultMessage);
                break;
            case "web-local-storage-write":
                resultStatus = write(getObject().getObjectStrategy().toString(), getData().toString());
                resultMessage.append("Local storage item written");
                break;
        }
        setResult(resultStatus, resultMessage.toString());
        return this;
    }

    private Status deleteAll() {
        getAUT().getJavascriptExecutor().executeScript("window.localStorage.clear();");
        return Status.INFO;
    }

    private Status delete(String lsName) {
        // The key travels as arguments[0] instead of being concatenated into the script, so quotes
        // in it cannot change the JavaScript; a script error comes out of executeScript as an
        // exception, not as an ERROR status.
        getAUT().getJavascriptExecutor().executeScript("window.localStorage.removeItem(arguments[0]);", lsName);
        return Status.INFO;
    }

    private Status read(String key, String bufferName, StringBuilder resultMessage) {
        // getItem yields null only for an absent key, which executeScript returns as Java null; a
        // stored empty string comes back as "" and is accepted, giving an empty buffer.
        Object value = getAUT().getJavascriptExecutor().executeScript("return window.localStorage.getItem(arguments[0]);", key);
        if (value == null) {
            resultMessage.append("No localStorage item found for key '" + key + "'");
            return Status.ERROR;
        }
        // localStorage holds only strings, so toString passes the stored text through unchanged.
        getContext().addBuffer(bufferName, value.toString());
        resultMessage.append(String.format("Buffer `%s` set to `%s`.", bufferName, value));
        return Status.INFO;
    }

    private Status write(String key, String value) {
        // Key and value are both passed as script arguments; setItem replaces any existing entry
        // under the same key.
        getAUT().getJavascriptExecutor().executeScript("window.localStorage.setItem(arguments[0], arguments[1]);", key, value);
        return Status.INFO;
    }
}
