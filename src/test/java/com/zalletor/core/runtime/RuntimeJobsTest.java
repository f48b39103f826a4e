package com.zalletor.core.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mojang.authlib.GameProfile;
import com.zalletor.client.ClientAnimationHandler;
import com.zalletor.client.baseline.LocalBaselines;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.TimelineEvent;
import com.zalletor.core.animation.TimelineEventType;
import com.zalletor.core.baseline.Role;
import com.zalletor.core.baseline.RoleRegistry;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;
import com.zalletor.core.runtime.events.AnimationEventListener;
import com.zalletor.core.runtime.events.DispatchedEvent;
import com.zalletor.core.runtime.events.GlobalRootMotionListener;
import com.zalletor.core.runtime.events.GraphStateListener;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.forge.ForgePaths;
import com.zalletor.network.GraphControlPacket;
import com.zalletor.network.PlayAdditivePacket;
import com.zalletor.network.PlayAnimationPacket;
import com.zalletor.network.StopAdditivePacket;
import com.zalletor.network.StopAnimationPacket;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** The live runtime on the client, in-process: the stand-in Minecraft on a temp game directory, the mod's own handlers. */
class RuntimeJobsTest {
    @TempDir Path dir;
    Minecraft mc;
    final AnimationRuntimeManager manager = AnimationRuntimeManager.getInstance();

    @BeforeEach
    void client() {
        FMLPaths.setGameDir(dir);
        mc = new Minecraft(dir.toFile());
        // As the client's set-up does: the transition table and the graphs in the animation directory.
        manager.setTransitionsFile(new File(ForgePaths.getAnimationDirectory(), "transitions.json"));
        manager.setGraphDirectory(new File(ForgePaths.getAnimationDirectory(), "graphs"));
    }

    private AnimationClip save(String name) {
        assertTrue(AnimationStorage.saveAnimation(new AnimationClip(name, name, 1f, 20f, true), ForgePaths.getAnimationDirectory()));
        return AnimationStorage.loadAnimation(name, ForgePaths.getAnimationDirectory());
    }

