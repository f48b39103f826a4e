// Stand-in for Minecraft's CommandSourceStack: who runs a command (an entity or the server), with which
// permission level. Replies are kept in order as plain state and go to the source's player's chat (or,
// with no player, to standard output, as a server console shows them).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class CommandSourceStack {
    private final Entity entity;
    private final MinecraftServer server;
    private final int permissionLevel;
    private final String textName;
    /** Host-side: what the command said back, in order; failures start with "! ". */
    public final List<String> replies = new ArrayList<>();

    public CommandSourceStack(Entity entity, MinecraftServer server, int permissionLevel, String textName) {
        this.entity = entity;
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public Entity m_81373_() { return entity; }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public MinecraftServer m_81377_() { return server; }

    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /**
     * broadcastToAdmins is ignored here; Minecraft also tells other operators when it is true.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { reply(message.get(), false); }

    public void m_81352_(Component message) { reply(message, true); }

    private void reply(Component message, boolean failure) {
        replies.add((failure ? "! " : "") + message.getString());
        if (entity instanceof Player player) player.m_5661_(message, false);
        else System.out.println("[" + textName + "] " + message.getString());
    }
}
