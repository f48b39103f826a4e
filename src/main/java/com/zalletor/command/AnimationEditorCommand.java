/*
 * Registers a standalone /animation_editor root. It sends an OpenEditorPacket only when the
 * source's m_81373_() value is a ServerPlayer, and otherwise replies with a player-only error.
 */
package com.zalletor.command;

import com.zalletor.network.NetworkHandler;
import com.zalletor.network.OpenEditorPacket;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Commands for the animation editor
 */
public class AnimationEditorCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.m_82127_("animation_editor")
                .executes(AnimationEditorCommand::execute)
        );
    }

    /**
     * Returns 1 after sending, or 0 for any other source. Both replies use translation keys rather
     * than literal text.
     */
    private static int execute(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (source.m_81373_() instanceof ServerPlayer player) {
            NetworkHandler.sendToPlayer(new OpenEditorPacket(), player);
            source.m_288197_(() -> Component.m_237115_("command.zalletor.opened"), false);
            return 1;
        } else {
            source.m_81352_(Component.m_237115_("command.zalletor.player_only"));
            return 0;
        }
    }
}
