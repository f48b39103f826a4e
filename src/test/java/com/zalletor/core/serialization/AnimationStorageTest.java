/*
 * Round-trips one clip through AnimationStorage: a looping clip with one right-arm keyframe is
 * saved to a temporary folder, its JSON must carry schema version 6 and a content hash, and the
 * loaded copy must keep its name, loop flag and rotation; after the loop flag is flipped in the
 * file, loading must give null.
 */
package com.zalletor.core.serialization;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;

class AnimationStorageTest {

    @Test
    void aSavedClipLoadsBackAndATamperedOneIsRefused(@TempDir Path dir) throws Exception {
        AnimationClip clip = new AnimationClip("wave", "Wave", 1f, 20f, true);
        Transform up = new Transform();
        up.rotation = new Quaternionf().rotateX((float) Math.toRadians(-90));
        clip.getTrack(BoneType.RIGHT_ARM).addOrUpdateKeyframe(0.5f, up, null);
        assertTrue(AnimationStorage.saveAnimation(clip, dir.toFile()));

        File file = dir.resolve("wave.json").toFile();
        String json = Files.readString(file.toPath());
        // Either spacing is accepted, so the check holds whether or not the JSON is
        // pretty-printed.
        assertTrue(json.contains("\"schema_version\": 6") || json.contains("\"schema_version\":6"), json);
        assertTrue(json.contains("content_hash"));

        AnimationClip back = AnimationStorage.loadAnimation("wave", dir.toFile());
        assertNotNull(back);
        assertEquals("Wave", back.getName());
        assertTrue(back.isLoop());
        assertEquals(1, back.getTrack(BoneType.RIGHT_ARM).getKeyframeCount());
        // Compared within 1e-5 so rounding when the quaternion is written and read back does not
        // fail it.
        assertTrue(back.getTrack(BoneType.RIGHT_ARM).getKeyframes().get(0).transform.rotation
                .equals(up.rotation, 1e-5f));

        Files.writeString(file.toPath(), json.replace("\"loop\": true", "\"loop\": false")
                .replace("\"loop\":true", "\"loop\":false"));
        assertNull(AnimationStorage.loadAnimation("wave", dir.toFile()));
    }
}
