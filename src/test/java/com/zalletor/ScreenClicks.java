package com.zalletor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;

/** Clicks on the open screen as a player does, at a text it draws (the start's "screen" verb lists each with its place). */
public final class ScreenClicks {
    private ScreenClicks() {}

    /** Clicks just inside the first text drawn as {@code label}. */
    public static String click(Main.Session game, String label) { return click(game, label, null); }

    /** Clicks just inside the first text drawn as {@code label}, after the text {@code after} if given. */
    public static String click(Main.Session game, String label, String after) {
        String screen = game.run("screen");
        // The "after" text is matched as a whole line. If it is not drawn, from is -1 and the
        // assertion below fails.
        int from = after == null ? 0 : screen.indexOf("\n" + after + " @");
        // Quoted, so brackets or dots in a label match literally. The leading newline means only a
        // line starting with the label counts.
        Matcher m = Pattern.compile("\n" + Pattern.quote(label) + " @(\\d+),(\\d+)").matcher(screen);
        assertTrue(from >= 0 && m.find(from), label + " not drawn" + (after == null ? "" : " after " + after) + ":\n" + screen);
        // Offset by 2 to land inside the text's box, not on its corner: "Library @40,60" clicks at
        // 42,62.
        return game.run("click " + (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + 2));
    }
}
