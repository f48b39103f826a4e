// Stand-in for Minecraft's SharedSuggestionProvider: suggests, of the given names, those that start
// with what is typed (ignoring case).
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> names, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String name : names) {
            if (name.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(name);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82967_(String[] names, SuggestionsBuilder builder) {
        return m_82970_(Arrays.asList(names), builder);
    }
}