    /** A message from the server as the client gets it: its bytes decoded, its handler run, then the work it queued. */
    private static <P> void receive(P sent, BiConsumer<P, FriendlyByteBuf> encode, Function<FriendlyByteBuf, P> decode,
                                    BiConsumer<P, Supplier<NetworkEvent.Context>> handle) {
        FriendlyByteBuf bytes = new FriendlyByteBuf(Unpooled.buffer());
        encode.accept(sent, bytes);
        NetworkEvent.Context ctx = new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null);
        handle.accept(decode.apply(bytes), () -> ctx);
        ctx.runWork();
    }

    /** One client tick as the game runs it: queued tasks and the level (its entities move), then Forge's END tick event. */
    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            mc.tick();
            ClientAnimationHandler.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    @Test
    void playOverlayGraphAndStopPacketsActOnTheNamedPlayersController() {
        AnimationClip wave = save("wave"), nod = save("nod");
        UUID me = UUID.randomUUID();

        receive(new PlayAnimationPacket(me, wave, 1f, true, 0L), PlayAnimationPacket::encode, PlayAnimationPacket::decode, PlayAnimationPacket::handle);
        PlayerAnimationController c = manager.peekController(me);
        assertTrue(c.isPlaying());
        assertEquals("wave", c.getCurrentClip().getId());

        receive(new PlayAdditivePacket(me, "nod", nod, 0.5f, OverlayMask.UPPER, 1f, true, -1f),
                PlayAdditivePacket::encode, PlayAdditivePacket::decode, PlayAdditivePacket::handle);
        assertTrue(c.isAdditivePlaying("nod"));
        receive(new StopAdditivePacket(me, "", -1f), StopAdditivePacket::encode, StopAdditivePacket::decode, StopAdditivePacket::handle);
        assertFalse(c.isAdditivePlaying("nod"));

        receive(new StopAnimationPacket(me, AnimationLayer.BASE, -1f), StopAnimationPacket::encode, StopAnimationPacket::decode, StopAnimationPacket::handle);
        assertFalse(c.isPlaying());

        // Arc's own locomotion graph, then a forced state on it.
        receive(new GraphControlPacket(me, GraphControlPacket.Op.SET_GRAPH, AnimationLayer.BASE, "locomotion", 0f),
                GraphControlPacket::encode, GraphControlPacket::decode, GraphControlPacket::handle);
        assertEquals("idle", c.getState(AnimationLayer.BASE));
        receive(new GraphControlPacket(me, GraphControlPacket.Op.FORCE_STATE, AnimationLayer.BASE, "run", -1f),
                GraphControlPacket::encode, GraphControlPacket::decode, GraphControlPacket::handle);
        assertEquals("run", c.getState(AnimationLayer.BASE));
    }

    @Test
    void theLocomotionGraphWalksInThePlayersWalkClipOverTheBlendTheTransitionTableSets() throws Exception {
        save("calm");
        save("stride");
        Files.writeString(ForgePaths.getAnimationDirectory().toPath().resolve("transitions.json"),
                "{\"schema_version\":1,\"transitions\":[{\"from\":\"calm\",\"to\":\"stride\",\"ticks\":9}]}");
        List<Role> roles = RoleRegistry.all();
        boolean frozen = RoleRegistry.frozen();
        RoleRegistry.clearForTests();
        try (Reader arc = new InputStreamReader(getClass().getResourceAsStream("/assets/arc/roles/arc.json"), StandardCharsets.UTF_8)) {
            RoleRegistry.read(arc, "Arc").forEach(RoleRegistry::register); // Arc's own roles, as its common set-up registers them
            ClientLevel level = mc.f_91073_ = new ClientLevel(null);
            LocalPlayer me = mc.f_91074_ = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Dev"), null);
            level.m_104630_(1, me);
            me.m_6853_(true);
            assertNull(LocalBaselines.set("arc:idle", "calm"));
            assertNull(LocalBaselines.set("arc:walk", "stride"));

            tick(2);
            PlayerAnimationController c = manager.peekController(me.m_20148_());
            assertEquals("idle", c.getState(AnimationLayer.BASE));
            assertEquals("calm", c.getCurrentClip().getId());

            me.m_6453_(me.m_20185_() + 2, me.m_20186_(), me.m_20189_(), 0f, 0f, 10, false); // 0.2 blocks a tick
            tick(1);
            assertEquals("walk", c.getState(AnimationLayer.BASE));
            assertEquals("stride", c.getCurrentClip().getId());
            assertEquals(9.0, c.cameraBlendTicks(), 1e-9);
        } finally {
            RoleRegistry.clearForTests();
            roles.forEach(RoleRegistry::register);
            if (frozen) RoleRegistry.freeze();
        }
    }

    @Test
    void globalListenersHearEveryPlayersEventsAndRootMotionAndAStateListenerHearsTheGraph() {
        AnimationClip clip = new AnimationClip("stomp", "stomp", 1f, 20f, false);
        clip.addEvent(new TimelineEvent("thud", TimelineEventType.SOUND_TRIGGER, 0.1f, 0.1f, ""));
        Transform ahead = new Transform();
        ahead.position.set(0, 0, 1);
        clip.getTrack(BoneType.ROOT_MOTION).addOrUpdateKeyframe(0f, new Transform(), null);
        clip.getTrack(BoneType.ROOT_MOTION).addOrUpdateKeyframe(1f, ahead, null);
        UUID early = UUID.randomUUID(), late = UUID.randomUUID();
        manager.getController(early); // already there when the listeners come
        List<String> heard = new ArrayList<>();
        AnimationEventListener events = new AnimationEventListener() {
            @Override public void onEventStart(DispatchedEvent e, PlayerAnimationController c) { heard.add(e.getId() + (c == manager.peekController(early) ? " early" : " late")); }
            @Override public void onEventEnd(DispatchedEvent e, PlayerAnimationController c) { }
            @Override public void onEventCancelled(DispatchedEvent e, PlayerAnimationController c) { }
        };
        GlobalRootMotionListener motion = (id, c, intent) -> heard.add("moved " + id);
        manager.addGlobalEventListener(events);
        manager.addGlobalRootMotionListener(motion);
        try {
            manager.playAnimation(early, clip, 1f, false);
            manager.playAnimation(late, clip, 1f, false);
            for (int i = 0; i < 3; i++) manager.tick(0.05f);
            assertTrue(heard.containsAll(List.of("thud early", "thud late", "moved " + early, "moved " + late)), heard.toString());

            manager.removeGlobalEventListener(events);
            heard.clear();
            manager.playAnimation(late, clip, 1f, false);
            for (int i = 0; i < 3; i++) manager.tick(0.05f);
            assertFalse(heard.stream().anyMatch(h -> h.startsWith("thud")), heard.toString());
        } finally {
            manager.removeGlobalEventListener(events);
            manager.removeGlobalRootMotionListener(motion);
        }

        PlayerAnimationController c = manager.getController(late);
        c.addStateListener(new GraphStateListener() {
            @Override public void onStateEnter(PlayerAnimationController p, AnimationLayer layer, String state) { heard.add("enter " + state); }
            @Override public void onStateExit(PlayerAnimationController p, AnimationLayer layer, String state) { heard.add("exit " + state); }
        });
        heard.clear();
        c.setGraph(AnimationLayer.BASE, manager.graph("locomotion"));
        Locomotion.sense(c, 0.2, 0, 0, 0f, true, false, false);
        c.tick(0.05f);
        assertEquals(List.of("enter idle", "exit idle", "enter walk"), heard);
    }
}
