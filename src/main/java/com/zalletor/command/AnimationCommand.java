/*
 * Builds the command trees for /arc, /animation and an /animation_editor alias, turning each
 * command into a network packet or a server-side share action. Every clip name goes through
 * serverClip, which reads a hash-addressed clip from the server's transfer store or loads a named
 * clip from the animation directory and stores it. The short playAnimation overloads fill in
 * defaults (speed 1.0, no loop, blend -1, BASE layer) and funnel into the six-argument form. The
 * graph, param, trigger and state commands share sendGraph, which builds the GraphControlPacket
 * and the chat reply. Overlay and stop commands send their own packets the same way.
 */
package com.zalletor.command;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.delivery.ClipDelivery;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.core.serialization.ContentPackClips;
import com.zalletor.forge.ForgePaths;
import com.zalletor.network.NetworkHandler;
import com.zalletor.network.OpenEditorPacket;
import com.zalletor.network.PlayAnimationPacket;
import com.zalletor.network.StopAnimationPacket;
import com.zalletor.server.ClipTransfers;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Comprehensive animation command system
 * Usage:
 *   /animation editor - Open editor
 *   /animation play <name> - Play animation
 *   /animation stop - Stop current animation
 *   /animation list - List all saved animations
 *   /arc give <player> <clip> - Give animation to player
 */
public class AnimationCommand {

    /**
     * Rebuilt on every completion request, so newly saved files and pack ids appear without
     * re-registering. The ArrayList copy means adding pack ids never changes the list
     * AnimationStorage returned.
     */
    private static final SuggestionProvider<CommandSourceStack> ANIMATION_SUGGESTIONS =
        (context, builder) -> {
            // Disk clips by their plain name; content-pack clips by their quoted
            // dotted id, because that's what plays them.
            List<String> anims = new java.util.ArrayList<>(
                AnimationStorage.listSavedAnimations(ForgePaths.getAnimationDirectory()));
            // Pack ids are appended after disk names, so completions list disk clips first.
            for (String id : ContentPackClips.ids()) anims.add('"' + id + '"');
            return SharedSuggestionProvider.m_82970_(anims, builder);
        };

