/*
 * Exercises the public Arc API the way another mod would, inside one JVM: some tests build a
 * MinecraftServer, ServerPlayer or Minecraft client directly on the temp directory, and one starts
 * the game to close set-up. Before each test the game directory points at that temp folder and the
 * role registry is cleared, so registration is open again and roles from earlier tests are gone.
 * Outgoing packets are captured by swapping ClipTransfers.outbox, and client camera state is read
 * through ArcCamera after ticking the runtime manager.
 */
package com.zalletor.api;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mojang.authlib.GameProfile;
import com.zalletor.client.camera.ArcCamera;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.TimelineEvent;
import com.zalletor.core.animation.TimelineEventType;
import com.zalletor.core.baseline.Role;
import com.zalletor.core.baseline.RoleRegistry;
import com.zalletor.core.camera.CameraKey;
import com.zalletor.core.camera.CameraPose;
import com.zalletor.core.camera.CameraTrack;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.network.BaselinePackets;
import com.zalletor.network.RolePlayPacket;
import com.zalletor.server.BaselineServer;
import com.zalletor.server.ClipTransfers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

/** What another mod calls of Arc, in-process: the game started with the mod in it, or a stand-in server or client on a temp game directory. */
class ApiTest {
    @TempDir Path dir;

    @BeforeEach
    void openSetUp() {
        FMLPaths.setGameDir(dir);
        RoleRegistry.clearForTests(); // the started game below closes set-up in this JVM
    }

    private ServerPlayer player(MinecraftServer server, String name) {
        // Each call makes a player with a fresh random UUID, so two calls with one name still give
        // two distinct players.
        return new ServerPlayer(server, server.m_129783_(), new GameProfile(UUID.randomUUID(), name));
    }

    @Test
    void aBaselineListenerHearsThePlayerOnceTheirNewAssignmentHolds() {
        MinecraftServer server = new MinecraftServer(dir.resolve("saves/world"));
        ServerPlayer ann = player(server, "Ann");
        // ensureStored returns the hash under which the server keeps the clip; baseline entries
        // name that hash, and assignedClip reports it.
        String hash = ClipTransfers.get(server).ensureStored(new AnimationClip("calm", "calm", 1f, 20f, true));
        ResourceLocation idle = new ResourceLocation("arc", "idle");
        List<String> heard = new ArrayList<>();
        // The listener reads the assignment at the moment it is called and compares players by
        // identity. A hash in heard therefore proves that the new clip was already assigned when
        // listeners ran, and changes for any other player are ignored.
        ArcApi.onBaselineChanged(p -> {
            if (p == ann) heard.add(ArcApi.assignedClip(p, idle).orElse("none"));
        });

        BaselineServer.get(server).onSet(ann, new BaselinePackets.Assign(Map.of("arc:idle", new BaselinePackets.Entry(hash, 1f))));
        // One accepted assignment gives exactly one notification.
        assertEquals(List.of(hash), heard);
        // A map naming a clip the server lacks changes nothing: Ann keeps her idle.
        BaselineServer.get(server).onSet(ann, new BaselinePackets.Assign(Map.of("arc:walk", new BaselinePackets.Entry("0".repeat(64), 1f))));
        // Still a single entry: the refused map fires no notification at all.
        assertEquals(List.of(hash), heard);
        assertEquals(hash, ArcApi.assignedClip(ann, idle).orElse("none"));
    }

    @Test
    void anotherModsRoleRegistersDuringSetUpAndIsRefusedOnceSetUpIsClosed() {
        // The listener is on the mod event bus, so both registrations run during common set-up
        // inside the started game, the window in which ArcRoles.register accepts them.
        FMLJavaModLoadingContext.get().getModEventBus().addListener((FMLCommonSetupEvent e) -> {
            ArcRoles.register(new RoleSpec("minecraft", "wave").name(Component.m_237115_("emote.wave")).kind(RoleKind.LOOP).order(2));
            ArcRoles.register(new RoleSpec("othermod", "bow").name(Component.m_237113_("Bow")));
        });
        Main.start(dir).close(); // loading completes as the game starts
        // Without a group of its own, a role is grouped under its mod's display name, or its namespace when no mod has it.
        assertEquals(new Role("minecraft:wave", "emote.wave", "Minecraft", com.zalletor.core.baseline.RoleKind.LOOP, 2, false, 0f, "vanilla"),
                RoleRegistry.get("minecraft:wave"));
        // No kind or order given: the role defaults to ONCE and order 0, and its group falls back
        // to the namespace.
        assertEquals(new Role("othermod:bow", "Bow", "othermod", com.zalletor.core.baseline.RoleKind.ONCE, 0, false, 0f, "vanilla"),
                RoleRegistry.get("othermod:bow"));
        // After set-up has closed, register throws IllegalStateException, and the registry keeps
        // nothing of the refused spec.
        assertThrows(IllegalStateException.class,
                () -> ArcRoles.register(new RoleSpec("othermod", "late").name(Component.m_237113_("Late"))));
        assertNull(RoleRegistry.get("othermod:late"));
    }

