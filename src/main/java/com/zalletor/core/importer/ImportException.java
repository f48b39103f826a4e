package com.zalletor.core.importer;

/** A problem with an imported file, phrased for the person who imported it. */
public class ImportException extends Exception {
    /**
     * The message is shown to the user as is.
     */
    public ImportException(String message) {
        super(message);
    }
}
