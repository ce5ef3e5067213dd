package actions.execute;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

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
 * Loads and maps a file into a string.
 */
@JosfAction(name = "File to string", icon = "convert_to_text", description = "A set of actions that convert files into their string representations", actionId = "files-file-to-string",
    subActions = {
        @JosfSubAction(name = "File to string",
            subActionId = "files-file-to-string-content",
            description = "Receives a file path, and reads the file content into a string.",
            extendedDescription = "Reads the file at the path in the data field and stores its text content in the context buffer " +
                    "under the variable name in the object field. Data field: absolute file path (e.g. '/tmp/report.txt'). " +
                    "Object field: variable name to store the result (e.g. 'myText'). Use this when you need the plain " +
                    "text content of a file. Fails if the file does not exist or cannot be read.",
            objectFieldOptions = @JosfObjectFieldOptions(label = "Variable name"),
            dataFieldOptions = @JosfDataFieldOptions(label = "File path", type = DataFieldType.file),
            options = {
                @JosfActionOption(name = "Encoding",
                        description = "Character encoding to use when reading the file (e.g. UTF-8, ISO-8859-1, windows-1252)",
                        initialValue = "UTF-8",
                        type = String.class)
            }
        ),
        @JosfSubAction(name = "File to base64",
                subActionId = "files-file-to-base64",
                description = "Receives a file path, and changes the found file into a base64 string.",
                extendedDescription = "Reads the file at the path in the data field and converts its binary content to a Base64-encoded " +
                        "ASCII string, storing the result in the context buffer under the variable name in the object field. " +
                        "Data field: absolute file path (e.g. '/tmp/report.pdf'). Object field: variable name to store the result " +
                        "(e.g. 'myBase64'). Use this when you need to embed file content in an API request or form field. " +
                        "Fails if the file does not exist or cannot be read.",
                objectFieldOptions = @JosfObjectFieldOptions(label = "Variable name"),
                dataFieldOptions = @JosfDataFieldOptions(label = "File path", type = DataFieldType.file)
        )
    },
        category = "1. Common",
        actionPack = "File actions",
        version = 2
)
public class FileToString extends FileAction {

    @Override
    public BaseAction execute() {
        // Default result; every branch of the switch overwrites it.
        this.setResult(Status.INFO, "");
        
        String filePath;
        String variableName;
        String variableValue;
        
        // Sub-action ids are compared exactly; anything else is reported as an unknown sub-action.
        switch (this.getSubActionId()) {
            case "files-file-to-base64" -> {
                filePath = this.getData().toString();
                // The object field holds the variable name under which the result is stored in the
                // context buffer.
                variableName = this.getObject().toString();
                try {
                    variableValue = fileToBase64String(filePath);
                    this.getContext().addBuffer(variableName, variableValue);
                    this.setResult(Status.INFO, String.format("Succesfully transformed the file into a base64 string and set into `%s`. View the variable value from the View variables overview.", variableName));
                } catch (ApplicationUnderTestException e) {
                    this.setResult(Status.ERROR, e.getLocalizedMessage());
                }
            }
            case "files-file-to-string-content" -> {
                filePath = this.getData().toString();
                variableName = this.getObject().toString();
                // Charset name for decoding, for example UTF-8 or windows-1252.
                String encoding = this.getOption("Encoding", String.class);
                try {
                    variableValue = fileToString(filePath, encoding);
                    this.getContext().addBuffer(variableName, variableValue);
                    this.setResult(Status.INFO, String.format("Succesfully read the file content and set into `%s`. View the variable value from the View variables overview.", variableName));
                } catch (ApplicationUnderTestException e) {
                    this.setResult(Status.ERROR, e.getLocalizedMessage());
                }
            } default -> this.setResult(Status.ERROR, "Unknown sub-action: " + this.getSubActionId());
        }
        
        return this;
    }
    
    /**
    * The given file is opened and read into a string using the specified encoding. 
    * 
    * @param filePath the absolute path to the file to read
    * @param encoding the character encoding to use (e.g. UTF-8, ISO-8859-1)
    * @return the content of the file as a string
    * @throws ApplicationUnderTestException when the file does not exist, the charset is unsupported, or the file cannot be read
    */
    private String fileToString(String filePath, String encoding) throws ApplicationUnderTestException {

       // Checked first to give a distinct message. A file that disappears after this check ends in
       // "Unable to read file" instead.
       if (!(Paths.get(filePath).toFile().exists())) {
            throw new ApplicationUnderTestException("The given file does not exist: " + filePath);
       }
       
       Charset charset;
       try {
           // Both an invalid name and a name unknown to this JVM become the same "Unsupported
           // encoding" error.
           charset = Charset.forName(encoding);
       } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
           throw new ApplicationUnderTestException("Unsupported encoding: " + encoding);
       }

       try {
           // Files.readString throws an IOException when the bytes are malformed for the charset,
           // so a wrong encoding also ends in "Unable to read file".
           String content = Files.readString(Paths.get(filePath), charset);
           // Drops a leading byte order mark, which is decoded as the character U+FEFF and would
           // otherwise start the stored value.
           if (content.startsWith("\uFEFF")) {
               content = content.substring(1);
           }
           return content;
       } catch (IOException e) {
           throw new ApplicationUnderTestException("Unable to read file: " + filePath);
       }
    }
    
    /**
    * 
    * The given file is opened and its bytes are streamed through a Base64 encoder.
    * The encoded string will be returned when no exception has occured.
    *
    * @param filePath the given file path which will be transformed
    * @return A Base64 encoded string.
    * @throws ApplicationUnderTestException When the given filePath does not exist or cannot be read
    */
    private String fileToBase64String(String filePath) throws ApplicationUnderTestException {
        File file = Paths.get(filePath).toFile();
       if (!(Paths.get(filePath).toFile().exists())) {
            throw new ApplicationUnderTestException("The given file does not exist: " + filePath);
       }
       
        // The whole encoded result is held in memory, about 4/3 of the file size.
        try (InputStream in = Files.newInputStream(file.toPath());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                OutputStream base64Out = Base64.getEncoder().wrap(baos)) {

                // The encoder emits 4 characters per 3 input bytes. For example, 4 bytes become 8
                // characters ending in "==".
                in.transferTo(base64Out);
                base64Out.close(); // close 'base64Out', so the leftover bytes and padding are written.
                // since Base64 only uses US-ASCII codes up to `127` we can simply map the bytes using
                // the US-ASCII character encoding.
                return baos.toString(StandardCharsets.US_ASCII); 
        } catch (IOException e) {
            // Any read or encoding failure is reported with this single message.
            throw new ApplicationUnderTestException("Unable to parse to : " + filePath);
        }
    }
}
