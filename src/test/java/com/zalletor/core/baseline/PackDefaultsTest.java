/*
 * Checks loading a pack's baseline defaults from a folder. baseline.json maps role ids to clip
 * names, and each named clip is read from the baseline folder. A role whose clip is missing,
 * broken or outside that folder is listed under problems while the rest still load. A header in
 * another format gives no roles and one problem keyed "*", and a folder without the files gives
 * the shared empty result.
 */
package com.zalletor.core.baseline;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.serialization.AnimationSerializer;

class PackDefaultsTest {

    @Test
    void aBadClipSkipsOnlyItsRoleAndABadHeaderSkipsThemAll(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("baseline"));
        Files.writeString(dir.resolve("baseline/Good one.arc.json"),
                AnimationSerializer.toJson(new AnimationClip("good", "Good", 1f, 20f, true)).toString());
        // Truncated JSON, so this clip fails to parse.
        Files.writeString(dir.resolve("baseline/Broken.arc.json"), "{\"schema_version\":6,");
        // Roles b, c and d point at a broken clip, an absent clip and a name escaping the folder,
        // and the last key is not a role id, so only test:a should load.
        Files.writeString(dir.resolve("baseline.json"), """
                {"format":1,"roles":{"test:a":"Good one","test:b":"Broken","test:c":"Missing",
                                     "test:d":"../escape","Not A Role":"Good one"}}""");

        PackDefaults.Loaded loaded = PackDefaults.load(dir);
        assertEquals(Set.of("test:a"), loaded.roles().keySet());
        assertEquals("Good one", loaded.roles().get("test:a").name());
        assertTrue(loaded.roles().get("test:a").clip().isLoop());
        assertEquals(Set.of("test:b", "test:c", "test:d", "Not A Role"), loaded.problems().keySet());

        Files.writeString(dir.resolve("baseline.json"), "{\"format\":2,\"roles\":{\"test:a\":\"Good one\"}}");
        loaded = PackDefaults.load(dir);
        assertTrue(loaded.roles().isEmpty());
        assertEquals(Set.of("*"), loaded.problems().keySet());
        assertSame(PackDefaults.Loaded.NONE, PackDefaults.load(dir.resolve("nowhere")));
    }
}