    /**
     * Registers three roots on the given dispatcher. Only /arc carries a requires clause, which
     * passes 2 to the source; /animation and /animation_editor add no gate here. Under play, the
     * optional arguments nest as name, speed, loop, blend, and "upper" may close any of those
     * forms except the speed-only one. Under overlay, they nest as weight, mask, loop. Brigadier
     * therefore accepts only prefixes of those chains, for example "play walk 2 true 0.5 upper"
     * but not "play walk upper 2". Numeric arguments are range-checked by the parser before any
     * handler runs.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Register /arc command
        dispatcher.register(Commands.m_82127_("arc")
            .requires(source -> source.m_6761_(2))

            .then(Commands.m_82127_("give")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("clip", StringArgumentType.string())
                        .executes(ctx -> give(ctx.getSource(),
                            EntityArgument.m_91474_(ctx, "player"),
                            StringArgumentType.getString(ctx, "clip"))))))

            .then(Commands.m_82127_("share")
                .then(Commands.m_82127_("expire")
                    .executes(ctx -> {
                        // expireAllNow reports how many share requests it ended, and that count is
                        // both printed and returned as the command result, so ending none gives 0.
                        int n = com.zalletor.server.ShareServer.get(
                            ctx.getSource().m_81377_()).expireAllNow();
                        // The plural follows n: 1 prints "request", while 0 or 2 print "requests".
                        ctx.getSource()
                            .m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                                "\u00A7aEnded " + n + " share request"
                                + (n == 1 ? "" : "s")
                                + ", as if 20 minutes had passed."), true);
                        return n;
                    })))
        );

        // Register /animation command
        dispatcher.register(Commands.m_82127_("animation")
            .then(Commands.m_82127_("editor")
                .executes(ctx -> {
                    // Returns 1 as soon as the packet is handed to NetworkHandler; nothing here
                    // waits for the client.
                    ServerPlayer player = ctx.getSource().m_81375_();
                    NetworkHandler.sendToPlayer(new OpenEditorPacket(), player);
                    return 1;
                }))

            .then(Commands.m_82127_("play")
                .then(Commands.m_82129_("name", StringArgumentType.string())
                    .suggests(ANIMATION_SUGGESTIONS)
                    .executes(ctx -> playAnimation(
                        ctx.getSource(),
                        StringArgumentType.getString(ctx, "name"),
                        1.0f,
                        false
                    ))
                    // /animation play <name> upper — play on the upper body only.
                    .then(Commands.m_82127_("upper")
                        .executes(ctx -> playAnimation(
                            ctx.getSource(),
                            StringArgumentType.getString(ctx, "name"),
                            1.0f,
                            false,
                            -1.0f,
                            com.zalletor.core.runtime.AnimationLayer.UPPER))) 
                    .then(Commands.m_82129_("speed", FloatArgumentType.floatArg(0.1f, 10.0f))
                        .executes(ctx -> playAnimation(
                            ctx.getSource(),
                            StringArgumentType.getString(ctx, "name"),
                            FloatArgumentType.getFloat(ctx, "speed"),
                            false
                        ))
                        .then(Commands.m_82129_("loop", BoolArgumentType.bool())
                            .executes(ctx -> playAnimation(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "name"),
                                FloatArgumentType.getFloat(ctx, "speed"),
                                BoolArgumentType.getBool(ctx, "loop")
                            ))
                            .then(Commands.m_82127_("upper")
                                .executes(ctx -> playAnimation(
                                    ctx.getSource(),
                                    StringArgumentType.getString(ctx, "name"),
                                    FloatArgumentType.getFloat(ctx, "speed"),
                                    BoolArgumentType.getBool(ctx, "loop"),
                                    -1.0f,
                                    com.zalletor.core.runtime.AnimationLayer.UPPER)))
                            // Also allow /animation play <name> <speed> <loop> <blend>.
                            .then(Commands.m_82129_("blend", FloatArgumentType.floatArg(0.0f, 5.0f))
                                .executes(ctx -> playAnimation(
                                    ctx.getSource(),
                                    StringArgumentType.getString(ctx, "name"),
                                    FloatArgumentType.getFloat(ctx, "speed"),
                                    BoolArgumentType.getBool(ctx, "loop"),
                                    FloatArgumentType.getFloat(ctx, "blend")))
                                .then(Commands.m_82127_("upper")
                                    .executes(ctx -> playAnimation(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "name"),
                                        FloatArgumentType.getFloat(ctx, "speed"),
                                        BoolArgumentType.getBool(ctx, "loop"),
                                        FloatArgumentType.getFloat(ctx, "blend"),
                                        com.zalletor.core.runtime.AnimationLayer.UPPER)))
                            )
                        )
                    )
                )
            )

            .then(Commands.m_82127_("stop")
                .executes(ctx -> stopAnimation(ctx.getSource(),
                    com.zalletor.core.runtime.AnimationLayer.BASE))
                // /animation stop upper — stop the upper-body animation on its own.
                .then(Commands.m_82127_("upper")
                    .executes(ctx -> stopAnimation(ctx.getSource(),
                        com.zalletor.core.runtime.AnimationLayer.UPPER)))
            )

            // /animation overlay <name> [weight] [mask] [loop] — layered overlay.
            .then(Commands.m_82127_("overlay")
                .then(Commands.m_82129_("name", StringArgumentType.string())
                    .suggests(ANIMATION_SUGGESTIONS)
                    .executes(c -> playOverlay(c.getSource(),
                        StringArgumentType.getString(c, "name"), 1.0f, "whole", false))
                    .then(Commands.m_82129_("weight", FloatArgumentType.floatArg(0.0f, 1.0f))
                        .executes(c -> playOverlay(c.getSource(),
                            StringArgumentType.getString(c, "name"),
                            FloatArgumentType.getFloat(c, "weight"), "whole", false))
                        .then(Commands.m_82129_("mask", StringArgumentType.word())
                            .suggests((ctx, b) -> SharedSuggestionProvider.m_82967_(
                                new String[]{"whole", "upper", "lower"}, b))
                            .executes(c -> playOverlay(c.getSource(),
                                StringArgumentType.getString(c, "name"),
                                FloatArgumentType.getFloat(c, "weight"),
                                StringArgumentType.getString(c, "mask"), false))
                            .then(Commands.m_82129_("loop", BoolArgumentType.bool())
                                .executes(c -> playOverlay(c.getSource(),
                                    StringArgumentType.getString(c, "name"),
                                    FloatArgumentType.getFloat(c, "weight"),
                                    StringArgumentType.getString(c, "mask"),
                                    BoolArgumentType.getBool(c, "loop"))))))))
            .then(Commands.m_82127_("overlay_stop")
                .executes(c -> stopOverlay(c.getSource(), ""))
                .then(Commands.m_82129_("name", StringArgumentType.string())
                    .executes(c -> stopOverlay(c.getSource(),
                        StringArgumentType.getString(c, "name")))))

            // Animation-graph player.
            .then(Commands.m_82127_("graph")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                    .suggests((ctx, b) -> {
                        // "none" clears it.
                        java.util.List<String> ids =
                            new java.util.ArrayList<>(com.zalletor.core.runtime.
                                AnimationRuntimeManager.getInstance().graphIds());
                        // "none" is appended after the loaded ids because graphCommand treats it
                        // as clearing the layer, so it is offered even when no graph has loaded.
                        ids.add("none");
                        return SharedSuggestionProvider.m_82970_(ids, b);
                    })
                    .executes(c -> graphCommand(c.getSource(),
                        StringArgumentType.getString(c, "id"),
                        com.zalletor.core.runtime.AnimationLayer.BASE))
                    .then(Commands.m_82127_("upper")
                        .executes(c -> graphCommand(c.getSource(),
                            StringArgumentType.getString(c, "id"),
                            com.zalletor.core.runtime.AnimationLayer.UPPER)))))
            .then(Commands.m_82127_("param")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .then(Commands.m_82129_("value", StringArgumentType.word())
                        .executes(c -> paramCommand(c.getSource(),
                            StringArgumentType.getString(c, "name"),
                            StringArgumentType.getString(c, "value"))))))
            .then(Commands.m_82127_("trigger")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .executes(c -> sendGraph(c.getSource(),
                        com.zalletor.network.GraphControlPacket.Op.FIRE_TRIGGER,
                        com.zalletor.core.runtime.AnimationLayer.BASE,
                        StringArgumentType.getString(c, "name"), 0f, "Fired"))))
            .then(Commands.m_82127_("state")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .executes(c -> sendGraph(c.getSource(),
                        com.zalletor.network.GraphControlPacket.Op.FORCE_STATE,
                        com.zalletor.core.runtime.AnimationLayer.BASE,
                        StringArgumentType.getString(c, "name"), -1f, "Forced state"))
                    .then(Commands.m_82127_("upper")
                        .executes(c -> sendGraph(c.getSource(),
                            com.zalletor.network.GraphControlPacket.Op.FORCE_STATE,
                            com.zalletor.core.runtime.AnimationLayer.UPPER,
                            StringArgumentType.getString(c, "name"), -1f,
                            "Forced upper state")))))

            .then(Commands.m_82127_("list")
                .executes(ctx -> {
                    // Uses the same two sources as ANIMATION_SUGGESTIONS, but pack ids are listed
                    // without the quotes the suggestions add.
                    java.util.List<String> list = new java.util.ArrayList<>(
                        AnimationStorage.listSavedAnimations(ForgePaths.getAnimationDirectory()));
                    list.addAll(ContentPackClips.ids());
                    // Empty only when the animation directory and the content packs both yield
                    // nothing.
                    if (list.isEmpty()) {
                        ctx.getSource().m_288197_(() ->
                            Component.m_237113_("\u00A77No animations saved in .minecraft/animations/."), false);
                    } else {
                        ctx.getSource().m_288197_(() ->
                            Component.m_237113_("\u00A76Saved Animations (" + list.size() + "): \u00A7f" + String.join(", ", list)), false);
                    }
                    // Returns 1 whether or not anything was found.
                    return 1;
                }))
        );

        // Register /animation_editor command (alias)
        dispatcher.register(Commands.m_82127_("animation_editor")
            .executes(ctx -> {
                // Same action as /animation editor, reached by a single word.
                ServerPlayer player = ctx.getSource().m_81375_();
                NetworkHandler.sendToPlayer(new OpenEditorPacket(), player);
                return 1;
            }));
    }

    /**
     * Leaves blend at -1, the same value the upper-only branches pass explicitly.
     */
    private static int playAnimation(CommandSourceStack source, String name, float speed, boolean loop) {
        return playAnimation(source, name, speed, loop, -1f);
    }

