package com.zalletor.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import com.zalletor.client.ZalleTorClient;
import com.zalletor.client.flash.EditorCamera;
import com.zalletor.client.flash.FlashReplay;
import com.zalletor.client.flash.FlashScene;
import com.zalletor.client.flash.ScenePanel;
import com.zalletor.client.flash.WorldView;
import com.zalletor.client.model.ArticulatedPlayerModel;
import com.zalletor.core.camera.CameraKey;
import com.zalletor.core.camera.CameraPose;
import com.zalletor.core.flash.FlashFile;
import com.zalletor.core.flash.FlashHeader;
import com.zalletor.core.flash.OrbitView;
import com.zalletor.core.flash.SceneFile;
import com.zalletor.core.flash.ScenePath;
import com.zalletor.core.flash.SelfState;
import com.zalletor.forge.ForgePaths;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLPaths;

/** The Scene page on a replay of a recording written here: its camera and path edits, undo and save. */
class ScenePageTest {
    @TempDir Path dir;
    Minecraft mc;
    AnimationEditorScreen editor;
    FlashReplay replay;

    @BeforeEach
    void open() throws Exception {
        FMLPaths.setGameDir(dir);
        mc = new Minecraft(dir.toFile());
        mc.m_167973_().layers.put(ZalleTorClient.ARTICULATED_PLAYER, ArticulatedPlayerModel.createLayer(false));
        assertNull(FlashReplay.open(record()));
        replay = FlashReplay.active();
        AnimationEditorScreen.openForScene();
        editor = (AnimationEditorScreen) mc.f_91080_;
        mc.renderScreen(0, 0);
        assertTrue(WorldView.isActive());
    }

    @AfterEach
    void leave() {
        if (FlashReplay.active() != null) FlashReplay.active().close(null, false);
        assertFalse(WorldView.isActive());
    }

    @Test
    void playingFromACameraKeyPutsTheGameCameraOnIt() {
        replay.seek(10);
        mc.renderScreen(0, 0);
        OrbitView keyed = EditorCamera.shown().copy();
        press("Key");
        List<CameraKey> keys = FlashScene.current().data.cameraTrack.keys();
        assertEquals(1, keys.size());
        assertEquals(0.5f, keys.get(0).time, 1e-6f);
        key(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);
        assertNull(FlashScene.current().data.cameraTrack);
        key(GLFW.GLFW_KEY_Y, GLFW.GLFW_MOD_CONTROL);

        EditorCamera.edit().orbit(40, 10);
        replay.seek(0);
        press("▶");
        mc.renderScreen(0, 0);
        assertTrue(replay.clock.playing());
        CameraPose look = EditorCamera.looking();
        double[] eye = keyed.eye();
        assertEquals(eye[0], look.x(), 1e-4);
        assertEquals(eye[1], look.y(), 1e-4);
        assertEquals(eye[2], look.z(), 1e-4);
        assertEquals(keyed.yaw(), look.yaw(), 0.01);
        assertEquals(keyed.pitch(), look.pitch(), 0.01);
    }

    @Test
    void twoPathKeysCarryTheCharacterHalfwayAtTheMiddleTick() {
        double x0 = WorldView.baseX();
        replay.seek(10);
        keyCharacter();
        replay.seek(30);
        mc.renderScreen(0, 0);
        WorldView.placeAt(x0 + 4, WorldView.baseY(), WorldView.baseZ(), WorldView.baseYaw() + 90);
        for (int i = 0; i < 3; i++) mc.renderScreen(0, 0);
        keyCharacter();
        List<ScenePath.Key> path = FlashScene.current().actor().path;
        assertEquals(2, path.size());
        assertEquals(4, path.get(1).x() - path.get(0).x(), 1e-6);
        assertEquals(90, path.get(1).yaw() - path.get(0).yaw(), 1e-3);

        replay.seek(20);
        mc.renderScreen(0, 0);
        assertEquals(x0 + 2, WorldView.baseX(), 1e-6);
        assertEquals(x0 + 2, WorldView.actor().m_20185_(), 1e-6);

        key(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);
        assertEquals(1, FlashScene.current().actor().path.size());
        key(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);
        assertTrue(FlashScene.current().actor().path.isEmpty());
    }

