package actions.execute;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import josf.action.BaseAction;
import josf.action.DataFieldType;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.file.FileAction;
import josf.test.ApplicationUnderTestException;

/**
 * All writing goes through a single sub-action. The encoding option defaults to UTF-8.
 */
@JosfAction(name = "Write file", icon = "file_save", description = "A set of actions that write data to a file", actionId = "files-write-file", subActions = {
        @JosfSubAction(name = "String to file", subActionId = "files-string-to-file", description = "Writes a string to a file at the specified path.", extendedDescription = "Writes the string in the object field to the file at the path in the data field. Object field: the string content to write to the file (e.g. 'Hello world', or a variable reference like ${myVar}). Data field: absolute path of the file to write to (e.g. '/tmp/output.txt'). If the file does not exist it will be created; if it already exists it will be overwritten. Use the Encoding option to control the character encoding (default UTF-8). Fails if the parent directory does not exist or if the file cannot be written due to permissions.", objectFieldOptions = @JosfObjectFieldOptions(label = "Data"), dataFieldOptions = @JosfDataFieldOptions(label = "File path", type = DataFieldType.file), options = {
                @JosfActionOption(name = "Encoding", description = "Character encoding to use when writing the file (e.g. UTF-8, ISO-8859-1, windows-1252)", initialValue = "UTF-8", type = String.class),
        }),

}, category = "1. Common", actionPack = "File actions", version = 2)
public class WriteFile extends FileAction {
        @Override
        public BaseAction execute() {
                // This is a placeholder result. Every branch of the switch below replaces it with
                // the actual outcome.
                setResult(Status.INFO, "");
                switch (getSubActionId()) {
                case "files-string-to-file":
                        // The content comes from the object field and the path from the data
                        // field, matching the field labels "Data" and "File path".
                        String content = getObject().toString();
                        String filePath = getData().toString();
                        String encoding = getOption("Encoding", String.class);
                        try {
                                writeStringToFile(content, filePath, encoding);
                                setResult(Status.INFO, String.format("Successfully wrote data to '%s'.", filePath));
                        } catch (ApplicationUnderTestException e) {
                                setResult(Status.ERROR, e.getLocalizedMessage());
                        }
                        break;

                default:
                        setResult(Status.ERROR, "Unknown sub-action: " + getSubActionId());
                        break;
                }
                return this;
        }

        /**
         * Writes a string to a file at the specified path using the given character
         * encoding.
         * <p>
         * If the target file's parent directories do not exist they are created
         * automatically. If the file exists but is read-only (write permission is
         * missing), the method will attempt to grant write permission and proceed;
         * if that also fails a descriptive exception is thrown.
         *
         * @param content  The string content to write
         * @param filePath The absolute path of the file to write to
         * @param encoding The character encoding to use (e.g. "UTF-8", "ISO-8859-1")
         * @throws ApplicationUnderTestException if the encoding is unsupported, if the
         *                                       parent directories cannot be created,
         *                                       write permissions cannot be obtained,
         *                                       or the file cannot be written
         */
        private void writeStringToFile(String content, String filePath, String encoding)
                        throws ApplicationUnderTestException {
                // The encoding is resolved before the file system is touched, so an invalid name
                // fails without creating any directories or files.
                Charset charset;
                try {
                        charset = Charset.forName(encoding);
                } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
                        throw new ApplicationUnderTestException("Unsupported encoding: " + encoding);
                }

                try {
                        Path path = Paths.get(filePath);

                        // Create parent directories if missing
                        if (path.getParent() != null) {
                                Files.createDirectories(path.getParent());
                        }

                        // Verify write permission before writing
                        File file = path.toFile();
                        // Only an existing read-only file is affected; a new file skips this step.
                        // Write permission granted here is left in place after writing.
                        if (file.exists() && !file.canWrite()) {
                                boolean writable = file.setWritable(true);
                                if (!writable) {
                                        throw new ApplicationUnderTestException("Unable to set write permissions on file: "
                                                        + filePath
                                                        + ". The file may be owned by another user or protected by an "
                                                        + "ACL or immutable flag.");
                                }
                        }

                        // With no open options, this creates the file or truncates an existing
                        // one. Text that cannot be encoded in the charset raises an IOException,
                        // which is handled below.
                        Files.writeString(path, content, charset);
                } catch (IOException e) {
                        // The exception's simple class name, such as NoSuchFileException or
                        // AccessDeniedException, is included because the message alone is often
                        // just the path.
                        throw new ApplicationUnderTestException("Unable to write to file: " + filePath + " - "
                                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                }
        }
}