    /**
     * Fills in BASE, so every play branch without "upper" ends on the base layer.
     */
    private static int playAnimation(CommandSourceStack source, String name, float speed, boolean loop, float blendSeconds) {
        return playAnimation(source, name, speed, loop, blendSeconds,
            com.zalletor.core.runtime.AnimationLayer.BASE);
    }

    /**
     * Resolves a command's clip name, or returns null when nothing matches. A name of the form
     * "hash:<key>" reads raw bytes from the transfer store and yields a clip only if
     * ClipDelivery.check accepts them for that key. Any other name loads from the animation
     * directory. For example, "hash:ab12" reads store key "ab12", while "walk" loads walk from
     * disk.
     */
    static AnimationClip serverClip(net.minecraft.server.MinecraftServer server, String name) {
        ClipTransfers transfers =
            com.zalletor.server.ClipTransfers.get(server);
        // "hash:<hash>" names a clip already held in the transfer store.
        if (name.startsWith("hash:")) {
            // Drops the five characters of "hash:" so only the key remains; a bare "hash:" gives
            // an empty key.
            String hash = name.substring(5);
            byte[] bytes = transfers.store().read(hash);
            // A missing store entry looks the same to callers as a missing file: they report
            // "Animation not found".
            if (bytes == null) return null;
            // The expected key is passed to the check, so bytes become a clip only when
            // ClipDelivery accepts them against it. The third argument is passed through
            // unchanged.
            ClipDelivery.Checked c = ClipDelivery.check(bytes, hash, 4202496);
            return c.ok() ? c.clip() : null;
        }
        AnimationClip clip = AnimationStorage.loadAnimation(name, ForgePaths.getAnimationDirectory());
        // Only disk loads are written to the store here; hash-form clips were read from it.
        if (clip != null) transfers.ensureStored(clip);
        return clip;
    }

