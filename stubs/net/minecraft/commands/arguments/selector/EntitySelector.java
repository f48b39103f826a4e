// Stand-in for Minecraft's EntitySelector: a parsed player name or selector (@s the source's own
// player, @p the nearest player to the source), found among the server's players when the command runs.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    private final String text;

    public EntitySelector(String text) { this.text = text; }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        Entity self = source.m_81373_();
        if (text.equals("@s")) {
            if (self instanceof ServerPlayer p) return p;
            throw new CommandSyntaxException("No player was found");
        }
        ServerPlayer found = null;
        float best = Float.MAX_VALUE;
        for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) {
            if (text.equals("@p")) {
                // With no source entity every player ties here and the first wins; Minecraft
                // measures from the source's position.
                float d = self == null ? 0 : p.m_20270_(self);
                if (d < best) {
                    found = p;
                    best = d;
                }
            } else if (p.m_36316_().getName().equalsIgnoreCase(text)) {
                return p;
            }
        }
        if (found == null) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
