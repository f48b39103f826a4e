package com.zalletor.server;

import static com.zalletor.ScreenClicks.click;
import static org.junit.jupiter.api.Assertions.*;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.delivery.ClipDelivery;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.network.DeliveryPackets;
import com.zalletor.network.NetworkHandler;
import com.zalletor.network.SharePackets;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A share the local player receives from Bob (who has no client, so his client's packets are sent for him) and accepts in the Library. */
class ShareAcceptTest {
    @TempDir Path gameDir;

    /** Bob's client sends {@code message}: encoded by the mod's channel, it arrives on Bob's connection as a custom payload. */
    private static void fromBob(ServerPlayer bob, Object message) {
        Connection wire = new Connection(PacketFlow.CLIENTBOUND); // no peer: what is sent on it is kept
        NetworkHandler.INSTANCE.sendTo(message, wire, NetworkDirection.PLAY_TO_SERVER);
        // Exactly one packet: the message must fit in a single custom payload.
        assertEquals(1, wire.kept.size());
        // The kept packet is handled on Bob's side as if received from his client.
        bob.f_8906_.handlePacket(wire.kept.get(0));
    }

    @Test
    void bobOffersAClipAndTheLocalPlayerAcceptsItInTheLibrary() {
        AnimationClip jig = new AnimationClip("jig", "jig", 1.5f, 20f, true);
        jig.getTrack(BoneType.HEAD).addOrUpdateKeyframe(0.5f, new Transform(), null);
        // The hash is of the canonical bytes, the same bytes the chunks carry.
        byte[] bytes = ClipDelivery.canonicalBytes(jig);
        String hash = ClipDelivery.sha256(bytes);
        Path animations = gameDir.resolve("animations");

        try (Main.Game game = Main.start(gameDir)) {
            game.run("join Bob");
            ServerPlayer bob = game.server().m_6846_().m_11314_().stream()
                    .filter(p -> p.m_36316_().getName().equals("Bob")).findFirst().orElseThrow();

            // Bob's client uploads the clip as ClientDelivery does: an offer by hash, then its chunks once asked.
            fromBob(bob, new DeliveryPackets.Offer(hash, bytes.length));
            assertTrue(game.run("tick 1").contains("[Bob] <- zalletor:main Need[hash=" + hash + "]"));
            List<byte[]> chunks = ClipDelivery.split(bytes);
            // Every chunk carries its index and the total count.
            for (int i = 0; i < chunks.size(); i++) fromBob(bob, new DeliveryPackets.Chunk(hash, i, chunks.size(), chunks.get(i)));
            assertTrue(game.run("tick 1").contains("[Bob] <- zalletor:main Stored[hash=" + hash + "]"));

            // Then offers it to the local player, Dev.
            fromBob(bob, new SharePackets.Offer(game.mc.profile.getId(), hash, "jig", 1.5f, true));
            String offered = game.run("tick 3");
            assertTrue(offered.contains("[Bob] <- zalletor:main Outcome[to=Dev, clip=jig, outcome=WAITING, detail=]"), offered);
            // Nothing is written to the Library while the share waits.
            assertFalse(AnimationStorage.exists("jig", animations.toFile()));

            // The Library shows the request; Share requests, then Accept.
            game.run("key key.zalletor.open_editor");
            click(game, "Library");
            click(game, "Share requests");
            String panel = game.run("screen");
            // 1.5 is shown as 1.50 s, and a fresh share shows the full 20 minutes.
            assertTrue(panel.contains("\"jig\"  ·  1.50 s  ·  Loop  ·  expires in 20 min"), panel);
            String accepted = click(game, "Accept") + game.run("tick 3");
            assertTrue(accepted.contains("[Bob] <- zalletor:main Outcome[to=Dev, clip=jig, outcome=ACCEPTED, detail=]"), accepted);
            assertTrue(accepted.contains("[toast] \"jig\" is in your Library / Shared by Bob"), accepted);
            // With no request left, the Share requests entry is gone.
            assertFalse(game.run("screen").contains("Share requests"));
        }
        // Read after the game closes: the accepted clip stays on disk.
        AnimationClip kept = AnimationStorage.loadAnimation("jig", animations.toFile());
        assertNotNull(kept);
        // Compared by motion, since kept has been saved and loaded again.
        assertTrue(ClipDelivery.sameMotion(jig, kept));
    }
}