    /**
     * Resolves the clip the same way play does, then gives it through ShareServer under its store
     * hash with a display name. Returns 1, or 0 with an error when the name resolves to nothing.
     */
    private static int give(CommandSourceStack source, ServerPlayer to, String name) {
        AnimationClip clip = serverClip(source.m_81377_(), name);
        if (clip == null) {
            source.m_81352_(Component.m_237113_("\u00A7cAnimation not found: " + name));
            return 0;
        }
        // ensureStored supplies the hash that keys the share, for both name forms.
        String hash = com.zalletor.server.ClipTransfers.get(source.m_81377_()).ensureStored(clip);
        // Prefers the clip's name; a null or blank name such as "  " falls back to its id.
        String display = clip.getName() != null && !clip.getName().isBlank()
            ? clip.getName() : clip.getId();
        com.zalletor.server.ShareServer.get(source.m_81377_()).give(to, hash, display);
        source.m_288197_(() -> Component.m_237113_("\u00A7aGave '\u00A7e"
            + display + "\u00A7a' to " + to.m_36316_().getName()), true);
        return 1;
    }

    /** Play a layered overlay — each name holds its own slot. */
    private static int playOverlay(CommandSourceStack source, String name, float weight,
                                   String maskName, boolean loop) {
        // The mask is validated before the clip is resolved, so a bad mask never causes a disk
        // read or a store write.
        try {
            ServerPlayer player = source.m_81375_();
            com.zalletor.core.runtime.OverlayMask mask =
                com.zalletor.core.runtime.OverlayMask.named(maskName);
            // OverlayMask.named answers null for any name it does not recognise. Completion offers
            // whole, upper and lower, but the word argument accepts any text.
            if (mask == null) {
                source.m_81352_(Component.m_237113_("\u00A7cMask must be whole, upper or lower, not " + maskName));
                return 0;
            }
            AnimationClip clip = serverClip(source.m_81377_(), name);
            if (clip == null) {
                source.m_81352_(Component.m_237113_("\u00A7cAnimation not found: " + name
                    + ". Use /animation list to view saved animations."));
                return 0;
            }
            // The overlay's name goes into the packet as well as the clip, and the same string is
            // what overlay_stop sends as its slot.
            NetworkHandler.sendToTrackingAndSelf(
                new com.zalletor.network.PlayAdditivePacket(player.m_20148_(),
                    name, clip, weight, mask, 1f, loop, -1f), player);
            // %.2f prints weight to two places, so 0.5 shows as 0.50. The loop suffix appears only
            // when looping.
            source.m_288197_(() -> Component.m_237113_(String.format(
                "\u00A7aOverlaying '\u00A7e%s\u00A7a' (weight \u00A7e%.2f\u00A7a, %s%s)",
                name, weight, mask.name, loop ? ", looping" : "")), false);
            return 1;
        } catch (Exception e) {
            // Any exception in the block, including one from resolving the clip or sending,
            // becomes a chat error and a 0 result instead of propagating to Brigadier.
            source.m_81352_(Component.m_237113_("\u00A7cError: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Point a layer at a graph. "none" clears the layer.
     * <p>An id with no loaded graph is refused here with an error.</p>
     */
    private static int graphCommand(CommandSourceStack source, String id,
                                    com.zalletor.core.runtime.AnimationLayer layer)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Ids are compared exactly, so only lowercase "none" skips the lookup; "None" is checked
        // as a graph id.
        if (!id.equals("none") && com.zalletor.core.runtime.AnimationRuntimeManager
                .getInstance().graph(id) == null) {
            source.m_81352_(Component.m_237113_(
                "\u00A7cNo graph " + id + " that loads. Graphs live in animations/graphs/;"
                + " the game log says why one was refused."));
            return 0;
        }
        // "none" is sent as an empty name, which also makes sendGraph leave the name out of the
        // reply. For example, "none upper" replies "Left the graph (upper body)".
        return sendGraph(source, com.zalletor.network.GraphControlPacket.Op.SET_GRAPH,
            layer, id.equals("none") ? "" : id, 0f, id.equals("none") ? "Left the graph" : "Running graph");
    }

    /** Set a named parameter on the graph. */
    private static int paramCommand(CommandSourceStack source, String name, String value)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // "true"/"false" are sent as 1/0; anything else must parse as a number.
        if (value.equals("true") || value.equals("false")) {
            // The match is exact, so "True" is not treated as a boolean and falls through to
            // Float.parseFloat, which rejects it.
            return sendGraph(source, com.zalletor.network.GraphControlPacket.Op.SET_BOOL,
                com.zalletor.core.runtime.AnimationLayer.BASE, name, value.equals("true") ? 1f : 0f,
                "Set " + value + " on");
        }
        try {
            // Float.parseFloat also accepts forms such as "1e3", "NaN" and "Infinity", and all of
            // these are sent as given.
            float v = Float.parseFloat(value);
            // The reply prints the parsed float, so "2" is echoed as "Set 2.0 on".
            return sendGraph(source, com.zalletor.network.GraphControlPacket.Op.SET_FLOAT,
                com.zalletor.core.runtime.AnimationLayer.BASE, name, v, "Set " + v + " on");
        } catch (NumberFormatException e) {
            // Only parse failures reach here; the number gets no range check.
            source.m_81352_(Component.m_237113_(
                "\u00A7cA parameter's value is a number, true or false, not " + value));
            return 0;
        }
    }

    /** Sends a graph control to the player and everyone tracking them. */
    private static int sendGraph(CommandSourceStack source,
                                 com.zalletor.network.GraphControlPacket.Op op,
                                 com.zalletor.core.runtime.AnimationLayer layer, String name,
                                 float value, String said) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Unlike the play and overlay paths, nothing here is caught, so an exception from the
        // source propagates to Brigadier as declared. Every caller gets 1 once the packet is sent.
        ServerPlayer player = source.m_81375_();
        NetworkHandler.sendToTrackingAndSelf(new com.zalletor.network.GraphControlPacket(
            player.m_20148_(), op, layer, name, value), player);
        // The reply is built from three parts: the given text, then the name if it is non-empty,
        // then an upper-body note for UPPER. For example, "Fired" with name "jump" on BASE gives
        // "Fired jump".
        source.m_288197_(() -> Component.m_237113_("\u00A7a" + said
            + (name.isEmpty() ? "" : " \u00A7e" + name)
            + (layer == com.zalletor.core.runtime.AnimationLayer.UPPER
                ? "\u00A7a (upper body)" : "")), false);
        return 1;
    }

    /**
     * An empty slot is what bare overlay_stop passes, and the reply uses the same emptiness check
     * to say every overlay stopped.
     */
    private static int stopOverlay(CommandSourceStack source, String slot)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // The -1f in the last position matches the value stopAnimation passes in its packet.
        NetworkHandler.sendToTrackingAndSelf(
            new com.zalletor.network.StopAdditivePacket(player.m_20148_(), slot, -1f), player);
        source.m_288197_(() -> Component.m_237113_(slot.isEmpty()
            ? "\u00A7aStopped every overlay."
            : "\u00A7aStopped overlay " + slot + "."), false);
        return 1;
    }

