// Stand-in for Forge's ClientCommandHandler: the client's own command dispatcher, filled through
// RegisterClientCommandsEvent. The host builds it on joining a world and offers it each typed command
// first: one the client tree reads runs here (an argument's own error is reported here too); an
// unknown or incomplete command, or an unknown argument, goes on to the server.
package net.minecraftforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;

public class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> dispatcher;

    /** Host: (re)builds the client commands. */
    public static void init() {
        dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
    }

    public static CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** The source client commands run as: the local player. */
    public static CommandSourceStack source() {
        return new CommandSourceStack(Minecraft.m_91087_().f_91074_, null, 0, "client");
    }

    /** Host: runs a typed command here if it is a client command; false when it is for the server. */
    public static boolean runCommand(String command) {
        if (dispatcher == null) return false;
        String input = command.startsWith("/") ? command.substring(1) : command;
        CommandSourceStack source = source();
        ParseResults<CommandSourceStack> parse = dispatcher.parse(input, source);
        boolean whole = !parse.getReader().canRead() && parse.getContext().getCommand() != null;
        if (!whole && (parse.getError() == null || !parse.getReader().canRead())) return false;
        Commands.run(dispatcher, source, input);
        return true;
    }
}
