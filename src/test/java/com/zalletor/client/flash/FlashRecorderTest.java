/*
 * Records and replays Arc Flash takes inside one started game shared by the whole class, since the
 * mod loads once per JVM. A take starts with /arc record start and stops on key R; its file is
 * awaited for up to five seconds, then read with FlashFile. After each test any recording is
 * stopped, any replay closed and a tick run, so the next test begins back in the world. One test
 * feeds player info packets to FlashTap directly, without the network.
 */
package com.zalletor.client.flash;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.flash.FlashFile;
import com.zalletor.core.flash.SelfState;
import com.zalletor.core.serialization.AnimationStorage;

import net.minecraft.client.main.Main;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.Action;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.Entry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;

/** Arc Flash recording in a single-player world: the packets read reach the recorder through the applied ConnectionMixin. */
class FlashRecorderTest {
    @TempDir static Path dir;
    static Main.Game game; // one game for the class: the mod loads once a JVM

    @BeforeAll
    static void start() {
        // The clip is saved before the game starts so that /animation play can find wave.
        assertTrue(AnimationStorage.saveAnimation(new AnimationClip("wave", "wave", 1f, 20f, true), dir.resolve("animations").toFile()));
        game = Main.start(dir);
        game.tick(1);
    }

    @AfterAll
    static void stop() { game.close(); }

    /** The next test starts in the world again. */
    @AfterEach
    void backToTheWorld() {
        FlashRecorder.stop(null);
        if (FlashReplay.isActive()) FlashReplay.active().close(null);
        game.tick(1);
    }

    /** Key R stops a recording; waits for its file. */
    static Path stopRecording(String name) throws InterruptedException {
        game.run("press 82");
        Path take = dir.resolve("arc/recordings/" + name + ".arcrec");
        // The file may appear only after the key press returns, so the loop polls every 10 ms;
        // after five seconds it returns the path anyway and the caller's checks fail.
        for (long until = System.currentTimeMillis() + 5000; !Files.exists(take) && System.currentTimeMillis() < until; ) Thread.sleep(10);
        return take;
    }

    @Test
    void aRecordedWalkWithAPlayedClipIsSavedWholeAndOpens() throws Exception {
        // Starting prints nothing; an empty reply means it worked.
        assertEquals("", game.run("/arc record start take"));
        assertTrue(FlashRecorder.isRecording());
        for (int t = 1; t <= 10; t++) {
            // Each tick moves the player a quarter block along x, from 0.75 at t = 1 to 3.0 at t =
            // 10.
            game.mc.f_91074_.m_6034_(0.5 + t * 0.25, 64, 0.5);
            game.tick(1);
        }
        assertTrue(game.run("/animation play wave").contains("Playing animation 'wave'"));
        game.tick(1);
        Path take = stopRecording("take");
        assertEquals(new FlashFile.Summary(true, 14), FlashFile.peek(take));
        FlashFile.Recording rec = FlashFile.read(Files.readAllBytes(take));
        // Every tick from 0 to 14, inclusive, carries a kind 2 entry.
        for (int t = 0; t <= 14; t++) assertTrue(rec.at(t).stream().anyMatch(e -> e.kind() == 2), "self state at " + t);
        List<FlashFile.Entry> walked = rec.at(11);
        // The last entry at tick 11 decodes as the SelfState whose x is 0.5 + 10 × 0.25 = 3.0, the
        // final walked position.
        assertEquals(0.5 + 10 * 0.25, SelfState.decode(walked.get(walked.size() - 1).payload()).x(), 1e-9);
        // Kind 1 appears exactly once across all fifteen ticks.
        assertEquals(1, IntStream.rangeClosed(0, 14).mapToLong(t -> rec.at(t).stream().filter(e -> e.kind() == 1).count()).sum());

        // open returns null when the take opens without error.
        assertNull(FlashReplay.open(take.toFile()));
    }

    /** A recorded sprint kicks up dust in the replay until the scene hides the sprinter (HiddenSprintParticleMixin). */
    @Test
    void aHiddenActorSpawnsNoSprintDust() throws Exception {
        game.run("/arc record start sprint");
        game.run("move 8.5 64 0.5 sprint");
        game.tick(30);
        assertNull(FlashReplay.open(stopRecording("sprint").toFile()));
        game.tick(1); // the editor opens
        // Playback is started explicitly before any dust is counted.
        FlashReplay.active().play();
        Entity sprinter = FlashReplay.active().standIn();
        game.tick(10);
        // sprintDust counts dust for the entity from standIn(); some must appear within ten played
        // ticks.
        assertTrue(sprinter.sprintDust > 0, "dust while shown");
        FlashScene.current().setHidden(sprinter.m_20148_(), true);
        // The count is taken after hiding, so any later increase could only come from the hidden
        // actor.
        int dust = sprinter.sprintDust;
        game.tick(5);
        assertEquals(dust, sprinter.sprintDust, "no dust once hidden");
    }

    /** Past the cap of kept player info, game mode changes make room, so a recording still names the world's players and a newcomer. */
    @Test
    void aLongSessionKeepsEveryJoinedPlayersInfo() {
        UUID me = game.mc.f_91074_.m_20148_(), newcomer = UUID.randomUUID();
        // 600 game mode updates for the local player push past the cap on kept player info.
        for (int i = 0; i < 600; i++)
            FlashTap.onPacket(new ClientboundPlayerInfoUpdatePacket(EnumSet.of(Action.UPDATE_GAME_MODE), List.of(new Entry(me, "Dev", GameType.CREATIVE, 0))));
        FlashTap.onPacket(new ClientboundPlayerInfoUpdatePacket(EnumSet.of(Action.ADD_PLAYER), List.of(new Entry(newcomer, "Bob", GameType.SURVIVAL, 0))));
        // Collects the profile ids of every kept packet that carries ADD_PLAYER; both the local
        // player's and the newcomer's must still be there.
        Set<UUID> added = FlashTap.playerInfo.stream()
            .filter(p -> p instanceof ClientboundPlayerInfoUpdatePacket up && up.m_246097_().contains(Action.ADD_PLAYER))
            .flatMap(p -> ((ClientboundPlayerInfoUpdatePacket) p).entries.stream()).map(Entry::profileId).collect(Collectors.toSet());
        assertEquals(Set.of(me, newcomer), added);
    }
}
