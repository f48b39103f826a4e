// Stand-in for Minecraft's I18n: translations in a plain map (empty unless a runner fills it); a missing key shows itself.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

public class I18n {
    /** Host-side: the loaded translations. */
    public static final Map<String, String> LANGUAGE = new HashMap<>();

    public static boolean m_118936_(String key) { return LANGUAGE.containsKey(key); }

    public static String m_118938_(String key, Object... args) {
        String text = LANGUAGE.getOrDefault(key, key);
        // A bad format throws here; Minecraft's I18n catches it and returns a format-error text
        // instead.
        return args.length == 0 ? text : String.format(text, args);
    }
}
