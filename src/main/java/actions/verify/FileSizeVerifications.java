/*
 * Checks the size of a file, counted in whole kilobytes, against an expected value with a
 * tolerance. One of three comparisons is chosen by sub-action id: equal, less than or greater
 * than. execute reads the threshold, the expected size and the path from the options. It sets
 * ERROR and returns early when the file is missing or its size can't be read. Otherwise it passes
 * the measured size to one of three comparison helpers. The helpers depend only on their
 * arguments, so the PASS or FAIL outcome follows from the measured size and the options alone.
 */
package actions.verify;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;

/**
 * Only the less-than and greater-than sub-actions declare "Or equal to", and execute reads that
 * option only inside those two cases, so the equal case never looks it up.
 */
@JosfAction(name = "File size verification", icon = "folder_check", description = "Verifies the size of a file in the download path.", actionId = "files-verify-file-size", subActions = {
        @JosfSubAction(name = "Is equal to", subActionId = "files-verify-file-size-equal", description = "Verifies the size of a file in the download path.", extendedDescription = "Verifies that the file at 'File path' has a size (in KB) equal to 'File size (kilobytes)' within a tolerance of 'Threshold (kilobytes)' (default: 0). File size is measured in whole kilobytes (bytes / 1024). Data and object fields are not used. Use this when you need an exact size match with an optional margin. Returns FAIL if the absolute difference between actual and expected size exceeds the threshold.", objectFieldOptions = @JosfObjectFieldOptions(hidden = true), dataFieldOptions = @JosfDataFieldOptions(hidden = true), options = {
                @JosfActionOption(description = "The path to the file", initialValue = "${getProjectPath()}/file-repository", name = "File path", type = String.class),
                @JosfActionOption(description = "Expected file size in kilobytes", initialValue = "0", name = "File size (kilobytes)", type = Integer.class),
                @JosfActionOption(description = "Threshold in kilobytes", initialValue = "0", name = "Threshold (kilobytes)", type = Integer.class) }),
        @JosfSubAction(name = "Is less than", subActionId = "files-verify-file-size-less-than", description = "Verifies the size of a file in the download path.", extendedDescription = "Verifies that the file at 'File path' has a size (in KB) below 'File size (kilobytes)', adjusted by 'Threshold (kilobytes)' (default: 0). When 'Or equal to' is true (default), the actual size may equal the expected size plus the threshold. Data and object fields are not used. Use this to assert a file does not exceed a maximum expected size.", objectFieldOptions = @JosfObjectFieldOptions(hidden = true), dataFieldOptions = @JosfDataFieldOptions(hidden = true), options = {
                @JosfActionOption(description = "The path to the file", initialValue = "${getProjectPath()}/file-repository", name = "File path", type = String.class),
                @JosfActionOption(description = "Filesize (kilobytes) should be less than this value", initialValue = "0", name = "File size (kilobytes)", type = Integer.class),
                @JosfActionOption(description = "Threshold in kilobytes", initialValue = "0", name = "Threshold (kilobytes)", type = Integer.class),
                @JosfActionOption(description = "When enabled, the file size is allowed to be equal to the expected size", initialValue = "true", name = "Or equal to", type = Boolean.class), }),
        @JosfSubAction(name = "Is greater than", subActionId = "files-verify-file-size-greater-than", description = "Verifies the size of a file in the download path.", extendedDescription = "Verifies that the file at 'File path' has a size (in KB) above 'File size (kilobytes)', adjusted by 'Threshold (kilobytes)' (default: 0). When 'Or equal to' is true (default), the actual size may equal the expected size minus the threshold. Data and object fields are not used. Use this to assert a file meets a minimum size requirement.", objectFieldOptions = @JosfObjectFieldOptions(hidden = true), dataFieldOptions = @JosfDataFieldOptions(hidden = true), options = {
                @JosfActionOption(description = "The path to the file", initialValue = "${getProjectPath()}/file-repository", name = "File path", type = String.class),
                @JosfActionOption(description = "Filesize (kilobytes) should be greater than this value", initialValue = "0", name = "File size (kilobytes)", type = Integer.class),
                @JosfActionOption(description = "Threshold in kilobytes", initialValue = "0", name = "Threshold (kilobytes)", type = Integer.class),
                @JosfActionOption(description = "When enabled, the file size is allowed to be equal to the expected size", initialValue = "true", name = "Or equal to", type = Boolean.class), }), }, category = "1. Common", actionPack = "File actions", version = 2)
public class FileSizeVerifications extends WebAction {

