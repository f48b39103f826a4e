// Stand-in for Minecraft's TestCommand: "/test runall" (permission 2) runs every registered game test holder
// through GameTestRunner on the server's overworld, and tells the source each failure and the count.
package net.minecraft.gametest.framework;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class TestCommand {
    /** Host: adds /test to the server's commands, for these @GameTestHolder classes. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, List<Class<?>> holders) {
        dispatcher.register(Commands.m_82127_("test").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("runall").executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    // Tests run at once on the command's thread here; Minecraft's runall places
                    // them and reports as they finish.
                    List<GameTestRunner.Result> results =
                            GameTestRunner.runAll(source.m_81377_().m_129783_(), holders.toArray(Class<?>[]::new));
                    long failed = results.stream().filter(r -> !r.passed()).count();
                    for (GameTestRunner.Result r : results) {
                        if (!r.passed()) source.m_81352_(Component.m_237113_("FAIL " + r.name() + ": " + r.error()));
                    }
                    if (failed == 0) source.m_288197_(() -> Component.m_237113_("All " + results.size() + " game tests passed"), false);
                    else source.m_81352_(Component.m_237113_(failed + " of " + results.size() + " game tests failed"));
                    return (int) (results.size() - failed);
                })));
    }
}