    @Test
    void theSceneTakesTheEditorsClipOnceItIsSaved() {
        assertEquals("", FlashScene.current().actor().clip);
        assertTrue(editor.saveOpenClip());
        mc.renderScreen(0, 0);
        assertEquals(editor.clip.getId(), FlashScene.current().actor().clip);
    }

    @Test
    void savingTheSceneWritesItsKeys() throws Exception {
        replay.seek(10);
        mc.renderScreen(0, 0);
        press("Key");
        keyCharacter();
        int[] panel = editor.scene.panelAt();
        click(panel[0] + ScenePanel.WIDTH - 4 - 46 + 2, panel[1] + 5);

        FlashScene scene = FlashScene.current();
        File saved = new File(ForgePaths.getSceneDirectory(), scene.data.id + SceneFile.EXTENSION);
        SceneFile back = SceneFile.parse(Files.readString(saved.toPath()));
        CameraKey camera = back.cameraTrack.keys().get(0), was = scene.data.cameraTrack.keys().get(0);
        assertEquals(1, back.cameraTrack.keys().size());
        assertEquals(was.time, camera.time, 1e-6f);
        assertEquals(was.x, camera.x, 1e-6);
        assertEquals(was.pose().yaw(), camera.pose().yaw(), 1e-3);
        assertEquals(scene.actor().path, back.actors.get(0).path);
    }

    // ---- the recording: a player standing, then walking along x

    private File record() throws Exception {
        FlashHeader header = new FlashHeader();
        header.name = "walk";
        header.recorderId = 7;
        header.recorderUuid = UUID.nameUUIDFromBytes("walker".getBytes()).toString();
        header.recorderName = "Walker";
        ByteArrayOutputStream registries = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(registries)) {
            NbtIo.m_128941_(new CompoundTag(), out);
        }
        File file = new File(ForgePaths.getRecordingDirectory(), "walk.arcrec");
        try (FlashFile.Writer w = new FlashFile.Writer(new FileOutputStream(file), header.toJson())) {
            w.blob("registries", registries.toByteArray());
            w.tick(0, List.of(
                packet(new ClientboundLoginPacket(Integer.MAX_VALUE - 15, false, GameType.SPECTATOR, null, Set.of(Level.OVERWORLD),
                    null, ResourceKey.of("minecraft:dimension_type", "minecraft:overworld"), Level.OVERWORLD, 0L, 1, 8, 8,
                    false, false, false, true, Optional.empty(), 0)),
                packet(new ClientboundAddPlayerPacket(7, UUID.fromString(header.recorderUuid), 0.5, 64, 0.5, 0, 0)),
                new FlashFile.Entry((byte) 2, new SelfState(0.5, 64, 0.5, 0, 0, 0, 0, true).encode())));
            for (int t = 1; t <= 40; t++)
                w.tick(t, List.of(new FlashFile.Entry((byte) 2, new SelfState(0.5 + t * 0.1, 64, 0.5, 0, 0, 0, 0, true).encode())));
            w.finish(40);
        }
        return file;
    }

    private static FlashFile.Entry packet(Packet<?> p) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(ConnectionProtocol.PLAY.m_264521_(PacketFlow.CLIENTBOUND, p));
        p.m_5779_(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return new FlashFile.Entry((byte) 0, bytes);
    }

    // ---- gestures, in canvas pixels

    private void click(float x, float y) {
        float ui = editor.probeScale();
        editor.m_6375_(x * ui, y * ui, 0);
        editor.m_6348_(x * ui, y * ui, 0);
    }

    private void press(String control) {
        int[] at = editor.probeSceneCameraControl(control, 0);
        click(at[0], at[1]);
    }

    /** The CHAR row's Key button. */
    private void keyCharacter() {
        int[] row = editor.scene.row(ScenePage.Lane.SCENE_CHARACTER);
        click(row[0] + mc.f_91062_.m_92895_("CHAR") + 4, row[1] + 2);
    }

    private void key(int key, int mods) {
        editor.m_7933_(key, 0, mods);
    }
}
