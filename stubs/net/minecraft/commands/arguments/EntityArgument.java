// Stand-in for Minecraft's EntityArgument: one player, by name or selector (@s, @p); suggests online players.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static EntityArgument m_91466_() { return new EntityArgument(); }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            String kind = reader.readUnquotedString();
            // Only bare @s and @p are accepted here; Minecraft also takes @r, which picks one
            // player, and options in brackets.
            if (kind.equals("s") || kind.equals("p")) return new EntitySelector("@" + kind);
            reader.setCursor(start);
            throw reader.error(kind.equals("a") || kind.equals("e") || kind.equals("r")
                    ? "Only one player is allowed, but the provided selector allows more than one"
                    : "Unknown selector type '@" + kind + "'");
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw reader.error("Invalid name or UUID");
        // A UUID is read as a name here and later matched only against player names, unlike
        // Minecraft, which looks UUIDs up.
        return new EntitySelector(name);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> names = new ArrayList<>(List.of("@s", "@p"));
        if (context.getSource() instanceof CommandSourceStack source && source.m_81377_() != null) {
            for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) names.add(p.m_36316_().getName());
        }
        return SharedSuggestionProvider.m_82970_(names, builder);
    }
}
