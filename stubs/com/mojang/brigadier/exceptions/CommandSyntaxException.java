// Stand-in for Brigadier's CommandSyntaxException: a command that does not parse or cannot run. Its
// message gives the reason and, when the input is known, where: "... at position 9: ...ay 0.05<--[HERE]".
package com.mojang.brigadier.exceptions;

/**
 * Takes a plain String here; Brigadier takes an exception type and Message.
 */
public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, true, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The reason alone, without the place. */
    public String getRawMessage() { return message; }


    public int getCursor() { return cursor; }

    /** The input up to the error (its last ten characters), marked "<--[HERE]"; null without input. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        return (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message : message + " at position " + cursor + ": " + context;
    }
}
