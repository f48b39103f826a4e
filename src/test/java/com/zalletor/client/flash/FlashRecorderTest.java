package com.zalletor.client.flash;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.flash.FlashFile;
import com.zalletor.core.flash.SelfState;
import com.zalletor.core.serialization.AnimationStorage;

import net.minecraft.client.main.Main;

/** Arc Flash recording in a single-player world: the packets read reach the recorder through the applied ConnectionMixin. */
class FlashRecorderTest {
    @TempDir Path dir;

    @Test
    void aRecordedWalkWithAPlayedClipIsSavedWholeAndOpens() throws Exception {
        assertTrue(AnimationStorage.saveAnimation(new AnimationClip("wave", "wave", 1f, 20f, true), dir.resolve("animations").toFile()));
        try (Main.Game game = Main.start(dir)) {
            game.tick(1);
            assertEquals("", game.run("/arc record start take"));
            assertTrue(FlashRecorder.isRecording());
            for (int t = 1; t <= 10; t++) {
                game.mc.f_91074_.m_6034_(0.5 + t * 0.25, 64, 0.5);
                game.tick(1);
            }
            assertTrue(game.run("/animation play wave").contains("Playing animation 'wave'"));
            game.tick(1);
            game.run("press 82"); // R stops it

            Path take = dir.resolve("arc/recordings/take.arcrec");
            for (long until = System.currentTimeMillis() + 5000; !Files.exists(take) && System.currentTimeMillis() < until; ) Thread.sleep(10);
            assertEquals(new FlashFile.Summary(true, 14), FlashFile.peek(take));
            FlashFile.Recording rec = FlashFile.read(Files.readAllBytes(take));
            for (int t = 0; t <= 14; t++) assertTrue(rec.at(t).stream().anyMatch(e -> e.kind() == 2), "self state at " + t);
            List<FlashFile.Entry> walked = rec.at(11);
            assertEquals(0.5 + 10 * 0.25, SelfState.decode(walked.get(walked.size() - 1).payload()).x(), 1e-9);
            assertEquals(1, IntStream.rangeClosed(0, 14).mapToLong(t -> rec.at(t).stream().filter(e -> e.kind() == 1).count()).sum());

            assertNull(FlashReplay.open(take.toFile()));
            FlashReplay.active().close(null, false);
        }
    }
}
