/*
 * Starts an isolated game session in a temporary folder, joins a second player, Bob, and checks
 * the session's text output for the packets he is sent, plus the files the server writes under
 * saves/world/arc. Helpers put clips in the animations library, write the world's server config,
 * list a folder and drive the Library screen to share or give a clip to Bob.
 */
package com.zalletor.server;

import static com.zalletor.ScreenClicks.click;
import static org.junit.jupiter.api.Assertions.*;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.delivery.ClipDelivery;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;
import com.zalletor.core.serialization.AnimationStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The multiplayer services with a second player, Bob, on the integrated server: what he is sent, what the server keeps. */
class MultiplayerTest {

    @TempDir
    Path gameDir;

    /** A looping one-second clip in the library; with {@code keys}, that many head keys make it larger. */
    private String saveClip(Path game, String name, int keys) {
        AnimationClip clip = new AnimationClip(name, name, 1f, 20f, true);
        // Keys fall at i / keys, evenly over [0, 1): with 40 keys that is 0, 0.025, … 0.975, each
        // a default Transform.
        for (int i = 0; i < keys; i++) clip.getTrack(BoneType.HEAD).addOrUpdateKeyframe(i / (float) keys, new Transform(), null);
        assertTrue(AnimationStorage.saveAnimation(clip, game.resolve("animations").toFile()));
        // Hashed from the clip as loaded back from disk rather than the one built here, so it
        // matches what the game reads from the library.
        return ClipDelivery.deliveryHash(AnimationStorage.loadAnimation(name, game.resolve("animations").toFile()));
    }

    private static Path serverConfig(Path game, String toml) throws IOException {
        Path file = game.resolve("saves/world/serverconfig/zalletor-server.toml");
        Files.createDirectories(file.getParent());
        return Files.writeString(file, toml);
    }