    /**
     * The layer picks which playback stops: BASE from bare stop, UPPER from "stop upper". No clip
     * lookup happens, and exceptions from the source propagate to Brigadier rather than being
     * caught.
     */
    private static int stopAnimation(CommandSourceStack source,
                                     com.zalletor.core.runtime.AnimationLayer layer)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        NetworkHandler.sendToTrackingAndSelf(
            new StopAnimationPacket(player.m_20148_(), layer, -1f), player);
        source.m_288197_(() -> Component.m_237113_(layer == com.zalletor.core.runtime.AnimationLayer.UPPER
            ? "\u00A7aStopped the upper-body animation." : "\u00A7aStopped animation playback."), false);
        return 1;
    }

    /**
     * Every play branch ends here. The clip is resolved on the server, then the packet carries the
     * clip object with speed, loop, blend, layer and a value taken from the player's level.
     */
    private static int playAnimation(CommandSourceStack source, String name, float speed,
                                     boolean loop, float blendSeconds,
                                     com.zalletor.core.runtime.AnimationLayer layer) {
        try {
            ServerPlayer player = source.m_81375_();
            AnimationClip clip = serverClip(source.m_81377_(), name);
            if (clip == null) {
                source.m_81352_(Component.m_237113_(
                    "\u00A7cAnimation not found: " + name + ". Use /animation list to view saved animations."));
                return 0;
            }
            // The clip must resolve first, so an unknown name sends nothing.
            NetworkHandler.sendToTrackingAndSelf(
                new PlayAnimationPacket(player.m_20148_(), clip, speed, loop,
                    player.m_9236_().m_46467_(), blendSeconds, layer),
                player
            );
            // %.1f rounds speed to one place, so 2.25 shows as "2.3x". Loop prints as true or
            // false, and the upper-body note appears only for UPPER.
            source.m_288197_(() -> Component.m_237113_(String.format(
                "\u00A7aPlaying animation '\u00A7e%s\u00A7a' (Speed: \u00A7e%.1fx\u00A7a, Loop: \u00A7e%s\u00A7a%s)",
                name, speed, loop,
                layer == com.zalletor.core.runtime.AnimationLayer.UPPER ? ", \u00A7eupper body\u00A7a" : ""
            )), false);
            return 1;
        } catch (Exception e) {
            // Exceptions from resolving the clip or sending are shown in chat and give 0.
            source.m_81352_(Component.m_237113_("\u00A7cError: " + e.getMessage()));
            return 0;
        }
    }
}