        @Override
        public BaseAction execute() {
                // The Integer options are widened to long, so the helpers do arithmetic such as
                // expectedSize + threshold in long.
                long threshold = getOption("Threshold (kilobytes)", Integer.class);
                long expectedSize = getOption("File size (kilobytes)", Integer.class);
                String filePath = getOption("File path", String.class);
                File file = new File(filePath);
                // The existence check runs before the sub-action id is examined, so a missing file
                // gives ERROR even when the sub-action id is unknown.
                if (!file.exists()) {
                        setResult(Status.ERROR, "The file does not exist at the given path: " + filePath);
                        return this;
                }

                long actualSize;

                try {
                        // Integer division truncates: 1023 bytes measure as 0 KB and 2047 bytes as
                        // 1 KB. A file therefore counts as 1 KB anywhere from 1024 up to 2047
                        // bytes, which matters when the expected size is small.
                        actualSize = Files.size(file.toPath()) / 1024;
                } catch (IOException e) {
                        // Returning here skips the comparison entirely, so a size that can't be
                        // read is reported as ERROR rather than FAIL.
                        setResult(Status.ERROR, "Error reading file size: " + e.getMessage());
                        return this;
                }

                // Each case reports PASS or FAIL with the actual size, expected size and threshold
                // in the message, so a failing run shows the exact numbers that were compared.
                switch (getSubActionId()) {
                case "files-verify-file-size-equal":
                        if (isEqualTo(actualSize, expectedSize, threshold)) {
                                setResult(Status.PASS, "The file size is equal to the expected size within the given threshold. Actual size: "
                                                + actualSize
                                                + " Kb, Expected size: " + expectedSize + " Kb, Threshold: " + threshold
                                                + " Kb.");
                        } else {
                                setResult(Status.FAIL,
                                                "The file size is not equal to the expected size within the given threshold. Actual size: "
                                                                + actualSize + " Kb, Expected size: " + expectedSize
                                                                + " Kb, Threshold: " + threshold + " Kb.");
                        }
                        break;
                case "files-verify-file-size-less-than":
                        // "Or equal to" is read here and passed straight to the helper, which uses
                        // it to choose between the lenient bound and the strict bound.
                        if (isLessThan(actualSize, expectedSize, threshold,
                                        getOption("Or equal to", Boolean.class))) {
                                setResult(Status.PASS, "The file size is less than the expected size within the given threshold. Actual size: "
                                                + actualSize
                                                + " Kb, Expected size: " + expectedSize + " Kb, Threshold: " + threshold
                                                + " Kb.");
                        } else {
                                setResult(Status.FAIL,
                                                "The file size is not less than the expected size within the given threshold. Actual size: "
                                                                + actualSize + " Kb, Expected size: " + expectedSize
                                                                + " Kb, Threshold: " + threshold + " Kb.");
                        }
                        break;
                case "files-verify-file-size-greater-than":
                        if (isGreaterThan(actualSize, expectedSize, threshold,
                                        getOption("Or equal to", Boolean.class))) {
                                setResult(Status.PASS, "The file size is greater than the expected size within the given threshold. Actual size: "
                                                + actualSize
                                                + " Kb, Expected size: " + expectedSize + " Kb, Threshold: " + threshold
                                                + " Kb.");
                        } else {
                                setResult(Status.FAIL,
                                                "The file size is not greater than the expected size within the given threshold. Actual size: "
                                                                + actualSize + " Kb, Expected size: " + expectedSize
                                                                + " Kb, Threshold: " + threshold + " Kb.");
                        }
                        break;
                default:
                        // Any other sub-action id ends as ERROR rather than silently passing.
                        setResult(Status.ERROR, "Unknown sub action id: " + getSubActionId());
                        break;
                }

                return this;
        }

        // Passes when the actual size lies within the threshold on either side of the expected
        // size. With expected 100 and threshold 2, any size from 98 to 102 passes. A negative
        // threshold makes this always false, because an absolute value is never below zero.
        protected boolean isEqualTo(long actualSize, long expectedSize, long threshold) {
                return Math.abs(actualSize - expectedSize) <= threshold;
        }

        // The threshold loosens or tightens the bound depending on orEqualTo. With expected 100
        // and threshold 5, orEqualTo true accepts anything up to 105. With orEqualTo false the
        // size must stay below 95, so 94 or less.
        protected boolean isLessThan(long actualSize, long expectedSize, long threshold, boolean orEqualTo) {
                if (orEqualTo) {
                        return actualSize <= expectedSize + threshold;
                } else {
                        return actualSize < expectedSize - threshold;
                }
        }

        // Mirrors isLessThan with the bounds reversed. With expected 100 and threshold 5,
        // orEqualTo true accepts 95 and above. With orEqualTo false the size must exceed 105, so
        // 106 or more.
        protected boolean isGreaterThan(long actualSize, long expectedSize, long threshold, boolean orEqualTo) {
                if (orEqualTo) {
                        return actualSize >= expectedSize - threshold;
                } else {
                        return actualSize > expectedSize + threshold;
                }
        }

}