    @Test
    void rolePlayOptionsSetTheLayerLoopBlendAndStartOfWhatThePlayerIsSent() {
        // Registration is open here because openSetUp cleared the registry and this test starts no
        // game.
        ArcRoles.register(new RoleSpec("othermod", "stance").name(Component.m_237113_("Stance")).kind(RoleKind.LOOP));
        MinecraftServer server = new MinecraftServer(dir.resolve("saves/world"));
        ServerPlayer ann = player(server, "Ann");
        List<Object> sent = new ArrayList<>();
        // The previous outbox is kept and put back in finally, so a failing playRole cannot leave
        // later tests sending into this list.
        ClipTransfers.Outbox before = ClipTransfers.outbox;
        ClipTransfers.outbox = (p, packet) -> sent.add(packet);
        try {
            ArcApi.playRole(ann, new ResourceLocation("othermod", "stance"),
                    RolePlayOptions.DEFAULT.layer(RolePlayOptions.Layer.UPPER).loop(false).blendSeconds(0.5f).startTick(4));
        } finally {
            ClipTransfers.outbox = before;
        }
        // No clip of her own for it: the fallback, on the upper body, once though the role loops, from tick 4.
        assertEquals(List.of(new RolePlayPacket(ann.m_20148_(), "othermod:stance", "", true, 1f, false, 0.5f, 4)), sent);
        // Options are checked as they are built: a speed of 0 and a negative start tick each throw
        // before anything is sent.
        assertThrows(IllegalArgumentException.class, () -> RolePlayOptions.DEFAULT.speed(0f));
        assertThrows(IllegalArgumentException.class, () -> RolePlayOptions.DEFAULT.startTick(-1));
    }

    @Test
    void arcCameraPlacesAClipsCameraAtThePlayerAndShakesOnItsShakeEvent() {
        // A bare client with a level and a local player is enough for ArcCamera; no game is
        // started.
        Minecraft mc = new Minecraft(dir.toFile());
        ClientLevel level = mc.f_91073_ = new ClientLevel(null);
        LocalPlayer me = mc.f_91074_ = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Dev"), null);
        level.m_104630_(1, me);
        me.m_6034_(10, 64, -5);
        me.m_5618_(90f); // facing -x
        me.m_8119_(); // settled there: last tick's place and yaw are these too
        UUID id = me.m_20148_();

        AnimationClip shot = new AnimationClip("shot", "shot", 1f, 20f, true);
        CameraTrack track = new CameraTrack(CameraTrack.Space.ACTOR);
        track.put(new CameraKey(0f, CameraPose.of(0, 2, -3, 0, 0, 0, 70f))); // 3 blocks behind, 2 up
        shot.setCameraTrack(track);
        shot.addEvent(new TimelineEvent("quake", TimelineEventType.CAMERA_SHAKE, 0f, 0f, ""));
        // Before anything plays, sample is empty and shake is a zero vector of three floats.
        assertEquals(Optional.empty(), ArcCamera.sample(id));
        assertArrayEquals(new float[3], ArcCamera.shake(id));

        // The clip is played under the player's UUID, the same key ArcCamera is asked about.
        AnimationRuntimeManager.getInstance().playAnimation(id, shot, 1f, true);
        // Two 0.05-second ticks advance playback from the start, where the camera key and the
        // shake event both sit at time 0.
        AnimationRuntimeManager.getInstance().tick(0.05f);
        AnimationRuntimeManager.getInstance().tick(0.05f);
        CameraPose pose = ArcCamera.sample(id).orElseThrow();
        // Actor space turns the offset with the player. Facing -x, 3 blocks behind becomes +3 on
        // x, so 10 + 3 = 13; 2 up gives 64 + 2 = 66; z stays at -5.
        assertEquals(13, pose.x(), 1e-6);
        assertEquals(66, pose.y(), 1e-6);
        assertEquals(-5, pose.z(), 1e-6);
        assertEquals(70f, pose.fov());
        float[] shake = ArcCamera.shake(id);
        // Any non-zero axis passes, since the test does not fix the shake's direction.
        assertTrue(shake[0] != 0 || shake[1] != 0 || shake[2] != 0);
    }
}