    private static List<String> files(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).toList();
        }
    }

    /** Opens the Library, picks the clip, clicks {@code action} (Share… or Give…), then Bob in the picker. */
    private static String toBobFromLibrary(Main.Session game, String clip, String action) {
        game.run("key key.zalletor.open_editor");
        click(game, "Library");
        click(game, clip);
        click(game, action);
        // The five ticks let the click's request be handled, so the returned text also shows what
        // Bob is sent.
        return click(game, "Bob") + game.run("tick 5");
    }

    @Test
    void helloCarriesTheServersPolicyAndAnEditedConfigIsSentAgain() throws Exception {
        // Sharing off and a 64 KB limit: the Hello Bob gets when he joins must carry exactly
        // these.
        Path config = serverConfig(gameDir, "[animations]\ncustomAnimations = true\nsharing = false\n[limits]\nmaxClipKilobytes = 64\n");
        try (Main.Session game = Main.startIsolated(gameDir)) {
            String joined = game.run("join Bob");
            assertTrue(joined.contains("[Bob] <- zalletor:main HelloPacket[policy=ServerPolicy[customAnimations=true, sharing=false, "
                    + "maxClipKilobytes=64,"), joined);

            // Sharing back on, and a clip limit out of its range [1, 4096], which is ignored.
            Files.writeString(config, Files.readString(config).replace("sharing = false", "sharing = true")
                    .replace("maxClipKilobytes = 64", "maxClipKilobytes = 99999"));
            // Pushed five seconds ahead so the edited file reads as newer even if both writes fell
            // in the same timestamp.
            Files.setLastModifiedTime(config, FileTime.fromMillis(System.currentTimeMillis() + 5000));
            // Forty ticks give the server time to notice the change and send Bob a new Hello.
            String reloaded = game.run("tick 40");
            assertTrue(reloaded.contains("[Bob] <- zalletor:main HelloPacket[policy=ServerPolicy[customAnimations=true, sharing=true, "
                    + "maxClipKilobytes=64,"), reloaded);
        }
    }

    @Test
    void aPlayedClipIsStoredByHashAndTheWatcherIsSentThatHash() throws Exception {
        // A 1 KB limit: the keyless wave clip fits, while the 40-key long clip below does not.
        serverConfig(gameDir, "[limits]\nmaxClipKilobytes = 1\n");
        String hash = saveClip(gameDir, "wave", 0);
        try (Main.Session game = Main.startIsolated(gameDir)) {
            game.run("join Bob");
            String played = game.run("/animation play wave");
            assertTrue(played.contains("[Bob] <- zalletor:main PlayAnimationPacket[") && played.contains("deliveryHash=" + hash), played);
            Path stored = gameDir.resolve("saves/world/arc/clips").resolve(hash);
            // The stored file is named by its own SHA-256, so the store is keyed by content.
            assertEquals(hash, ClipDelivery.sha256(Files.readAllBytes(stored)));

            // An upload over the server's 1 KB limit is refused with the reason.
            saveClip(gameDir, "long", 40);
            toBobFromLibrary(game, "long", "Share…");
            assertTrue(game.run("screen").contains("The server refused the clip: it is too large"));
            assertEquals(List.of(hash), files(gameDir.resolve("saves/world/arc/clips")));
        }
    }

    @Test
    void aBaselineReachesTheWatcherAsItsMap() throws Exception {
        String hash = saveClip(gameDir, "calm", 0);
        try (Main.Session game = Main.startIsolated(gameDir)) {
            game.run("join Bob");
            String set = game.run("/arc baseline set idle calm") + game.run("tick 5");
            assertTrue(set.contains("[Bob] <- zalletor:main Chunk[hash=" + hash), set);
            assertTrue(set.contains("map={arc:idle=Entry[hash=" + hash + ", pace=1.0]}]"), set);
        }
        Path saved = gameDir.resolve("saves/world/arc/baselines");
        // Checked after the session has closed; only one baseline file is expected, and it must
        // name the clip's hash.
        assertTrue(Files.readString(saved.resolve(files(saved).get(0))).contains(hash));
    }

    @Test
    void aShareIsOfferedRefusedWhenTooSoonAndEndsWhenItExpires() {
        String hash = saveClip(gameDir, "wave", 0);
        try (Main.Session game = Main.startIsolated(gameDir)) {
            game.run("join Bob");
            String offered = toBobFromLibrary(game, "wave", "Share…");
            // Dev is the local player; this first request of the session gets id 1.
            assertTrue(offered.contains("[Bob] <- zalletor:main Incoming[id=1, from=Dev, hash=" + hash + ", name=wave,"), offered);
            assertTrue(game.run("screen").contains("Shared with Bob · waiting for an answer"));

            // The Library is still on wave, so Share… again offers it to Bob at once, inside the
            // sender's wait, and is refused.
            String again = click(game, "Share…") + click(game, "Bob") + game.run("tick 3");
            assertTrue(again.contains("[toast] Couldn't share \"wave\" / Wait a few seconds between shares"), again);

            // The command ends waiting requests now, and both sides hear of it: Dev by toast, Bob
            // by Closed for id 1.
            String expired = game.run("/arc share expire");
            assertTrue(expired.contains("Ended 1 share request, as if 20 minutes had passed."), expired);
            assertTrue(expired.contains("[toast] \"wave\" expired / Nobody answered Bob's request"), expired);
            assertTrue(expired.contains("[Bob] <- zalletor:main Closed[id=1]"), expired);
        }
    }

    @Test
    void anOperatorGivesAClipFromTheLibrary() {
        String hash = saveClip(gameDir, "wave", 0);
        try (Main.Session game = Main.startIsolated(gameDir)) {
            game.run("join Bob");
            String given = toBobFromLibrary(game, "wave", "Give…");
            // Unlike a share there is no request to answer: Bob is sent Given and the clip's chunk
            // straight away.
            assertTrue(given.contains("[Bob] <- zalletor:main Given[hash=" + hash + ", name=wave]"), given);
            assertTrue(given.contains("[Bob] <- zalletor:main Chunk[hash=" + hash), given);
            assertTrue(given.contains("[toast] Given to Bob / \"wave\""), given);
        }
    }
}
