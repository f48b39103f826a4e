package com.zalletor.core.serialization;

import java.io.IOException;

/**
 * A saved animation cannot be read in the format this build expects. A
 * distinct type so callers can tell it apart from other I/O failures.
 */
public class AnimationFormatException extends IOException {

    /**
     * Catch this before IOException to tell an unreadable format apart from failed I/O.
     */
    public AnimationFormatException(String message) {
        super(message);
    }

    public AnimationFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
